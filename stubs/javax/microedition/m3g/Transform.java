// Stand-in for the M3G (JSR 184) renderer: a 4x4 float matrix, row-major, that
// transforms vertex arrays as the game reads them back.
package javax.microedition.m3g;

public class Transform {

    float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    void set(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    // this = this * other
    void postMultiply(Transform other) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * other.m[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        m = r;
    }

    // Rotation of angle degrees about the axis (ax, ay, az); a zero angle is the identity.
    void setRotation(float angle, float ax, float ay, float az) {
        // A zero axis with a nonzero angle gives NaN here; M3G throws IllegalArgumentException.
        setIdentity();
        if (angle == 0.0F) {
            return;
        }
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float x = ax / length;
        float y = ay / length;
        float z = az / length;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1.0F - c;
        m[0] = t * x * x + c;
        m[1] = t * x * y - s * z;
        m[2] = t * x * z + s * y;
        m[4] = t * x * y + s * z;
        m[5] = t * y * y + c;
        m[6] = t * y * z - s * x;
        m[8] = t * x * z - s * y;
        m[9] = t * y * z + s * x;
        m[10] = t * z * z + c;
    }

    /**
     * Writes x, y, z, w for each vertex of in, read as raw values; w is 1 when W is true and 0
     * otherwise.
     */
    public void transform(VertexArray in, float[] out, boolean W) {
        // A short out throws ArrayIndexOutOfBoundsException here; M3G throws
        // IllegalArgumentException.
        float w = W ? 1.0F : 0.0F;
        for (int i = 0; i < in.vertexCount; i++) {
            float[] v = new float[4];
            for (int k = 0; k < in.componentCount; k++) {
                v[k] = in.values[i * in.componentCount + k];
            }
            v[3] = w;
            for (int row = 0; row < 4; row++) {
                out[i * 4 + row] = m[row * 4] * v[0] + m[row * 4 + 1] * v[1] + m[row * 4 + 2] * v[2] + m[row * 4 + 3] * v[3];
            }
        }
    }
}
