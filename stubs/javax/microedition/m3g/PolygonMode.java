// Stand-in for the JSR 184 class javax.microedition.m3g.PolygonMode, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int SHADE_FLAT = 164;

    private int culling = CULL_BACK;
    private int shading = 165; // SHADE_SMOOTH
    private int winding = 168; // WINDING_CCW
    private boolean twoSidedLightingEnable;
    private boolean localCameraLightingEnable;
    private boolean perspectiveCorrectionEnable;

    /**
     * M3G throws IllegalArgumentException for a mode that is not one of its constants, but these
     * setters store any int.
     */
    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setWinding(int mode) {
        winding = mode;
    }

    public void setTwoSidedLightingEnable(boolean enable) {
        twoSidedLightingEnable = enable;
    }

    public void setLocalCameraLightingEnable(boolean enable) {
        localCameraLightingEnable = enable;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrectionEnable = enable;
    }
}
