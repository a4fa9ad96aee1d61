/*
 * Shows a row of thumbnail cards read from a DataReader, scrolled by keys or drags, and opens the
 * chosen card's name as a URL. read fills parallel per-card arrays and centers the scroll,
 * initAtlases loads one texture per card and onDeactivate disposes them. Positions are 16.16 fixed
 * point with 0x10000 per card: input only moves targetPos, and onUpdate eases scrollPos toward it.
 * onRender places nearby cards on the five slots of slotTable, interpolating between slots, and
 * draws each with a dimmer mirrored reflection.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.DataReader;
import mojo.GameView;
import mojo.GlState;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.TextWrapper;
import mojo.TextWriter;

public final class CarouselScreen extends GameScreen {
	private String[] names;
	private String[] ids;
	private int[] scores;
	private String[] labels;

	public static CarouselScreen current;
	/**
	 * Name of the card whose number matches the first short read; if several match, the last one
	 * wins.
	 */
	public String title3;

	@Override public final void read(DataReader reader) {
		CarouselScreen.current = this;

		int selectedScore = reader.readShort();
		int na = reader.readShort();
		names = new String[na];
		ids = new String[na];
		scores = new int[na];
		labels = new String[na];
		thumbs = new QuadSprite[na];
		for (int i = 0; i < na; i++) {
			String id = reader.readAscii();
			int score = reader.readShort();
			String label = getLocalized(reader.readAscii());
			String name = reader.readAscii();

			ids[i] = id;
			scores[i] = score;
			labels[i] = label;
			names[i] = name;
			if (selectedScore == score) {
				this.title3 = name;
			}
		}

		// Starts on the middle card: 5 cards give (6/2)-1 = 2, and 4 cards give 1.
		scrollPos = targetPos = ((na + 1) / 2 - 1) << 16;
	}

	@Override protected final void resetScene() {
		super.resetScene();
		TextWrapper fn = BaseScreen.carouselFont;
		for (int i = 0, l = ids.length; i < l; i++) {
			// Replaces each label with its text wrapped to 760 pixels.
			labels[i] = fn.wrapText(760, labels[i]);
		}
		dragStart = -1;
		this.label = fn.createFont();
	}

	/**
	 * Five ints per slot, so slot k starts at k*5; drawCard interpolates each column between
	 * neighboring slots, and slot 2 is the centered, full-size card.
	 */
	private static final int slotTable[] = new int[] {
		/* one row per card slot, left to right:
		x,     y,       angle,   scale, brightness  */

		-400,  -80,     100,     50,    100,
		-280,  -40,     75,      60,    180,
		0,     0,       0,       100,   255,
		280,   -40,     -75,     60,    180,
		400,   -80,     -100,    50,    100,
	};

	/**
	 * 16.16 card positions: scrollPos is what is drawn, targetPos is where input wants it.
	 */
	private int scrollPos;
	private int targetPos;

	@Override public final void onResize(int sz, int viewHeight) {
		super.onResize(sz, viewHeight);
		setupProjection();
	}

	@Override public final void initAtlases() {
		super.initAtlases();
		setupProjection();

		for (int i = 0, l = ids.length; i < l; i++) {
			// Each card's number is its texture key; onDeactivate disposes and clears these.
			thumbs[i] = CacheUtils.getTexture(scores[i]);
		}
	}

	@Override public final void onDeactivate() {
		super.onDeactivate();
		GameView.instance.resetViewport();

		for (int i = 0, l = ids.length; i < l; i++) {
			QuadSprite ms = thumbs[i];
			if (ms != null) {
				ms.dispose();
				thumbs[i] = null;
			}
		}
	}

	private void setupProjection() {
		int vh3 = GameView.viewWidth << 16;
		int vh2 = GameView.viewHeight << 16;
		vh3 /= 4;
		vh2 /= 4;
		int vhy = vh2 * 2;

		camera.setPerspective(vh3, vh2,
			vhy, vhy * 3);

		model.setIdentity();
		model.flipY(0x10000, -0x10000, 0x10000);
		model.translate(-(vh3 << 1), -vhy, vhy * -2);

		camera.multiply(camera, model);
		GlState.setProjection(camera);
	}

	@Override public final void onKeyUp(int keyCode) {
		switch (keyCode) {
		// Key 5 steps one card left and 6 one card right, within 0..count-1; 7 acts like the
		// select button.
		case 5:
			if (targetPos > 0) {
				GameView.instance.onHide();
				targetPos -= 0x10000;
			}
			break;

		case 6:
			int max = ids.length - 1;
			if ((targetPos >> 16) < max) {
				GameView.instance.onHide();
				targetPos += 0x10000;
			}
			break;

		case 7:
			onWidgetEvent(2);
			break;

		default:
			super.onKeyUp(keyCode);
			break;
		}
	}

	private int dragStart;
	private int touchX, touchY;
	private boolean dragged;

	@Override public final void onPointerUp(int x, int y) {
		// Touches in the bottom 128 pixels go to the overlay buttons and cancel any drag; others
		// record the start point and scroll position.
		if (y > GameView.viewHeight - 128) {
			dragStart = -1;
			super.onPointerUp(x, y);
			return;
		}

		touchX = x;
		touchY = y;
		dragged = false;
		dragStart = scrollPos;
	}

	@Override public final void onPointerMove(int x, int y) {
		if (dragStart == -1)
			return;

		int dx = touchX - x;
		int dy = touchY - y;
		if (!dragged) {
			// More than 6 pixels of x plus y movement makes it a drag rather than a tap.
			dragged = Math.abs(dx) +
				Math.abs(dy) > 6;
		}

		// 400 pixels equal one card: moving left by 200 gives 0x8000, half a card toward higher
		// indices.
		dx = 0x10000 * dx / 400;
		int max = ids.length - 1;
		targetPos = CacheUtils.clamp(dragStart + dx, 0, max << 16);
	}

	@Override public final void onPointerDown(int x, int y) {
		if (dragStart == -1) {
			super.onPointerDown(x, y);
			return;
		}

		onPointerMove(x, y);

		// Snaps to the nearest card: 1.6 cards (0x1999A) plus 0x8000 shifts down to 2.
		targetPos = (targetPos + 0x8000) >> 16 << 16;
		if (!dragged) {
			int i = (scrollPos + 0x8000) >> 16;
			QuadSprite px = thumbs[i];
			int sx = px.getWidth();
			int sy = px.getHeight();
			// The hit box is the centered card, drawn full size with its bottom at y=360; taps
			// beside it map to keys 5 and 6.
			int my = 360 - sy;
			int mx = (GameView.viewWidth - sx) / 2;
			int action = -1;

			if (CacheUtils.pointInRect(x, y, mx, my, sx, sy)) {
				action = 7;
			} else if (CacheUtils.pointInRect(x, y, 0, my, mx, sy)) {
				action = 5;
			} else if (CacheUtils.pointInRect(x, y,
				GameView.viewWidth - mx, my, mx, sy)) {
				action = 6;
			}

			if (action != -1)
				onKeyUp(action);
		}

		dragged = false;
		dragStart = -1;
	}

	@Override public final void run() {
		// default action
		int i = (scrollPos + 0x8000) >> 16;
		Platform.openUrl(names[i]);
		returnFromTransition();
	}

	@Override protected final void addItems(ContainerNode n) {
	}

	@Override protected final void addOverlays(ContainerNode n) {
		newButton(n, 1, null,
			CacheUtils.getImage(BaseScreen.screenMarginX), -1).getStyle().marginLeft = 0;

		newListButton(n, 2, null,
			CacheUtils.getImage(BaseScreen.screenMarginY), -1).getStyle().marginRight = 0;
	}

	@Override protected final void onWidgetEvent(int i) {
		switch (i) {
		case 2:
			GameView.instance.onHide();
			run();
			break;

		case 1:
			this.reattach();
			break;
		}
	}

	@Override public final void onUpdate() {
		// At most 8192, an eighth of a card, per update, so a one-card step takes 8 updates.
		int difference = targetPos - scrollPos;
		difference = CacheUtils.clamp(difference, -8192, 8192);
		scrollPos += difference;
		int i = (scrollPos + 0x8000) >> 16;

		if (this.lastIndex != i) {
			this.lastIndex = i;
			label.layoutString(labels[i], 16);
		}
	}

	private int lastIndex = -1;

	private final FixedMatrix4 model = new FixedMatrix4();
	private final FixedMatrix4 camera = new FixedMatrix4();

	private static FixedMatrix4 transform = new FixedMatrix4();
	private QuadSprite[] thumbs;

	/**
	 * instPos is a 16.16 place on the slot row, from 0 to 4; 0x18000, halfway between slots 1 and
	 * 2, gives roughly x -140, scale 80 and brightness 217.
	 */
	private static void drawCard(int vw2, int vh1, int instPos, QuadSprite px) {
		int y1 = instPos >> 16;
		int y2 = Math.min(y1 + 1, 4);
		int fi = 0xFFFF & instPos;

		int a1 = y1 * 5;
		int a2 = y2 * 5;
		int x = vw2 + CacheUtils.interpolate(slotTable[a1++], slotTable[a2++], fi);
		int y = vh1 + CacheUtils.interpolate(slotTable[a1++], slotTable[a2++], fi);
		int z = CacheUtils.interpolate(slotTable[a1++], slotTable[a2++], fi);

		// degrees to 16.16 fixed-point radians
		z = z * 205888 / 180;
		int scale = 0x10000 * CacheUtils.interpolate(slotTable[a1++],
			slotTable[a2++], fi) / 100;
		int c2 = CacheUtils.interpolate(slotTable[a1++], slotTable[a2++], fi);

		// Anchors at the card's bottom center, so the card stands on (x, y) and the reflection
		// below hangs from the same line.
		int hx = 0 - (px.getWidth() / 2);
		int hy = 0 - (px.getHeight());

		transform.setIdentity();
		transform.setRotation(z);
		transform.setTranslation(x << 16, y << 16, 0);
		transform.scale(scale, scale, scale);
		transform.translate(hx << 16, hy << 16, 0);
		{
			px.setColor(shade(c2));
			px.applyTransform(transform);
		}

		// mirrored reflection below the card
		transform.setIdentity();
		transform.setRotation(z);
		transform.setTranslation(x << 16, y << 16, 0);
		transform.scale(scale, -scale, scale);
		transform.translate(hx << 16, hy << 16, 0);
		{
			px.setColor(shade(c2 / 3));
			px.applyTransform(transform);
		}
	}

	/**
	 * Gray with full alpha: 180 gives 0xFFB4B4B4.
	 */
	private static int shade(int a) {
		return 0xFF000000 | (a << 16) | (a << 8) | a;
	}

	private TextWriter label;

	@Override public final void onRender() {
		GlState.setClearColor(0);

		int vw2 = GameView.viewWidth / 2;

		int l = ids.length;
		int i = (scrollPos + 0x8000) >> 16;

		// Left neighbors are drawn far to near, then right ones, then the nearest card last so it
		// lies on top.
		int iback = i - 2;

		for (int q = Math.max(iback, 0); q < i; q++) {
			// Adding two slots (131072) maps scrollPos to the center slot; scrollPos 3.25 with q=1
			// gives -0.25, past the left end, so that card is skipped.
			int instPos = ((q << 16) + 131072) - scrollPos;
			if (instPos < 0)
				continue;
			drawCard(vw2, 360, instPos, thumbs[q]);
		}

		l--;
		for (int q = Math.min(i + 2, l); q > i; q--) {
			int instPos = ((q << 16) + 131072) - scrollPos;
			if (instPos > 262144)
				continue;
			drawCard(vw2, 360, instPos, thumbs[q]);
		}
		{
			int instPos = ((i << 16) + 131072) - scrollPos;
			drawCard(vw2, 360, instPos, thumbs[i]);
		}

		label.translate(vw2, 400, 20);
	}
}
