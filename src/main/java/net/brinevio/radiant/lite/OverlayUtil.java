/*
 * Static drawing and input helpers: a shared scaled transform, a scratch transform for scaled
 * sprite drawing, a half-open rectangle hit test, playback of table entries, vibration gated by a
 * key state, and per-channel colour scaling.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.ObjectTable;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.StrBuilder;

public final class OverlayUtil {

	public static FixedTransform overlay;
	public static final StrBuilder labelCache = new StrBuilder(64);
	private static final FixedTransform tintRenderer = new FixedTransform();

	public static void initOverlay() {
		overlay = new FixedTransform();
		overlay.setScale(131328);
	}

	public static void drawOverlay(QuadSprite sprite, int unusedA, int x, int y, int scale, int unusedB) {
		// Reuses one shared transform, so calls must not overlap.
		tintRenderer.setScale(scale, 131072);
		sprite.transform(0, x, y, tintRenderer);
	}

	public static boolean hitTest(int px, int py, int x, int y, int w, int h) {
		// The left and top edges count as hits and the right and bottom edges do not; for example
		// px 10 with x 0 and w 10 misses.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	public static void openDialog(int id) {
		TextureList textures = (TextureList)ObjectTable.get(id);
		textures.play();
	}

	// Opens one of the next row entries starting at id, picked at random.
	public static void openDialogAt(int id, int row) {
		int i = CacheUtils.nextRandomInt(row - 1);
		id += i;
		TextureList textures = (TextureList)ObjectTable.get(id);
		textures.play();
	}

	public static void playSfx(int id) {
		// Vibrates only while GameView's key state 1 is on.
		if (GameView.instance.handleKey(1))
			Platform.vibrate(id);
	}

	// Scales the three low bytes by a 16.16 fixed-point factor and keeps the top byte.
	public static int tintColor(int color, int factor) {
		int a = (color >> 24 & 0xff) << 24;
		// Worked case: red 200 with factor 0x8000 gives 200*32768 >> 16 = 100; the same applies to
		// green and blue.
		int r = (color >> 16 & 0xff) * factor >> 16 << 16;
		int g = (color >> 8 & 0xff) * factor >> 16 << 8;
		int b = (color >> 0 & 0xff) * factor >> 16;
		return a | r | g | b;
	}
}
