/*
 * Computes an HMAC over a wrapped hash using the standard 0x36 and 0x5C pads. The constructor
 * derives 64-byte inner and outer pads from the key and starts the inner hash. writeRange feeds
 * message bytes into that inner hash, and readInto finishes both hashes, writes the tag and
 * restarts the inner hash so the object can take another message. The key field is sized to the
 * digest output: it holds the hashed key for long keys and later serves as scratch for the inner
 * and final hashes.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.Platform;

public final class HmacDigest
extends ByteBuffer2 {

    private static final int BLOCK_SIZE = 64;
    private ByteStream digest;
    private byte[] key, innerPad, outerPad;
    
    public HmacDigest(ByteStream digest, byte[] key) {
        this.digest = digest;
        this.key = new byte[digest.size()];
        
        // Keys longer than a block are hashed first
        if (key.length > BLOCK_SIZE) {
            digest.reset();
            digest.put(key);
            digest.putAt(this.key, 0);
            key = this.key;
        }

        this.innerPad = new byte[BLOCK_SIZE];
        this.outerPad = new byte[BLOCK_SIZE];
        
        // Keys of 64 bytes or fewer are copied as they are, and the rest of each pad stays zero
        // before the XOR.
        Platform.copy(key, 0, innerPad, 0, key.length);
        Platform.copy(key, 0, outerPad, 0, key.length);

        for (int i = 0; i < BLOCK_SIZE; i++) {
            innerPad[i] ^= 0x36;
            outerPad[i] ^= 0x5C;
        }
        startInnerHash();
    }

    @Override
    public int size() {
        return digest.size();
    }

    private void startInnerHash() {
        digest.reset();
        digest.put(innerPad);
    }

    @Override
    public void writeRange(byte[] value, int offset, int count) {
        digest.putRange(value, offset, count);
    }

    @Override
    public void readInto(byte[] value, int offset) {
        // Collects the inner hash into the key buffer, then hashes the outer pad followed by that
        // inner result. The restart below leaves the object ready for the next message.
        digest.putAt(key, 0);

        digest.put(outerPad);
        digest.put(key);

        digest.putAt(key, 0);

        Platform.copy(key, 0, value, offset, key.length);
        startInnerHash();
    }

    @Override
    public boolean tryRead(byte[] value) {
        return CacheUtils.bytesEqual(value, toByteArray());
    }

}
