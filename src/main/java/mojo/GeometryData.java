/*
 * Holds a native vertex array addressed by an int handle. allocate sets the format, per-vertex
 * stride and attribute offsets, then reserves stride times vertex count bytes, and resize and
 * release act on that same handle. The vertex writers and the quad draw call pass the handle plus
 * indexes to native code, and getBuffer exposes the bytes as a ByteBuffer sized from size and
 * stride.
 */
package mojo;

import java.nio.ByteBuffer;

public final class GeometryData {
    private static final float[] tmpBounds = new float[4];
    private int size;
    private int stride;
    private int[] offsets;
    private int format;
    private int handle;

    public final void allocate(int vertexCount, int format) {
        size = vertexCount;
        this.format = format;
        stride = VertexBuffer.getVertexSize(format);

        int[] offsets = new int[6];
        offsets[0] = 0;
        // Each format nibble gives one attribute's component count; four of them are scaled by 4
        // bytes per component, while nibble 1 adds its count unscaled, so its components take one
        // byte each.
        offsets[1] = offsets[0] + VertexFormat.extractNibble(format, 0) * 4;
        offsets[2] = offsets[1] + VertexFormat.extractNibble(format, 1);
        offsets[3] = offsets[2] + VertexFormat.extractNibble(format, 2) * 4;
        offsets[4] = offsets[3] + VertexFormat.extractNibble(format, 3) * 4;
        offsets[5] = offsets[4] + VertexFormat.extractNibble(format, 4) * 4;
        this.offsets = offsets;

        handle = Alloc(stride * vertexCount);
    }

    public final void resize(int vertexCount) {
        size = vertexCount;
        // stride and offsets keep the format given to allocate, so resize needs an earlier
        // allocate.
        handle = Realloc(handle, stride * vertexCount);
    }

    public final void release() {
        // size doubles as the allocated flag, so a second release, or one before allocate, does
        // nothing.
        if (size != 0) {
            Release(handle);
            size = 0;
            handle = 0;
        }
    }

    public final ByteBuffer getBuffer() {
        return Buffer(handle, size * stride);
    }

    public final void putVertex(int index, float x, float y) {
        VertexP(handle, index, x, y);
    }

    public final void putQuad(int index, float x, float y, float width, float height, float u1, float v1, float u2, float v2) {
        QuadPT(handle, index, x, y, width, height, u1, v1, u2, v2);
    }

    public final void drawQuads(int start, int count) {
        Quads(handle, start, count);
    }

    private static native int Alloc(int size);
    private static native void Release(int handle);
    private static native int Realloc(int handle, int size);
    public static native ByteBuffer Buffer(int handle, int size);

    private static native void VertexP(int handle, int index, float x, float y);
    private static native void QuadPT(int handle, int index, float x, float y, float width, float height, float u1, float v1, float u2, float v2);

    private static native void Quads(int handle, int start, int count);
}
