/*
 * Draws a tiled background that scrolls vertically, through one shared instance. A single quad,
 * twice the tiled height, is drawn with a repeating texture. It is shifted each update by a
 * fixed-point offset that wraps at the tiled height. A second texture layer moves at half speed
 * unless the renderer string matches a PowerVR 530. rebuildMesh must run before update or draw,
 * since tileHeight is zero until then. It rebuilds only when the view size changes.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.GeometryData;
import mojo.GlState;
import mojo.Texture;
import mojo.VertexBuffer;

public final class ScrollingBackground extends GameObject {
	
	private static ScrollingBackground instance;
	
	public static ScrollingBackground getInstance() {
		if (instance == null) {
			ScrollingBackground b = instance = new ScrollingBackground();
			// PowerVR 530 renderers draw a single layer only
			String renderer = GlState.getRenderer();
			if (renderer.indexOf("PowerVR") != -1 && renderer.indexOf("530") != -1) {
				b.singleLayer = true;
			}
			b.tileTexture = loadTexture(63);
			if (!b.singleLayer) b.tileTextureAlt = loadTexture(64);
		}
		return instance;
	}
	
	private Texture tileTexture, tileTextureAlt;
	private VertexBuffer mesh;
	private int tileHeight;
	private int offsetStep, offsetStepHalf;
	private int offsetA, offsetB;
	private boolean singleLayer;
	private int lastWidth, lastHeight;
	
	public final void rebuildMesh()
	{
		int width = GameView.viewWidth;
		int height = GameView.viewHeight;
		if (lastWidth == width && lastHeight == height) return;
		lastWidth = width;
		lastHeight = height;
		
		int tileWidth = tileTexture.getWidth();
		int tileHeight = tileTexture.getHeight();
		int tileCountX = (width + tileWidth - 1) / tileWidth;
		int tileCountY = (height + tileHeight - 1) / tileHeight;
		// The tiled height is kept in 16.16 fixed point. For example, a 500-pixel view with
		// 128-pixel tiles needs 4 rows, giving 512 << 16.
		this.tileHeight = tileCountY * tileHeight << 16;
		GeometryData geometry = new GeometryData();
		geometry.allocate(4, 514);
		// The quad is twice the tiled height and its texture coordinates repeat the tile over
		// every row. Shifting it up by at most one tiled height therefore still covers the view.
		geometry.putQuad(0, 0, 0, tileWidth * tileCountX, tileHeight * tileCountY * 2, 0, 0, tileCountX, tileCountY * 2);
		if (mesh == null) mesh = GlState.createBuffer(4, 514, false);
		mesh.upload(geometry, 0, 0, 4);
		geometry.release();
	}
	
	private static Texture loadTexture(int textureId)
	{
		Texture tex = CacheUtils.getTexture(textureId).getTexture();
		// 10497 is GL_REPEAT, so coordinates above 1 tile the image instead of clamping.
		tex.setWrapS(10497);
		tex.setWrapT(10497);
		return tex;
	}
	
	public final void setSpeed(int offsetStep) {
		this.offsetStep = offsetStep << 16;
		this.offsetStepHalf = (offsetStep << 16) / 2;
	}
	
	@Override
	public final void update() {
		offsetA = (offsetA + offsetStep) % tileHeight;
		offsetB = (offsetB + offsetStepHalf) % tileHeight;
	}
	
	@Override
	public final void draw() {
		GlState.bindVertexBuffer(mesh, 0);
		GlState.setColor(-1);
		// first tile layer
		GlState.bindTexture(tileTexture);
		GlState.setTranslationFixed(0, offsetA - tileHeight);
		GlState.drawArrays(5, 0, 4);
		// second tile layer, scrolling at half speed
		if (!singleLayer) {
			GlState.setColor(0x00ffffff);
			GlState.bindTexture(tileTextureAlt);
			GlState.setTranslationFixed(0, offsetB - tileHeight);
			GlState.drawArrays(5, 0, 4);
		}
	}
}
