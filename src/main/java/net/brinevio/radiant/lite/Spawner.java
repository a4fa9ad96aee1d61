/*
 * One weapon level read from data: timing values, an animation, a bullet factory and bullet
 * records of 7 ints each. Board calls reset when the level is selected and emit each tick while
 * firing, and each burst launches one HomingMissile per record from the given position, with every
 * record value doubled.
 */
package net.brinevio.radiant.lite;

import mojo.DataReader;
import mojo.ObjectTable;

final public class Spawner extends ObjectTable {

	private int restTime;
	private int minDelay, hitDelay;

	private TextureList animation;
	private GameObject bulletFactory;
	private int frameIndex, lastFrameTick;
	private int[] frameData;
	
	@Override
	final public void read(DataReader reader) {
		restTime = reader.readShort();
		animation = (TextureList) reader.readObject();
		minDelay = reader.readShort();
		hitDelay = reader.readShort();
		bulletFactory = (GameObject) reader.readObject();
		
		int n = reader.readShort();
		// Each record holds x, y, a short, vx, vy, ax and ay.
		frameData = new int[n*7];
		for (int i = 0, k = 0; i < n; i++) {
			frameData[k++] = reader.readInt();
			frameData[k++] = reader.readInt();
			frameData[k++] = reader.readShort();
			
			frameData[k++] = reader.readInt();
			frameData[k++] = reader.readInt();
			frameData[k++] = reader.readInt();
			frameData[k++] = reader.readInt();
		}
	}
	
	final public void reset() {
		frameIndex = 0;
		lastFrameTick = GameScene.tickCount;
	}

	/**
	 * Four per bullet record, so 3 records allow 12.
	 */
	final public int getMaxProgress() {
		return (frameData.length / 7) * 4;
	}

	/**
	 * Nothing fires until minDelay ticks have passed since the last burst. If frameIndex is below
	 * the record count, the burst also waits for hitDelay ticks and frameIndex is reloaded from
	 * restTime; each burst then subtracts the record count from frameIndex and restarts the timer.
	 */
	final public void emit(int x, int y, int mask) {
		int dt = GameScene.tickCount - lastFrameTick;
		if (dt >= minDelay) {
			int total = frameData.length / 7;
			if (frameIndex < total) {
				if (dt < hitDelay) {
					return;
				}
				frameIndex = restTime;
			}
			
			animation.play();
			frameIndex += -total;
			lastFrameTick = GameScene.tickCount;
			
			for (int i = 0; i < total; i++) {
				
				int r1 = i*7;
				int sx = frameData[r1++]*2;
				int sy = frameData[r1++]*2;
				// the third value of a record is not used here
				r1++;
				
				int vx = frameData[r1++]*2;
				int vy = frameData[r1++]*2;
				int ax = frameData[r1++]*2;
				int ay = frameData[r1++]*2;
				
				HomingMissile p = (HomingMissile) bulletFactory.obtain();
				p.setFlags(16);
				p.launch(sx+x, sy+y, vx, vy, ax, ay);
				GameScene.instance.addActor(p);
			}
		}
	}
}
