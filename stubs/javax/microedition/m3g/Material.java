// Stand-in for the JSR 184 class javax.microedition.m3g.Material, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    private int ambientColor = 0x00333333;
    private int diffuseColor = 0xFFCCCCCC;
    private int emissiveColor;
    private int specularColor;
    private float shininess;
    private boolean vertexColorTrackingEnable;

    public void setColor(int target, int argb) {
        if ((target & AMBIENT) != 0) {
            ambientColor = argb;
        }
        if ((target & DIFFUSE) != 0) {
            diffuseColor = argb;
        }
        if ((target & EMISSIVE) != 0) {
            emissiveColor = argb;
        }
        if ((target & SPECULAR) != 0) {
            specularColor = argb;
        }
    }

    /**
     * M3G throws IllegalArgumentException for a shininess outside [0, 128]; this stub stores any
     * value.
     */
    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    public void setVertexColorTrackingEnable(boolean enable) {
        vertexColorTrackingEnable = enable;
    }
}
