/*
 * Holds the vertices of one laid-out string in a block from a pool shared by all batches. upload
 * stores the size, font texture and geometry, growing the block when needed. draw binds the
 * texture, a shared index mesh and the vertex block, then draws six indices per character.
 */
package mojo;

import net.brinevio.radiant.lite.CacheBlockHandle;
import net.brinevio.radiant.lite.CacheBlockPool;

public final class TextBatch extends TextWriter {

	private static CacheBlockPool blockPool;
	
	private TextLayout2 layout;
	private Texture fontTexture;
	
	private int vertexOffset;
	private int capacity;
	private VertexBuffer vertexBuffer;
	private VertexBuffer indexBuffer;
	private int indexCount;
	private int vertexFloats;
	private CacheBlockHandle block;
	
	public TextBatch() {
		if (blockPool == null) {
			blockPool = new CacheBlockPool(514);
		}
		block = blockPool.createHandle();
	}
	
	@Override
	final protected void onLayoutSet(TextWrapper layout) {
		this.layout = (TextLayout2) layout;
		super.onLayoutSet(layout);
	}

	@Override
	final public TextWriter layoutChars(char[] text, int offset, int length, int flags) {
		// The layout fills this batch by calling back into upload.
		layout.layoutInto(this, text, 0, length, flags);
		return this;
	}
	
	final void upload(Texture texture, int width, int originY, GeometryData geom, int chars) {
		this.width = width;
		this.height = originY;
		this.fontTexture = texture;
		
		this.vertexFloats = chars * 4;
		
		// Capacity only grows, in steps of 128: needing 130 gives 256.
		if (vertexFloats > capacity) {
			block.release();
			capacity = (vertexFloats + 127) &~127;
			
			block.selectBlock(capacity);
			vertexBuffer = block.getBuffer();
			vertexOffset = block.getOffset();
		}
		
		indexCount = chars * 6; // 2 * 3 indices
		
		// With no characters nothing is uploaded and draw skips, so vertexBuffer may still be
		// unset.
		if (indexCount > 0) {
			indexBuffer = ShapeDraw.getLineMesh(chars);
			vertexBuffer.upload(geom, 0, vertexOffset, vertexFloats);
		}
	}
	
	@Override
	final protected void draw() {
		if (indexCount != 0) {
			GlState.setColor(color);
			
			GlState.bindTexture(fontTexture);
			GlState.bindIndexBuffer(indexBuffer);
			
			GlState.bindVertexBuffer(vertexBuffer, vertexOffset);
			GlState.drawElements(4, 0, indexCount);
		}
	}
	
}
