/*
 * Drone that floats 100 pixels above the position Board writes into posX and posY, rotates along a
 * curve, and absorbs missiles and asteroids until its energy runs out.
 */
package net.brinevio.radiant.lite;

import mojo.Curve;
import mojo.ObjectTable;
import mojo.Sprite;

public final class Hero extends SpriteAnimation {
	
	int posX, posY;
	int energy;
	
	private int pauseTicks;
	
	@Override
	public final void start() {
		super.start();
		setFrames(Sprite.getSprite(37));
		setCollisionFlags(1, 40);
		loadSet(0);
		state.setTranslation(posX, posY);
		curve = (Curve) ObjectTable.get(921);
	}
	
	@Override
	public final void notifyListeners(int msg, Object data) {
		if (msg == 1) {
			GameObject other = (GameObject) data;

			int group = other.collisionFlags & 0xFFFF;
			if ((group & 0x20) != 0) {
				HomingMissile missile = (HomingMissile) other;
				takeDamage(missile.damage);
				missile.destroy(true);
			} else
			if ((group & 8) != 0) {
				Asteroid asteroid = (Asteroid) other;
				takeDamage(asteroid.reward);
				asteroid.explode();
			}
		}
		super.notifyListeners(msg, data);
	}

	/**
	 * Energy at or below zero removes the drone at once; any other hit makes draw() use
	 * renderFrame for 3 ticks.
	 */
	private void takeDamage(int damage) {
		energy -= damage;
		OverlayUtil.playSfx(100);
		if (energy <= 0)
			GameScene.instance.removeActor(this);
		else
			pauseTicks = 3;
	}

	private int rotationTick;
	private Curve curve;
	@Override
	public final void update() {
		final int num = curve.getLength();
		// rotationTick steps through the curve's samples, starting over at the end, and the first
		// value of each sample sets the rotation.
		int index = (rotationTick++) % num;
		int[] data = curve.sample(index);
		state.setRotation(data[0]);
		state.setTranslation(posX, posY - 6553600);
		super.update();
	}
	
	@Override
	public final void draw() {
		if (pauseTicks > 0) {
			pauseTicks--;
			// While hit, the normal draw is skipped for 3 ticks.
			renderFrame();
		} else {
			super.draw();
		}
	}
}
