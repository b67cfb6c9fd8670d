// Stand-in for the JSR 184 class javax.microedition.m3g.Transform, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class Transform {
    // 4x4 matrix in row-major order.
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    /**
     * An array shorter than 16 makes arraycopy throw ArrayIndexOutOfBoundsException here, where
     * M3G throws IllegalArgumentException; get behaves the same way.
     */
    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int row = 0; row < 4; row++) {
            int r = row * 4;
            m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
        }
    }

    public void postScale(float sx, float sy, float sz) {
        for (int row = 0; row < 4; row++) {
            int r = row * 4;
            m[r] *= sx;
            m[r + 1] *= sy;
            m[r + 2] *= sz;
        }
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0) {
            return;
        }
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        if (length == 0) {
            throw new IllegalArgumentException();
        }
        double x = ax / length;
        double y = ay / length;
        double z = az / length;
        double radians = Math.toRadians(angle);
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        double t = 1 - c;
        float[] r = {
            (float) (t * x * x + c), (float) (t * x * y - s * z), (float) (t * x * z + s * y),
            (float) (t * x * y + s * z), (float) (t * y * y + c), (float) (t * y * z - s * x),
            (float) (t * x * z - s * y), (float) (t * y * z + s * x), (float) (t * z * z + c)
        };
        // M = M * R, where R is the 3x3 rotation r in the upper left of an identity matrix.
        for (int row = 0; row < 4; row++) {
            int i = row * 4;
            float m0 = m[i];
            float m1 = m[i + 1];
            float m2 = m[i + 2];
            m[i] = m0 * r[0] + m1 * r[3] + m2 * r[6];
            m[i + 1] = m0 * r[1] + m1 * r[4] + m2 * r[7];
            m[i + 2] = m0 * r[2] + m1 * r[5] + m2 * r[8];
        }
    }
}
