/*
 * Wraps OpenGL ES 1.1 fixed-function calls in static methods that remember the last blend mode,
 * scissor state, clear colour, current colour and bound texture, and skip the GL call when nothing
 * changed. init must run first on the thread owning the GL context: it sets fixed render state and
 * leaves GL_MODELVIEW as the matrix mode that model-view loads rely on. Transforms go through one
 * of three matrices copied into a shared float buffer, and vertex and index buffers are bound
 * lazily at the next draw through dirty flags.
 */
package mojo;

import android.opengl.GLES11;
import net.brinevio.radiant.lite.FixedMatrix4;
import net.brinevio.radiant.lite.FixedTransform;
import net.brinevio.radiant.lite.Matrix;
import net.brinevio.radiant.lite.FloatTransform;

public final class GlState extends CacheUtils {
	private static VertexBuffer indexBuffer, vertexBuffer;
	private static boolean indexDirty, vertexDirty;

	private static Texture currentTexture;
	/**
	 * dirtyFlags starts at 1 so the first setColor always reaches GL; draws OR in the vertex
	 * buffer's normalized value, so after a draw where it is nonzero the next setColor re-sends
	 * even an unchanged colour.
	 */
	private static int color = 0xFFFFFFFF, dirtyFlags = 1;
	private static String renderer;
	private static int clearColor;
	private static int vertexStride;
	private static boolean scissorEnabled;
	private static int blendMode;

	private static final Rect scissorRect = new Rect();
	private static final Matrix translation = new Matrix();
	private static final Matrix affine = new Matrix();
	private static final Matrix matrix = new Matrix();
	private static Matrix currentMatrix;
	private static final Matrix projection = new Matrix();
	private static final float[] matrixBuffer = new float[16];

	static final int[] textureIds = new int[1];

	/**
	 * Source and destination factors in pairs at mode * 2 and mode * 2 + 1: mode 3 reads entries 6
	 * and 7, GL_ONE and GL_ONE_MINUS_SRC_ALPHA. Pair 0 is GL's default, matching blendMode
	 * starting at 0.
	 */
	private static final int[] blendFactors = {
		GLES11.GL_ONE, GLES11.GL_ZERO,
		GLES11.GL_ONE, GLES11.GL_ONE,
		GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA,
		GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA,
		GLES11.GL_ZERO, GLES11.GL_SRC_COLOR,
	};

	private static final int[] channelBits = new int[] { 8, 8, 16, 24, 32 };

	/**
	 * channelTypes, pixelFormats and internalFormats share one index, the format given to
	 * createTexture, from 0 to 4.
	 */
	private static final int[] channelTypes = new int[] {
		GLES11.GL_UNSIGNED_BYTE, GLES11.GL_UNSIGNED_BYTE,
		GLES11.GL_UNSIGNED_BYTE, GLES11.GL_UNSIGNED_BYTE, GLES11.GL_UNSIGNED_BYTE,
	};

	static final int[] pixelFormats = new int[] {
		GLES11.GL_ALPHA,     GLES11.GL_LUMINANCE, GLES11.GL_LUMINANCE_ALPHA,
		GLES11.GL_RGB,       GLES11.GL_RGBA,
	};

	private static final int[] internalFormats = new int[] {
		GLES11.GL_ALPHA,     GLES11.GL_LUMINANCE, GLES11.GL_LUMINANCE_ALPHA,
		GLES11.GL_RGB,       GLES11.GL_RGBA,
	};

	static void init() {
		// Chosen so loadModelView has a matrix even before any transform setter runs.
		currentMatrix = translation;

		renderer = GLES11.glGetString(GLES11.GL_RENDERER);
		String ext = GLES11.glGetString(GLES11.GL_EXTENSIONS);
		// A match sets flags, a field inherited from CacheUtils.
		if (
			ext.indexOf("GL_OES_texture_npot") != -1 ||
			ext.indexOf("GL_APPLE_texture_2D_limited_npot") != -1
		) {
			// non-power-of-two textures are supported
			flags = 2;
		}

		GLES11.glEnable(GLES11.GL_BLEND);
		setBlendMode(3);
		GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_FASTEST);
		GLES11.glShadeModel(GLES11.GL_FLAT);
		GLES11.glDisable(GLES11.GL_LIGHTING);
		GLES11.glPixelStorei(GLES11.GL_UNPACK_ALIGNMENT, 1);
		GLES11.glPixelStorei(GLES11.GL_PACK_ALIGNMENT, 1);

		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);

		GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
	}

	public static String getRenderer() {
		return renderer;
	}

	/**
	 * Unpacks 0xAARRGGBB into GL's RGBA floats: 0x80FF0000 gives red 1, green 0, blue 0 and alpha
	 * 128/255, about 0.5. The colour is sent only on change, starting from 0, which equals GL's
	 * default, but the buffers are cleared on every call.
	 */
	public static void setClearColor(int argb) {
		if (clearColor != argb) {
			clearColor = argb;
			GLES11.glClearColor(
				((argb >> 16) & 255) / 255f,
				((argb >>  8) & 255) / 255f,
				((argb >>  0) & 255) / 255f,
				((argb >> 24) & 255) / 255f
			);
		}
		GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT | GLES11.GL_DEPTH_BUFFER_BIT);
	}

	public static void setBlendMode(int mode) {
		if (blendMode != mode) {
			blendMode = mode;
			GLES11.glBlendFunc(blendFactors[mode * 2 + 0], blendFactors[mode * 2 + 1]);
		}
	}

	public static void setScissorEnabled(boolean enabled) {
		if (scissorEnabled != enabled) {
			scissorEnabled = enabled;
			if (enabled) GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
			else GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
		}
	}

	public static void setScissor(int x, int y, int width, int height) {
		scissorRect.set(x, y, width, height);
		GLES11.glScissor(x, y, width, height);
	}

	/**
	 * x and y are 16.16 fixed point, so 98304 (0x18000) becomes 1.5. Only the translation entries
	 * are written; the rest of translation keeps what it already holds.
	 */
	public static void setTranslationFixed(int x, int y) {
		translation.m03 = x / 65536f;
		translation.m13 = y / 65536f;
		currentMatrix = translation;
		loadModelView();
	}

	public static void setTranslation(float x, float y) {
		translation.m03 = x;
		translation.m13 = y;
		currentMatrix = translation;
		loadModelView();
	}

	/**
	 * Only the two rows of the 2D part and their translations are written; the other rows of
	 * affine stay as they are.
	 */
	public static void setAffineFixed(FixedTransform t) {
		affine.m00 = t.m00 / 65536f;
		affine.m01 = t.m01 / 65536f;
		affine.m03 = t.translateX / 65536f;

		affine.m10 = t.m10 / 65536f;
		affine.m11 = t.m11 / 65536f;
		affine.m13 = t.translateY / 65536f;

		currentMatrix = affine;
		loadModelView();
	}

	public static void setAffine(FloatTransform t) {
		affine.m00 = t.m00;
		affine.m01 = t.m01;
		affine.m03 = t.translateX;

		affine.m10 = t.m10;
		affine.m11 = t.m11;
		affine.m13 = t.translateY;

		currentMatrix = affine;
		loadModelView();
	}

	/**
	 * Converts the first three rows from 16.16 fixed point; the fourth row of matrix is not
	 * written here.
	 */
	public static void setMatrixFixed(FixedMatrix4 m) {
		matrix.m00 = m.m00 / 65536f;
		matrix.m01 = m.m01 / 65536f;
		matrix.m02 = m.m02 / 65536f;
		matrix.m03 = m.m03 / 65536f;

		matrix.m10 = m.m10 / 65536f;
		matrix.m11 = m.m11 / 65536f;
		matrix.m12 = m.m12 / 65536f;
		matrix.m13 = m.m13 / 65536f;

		matrix.m20 = m.m20 / 65536f;
		matrix.m21 = m.m21 / 65536f;
		matrix.m22 = m.m22 / 65536f;
		matrix.m23 = m.m23 / 65536f;

		currentMatrix = matrix;
		loadModelView();
	}

	/**
	 * Relies on GL_MODELVIEW being the active matrix mode, which init and loadProjection both
	 * leave in place.
	 */
	private static void loadModelView() {
		currentMatrix.copyTo(matrixBuffer);
		GLES11.glLoadMatrixf(matrixBuffer, 0);
	}

	public static void setProjection(FixedMatrix4 proj) {
		projection.loadFixed(proj);
		loadProjection();
	}

	public static void setOrtho(float left, float right, float bottom, float top, float near, float far) {
		projection.setOrtho(left, right, bottom, top, near, far);
		loadProjection();
	}

	/**
	 * Switches to the projection matrix only for this load and back again, so model-view stays the
	 * active mode.
	 */
	private static void loadProjection() {
		GLES11.glMatrixMode(GLES11.GL_PROJECTION);
		projection.copyTo(matrixBuffer);
		GLES11.glLoadMatrixf(matrixBuffer, 0);
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
	}

	public static void setColor(int argb) {
		if (((color ^ argb) | dirtyFlags) != 0) {
			color = argb;
			dirtyFlags = 0;
			GLES11.glColor4ub(
				(byte)(argb >> 16), (byte)(argb >>  8),
				(byte)(argb >>  0), (byte)(argb >> 24)
			);
		}
	}

	/**
	 * Compared by reference, so rebinding the same texture does nothing. GL_TEXTURE_2D is enabled
	 * only when going from no texture to one and disabled when null is bound, keeping the enable
	 * state in step with currentTexture.
	 */
	public static void bindTexture(Texture t) {
		Texture old = currentTexture;
		if (old != t) {
			currentTexture = t;
			if (t != null) {
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, t.handle.glId);
				if (old == null) GLES11.glEnable(GLES11.GL_TEXTURE_2D);
			} else {
				GLES11.glDisable(GLES11.GL_TEXTURE_2D);
			}
		}
	}

	public static void setTexEnvMode(int mode) {
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, mode);
	}

	/**
	 * Binding happens on texture unit 1 and the active unit returns to 0 afterwards, so the unit-0
	 * binding that currentTexture tracks is left untouched. Null pixel data allocates width by
	 * height storage without contents.
	 */
	public static Texture createTexture(int width, int height, int format) {
		GLES11.glGenTextures(1, textureIds, 0);
		int h = textureIds[0];

		GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, h);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D,
			GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D,
			GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D,
			GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D,
			GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);

		int type = channelTypes[format];
		int imageFormat = pixelFormats[format];

		GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, internalFormats[format],
			width, height, 0, imageFormat, type, null);

		Texture t = new Texture();
		t.handle.glId = h;
		t.width = width;
		t.height = height;

		GLES11.glActiveTexture(GLES11.GL_TEXTURE0);

		return t;
	}

	public static VertexBuffer createBuffer(int type, int stride, boolean dynamic) {
		VertexBuffer b = new VertexBuffer();
		b.allocate(type, stride, false);
		return b;
	}

	public static void bindIndexBuffer(VertexBuffer vb) {
		indexBuffer = vb;
		indexDirty = true;
	}

	/**
	 * offset is kept in vertexStride and counted in vertices; nothing reaches GL until the next
	 * draw.
	 */
	public static void bindVertexBuffer(VertexBuffer vb, int offset) {
		vertexBuffer = vb;
		vertexStride = offset;
		vertexDirty = true;
	}

	public static void drawArrays(int mode, int first, int count) {
		if (vertexDirty) {
			vertexDirty = false;
			setVertexPointers(vertexBuffer, vertexStride);
		}

		dirtyFlags |= vertexBuffer.normalized;
		GLES11.glDrawArrays(mode, first, count);
	}

	public static void drawElements(int mode, int first, int count) {
		if (indexDirty) {
			indexDirty = false;
			GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.handle);
		}
		if (vertexDirty) {
			vertexDirty = false;
			setVertexPointers(vertexBuffer, vertexStride);
		}

		dirtyFlags |= vertexBuffer.normalized;
		// Indices are two-byte unsigned shorts, so first 6 becomes a byte offset of 12 into the
		// element buffer.
		GLES11.glDrawElements(mode, count, GLES11.GL_UNSIGNED_SHORT, first * 2);
	}

	/**
	 * Every layout starts with two position floats, 8 bytes. Type 2 is position only, 66 adds four
	 * colour bytes at +8, 514 adds two texture-coordinate floats at +8, and 578 has colour at +8
	 * and texture coordinates at +12. Arrays a layout lacks are disabled so GL stops reading them;
	 * any other type binds the buffer but sets no pointers.
	 */
	private static void setVertexPointers(VertexBuffer b, int offsetSize) {
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, b.handle);

		// offset is counted in vertices
		int stride = b.stride;
		// Turns the vertex offset into bytes: offset 10 with a 20-byte stride starts at byte 200.
		int index = offsetSize * stride;

		switch (b.type) {
		case 2:
			GLES11.glVertexPointer(2, GLES11.GL_FLOAT, stride, index);
			GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
			GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
			break;

		case 66:
			GLES11.glVertexPointer(2, GLES11.GL_FLOAT,         stride, index); index += 8;
			GLES11.glColorPointer( 4, GLES11.GL_UNSIGNED_BYTE, stride, index);
			GLES11.glEnableClientState (GLES11.GL_COLOR_ARRAY);
			GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
			break;

		case 514:
			GLES11.glVertexPointer(   2, GLES11.GL_FLOAT, stride, index); index += 8;
			GLES11.glTexCoordPointer( 2, GLES11.GL_FLOAT, stride, index);
			GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
			GLES11.glEnableClientState (GLES11.GL_TEXTURE_COORD_ARRAY);
			break;

		case 578:
			GLES11.glVertexPointer(   2, GLES11.GL_FLOAT,         stride, index); index += 8;
			GLES11.glColorPointer(    4, GLES11.GL_UNSIGNED_BYTE, stride, index); index += 4;
			GLES11.glTexCoordPointer( 2, GLES11.GL_FLOAT,         stride, index);
			GLES11.glEnableClientState(GLES11.GL_COLOR_ARRAY);
			GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
			break;
		}
	}
}
