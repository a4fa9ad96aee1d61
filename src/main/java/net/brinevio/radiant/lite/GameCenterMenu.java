/*
 * Menu of the platform game service's features, built from the service's flags each time items are
 * added. Captions carry an action code in the low byte of their tag; most actions call onHide and
 * then a service method. The static helpers submit scores and open either this menu or a single
 * feature directly.
 */
package net.brinevio.radiant.lite;

import mojo.GameView;
import mojo.Platform;

public final class GameCenterMenu extends GameScreen {
	/**
	 * Single shared instance that openGameCenter switches to.
	 */
	private static GameCenterMenu instance = new GameCenterMenu();

	@Override public final void initAtlases() {
		super.initAtlases();

		Platform.gameService().addListener(this);
	}

	@Override public final void onDeactivate() {
		// Does not call super.onDeactivate, unlike initAtlases.
		Platform.gameService().removeListener(this);
	}

	@Override protected final void addItems(ContainerNode n) {
		GameServiceBase mm = Platform.gameService();
		mm.addListener(this);
		GameDefinitions dm = GameServiceBase.definitions;

		boolean favorites = mm.hasFlag(4);
		boolean scores = mm.hasFlag(1);
		boolean achieves = mm.hasFlag(2);

		if (favorites)
			addCaption(n, this, 2, "Favorite");

		if (achieves) {
			if (dm.hasAchievements()) {
				addCaption(n, this, 5,
					getLocalized("Achievements"));
			}
		}

		if (scores) {
			LeaderboardInfo[] p = dm.getLeaderboards();
			if (p.length == 1) {
				// With one leaderboard, its type rides in the tag's upper bits: type 7 gives 3 +
				// 0x700 = 0x703, which onWidgetEvent reads as action 3 with id 7.
				addCaption(n, this, 3 + (p[0].type << 8),
					getLocalized("Leaderboards"));
			} else if (p.length > 1) {
				addCaption(n, this, 4,
					getLocalized("Leaderboards"));
			}
		}

		setItemGroup(n);
	}

	@Override protected final void addOverlays(ContainerNode n) {
		newCloseButton(n, 1);
	}

	/**
	 * Transition callbacks refresh the base screen; service code 1 rebuilds the menu through
	 * reattach.
	 */
	@Override public final void onCallback(int i, Object src, Object data) {
		if (src == transition) {
			refreshBase();
			return;
		}

		if (src == Platform.gameService()) {
			if (i == 1) {
				this.reattach();
			}
		} else {
			super.onCallback(i, src, data);
		}
	}

	@Override protected final void onWidgetEvent(int i) {
		GameServiceBase m = Platform.gameService();
		switch (i & 0xFF) {
		case 1:
			reattach();
			return;

		case 2:
			GameView.instance.onHide();
			break;

		case 3:
			GameView.instance.onHide();
			m.openLeaderboardById(i >> 8);
			break;

		case 4:
			GameView.instance.onHide();
			m.showLeaderboards();
			break;

		case 5:
			GameView.instance.onHide();
			m.showAchievements();
			break;
		}
	}

	/**
	 * Submits only when the service exists, is connected and flag 1 is set.
	 */
	public static void submitScore(int id, int score) {
		GameServiceBase mm = Platform.gameService();
		if (mm == null)
			return;
		boolean flib = mm.isConnected();
		boolean support = mm.hasFlag(1);
		if (flib && support) {
			mm.submitScoreById(id, score);
		}
	}

	public static void openGameCenter(mojo.Widget returnTo) {
		GameServiceBase mm = Platform.gameService();
		GameDefinitions dm = GameServiceBase.definitions;
		boolean hascomm = mm.hasFlag(4);
		hascomm = mm.hasFlag(2) &&
			dm.hasAchievements();
		boolean flb = mm.hasFlag(1) &&
			dm.hasLeaderboards();
		boolean supportlb = mm.hasFlag(3);

		// The menu is shown only when both achievements and leaderboards are available; with one,
		// its service screen opens directly, and with none nothing opens.
		int count = 0;
		count += hascomm ? 1 : 0;
		count += flb ? 1 : 0;
		if (count > 1) {
			// parent is the widget the menu returns to.
			instance.parent = returnTo;
			GameView.instance.switchTo(instance);
		} else {
			if (hascomm) {
				mm.showAchievements();
			} else if (flb) {
				mm.showLeaderboards();
			}
		}
	}
}
