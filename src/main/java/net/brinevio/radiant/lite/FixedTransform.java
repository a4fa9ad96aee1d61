/*
 * Holds a 2D affine transform in fixed point: a 2x2 linear part from m00 to m11, plus translateX
 * and translateY. The set methods overwrite either the linear part or the translation without
 * touching the other, so a rotation and a translation can be built in separate calls in either
 * order. translate adds offsets directly, and transformPoint maps a point and stores the result in
 * the translation fields.
 */
package net.brinevio.radiant.lite;

import mojo.FixedMath;
import mojo.Task;

/**
 * 2D transformation class for fixed-point based affine transforms. Hint: Matrices are defined as
 * |m00 m01 xTranslation|
 * |m10 m11 yTranslation|
 * |   0   0           1|
 * This is equals to the mathematically correct matrix:
 * |m00 m01|   |xTranslation|
 * |m10 m11| + |yTranslation|
 * but makes things much easier.
 */
public final class FixedTransform extends Task {
    public int m00 = 0x10000;
    public int m01;
    public int translateX;
    public int m10;
    public int m11 = 0x10000;
    public int translateY;

    static {
        new FixedTransform();
    }

    public final boolean equals(Object obj) {
        if(!(obj instanceof FixedTransform)) return false;
        else {
            FixedTransform fT = (FixedTransform)obj;

            return fT != null && m00 == fT.m00 && m01 == fT.m01 && translateX == fT.translateX && m10 == fT.m10 && m11 == fT.m11 && translateY == fT.translateY;
        }
    }

    public final void set(FixedTransform rhs) {
        m00 = rhs.m00;
        m01 = rhs.m01;
        translateX = rhs.translateX;
        m10 = rhs.m10;
        m11 = rhs.m11;
        translateY = rhs.translateY;
    }

    public final void setIdentity() {
        m00 = 0x10000;
        m01 = 0;
        translateX = 0;
        m10 = 0;
        m11 = 0x10000;
        translateY = 0;
    }

    public final void setScale(int fixedUniformScale) {
        m00 = fixedUniformScale;
        m01 = 0;
        m10 = 0;
        m11 = fixedUniformScale;
    }

    public final void setScale(int x, int y) {
        m00 = x;
        m01 = 0;
        m10 = 0;
        m11 = y;
    }

    public final void setRotation(int angle) {
        int cosA = FixedMath.cos(angle);
        int sinA = FixedMath.sin(angle);

        // This is the counter-clockwise form [cos -sin; sin cos] for a y-up frame; the translation
        // is kept.
        m00 = cosA;
        m01 = -sinA;
        m10 = sinA;
        m11 = cosA;
    }

    public final void setRotationScaled(int angle, int uniformScale) {
        int cosA = FixedMath.cos(angle);
        int sinA = FixedMath.sin(angle);

        // Each rotation entry is scaled by uniformScale, so the result equals setRotation followed
        // by scaling the linear part.
        m00 = FixedMath.mul(cosA, uniformScale);
        m01 = FixedMath.mul(-sinA, uniformScale);
        m10 = FixedMath.mul(sinA, uniformScale);
        m11 = FixedMath.mul(cosA, uniformScale);
    }

    public final void setTranslation(int x, int y) {
        translateX = x;
        translateY = y;
    }

    public final void translate(int offsetX, int offsetY) {
        // Offsets are added as they are, not passed through m00 to m11, so they act in the outer
        // frame.
        translateX += offsetX;
        translateY += offsetY;
    }

    public final void transformPoint(int x, int y) {
        // The mapped point (the linear part times (x, y), plus the translation) replaces
        // translateX and translateY, so the previous translation is gone after the call.
        int _x = FixedMath.mul(m00, x) + FixedMath.mul(m01, y) + translateX;
        int _y = FixedMath.mul(m10, x) + FixedMath.mul(m11, y) + translateY;

        translateX = _x;
        translateY = _y;
    }
}
