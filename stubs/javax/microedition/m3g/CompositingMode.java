// Stand-in for the JSR 184 class javax.microedition.m3g.CompositingMode, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;

    private boolean depthTestEnable = true;
    private boolean depthWriteEnable = true;
    private boolean colorWriteEnable = true;
    private boolean alphaWriteEnable = true;
    private int blending = 68; // REPLACE
    private float alphaThreshold;
    private float depthOffsetFactor;
    private float depthOffsetUnits;

    public void setDepthTestEnable(boolean enable) {
        depthTestEnable = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnable = enable;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWriteEnable = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWriteEnable = enable;
    }

    public void setBlending(int mode) {
        blending = mode;
    }

    /**
     * M3G throws IllegalArgumentException for a threshold outside [0, 1]; this stub stores any
     * value.
     */
    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
}
