/*
 * Shows a page read from a DataReader: a heading, localized text paragraphs and optional link rows
 * that open a URL when tapped. loadPages reads the paragraph keys, then a count of (name, id)
 * pairs; addItems turns these into labels and rows, and onWidgetEvent decodes the row tags.
 * Subclasses such as TermsScreen set heading before addItems runs.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.DataReader;
import mojo.GameView;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.TextWrapper;

public class PageMenu extends GameScreen {
	protected String heading;

	private String[] ids;

	private String[] keys;

	private String[] names;

	public static PageMenu current;

	@Override public void read(DataReader aq) {
		PageMenu.current = this;
		paused = true;
		loadPages(aq);
	}

	protected final void loadPages(DataReader aq) {
		keys = getLocalizedAll(aq.readAsciiArray());

		int na = aq.readShort();
		names = new String[na];
		ids = new String[na];
		for (int i = 0; i < na; i++) {
			names[i] = getLocalized(aq.readAscii());
			ids[i] = aq.readAscii();
		}
	}

	@Override protected final void addItems(ContainerNode n) {
		addSquare(n, BaseScreen.selectorSize, percentWidth(BaseScreen.gapSize));
		n.setLayout(new LinearLayout(BaseScreen.gapY, 2));
		LayoutParams cs = new LayoutParams();
		cs.horizontalAlign = LayoutParams.HALIGN_LEFT;
		cs.setPadding(4);
		LayoutParams bs1 = getShape(1, 3);
		LayoutParams bs2 = getShape(1, 4);

		TextWrapper f1 = BaseScreen.dotTexture;
		TextWrapper f2 = BaseScreen.headerTexture;

		// With no heading set, the version text is shown.
		if (heading == null)
			heading = BaseScreen.versionText;
		addLabel(n, heading, f2, BaseScreen.rowSpacing, cs);

		for (int it = 0; it < keys.length; it++) {
			String title = keys[it];
			// Blank paragraphs are skipped.
			if (!TextUtil.isBlank(title))
				addBoldLabel(n, title, f1, BaseScreen.columnWidth, cs);
		}

		// Link rows appear only when platform flag 14 is set, and are focusable only when flag 3
		// is set.
		if (Platform.isFlagSet(14)) {
			boolean fliplist = Platform.isFlagSet(3);

			QuadSprite px = CacheUtils.getImage(BaseScreen.iconId);

			for (int i = 0; i < ids.length; i++) {
				FixableContainer pn = new FixableContainer();
				{
					pn.setLayout(new LinearLayout(8, 1));
					pn.setStyle(cs);
					// The row tag is 2 | (index << 8): row 2 becomes 0x202, which onWidgetEvent
					// reads as action 2 and opens ids[2].
					pn.setTag(2 | (i << 8));
					n.addChild(pn);

					addLabel(pn, names[i], f1, BaseScreen.linkColor, bs2);

					{
						SpriteNode o = new SpriteNode();
						o.setImage(px);
						o.setColor(BaseScreen.linkColor);
						o.setStyle(bs1);
						pn.addChild(o);
					}
				}

				pn.addListener(this);

				if (fliplist)
					addFocusable(pn);
			}
		}
	}

	@Override protected void addOverlays(ContainerNode n) {
		newCloseButton(n, 1);
	}

	@Override protected void onWidgetEvent(int i) {
		switch (i & 0xFF) {
		case 1:
			reattach();
			return;

		case 2:
			String id = ids[i >> 8];
			GameView.instance.onHide();
			Platform.openUrl(id);
			return;
		}
	}

}
