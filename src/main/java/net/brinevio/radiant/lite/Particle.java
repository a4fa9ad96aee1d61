/*
 * Covers the whole view with a flat quad whose alpha moves from startAlpha to endAlpha over
 * lifetime + 1 updates. start must run before update, since it sets the range, the lifetime and
 * the counter. When the fade ends, the particle either holds endAlpha or removes itself, depending
 * on removeAtEnd.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.ShapeDraw;

public final class Particle extends GameObject {
    private int startAlpha, endAlpha;
    private int lifetime;

    private int elapsed;
    private int alpha;
    private boolean removeAtEnd;

    public final void start(int startAlpha, int endAlpha, int lifetime, boolean removeAtEnd) {
        this.removeAtEnd = removeAtEnd;
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
        this.lifetime = lifetime;
        this.alpha = startAlpha;
        elapsed = 0;
    }
    public final boolean isDone() {
        // Done after lifetime + 1 updates, since elapsed counts 0..lifetime inclusive.
        return elapsed > lifetime;
    }

    @Override
    public final void update() {
        // Animate alpha
        if (elapsed > lifetime) {
            // Only a particle flagged removeAtEnd removes itself at the end. Others stay at endAlpha.
            if (removeAtEnd) {
                GameScene.instance.removeActor(this);
            }
            return;
        }
        // The value is taken before elapsed advances, so the first update shows startAlpha and the
        // last one, at elapsed == lifetime, shows endAlpha.
        alpha = CacheUtils.lerpProgress(startAlpha, endAlpha, elapsed, lifetime);
        ++elapsed;
    }

    @Override
    public final void draw() {
        // alpha goes into the top byte over zero colour bits, so it must stay within 0..255 or the
        // shift spills.
        ShapeDraw.drawQuad(ShapeDraw.applyAlpha(alpha << 24 | 0, 0), 0.0F, 0.0F, GameView.viewWidth, GameView.viewHeight);

    }
}
