/*
 * Deterministic byte stream derived from a seed: five 48-bit congruential steps fill a 20-byte
 * block, which is also fed into keyDigest. Each refill copies keyDigest's state into workDigest,
 * writes through putAt into the block, and feeds the block back into keyDigest, so successive
 * blocks depend on all earlier ones. nextLong takes 8 bytes at a time across block boundaries, so
 * equal seeds give equal sequences.
 */
package net.brinevio.radiant.lite;

import mojo.Platform;

public final class SeededRandom {

	private final Sha1Digest keyDigest = new Sha1Digest();
	private final Sha1Digest workDigest = new Sha1Digest();
	private final byte[] outputBlock = new byte[8];
	private final byte[] keyBlock = new byte[20];
	private int blockPos;

	// The initial block is filled from a 48-bit linear congruential generator.
	public SeededRandom(long seed) {
		int idx = 0;
		long v = seed;
		for (int round = 0; round < 5; round++) {
			// The mask keeps 48 bits; the shift takes the upper 32, stored low byte first. Five
			// rounds of 4 bytes fill all 20.
			v = 25214903917L * v + 11L & 0xffffffffffffL;
			int value = (int)(v >> 16);
			keyBlock[idx++] = (byte)(value >> 0 & 0xff);
			keyBlock[idx++] = (byte)(value >> 8 & 0xff);
			keyBlock[idx++] = (byte)(value >> 16 & 0xff);
			keyBlock[idx++] = (byte)(value >> 24 & 0xff);
		}
		keyDigest.putRange(keyBlock, 0, keyBlock.length);
		// Starting at the end forces a refill before the first bytes are returned.
		blockPos = keyBlock.length;
	}

	public final long nextLong() {
		byte[] out = outputBlock;
		int d = blockPos;
		if (d >= keyBlock.length) {
			refillBlock();
			d = 0;
		}
		int filled = 0;
		while (filled < out.length) {
			// Because 20 is not a multiple of 8, some calls span a refill: from position 16, four
			// bytes come from the old block and four from the new one, leaving position 4.
			int min = Math.min(keyBlock.length - d, out.length - filled);
			Platform.copy(keyBlock, d, out, 0 + filled, min);
			filled += min;
			d += min;
			// A refill also happens when the block ends exactly as out fills, so blockPos never
			// stays at 20.
			if (d >= keyBlock.length) {
				refillBlock();
				d = 0;
			}
		}
		blockPos = d;
		long result = 0;
		for (int i = 0; i < 8; i++) {
			// Assembles the 8 bytes big-endian.
			result = result << 8 | out[i] & 0xff;
		}
		return result;
	}

	private void refillBlock() {
		workDigest.copyFrom(keyDigest);
		workDigest.putAt(keyBlock, 0);
		keyDigest.putRange(keyBlock, 0, keyBlock.length);
	}
}
