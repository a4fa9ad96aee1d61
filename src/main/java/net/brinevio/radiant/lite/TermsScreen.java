/*
 * Terms page built on PageMenu under a localized heading, with a NO button (4) that closes the
 * screen and a YES button (3).
 */
package net.brinevio.radiant.lite;

import mojo.DataReader;
import mojo.GameView;

public final class TermsScreen extends PageMenu {
	@Override public final void read(DataReader aq) {
		// heading is set before the pages load, so addItems does not replace it.
		paused = true;

		heading = getLocalized("Terms of Service");
		loadPages(aq);
	}

	@Override protected final void addOverlays(ContainerNode n) {
		newButton(n, 4, getLocalized("NO"), null, -1);
		newListButton(n, 3, getLocalized("YES"), null, -1);
	}

	@Override protected final void onWidgetEvent(int i) {
		switch (i) {
		case 3:
			GameView.instance.onKeyState(BaseScreen.cursorY, false);
			((mojo.Widget) null).parent = parent;
			GameView.instance.switchTo((mojo.Widget) null);
			return;

		case 4:
			reattach();
			return;
		}
	}
}
