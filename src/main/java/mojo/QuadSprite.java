/*
 * Sprite that draws a textured quad from one vertex buffer shared by all QuadSprites. Each sprite
 * reserves a slot of four vertices through allocSlot, which writes its quad into a native
 * GeometryData copy and uploads those vertices to the GL buffer; draw binds that buffer and draws
 * the slot's four vertices. copy shares the slot and texture, while subRegion reserves a fresh
 * slot.
 */
package mojo;

public final class QuadSprite extends AnchoredSprite {
    private static VertexBuffer vertexBuffer;
    private static GeometryData geometry;
    private static int quadCount;
    private static int quadCapacity;
    protected Texture texture;
    private int x, y;
    /**
     * First vertex index of this sprite's quad in the shared buffer, or -1 until a slot is
     * reserved.
     */
    private int slot = -1;

    protected QuadSprite() {
    }

    public final void dispose() {
        if (texture != null) {
            texture.handle.update();
            texture = null;
        }
    }

    public final boolean isEmpty() {
        return texture == null || texture.handle.glId == 0;
    }

    public final QuadSprite copy() {
        QuadSprite copy = new QuadSprite();
        copy.x = x;
        copy.y = y;
        copy.width = width;
        copy.height = height;
        copy.texture = texture;
        // The copy shares the original's slot, so rewriting that slot through either sprite
        // changes what both draw.
        copy.slot = slot;
        return copy;
    }

    public final Texture getTexture() {
        return texture;
    }

    final QuadSprite subRegion(int x, int y, int w, int h) {
        QuadSprite sub = new QuadSprite();
        sub.x = this.x + x;
        // Offsets are relative to this sprite's own origin within the texture.
        sub.y = this.y + y;
        sub.width = w;
        sub.height = h;
        sub.texture = texture;
        sub.slot = allocSlot(sub);
        return sub;
    }

    public final void draw(int x, int y, int width, int height, int clipLeft, int clipTop) {
        ShapeDraw.setClip(clipLeft, clipTop, width, height);
        translate(clipLeft + 0, clipTop + 0, 0);
        ShapeDraw.clearClip();
    }

    @Override
    public final void run() {
        if (slot == -1) {
            slot = allocSlot(this);
        }
    }

    final void setRegion(int x, int y, int width, int height, Texture texture) {
        this.x = 0;
        this.y = 0;
        this.width = width;
        this.height = height;
        this.texture = texture;

        if (slot == -1) {
            slot = allocSlot(this);
        } else {
            // slot holds a vertex index, so dividing by 4 gives the quad index writeQuad expects.
            writeQuad(slot / 4, this);
        }
    }

    @Override
    protected final void draw() {
        GlState.setColor(color);
        GlState.bindTexture(texture);
        GlState.bindVertexBuffer(vertexBuffer, 0);
        // Mode 5 is GL_TRIANGLE_STRIP, which draws the four vertices as one quad.
        GlState.drawArrays(5, slot, 4);
    }

    // Reserves a quad in the shared vertex buffer, growing it when full; returns the first vertex index
    private static int allocSlot(QuadSprite sprite) {
        if (quadCount == quadCapacity) {
            // Capacity starts at 256 quads and then doubles, e.g. 256, 512, 1024.
            int newCapacity = Math.max(256, quadCount * 2);

            if (geometry == null) {
                geometry = new GeometryData();
                geometry.allocate(newCapacity * 4, 0x202);
            } else {
                geometry.resize(newCapacity * 4);
                // The old GL buffer is released and a new one of the new size created below; quads
                // already written are then uploaded again from the native copy.
                vertexBuffer.release();
            }

            vertexBuffer = GlState.createBuffer(newCapacity * 4, 0x202, false);

            if (quadCount > 0) {
                vertexBuffer.upload(geometry, 0, 0, quadCount * 4);
            }

            quadCapacity = newCapacity;
        }

        int slot = quadCount++;
        writeQuad(slot, sprite);
        return slot * 4;
    }

    private static void writeQuad(int slot, QuadSprite sprite) {
        Texture texture = sprite.texture;
        int texW = texture.width;
        int texH = texture.height;
        int w = sprite.width;
        int h = sprite.height;

        // Texture coordinates are the region's pixel bounds divided by the texture size, e.g. x 32
        // and width 32 in a 128-wide texture give u1 0.25 and u2 0.5.
        float u1 = (float) sprite.x / texW;
        float v1 = (float) sprite.y / texH;
        float u2 = (float) (sprite.x + sprite.width) / texW;
        float v2 = (float) (sprite.y + sprite.height) / texH;

        int vertexSlot = slot * 4;
        // Positions always run from 0,0 to w,h, so each quad lies relative to its own origin.
        geometry.putQuad(vertexSlot, 0.0f, 0.0f, w, h, u1, v1, u2, v2);
        vertexBuffer.upload(geometry, vertexSlot, vertexSlot, 4);
    }
}
