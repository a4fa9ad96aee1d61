/*
 * Holds a 4x4 fixed-point matrix as sixteen public int fields and changes it in place.
 * setIdentity, setRotation, setTranslation and setPerspective overwrite entries, while multiply,
 * translate, flipY and scale combine new terms with the current ones. Products go through
 * FixedMath.mul and quotients through FixedMath.div, and 0x10000 is the unit placed on the
 * identity diagonal. Vec4.transform reads these fields to map a point and divide by the resulting
 * w, so a matrix from setPerspective can be passed straight to it.
 */
package net.brinevio.radiant.lite;

import mojo.FixedMath;
import mojo.Task;

public final class FixedMatrix4 extends Task {
	/**
	 * Entry mRC sits at row R, column C, as the row-times-column sums in multiply show. m03, m13
	 * and m23 form the translation column that translate updates, and the default values give the
	 * identity.
	 */
	public int m00 = 0x10000;
	public int m01;
	public int m02;
	public int m03;
	public int m10;
	public int m11 = 0x10000;
	public int m12;
	public int m13;
	public int m20;
	public int m21;
	public int m22 = 0x10000;
	public int m23;
	public int m30;
	public int m31;
	public int m32;
	public int m33 = 0x10000;

	static {
		new FixedMatrix4();
		new Vec3();
		new Vec3();
		new Vec3();
	}

	public final boolean equals(Object o) {
		// An object of another type, like null, returns false.
		FixedMatrix4 m4 = o instanceof FixedMatrix4 ? (FixedMatrix4)o : null;

		if (m4 == null) {
			return false;
		}

		return (m00 == m4.m00 && m01 == m4.m01 && m02 == m4.m02 && m03 == m4.m03 &&
				m10 == m4.m10 && m11 == m4.m11 && m12 == m4.m12 && m13 == m4.m13 &&
				m20 == m4.m20 && m21 == m4.m21 && m22 == m4.m22 && m23 == m4.m23 &&
				m30 == m4.m30 && m31 == m4.m31 && m32 == m4.m32 && m33 == m4.m33);
	}

	// hashcode fields by xoring them with a long (xored upper and lower 32 bits).
	public final int hashCode() {
		long i0 = (long)m00;
		long i1 = (long)m01;
		long i2 = (long)m02;
		long i3 = (long)m03;
		long i4 = (long)m10;
		long i5 = (long)m11;
		long i6 = (long)m12;
		long i7 = (long)m13;
		long i8 = (long)m20;
		long i9 = (long)m21;
		long i10 = (long)m22;
		long i11 = (long)m23;
		long i12 = (long)m30;
		long i13 = (long)m31;
		long i14 = (long)m32;
		long i15 = (long)m33;

		// Each long keeps the int's sign, so v ^ (v >> 32) yields v for a non-negative entry and
		// ~v for a negative one once truncated. For example, the identity hashes to 0, because its
		// four 0x10000 entries cancel in pairs and the zero entries add nothing.
		return (int)(i0 ^ (i0 >> 32)) ^ (int)(i1 ^ (i1 >> 32)) ^ (int)(i2 ^ (i2 >> 32)) ^ (int)(i3 ^ (i3 >> 32)) ^
				(int)(i4 ^ (i4 >> 32)) ^ (int)(i5 ^ (i5 >> 32)) ^ (int)(i6 ^ (i6 >> 32)) ^ (int)(i7 ^ (i7 >> 32)) ^
				(int)(i8 ^ (i8 >> 32)) ^ (int)(i9 ^ (i9 >> 32)) ^ (int)(i10 ^ (i10 >> 32)) ^ (int)(i11 ^ (i11 >> 32)) ^
				(int)(i12 ^ (i12 >> 32)) ^ (int)(i13 ^ (i13 >> 32)) ^ (int)(i14 ^ (i14 >> 32)) ^ (int)(i15 ^ (i15 >> 32));
	}

	public final void multiply(FixedMatrix4 m1, FixedMatrix4 m2) {
		// All sixteen results go to locals before any field is written, so this may be passed as
		// m1 or m2 (as in a.multiply(a, b)) without later sums reading entries that were already
		// overwritten.
		int temp_m00 = FixedMath.mul(m1.m00, m2.m00) + FixedMath.mul(m1.m01, m2.m10) + FixedMath.mul(m1.m02, m2.m20) + FixedMath.mul(m1.m03, m2.m30);
		int temp_m01 = FixedMath.mul(m1.m00, m2.m01) + FixedMath.mul(m1.m01, m2.m11) + FixedMath.mul(m1.m02, m2.m21) + FixedMath.mul(m1.m03, m2.m31);
		int temp_m02 = FixedMath.mul(m1.m00, m2.m02) + FixedMath.mul(m1.m01, m2.m12) + FixedMath.mul(m1.m02, m2.m22) + FixedMath.mul(m1.m03, m2.m32);
		int temp_m03 = FixedMath.mul(m1.m00, m2.m03) + FixedMath.mul(m1.m01, m2.m13) + FixedMath.mul(m1.m02, m2.m23) + FixedMath.mul(m1.m03, m2.m33);
		int temp_m10 = FixedMath.mul(m1.m10, m2.m00) + FixedMath.mul(m1.m11, m2.m10) + FixedMath.mul(m1.m12, m2.m20) + FixedMath.mul(m1.m13, m2.m30);
		int temp_m11 = FixedMath.mul(m1.m10, m2.m01) + FixedMath.mul(m1.m11, m2.m11) + FixedMath.mul(m1.m12, m2.m21) + FixedMath.mul(m1.m13, m2.m31);
		int temp_m12 = FixedMath.mul(m1.m10, m2.m02) + FixedMath.mul(m1.m11, m2.m12) + FixedMath.mul(m1.m12, m2.m22) + FixedMath.mul(m1.m13, m2.m32);
		int temp_m13 = FixedMath.mul(m1.m10, m2.m03) + FixedMath.mul(m1.m11, m2.m13) + FixedMath.mul(m1.m12, m2.m23) + FixedMath.mul(m1.m13, m2.m33);
		int temp_m20 = FixedMath.mul(m1.m20, m2.m00) + FixedMath.mul(m1.m21, m2.m10) + FixedMath.mul(m1.m22, m2.m20) + FixedMath.mul(m1.m23, m2.m30);
		int temp_m21 = FixedMath.mul(m1.m20, m2.m01) + FixedMath.mul(m1.m21, m2.m11) + FixedMath.mul(m1.m22, m2.m21) + FixedMath.mul(m1.m23, m2.m31);
		int temp_m22 = FixedMath.mul(m1.m20, m2.m02) + FixedMath.mul(m1.m21, m2.m12) + FixedMath.mul(m1.m22, m2.m22) + FixedMath.mul(m1.m23, m2.m32);
		int temp_m23 = FixedMath.mul(m1.m20, m2.m03) + FixedMath.mul(m1.m21, m2.m13) + FixedMath.mul(m1.m22, m2.m23) + FixedMath.mul(m1.m23, m2.m33);
		int temp_m30 = FixedMath.mul(m1.m30, m2.m00) + FixedMath.mul(m1.m31, m2.m10) + FixedMath.mul(m1.m32, m2.m20) + FixedMath.mul(m1.m33, m2.m30);
		int temp_m31 = FixedMath.mul(m1.m30, m2.m01) + FixedMath.mul(m1.m31, m2.m11) + FixedMath.mul(m1.m32, m2.m21) + FixedMath.mul(m1.m33, m2.m31);
		int temp_m32 = FixedMath.mul(m1.m30, m2.m02) + FixedMath.mul(m1.m31, m2.m12) + FixedMath.mul(m1.m32, m2.m22) + FixedMath.mul(m1.m33, m2.m32);
		int temp_m33 = FixedMath.mul(m1.m30, m2.m03) + FixedMath.mul(m1.m31, m2.m13) + FixedMath.mul(m1.m32, m2.m23) + FixedMath.mul(m1.m33, m2.m33);

		m00 = temp_m00;
		m01 = temp_m01;
		m02 = temp_m02;
		m03 = temp_m03;
		m10 = temp_m10;
		m11 = temp_m11;
		m12 = temp_m12;
		m13 = temp_m13;
		m20 = temp_m20;
		m21 = temp_m21;
		m22 = temp_m22;
		m23 = temp_m23;
		m30 = temp_m30;
		m31 = temp_m31;
		m32 = temp_m32;
		m33 = temp_m33;
	}

	public final void setIdentity() {
		m00 = 0x10000;
		m01 = 0;
		m02 = 0;
		m03 = 0;
		m10 = 0;
		m11 = 0x10000;
		m12 = 0;
		m13 = 0;
		m20 = 0;
		m21 = 0;
		m22 = 0x10000;
		m23 = 0;
		m30 = 0;
		m31 = 0;
		m32 = 0;
		m33 = 0x10000;
	}

	// only the upper-left 3x3 part is replaced; translation and last row stay as they are
	public final void setRotation(int angle) {
		// The 3x3 block becomes a rotation about the y axis: row 1 is (0, 1, 0), and x and z mix
		// through cos and sin, with opposite signs in m02 and m20.
		int cos = FixedMath.cos(angle);
		int sin = FixedMath.sin(angle);

		m00 = cos;
		m01 = 0;
		m02 = sin;
		m10 = 0;
		m11 = 0x10000;
		m12 = 0;
		m20 = -sin;
		m21 = 0;
		m22 = cos;
	}

	// the z translation is always reset to 0
	public final void setTranslation(int x, int y, int z) {
		m03 = x;
		m13 = y;
		m23 = 0;
	}

	public final void translate(int x, int y, int z) {
		// Each new translation entry is the matrix applied to (x, y, z, 1), which equals
		// post-multiplying by a translation, so the offset is taken in the matrix's own rotated
		// and scaled frame rather than added directly to m03, m13 and m23.
		int _x = FixedMath.mul(m00, x) + FixedMath.mul(m01, y) + FixedMath.mul(m02, z) + m03;
		int _y = FixedMath.mul(m10, x) + FixedMath.mul(m11, y) + FixedMath.mul(m12, z) + m13;
		int _z = FixedMath.mul(m20, x) + FixedMath.mul(m21, y) + FixedMath.mul(m22, z) + m23;

		m03 = _x;
		m13 = _y;
		m23 = _z;
	}

	// the arguments are ignored; the rows are scaled by 1, -1 and 1 (flips the y axis)
	public final void flipY(int x, int y, int z) {
		m00 = FixedMath.mul(m00, 0x10000);
		m01 = FixedMath.mul(m01, 0x10000);
		m02 = FixedMath.mul(m02, 0x10000);
		m03 = FixedMath.mul(m03, 0x10000);
		m10 = FixedMath.mul(m10, -0x10000);
		m11 = FixedMath.mul(m11, -0x10000);
		m12 = FixedMath.mul(m12, -0x10000);
		m13 = FixedMath.mul(m13, -0x10000);
		m20 = FixedMath.mul(m20, 0x10000);
		m21 = FixedMath.mul(m21, 0x10000);
		m22 = FixedMath.mul(m22, 0x10000);
		m23 = FixedMath.mul(m23, 0x10000);
	}

	public final void scale(int x, int y, int z) {
		// Each column is multiplied by its matching factor, which equals post-multiplying by
		// diag(x, y, z, 1); the translation column and the bottom row stay unchanged.
		m00 = FixedMath.mul(m00, x);
		m01 = FixedMath.mul(m01, y);
		m02 = FixedMath.mul(m02, z);
		m10 = FixedMath.mul(m10, x);
		m11 = FixedMath.mul(m11, y);
		m12 = FixedMath.mul(m12, z);
		m20 = FixedMath.mul(m20, x);
		m21 = FixedMath.mul(m21, y);
		m22 = FixedMath.mul(m22, z);
	}

	// symmetric perspective projection; right and top are the frustum extents at the near plane.
	public final void setPerspective(int right, int top, int near, int far) {
		// far must differ from near, because dz is the divisor for m22 and m23.
		int dz = far - near;

		m00 = FixedMath.div(near, right);
		m01 = 0;
		m02 = 0;
		m03 = 0;
		m10 = 0;
		m11 = FixedMath.div(near, top);
		m12 = 0;
		m13 = 0;
		m20 = 0;
		m21 = 0;
		// In real terms, near 1 and far 3 give dz 2, m22 = -(3 + 1) / 2 = -2 and m23 = -2 * 1 * 3
		// / 2 = -3.
		m22 = -FixedMath.div((far + near), dz);
		// near * (far / dz) is computed in fixed point first and then doubled as a plain integer,
		// so the factor -2 adds no further rounding.
		m23 = FixedMath.mul(near, FixedMath.div(far, dz)) * -2;
		m30 = 0;
		m31 = 0;
		// m32 = -1 together with m33 = 0 makes the w of a transformed point equal to its negated
		// z, which Vec4.transform then divides by.
		m32 = -0x10000;
		m33 = 0;
	}
}
