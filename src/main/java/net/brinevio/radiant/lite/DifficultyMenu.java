/*
 * Menu screen with three difficulty captions. Picking one stores a difficulty value in the shared
 * setting flags and opens the level select screen with the main menu as its parent. Event 1
 * reattaches instead.
 */
package net.brinevio.radiant.lite;

import mojo.GameView;

// difficulty choice
public final class DifficultyMenu extends GameScreen {
	
	@Override
	protected final void addItems(ContainerNode targetGroup) {
		addCaption(targetGroup, this, 3, getLocalized("CASUAL"));
		addCaption(targetGroup, this, 2, getLocalized("SURVIVAL"));
		addCaption(targetGroup, this, 4, getLocalized("HARDCORE"));
		setItemGroup(targetGroup);
	}
	
	@Override
	protected final void onWidgetEvent(final int eventId) {
		GameView.instance.onHide();
		// Caption ids map to stored values out of order: id 3 (CASUAL) stores 1, id 2 (SURVIVAL)
		// stores 0 and id 4 (HARDCORE) stores 2.
		switch (eventId) {
		case 1: reattach(); break;
		case 2: applyDifficulty(0); break;
		case 3: applyDifficulty(1); break;
		case 4: applyDifficulty(2); break;
		}
	}
	
	private static void applyDifficulty(int value) {
		// difficulty is kept in bits 2-3 of the flags
		MainGame.settingFlags = value << Integer.numberOfTrailingZeros(12) & 0xc | MainGame.settingFlags & ~0xc;
		MainGame.instance2.pushScreen(LevelSelectScreen.instance);
		LevelSelectScreen.instance.parent = MainMenuScreen2.instance;
	}
}
