/*
 * Builds and runs one screen of the game's user interface. buildScene wraps the subclass hooks
 * addItems and addOverlays in a full-view FocusContainer, and every input, update and render call
 * is then forwarded to that scene. Key navigation works in one of two ways. If setItemGroup was
 * called, the keys move a "selected" flag through the group's buttons; if not, and widgets were
 * registered with addFocusable, the keys move focus through them in order and wrap around at the
 * ends. transitionTo swaps in a text overlay that wraps the current scene, and
 * returnFromTransition puts the wrapped scene back. The static helpers create labels, images,
 * buttons and layout params inside a given container.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.Rect;
import mojo.ShapeDraw;
import mojo.TextWrapper;

public class GameScreen extends mojo.Widget {

	/**
	 * Shared by all screens, and recomputed on every initAtlases from platform flags 3 and 4; it
	 * gates both key navigation and the focus highlight.
	 */
	public static boolean navigationEnabled;

	protected FocusContainer scene;

	/**
	 * Empty fallback scene, created once and reused by every screen whose own scene stays null.
	 */
	private static FocusContainer sharedScene;

	/**
	 * Frame count that reattach waits for while the transition is shown. It is 0 when the
	 * transition was not opened in waiting mode.
	 */
	private int refreshTime;

	private String title;

	protected TextOverlay transition;

	public boolean paused;

	/** Item group for button selection by keys. */
	private ContainerNode itemGroup;

	/** List for focus-based navigation. */
	private ObjectArrayList focusList;

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setScene(FocusContainer scene) {
		// A null argument selects sharedScene, which is itself null until some screen has created
		// it.
		this.scene = (scene != null) ? scene : sharedScene;
	}

	@Override
	public void initAtlases() {
		// Attach the overlay to this screen.
		BaseScreen.instance.activeScreen = this;
		BaseScreen.instance.activate();

		// The scene is only built once, on first activation; later activations reuse it unless a
		// subclass calls resetScene.
		if (scene == null) {
			resetScene();

			// Ensure scene exists.
			if (scene == null) {
				if (sharedScene == null) {
					sharedScene = new FocusContainer();
				}
				scene = sharedScene;
			}
		}

		// Send notification.
		AnalyticsTracker.instance.parseTimestamp(title);

		// Check if key navigation is available.
		navigationEnabled = Platform.isFlagSet(4)
				|| Platform.isFlagSet(3);

		// Give focus to first element.
		if (focusList != null) {
			// Focuses the first widget registered through addFocusable; get(0) requires at least
			// one entry.
			Widget w = (Widget) focusList.get(0);
			scene.setFocused(w);
		}
	}

	@Override
	public void onDeactivate() {
	}

	protected void resetScene() {
		setScene(buildScene());
	}

	/**
	 * Creates the containers that hold all items on this screen.
	 */
	protected final FocusContainer buildScene() {

		FocusContainer scene = new FocusContainer();
		scene.setLayout(new FillLayout());
		scene.setBounds(0, 0, GameView.viewWidth, GameView.viewHeight);

		// Items go into a vertical group, and overlays are added after it, so they follow it in
		// the scene's child order.
		ContainerNode group = new ContainerNode();
		group.setLayout(BoxLayout.VERTICAL);
		group.setStyle(LayoutParams.FILL);
		addItems(group);
		scene.addChild(group);

		// Add overlays.
		addOverlays(scene);

		// Layout runs once, after every child is in place.
		scene.onLayout();
		return scene;
	}

	protected void addItems(ContainerNode group) {
	}

	protected void addOverlays(ContainerNode root) {
	}

	@Override
	public void onCallback(int id, Object obj, Object obj2) {
		// The id argument is ignored; the widget's tag picks the action, and onKeyUp case 7 relies
		// on this by passing the child itself.
		if (obj instanceof Widget) {
			Widget w = (Widget) obj;
			onWidgetEvent(w.getTag());
		}
	}

	protected void onWidgetEvent(int event) {
		// Ignore.
	}

	@Override
	public void onResize(int width, int height) {
		GameView.instance.resetViewport();

		// Update scene size.
		if (scene != null) {
			scene.setBounds(0, 0, GameView.viewWidth, GameView.viewHeight);
		}

		BaseScreen.instance.onPause();
	}

	@Override
	public final void onChar(char c) {
		scene.onChar(c);
	}

	@Override
	public void onKeyUp(int key) {
		boolean processed = false;

		if (navigationEnabled) {
			FixableContainer selected = null;

			// Keys 14 and 15 press a visible button in the lower half.
			if (key < 32 && (1 << key & 0x0000C000) != 0) {
				selected = findVisibleButton(key == 14);

				if (selected != null) {
					selected.notifyListeners(selected.getTag(), null);
					processed = true;
				}
			}

			// An item group takes priority over the focus list. Keys 3 and 4 step the selection
			// backwards and forwards, and key 7 fires the selected button.
			if (!processed && itemGroup != null) {

				// Move or confirm the selection.
				switch (key) {
				case 3:
					int index = findSelected();
					// With nothing selected, index is -1, so stepping back starts at -2 and
					// returns -1, leaving the selection unchanged; stepping forward from -1 starts
					// at child 0.
					int offset = findNextSelectable(index, -1);
					if (offset != -1) {
						GameView.instance.onHide();
						setSelectedIndex(offset);
					}
					processed = true;
					break;

				case 4:
					index = findSelected();
					offset = findNextSelectable(index, 1);
					if (offset != -1) {
						GameView.instance.onHide();
						setSelectedIndex(offset);
					}
					processed = true;
					break;

				case 7:
					index = findSelected();
					if (index != -1) {
						Widget c = itemGroup.getChild(index);
						onCallback(c.getTag(), c, null);
					}
					processed = true;
					break;
				}

			} else if (!processed && focusList != null) {
				Widget w = scene.getFocused();

				// The focused widget gets the key first; focus moves only for keys it declines.
				if (!w.handlesKey(key)) {

					// Look for keys that navigate focus.
					int delta = 0;
					switch (key) {
					case 3:
					case 5:
						delta = -1;
						break;

					case 4:
					case 6:
						delta = 1;
						break;
					}

					if (delta != 0) {
						// Find the widget next to this one, or start at the first.
						int index = 0;
						int current = focusList.indexOf(w);
						if (current != -1) {
							index = current + delta;
						}
						int n = focusList.size();
						// Adding n keeps the index non-negative before the modulo: with n = 4,
						// index -1 gives 3, and index 4 gives 0.
						index = (index + n) % n;

						// Set focus to the given widget.
						w = (Widget) focusList.get(index);
						scene.setFocused(w);

						GameView.instance.onHide();
						processed = true;
					}
				}
			}
		}

		// Keys the navigation did not consume are passed to the scene.
		if (!processed) {
			scene.onKey(key);
		}
	}

	@Override
	public final void onKeyDown(int key) {
		scene.onKeyReleased(key);
		super.onKeyDown(key);
	}

	@Override
	public void onPointerUp(int x, int y) {
		scene.onTouchDown(x, y);
	}

	@Override
	public void onPointerDown(int x, int y) {
		scene.onTouchUp(x, y);
	}

	@Override
	public void onPointerMove(int x, int y) {
		scene.onTouchMove(x, y);
	}

	@Override
	public void onUpdate() {
		scene.onUpdate();
	}

	@Override
	public void onRender() {
		// Runs the base screen's hook before the scene is drawn each frame; subclasses may
		// override exitScreen.
		exitScreen();
		scene.draw();

		if (navigationEnabled && focusList != null) {
			Widget w = scene.getFocused();
			// The highlight is drawn after the scene, and only for a focused widget that is in
			// focusList and is not the scene itself.
			if (w != null && w != scene && focusList.contains(w)) {
				Rect r = w.getBounds();
				ShapeDraw.drawQuad(0x303030, r.left, r.top, r.right, r.bottom);
			}
		}
	}

	protected void exitScreen() {
		BaseScreen.instance.onExit();
	}

	@Override
	protected void reattach() {
		// Reattach is held back only while the transition is the current scene and its hold time
		// has not passed.
		if (scene != transition || GameView.frameCount >= refreshTime) {
			super.reattach();
		}
	}

	protected final void transitionTo(String title, boolean waiting) {
		if (transition == null) {
			transition = new TextOverlay(BaseScreen.scrollTexture);
		}

		// Keeps the transition from wrapping itself when it is already shown, so its child stays
		// the earlier scene.
		if (scene != transition) {
			transition.setChild(scene);
		}

		transition.setText(title);

		// The transition cannot be closed for a short period.
		refreshTime = GameView.frameCount + 500;

		// In waiting mode the overlay has no listener, so it cannot trigger onCallback. Otherwise
		// the hold is dropped (refreshTime 0) and the overlay's events reach this screen.
		transition.removeListener(this);

		if (!waiting) {
			refreshTime = 0;
			transition.addListener(this);
		}

		setScene(transition);
	}

	protected final void returnFromTransition() {
		// Does nothing if a different scene has replaced the transition in the meantime.
		if (scene == transition) {
			setScene(transition.getChild());
		}
	}

	protected final void refreshBase() {
		super.reattach();
	}

	/**
	 * Calculates the size based on the ratio with view.
	 */
	public static int percentWidth(int ratio) {
		// Multiplying before dividing keeps precision: ratio 25 on an 800-wide view gives 25 * 800
		// / 100 = 200.
		return ratio * GameView.viewWidth / 100;
	}

	public static void addSquare(ContainerNode gn, int width, int height) {
		addBox(gn, width, height, width, height);
	}

	public static void addRect(ContainerNode gn, int width, int height,
			int margin) {
		addBox(gn, width, height, margin, height);
	}

	/**
	 * Both axes use alignment 5. addSquare passes width and height again as the last two margins,
	 * while addRect puts its own margin third and repeats height last.
	 */
	private static void addBox(ContainerNode gn, int width,
			int height, int margin, int bottom) {
		LayoutParams p = new LayoutParams();
		p.horizontalAlign = 5;
		p.verticalAlign = 5;
		p.setMargins(width, height, margin, bottom);
		gn.setStyle(p);
	}

	/**
	 * Holds one cached entry per (width, height) pair, at slot width * 6 + height, for 36 slots.
	 * Both arguments are expected in 0 to 5; for example, getShape(1, 4) uses slot 10.
	 */
	private static LayoutParams[] shapeCache = new LayoutParams[1 * 6 * 6];

	public static LayoutParams getShape(int width, int height) {
		int index = width * 6 + height;
		LayoutParams p = shapeCache[index];
		if (p == null) {
			p = LayoutParams.createAligned(width, height);
			shapeCache[index] = p;
		}
		return p;
	}

	public final FixableContainer newButton(ContainerNode gn,
			int id, String title, QuadSprite item, int align) {
		return BaseScreen.instance.addTextButton(gn, this, id, title,
				item, align);
	}

	public final FixableContainer newListButton(ContainerNode gn, int id,
			String title, QuadSprite item, int margin) {
		return BaseScreen.instance.addImageButton(gn, this, id,
				title, item, margin);
	}

	public final FixableContainer newCloseButton(ContainerNode gn, int id) {
		return BaseScreen.instance.addBackButton(gn, this, id);
	}

	public static FixableContainer createButton(String text, QuadSprite item,
			int color, int align, int dir) {
		FixableContainer b = new FixableContainer();
		b.setLayout(new LinearLayout(8, 0x01));

		LayoutParams p = LayoutParams.createAligned(align, dir);
		p.setPadding(BaseScreen.buttonPadding);
		b.setStyle(p);

		// Alignment 2 puts the text before the image.
		if (align != 2) {
			if (item != null) {
				addImage(b, item, color, getShape(1, 4));
			}
			if (text != null) {
				addLabel(b, text, BaseScreen.buttonFont, color, getShape(1, 4));
			}

		} else {
			if (text != null) {
				addLabel(b, text, BaseScreen.buttonFont, color, getShape(1, 4));
			}
			if (item != null) {
				addImage(b, item, color, getShape(1, 4));
			}
		}

		return b;
	}

	public static FixableContainer addCaption(ContainerNode gn,
			CacheUtils tiles, int height, String title) {
		return BaseScreen.instance.addLabel(gn, tiles, height, title);
	}

	public final void setItemGroup(ContainerNode gn) {
		BaseScreen.instance.onBuild(gn);

		// Keep the container for key navigation.
		itemGroup = gn;

		// Registers the group with the base screen, then marks its first child as selected.
		setSelectedIndex(0);
	}

	/**
	 * Creates a new label in the given container.
	 */
	public static Label addLabel(ContainerNode gn, String text,
			TextWrapper font, int color,
			LayoutParams p) {
		Label l = new Label();
		l.setStyle(p);
		l.setTextAndFont(text, font);
		l.setColor(color);
		gn.addChild(l);
		return l;
	}

	public static Label addBoldLabel(ContainerNode gn, String text,
			TextWrapper font, int color,
			LayoutParams p) {
		Label l = new Label();
		l.setStyle(p);
		l.setTextAndFont(text, font);
		l.setColor(color);
		l.setTruncated(true);
		gn.addChild(l);
		return l;
	}

	/**
	 * Creates a new image in the given container.
	 */
	private static SpriteNode addImage(ContainerNode gn, QuadSprite image,
			int color,
			LayoutParams p) {
		SpriteNode sn = new SpriteNode();
		sn.setStyle(p);
		sn.setImage(image);
		sn.setColor(color);
		gn.addChild(sn);
		return sn;
	}

	/**
	 * Creates a new empty panel.
	 */
	protected static ContainerNode addGroup(ContainerNode gn,
			BaseLayout layout,
			LayoutParams p) {
		ContainerNode vg = new ContainerNode();
		vg.setLayout(layout);
		vg.setStyle(p);
		gn.addChild(vg);
		return vg;
	}

	protected static Label addLabelAt(ContainerNode gn, LayoutParams p,
			String text, TextWrapper font, int style) {
		Label l = new Label();
		l.setTextAndFont(text, font);
		l.setColor(-1);
		l.setStyle(p);
		gn.addChild(l);
		return l;
	}

	protected final ToggleButton addSlider(ContainerNode gn, LayoutParams p, int id,
			boolean flag, QuadSprite onImage, QuadSprite offImage) {
		ToggleButton b = new ToggleButton();
		b.setTag(id);
		b.setChecked(flag);
		b.setImages(onImage, offImage);
		// The toggle reports to this screen, so its tag arrives at onWidgetEvent through
		// onCallback.
		b.addListener(this);
		b.setStyle(p);
		gn.addChild(b);
		return b;
	}

	/**
	 * Resets the set of focusable components.
	 */
	protected final void resetFocus() {
		if (focusList != null) {
			focusList.clear();
		}
	}

	/**
	 * Adds a new component to the set of focusable components. Components will be
	 * focused in the order they were added.
	 */
	protected final void addFocusable(Widget w) {
		if (focusList == null) {
			focusList = new ObjectArrayList(8);
		}
		focusList.add(w);
	}

	/**
	 * Finds a visible button in the lower half on the given side.
	 */
	private FixableContainer findVisibleButton(boolean left) {
		int w = GameView.viewWidth / 2;
		int h = GameView.viewHeight / 2;

		// Only direct children of the scene are searched, and the first match in child order wins.
		int count = scene.getChildCount();
		for (int i = 0; i < count; i++) {
			Widget w0 = scene.getChild(i);
			if (w0 instanceof FixableContainer) {
				FixableContainer b0 = (FixableContainer) w0;
				if (b0.isVisible()) {
					Rect r0 = b0.getBounds();

					// The side test compares the button's left edge with the horizontal midpoint;
					// the button's top edge must also lie below the vertical midpoint.
					if (left == (r0.left < w) && r0.top > h) {
						return b0;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Sets selection state for the given index.
	 */
	protected final void setSelectedIndex(int index) {
		if (itemGroup != null) {
			int count = itemGroup.getChildCount();
			for (int i = 0; i < count; i++) {
				Widget w = itemGroup.getChild(i);
				// Every other button is deselected, so an index of -1 or one past the end clears
				// the whole selection.
				if (w instanceof FixableContainer) {
					((FixableContainer) w).setSelected(i == index);
				}
			}
		}
	}

	/**
	 * Finds the next enabled button from the given index in the given direction.
	 */
	private int findNextSelectable(int index, int step) {
		index += step;
		int n = itemGroup.getChildCount();
		while (index >= 0 && index < n) {
			Widget w = itemGroup.getChild(index);
			// Skips widgets that are not buttons and buttons that are disabled. There is no
			// wrap-around; -1 means the end of the group was reached.
			if (w instanceof FixableContainer && w.isEnabled()) {
				return index;
			}
			index += step;
		}

		return -1;
	}

	/**
	 * Returns the first selected button.
	 */
	private int findSelected() {
		int count = itemGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			Widget w = itemGroup.getChild(i);
			// If several buttons are selected, only the first one's index is returned.
			if (w instanceof FixableContainer && ((FixableContainer) w).isSelected()) {
				return i;
			}
		}

		return -1;
	}
}
