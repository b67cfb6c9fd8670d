// Stand-in for the JSR 184 class javax.microedition.m3g.Transformable, for building and running without an M3G implementation.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private float tx, ty, tz;
    private float sx = 1, sy = 1, sz = 1;
    private float orientationAngle, orientationX, orientationY, orientationZ = 1;
    private final Transform transform = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    /**
     * M3G throws IllegalArgumentException for a zero axis with a nonzero angle; this stub stores
     * the values unchecked.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientationAngle = angle;
        orientationX = ax;
        orientationY = ay;
        orientationZ = az;
    }

    public void setTransform(Transform transform) {
        if (transform == null) {
            this.transform.setIdentity();
        } else {
            float[] matrix = new float[16];
            transform.get(matrix);
            this.transform.set(matrix);
        }
    }
}
