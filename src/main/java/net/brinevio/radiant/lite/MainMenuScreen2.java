package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.ShapeDraw;

public final class MainMenuScreen2 extends GameScreen {

	public static MainMenuScreen2 instance;
	private DifficultyMenu startScreen;
	private FixableContainer fullGameButton;
	private FixableContainer offerButton;
	private Widget footerButton;
	private boolean pendingShare;
	private boolean checkPending = true;

	public MainMenuScreen2() {
		instance = this;
		isBackupFile("/menu");
	}

	@Override
	protected final void resetScene() {
		super.resetScene();
		startScreen = new DifficultyMenu();
		new MainMenuScreen();
		new SettingsScreen();
		ScoreSyncScreen.INSTANCE.addListener(this);
		AnalyticsTracker tracker = AnalyticsTracker.instance;
		AnalyticsTracker.isBackupFile("paid");
		MainGame.instance2.startMusic();
	}

	@Override
	public final void initAtlases() {
		super.initAtlases();
		if (Platform.isFlagSet(13))
			ScoreSyncScreen.INSTANCE.findSelected();
		// Once GameView.ready is clear, the full game button is removed and the menu is rebuilt
		// and laid out again.
		if (!GameView.ready && fullGameButton != null) {
			ContainerNode parent = fullGameButton.getParent();
			parent.removeChild(fullGameButton);
			fullGameButton = null;
			BaseScreen.instance.onBuild(parent);
			parent.onLayout();
		}
	}

	@Override
	protected final void addItems(ContainerNode parent) {
		addCaption(parent, this, 1, getLocalized("START"));
		addCaption(parent, this, 2, getLocalized("LEADERBOARD"));
		addCaption(parent, this, 3, getLocalized("OPTIONS"));
		if (GameView.ready)
			fullGameButton = addCaption(parent, this, 9, getLocalized("FULL GAME"));
		addCaption(parent, this, 4, getLocalized("ABOUT"));
		setItemGroup(parent);
	}

	@Override
	protected final void addOverlays(ContainerNode parent) {
		if (Platform.isFlagSet(13))
			newListButton(parent, 5, null, CacheUtils.getImage(15), ShapeDraw.gray(160))
				.getStyle().marginRight = 0;
		// Key 256 records a game service sign-in. onCapture starts a sign-in only while it is set.
		checkPending = GameView.instance.handleKey(256);
		createBottomButton(parent);
	}

	@Override
	public final void onKeyUp(int key) {
		if (key == 11 && offerButton != null)
			 onWidgetEvent(6);
		else
			super.onKeyUp(key);
	}

	@Override
	public final void onCallback(int event, Object source, Object data) {
		if (source == ScoreSyncScreen.INSTANCE) {
			if (event == 1) {
				QuadSprite icon = CacheUtils.getImage(19);
				if (offerButton == null) {
					FixableContainer offer = createButton(null, icon, -1, 2, 3);
					offer.setTag(6);
					offer.addListener(this);
					if (Platform.isFlagSet(12)) {
						GameModeMenu.addCenteredButton(scene, offer, 24, 0, 5, 8);
					}
					offerButton = offer;
					scene.addChild(offer);
					BaseLayout.layoutChild(offer, 0, 0, GameView.viewWidth, GameView.viewHeight);
				} else
					((SpriteNode)offerButton.getChild(0)).setImage(icon);
			}
		}
		else if (source == Platform.gameService()) {
			// Event 3 sets key 256, creates the missing footer button or opens a share that was
			// waiting, and refreshes achievements. Event 1 always clears the key; event 2 clears
			// it only in state 3.
			returnFromTransition();
			if (event == 3) {
				GameView.instance.onKeyState(256, true);
				if (footerButton == null) {
					createBottomButton(scene);
					BaseLayout.layoutChild(footerButton, 0, 0, GameView.viewWidth, GameView.viewHeight);
				}
				else if (pendingShare) {
					pendingShare = false;
					GameCenterMenu.openGameCenter(this);
				}
				LevelSelectScreen.instance.refreshAchievements();
			} 
			else if (event == 2) {
				if (Platform.gameService().initAtlases() == 3) {
					GameView.instance.onKeyState(256, false);
				}
			}
			else if (event == 1) {
				GameView.instance.onKeyState(256, false);
			}
		}
		else {
			super.onCallback(event, source, data);
		}
	}
	
	@Override
	protected final void onWidgetEvent(int id) {
		GameView.instance.onHide();
		switch (id) {
			case 8:
				GameView.instance.onHide();
				// pendingShare lets the game center open after a later sign-in event.
				pendingShare = true;
				if (Platform.gameService().initBase64Tables()) {
					pendingShare = false;
					GameCenterMenu.openGameCenter(this);
				} else {
					String[] ss = ArrayHolder.getArrayOf(1178);
					MenuScreen menu = new MenuScreen();
					menu.parseTimestamp(ss[0]);
					menu.setBottomLabel(ss[1]);
					GameView.instance.pushScreen(menu);
				}
				break;
			case 1:
				MainGame.instance2.pushScreen(startScreen);
				break;
			case 2:
				MainGame.instance2.pushScreen(LeaderboardScreen.instance);
				break;
			case 3:
				MainGame.instance2.pushScreen(SettingsScreen.instance);
				break;
			case 4:
				MainGame.instance2.pushScreen(PageMenu.current);
				break;
			case 5:
				MainGame.instance2.pushScreen(CarouselScreen.current);
				break;
			case 6:
				((SpriteNode)offerButton.getChild(0)).setImage(CacheUtils.getImage(20));
				MainGame.instance2.pushScreen(ScoreSyncScreen.INSTANCE);
				break;
			case 9:
				TrialPurchaseScreen.showScreen(this);
		}
	}
	
	@Override
	protected final void reattach() {
		if (GameView.ready)
			TrialPurchaseScreen.showScreen((mojo.Widget)null);
		else
			super.reattach();
	}

	@Override
	public final void onCapture() {
		if (Platform.gameService() != null && checkPending) {
			checkPending = false;
			findSelected();
		}
	}

	private void createBottomButton(ContainerNode parent) {
		footerButton = newButton(parent, 8, null, CacheUtils.getImage(17), ShapeDraw.gray(204));
	}

	/**
	 * The listener is removed before it is added, so repeated sign-ins never register it twice.
	 */
	protected final void findSelected() {
		GameServiceBase service = Platform.gameService();
		service.removeListener(this);
		service.addListener(this);
		service.signIn();
	}
}
