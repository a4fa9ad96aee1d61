package net.brinevio.radiant.lite;

import mojo.Task;

/**
 * 2D transformation class for float-based affine transforms. Hint: Matrices are defined as
 * |m00 m01 xTranslation|
 * |m10 m11 yTranslation|
 * |   0   0           1|
 * This is equals to the mathematically correct matrix:
 * |m00 m01|   |xTranslation|
 * |m10 m11| + |yTranslation|
 * but makes things much easier.
 */
public final class FloatTransform extends Task {
    public float m00 = 1.0f;
    public float m01;
    public float translateX;
    public float m10;
    public float m11 = 1.0f;
    public float translateY;

    static {
        new FloatTransform();
    }

    public final int hashCode() {
        long i0 = (long)Float.floatToIntBits(m00 + 0.0f);
        long i1 = (long)Float.floatToIntBits(m01 + 0.0f);
        long i2 = (long)Float.floatToIntBits(translateX + 0.0f);
        long i3 = (long)Float.floatToIntBits(m10 + 0.0f);
        long i4 = (long)Float.floatToIntBits(m11 + 0.0f);
        long i5 = (long)Float.floatToIntBits(translateY + 0.0f);
        // Adding 0.0f turns -0.0f into 0.0f, so components equal under == hash alike.
        // translateX is folded in twice, and since XOR is order-independent those two terms
        // cancel, so translateX has no effect on the hash.
        return (int)(i0 ^ i0 >> 32) ^ (int)(i1 ^ i1 >> 32) ^ (int)(i2 >> 32 ^ i2) ^ (int)(i2 ^ i2 >> 32) ^ (int)(i3 ^ i3 >> 32) ^ (int)(i4 ^ i4 >> 32) ^ (int)(i5 ^ i5 >> 32);
    }

    public final boolean equals(Object obj) {
        if(!(obj instanceof FloatTransform)) return false;
        else {
            FloatTransform fT = (FloatTransform)obj;
            // Float == treats 0.0f and -0.0f as equal; hashCode folds them together to match.
            return fT != null && m00 == fT.m00 && m01 == fT.m01 && translateX == fT.translateX && m10 == fT.m10 && m11 == fT.m11 && translateY == fT.translateY;
        }
    }

    public final void setUniformScale(float s) {
        m00 = s;
        m01 = 0.0f;
        m10 = 0.0f;
        m11 = s;
    }

    public final void setScale(float x, float y) {
        m00 = x;
        m01 = 0.0f;
        m10 = 0.0f;
        m11 = y;
    }

    /**
     * Gives rotation times scale: column 0 is scaled by x and column 1 by y. cosA and sinA are
     * taken as given and are not checked to form a unit pair.
     */
    public final void setRotationScale(float cosA, float sinA, float x, float y) {
        m00 = cosA * x;
        m01 = -sinA * y;
        m10 = sinA * x;
        m11 = cosA * y;
    }

    public final void setTranslation(float x, float y) {
        translateX = x;
        translateY = y;
    }
}
