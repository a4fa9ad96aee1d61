/*
 * Plays frame sets of a sprite under a fixed-point transform. loadSet reads a set's first frame,
 * last frame and rate from the sprite's anchors. update advances the tick and works out the
 * current frame; for sprites with parts it also recomputes a screen-aligned box around the
 * transformed sprite. getTexture transforms the current frame's points at most once per rendered
 * frame. copyTo carries the transform, colour offsets and sprite across.
 */
package net.brinevio.radiant.lite;

import mojo.FixedMath;
import mojo.GlState;
import mojo.Polygon;
import mojo.Sprite;

public class SpriteAnimation extends GameObject {

	protected Sprite frames;
	protected FixedTransform state = new FixedTransform();
	protected int offsetX = -1;
	protected int offsetY;
	
	public final Sprite getFrames() {
		return frames;
	}
	
	public final void setFrames(final Sprite frames) {
		this.frames = frames;
		animated = frames.hasParts();
		// The polygon is made once and reused by getTexture for every frame.
		if (animated && vertexCache == null) vertexCache = new Polygon();
	}
	
	public final void setOffsetX(final int offsetX) {
		this.offsetX = offsetX;
	}
	
	public final void setRotation(final int angle) {
		state.setRotation(angle);
	}
	
	public final void setTranslation(final int x, final int y) {
		state.setTranslation(x, y);
	}
	
	private int currentSet = -1;
	protected int tick;
	private int startFrame;
	private int currentFrame;
	private int frameLimit;
	private int frameCount;
	private int frameRate;
	
	public final void loadSet(final int setIndex) {
		int start = frames.getAnchorX(setIndex);
		int end = frames.getAnchorY(setIndex);
		int fps = frames.getAnchorFlag(setIndex);
		int count = end - start + 1;
		// With 4 frames at rate 3 the limit is 11. A rate of zero or less gives no limit, so the
		// set loops.
		int limit = fps > 0 ? count * fps - 1 : Integer.MAX_VALUE;
		startFrame = start;
		frameLimit = limit;
		frameCount = count;
		// A rate of zero or less shows a new frame every tick.
		frameRate = Math.max(fps, 1);
		// Starting at -1 means the first update reaches tick 0 and shows the start frame.
		tick = -1;
		currentFrame = startFrame;
		currentSet = setIndex;
	}
	
	public final void selectSet(final int setIndex) {
		if (currentSet != setIndex) loadSet(setIndex);
	}
	
	/** stops playback on the current frame */
	public final void reset() {
		// With a limit of 0 the frame formula always gives startFrame, and isPlaying turns false
		// once the tick is 0 or more.
		frameLimit = 0;
		startFrame = currentFrame;
	}
	
	/**
	 * True while the tick is still below the limit.
	 */
	public final boolean isPlaying() { return tick < frameLimit; }
	
	private boolean animated;
	private Polygon vertexCache, cachedTexture;
	private int lastRenderTick;
	
	public boolean isPersistent() { return true; }
	
	@Override
	public void start() { tick = 0; }
	
	@Override
	public void update() {
		tick++;
		// The tick is clamped at the limit and each frame holds for the set's rate, so a finite set
		// holds its last frame, e.g. tick 20 with limit 11, rate 3, count 4, start 4 gives frame 7.
		currentFrame = Math.min(tick, frameLimit) / frameRate % frameCount + startFrame;
		onPause();
	}
	
	@Override
	public void rescale(final int prevWidth, final int prevHeight, final int newWidth, final int newHeight) {
		// The product is taken in long because a 16.16 coordinate times a screen size can overflow
		// an int. For example, going from 480 to 960 doubles x.
		state.translateX = (int)((long)state.translateX * newWidth / prevWidth);
		state.translateY = (int)((long)state.translateY * newHeight / prevHeight);
	}
	
	// axis-aligned bounds of the transformed sprite
	@Override
	public final void onPause() {
		if (animated) {
			int m00 = state.m00, m01 = state.m01, m10 = state.m10, m11 = state.m11;
			// Shifting by 15 instead of 16 halves the sum, giving the local centre and half sizes
			// in 16.16.
			int cx = (frames.localLeft + frames.localRight) << 15;
			int cy = (frames.localTop + frames.localBottom) << 15;
			int hx = (frames.localRight - frames.localLeft) << 15;
			int hy = (frames.localBottom - frames.localTop) << 15;
			int px = FixedMath.mul(m00, cx) + FixedMath.mul(m01, cy) + state.translateX;
			int py = FixedMath.mul(m10, cx) + FixedMath.mul(m11, cy) + state.translateY;
			// Summing the absolute matrix terms times the half sizes gives the half extent of the
			// rotated rectangle on each axis.
			int ex = Math.abs(FixedMath.mul(m00, hx)) + Math.abs(FixedMath.mul(m01, hy));
			int ey = Math.abs(FixedMath.mul(m10, hx)) + (Math.abs(FixedMath.mul(m11, hy)));
			// The results are stored as minimum x, minimum y, maximum x and maximum y in whole
			// pixels.
			animTick = px - ex >> 16;
			animFrame = py - ey >> 16;
			vx = px + ex >> 16;
			vy = py + ey >> 16;
		}
	}
	
	protected final boolean isOnScreen(int x, int y) {
		// The frame's centre, offset by the given 16.16 position, is tested against the screen
		// widened by the sprite radius on all sides.
		int boundOffset = frames.radius >> 16;
		x = (frames.left + frames.right) / 2 + x >> 16;
		y = (frames.top + frames.bottom) / 2 + y >> 16;
		return x >= -boundOffset && y >= -boundOffset && x <= GameScene.screenWidth + boundOffset && y <= GameScene.screenHeight + boundOffset;
	}
	
	@Override
	public final Polygon getTexture() {
		// MainGame.frameCount guards the transform so it runs once per rendered frame however
		// often this is called.
		if (lastRenderTick != MainGame.frameCount) {
			lastRenderTick = MainGame.frameCount;
			if (collisionFlags == 0) cachedTexture = null; 
			if (!frames.hasSubFrame(currentFrame)) {
				cachedTexture = null; return null;
			}
			cachedTexture = vertexCache;
		    frames.transformPoints(vertexCache, currentFrame, state);
		}
		return cachedTexture;
	}
		
	@Override
	public void draw() {
		frames.setColor(offsetX, offsetY);
		frames.setCurrentFrame(currentFrame);
		frames.draw(state);
	}
	
	public final void renderFrame() {
		// 260 and 8448 are GL_ADD and GL_MODULATE. The frame is drawn with its colour added, then
		// GL_MODULATE and blend mode 3 are set.
		GlState.setTexEnvMode(260);
		GlState.setBlendMode(2);
		frames.setColor(-1);
		frames.setCurrentFrame(currentFrame);
		frames.draw(state);
		GlState.setTexEnvMode(8448);
		GlState.setBlendMode(3);
	}

	@Override
	public void copyTo(GameObject dest) {
		super.copyTo(dest);
		final SpriteAnimation cast = (SpriteAnimation)dest;
		cast.state.set(this.state);
		cast.offsetX = this.offsetX;
		cast.offsetY = this.offsetY;
		// setFrames is used instead of a field copy so the destination gets its own vertex polygon
		// when the sprite has parts.
		cast.setFrames(frames);
	}
}
