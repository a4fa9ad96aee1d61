/*
 * Draws untextured lines and rectangles and sets a scissor clip through GlState. Each shape reuses
 * unit geometry from one shared vertex buffer, which is stretched by a reused FloatTransform.
 * initCircleMesh must run before any draw call, because it creates that buffer and records the
 * screen rectangle that setClip intersects with. The remaining static helpers pack ARGB colors,
 * and getLineMesh keeps a growing index-style buffer with six entries per line.
 */
package mojo;

import net.brinevio.radiant.lite.FloatTransform;

public final class ShapeDraw {
	
	private static VertexBuffer circleMesh;
	private static VertexBuffer lineMesh;
	/**
	 * The number of lines lineMesh can hold; 0 until getLineMesh first builds it.
	 */
	private static int lineCapacity;

	/**
	 * These Rects are used as x, y, width and height, with right holding the width and bottom
	 * holding the height.
	 */
	private static final Rect clipRect = new Rect();
	private static final Rect screenRect = new Rect();

	private static final FloatTransform lineMatrix = new FloatTransform();
	private static final FloatTransform quadMatrix = new FloatTransform();
	
	// Shared vertices for unit quads, lines and a 32-segment circle outline.
	static void initCircleMesh() {
		// Layout: 0-3 is a triangle-strip unit quad, 9-10 is the unit segment (0,0)-(1,0), and
		// 11-43 is the circle, starting and ending at (1,0).
		GeometryData geo = new GeometryData();
		geo.allocate(44, 2);
		geo.putVertex(0, 0, 0);
		geo.putVertex(1, 1, 0);
		geo.putVertex(2, 0, 1);
		geo.putVertex(3, 1, 1);
		geo.putVertex(4, 0, 0);
		geo.putVertex(5, 1, 0);
		geo.putVertex(6, 1, 1);
		geo.putVertex(7, 0, 1);
		geo.putVertex(8, 0, 0);
		geo.putVertex(9, 0, 0);
		geo.putVertex(10, 1, 0);
		geo.putVertex(11, 1, 0);
		int k = 1;
		int l = 12;
		while (k < 32) {
			float angle = k * 2 * 3.1415927f / 32.0f;
			geo.putVertex(l, (float)Math.cos(angle), (float)Math.sin(angle));
			k++;
			l++;
		}
		geo.putVertex(l, 1, 0);
		l++;
		circleMesh = GlState.createBuffer(l, 2, false);
		circleMesh.upload(geo, 0, 0, l);
		geo.release();
		screenRect.set(0, 0, Platform.getViewWidth(), Platform.getViewHeight());
	}
	
	public static void setClip(int x, int y, int width, int height) {
		int f = GameView.viewHeight;
		// Flips y to a bottom-left origin. With viewHeight 480, y 10 and height 100, the result is
		// 370.
		int f3 = f - (y + height);
		int k = GameView.invScaleX;
		int l = GameView.invScaleY;
		int m = k * x;
		// Each value is scaled by the inverse view scale, passed through roundFixed, and shifted
		// right 16 to get whole pixels.
		int n = FixedMath.roundFixed(m) >> 16;
		int i1 = l * f3;
		int i2 = FixedMath.roundFixed(i1) >> 16;
		int i3 = k * width;
		int i4 = FixedMath.roundFixed(i3) >> 16;
		int i5 = l * height;
		int i6 = FixedMath.roundFixed(i5) >> 16;
		Rect clip = clipRect;
		clip.set(n, i2, i4, i6);
		int i7 = clipRect.left;
		int i8 = clipRect.top;
		int i9 = clipRect.right;
		int i10 = i7 + i9;
		int i11 = clipRect.bottom;
		int i12 = i8 + i11;
		int i13 = screenRect.left;
		int i14 = screenRect.top;
		int i15 = screenRect.right;
		int i16 = i13 + i15;
		int i17 = screenRect.bottom;
		int i18 = i14 + i17;
		// Intersects the clip with the screen. Maximum of the left and top edges, minimum of the
		// right and bottom edges, then converted back to width and height.
		int i19 = Math.max(i7, i13);
		int i20 = Math.max(i8, i14);
		int i21 = Math.min(i10, i16);
		int i22 = Math.min(i12, i18);
		int i23 = i21 - i19;
		int i24 = i22 - i20;
		Rect rect = clipRect;
		rect.left = i19;
		rect.top = i20;
		rect.right = i23;
		rect.bottom = i24;
		// Scissoring is only enabled when the intersection has a positive width and height.
		// Otherwise it is disabled and nothing is clipped.
		boolean z = false;
		if (i23 > 0) {
			if (i24 > 0) {
				z = true;
			}
			else {
				z = false;
			}
		}
		if (z) {
			int i25 = clipRect.left;
			int i26 = clipRect.top;
			int i27 = clipRect.right;
			int i28 = clipRect.bottom;
			GlState.setScissor(i25, i26, i27, i28);
		}
		GlState.setScissorEnabled(z);
	}
	
	public static void clearClip() {
		GlState.setScissorEnabled(false);
	}
	
	public static void drawLine(int color, float x1, float y1, float x2, float y2) {
		// For a horizontal line, a uniform scale of x2 - x1 stretches the unit segment from (x1,
		// y1) to (x2, y1).
		if (y1 == y2) {
			FloatTransform transform = lineMatrix;
			float f9 = x2 - x1;
			transform.setUniformScale(f9);
			transform.setTranslation(x1, y1);
			GlState.setColor(color);
			GlState.bindTexture(null);
			GlState.setAffine(transform);
			GlState.bindVertexBuffer(circleMesh, 0);
			GlState.drawArrays(1, 9, 2);
		} else {
			float dx = x2 - x1;
			float dy = y2 - y1;
			float len = (float)Math.sqrt(dx * dx + dy * dy);
			// Sloped lines shorter than 1 are not drawn. Longer ones rotate by the unit direction
			// (dx/len, dy/len) and scale by the length.
			if (!(len < 1.0f)) {
				FloatTransform transform = quadMatrix;
				transform.setTranslation(x1, y1);
				transform.setRotationScale(dx / len, dy / len, len, len);
				GlState.setColor(color);
				GlState.bindTexture(null);
				GlState.setAffine(transform);
				GlState.bindVertexBuffer(circleMesh, 0);
				GlState.drawArrays(1, 9, 2);
			}
		}
	}
	
	public static void drawQuad(int color, float x, float y, float width, float height) {
		FloatTransform transform = lineMatrix;
		transform.setScale(width, height);
		transform.setTranslation(x, y);
		GlState.setColor(color);
		GlState.bindTexture(null);
		GlState.setAffine(transform);
		GlState.bindVertexBuffer(circleMesh, 0);
		// Mode 5 is a triangle strip over the four unit-quad vertices, scaled to width by height.
		GlState.drawArrays(5, 0, 4);
	}
	
	public static int applyAlpha(int color, int mask) {
		int a = color >> 24 & 255;
		int r = color >> 16 & 255;
		int g = color >> 8 & 255;
		int b = color >> 0 & 255;
		// Because of operator precedence this computes a & (mask - 1); a mask of 256 keeps alpha
		// unchanged.
		int na = a & mask - 1;
		// Premultiplies each channel by alpha and rounds. For r = 255 and a = 128, (32640 + 127) /
		// 255 gives 128.
		r = (r * a + 127) / 255;
		g = (g * a + 127) / 255;
		b = (b * a + 127) / 255;
		return na << 24 | r << 16 | g << 8 | b;
	}
	
	public static int withAlpha(int color, int alpha, int mask) {
		int c = color & 0xFFFFFF | alpha << 24;
		return applyAlpha(c, mask);
	}
	
	public static int gray(int gray) {
		// Copies the low byte into all four bytes, alpha included: 0x80 becomes 0x80808080.
		int g = gray << 8 | gray;
		return g << 16 | g;
	}
	
	public static int grayToRgb(int gray, int convertToBgr) {
		// The alpha byte stays 0 and the gray value fills R, G and B.
		return gray << 16 | 0 | gray << 8 | gray;
	}
	
	public static VertexBuffer getLineMesh(int lineCount) {
		if (lineCount <= lineCapacity) {
			return lineMesh;
		}
		// Grows to at least 1024 lines, so small requests share one buffer. lineMesh is replaced
		// and not resized.
		int capacity = Math.max(lineCount, 1024);
		int n = capacity * 6;
		GeometryData geo = new GeometryData();
		geo.allocate(n, 0);
		geo.drawQuads(0, n);
		lineMesh = GlState.createBuffer(n, 0, false);
		lineMesh.upload(geo, 0, 0, n);
		geo.release();
		lineCapacity = capacity;
		return lineMesh;
	}
	
}
