/*
 * Runs a scripted list of steps. Each step spawns asteroids from its weighted picker at a fixed
 * tick interval and chance until its wait time has passed, then the next step begins. start must
 * run before update. After the last step the walker removes itself from the scene and reports to
 * the wave.
 */
package net.brinevio.radiant.lite;

import mojo.ObjectTable;
import mojo.CacheUtils;
import mojo.DataReader;

// scripted timed spawner
public final class PathWalker extends GameObject {

	private int dropChance;
	private short[] steps;
	
	@Override
	public final void read(DataReader stream) {
		dropChance = stream.readShort();
		// Each step has 5 shorts: base speed, wait time, spawn interval, spawn chance and
		// picker asset.
		int steps = stream.readShort() * 5;
		this.steps = new short[steps];
		stream.readShorts(this.steps, 0, this.steps.length);
	}
	
	private int lastTime, timer;
	private int index;
	
	@Override
	public final void start() {
		super.start();
		lastTime = GameScene.tickCount;
		index = 0;
		// Starting the timer at the first interval means the first update goes over it and tries a
		// spawn at once.
		timer = steps[index * 5 + 2];
		GameScene.asteroidKills = 0;
	}
	
	@Override
	public final void update() {
		int offset = index * 5;
		int baseSpeed = steps[offset+0] * 2;
		int waitTime = steps[offset+1];
		int spawnChance = steps[offset+3];
		int spawnInterval = steps[offset+2];
		int pickerId = steps[offset+4];
		int time = GameScene.tickCount - lastTime;
		// spawn from this step's picker at its rate
		timer++;
		if (timer > spawnInterval) {
			// Subtracting instead of zeroing keeps any overshoot for the next interval.
			timer -= spawnInterval;
			if (CacheUtils.rollChance(spawnChance)) {
				Asteroid actor = (Asteroid)((WeightedPicker)ObjectTable.get(pickerId)).pick();
				// The doubled base speed becomes 16.16 fixed point and is then randomised around
				// that value by the given amount.
				int speed = CacheUtils.randomAround(baseSpeed << 16, 30);
				actor.spawn(CacheUtils.randomRange(0, GameScene.screenWidth) << 16, -actor.getFrames().bottom, 0, speed, dropChance);
				GameScene.instance.addActor(actor);
			}
		}
		if (time < waitTime) return;
		// wait is over
		++index;
		lastTime = GameScene.tickCount;
		if (index >= steps.length / 5) {
			// last entry reached
			GameScene.instance.removeActor(this);
			GameScene.wave.onObjectFinished(this);
		}
	}
}
