/*
 * Holds one block of vertex-buffer space from a CacheBlockPool. selectBlock allocates a block and
 * works out its buffer and offset, and release hands the block back. update releases any held
 * block, so a block lasts only until the next update.
 */
package net.brinevio.radiant.lite;

import mojo.Updatable;
import mojo.VertexBuffer;

public class CacheBlockHandle extends Updatable {
    CacheBlockPool pool;
    int offset;
    VertexBuffer buffer;
    /**
     * A value of 0 means no block is held, and it is what release and update check for.
     */
    private int blockIndex;

    protected CacheBlockHandle() {
    }

    @Override
    public void update() {
        if (this.blockIndex != 0) {
            this.release();
            this.blockIndex = 0;
        }
    }

    public void selectBlock(int size) {
        this.blockIndex = this.pool.allocate(size);
        this.buffer = this.pool.bufferOf(this.blockIndex);
        // Position inside the 4096-unit buffer the block lives in
        offset = (this.blockIndex & 0xffffff) % 4096;
    }

    public void release() {
        if (this.blockIndex != 0) {
            this.pool.free(this.blockIndex);
            this.blockIndex = 0;
            this.buffer = null;
        }
    }

    public int getOffset() {
        return this.offset;
    }

    public VertexBuffer getBuffer() {
        return this.buffer;
    }
}
