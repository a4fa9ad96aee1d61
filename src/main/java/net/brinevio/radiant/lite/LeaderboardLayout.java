/*
 * Builds the leaderboard widget tree from a LayoutConfig and turns taps on its tab labels into
 * listener notifications. init must run before build: it stores the config and, on the first call
 * only, creates the shared row layouts and column styles. build adds a fixed-height tab strip of
 * mode labels and a ScrollView with one rank, name and score row per entry, each followed by a
 * divider. getContent returns that ScrollView for scrolling.
 */
package net.brinevio.radiant.lite;

import mojo.Notifier;
import mojo.TextWrapper;

final class LeaderboardLayout extends Notifier {
	/**
	 * Tabs are tagged action | (id << 8): tag 0x301 is sent as code 1 with Integer 3, which
	 * ListScreen.dispatch passes to selectIndex.
	 */
	@Override public final void onCallback(int code, Object src, Object data) {
		Widget w = (Widget) src;
		int encoded = w.getTag();
		code = encoded & 0xFF;
		{
			data = Integer.valueOf(encoded >> 8);
		}
		this.notifyListeners(code, data);
	}

	private LinearLayout rowLayout;
	private LinearLayout nameLayout;
	private LayoutParams headerStyle;
	private LayoutParams rowStyle;
	private LayoutParams rankStyle;
	private LayoutParams nameStyle;
	private LayoutParams scoreStyle;

	public final void init(LayoutConfig s) {
		this.config = s;

		// Styles and layouts are made only on the first init and are shared by every row of later
		// builds; later calls only replace config, so the rank width keeps the first font's
		// measure.
		if (headerStyle == null) {
			headerStyle = new LayoutParams();
			headerStyle.verticalAlign = LayoutParams.VALIGN_FILL;
			headerStyle.horizontalAlign = LayoutParams.HALIGN_FILL;
			headerStyle.marginTop = 10;
			headerStyle.marginBottom = 10;

			// The rank column is sized from the width of the text "0000".
			int rankWidth = config.font.measureString("0000");

			rowLayout = new LinearLayout(0, 1);
			{
				rowStyle = new LayoutParams();
				rowStyle.verticalAlign = LayoutParams.VALIGN_FILL;
				rowStyle.horizontalAlign = LayoutParams.HALIGN_FILL;
				rowStyle.setWidth(100, LayoutParams.SIZE_MODE_PERCENT);

				rankStyle = new LayoutParams();
				rankStyle.setWidth(rankWidth, LayoutParams.SIZE_MODE_FIXED);
				rankStyle.horizontalAlign = LayoutParams.HALIGN_RIGHT;

				nameStyle = new LayoutParams();
				nameStyle.horizontalAlign = LayoutParams.HALIGN_LEFT;
				nameStyle.setWidth(1, LayoutParams.SIZE_MODE_FLEXIBLE);

				scoreStyle = new LayoutParams();
				scoreStyle.horizontalAlign = LayoutParams.HALIGN_RIGHT;

				nameLayout = new LinearLayout(12, 1);
			}
		}
	}

	public final ScrollView getContent() {
		return content;
	}

	protected final void build(GameScreen screen, ContainerNode bn) {
		bn.setLayout(new LinearLayout(4, 2));

		TextWrapper font = this.config.smallFont;

		ContainerNode cn = new ContainerNode();
		Label lastTab = null;
		{
			cn.setLayout(new FillLayout());
			LinearLayout cl = new LinearLayout(20, 1);

			int selectedId = config.selectedId;
			int bg1 = config.selectedColor;
			int bg2 = config.dimSelectedColor;

			// There is no tab strip when ids is null or empty; labels must have at least as many
			// entries as ids.
			int all = config.ids == null ? 0 : config.ids.length;
			if (all > 0) {
				ContainerNode bar = new ContainerNode();
				for (int k = 0; k < all; k++) {
					int id = config.ids[k];
					String q = config.labels[k];
					Label aq = addLabel(bar,
						q, font,
						selectedId == id ? bg1 : bg2,
						LayoutParams.FILL);
					aq.setAlignment(48);

					aq.setTag(1 | (id << 8));
					aq.setVisible(true);
					aq.addListener(this);

					// Tabs are focusable only when there is more than one to choose from; the
					// selected one is remembered for focus.
					if (all > 1) {
						screen.addFocusable(aq);
						if (selectedId == id)
							lastTab = aq;
					}
				}

				bar.setLayout(cl);
				LayoutParams cs = LayoutParams.createAligned(LayoutParams.HALIGN_LEFT,
					LayoutParams.VALIGN_FILL);
				bar.setStyle(cs);
				cn.addChild(bar);
			}
		}
		{
			LayoutParams headerStrip = new LayoutParams();
			headerStrip.verticalAlign = LayoutParams.VALIGN_FILL;
			headerStrip.horizontalAlign = LayoutParams.HALIGN_FILL;
			headerStrip.heightMode = LayoutParams.SIZE_MODE_FIXED;
			headerStrip.height = 28 +
				font.getLineHeight();
			cn.setStyle(headerStrip);
			bn.addChild(cn);
			// The selected tab is attached only after its strip has been added to bn.
			if (lastTab != null) {
				lastTab.attachToScreen();
			}
		}

		// A new ScrollView is made on each build, so callers must read getContent again
		// afterwards.
		content = new ScrollView();
		content.setLayout(new LinearLayout(4, 2));
		bn.addChild(content);

		ScoreEntry[] list = config.items;
		for (int i = 0; i < list.length; i++) {
			ScoreEntry se = list[i];
			ScrollView container = content;

			int color;
			// Highlighted entries use bgColor and others dimColor, for all three columns.
			if (se.highlighted) {
				color = config.bgColor;
			} else {
				color = config.dimColor;
			}

			{
				TextWrapper fm = config.font;
				ContainerNode row = new ContainerNode();
				{
					row.setLayout(rowLayout);
					row.setStyle(rowStyle);

					{
						ContainerNode c2 = row;
						// rank is zero-based, so it is shown as rank + 1.
						addLabel(c2, String.valueOf(se.rank +
							1), fm, color, rankStyle);
					}
					{
						ContainerNode panel = new ContainerNode();
						panel.setLayout(nameLayout);
						panel.setStyle(nameStyle);
						addLabel(panel, se.name, fm, color,
							LayoutParams.CENTER);
						row.addChild(panel);
					}
					{
						ContainerNode c2 = row;
						addLabel(c2, String.valueOf(se.score), fm, color,
							scoreStyle);
					}
				}
				container.addChild(row);

				Divider sep = new Divider();
				// Half-transparent gray (alpha 0x80).
				sep.setColor(0x80808080);
				content.addChild(sep);
			}
		}
	}

	private LayoutConfig config;
	private ScrollView content;

	private static Label addLabel
	(final ContainerNode dest, String label, TextWrapper font, int color,
	LayoutParams style) {
		Label aq = new Label();
		aq.setStyle(style);
		aq.setTextAndFont(label, font);
		aq.setColor(color);
		dest.addChild(aq);
		return aq;
	}

}
