/*
 * Level picker that shows one level at a time with previous and next arrows, a play area, and
 * labels for the best and total scores. read loads the levels and sizes the per-mode score rows,
 * unlock counts and progress arrays. save and loadProgress write and read them in one fixed order.
 * initAtlases picks the mode from the setting flags and binds the row and unlock count for that
 * mode. Taps and keys move currentLevel or start GameScene. Finished levels update best scores and
 * unlocks, then push totals to the score services and achievements.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.NumberUtils;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.TextWrapper;

public final class LevelSelectScreen extends GameScreen {

	/**
	 * Set by read, so other screens can reach the most recently read instance.
	 */
	public static LevelSelectScreen instance;
	/**
	 * Shared scratch buffer; each label is laid out right after the buffer is filled, before the
	 * next clear.
	 */
	private static mojo.StrBuilder textBuffer = new mojo.StrBuilder(32);
	Level[] levels;
	/**
	 * Indexed [mode][level]; read creates four rows, one entry per level.
	 */
	private int[][] scores;
	/**
	 * Per-mode number of unlocked levels; completeLevel writes it from maxUnlocked.
	 */
	private int[] levelCounts;
	private int mode;
	private int currentLevel;
	private mojo.TextWriter titleLabel;
	private mojo.TextWriter scoreLabel;
	private mojo.TextWriter bestLabel;
	/**
	 * Alias of scores[mode], bound in initAtlases, so writes here change the stored scores
	 * directly.
	 */
	private int[] bestScores;
	/**
	 * Copy of levelCounts[mode]. Levels 0 through maxUnlocked are playable, which is why the
	 * checks use currentLevel < maxUnlocked + 1.
	 */
	private int maxUnlocked;
	private mojo.QuadSprite[] levelImages;
	private int[] levelProgress;
	/**
	 * Tap rectangles with ids 2 (play), 3 (previous) and 4 (next); layoutButtons rebuilds them.
	 */
	private RectRegistry buttons = new RectRegistry(8);

	@Override
	public final void read(mojo.DataReader reader) {
		instance = this;
		int count = reader.readShort();
		levels = new Level[count];
		for (int i = 0; i < count; ++i) {
			levels[i] = (Level)reader.readObject();
		}
		scores = new int[4][];
		for (int i = 0; i < 4; ++i)
			scores[i] = new int[count];
		levelCounts = new int[4];
		levelImages = new QuadSprite[count];
		levelProgress = new int[count];
	}

	/**
	 * Writes slots, counts, then four score rows: the order loadProgress reads back.
	 */
	public final void save(DataStream stream) {
		GameScene.saveSlots(stream);
		stream.writeIntArray(levelCounts);
		for (int i = 0; i < 4; ++i)
			stream.writeIntArray(scores[i]);
	}
	
	public final void resetProgress() {
		GameScene.flushSlots();
		for (int i = 0; i < levelCounts.length; ++i)
			levelCounts[i] = 0;
		for (int i = 0; i < 4; ++i) {
			int[] row = scores[i];
			for (int j = 0; j < row.length; ++j)
				row[j] = 0;
		}
		for (int i = 0; i < levelProgress.length; ++i)
			levelProgress[i] = 0;
	}

	public final void loadProgress(DataStream stream, int version) {
		// Streams older than version 2 leave all progress unchanged.
		if (version >= 2) {
			GameScene.loadSlots(stream);
			// The stored length of the counts array also gives the number of score rows that
			// follow, which matches save's four-entry counts and four rows.
			int rows = readCounts(stream, levelCounts);
			for (int j = 0; j < rows; ++j)
				readCounts(stream, scores[j]);
			// Worked case: counts {2, 3, 1} give max 3. Levels 0 to 2 get full progress (their
			// item count), and level 3 gets the largest slot count GameScene reports for modes 0
			// to 2.
			int max = Math.max(levelCounts[1], Math.max(levelCounts[0], levelCounts[2]));
			for (int j = 0; j < max; ++j) {
				Level level = levels[j];
				levelProgress[j] = level.items.length;
			}
			if (max < levels.length) {
				int slots = Math.max(Math.max(GameScene.slotCount(1, max), GameScene.slotCount(0, max)), GameScene.slotCount(2, max));
				levelProgress[max] = slots;
			}
		}
	}

	// Reads as many values as fit and skips the rest of the stored ints.
	private static int readCounts(DataStream stream, int[] counts) {
		// Worked case: an array of 4 and a stored 6 read four ints, skip 8 bytes and return 6. A
		// stored 2 reads two ints and leaves the rest unchanged.
		int stored = stream.readShort();
		int min = Math.min(counts.length, stored);
		stream.readInts(counts, 0, min);
		stream.skip((stored - min) * 4);
		return stored;
	}

	public final void recordResult(int progress, int score) {
		// Needs bestScores, so initAtlases must have run. Progress only grows.
		if (score > bestScores[currentLevel])
			bestScores[currentLevel] = score;
		levelProgress[currentLevel] = Math.max(levelProgress[currentLevel], progress);
		updateAchievements();
	}

	public final void completeLevel(boolean won, int progress, int score) {
		recordResult(progress, score);
		submitScores();
		// Only a win on the highest unlocked level raises maxUnlocked. For example, a win on level
		// 2 with maxUnlocked 2 sets it to 3, saves 3 for the mode, and moves the selection to
		// level 3 if that level exists.
		if (won && currentLevel + 1 > maxUnlocked) {
			maxUnlocked = Math.max(currentLevel + 1, maxUnlocked);
			levelCounts[mode] = maxUnlocked;
			if (currentLevel + 1 < levels.length)
				currentLevel++;
		}
	}

	public final void submitScores() {
		// Both services get the same mode total, summed over every level.
		CloudService.updateBestScore(mode, sumScores(mode));
		GameCenterMenu.submitScore(mode, sumScores(mode));
	}

	/**
	 * With all-zero rows, as after resetProgress, the sum is 0.
	 */
	private int sumScores(int modeIndex) {
		int[] row = scores[modeIndex];
		int total = 0;
		for (int i = 0; i < row.length; ++i)
			total += row[i];
		return total;
	}

	@Override
	public final void onKeyUp(int key) {
		// Keys 5, 6 and 7 reuse the tap ids for previous, next and play.
		switch (key) {
			case 5:
				onWidgetEvent(3);
				break;
			case 6:
				onWidgetEvent(4);
				break;
			case 7:
				onWidgetEvent(2);
				break;
			default:
				super.onKeyUp(key);
				break;
		}
	}

	@Override
	protected final void resetScene() {
		// The "TITLE" text is a placeholder; refreshScoreLabels replaces it with the level name.
		currentLevel = 0;
		titleLabel = BaseScreen.captionFont.createFont();
		titleLabel.setColor(-1);
		titleLabel.layoutString("TITLE", 0);
		TextWrapper font = BaseScreen.gameFont;
		scoreLabel = font.createFont();
		scoreLabel.setColor(-1);
		bestLabel = font.createFont();
		bestLabel.setColor(-1);
		layoutButtons();
		super.resetScene();
	}
	
	private void layoutButtons() {
		QuadSprite frame = CacheUtils.getImage(5);
		QuadSprite leftArrow = CacheUtils.getImage(0);
		CacheUtils.getImage(1);
		int width = frame.getWidth();
		int height = frame.getHeight();
		// Worked case: view 480x800, frame 200x150 and arrow 32 wide give centerY 352, arrowOffset
		// 100 + 16 + 16 = 132 and arrowSize 64. Play is (140, 277, 200, 150), and the arrows start
		// at x 76 and 340, y 320.
		int centerY = GameView.viewHeight / 2 - 48;
		int arrowOffset = width / 2 + 16 + leftArrow.getWidth() / 2;
		int arrowSize = leftArrow.getWidth() * 2;
		// Clearing first keeps repeated layouts on resize from stacking rectangles.
		buttons.clear();
		buttons.add(2, (GameView.viewWidth - width) / 2, centerY - height / 2, width, height);
		buttons.add(3, GameView.viewWidth / 2 - arrowOffset - arrowSize / 2, centerY - arrowSize / 2, arrowSize, arrowSize);
		buttons.add(4, GameView.viewWidth / 2 + arrowOffset - arrowSize / 2, centerY - arrowSize / 2, arrowSize, arrowSize);
	}
	
	@Override
	public final void onResize(int w, int h) {
		super.onResize(w, h);
		layoutButtons();
	}

	@Override
	public final void initAtlases() {
		super.initAtlases();
		// The game mode is stored in bits 2-3 of the flags.
		int numberOfTrailingZeros = Integer.numberOfTrailingZeros(12);
		mode = (MainGame.settingFlags & 0xc) >> numberOfTrailingZeros;
		bestScores = scores[mode];
		maxUnlocked = levelCounts[mode];
		for (int i = 0; i < levels.length; ++i)
			levelImages[i] = CacheUtils.getTexture(levels[i].tier);
		int total = sumScores(mode);
		textBuffer.clear();
		textBuffer.appendObject(getLocalized("TOTAL SCORE"));
		textBuffer.appendObject(": ");
		NumberUtils.appendInt(textBuffer, total);
		// The total is laid out once here; only the best score and title change as the level
		// changes.
		scoreLabel.layoutBuffer(textBuffer, 16);
		refreshScoreLabels();
	}

	@Override
	public final void onDeactivate() {
		super.onDeactivate();
		for (int i = 0; i < levels.length; ++i) {
			QuadSprite image = levelImages[i];
			// Nulling each slot lets a repeated deactivation skip textures already disposed.
			if (image != null) {
				image.dispose();
				levelImages[i] = null;
			}
		}
	}

	private void refreshScoreLabels() {
		int best = bestScores[currentLevel];
		textBuffer.clear();
		textBuffer.appendObject(getLocalized("BEST SCORE"));
		textBuffer.appendObject(": ");
		NumberUtils.appendInt(textBuffer, best);
		bestLabel.layoutBuffer(textBuffer, 0);
		Level level = levels[currentLevel];
		titleLabel.layoutString(level.name, 0);
	}
	
	@Override
	public final void onPointerDown(int x, int y) {
		// find returns -1 on a miss, so the tap falls through to the base screen.
		int id = buttons.find(x, y);
		if (id != -1)
			onWidgetEvent(id);
		else
			super.onPointerDown(x, y);
	}
	
	@Override
	public final void onUpdate() {
		super.onUpdate();
	}

	@Override
	public final void onRender() {
		super.onRender();
	}

	@Override
	public final void exitScreen() {
		super.exitScreen();
		// Levels above maxUnlocked are drawn with the lock icon over their image.
		int unlocked = currentLevel < maxUnlocked + 1 ? 1 : 0;
		QuadSprite frame = CacheUtils.getImage(5);
		QuadSprite lockIcon = CacheUtils.getImage(4);
		QuadSprite leftArrow = CacheUtils.getImage(0);
		QuadSprite rightArrow = CacheUtils.getImage(1);
		QuadSprite levelImage = levelImages[currentLevel];
		int width = frame.getWidth();
		int height = frame.getHeight();
		int centerY = GameView.viewHeight / 2 - 48;
		int arrowOffset = width / 2 + 16;
		int imageY = centerY + 16;
		// Uses the texture loaded in initAtlases, so this must run before onDeactivate nulls it.
		levelImage.translate(GameView.viewWidth / 2, imageY, 48);
		if (unlocked == 0)
			lockIcon.translate(GameView.viewWidth / 2, imageY, 48);
		int titleY = centerY - height / 2 + 32;
		titleLabel.setColor(16777215);
		titleLabel.translate(GameView.viewWidth / 2, titleY, 24);
		frame.setColor(16777215);
		frame.translate(GameView.viewWidth / 2, imageY, 48);
		// Each arrow is drawn only when a level exists in its direction, matching the bounds in
		// onWidgetEvent.
		if (currentLevel > 0) {
			leftArrow.setColor(-1);
			leftArrow.translate(GameView.viewWidth / 2 - arrowOffset, centerY, 34);
		}
		if (currentLevel < levels.length - 1) {
			rightArrow.setColor(-1);
			rightArrow.translate(GameView.viewWidth / 2 + arrowOffset, centerY, 33);
		}
		int bestY = height / 2 + centerY + 16;
		bestLabel.translate(GameView.viewWidth / 2, bestY, 20);
		// The total label sits one label height plus 12 below the best label.
		int totalY = bestY + (scoreLabel.getHeight() + 12);
		scoreLabel.translate(GameView.viewWidth / 2, totalY, 20);
	}

	@Override
	protected final void addItems(ContainerNode parent) {
	}

	@Override
	protected final void addOverlays(ContainerNode parent) {
		newCloseButton(parent, 1);
	}

	@Override
	protected final void onWidgetEvent(int id) {
		// Only the low byte of id selects the action.
		switch (id & 0xff) {
			case 1:
				reattach();
				break;
			case 2:
				if (currentLevel < maxUnlocked + 1) {
					GameView.instance.onHide();
					// While GameView is ready, any level past the first opens the purchase screen
					// instead of starting.
					if (GameView.ready && currentLevel > 0) {
						TrialPurchaseScreen.showScreen(this);
						break;
					}
					// GameScene is created once and reused. Its parent is set to the main menu
					// before the level starts.
					GameScene game = GameScene.instance;
					if (game == null) {
						game = new GameScene();
						GameScene.instance = game;
					}
					game.parent = MainMenuScreen2.instance;
					game.startLevel(mode, currentLevel);
				}
				break;
			case 3:
				if (currentLevel > 0) {
					GameView.instance.onHide();
					currentLevel--;
					refreshScoreLabels();
				}
				break;
			case 4: {
				int length = levels.length;
				if (currentLevel < length - 1) {
					GameView.instance.onHide();
					currentLevel++;
					refreshScoreLabels();
				}
				break;
			}
			default:
				break;
		}
	}
	
	public final void refreshAchievements() {
		GameServiceBase service = Platform.gameService();
		if (service != null && service.isConnected()) {
			GameCenterMenu.submitScore(1, sumScores(1));
			GameCenterMenu.submitScore(0, sumScores(0));
			GameCenterMenu.submitScore(2, sumScores(2));
			updateAchievements();
		}
	}

	/**
	 * Reports nothing unless the service is connected and has flag 2.
	 */
	private void updateAchievements() {
		GameServiceBase service = Platform.gameService();
		if (service != null && service.isConnected()) {
			if (service.hasFlag(2)) {
				int total = 0;
				for (int i = 0; i < levels.length; ++i) {
					Level level = levels[i];
					// Counts only the items reached. For example, progress 3 on a five-item level
					// whose items each last 2 adds 6.
					int min = Math.min(levelProgress[i], level.items.length);
					int levelTotal = 0;
					for (int j = 0; j < min; ++j) {
						ScriptTrigger template = level.items[j];
						levelTotal += template.getDuration();
					}
					total += levelTotal;
				}
				// Achievements 0 and 5 report the same total, capped at 30 and 2000. Achievement 6
				// reports the highest unlock count of modes 0 to 2, capped at 3.
				service.reportAchievementProgressById(0, Math.min(total, 30));
				if (GameScene.flawlessKills >= 4)
					service.reportAchievementProgressById(1, 1);
				if (GameScene.bestBombKills >= 20)
					service.reportAchievementProgressById(2, 1);
				if (GameScene.asteroidKills >= 30)
					service.reportAchievementProgressById(3, 1);
				if (GameScene.bestMultiplier >= 750)
					service.reportAchievementProgressById(4, 1);
				service.reportAchievementProgressById(5, Math.min(total, 2000));
				service.reportAchievementProgressById(6, Math.min(Math.max(
						levelCounts[1], Math.max(levelCounts[0], levelCounts[2])
					), 3
				));
				if (GameScene.instance != null)
					service.reportAchievementProgressById(7, GameScene.instance.hero.totalLevels());
				if (levelCounts[2] > 0)
					service.reportAchievementProgressById(8, 1);
			}
		}
	}
}
