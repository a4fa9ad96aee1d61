/*
 * A glow drawn at the screen centre, added by GameScene on game over. It fades in gray from 0 to
 * 255 over 100 ticks, then pulses its scale from curve 919 sampled in a loop.
 */
package net.brinevio.radiant.lite;

public final class GlowSprite extends GameObject {

	private static mojo.QuadSprite sprite;
	private int startTime;
	private mojo.Curve fxTable;
	private FixedTransform batch = new FixedTransform();

	@Override
	public final void start() {
		super.start();
		if (sprite == null) {
			sprite = mojo.CacheUtils.getTexture(57);
		}
		batch.setIdentity();
		startTime = GameScene.tickCount;
		fxTable = (mojo.Curve) mojo.ObjectTable.get(919);
		update();
	}

	@Override
	public final void update() {
		int elapsed = GameScene.tickCount - startTime;
		int tint = mojo.ShapeDraw.gray(mojo.CacheUtils.lerpProgress(0, 255, Math.min(elapsed, 100), 100));
		sprite.setColor(tint);
		if (elapsed > 100) {
			int period = fxTable.getLength();
			// Taking elapsed modulo the curve length repeats the pulse, starting at sample 0 on
			// tick 101.
			int[] sample = fxTable.sample((elapsed - 100) % period);
			batch.setScale(sample[0]);
		}
	}

	@Override
	public final void draw() {
		int x = GameScene.screenWidth / 2;
		int y = GameScene.screenHeight / 2;
		sprite.transform(x, y, 48, batch);
	}
}
