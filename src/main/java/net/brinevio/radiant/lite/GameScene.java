/*
 * Runs one play session of a level. onUpdate steps a state machine through load delay, wave spawn,
 * tutorial popups, play, warp bonus, upgrade shop, pause, game over, fade-out restart and level
 * end, and it updates each live actor registered through addActor. Saved progress sits in a static
 * grid of DataStream slots, with one column per difficulty and one row per stage. saveProgress
 * writes a slot, startLevel reads it back, and saveSlots and loadSlots serialize the whole grid.
 * Pointer input is matched against touch zones in viewStack. The score is scaled by a multiplier
 * kept in tenths, which decays toward its last multiple of 50.
 */
package net.brinevio.radiant.lite;

public final class GameScene extends mojo.Widget {

	/**
	 * The loop in onUpdate dispatches on these values. STATE_LOAD counts stateTimer down and then
	 * moves to nextState, and 0, set when a finished level is left, matches no case.
	 */
	private static final int STATE_LOAD = 1;
	private static final int STATE_SPAWN = 2;
	private static final int STATE_WARP = 3;
	private static final int STATE_PLAYING = 4;
	private static final int STATE_POPUPS = 5;
	private static final int STATE_UPGRADE = 6;
	private static final int STATE_PAUSED = 7;
	private static final int STATE_GAMEOVER = 8;
	private static final int STATE_FADEOUT = 9;
	private static final int STATE_NEXTLEVEL = 10;
	/**
	 * Tutorial popup phases cycle NEXT, ENTRY, HOLD, FADEOUT and back to NEXT until the texts run
	 * out. onUpdate handles NEXT and onRender times the other phases, while DONE means no popup is
	 * showing.
	 */
	private static final int POPUP_HOLD = 2;
	private static final int POPUP_FADEOUT = 4;
	private static final int POPUP_NEXT = 1;
	private static final int POPUP_ENTRY = 3;
	private static final int POPUP_DONE = 0;

    /**
     * Step for the multiplier decay floor: the floor is the multiplier rounded down to a multiple
     * of 50 (5.0x), and never below 10.
     */
    private static final int COUNT_STEP = 50;
    private static final int MAX_POPUPS = 8;
    public static GameScene instance;
    private static int screenBaseWidth = 0;
    private static int screenBaseHeight = 0;
	static int screenWidth;
	static int screenHeight;
	/**
	 * Incremented once for each onUpdate that is neither paused nor halted by a hero drag. Popup
	 * fades, the heart blink, the popup skip guard and GlowSprite all measure elapsed ticks
	 * against it.
	 */
	static int tickCount;
	static int flawlessKills;
	static int bestMultiplier;
	static int bestBombKills;
	static int asteroidKills;
	/**
	 * Score multiplier in tenths, so 10 shows as 1.0x and 137 as 13.7x.
	 */
	private int multiplier;
	/**
	 * Floor that the multiplier decays toward in the playing state.
	 */
	private int nextThreshold;
	/**
	 * Ticks left until the next decay step. addMultiplier resets it to 90, so every gain delays
	 * decay.
	 */
	private int frameTimer;
	private int waveIndex;
	private int state;
	private int previousState;
	private ScrollingBackground renderer;
    /**
     * Touch zones by id: 1 is the bottom-left square added by showHud, 2 covers the whole screen
     * and 3 is a bottom-right square.
     */
    private RectRegistry viewStack = new RectRegistry(8);
	private int nextState;
	private int stateTimer;
	private Particle fader = new Particle();
	private mojo.QuadSprite background;
	
	private mojo.TextWriter scoreLabel;
	private mojo.TextWriter multiplierLabel;
	private int popupCount;
	private Timer timerA = new Timer();
	private GlowSprite timerB = new GlowSprite();
	private int popupState;
	private int popupTime;
	private int popupIndex;
	private int[] popupColors;
	private String[] popupTexts;

	private int popupStart;

	private int lastPopupTime;
	private mojo.QuadSprite popupSprite;
	/**
	 * Scratch text shared by the score, multiplier and popup labels; each user clears it before
	 * writing.
	 */
	private mojo.StrBuilder textBuffer = new mojo.StrBuilder(32);
	private mojo.TextWrapper fontRes;
	private mojo.TextWriter popupLabel;
	private mojo.TextWriter skipLabel;
	private static String[] tableNames;
	private mojo.TextWriter[] popupIcons;
	private final ObjectKeyHashMap dictionary = new ObjectKeyHashMap();
	int difficulty;
	Board hero;
	/**
	 * Only the first popupCount entries are live; onUpdate compacts the array in place as labels
	 * expire.
	 */
	private final TimedLabel[] popups = new TimedLabel[MAX_POPUPS];
	private final ObjectPool popupPool = new ObjectPool();
	private final ObjectPool effectPool = new ObjectPool();
	private Level levelDef;
	private ScriptTrigger[] waves;
	/**
	 * Actor storage; addActor stores the returned slot handle in actor.alive, and 0 there marks a
	 * removed actor.
	 */
	private LinkedSlotPool slots;
	private boolean actorsDirty;

	private int actorCount;

	/**
	 * Snapshot of the slot pool filled by refreshActors. It can be longer than actorCount, and
	 * entries past that count are not current.
	 */
	private GameObject[] actors;
	private SpatialGrid actorList;
	private int stage;
	/**
	 * Zone recorded by onPointerUp and consumed by onPointerDown. 0 means no zone, which is also
	 * the only case in which onPointerMove passes moves to the hero.
	 */
	private int touchId;
	private boolean levelValid;
	private int levelScore;
	
	/**
	 * Penalty count for the warp bonus: each point removes one percent of the bonus, and at 100 or
	 * more the bonus is zero. endGame adds 100 at once.
	 */
	private int levelCount;
	static ScriptTrigger wave;
	/**
	 * Parallel tables indexed by a popup's color index taken from wave.delays. Each popup picks
	 * its image, tint and dialog sound from the same index.
	 */
	private static final int[] cacheImages = new int[] { 11, 12, 9, 10 };
	private static final int[] cacheColors = new int[] { 0xFF00, 0xFF3200, 0xD2FF, 0xBC00DE };
	private static final int[] cacheSounds = new int[] { 936, 933, 930, 933 };
	private final FixedTransform batch = new FixedTransform();
    /**
     * Progress grid with four columns per stage row, created lazily by slotAt and sized from the
     * level list at that moment.
     */
    private static DataStream[] slotCache;

	/**
	 * Maps column and row to index row * 4 + col, so col 2, row 3 gives slot 14, and creates a
	 * 60-byte stream there on first use. col must be 0 to 3 and row below the level count.
	 */
	private static DataStream slotAt(int col, int row) {
		if (slotCache == null) {
			slotCache = new DataStream[LevelSelectScreen.instance.levels.length * 4];
		}
		int index = row * 4 + col;
        DataStream value = slotCache[index];
        if (value == null) {
            value = new DataStream(60);
            slotCache[index] = value;
        }
        return value;
	}

    /**
     * The slot handle goes into alive so update loops can skip removed actors. start and onPause
     * then run before the actor joins the collision grid, and the dirty flag makes refreshActors
     * copy the pool again.
     */
    public final void addActor(GameObject actor) {
        actorsDirty = true;
        actor.alive = slots.add(actor);
        actor.start();
        actor.onPause();
        actorList.insert(actor);
    }

	/**
	 * An actor removed while onUpdate iterates stays in that loop's snapshot, but its zeroed alive
	 * makes the loop skip it.
	 */
	public final void removeActor(GameObject actor) {
		actorsDirty = true;
		slots.remove(actor.alive);
		actor.alive = 0;
		actorList.remove(actor);
	}

	/**
	 * Copies the pool contents into actors, growing the array when the pool holds more. Callers
	 * read actorCount after this call, never before.
	 */
	private void refreshActors() {
		if (actorsDirty) {
            int count = slots.size();
            if (actors.length < count) {
                actors = new GameObject[count];
            }
			slots.copyTo(actors, 0, count);
			actorCount = count;
		}
	}

	public final int actorCount() {
		refreshActors();
		return actorCount;
	}

	public final GameObject[] actors() {
		refreshActors();
		return actors;
	}

	/**
	 * Positions are 16.16 fixed point, so screen width 800 gives maxX 52428800. The test passes
	 * when x and y do not exceed the screen's far edges and w and h are not negative.
	 */
	public static boolean inBounds(int x, int y, int w, int h) {
        int maxX = screenWidth << 16;
        int maxY = screenHeight << 16;
		return x <= maxX && w >= 0 && y <= maxY && h >= 0;
	}

	/**
	 * Runs when the scene becomes active. Returning from the upgrade menu resets the hero and
	 * schedules a spawn after 50 ticks. It then passes the path for difficulty 2, 0 or any other
	 * value to the tracker.
	 */
	@Override
	public final void initAtlases() {
		renderer.setSpeed(1);
		if (state == STATE_UPGRADE) {
			hero.resetState();
			setState(STATE_SPAWN, 50);
		}
		String group = "/game/casual";
		if (difficulty == 2) {
			group = "/game/hardcore";
		} else if (difficulty == 0) {
			group = "/game/survival";
		}
		AnalyticsTracker.instance.parseTimestamp(group);
	}

	@Override
	public final void onDeactivate() {
	}

	/**
	 * Leaves pause by restoring the state saved in openPauseMenu and clearing held hero input.
	 */
	@Override
	public final void initBase64Tables() {
		if (state == STATE_PAUSED) {
			state = previousState;
			hero.clearInput();
		}
	}

	/**
	 * Back action by priority: an open popup sequence closes at once, a drag during play is
	 * cancelled, and otherwise the pause menu opens.
	 */
	@Override
	protected final void reattach() {
		if (popupState != POPUP_DONE) {
			popupState = POPUP_DONE;
		} else if (state == STATE_PLAYING && hero.dragState > 0) {
			hero.cancelSelect();
		} else {
			openPauseMenu();
		}
	}

	// always waits in the load state and then moves on to spawning
	private void setState(int target, int delay) {
		// delay is the number of ticks the load state returns early: with 20, ticks one to twenty
		// wait, the twenty-first switches state and the new state runs from the next tick.
		state = STATE_LOAD;
		nextState = STATE_SPAWN;
		stateTimer = delay;
	}

	/**
	 * Key 7 leaves the game-over screen, or fades out the current tutorial popup so the next one
	 * follows.
	 */
	@Override
	public final void onKeyUp(int key) {
		if (state == STATE_PLAYING) {
			hero.onKey(key);
		} else if (state == STATE_GAMEOVER && key == 7) {
			showMenu();
		} else if (popupState != POPUP_DONE && key == 7) {
			mojo.GameView.instance.onHide();
			popupState = POPUP_FADEOUT;
		}
	}

	@Override
	public final void onKeyDown(int keyCode) {
		super.onKeyDown(keyCode);
		if (state == STATE_PLAYING) {
			hero.onKeyReleased(keyCode);
		}
	}

	/**
	 * Starts a touch: a hit on a zone is remembered for onPointerDown, and a touch outside every
	 * zone goes to the hero during play.
	 */
	@Override
	public final void onPointerUp(int x, int y) {
        int zone = viewStack.find(x, y);
        if (zone != -1) {
            touchId = zone;
        } else if (state == STATE_PLAYING) {
            hero.onPress(x, y);
        }
	}

	@Override
	public final void onPointerMove(int x, int y) {
		if (touchId == 0 && state == STATE_PLAYING) {
			hero.onHold(x, y);
		}
	}

	/**
	 * Completes a touch. A zone button fires only when the same zone was recorded by onPointerUp,
	 * and touchId is cleared on both paths so each touch fires at most once.
	 */
	@Override
	public final void onPointerDown(int x, int y) {
        int zone = viewStack.find(x, y);
        if (zone == touchId) {
            touchId = 0;
            switch (zone) {
                case 1:
                    openPauseMenu();
                    break;
                case 3:
                    mojo.GameView.instance.onHide();
                    popupState = POPUP_DONE;
                    break;
                case 2:
                    // The 30-tick guard after the popups start keeps the touch that began play
                    // from also dismissing the first popup.
                    if (popupState != POPUP_DONE && tickCount - popupStart > 30) {
                        mojo.GameView.instance.onHide();
                        popupState = POPUP_FADEOUT;
                    }
                    break;
            }
        } else {
            touchId = 0;
            switch (state) {
                case STATE_PLAYING:
                    hero.onDrag(x, y);
                    break;
                case STATE_GAMEOVER:
                    showMenu();
                    break;
            }
        }
	}

	/**
	 * In difficulty 1 the scene fades to black over 60 ticks, and the fade-out state then restarts
	 * the same level. Other difficulties return to level select.
	 */
	private void showMenu() {
		mojo.GameView.instance.onHide();
		if (difficulty == 1) {
			state = STATE_FADEOUT;
			fader.start(0, 255, 60, false);
			addActor(fader);
		} else {
			MainGame.instance2.switchTo(LevelSelectScreen.instance);
		}
	}

	@Override
	public final void onScroll(int delta, int keyCode) {
		if (state == STATE_PLAYING) {
			hero.applyKick(delta);
		}
	}

	/**
	 * Format: version byte 3, a short record count, then for each non-empty slot its column byte,
	 * row byte, short size and that many bytes. A grid never created writes a count of 0.
	 */
	public static void saveSlots(DataStream out) {
		out.writeByte(3);
		if (slotCache == null) {
			out.writeShort(0);
		} else {
			int totalCount = 0;
			// Counts first because the count precedes the records; both passes use the same
			// non-empty test so the count matches the records written.
			for (int i = 0; i < slotCache.length; i++) {
				DataStream slot = slotCache[i];
				if (slot != null && slot.getPosition() != 0) {
					totalCount++;
				}
			}
			out.writeShort(totalCount);
			for (int i = 0; i < slotCache.length; i++) {
				DataStream slot = slotCache[i];
				if (slot != null) {
					int size = slot.getPosition();
					if (size != 0) {
                        int tx = i % 4;
                        int ty = i / 4;
						out.writeByte(tx);
						out.writeByte(ty);
						out.writeShort(size);
						out.writeBytes(slot.getBuffer(), 0, size);
					}
				}
			}
		}
	}

	/**
	 * Rewinds every created slot, so saveSlots treats all of them as empty until progress is saved
	 * again.
	 */
	public static void flushSlots() {
		if (slotCache != null) {
			for (int i = 0; i < slotCache.length; i++) {
				DataStream slot = slotCache[i];
				if (slot != null) {
					slot.reset();
				}
			}
		}
	}

	/**
	 * Reads the format written by saveSlots; the version byte is read but not checked.
	 */
	public static void loadSlots(DataStream in) {
		in.readByte();
        int cellCapacity = LevelSelectScreen.instance.levels.length;
		int totalCount = in.readShort();
		for (int i = 0; i < totalCount; i++) {
			int tx = in.readByte();
			int ty = in.readByte();
			int size = in.readShort();
            // Records outside four columns or the current level count are skipped by their size,
            // so the stream stays aligned for the next record.
            if (tx < 4 && ty < cellCapacity) {
                DataStream slot = slotAt(tx, ty);
                slot.reset();
                in.transferFrom(slot, size);
            } else {
                in.skip(size);
            }
		}
	}

	/**
	 * Slot layout: bytes 0 to 3 are the score, 4 to 7 the multiplier, 8 to 9 levelCount and 10 to
	 * 11 waveIndex, then the hero state. slotCount relies on offset 10.
	 */
	private void saveProgress() {
		DataStream data = slotAt(difficulty, stage);
		data.reset();
		data.writeInt(levelScore);
		data.writeInt(multiplier);
		data.writeShort(levelCount);
		data.writeShort(waveIndex);
		hero.save(data);
	}

	/**
	 * Configures the level and its difficulty statics, then resumes from the saved slot when it
	 * holds a usable run and otherwise starts fresh.
	 */
	public final void startLevel(int difficulty, int index) {
		levelDef = LevelSelectScreen.instance.levels[index];
		waves = levelDef.items;
		hero = (Board) mojo.ObjectTable.get(920);
		this.difficulty = difficulty;
		this.stage = index;
        // The statics are reset on every start, so a hard run leaves no effect on the next run at
        // another difficulty.
        Enemy2.speed = 0;
        Board.baseMoves = 0;
        HomingMissile.scale = 0;
		if (this.difficulty == 2) {
            Enemy2.speed = 10;
            Board.baseMoves = 1;
            HomingMissile.scale = 2;
		}
		levelValid = false;
        DataStream data = slotAt(this.difficulty, this.stage);
		if (data.getPosition() != 0) {
			data.reset();
			levelScore = data.readInt();
			multiplier = data.readInt();
			// Same floor rule as addMultiplier: 137 restores a floor of 100, and 45 rounds to 0
			// and is raised to 10.
			nextThreshold = Math.max(10, multiplier / COUNT_STEP * COUNT_STEP);
			levelCount = data.readShort();
			waveIndex = data.readShort();
			hero.restore(data);
			// Difficulty 1 revives a saved run with no lives left at 2 lives.
			if (this.difficulty == 1 && hero.lives <= 0) {
				hero.lives = 2;
			}
			// A save is resumed only with lives left and a wave index strictly inside the wave
			// list. Index 0 restarts, and so does an index past the end, which marks a finished
			// level.
			levelValid = hero.lives > 0 && waveIndex > 0 && waveIndex < waves.length;
		}
		if (!levelValid) {
			resetGame();
		} else {
			resetLayout();
			loadNextScreen();
		}
	}

	public final void resetGame() {
		levelCount = 0;
		levelScore = 0;
		multiplier = 10;
		nextThreshold = 10;
		waveIndex = 0;
		hero.resetGame();
		hero.score = levelDef.reward;
		resetLayout();
		loadNextScreen();
	}

	/**
	 * On stage 0 before wave 2, platform flags and the device model may select one of the
	 * FadeSequence screens, which returns to this scene. Otherwise a locked level at wave 0 opens
	 * the shop first.
	 */
	private void loadNextScreen() {
        int id = -1;
		if (stage == 0 && waveIndex < 2) {
			if (!mojo.Platform.isFlagSet(3)) {
				if (mojo.Platform.isFlagSet(5)) {
					id = 208;
				}
			} else {
				id = 205;
				if (mojo.Platform.isFlagSet(16)) {
					id = 206;
				}
				if ("SHIELD".equals(mojo.Platform.getModel())) {
					id = 207;
				}
			}
		}
		if (id != -1) {
			FadeSequence next = (FadeSequence) mojo.ObjectTable.get(id);
			next.parent = this;
			next.nextScene = this;
			MainGame.instance2.switchTo(next);
		} else if (levelDef.locked && waveIndex == 0) {
			openShop();
		} else {
			MainGame.instance2.switchTo(this);
		}
	}

	/**
	 * Clears the actors, HUD labels, popups and touch zones for a new run and schedules the first
	 * spawn after 20 ticks.
	 */
	private void resetLayout() {
		this.actorsDirty = true;
		if (slots == null) {
            slots = new LinkedSlotPool(256);
			actors = new GameObject[256];
			actorList = new SpatialGrid();
		} else {
        	// Detaches every current actor from the grid and zeroes its alive before the pool is
        	// cleared, so no stale handle survives.
        	refreshActors();
            int count = actorCount;
            GameObject[] arr = actors;
        	for (int i = 0; i < count; i++) {
        		GameObject actor = arr[i];
        		actor.alive = 0;
        		actorList.remove(actor);
        	}
    		actorsDirty = true;
            slots.clear();
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
		}
		renderer = ScrollingBackground.getInstance();
		popupCount = 0;
		timerA.loadAssets();
		if (scoreLabel == null) {
			scoreLabel = mojo.TextWrapper.getFont(3).createFont();
			multiplierLabel = mojo.TextWrapper.getFont(2).createFont();
		}
		// Adding zero refreshes both labels; flawlessKills is reset afterwards.
		addPoints(0);
		addMultiplier(0);
		flawlessKills = 0;
		popupState = POPUP_DONE;
		background = mojo.CacheUtils.getImage(21);
		background.setColor(0xFFFFFF);
		viewStack.clear();
		touchId = 0;
		updateLayout();
        // The hero is re-added after the clear, so it is the first actor of every run.
        addActor(hero);
        hero.resetState();
        setState(STATE_SPAWN, 20);
	}

	/**
	 * Reads the view size and rebuilds the background mesh. It also rescales shared curve data
	 * when the size differs from the size that data was last scaled to.
	 */
	private void updateLayout() {
		screenWidth = mojo.GameView.viewWidth;
		screenHeight = mojo.GameView.viewHeight;

		renderer.rebuildMesh();

        viewStack.update(3, screenWidth - 200, screenHeight - 200, 200, 200);
        viewStack.update(2, 0, 0, screenWidth, screenHeight);

        final int baseWidth = screenBaseWidth;
        final int baseHeight = screenBaseHeight;
        // rescale game coordinates if resolution has changed
        if (baseWidth != screenWidth || baseHeight != screenHeight) {
            screenBaseWidth = screenWidth;
            screenBaseHeight = screenHeight;
            for (int id = 220; id <= 907; id++) {
                final int[] coords = ((mojo.Curve) mojo.ObjectTable.get(id)).getKeyData();
                final int pairs = coords.length / 2;
                int offset = 0;
                for (int k = 0; k < pairs; k++) {
                    // The multiply is done in long so that large coordinates times the width
                    // cannot overflow int before the division.
                    coords[offset + 0] = (int) ((long) coords[offset + 0] * screenWidth / baseWidth);
                    coords[offset + 1] = (int) ((long) coords[offset + 1] * screenHeight / baseHeight);
                    offset += 2;
                }
            }
        }
	}

	@Override
	public final void onResize(int w, int h) {
		mojo.GameView.instance.resetViewport();
		// The old size is captured before updateLayout overwrites the statics, so each actor can
		// map its position from the old size to the new one.
		int oldWidth = screenWidth;
		int oldHeight = screenHeight;
		updateLayout();
		refreshActors();
		int count = actorCount;
		for (int i = 0; i < count; i++) {
			actors[i].rescale(oldWidth, oldHeight, screenWidth, screenHeight);
		}
	}

	@Override
	public final void onUpdate() {
		// A positive hero dragState freezes the whole simulation, including tickCount, just as
		// pause does.
		if (state == STATE_PAUSED || hero.dragState > 0) {
			return;
		}
		tickCount++;
		actorList.collidePairs();
        renderer.update();
        if (popupState == POPUP_NEXT) {
            popupIndex++;
            if (popupIndex < popupTexts.length) {
                String value = TextUtil.expandTemplate(popupTexts[popupIndex], dictionary);
                String value2 = fontRes.wrapText(2 * 213, value);
                popupLabel.layoutString(value2, 16);
                popupTime = tickCount;
                popupState = POPUP_ENTRY;

                int colorIndex = popupColors[popupIndex];
            	popupSprite = mojo.CacheUtils.getImage(cacheImages[colorIndex]);
                // Throttles the popup sound to once every 20 ticks; lastPopupTime starts 100 ticks
                // back, so the first popup always plays it.
                if (tickCount - lastPopupTime > 20) {
                    lastPopupTime = tickCount;
                    OverlayUtil.openDialogAt(cacheSounds[colorIndex], 3);
                }
            } else {
                popupState = POPUP_DONE;
            }
        }
        // Expired labels go back to the pool they came from, and the survivors shift down in
        // order.
        int count = popupCount;
        int off = 0;
        for (int i = 0; i < count; i++) {
            TimedLabel label = popups[i];
            label.update();
            if (label.isFlashing()) {
                popups[off++] = label;
            } else {
                label.widget.release(label);
            }
        }
        popupCount = off;
        refreshActors();
        int actorTotal = actorCount;
        GameObject[] actorArr = actors;
        // Iterates a snapshot taken before the loop; actors added during it are first updated on
        // the next tick.
        for (int i = 0; i < actorTotal; i++) {
            GameObject actor = actorArr[i];
            if (actor.alive != 0) {
            	actor.update();
            }
        }
        // Inside this loop, continue re-dispatches the new state in the same tick, and break ends
        // the tick.
        while (true) {
            switch (state) {
                case STATE_FADEOUT: {
                    if (!fader.isDone()) {
                        return;
                    }
                    // startLevel rebuilds the run and returns the state to load, so the fade-in
                    // from 255 to 0 is added only after the actor list has been cleared.
                    startLevel(difficulty, stage);
                    hero.lives = Math.max(hero.lives, 2);
                    multiplier = 10;
                    nextThreshold = 10;
                    updateMultiplierText();
                    fader.start(255, 0, 50, true);
                    addActor(fader);
                    continue;
                }
                case STATE_SPAWN: {
                    // Past the last wave, the level is saved and reported as complete, and the
                    // scene waits for the hero's charge to end.
                    if (waveIndex >= waves.length) {
                        state = STATE_NEXTLEVEL;
                        saveProgress();
                        hero.startCharge();
                        LevelSelectScreen.instance.completeLevel(true, waveIndex, levelScore);
                        continue;
                    }
                    wave = waves[waveIndex];
                    // A wave with names first shows them as tutorial popups. popupColors comes
                    // from the wave's delays array, one color index per name.
                    if (wave.names.length != 0) {
                        hero.resetState();
                        GameScene gameScene = instance;
                        int[] colors = wave.delays;
                        String[] titles = wave.names;
                        if (gameScene.skipLabel == null) {
                        	gameScene.fontRes = BaseScreen.gameFont;
                            gameScene.popupLabel = gameScene.fontRes.createFont();
                            gameScene.skipLabel = gameScene.fontRes.createFont();
                            gameScene.skipLabel.layoutString(getLocalized("SKIP"), 0);
                            tableNames = ArrayHolder.getArrayOf(1179);
                            gameScene.popupIcons = new mojo.TextWriter[tableNames.length];
                            for (int k = 0; k < gameScene.popupIcons.length; k++) {
                                mojo.TextWriter writer = gameScene.fontRes.createFont();
                                gameScene.popupIcons[k] = writer.layoutString(tableNames[k], 0);
                            }
                            // Picks the text ids for the pause and weapons placeholders from
                            // platform flags; expandTemplate fills them into popup texts through
                            // the dictionary.
                            int s1 = 1173;
                            int s2 = 1176;
                            if (!mojo.Platform.isFlagSet(3)) {
                                if (mojo.Platform.isFlagSet(4) && !mojo.Platform.isFlagSet(5)) {
                                    s1 = 1172;
                                    s2 = 1175;
                                }
                            } else {
                                s1 = 1171;
                                s2 = 1174;
                            }
                            gameScene.dictionary.put("pause", TextHolder.getTextOf(s1));
                            gameScene.dictionary.put("weapons", TextHolder.getTextOf(s2));
                        }
                        gameScene.viewStack.add(3, screenWidth - 128, screenHeight - 128, 128, 128);
                        gameScene.viewStack.add(2, 0, 0, screenWidth, screenHeight);
                        gameScene.popupColors = colors;
                        gameScene.popupTexts = titles;
                        // Starting at -1 lets the first NEXT step advance to text 0.
                        gameScene.popupIndex = -1;
                        gameScene.popupStart = tickCount;
                        gameScene.lastPopupTime = tickCount - 100;
                        gameScene.popupState = POPUP_NEXT;

                        state = STATE_POPUPS;
                        MainGame.saveState();
                    } else {
                        enterLevel();
                    }
                    continue;
                }
                case STATE_PAUSED: {
                    break;
                }
                case STATE_POPUPS: {
                    if (popupState != POPUP_DONE) {
                        break;
                    }
                    viewStack.remove(2);
                    viewStack.remove(3);
                    enterLevel();
                    break;
                }
                // Counts stateTimer down without updating the wave, then changes state and ends
                // the tick.
                case STATE_LOAD: {
                    if (stateTimer-- > 0) {
                        return;
                    }
                    state = nextState;
                    break;
                }
                case STATE_PLAYING: {
                	// Every 90 ticks without a gain, the multiplier drops by a tenth until it
                	// reaches nextThreshold. From 137 it falls to 100 over 37 steps.
                	frameTimer--;
                	if (frameTimer <= 0) {
            			frameTimer = 90;
                    	if (multiplier > nextThreshold) {
                        	multiplier--;
                            updateMultiplierText();
						}
					}
                	wave.update();
                    // A finished wave advances the index even when auto-start begins a warp
                    // charge; otherwise the next wave spawns in the same tick.
                    if (wave.isDone() && !hero.isGameOver()) {
                        if (wave.autoStart) {
                            state = STATE_WARP;
                            hero.startCharge();
                        } else {
                            state = STATE_SPAWN;
                        }
                        waveIndex++;
                        continue;
                    }
                    break;
                }
                case STATE_NEXTLEVEL: {
                    if (!hero.isCharging()) {
                        // State 0 matches no case, so the finished scene stays idle after
                        // switching to level select.
                        state = 0;
                        MainGame.instance2.switchTo(LevelSelectScreen.instance);
                    }
                    break;
                }
                case STATE_WARP: {
                    if (!hero.isCharging()) {
                        // Warp bonus: the multiplier times 100, reduced by levelCount percent. At
                        // multiplier 15 with levelCount 30, the bonus is 1500 * 70 / 100 = 1050,
                        // and at 100 or more it is 0.
                        levelScore = levelScore + (multiplier * 1000 / 10) * Math.max(0, 100 - levelCount) / 100;
                        levelCount = 0;
                        updateScoreText();
                        openShop();
                    }
                    break;
                }
            }
            return;
        }
    }

	/**
	 * initAtlases later sees the upgrade state and schedules the next spawn when this scene is
	 * shown again.
	 */
	private void openShop() {
		state = STATE_UPGRADE;
		UpgradeMenu menu = (UpgradeMenu) mojo.ObjectTable.get(15);
		menu.parent = this;
		renderer.setSpeed(1);
		hero.resetLives();
		MainGame.instance2.switchTo(menu);
	}

	/**
	 * Saving here records the wave about to be played, so resuming later restarts that wave.
	 */
	private void enterLevel() {
		ScriptTrigger current = waves[waveIndex];
		current.start();
		state = STATE_PLAYING;
		hero.activate();
		if (current.repeat) {
			addActor(timerA);
		}
		saveProgress();
		LevelSelectScreen.instance.recordResult(waveIndex, levelScore);
	}

	public final void restartLevel() {
		multiplier = 10;
		nextThreshold = 10;
		updateMultiplierText();
		saveProgress();
	}

	/**
	 * The penalty of 100 removes the next warp bonus, resets the multiplier, adds the glow actor
	 * and reports a failed level.
	 */
	final void endGame() {
		levelCount += 100;
		restartLevel();
		addActor(timerB);
		state = STATE_GAMEOVER;
		LevelSelectScreen.instance.completeLevel(false, waveIndex, levelScore);
	}

	/**
	 * Truncating division means weight 3 at multiplier 15 adds 4, and weight 0 only refreshes the
	 * label.
	 */
	public final int addPoints(int weight) {
		// multiplier is in tenths, so weight 10 at multiplier 15 scores 15.
		int value = multiplier * weight / 10;
		levelScore += value;
		updateScoreText();
		return value;
	}

	private void updateScoreText() {
		// A zero score shows a row of seven dashes instead of a number.
		if (levelScore == 0) {
			scoreLabel.layoutString("-------", 0);
		} else {
			textBuffer.clear();
            textBuffer.appendDecimal(levelScore, '-', 7);
			scoreLabel.layoutBuffer(textBuffer, 0);
		}
	}
	
	/**
	 * Raising the multiplier to 137 sets the decay floor to 100, so decay can never undo a crossed
	 * multiple of 50.
	 */
	public final void addMultiplier(int delta) {
		multiplier += delta;
		frameTimer = 90;
		nextThreshold = Math.max(10, multiplier / COUNT_STEP * COUNT_STEP);
		updateMultiplierText();
		bestMultiplier = Math.max(bestMultiplier, multiplier);
	}

	// shows the multiplier in tenths, e.g. 15 becomes "1.5x"
	private void updateMultiplierText() {
		textBuffer.clear();
        mojo.NumberUtils.appendInt(textBuffer, multiplier);
        int len = textBuffer.length();
        // Moves the last digit after a decimal point; this assumes multiplier has at least two
        // digits, which holds while it stays at 10 or more.
        char c = textBuffer.charAt(len - 1);
        textBuffer.setLength(len - 1);
        textBuffer.appendUnchecked('.');
        textBuffer.appendUnchecked(c);
        textBuffer.appendUnchecked('x');
		multiplierLabel.layoutBuffer(textBuffer, 0);
	}

	/**
	 * Draws the background, the HUD, actors, timed labels and, last, any tutorial popup with its
	 * fades.
	 */
	@Override
	public final void onRender() {
		renderer.draw();
		scoreLabel.translate(-8, -8, 5);
		multiplierLabel.translate(screenWidth / 2, -4, 20);
        mojo.QuadSprite heart = mojo.CacheUtils.getImage(13);
        int heartWidth = heart.getWidth();
        int heartX = screenWidth - heartWidth;
        int lives = hero.lives;
        // Hearts are drawn from the right edge leftward, one per life; with 3 lives, width 40 and
        // screen width 800 they sit at x 760, 720 and 680.
        for (int i = 0; i < lives; i++) {
        	heart.translate(heartX, 0, 5);
			heartX -= heartWidth;
		}
		// While invulnerable, one extra heart left of the row blinks, shown whenever bit 3 of
		// tickCount is set, so it toggles every 8 ticks.
		if (hero.invulnerable && (tickCount & 8) != 0) {
			heart.translate(heartX, 0, 5);
		}
		if (!MainGame.shieldEnabled && hero.dragState > 0) {
			background.translate(8, screenHeight - 8, 9);
		}
		refreshActors();
		int actorTotal = actorCount;
		for (int i = 0; i < actorTotal; i++) {
			actors[i].draw();
		}
		int popupTotal = popupCount;
		for (int i = 0; i < popupTotal; i++) {
			popups[i].draw();
		}
        // The render pass drives the popup fades: ENTRY ramps alpha from 0 to 191 over 8 ticks,
        // HOLD lasts 1000000 ticks unless input starts the fade-out, and FADEOUT ramps back to 0
        // before handing NEXT to onUpdate.
        if (popupState != POPUP_DONE) {
            int alpha = 255;
            int elapsed = tickCount - popupTime;
            switch (popupState) {
                case POPUP_NEXT:
                    return;
                case POPUP_HOLD:
                    if (elapsed >= 1000000) {
                        popupTime = tickCount;
                        popupState = POPUP_FADEOUT;
                    }
                    break;
                case POPUP_ENTRY:
                    alpha = mojo.CacheUtils.lerpProgress(0, 191, elapsed, 8);
                    if (elapsed >= 8) {
                        popupTime = tickCount;
                        popupState = POPUP_HOLD;
                    }
                    break;
                case POPUP_FADEOUT:
                    alpha = mojo.CacheUtils.lerpProgress(191, 0, elapsed, 8);
                    if (elapsed >= 8) {
                        popupTime = tickCount;
                        popupState = POPUP_NEXT;
                        return;
                    }
                    break;
            }
            mojo.QuadSprite icon = mojo.CacheUtils.getImage(3);
            // The icon is drawn at twice its size (0x20000 is 2.0 in 16.16), so twice its width
            // and height is used to centre it, shifted up by 20.
            int px = (screenWidth - icon.getWidth() * 2) / 2;
            int py = (screenHeight - icon.getHeight() * 2) / 2 - 20;
            int colorIndex = popupColors[popupIndex];
            int tint = mojo.ShapeDraw.withAlpha(cacheColors[colorIndex], alpha, 0);
            batch.setScale(0x20000);
            icon.setColor(tint);
            icon.transform(px, py, 0, batch);
            int grayTint = mojo.ShapeDraw.gray(alpha);
            mojo.TextWriter iconText = popupIcons[colorIndex];
            iconText.setColor(grayTint & 0xFF000000);
            iconText.translate(px + 409, py + 81, 48);
            popupSprite.setColor(grayTint);
            popupSprite.translate(px + 190, py + 272, 48);
            popupLabel.setColor(grayTint);
            popupLabel.translate(px + 296 + 213, py + 138 + 126, 48);
            if (!MainGame.shieldEnabled) {
                skipLabel.translate(screenWidth - 8, screenHeight - 8, 10);
            }
        }
	}
	
	/**
	 * Shows a red "+amount" label, reusing a pooled label when one is free; new labels remember
	 * their pool so onUpdate can release them there.
	 */
	public final void spawnPopup(int amount, int x, int y) {
		TimedLabel label = (TimedLabel) effectPool.acquireHead();
		if (label == null) {
			label = new TimedLabel(mojo.TextWrapper.getFont(3));
			label.widget = effectPool;
		}
		textBuffer.clear();
		textBuffer.appendUnchecked('+');
        mojo.NumberUtils.appendInt(textBuffer, amount);
        label.setLabel(textBuffer, 0xFF0000, x, y, 20);
        queuePopup(label);
	}

	public final void spawnText(String text, int x, int y) {
		TimedLabel label = (TimedLabel) popupPool.acquireHead();
		if (label == null) {
			label = new TimedLabel(BaseScreen.gameFont);
			label.widget = popupPool;
		}
		textBuffer.clear();
		textBuffer.appendObject(text);
		label.setLabel(textBuffer, 0xFFFFFF, x, y, 30);
		queuePopup(label);
	}

	/**
	 * When eight labels are already showing, the new label is neither started nor shown.
	 */
	private void queuePopup(TimedLabel label) {
		if (popupCount != MAX_POPUPS) {
			label.start();
			popups[popupCount++] = label;
		}
	}

	/**
	 * Saves the current state for initBase64Tables to restore, and does nothing if already paused.
	 */
	public final void openPauseMenu() {
		if (state != STATE_PAUSED) {
			previousState = state;
			state = STATE_PAUSED;
			mojo.GameView.instance.onHide();
			MainGame.instance2.pushScreen(MainMenuScreen.instance);
		}
	}

	/**
	 * Adds the bottom-left 200-pixel zone that onPointerDown maps to the pause menu.
	 */
	public final void showHud() {
		this.viewStack.add(1, 0, screenHeight - 200, 200, 200);
	}

	public final void hideHud() {
        this.viewStack.remove(1);
	}

	public static void setDefaultSize() {
		screenBaseWidth = 1024;
		screenBaseHeight = 768;
	}

	/**
	 * Returns the wave index saved at offset 10 of the slot, or 0 when fewer than 12 bytes are
	 * stored. The position is put back at the end so the stored size stays intact.
	 */
	public static int slotCount(int col, int row) {
        DataStream data = slotAt(col, row);
        int length = data.getPosition();
        int count;
		if (length < 12) {
            count = 0;
		} else {
            data.setPosition(10);
            count = data.readShort();
            data.setPosition(length);
		}
		return count;
	}
}
