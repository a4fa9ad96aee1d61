/*
 * Holds a 4x4 float transform as sixteen fields named by row then column, starting as identity. It
 * converts from a fixed-point FixedMatrix4, builds orthographic projections, writes itself
 * column-major into a float array, and compares by value through equals and hashCode.
 */
package net.brinevio.radiant.lite;

/**
 * A 4x4 float transform matrix, identity on creation.
 */
public final class Matrix {
    public float m00 = 1.0f;
    public float m01;
    public float m02;
    public float m03;
    public float m10;
    public float m11 = 1.0f;
    public float m12;
    public float m13;
    public float m20;
    public float m21;
    public float m22 = 1.0f;
    public float m23;
    private float m30;
    private float m31;
    private float m32;
    private float m33 = 1.0f;
    static {
        new Matrix();
    }

    /**
     * Prints the four rows on separate lines, with tab-separated elements.
     */
    public final String toString() {
        return "[\n[" + m00 + "\t" + m01 + "\t" + m02 + "\t" + m03 + "]\n[" + m10 + "\t" + m11 + "\t" + m12 + "\t" + m13 + "]\n[" + m20 + "\t" + m21 + "\t" + m22 + "\t" + m23 + "]\n[" + m30 + "\t" + m31 + "\t" + this.m32 + "\t" + m33 + "]\n]\n";
    }

    /**
     * XORs the sixteen raw float bit patterns. Each is widened to long, and the shift by 32 yields
     * 0 or all ones, so patterns with the sign bit set enter inverted. Example: 1.0f contributes
     * 0x3F800000 unchanged.
     */
    public final int hashCode() {
        long val = Float.floatToIntBits(m00);
        long val2 = Float.floatToIntBits(m01);
        long val3 = Float.floatToIntBits(m02);
        long val4 = Float.floatToIntBits(m03);
        long val5 = Float.floatToIntBits(m10);
        long val6 = Float.floatToIntBits(m11);
        long val7 = Float.floatToIntBits(m12);
        long val8 = Float.floatToIntBits(m13);
        long val9 = Float.floatToIntBits(m20);
        long val10 = Float.floatToIntBits(m21);
        long val11 = Float.floatToIntBits(m22);
        long val12 = Float.floatToIntBits(m23);
        long val13 = Float.floatToIntBits(m30);
        long val14 = Float.floatToIntBits(m31);
        long val15 = Float.floatToIntBits(m32);
        long val16 = Float.floatToIntBits(m33);
        return (int) (val ^ val >> 32) ^ (int) (val2 ^ val2 >> 32) ^ (int) (val3 ^ val3 >> 32) ^ (int) (val4 ^ val4 >> 32) ^ (int) (val5 ^ val5 >> 32) ^ (int) (val6 ^ val6 >> 32) ^ (int) (val7 ^ val7 >> 32) ^ (int) (val8 ^ val8 >> 32) ^ (int) (val9 ^ val9 >> 32) ^ (int) (val10 ^ val10 >> 32) ^ (int) (val11 ^ val11 >> 32) ^ (int) (val12 ^ val12 >> 32) ^ (int) (val13 ^ val13 >> 32) ^ (int) (val14 ^ val14 >> 32) ^ (int) (val15 ^ val15 >> 32) ^ (int) (val16 ^ val16 >> 32);
    }

    /**
     * Compares all sixteen elements with float ==; null or a non-Matrix gives false.
     */
    public final boolean equals(final Object other) {
        boolean result = false;
        if (other != null) {
            if (other instanceof Matrix) {
                Matrix mat = (Matrix) other;
                return (mat != null) && (m00 == mat.m00) && (m01 == mat.m01) && (m02 == mat.m02) && (m03 == mat.m03) && (m10 == mat.m10) && (m11 == mat.m11) && (m12 == mat.m12) && (m13 == mat.m13) && (m20 == mat.m20) && (m21 == mat.m21) && (m22 == mat.m22) && (m23 == mat.m23) && (m30 == mat.m30) && (m31 == mat.m31) && (this.m32 == mat.m32) && (m33 == mat.m33);
            }
            return result;
        }
        return result;
    }

    /**
     * Treats each element as fixed point with 16 fractional bits. Example: 98304 / 65536 = 1.5.
     */
    public final void loadFixed(final FixedMatrix4 mat) {
        m00 = mat.m00 / 65536.0f;
        m01 = mat.m01 / 65536.0f;
        m02 = mat.m02 / 65536.0f;
        m03 = mat.m03 / 65536.0f;
        m10 = mat.m10 / 65536.0f;
        m11 = mat.m11 / 65536.0f;
        m12 = mat.m12 / 65536.0f;
        m13 = mat.m13 / 65536.0f;
        m20 = mat.m20 / 65536.0f;
        m21 = mat.m21 / 65536.0f;
        m22 = mat.m22 / 65536.0f;
        m23 = mat.m23 / 65536.0f;
        m30 = mat.m30 / 65536.0f;
        m31 = mat.m31 / 65536.0f;
        m32 = mat.m32 / 65536.0f;
        m33 = mat.m33 / 65536.0f;
    }

    // copies the matrix in column-major order
    public final void copyTo(final float[] m) {
        // The element at row r, column c goes to m[c*4 + r], so m03 lands in m[12]; m needs at
        // least 16 slots.
        m[0] = m00;
        m[1] = m10;
        m[2] = m20;
        m[3] = m30;
        m[4] = m01;
        m[5] = m11;
        m[6] = m21;
        m[7] = m31;
        m[8] = m02;
        m[9] = m12;
        m[10] = m22;
        m[11] = m32;
        m[12] = m03;
        m[13] = m13;
        m[14] = m23;
        m[15] = m33;
    }

    /**
     * Maps x in [l,r], y in [b,t] and z in [-n,-f] onto [-1,1], and a zero-width range throws.
     * Example: l=0, r=800 gives m00=0.0025 and m03=-1, sending x=0 to -1 and x=800 to 1.
     */
    public final void setOrtho(final float l, final float r, final float b, final float t, final float n, final float f) {
        float _r_l = r - l;
        float _t_b = t - b;
        float _f_n = f - n;
        if (_r_l == 0 || _t_b == 0 || _f_n == 0) {
            throw new IllegalArgumentException();
        }
        m00 = 2 / _r_l;
        m01 = 0;
        m02 = 0;
        m03 = -(r + l) / _r_l;
        m10 = 0;
        m11 = 2 / _t_b;
        m12 = 0;
        m13 = -(t + b) / _t_b;
        m20 = 0;
        m21 = 0;
        m22 = -2 / _f_n;
        m23 = -(f + n) / _f_n;
        m30 = 0;
        m31 = 0;
        m32 = 0;
        m33 = 1;
    }

}
