/*
 * Holds a 4x4 row-major matrix of 16.16 fixed-point ints, with 0x10000 as 1.0 and entries 3, 7 and
 * 11 as the translation column. translate, scale, rotate and setQuaternion each apply their
 * transform on the right of the current matrix, so the latest call acts first on a vector given to
 * transform. Every instance shares the static scratch vectors and scratch matrix. multiply and the
 * transform helpers widen to long before shifting 16 bits back, so 32-bit products do not
 * overflow.
 */
package unnamed;

public final class Matrix4 {
    /**
     * reset copies this, so every new matrix starts as the identity.
     */
    private static final int[] IDENTITY = {
        0x10000, 0, 0, 0,
        0, 0x10000, 0, 0,
        0, 0, 0x10000, 0,
        0, 0, 0, 0x10000
    };
    /**
     * One set for all instances: translate uses both vectors, and setQuaternion uses tmpVec and
     * scratch, so none keeps a value between calls.
     */
    private static final int[] tmpVec = new int[4];
    private static final int[] tmpVec2 = new int[4];
    private static final Matrix4 scratch = new Matrix4();
    private final int[] elements = new int[16];

    public Matrix4() {
        reset();
    }

    public void reset() {
        System.arraycopy(IDENTITY, 0, elements, 0, 16);
    }

    /**
     * Adds to each row's last entry that row's first three entries times the amounts, which
     * right-multiplies by a translation; with an identity rotation, translate(0x10000, 0, 0)
     * raises e[3] by 1.0.
     */
    public void translate(int amountX, int amountY, int amountZ) {
        int[] vec4 = tmpVec;
        vec4[0] = amountX;
        vec4[1] = amountY;
        vec4[2] = amountZ;

        int[] tmp = tmpVec2;
        int[] e = elements;
        System.arraycopy(e, 0, tmp, 0, 3);
        e[3] += FixedMath.dot3(tmp, vec4);
        System.arraycopy(e, 4, tmp, 0, 3);
        e[7] += FixedMath.dot3(tmp, vec4);
        System.arraycopy(e, 8, tmp, 0, 3);
        e[11] += FixedMath.dot3(tmp, vec4);
        System.arraycopy(e, 12, tmp, 0, 3);
        e[15] += FixedMath.dot3(tmp, vec4);
    }

    /**
     * Scales columns 0, 1 and 2 by x, y and z and leaves the translation column alone, so the
     * scaling acts before any earlier translation.
     */
    public void scale(int scaleX, int scaleY, int scaleZ) {
        int[] e = elements;
        e[0] = FixedMath.mul(e[0], scaleX);
        e[1] = FixedMath.mul(e[1], scaleY);
        e[2] = FixedMath.mul(e[2], scaleZ);
        e[4] = FixedMath.mul(e[4], scaleX);
        e[5] = FixedMath.mul(e[5], scaleY);
        e[6] = FixedMath.mul(e[6], scaleZ);
        e[8] = FixedMath.mul(e[8], scaleX);
        e[9] = FixedMath.mul(e[9], scaleY);
        e[10] = FixedMath.mul(e[10], scaleZ);
        e[12] = FixedMath.mul(e[12], scaleX);
        e[13] = FixedMath.mul(e[13], scaleY);
        e[14] = FixedMath.mul(e[14], scaleZ);
    }

    public void rotate(int degrees, int axisX, int axisY, int axisZ) {
        // Zero degrees skips normalization and the multiply entirely.
        if (degrees == 0) {
            return;
        }
        int radians = FixedMath.degToRad(degrees);
        // A rotation by angle a about a unit axis is the quaternion (sin(a/2) times axis,
        // cos(a/2)), hence the shift by one for the half angle.
        int w = FixedMath.cos(radians >> 1);
        int s = FixedMath.sin(radians >> 1);
        setQuaternion(FixedMath.mul(s, axisX),
                      FixedMath.mul(s, axisY),
                      FixedMath.mul(s, axisZ),
                      w);
    }

    public void setQuaternion(int x, int y, int z, int w) {
        int[] vec4 = tmpVec;
        vec4[0] = x;
        vec4[1] = y;
        vec4[2] = z;
        vec4[3] = w;

        Matrix4 mat = scratch;
        mat.reset();

        // Dividing by the length gives a unit quaternion, so the matrix below has no scaling even
        // when the input is not unit length.
        int len = FixedMath.sqrt(FixedMath.squaredLength4(vec4));
        int normalizeScale = FixedMath.div(0x10000, len);
        vec4[0] = FixedMath.mul(x, normalizeScale);
        vec4[1] = FixedMath.mul(y, normalizeScale);
        vec4[2] = FixedMath.mul(z, normalizeScale);
        vec4[3] = FixedMath.mul(w, normalizeScale);

        // These feed the terms 1 - 2(yy+zz), 2(xy - zw) and so on, so shifting by 15 instead of 16
        // supplies the factor of two.
        int xx = FixedMath.mulShift15(vec4[0], vec4[0]);
        int xy = FixedMath.mulShift15(vec4[0], vec4[1]);
        int xz = FixedMath.mulShift15(vec4[0], vec4[2]);
        int xw = FixedMath.mulShift15(vec4[0], vec4[3]);
        int yy = FixedMath.mulShift15(vec4[1], vec4[1]);
        int yz = FixedMath.mulShift15(vec4[1], vec4[2]);
        int yw = FixedMath.mulShift15(vec4[1], vec4[3]);
        int zz = FixedMath.mulShift15(vec4[2], vec4[2]);
        int zw = FixedMath.mulShift15(vec4[2], vec4[3]);

        // Only the upper-left 3x3 is written; reset left the translation column zero and the
        // bottom row (0,0,0,1).
        int[] e = mat.elements;
        e[0] = 0x10000 - (yy + zz);
        e[1] = xy - zw;
        e[2] = xz + yw;
        e[4] = xy + zw;
        e[5] = 0x10000 - (xx + zz);
        e[6] = yz - xw;
        e[8] = xz - yw;
        e[9] = yz + xw;
        e[10] = 0x10000 - (xx + yy);

        // Right-multiplies, so the rotation acts before any transform already in this matrix.
        multiply(mat);
    }

    private static final void transformVec4(int[] m, int[] vec) {
        long x = vec[0];
        long y = vec[1];
        long z = vec[2];
        long w = vec[3];
        vec[0] = (int)((m[0] * x + m[1] * y + m[2] * z + m[3] * w) >> 16);
        vec[1] = (int)((m[4] * x + m[5] * y + m[6] * z + m[7] * w) >> 16);
        vec[2] = (int)((m[8] * x + m[9] * y + m[10] * z + m[11] * w) >> 16);
        vec[3] = (int)((m[12] * x + m[13] * y + m[14] * z + m[15] * w) >> 16);
    }

    private static final void transformVec3(int[] m, int[] vec) {
        long x = vec[0];
        long y = vec[1];
        long z = vec[2];
        // A w of zero drops the translation column, as for a direction.
        long w = 0;
        vec[0] = (int)((m[0] * x + m[1] * y + m[2] * z + m[3] * w) >> 16);
        vec[1] = (int)((m[4] * x + m[5] * y + m[6] * z + m[7] * w) >> 16);
        vec[2] = (int)((m[8] * x + m[9] * y + m[10] * z + m[11] * w) >> 16);
        vec[3] = (int)((m[12] * x + m[13] * y + m[14] * z + m[15] * w) >> 16);
    }

    private static final void transformPoint(int[] m, int[] vec) {
        long x = vec[0];
        long y = vec[1];
        long z = vec[2];
        // A w of 1.0 adds the translation once: for the point (1.0, 2.0, 0) with e[3] of 3.0 and
        // no rotation, vec[0] is (0x10000 * 0x10000 + 0x30000 * 0x10000) >> 16 = 0x40000, which is
        // 4.0.
        long w = (long)1 << 16;
        vec[0] = (int)((m[0] * x + m[1] * y + m[2] * z + m[3] * w) >> 16);
        vec[1] = (int)((m[4] * x + m[5] * y + m[6] * z + m[7] * w) >> 16);
        vec[2] = (int)((m[8] * x + m[9] * y + m[10] * z + m[11] * w) >> 16);
        vec[3] = (int)((m[12] * x + m[13] * y + m[14] * z + m[15] * w) >> 16);
    }

    /**
     * Works in place and picks a helper by w; vector needs four entries, and all four are
     * overwritten, w included.
     */
    public void transform(int[] vector) {
        int[] m = elements;
        int w = vector[3];
        if (w == 0) {
            transformVec3(m, vector);
        } else if (w == 0x10000) {
            transformPoint(m, vector);
        } else {
            transformVec4(m, vector);
        }
    }

    /**
     * Computes this = this times other in place, taking other's bottom row as (0,0,0,1) and
     * leaving this bottom row unchanged. All twelve entries of other are read first, and each row
     * of this is read before it is written, so other may be this.
     */
    public void multiply(Matrix4 other) {
        int[] em = other.elements;
        long a1 = em[0], a2 = em[1], a3 = em[2], a4 = em[3];
        long b1 = em[4], b2 = em[5], b3 = em[6], b4 = em[7];
        long c1 = em[8], c2 = em[9], c3 = em[10], c4 = em[11];
        int[] dm = elements;
        long d1 = dm[0], d2 = dm[1], d3 = dm[2], d4 = dm[3];
        dm[0] = (int)((d1 * a1 + d2 * b1 + d3 * c1) >> 16);
        dm[1] = (int)((d1 * a2 + d2 * b2 + d3 * c2) >> 16);
        dm[2] = (int)((d1 * a3 + d2 * b3 + d3 * c3) >> 16);
        // d4 times 1.0 keeps this row's translation, since other's implied last entry is 1.0.
        dm[3] = (int)((d1 * a4 + d2 * b4 + d3 * c4 + d4 * 0x10000) >> 16);
        d1 = dm[4]; d2 = dm[5]; d3 = dm[6]; d4 = dm[7];
        dm[4] = (int)((d1 * a1 + d2 * b1 + d3 * c1) >> 16);
        dm[5] = (int)((d1 * a2 + d2 * b2 + d3 * c2) >> 16);
        dm[6] = (int)((d1 * a3 + d2 * b3 + d3 * c3) >> 16);
        dm[7] = (int)((d1 * a4 + d2 * b4 + d3 * c4 + d4 * 0x10000) >> 16);
        d1 = dm[8]; d2 = dm[9]; d3 = dm[10]; d4 = dm[11];
        dm[8] = (int)((d1 * a1 + d2 * b1 + d3 * c1) >> 16);
        dm[9] = (int)((d1 * a2 + d2 * b2 + d3 * c2) >> 16);
        dm[10] = (int)((d1 * a3 + d2 * b3 + d3 * c3) >> 16);
        dm[11] = (int)((d1 * a4 + d2 * b4 + d3 * c4 + d4 * 0x10000) >> 16);
    }
}
