/*
 * Base for screens that show a list through LeaderboardLayout. resetScene builds a LayoutConfig
 * from BaseScreen defaults, creates the builder with this screen as its listener and builds the
 * scene, whose addItems stores the node that setItems later fills. setItems rebuilds that node
 * from new entries and keeps the ScrollView for onScroll.
 */
package net.brinevio.radiant.lite;

import mojo.GameView;

public class ListScreen extends GameScreen {

	protected LayoutConfig config;
	protected int

	selectedIndex,

	scope;

	protected int pageSize;

	ListScreen() {
		this.paused = true;
	}

	@Override protected final void resetScene() {
		this.selectedIndex = BaseScreen.defaultMode;
		this.scope = BaseScreen.defaultScope;
		// Keeps a page size set by a subclass; otherwise it is 10.
		if (pageSize == 0)
			pageSize = 10;
		this.config = new LayoutConfig();
		this.config.ids = BaseScreen.modeIds;
		this.config.labels = BaseScreen.menuLabels;

		this.config.font = BaseScreen.listFont;
		this.config.smallFont = BaseScreen.listFont;

		this.config.bgColor = BaseScreen.highlightColor;
		this.config.dimColor = BaseScreen.dimColor;
		this.config.selectedColor = BaseScreen.selectedColor;
		this.config.dimSelectedColor = BaseScreen.dimSelectedColor;

		// With at most one menu label, the tabs use scrollTexture instead.
		if (BaseScreen.menuLabels.length <= 1) {
			this.config.smallFont = BaseScreen.scrollTexture;
		}

		this.builder = new LeaderboardLayout();
		builder.init(this.config);
		this.builder.addListener(this);

		setScene(this.root = buildScene());
		addFocusable(root);
	}

	@Override public final void onScroll(int x, int y) {
		if (content != null) {
			int off = y;
			if (off != 0) {
				// y is 16.16: 0x8000 with a 20 pixel line height flings 0x8000*40>>16 = 20 pixels
				// in the opposite direction; with no content, scrolling is ignored.
				off = off * (config.font.getLineHeight() * 2) >> 16;
				content.fling(-off);
			} else {
				super.onScroll(x, y);
			}
		}
	}

	protected final boolean dispatch
	(int code, Object src, Object data) {
		boolean done = false;

		if (src == builder) {
			done = true;

			switch (code) {
			case 1:
				this.selectIndex(((Integer) data).intValue());
				break;

			default:
				break;
			}

		} else if (src == transition) {
			done = true;
			refreshBase();
		}

		return done;
	}

	private FocusContainer root;

	protected final void setItems(ScoreEntry[] data) {
		this.config.items = data;
		this.config.selectedId = this.selectedIndex;
		this.config.scope = this.scope;
		// Requires addItems to have run, so that layout exists.
		resetFocus();

		layout.removeAllChildren();
		this.builder.build(this, layout);
		layout.onLayout();

		this.content = builder.getContent();
	}

	protected void selectIndex(int code) {
		if (this.selectedIndex != code) {
			this.selectedIndex = code;
			GameView.instance.onHide();
		}
	}

	private LeaderboardLayout builder;

	@Override protected final void addItems(ContainerNode n) {
		addRect(n, BaseScreen.paddingX, percentWidth(BaseScreen.paddingY), 0);
		this.layout = n;
	}

	private ContainerNode layout;

	private ScrollView content;
}
