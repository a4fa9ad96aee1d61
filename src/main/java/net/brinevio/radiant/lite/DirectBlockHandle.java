/*
 * Creates its own vertex buffer of exactly the requested size, using the pool's mode, instead of
 * allocating from the pool. offset is never set, so it stays at its default of 0. update does
 * nothing, so the buffer is kept until release.
 */
package net.brinevio.radiant.lite;

import mojo.GlState;
import mojo.VertexBuffer;

public final class DirectBlockHandle extends CacheBlockHandle {

    protected DirectBlockHandle() {
    }

    @Override
    public final void update() {
    }

    @Override
    public final void selectBlock(int size) {
        this.buffer = GlState.createBuffer(size, this.pool.mode, false);
    }

    @Override
    public final void release() {
        // Calling release again does nothing once the buffer has been released and nulled.
        if (this.buffer != null) {
            this.buffer.release();
            this.buffer = null;
        }

    }

    @Override
    public final int getOffset() {
        return this.offset;
    }

    @Override
    public final VertexBuffer getBuffer() {
        return this.buffer;
    }
}
