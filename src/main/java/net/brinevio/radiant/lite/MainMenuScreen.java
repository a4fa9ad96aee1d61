/*
 * Shows the main menu with four tagged captions and routes their callbacks: tag 1 switches to the
 * game scene, tag 2 opens a two-choice dialog built in resetScene, tag 3 opens SettingsScreen, and
 * tag 4 submits scores and switches to MainMenuScreen2. Answers from the dialog arrive through the
 * same onCallback and are told apart by source: 0 switches back to this screen and 1 resets the
 * game.
 */
package net.brinevio.radiant.lite;

import mojo.GameView;
import mojo.ObjectTable;

public final class MainMenuScreen extends GameScreen {
    /**
     * Set by the constructor, so other code reaches the most recently built menu.
     */
    static MainMenuScreen instance;
    private ChoiceDialog menuButtons;

    public MainMenuScreen() {
        MainMenuScreen.instance = this;
    }

    @Override
    public final void initAtlases() {
        super.initAtlases();
        this.setSelectedIndex(0);
    }

    @Override
    protected final void resetScene() {
        super.resetScene();
        final ArrayHolder arrayHolder = (ArrayHolder) ObjectTable.get(1177);
        // The dialog's choices come from ObjectTable entry 1177 and it reports to this screen's
        // onCallback; it is rebuilt on each reset, so tag 2 pushes the current one.
        this.menuButtons = new ChoiceDialog(2, arrayHolder.values);
        this.menuButtons.addListener(this);
    }

    @Override
    protected final void addItems(final ContainerNode containerNode) {
        this.addCaption(containerNode, this, 1, this.getLocalized("CONTINUE"));
        this.addCaption(containerNode, this, 2, this.getLocalized("NEW GAME"));
        this.addCaption(containerNode, this, 3, this.getLocalized("OPTIONS"));
        this.addCaption(containerNode, this, 4, this.getLocalized("QUIT"));
        this.setItemGroup(containerNode);
    }

    @Override
    protected final void addOverlays(final ContainerNode containerNode) {
    }

    @Override
    public final void onCallback(final int value, final Object source, final Object extra) {
        final GameScene gameScene = GameScene.instance;
        if (source == this.menuButtons) {
            switch (value) {
                case 0: {
                    MainGame.instance2.switchTo(this);
                    break;
                }
                case 1: {
                    gameScene.resetGame();
                    break;
                }
            }
        }
        else {
            // Every caption press first calls onHide, whatever its tag.
            GameView.instance.onHide();
            switch (((Widget)source).getTag()) {
                case 1: {
                    MainGame.instance2.switchTo(gameScene);
                    break;
                }
                case 2: {
                    MainGame.instance2.pushScreen(this.menuButtons);
                    break;
                }
                case 3: {
                    MainGame.instance2.pushScreen(SettingsScreen.instance);
                    break;
                }
                case 4: {
                    LevelSelectScreen.instance.submitScores();
                    MainGame.instance2.switchTo(MainMenuScreen2.instance);
                    break;
                }
            }
        }
    }
}
