/*
 * Shows an online leaderboard through CloudService, driving a chain of steps from callbacks.
 * runNextStep opens a session if needed, then submits a pending score, then fetches a page.
 * Callback codes 2 and 4 advance the chain, 6 delivers the entries, and 1, 3 and 5 show a
 * connection failure. Without a network connection only the failure message is shown, and
 * returning from the profile screen renames highlighted rows instead of fetching again.
 */
package net.brinevio.radiant.lite;

import mojo.GameView;
import mojo.Platform;

public final class LeaderboardScreen extends ListScreen {
	public static final LeaderboardScreen instance = new LeaderboardScreen();

	@Override public final void initAtlases() {
		super.initAtlases();
		if (!Platform.isNetworkConnected()) {
			transitionTo(getLocalized("Connection Failed"), false);
		} else {
			CloudService.instance.addListener(this);
			// Set when the profile screen was opened; if the user name changed there, highlighted
			// rows take the new name and the list is rebuilt locally, once per highlighted row.
			if (nameBeforeProfile != null) {
				String nameToMatch = CloudService.instance.getUserName();
				if (!Platform.equalsNullSafe(nameToMatch, nameBeforeProfile)) {
					ScoreEntry[] scores = config.items;
					for (int it = 0; it < scores.length; it++) {
						ScoreEntry pd = scores[it];
						if (pd.highlighted) {
							pd.name = nameToMatch;
							setItems(scores);
						}
					}
				}
				nameBeforeProfile = null;
			} else {
				this.runNextStep();
			}
		}
	}

	@Override public final void onCallback(int code, Object source, Object data) {
		// Builder tab events and transition callbacks are handled by ListScreen first.
		boolean done = super.dispatch(code, source, data);
		if (!done) {
			if (source == CloudService.instance) {
				switch (code) {
				case 1:
				case 3:
				case 5:
					transitionTo(
						getLocalized("Connection Failed"), false);
					break;

				case 2:
				case 4:
					this.runNextStep();
					break;

				case 6:
					this.returnFromTransition();
					setItems((ScoreEntry[]) data);
					break;

				}
			} else {
				super.onCallback(code, source, data);
			}
		}
	}

	@Override public final void onDeactivate() {
		CloudService.instance.removeListener(this);
		super.onDeactivate();
	}

	private void runNextStep() {
		CloudService lm = CloudService.instance;
		// Order matters: nothing is submitted or fetched until a session is open, and the fetch
		// uses the current selectedIndex, scope and pageSize.
		if (!lm.initAtlases()) {
			transitionTo(
				getLocalized("Connecting..."), true);
			lm.openSession();
		} else if (GameView.instance.handleKey(BaseScreen.cellSize) &&
		CloudService.hasScore(this.selectedIndex)) {
			transitionTo(
				getLocalized("Sending Score..."), true);
			lm.submitScore(selectedIndex);
		} else {
			transitionTo(
				getLocalized("Retrieving Data..."), true);
			lm.fetchLeaderboard(this.selectedIndex, this.scope,
				pageSize);
		}
	}

	@Override protected final void onWidgetEvent(int i) {
		switch (i) {
		case 1:
			reattach();
			break;

		case 2:
			GameView.instance.onHide();
			nameBeforeProfile = CloudService.instance.getUserName();
			ProfileScreen pk = ProfileScreen.INSTANCE;
			GameView.instance.pushScreen(pk);
			break;
		}
	}

	/**
	 * A tab change fetches again for the new mode.
	 */
	@Override protected final void selectIndex(int id) {
		if (this.selectedIndex != id) {
			this.selectedIndex = id;
			GameView.instance.onHide();
			this.runNextStep();
			Platform.refresh();
		}
	}

	@Override protected final void addOverlays(ContainerNode n) {
		this.newCloseButton(n, 1);
		this.newListButton(n, 2,
			getLocalized("Profile"), null, -1);
	}

	private String nameBeforeProfile;
}
