package net.brinevio.radiant.lite;

import mojo.DataReader;
import mojo.GameView;
import mojo.Screen;

public final class TermsScreen extends PageMenu {
	/**
	 * Does not set PageMenu.current, unlike the base load, and supplies its own title before the
	 * base reads the pages.
	 */
	@Override public final void load(DataReader aq) {
		paused = true;

		title2 = translate("Terms of Service");
		loadPages(aq);
	}

	@Override protected final void addOverlays(ContainerNode n) {
		newButton(n, 4, translate("NO"), null, -1);
		newListButton(n, 3, translate("YES"), null, -1);
	}

	@Override protected final void onWidgetEvent(int i) {
		// Codes match the button ids given in addOverlays: 3 for YES, 4 for NO.
		switch (i) {
		case 3:
			GameView.instance.onKeyState(BaseScreen.cursorY, false);
			((Screen) null).base = base;
			GameView.instance.switchTo((Screen) null);
			return;

		case 4:
			close();
			return;
		}
	}
}
