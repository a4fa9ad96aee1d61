/*
 * Hands out space inside vertex buffers of 4096 units each, one buffer created per index passed to
 * onGrow. A token's low 24 bits divided by 4096 pick the buffer, and the remainder is the offset.
 * Example: token 5024 gives buffer 1 at offset 928. createHandle returns a DirectBlockHandle.
 */
package net.brinevio.radiant.lite;

import mojo.GlState;
import mojo.Platform;
import mojo.VertexBuffer;

public final class CacheBlockPool extends BuddyAllocator {
    private VertexBuffer[] blocks;
    protected int mode;

    public CacheBlockPool(int initialSize) {
        super(16, 4096);
        this.blocks = new VertexBuffer[4];
        this.mode = 514;
    }

    @Override
    protected final void onGrow(int newSize) {
        // When newSize reaches the array length, the array doubles (for example 4 to 8), so
        // blocks[newSize] is always in range.
        if (newSize == this.blocks.length) {
            VertexBuffer[] newBlocks = new VertexBuffer[newSize * 2];
            Platform.copy(this.blocks, 0, newBlocks, 0, newSize);
            this.blocks = newBlocks;
        }

        this.blocks[newSize] = GlState.createBuffer(4096, this.mode, false);
    }

    protected final VertexBuffer bufferOf(int token) {
        int bufferIndex = (0xffffff & token) / 4096;
        return this.blocks[bufferIndex];
    }

    public final CacheBlockHandle createHandle() {
        DirectBlockHandle handle = new DirectBlockHandle();
        handle.pool = this;
        return handle;
    }
}
