/*
 * Menu screen that sets the shared style values, adds a decoration image to most text and image
 * buttons, and spaces its items vertically to fit the view. A single StarField is shared by every
 * instance: onActivate creates it, and the pause and exit hooks drive it. onKey can add one
 * RemoteEntry to the list it is given, and a later event 2 from that entry clears key state 64 on
 * MainGame.instance2.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.ObjectTable;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.RecordTable;
import mojo.ShapeDraw;

public final class GameModeMenu extends BaseScreen {

	/**
	 * Created lazily in onActivate and never reset, so all instances share one. onExit uses it
	 * without a null check, so onActivate must run first.
	 */
	private static StarField animator;
	private static String versionString = "Radiant Free 3.19.7-219 ";
	
	public GameModeMenu() {
		splashImageId = 58;
		splashFillImageId = 62;
	}
	
	/**
	 * Reads records 1 to 6 from RecordTable, so the table must be loaded before this call. Several
	 * later assignments copy fields set earlier (headerTexture, dotTexture, inputFont, listFont,
	 * panelTexture), so the order of these lines matters. gameFont and checkTexture both take
	 * record 4.
	 */
	public static void initConstants() {
		captionFont = RecordTable.findRecord(1);
		buttonFont = RecordTable.findRecord(2);
		scrollTexture = RecordTable.findRecord(3);
		gameFont = RecordTable.findRecord(4);
		checkTexture = RecordTable.findRecord(4);
		hugeFont = RecordTable.findRecord(5);
		carouselFont = RecordTable.findRecord(6);
		menuMargin = 20;
		captionColor = -1;
		buttonPadding = 8;
		dividerHeight = 120;
		selectorX = 10;
		messageColor = -1;
		selectorSize = 40;
		gapSize = 5;
		gapY = 40;
		rowSpacing = -32768;
		columnWidth = -1;
		linkColor = -16720641;
		headerTexture = scrollTexture;
		dotTexture = gameFont;
		versionText = versionString;
		iconId = 18;
		inputFont = gameFont;
		screenMarginX = 14;
		screenMarginY = 16;
		marginSize = 20;
		fontSize = 10;
		headerWidth = 100;
		selectedColor = -16730881;
		dimSelectedColor = -16720641;
		labelColor = -1;
		listFont = gameFont;
		paddingX = 20;
		paddingY = 5;
		spacing = 0;
		dimColor = -5264478;
		highlightColor = -16711936;
		inputColor = -1;
		iconColor = -1;
		buttonHeight = -4473925;
		rowX = 20;
		rowY = 5;
		rowWidth = 100;
		detailsColor = -1;
		titleColor = -6254;
		panelTexture = scrollTexture;
		modeIds = new int[] {
			1, 0, 2
		};
		menuLabels = new String[] {
			getLocalized("CASUAL"),
			getLocalized("SURVIVAL"),
			getLocalized("HARDCORE")
		};
		defaultMode = 1;
		defaultScope = 3;
		cellSize = 2;
		cursorX = 32;
		cursorY = 16;
	}

	@Override
	public final FixableContainer addBackButton(ContainerNode parent, CacheUtils target, int id) {
		// Returns null while MainGame.shieldEnabled is set, so callers must accept a missing back
		// button.
		return !MainGame.shieldEnabled ? super.addTextButton(parent, target, id, getLocalized("MENU"), null, -1) : null;
	}
	
	@Override
	public final FixableContainer addTextButton(ContainerNode parent, CacheUtils target, int id, String s, QuadSprite icon, int color) {
		FixableContainer widget = super.addTextButton(parent, target, id, s, icon, color);
		// Adds the image-6 decoration beside the button, raised by 24 when there is text and by 12
		// when there is none.
		addCenteredButton(parent, widget, 24, s != null ? -24 : -12, 0, 6);
		return widget;
	}

	@Override
	public final FixableContainer addImageButton(ContainerNode parent, CacheUtils target, int id, String s, QuadSprite icon, int color) {
		FixableContainer widget = super.addImageButton(parent, target, id, s, icon, color);
		int offsetY = s != null ? -28 : -12;
		// The decoration is left off whenever the main menu is the active screen or the button's
		// target.
		if (activeScreen != MainMenuScreen2.instance && target != MainMenuScreen2.instance)
			addCenteredButton(parent, widget, 24, offsetY, 1, 7);
		return widget;
	}

	/**
	 * Wraps child in a ButtonSprite that carries image imageId at the given vertical offset and
	 * alignment. The sprite is added to parent after child, as a sibling.
	 */
	public static void addCenteredButton(ContainerNode parent, Widget child, int size, int offsetY, int align, int imageId) {
		ButtonSprite button = new ButtonSprite();
		button.setStyle(LayoutParams.DEFAULT);
		button.attach(child, 24, offsetY, align, CacheUtils.getImage(imageId));
		parent.addChild(button);
	}

	@Override
	public final FixableContainer addLabel(ContainerNode parent, CacheUtils target, int id, String s) {
		// The label is an OverlayScreen tagged with id, so target receives its events. The text
		// uses the caption font and colour, centred.
		OverlayScreen overlay = new OverlayScreen();
		overlay.setTag(id);
		overlay.addListener(target);
		GameScreen.addLabel(overlay, s, captionFont, ShapeDraw.applyAlpha(captionColor, 1), LayoutParams.CENTER);
		parent.addChild(overlay);
		return overlay;
	}

	// Spreads the items vertically between half and one line height apart.
	@Override
	public final void onBuild(ContainerNode parent) {
		// Worked case: with lineHeight 30, viewHeight 480, menuMargin 20 and 5 items, (480 - 40 -
		// 150) / 4 = 72, clamped to 30. The height is then 30*4 + 150 = 270.
		int lineHeight = captionFont.getLineHeight();
		int edge = menuMargin;
		int half = lineHeight / 2;
		int full = lineHeight / 1;
		int count = parent.getChildCount();
		// With one or zero items the spacing is 0, so the height is lineHeight or 0. This local is
		// separate from the shared spacing field.
		int spacing = count > 1 ? CacheUtils.clamp((GameView.viewHeight - edge * 2 - count * lineHeight) / (count - 1), half, full) : 0;
		int viewW = GameView.viewWidth;
		LayoutParams params = LayoutParams.createAligned(0, 0);
		params.setWidth(viewW, 0);
		params.setHeight(spacing * (count - 1) + lineHeight * count, 0);
		parent.setStyle(params);
	}
	
	@Override
	public final void onPause() {
		if (animator != null)
			animator.computeScale();
	}

	@Override
	protected final void onActivate() {
		if (animator == null) {
			animator = new StarField();
			animator.init();
		}
		// The star field runs only while the active screen is not paused.
		animator.running = !activeScreen.paused;
	}

	@Override
	public final void onExit() {
		animator.update();
	}
	
	@Override
	protected final void onKey(ObjectArrayList list) {
		long timestamp = Platform.getInstallTime();
		// An entry is offered only when the install time is positive and passes isWithinDay with
		// arguments 1 and 10, GameView is not ready, handleKey(64) is true, and the current
		// carousel has a title3.
		if (timestamp > 0
			&& ScoreSyncScreen.isWithinDay(Platform.now(), timestamp, 1, 10)) {
			RemoteEntry entry;
			if (GameView.ready)
				entry = null;
			else if (!MainGame.instance2.handleKey(64))
				entry = null;
			else {
				CarouselScreen carousel = CarouselScreen.current;
				if (carousel != null && carousel.title3 != null) {
					// Label and details come from the first two strings of table entry 925, and
					// the cache key comes from text 60.
					String[] values = ((ArrayHolder)ObjectTable.get(925)).values;
					entry = new RemoteEntry();
					entry.url = carousel.title3;
					entry.label = values[0];
					entry.details = values[1];
					entry.cacheKey = GameView.getText(60);
					// Registering this screen routes the entry's events to onCallback.
					entry.addListener(this);
				} else
					entry = null;
			}
			if (entry != null)
				list.add(entry);
		}
	}
	
	@Override
	public final void onCallback(int event, Object source, Object data) {
		// Calls onKeyState(64, false) on the same MainGame.instance2 whose handleKey(64) gates the
		// entry in onKey.
		if (source instanceof RemoteEntry && event == 2)
			MainGame.instance2.onKeyState(64, false);
	}
}
