// Stand-in for the JSR 184 class javax.microedition.m3g.Fog, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class Fog extends Object3D {
    public static final int EXPONENTIAL = 80;

    private int color;
    private int mode = 81; // LINEAR
    private float density = 1;
    private float near;
    private float far = 1;

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLinear(float near, float far) {
        this.near = near;
        this.far = far;
    }

    /**
     * Negative density is stored; M3G throws.
     */
    public void setDensity(float density) {
        this.density = density;
    }
}
