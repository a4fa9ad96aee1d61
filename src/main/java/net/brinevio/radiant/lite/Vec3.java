/*
 * Holds a fixed-point 3-vector whose fields are private and have no setters, so only equals and
 * hashCode read them.
 */
package net.brinevio.radiant.lite;

import mojo.Task;

public final class Vec3 extends Task {
	private int x;
	private int y;
	private int z;

	public Vec3() {}

	private Vec3(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof Vec3) {
			Vec3 rhs = (Vec3)o;
			ret = (x == rhs.x && y == rhs.y && z == rhs.z);
		}
		return ret;
	}

	public final int hashCode() {
		// XOR makes permuted vectors collide: (0x10000, 0, 0) and (0, 0x10000, 0) both hash to
		// 0x10000.
		return x ^ y ^ z;
	}

	static {
		new Vec3(0, 0, 0);
		new Vec3(0x10000, 0, 0);
		new Vec3(0, 0x10000, 0);
		new Vec3(0, 0, 0x10000);
		new Vec3(-0x10000, 0, 0);
		new Vec3(0, -0x10000, 0);
		new Vec3(0, 0, -0x10000);
	}
}
