// Stand-in for the JSR 184 class javax.microedition.m3g.Camera, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class Camera extends Node {
    private int projectionType = 48; // GENERIC
    private float fovy; // height for a parallel projection
    private float aspectRatio;
    private float near;
    private float far;
    private final Transform generic = new Transform();

    /**
     * Nothing is checked here; M3G throws on non-positive aspect ratio, near or far.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        setProjection(50, fovy, aspectRatio, near, far); // PERSPECTIVE
    }

    public void setParallel(float height, float aspectRatio, float near, float far) {
        setProjection(49, height, aspectRatio, near, far); // PARALLEL
    }

    public void setGeneric(Transform transform) {
        float[] matrix = new float[16];
        transform.get(matrix);
        generic.set(matrix);
        projectionType = 48; // GENERIC
    }

    private void setProjection(int type, float fovy, float aspectRatio, float near, float far) {
        this.projectionType = type;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
