package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.ObjectTable;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.RecordTable;
import mojo.ShapeDraw;

public final class GameModeMenu extends BaseScreen {

	private static StarField animator;
	private static String versionString = "Radiant Free 3.19.7-219 ";
	
	public GameModeMenu() {
		textColor = 58;
		textSize = 62;
	}
	
	/**
	 * Sets shared layout and style constants. These read the font records, so the record table
	 * must be loaded first.
	 */
	public static void initConstants() {
		titleFont = RecordTable.findRecord(1);
		bodyFont = RecordTable.findRecord(2);
		smallFont = RecordTable.findRecord(3);
		accentFont = RecordTable.findRecord(4);
		iconFont = RecordTable.findRecord(4);
		hugeFont = RecordTable.findRecord(5);
		tinyFont = RecordTable.findRecord(6);
		margin = 20;
		defaultTimer = -1;
		spacing2 = 8;
		padding = 120;
		gap = 10;
		noIcon = -1;
		panelWidth = 40;
		panelGap = 5;
		panelHeight = 40;
		minShort = -32768;
		noneColor = -1;
		shadowColor = -16720641;
		selectedColor = smallFont;
		selectedFont = accentFont;
		versionText = versionString;
		titleSize = 18;
		labelFont = accentFont;
		labelSize = 14;
		labelPadding = 16;
		labelMargin = 20;
		itemGap = 10;
		maxWidth = 100;
		activeColor = -16730881;
		inactiveColor = -16720641;
		whiteColor = -1;
		hintFont = accentFont;
		hintMargin = 20;
		hintGap = 5;
		zero = 0;
		dimColor = -5264478;
		greenColor = -16711936;
		whiteAlt = -1;
		whiteAlt2 = -1;
		grayColor = -4473925;
		bigMargin = 20;
		smallGap = 5;
		bigWidth = 100;
		minusOne = -1;
		negativeValue = -6254;
		defaultFont = smallFont;
		// This ordering puts survival first, then casual, then hardcore.
		modeOrder = new int[] {
			1, 0, 2
		};
		modeNames = new String[] {
			getLocalized("CASUAL"),
			getLocalized("SURVIVAL"),
			getLocalized("HARDCORE")
		};
		casualId = 1;
		hardcoreId = 3;
		survivalId = 2;
		noSelection = -1;
		selectionSize = 16;
	}

	@Override
	public final FixableContainer addBackButton(ContainerNode parent, CacheUtils target, int id) {
		// No menu button is added while shieldEnabled is set, and callers then get null.
		return !MainGame.shieldEnabled ? super.addTextButton(parent, target, id, getLocalized("MENU"), null, -1) : null;
	}
	
	@Override
	public final FixableContainer addTextButton(ContainerNode parent, CacheUtils target, int id, String s, QuadSprite icon, int color) {
		FixableContainer widget = super.addTextButton(parent, target, id, s, icon, color);
		addCenteredButton(parent, widget, 24, s != null ? -24 : -12, 0, 6);
		return widget;
	}

	@Override
	public final FixableContainer addImageButton(ContainerNode parent, CacheUtils target, int id, String s, QuadSprite icon, int color) {
		FixableContainer widget = super.addImageButton(parent, target, id, s, icon, color);
		int offsetY = s != null ? -28 : -12;
		// Image buttons get no centered decoration when this menu or the target is the main menu.
		if (activeScreen != MainMenuScreen2.instance && target != MainMenuScreen2.instance)
			addCenteredButton(parent, widget, 24, offsetY, 1, 7);
		return widget;
	}

	public static void addCenteredButton(ContainerNode parent, Widget child, int size, int offsetY, int align, int imageId) {
		ButtonSprite button = new ButtonSprite();
		button.setStyle(LayoutParams.DEFAULT);
		button.attach(child, 24, offsetY, align, CacheUtils.getImage(imageId));
		parent.addChild(button);
	}

	@Override
	public final FixableContainer addLabel(ContainerNode parent, CacheUtils target, int id, String s) {
		OverlayScreen overlay = new OverlayScreen();
		overlay.setTag(id);
		overlay.setListener(target);
		GameScreen.setupLabel(overlay, s, titleFont, ShapeDraw.applyAlpha(defaultTimer, 1), LayoutParams.TOP_LEFT);
		parent.addChild(overlay);
		return overlay;
	}

	// Spreads the items vertically between half and one line height apart.
	@Override
	public final void onBuild(ContainerNode parent) {
		// Spacing is clamped between half and one line height. For example, a 600 high view with a
		// margin of 20, 5 items and 40-pixel lines gives (600-40-200)/4 = 90, which is clamped to
		// 40.
		int lineHeight = titleFont.initAtlases();
		int edge = margin;
		int half = lineHeight / 2;
		int full = lineHeight / 1;
		int count = parent.getChildCount();
		int spacing = count > 1 ? CacheUtils.clamp((GameView.viewHeight - edge * 2 - count * lineHeight) / (count - 1), half, full) : 0;
		int viewW = GameView.viewWidth;
		LayoutParams params = LayoutParams.createAligned(0, 0);
		params.setWidth(viewW, 0);
		params.setHeight(spacing * (count - 1) + lineHeight * count, 0);
		parent.setLayout(params);
	}
	
	@Override
	public final void onPause() {
		if (animator != null)
			animator.computeScale();
	}

	@Override
	protected final void initBase64Tables() {
		if (animator == null) {
			animator = new StarField();
			animator.init();
		}
		animator.running = !activeScreen.paused;
	}

	@Override
	public final void onExit() {
		animator.update();
	}
	
	/**
	 * A remote entry is offered only when a launch time exists and passes the isWithinDay check,
	 * GameView.ready is clear, key 64 is set and the carousel has a title.
	 */
	@Override
	protected final void onKey(ObjectArrayList list) {
		long timestamp = Platform.getLaunchTime();
		if (timestamp > 0
			&& ScoreSyncScreen.isWithinDay(Platform.getTime(), timestamp, 1, 10)) {
			RemoteEntry entry;
			if (GameView.ready)
				entry = null;
			else if (!MainGame.instance2.hasKey(64))
				entry = null;
			else {
				CarouselScreen carousel = CarouselScreen.current;
				if (carousel != null && carousel.title3 != null) {
					String[] values = ((ArrayHolder)ObjectTable.get(925)).values;
					entry = new RemoteEntry();
					entry.title = carousel.title3;
					entry.label = values[0];
					entry.details = values[1];
					entry.actionLabel = GameView.getText(60);
					entry.setListener(this);
				} else
					entry = null;
			}
			if (entry != null)
				list.add(entry);
		}
	}
	
	@Override
	public final void onCallback(int event, Object source, Object data) {
		// Event 2 from the entry clears key 64, so the entry is not offered again.
		if (source instanceof RemoteEntry && event == 2)
			MainGame.instance2.onKeyState(64, false);
	}
}
