/*
 * Spawns enemies from entries of seven shorts each: origin x and y, curve id, enemy count, start
 * tick, spawn interval and prototype id. Each entry may also have a pattern of per-enemy offsets.
 * start rescales positions from the design size to the view and resets counters. Each update that
 * is not held back by armDelay advances its own tick, spawns the enemies due for each entry and
 * samples the next point from rng. onHit counts hits, grants a flawless bonus, and removes the
 * spawner once the hits reach the total.
 */
package net.brinevio.radiant.lite;

import mojo.ObjectTable;
import mojo.Curve;
import mojo.DataReader;
import mojo.GameView;

// scripted enemy wave spawner
public final class WaveSpawner extends GameObject {

	private int[] spawnCounts;
	private int[] hitCounts;
	int nextX, nextY;
	private Curve rng;
	private short[] entries;
	private short[][] patterns;
	private int totalCount, designWidth, designHeight;
	
	@Override
	public final void read(DataReader stream) {
		rng = (Curve)stream.readObject();
		final int count = stream.readShort();
		entries = new short[count * 7];
		patterns = new short[count][];
		int i;
		for (i = 0; i < count; ++i) {
			stream.readShorts(entries, i * 7, 7);
			patterns[i] = stream.readShortArray();
		}
		totalCount = 0;
		// The sum of all entry counts is the total that onHit and getProgress compare against.
		for (i = 0; i < count; ++i) totalCount += entries[i * 7 + 3];
		// Positions are authored for 480 by 320. start rescales them when the view differs.
		designWidth = 480;
		designHeight = 320;
	}
	
	@Override
	public final void rescale(final int prevWidth, final int prevHeight, final int newWidth, final int newHeight) {
		// Scaling is done in place with integer maths, so designWidth and designHeight must track
		// the current scale. For example, x 240 goes from 480 to 960 wide as 480.
		for (int i = 0, count = entries.length / 7 * 7, j, len; i < count; i += 7) {
			entries[i + 0] = (short)(entries[i + 0] * newWidth / prevWidth);
			entries[i + 1] = (short)(entries[i + 1] * newHeight / prevHeight);
			final short[] p = patterns[i / 7];
			for (j = 0, len = p.length / 2; j < len; ++j) {
				p[j * 2 + 0] = (short)(p[j * 2 + 0] * newWidth / prevWidth);
				p[j * 2 + 1] = (short)(p[j * 2 + 1] * newHeight / prevHeight);
			}
		}
		designWidth = newWidth;
		designHeight = newHeight;
	}

	private int tickCount, pointCursor, nextSpawnTime, eventCount;
	private int phase; // 0 - generating, 1 - finished
	
	@Override
	public final void start() {
		super.start();
		int i, count;
		if (designWidth != GameView.viewWidth || designHeight != GameView.viewHeight) {
			rescale(designWidth, designHeight, GameView.viewWidth, GameView.viewHeight);
		}
		nextY = tickCount = pointCursor = nextSpawnTime = eventCount = 0;
		// The counter arrays are allocated on the first start and only zeroed on later starts.
		if (spawnCounts == null) {
			count = entries.length / 7;
			spawnCounts = new int[count];
			hitCounts = new int[count];
		}
		for (i = 0, count = spawnCounts.length; i < count; ++i) {
			spawnCounts[i] = hitCounts[i] = 0;
		}
		phase = 0;
	}
	
	private static final int[] point = new int[2];
	
	@Override
	public final void update() {
		// armDelay pushes nextSpawnTime 240 ticks ahead. That pauses both phases, and the
		// spawner's own tickCount stops with them.
		if (GameScene.tickCount >= nextSpawnTime) switch (phase) {
		case 0: // generating
			tickCount++;
			// count the entries that have spawned all of their enemies
			int finishedCount = 0;
			for (int i = 0, count = entries.length / 7; i < count; i++) {
				int p = i * 7;
				int currentCount = spawnCounts[i];
				if (entries[p+3] == currentCount) {
					finishedCount++; continue;
				}
				if (tickCount < entries[p+4]) continue;

				int frequency = Math.max(1, entries[p+5]);

				// The number due so far is capped at the entry count. For example, start tick 10,
				// interval 4 and tickCount 19 give (19 - 10) / 4 + 1 = 3. The interval is clamped
				// to 1 so it never divides by zero.
				int maxCount = Math.min(entries[p+3], (tickCount - entries[p+4]) / frequency + 1);
				// spawn new enemies
				spawnCounts[i] = maxCount;
				int originX = entries[p+0] << 16;
				int originY = entries[p+1] << 16;
				Curve curve = (Curve)ObjectTable.get(entries[p+2]);
				GameObject proto = (GameObject)ObjectTable.get(entries[p+6]);
				final short[] pattern = patterns[i]; // optional spawn pattern
				if (pattern.length == 0) {
					for (; currentCount < maxCount; ++currentCount) {
						Enemy2 enemy = (Enemy2)proto.obtain();
						enemy.spawn(this, 0, 0, originX, originY, curve);
						enemy.entryIndex = i;
						GameScene.instance.addActor(enemy);
					}
				} else {
					// The first pair is a base offset. Enemy n adds the shorts at 2n + 2 and 2n +
					// 3, so a pattern needs 2 + 2 × count shorts.
					int baseX = pattern[0], baseY = pattern[1];
					for (; currentCount < maxCount; ++currentCount) {
						int offsetX = (pattern[currentCount * 2 + 2] + baseX) << 16;
						int offsetY = (pattern[currentCount * 2 + 3] + baseY) << 16;
						Enemy2 enemy = (Enemy2)proto.obtain();
						enemy.spawn(this, offsetX, offsetY, originX, originY, curve);
						enemy.entryIndex = i;
						GameScene.instance.addActor(enemy);
					}
				}
			}
			// Phase turns 1 only on a tick in which every entry had already spawned its full
			// count.
			if (finishedCount == entries.length / 7) {
				phase = 1; // stop generating
			}
			pickNext();
			break;
			
		case 1:
			pickNext();
			break;
		}
	}

	private void pickNext()
	{
		// The cursor steps 33 points along the curve, wrapping at its length. With length 100 it
		// visits 33, 66, 99, then 32.
		pointCursor += 33;
		int pointCount = rng.getLength();
		int index = pointCursor % pointCount;
		rng.sampleInto(index, point);
		nextX = point[0];
		nextY = point[1];
	}
	
	public final void armDelay() {
		nextSpawnTime = GameScene.tickCount + 240;
	}
	
	public final void onHit(Enemy2 enemy) {
		eventCount += 1;
		int enemyIndex = enemy.entryIndex;
		int totalCount = entries[enemyIndex * 7 + 3];
		int hitCount = ++hitCounts[enemyIndex];
		// The bonus is given only on the entry's last hit, while the hero is vulnerable, the enemy
		// unaware and still on its entry path.
		if (!GameScene.instance.hero.invulnerable && !enemy.aware && enemy.phase == 1 && hitCount == totalCount) {
			int px = enemy.x >> 16, py = enemy.y >> 16;
			// reward flawless kill
			int delta = 5 * totalCount * enemy.points;
			delta = GameScene.instance.addPoints(delta);
			GameScene.instance.spawnText(getLocalized("FLAWLESS"), px + 5, py - 30);
			GameScene.instance.spawnPopup(delta, px, py);
			GameScene.flawlessKills++;
		}
		// The spawner removes itself once the hits reach the total count, which means spawning has
		// ended (phase turns 1 only on the tick after the last spawn).
		if (eventCount >= this.totalCount) {
			GameScene.instance.removeActor(this);
			GameScene.wave.onObjectFinished(this);
		}
	}
	
	public final int getTotal() { return totalCount; }
	/**
	 * Returns the remaining share in 16.16: 65536 before any hit and 0 when done. For example, 4
	 * of 10 hits gives 39321.
	 */
	public final int getProgress() { return 65536 * (totalCount - eventCount) / totalCount; }
}
