/*
 * Models the player ship. It loads weapon slots and their levels from data, turns key, press and
 * drag input into horizontal motion, moves and fires each update, and reacts to collisions and
 * pickups. Input handlers set inputFlags, updateSpeed turns those flags into targetOffset and
 * clampLimit, and update() folds them into offset and then posX while the ship is playing.
 * Collisions pass through notifyListeners into onHit or applyBonus, which change health, lives,
 * power, score and slot levels. A radial slot menu (startSelect, onKey or onDrag, launchSlot)
 * switches the active spawner, and read() must run before start(), which uses the hero that read()
 * creates.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.DataReader;
import mojo.FixedMath;
import mojo.ObjectTable;
import mojo.ShapeDraw;
import mojo.Sprite;

/**
 * Player ship. Positions are 16.16 fixed point: posX runs from 0 to maxPos and posY starts 8
 * pixels above the screen bottom. shipState is 0 when reset, 1 when playing, 3 when the game is over
 * and 4 during the charge sequence.
 */
final public class Board extends SpriteAnimation {

	/**
	 * Companion drone added as an actor by bonus 3; update copies the ship position into it every
	 * tick.
	 */
	private Hero hero;
	/**
	 * Spawner for the current level of the selected slot; update fires it every tick while firing
	 * is set, so it must be non-null then.
	 */
	private Spawner activeSpawner;

	private int shipState;
	/**
	 * One row per slot, indexed by level; slotLevels[i] picks the entry in row i, and -1 there
	 * means slot i is still locked.
	 */
	private Spawner[][] spawners;
	int lives;
	
	int posX, posY;
	/**
	 * Horizontal speed per tick in 16.16, added to posX each playing tick and kept within plus or
	 * minus power*2 pixels.
	 */
	private int offset;
	/**
	 * Added to offset every tick; set by updateSpeed from the held direction keys.
	 */
	private int targetOffset;
	private int inputFlags;
	/**
	 * Most that offset may move back toward zero per tick: 2 pixels when no direction is held, 0
	 * while steering, about 0.02 pixels after a kick.
	 */
	private int clampLimit;
	
	private int health, maxHealth;
	private int power;
	private int progress;
	int score;
	private int startMoves;
	
	/**
	 * Tick count when invulnerability began; update ends it 100 ticks later.
	 */
	private int lastTick;
	boolean invulnerable;
	
	private int[] slotIcons;
	private int[] slotLevels;
	/**
	 * Icon centres in screen pixels as x,y pairs, filled by startSelect and read by draw, onDrag
	 * and launchSlot.
	 */
	private int[] slotPositions;
	private int selected;
	private int focusSlot;
	
	boolean firing, busy;
	/**
	 * 0 while the slot menu is closed; startSelect sets 1, each drag that stays near the ship adds
	 * one, and the menu closes once it passes 2.
	 */
	int dragState;

	/**
	 * Stage of the charge sequence, 1 to 3 while it runs and 0 otherwise; phaseTimer counts ticks
	 * within it.
	 */
	private int phase, phaseTimer;
	private CellCursor animator;
	
	private int maxPos;
	/**
	 * Ticks left during which draw() calls renderFrame instead of the normal draw, set after a
	 * non-fatal hit.
	 */
	private int hitCooldown;
	
	/**
	 * ObjectTable ids of the Marker for each slot, used by launchSlot for the popup level.
	 */
	private static final int[] slotIds = {17,16,19,18,20,21};

	/**
	 * Added to startMoves when a saved game is restored.
	 */
	static int baseMoves; 
	
	/**
	 * Reads the base sprite id, startMoves, maxHealth and slot count, then for each slot an icon
	 * id, a spawner count and that many spawner records; every slot starts locked at level -1.
	 */
	@Override
	public final void read(DataReader reader) {

		Sprite base = Sprite.getSprite(reader.readShort());
		startMoves = reader.readShort();
		maxHealth = reader.readShort();
				
		int nLevels = reader.readShort();
		slotIcons = new int[nLevels];
		slotLevels = new int[nLevels];
		spawners = new Spawner[nLevels][];
		
		for (int i = 0; i < nLevels; i++) {
			slotIcons[i] = reader.readShort();
			Spawner[] row = new Spawner[reader.readShort()];
			for (int k = 0; k < row.length; k++) {
				Spawner frame = new Spawner();
				frame.read(reader);
				row[k] = frame;
			} 
			spawners[i] = row;
			slotLevels[i] = -1;
		}
		setFrames(base);
		
		hero = new Hero();
	}
	
	/**
	 * Writes lives, health (low 7 bits), power, progress, score, selected slot and slot levels, in
	 * the order restore reads them back.
	 */
	final public void save(DataStream map) { 
		map.writeByte(lives);
		map.writeByte(health & 127);
		map.writeByte(power);
		map.writeShort(progress);
		map.writeInt(score);
		map.writeByte(selected);
		map.writeIntArray(slotLevels);
	}
	
	/**
	 * Reads every field in save's order; the health, progress and power read here are then
	 * overwritten with fresh values, so lives, score, slot levels and the selection are what carry
	 * over.
	 */
	final public void restore(DataStream data) {
		
		lives = data.readByte();
		health = data.readByte();
		power = data.readByte();
		progress = data.readShort();
		score = data.readInt();
		int sel = data.readByte();
		
		int[] levels = data.readIntArray();
		// Copies only as many levels as both arrays hold and caps each at the last level of its
		// row; a stored -1 stays -1.
		for (int i = 0, n = Math.min(levels.length, slotLevels.length); i < n; i++) {
			slotLevels[i] = Math.min(levels[i], spawners[i].length-1);
		}
		health = maxHealth;
		progress = 0;
		power = baseMoves + startMoves;
		// With activeSpawner cleared, selectSlot always installs and resets the spawner, even when
		// it is unchanged.
		activeSpawner = null;
		
		selectSlot(sel);
	}
	
	final public boolean isGameOver() {
		return shipState == 3;
	}
	
	@Override
	final public void rescale(int width, int viewHeight, int newWidth, int newViewHeight) {
		posX = (int) ((long) posX * newWidth / width);
		posY = (int) ((long) posY * newViewHeight / viewHeight);
		maxPos = FixedMath.toFixed(GameScene.screenWidth);
		posX = Math.min(posX, maxPos);
	}
	
	final public void resetGame() {
		lives = 3;
		health = maxHealth;
		power = startMoves;
		progress = 0;
		score = 250;
		for (int i = 0; i < spawners.length; i++) {
			slotLevels[i] = -1;
		}
		activeSpawner = null;
		// Raises slot 0 from -1 to level 0 and selects it, so a new game starts with the first
		// weapon.
		advanceSlot(0);
	}
	
	@Override
	public final void start() {
		super.start();

		setCollisionFlags(1, 108);
		loadSet(0);
		
		maxPos = FixedMath.toFixed(GameScene.screenWidth);
		posX = maxPos / 2;
		posY = (GameScene.screenHeight-8)<<16;
		state.setTranslation(posX, posY);
		
		firing = invulnerable = false;
		
		lastTick = GameScene.tickCount;
		hitCooldown = 0;
		
		hero.posX = posX;
		hero.posY = posY;
		
		// resetState zeroes motion and sets state 0; activate then switches to playing.
		resetState();
		activate();
	}
	
	/**
	 * With the menu open, keys 4, 5 and 14 move focus to the previous unlocked slot and 3, 6 and
	 * 15 to the next, staying put if there is none; 7 closes the menu and launches the focused
	 * slot. With it closed, keys 7, 10 and 11 (mask 0xc80) open the menu, inputs with bit 16 set
	 * are ignored, and any other key sets its bit in inputFlags.
	 */
	public final void onKey(int input) {
		if (dragState != 0) {
			int free = focusSlot, n = slotIcons.length;
			switch (input) {
			case 4:
			case 5:
			case 14:
				// previous slot that has a level
				for (int i = free-1; i >= 0; i--) {
					if (slotLevels[i] != -1) {
						free = i; 
						break;
					}
				}
				focusSlot = free;
				break;
			case 3:
			case 6:
			case 15:
				// next slot that has a level
				for (int i = free+1; i < n; i++) {
					if (slotLevels[i] != -1) {
						free = i; 
						break;
					}
				}
				focusSlot = free;
				break;
			case 7:
				cancelSelect();
				launchSlot(free);
				break;
			}
		} else {
		
			if (((1 << input) & 0xc80) != 0) {
				startSelect();
			} else {
				if ((input & 0x10000) != 0)
					return;
				inputFlags |= 1<<input;
				updateSpeed();
			}
		}
	}
	
	public final void onKeyReleased(int input) {
		if ((input & 0x10000) != 0)
			return;
		inputFlags &=~(1<<input);
		updateSpeed();
	}

	/**
	 * Holding both directions cancels to zero. With power 3 and only left held, targetOffset is
	 * -393216 (minus 6 pixels per tick each tick) and clampLimit is 0, so nothing damps it.
	 */
	private void updateSpeed() {
		
		int move = 0;
		// left and right key bits
		if ((inputFlags & 0x4020) != 0)
			move -= 131072 * power;
		if ((inputFlags & 0x8040) != 0)
			move += 131072 * power;
		
		targetOffset = move;
		clampLimit = move == 0 ? 131072 : 0;
	}
	 	
	/**
	 * Each kick changes offset by at most 2 pixels, and offset stays within plus or minus power*2
	 * pixels; clearing targetOffset and using a tiny clampLimit lets the kick fade slowly.
	 */
	public final void applyKick(int distance) {
		final int max = power * 2 << 16;
		int delta = CacheUtils.clamp(power * FixedMath.mul(65536*10, distance), -131072, 131072);
		offset = CacheUtils.clamp(offset + delta, -max, max);
		clampLimit = (int) (0.02f * 65536);
		targetOffset = 0;
	}

	/**
	 * A touch inside the ship's near box opens the slot menu; anywhere else, the half of the
	 * screen chooses the direction.
	 */
	public final void onPress(int x, int y) {
		if (dragState > 0)
			return;
		if (isNear(x, y))
			startSelect();
		else setPointerZone(x);
	}
	
	public final void onHold(int x, int y) {
		if (dragState > 0)
			return;
		setPointerZone(x);
	}
	
	/**
	 * With the menu open, dragging out of the near box closes it and launches the first slot whose
	 * 96 by 96 box around its icon holds the point; drags inside the box raise dragState, so the
	 * second one closes the menu. With it closed, any drag stops movement.
	 */
	public final void onDrag(int x, int y) {
		if (dragState > 0) {
			if (!isNear(x, y)) {
				cancelSelect();
				for (int i = 0, n = slotIcons.length; i < n; i++) {
					int x1 = slotPositions[i*2+0] - 48;
					int y1 = slotPositions[i*2+1] - 48;
					if (OverlayUtil.hitTest(x, y, x1, y1, 96, 96)) {
						launchSlot(i);
						break;
					}
				}
			} else {
				dragState++;
				if (dragState > 2)
					cancelSelect();
			}
		} else {
			inputFlags = 0;
			updateSpeed();
		}
	}
	
	/**
	 * True within 50 pixels across and 90 pixels up or down of the ship centre.
	 */
	private boolean isNear(int x, int y) {
		int dx = x - (posX>>16);
		int dy = y - (posY>>16);
		return Math.abs(dx) < 50 && Math.abs(dy) < 90;
	}

	private void setPointerZone(int x) {
		if (x > GameScene.screenWidth >> 1)
			inputFlags = 64;
		else inputFlags = 32;
		updateSpeed();
	}

	@Override
	public final void update() {
		// Taken from offset before this tick's move: 2 for right, 1 for left, 0 for still; it
		// picks the animation set.
		int dir = offset > 0 ? 2 : offset < 0 ? 1 : 0;
		switch (shipState) {
			case 1: {
				int max = power * 2 << 16;
		    	offset = CacheUtils.clamp(offset + targetOffset, -max, max);
				// Pulls offset back toward zero by at most clampLimit. With no key held and offset
				// at 1.5 pixels, delta is -1.5 pixels and the ship stops in one tick.
				int delta = CacheUtils.clamp(-offset, -clampLimit, clampLimit);
				offset += delta;
				posX = CacheUtils.clamp(posX + offset, 0, maxPos);
				if (firing)
					activeSpawner.emit(posX, posY, 16);
				selectSet(dir);
				break;
			}
			case 3: {
				
				// While the game-over animation is still running, this waits. Once it ends, the
				// ship removes itself and ends the game.
				if (!isPlaying()) {
					GameScene.instance.removeActor(this);
					GameScene.instance.endGame();
					return;
				}
				break;
			}
			case 4: {
				// Phase 1 rises 2 pixels per tick for 61 ticks, phase 2 waits for the animator's
				// second clip to end, and phase 3 rises 14 pixels per tick until the ship is over
				// 50 pixels above the top, then play resumes.
				phaseTimer++;
				animator.advance();
				switch (phase) {
					case 1: {
						posY -= 131072;
						if (phaseTimer > 60) {
							phase = 2;
							animator.start(1);
						}
						break;
					}
					case 2: {
						if (!animator.hasNext()) {
							phase = 3;
							animator.start(2);
							ScrollingBackground.getInstance().setSpeed(6);
						}
						break;
					}
					case 3: {
						posY -= 917504;
						if (posY < -3276800) {
							shipState = 1;
							phase = 0;
							hero.offsetX = -1;	
						}
						break;
					}
				}
				break;
			}
		}
		hero.posY = posY;
		hero.posX = posX;
		
		state.setTranslation(posX, posY);
		
		offsetX = -1;
		// While invulnerable, offsetX takes a gray level that pulses with a sine of the ticks
		// since the hit; otherwise it is -1. A negative tick difference also ends invulnerability.
		if (invulnerable) {
			int dt = (GameScene.tickCount - lastTick);
			invulnerable = dt >= 0 && dt < 100;
			if (invulnerable) {
				final int period = 411776;
				offsetX = ShapeDraw.gray(255-(FixedMath.sin((dt * period)/25 - period/4) / 2 + 65536 / 2)*128/65536);
			}
		}
		
		super.update();
	}

	@Override
	public final void notifyListeners(int msg, Object data) {

		// Message 1 carries the other object of a collision.
		if (msg == 1) {
			GameObject other = (GameObject) data;
			// The low 16 bits of collisionFlags hold the collision group. The first matching bit wins,
			// so the order of these checks sets priority.
			int group = other.collisionFlags & 0xFFFF;
			if ((group & 0x40) != 0) {
				Marker marker = (Marker) other;
				// The popup appears 108 pixels above the ship.
				GameScene.instance.spawnPopup(marker.level, posX>>16, (posY>>16)-108);
				applyBonus(marker.getType());
				marker.explode();	
			} else
			if ((group & 2) != 0) {
				Enemy2 enemy = (Enemy2) other;
				// A tenth of maxHealth, so 100 gives 10 damage, and the enemy takes the same
				// amount.
				int damage = maxHealth / 10;
				onHit(damage);
				enemy.takeDamage(damage);
			} else 
			if ((group & 4) != 0) {
				Enemy enemy = (Enemy) other;
				int damage = maxHealth / 10;
				onHit(damage);
				enemy.takeDamage(damage);
				enemy.die();
			} else
			if ((group & 0x20) != 0) {
				HomingMissile missile = (HomingMissile) other;
				onHit(missile.damage);
				missile.destroy(health>0);
			} else 
			if ((group & 8) != 0) {
				Asteroid asteroid = (Asteroid) other;
				onHit(asteroid.reward);
				asteroid.explode();
			}
		}
		super.notifyListeners(msg, data);
	}
	
	/**
	 * Hits while invulnerable change nothing. A life is lost when health reaches zero, or on any
	 * hit at difficulty 2; the last life ends the game, and otherwise health refills, 100 ticks of
	 * invulnerability start and the level restarts. A non-fatal hit only flashes the ship for 3
	 * ticks.
	 */
	private void onHit(int damage) {
		if (!invulnerable) {
			health -= damage;
			if (health <= 0 || GameScene.instance.difficulty == 2) {
				lives--;
				if (lives <= 0) {
					shipState = 3;
					if (hero.isActive())
						GameScene.instance.removeActor(hero);
					loadSet(3);
					OverlayUtil.openDialog(962);
					OverlayUtil.playSfx(500);
				} else {
					health = maxHealth;
					invulnerable = true;
					lastTick = GameScene.tickCount;
					OverlayUtil.openDialog(966);
					GameScene.instance.restartLevel();
					OverlayUtil.playSfx(300);
				}
			} else {
				OverlayUtil.playSfx(100);
				hitCooldown = 3;
			}
		}
	}

	/**
	 * slotLevels[index] must be at least 0. The spawner is reset only when it changes, so picking
	 * the same level again keeps its firing timing.
	 */
	private void selectSlot(int index) {
		Spawner frame = spawners[index][slotLevels[index]];
		if (activeSpawner != frame) {
			selected = index;
			activeSpawner = frame;
			activeSpawner.reset();
		}
	}

	/**
	 * Raises the level by one but never past the last: -1 becomes 0, unlocking the slot, while a
	 * slot at its top level stays put.
	 */
	private void advanceSlot(int index) {
		Spawner[] frames = spawners[index];
		int level = Math.min(slotLevels[index] + 1, frames.length-1);
		slotLevels[index] = level;
		selectSlot(index);
	}
	
	private boolean canAdvance(int index) {
		Spawner[] frames = spawners[index];
		return slotLevels[index] < frames.length-1;
	}

	public final void resetLives() {
		health = maxHealth;
	}

	/**
	 * Bonus ids: 3 shield drone, 8 destroy all, 9 freeze, 2 power, 1 progress, 7 extra life, 10 to
	 * 15 upgrade slots 0 to 5, and 4 to 6 points.
	 */
	final void applyBonus(int id) {
		
		switch (id) {
		case 3: {
			// A third over maxHealth, so 90 gives the drone 120 energy.
			hero.energy = maxHealth + maxHealth/3;
			if (!hero.isActive())
				GameScene.instance.addActor(hero);
			break;
		}
		case 8: {
			busy = true;
			int n = 0;
			int count = GameScene.instance.actorCount();
			GameObject[] actors = GameScene.instance.actors();
			for (int i = 0; i < count; i++) {
				GameObject other = actors[i];
				if (other instanceof Enemy2) {
					n++;
					((Enemy2) other).die();
				} else if (other instanceof Asteroid) {
					n++;
					((Asteroid) other).explode();
				}
			}
			if (n > 0)
				OverlayUtil.playSfx(Math.min(500, n*100));
			busy = false;
			GameScene.bestBombKills = Math.max(n, GameScene.bestBombKills);
			break;		
		}
		case 9: {
			int count = GameScene.instance.actorCount();
			GameObject[] actors = GameScene.instance.actors();
			for (int i = 0; i < count; i++) {
				GameObject other = actors[i];
				if (other instanceof Enemy2) {
					((Enemy2) other).pause();
				} else
				if (other instanceof WaveSpawner) {
					((WaveSpawner) other).armDelay();
				}
			}
			break;
		}
		case 2: {
			power = Math.min(6, power + 1);
			// 0xc060 covers both direction key pairs; speed is refreshed only if one is held.
			if ((inputFlags & 0xc060) != 0) {
				updateSpeed();
			}
			break;
		}
		case 1: {
			progress++;
			activeSpawner.reset();
			break;
		}
		case 7:
			lives = Math.min(5, lives + 1);
			health = maxHealth;
			break;
		case 10: advanceSlot(0);  break;
		case 11: advanceSlot(1);  break;
		case 12: advanceSlot(2);  break;
		case 13: advanceSlot(3);  break;
		case 14: advanceSlot(4);  break;
		case 15: advanceSlot(5);  break;
		case 4: score += 25; break;
		case 5: score += 50; break;
		case 6: score += 100; break;
		}
	}

	/**
	 * Marker coords hold one value per level: none gives 0, one gives a fixed value, otherwise the
	 * entry at lives or at slot level plus one is used, capped at the last. A slot at level 1 with
	 * three values gives values[2]; other types use values[0].
	 */
	public final int getValue(Marker owner) {
		short[] values = owner.coords;
		if (values.length == 0)
			return 0;
		if (values.length == 1) 
			return values[0];
		int level = 0;
		switch (owner.getType()) {
			case 7: level = lives; break;
			case 10: level = slotLevels[0]+1;  break;
			case 11: level = slotLevels[1]+1;  break;
			case 12: level = slotLevels[2]+1;  break;
			case 13: level = slotLevels[3]+1;  break;
			case 14: level = slotLevels[4]+1;  break;
			case 15: level = slotLevels[5]+1;  break;
		}
		return values[Math.min(level, values.length-1)];
	}
	
	/**
	 * Types not listed, which include the point, destroy-all and freeze bonuses, report false.
	 */
	public final boolean isAvailable(Marker owner) {
		switch (owner.getType()) {
			case 3:
				return true;
			case 7:
				return lives < 5;
			case 2:
				return power < 6;
			case 1:
				return progress < activeSpawner.getMaxProgress();
			case 10: return canAdvance(0);  
			case 11: return canAdvance(1); 
			case 12: return canAdvance(2); 
			case 13: return canAdvance(3); 
			case 14: return canAdvance(4); 
			case 15: return canAdvance(5); 
			default: return false;
		}
	}

	// level in the low 16 bits, number of levels in the high bits
	public final int getSlotInfo(Marker owner) {
		// Slot 0 at level 1 of 3 returns 2 | 3<<16; other marker types return -1.
		int level = -1, max = -1;
		switch (owner.getType()) {
			case 10:
				level = slotLevels[0]+1;
				max = spawners[0].length;
				break;
			case 11:
				level = slotLevels[1]+1;
				max = spawners[1].length;
				break;
			case 12:
				level = slotLevels[2]+1;
				max = spawners[2].length;
				break;
			case 13:
				level = slotLevels[3]+1;
				max = spawners[3].length;
				break;
			case 14:
				level = slotLevels[4]+1;
				max = spawners[4].length;
				break;
			case 15:
				level = slotLevels[5]+1;
				max = spawners[5].length;
				break;
		}
		return level | max << 16;
	}

	/**
	 * Stops all motion, closes the menu and returns to the reset state without changing health or
	 * slots.
	 */
	public final void resetState() {
		shipState = 0;		
		inputFlags = 0;
		offset = targetOffset = clampLimit = 0;
		firing = false;

		posY = (GameScene.screenHeight-8)<<16;
		
		loadSet(0);
		dragState = 0;
	}
	
	public final void activate() {
		shipState = 1;
		dragState = 0;
	}

	public final void clearInput() {
		inputFlags = 0;
		offset = targetOffset = clampLimit = 0;
	}

	public final boolean isCharging() {
		return shipState == 4;
	}

	/**
	 * resetState runs first because it sets state 0; the charge state and phase are set after it.
	 * The animator is created on first use.
	 */
	public final void startCharge() {
		
		resetState();
		
		hero.offsetX = 0;
		
		shipState = 4;
		phase = 1;
		phaseTimer = 0;
		if (animator == null)
			animator = new CellCursor(Sprite.getSprite(36));
		animator.start(0);
		
		OverlayUtil.openDialog(963);
		ScrollingBackground.getInstance().setSpeed(3);
	}
	
	@Override
	public final void draw() {
		
		if (dragState > 0) {
			int last = slotIcons.length;
			for (int i = 0; i < last; i++) {
				int x = slotPositions[i*2+0];
				int y = slotPositions[i*2+1];
				int frame = slotIcons[i];
				// Locked slots are drawn with sprite 1 instead of their icon.
				if (slotLevels[i] == -1)
					frame = 1;
				// The focused icon is drawn only when MainGame.frameCount bit 8 is set, which makes it
				// blink.
				if (i != focusSlot || (MainGame.frameCount & 8) != 0) {
					Sprite sprite = Sprite.getSprite(frame);
					sprite.setCurrentFrame(0);
					sprite.translate(x, y);
				}
			}
		}
		if (hitCooldown > 0) {
			// The cooldown counts down once per draw, not per update.
			hitCooldown--;
			renderFrame();
		} else {
			if (phase != 0) {
				animator.sheet.draw(state);
			}
			super.draw();
		}
	}
	
	// lays the slot icons out on an arc around the ship
	private void startSelect() {
		// Divides the angle FixedMath.fullTurn returns for 11796480 into n+1 steps, so the n icons
		// sit strictly inside the arc, 160 pixels from the ship; focus starts on the selected
		// slot.
		int n = slotIcons.length;
		if (slotPositions == null)
			slotPositions = new int[n*3];
		int radius = 160;
		int x = posX >> 16;
		int y = posY >> 16;

		int delta = FixedMath.fullTurn(11796480) / (n+1);
		
		int angle = delta;
		for (int i = 0; i < n; i++) {

			final int cx = FixedMath.cos(angle) * radius;
			final int cy = FixedMath.sin(angle) * radius;
			slotPositions[i*2+0] = x - (cx>>16);
			slotPositions[i*2+1] = y - (cy>>16);
			angle += delta;
		}
		dragState = 1;
		focusSlot = selected;
		GameScene.instance.showHud();
	}

	public final void cancelSelect() {
		dragState = 0;
		inputFlags = 0;
		updateSpeed();
		GameScene.instance.hideHud();
	}
	
	/**
	 * Locked slots are ignored; otherwise an effect from ObjectTable entry 0 is spawned at the
	 * icon and the slot becomes active.
	 */
	private void launchSlot(int i) {
		if (slotLevels[i] == -1)
			return;
		int sx = slotPositions[i*2+0];
		int sy = slotPositions[i*2+1];
		SpriteAnimation effect = (SpriteAnimation) ((GameObject) ObjectTable.get(0)).obtain();
		effect.setTranslation(sx << 16, sy << 16);
		GameScene.instance.addActor(effect);
		Marker marker = (Marker) ObjectTable.get(slotIds[i]);
		GameScene.instance.spawnPopup(marker.level, posX>>16, (posY>>16)-108);
		OverlayUtil.openDialog(929);
		selectSlot(i);	
	}

	/**
	 * Each slot adds its level plus one, so locked slots add nothing: levels {1, -1, 0} give 3.
	 */
	public final int totalLevels() {
		int total = 0;
		for (int i = 0; i < slotLevels.length; i++) {
			total += slotLevels[i] + 1;
		}
		return total;
	}
}
