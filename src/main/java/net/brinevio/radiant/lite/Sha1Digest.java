/*
 * Computes SHA-1 digests incrementally. putRange appends bytes, keeping any partial 64-byte block
 * in buffer and compressing each full block through processBlock into the five state words. putAt
 * pads the message, writes the 20-byte big-endian digest and calls reset, so the object can hash a
 * new message. copyFrom duplicates another digest's running state mid-message.
 */
package net.brinevio.radiant.lite;

public final class Sha1Digest
    extends ByteStream
{


    private int stateA, stateB, stateC, stateD, stateE;
    /**
     * Bytes fed since reset; its low six bits give the fill level of the partial block.
     */
    private int byteCount;
    private final int[] schedule = new int[80];
    /**
     * 128 bytes because putAt's padding can spill into a second block when 56 or more bytes are
     * pending.
     */
    private byte[] buffer = new byte[128];

    public Sha1Digest() { reset(); }

    public final String getName() { return "SHA-1"; }

    public final int size() { return 20; }

    public final void copyFrom(Sha1Digest other) {
        stateA      = other.stateA;
        stateB      = other.stateB;
        stateC      = other.stateC;
        stateD      = other.stateD;
        stateE      = other.stateE;
        byteCount   = other.byteCount;
        // Copies state, schedule and the buffered partial block.
        mojo.Platform.copy(other.schedule, 0, schedule, 0, 80);
        mojo.Platform.copy(other.buffer, 0, buffer, 0, 64);
    }

    public final void reset() {
        // Standard SHA-1 starting chaining values; byteCount zero empties the partial block.
        stateA = 0x67452301;
        stateB = 0xEFCDAB89;
        stateC = 0x98BADCFE;
        stateD = 0x10325476;
        stateE = 0xC3D2E1F0;
        byteCount = 0;
    }

    public final void putRange(byte[] in, int off, int len) {
        byte[] blk = buffer;
        // Example: 60 bytes pending and len 70 gives first 4, so the buffer is filled and
        // compressed, one full block is hashed straight from in, and the last 2 bytes are
        // buffered.
        int idx = byteCount & 0x3F;
        byteCount += len;

        int first = 64 - idx;
        if (len < first) {
            mojo.Platform.copy(in, off, blk, idx, len);
        } else {
            mojo.Platform.copy(in, off, blk, idx, first);
            processBlock(blk, 0);
            // Full blocks are hashed in place from the input without copying into the buffer.
            int n = (len - first) / 64;
            int start = first;
            for (int i = 0; i < n; ++i) {
                processBlock(in, off + start);
                start += 64;
            }
            mojo.Platform.copy(in, off + start, blk, 0, len - first - n * 64);
        }
    }

    public final void putAt(byte[] out, int outOff) {
        byte[] b = buffer;
        int rem = byteCount % 64;
        // Example: rem 20 pads 36 bytes to reach 56, and the length brings pos to 64, one block;
        // rem 60 pads 60 bytes to 120 and the length brings pos to 128, two blocks.
        int padLen = (rem < 56) ? 56 - rem : 120 - rem;
        int pos = rem;

        b[pos++] = (byte)0x80;
        for (int i = 1; i < padLen; ++i) b[pos++] = 0;

        // Message length in bits, stored big-endian in the final 8 bytes.
        long bits = byteCount << 3;
        b[pos++] = (byte)(bits >> 56);
        b[pos++] = (byte)(bits >> 48);
        b[pos++] = (byte)(bits >> 40);
        b[pos++] = (byte)(bits >> 32);
        b[pos++] = (byte)(bits >> 24);
        b[pos++] = (byte)(bits >> 16);
        b[pos++] = (byte)(bits >> 8);
        b[pos++] = (byte)(bits);

        int blockCount = pos / 64;
        int start = 0;
        for (int i = 0; i < blockCount; ++i) {
            processBlock(b, start);
            start += 64;
        }

        // the digest is always written at the start of the output array
        writeInt(out, 0, stateA);
        writeInt(out, 4, stateB);
        writeInt(out, 8, stateC);
        writeInt(out, 12, stateD);
        writeInt(out, 16, stateE);
        reset();
    }

    private static void writeInt(byte[] out, int off, int v) {
        int p = off;
        out[p++] = (byte)(v >> 24);
        out[p++] = (byte)(v >> 16);
        out[p++] = (byte)(v >> 8);
        out[p]   = (byte)(v);
    }

    private void processBlock(byte[] in, int off) {
        int a = stateA, b = stateB, c = stateC, d = stateD, e = stateE;
        int[] w = schedule;

        int i = 0;
        while (i < 16) {
            // Packs four input bytes big-endian into each of the first 16 schedule words.
            w[i] = ((in[off + 0] & 0xFF) << 24)
                 | ((in[off + 1] & 0xFF) << 16)
                 | ((in[off + 2] & 0xFF) << 8)
                 |  (in[off + 3] & 0xFF);
            off += 4;
            ++i;
        }

        while (i < 80) {
            // Each later word is the XOR of four earlier words rotated left by one.
            int prev = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (prev << 1) | (prev >>> 31);
            ++i;
        }

        int round = 0;
        while (round < 20) {
            // Rounds 0 to 19 use the choose function, where b selects between c and d.
            int t = e + ((a << 5) | (a >>> 27)) + (b & c | ~b & d) + w[round] + 0x5A827999;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = t;
            ++round;
        }
        while (round < 40) {
            int t = e + ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + w[round] + 0x6ED9EBA1;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = t;
            ++round;
        }
        while (round < 60) {
            // Rounds 40 to 59 use the majority function of b, c and d.
            int t = e + ((a << 5) | (a >>> 27)) + (b & c | b & d | c & d) + w[round] + 0x8F1BBCDC;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = t;
            ++round;
        }
        while (round < 80) {
            int t = e + ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + w[round] + 0xCA62C1D6;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = t;
            ++round;
        }

        // Adds the block's result back into the running state rather than replacing it.
        stateA += a; stateB += b; stateC += c; stateD += d; stateE += e;
    }
}
