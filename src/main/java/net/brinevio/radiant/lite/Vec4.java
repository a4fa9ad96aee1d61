/*
 * Holds a homogeneous fixed-point point whose x, y and z are public while w stays private. set
 * loads a point, and transform maps one through a FixedMatrix4 with a divide by w.
 */
package net.brinevio.radiant.lite;

import mojo.FixedMath;
import mojo.Task;

public final class Vec4 extends Task {
	public int x;
	public int y;
	public int z;
	private int w;

	public Vec4() {}

	private Vec4(int x, int y, int z, int w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public final boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof Vec4) {
			Vec4 rhs = (Vec4)o;
			ret = (x == rhs.x && y == rhs.y && z == rhs.z && w == rhs.w);
		}
		return ret;
	}

	public final int hashCode() {
		return x ^ y ^ z ^ w;
	}

	/**
	 * The w argument is not read; w is always stored as 0x10000.
	 */
	public final void set(int x, int y, int z, int w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = 0x10000;
	}

	public final void transform(FixedMatrix4 m, Vec4 v) {
		// Treats v as a column vector; all four sums are taken before any field changes, so v may
		// be this.
		int _x = FixedMath.mul(m.m00, v.x) + FixedMath.mul(m.m01, v.y) + FixedMath.mul(m.m02, v.z) + m.m03;
		int _y = FixedMath.mul(m.m10, v.x) + FixedMath.mul(m.m11, v.y) + FixedMath.mul(m.m12, v.z) + m.m13;
		int _z = FixedMath.mul(m.m20, v.x) + FixedMath.mul(m.m21, v.y) + FixedMath.mul(m.m22, v.z) + m.m23;
		int _w = FixedMath.mul(m.m30, v.x) + FixedMath.mul(m.m31, v.y) + FixedMath.mul(m.m32, v.z) + m.m33;

		// x, y and z are divided by _w, while w keeps the undivided value. _w must be non-zero,
		// and with a setPerspective matrix it equals the negated input z.
		x = FixedMath.div(_x, _w);
		y = FixedMath.div(_y, _w);
		z = FixedMath.div(_z, _w);
		w = _w;
	}

	static {
		new Vec4(0x10000, 0x10000, 0x10000, 0x10000);
		new Vec4(0, 0, 0, 0);
	}
}
