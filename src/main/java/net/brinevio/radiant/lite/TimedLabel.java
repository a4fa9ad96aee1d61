/*
 * Text label shown at a fixed point that fades out over 10 ticks once its delay has passed,
 * counted in GameScene ticks. setLabel must precede start, which fixes the deadline from delay.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.ShapeDraw;
import mojo.StrBuilder;
import mojo.TextWrapper;
import mojo.TextWriter;

public final class TimedLabel extends GameObject {

	ObjectPool widget;
	private int x;
	private int y;
	private int baseColor;
	private int delay;
	private int deadline;
	private TextWriter label;

	public TimedLabel(TextWrapper font) {
		label = font.createFont();
	}

	public final void setLabel(StrBuilder text, int baseColor, int x, int y, int delay) {
		this.x = x;
		this.y = y;
		this.baseColor = baseColor;
		this.delay = delay;
		label.layoutBuffer(text, 0);
	}
	
	@Override
	public final void start() {
		super.start();
		deadline = GameScene.tickCount + delay;
	}
	
	/**
	 * True until 10 ticks after the deadline, including the whole time before it, where the
	 * difference is negative.
	 */
	public final boolean isFlashing() {
		return GameScene.tickCount - deadline < 10;
	}
	
	// Fades the label out over 10 ticks once the deadline has passed.
	@Override
	public final void update() {
		// Clamping at 0 keeps the label fully opaque before the deadline.
		int alpha = CacheUtils.lerpProgress(255, 0, Math.max(GameScene.tickCount - deadline, 0), 10);
		int color = ShapeDraw.withAlpha(baseColor, alpha, 1);
		label.setColor(color);
	}

	@Override
	public final void draw() {
		label.translate(x, y, 48);
	}
}
