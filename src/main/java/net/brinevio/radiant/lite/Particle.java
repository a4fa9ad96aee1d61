package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.ShapeDraw;

/**
 * Full-screen fade whose alpha is interpolated from startAlpha to endAlpha over lifetime ticks.
 */
public final class Particle extends GameObject {
    private int startAlpha, endAlpha;
    private int lifetime;

    private int age2;
    private int alpha;
    private boolean looping;

    public final void start3(int startAlpha, int endAlpha, int lifetime, boolean looping) {
        this.looping = looping;
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
        this.lifetime = lifetime;
        this.alpha = startAlpha;
        age2 = 0;
    }
    public final boolean isDone() {
        // Done after lifetime + 1 updates, since age2 counts 0..lifetime inclusive.
        return age2 > lifetime;
    }

    @Override
    public final void initBase64Tables() {
        // Animate alpha
        if (age2 > lifetime) {
            // Only a particle flagged looping removes itself at the end. Others stay at endAlpha.
            if (looping) {
                GameScene.instance.removeActor(this);
            }
            return;
        }
        alpha = CacheUtils.lerpProgress(startAlpha, endAlpha, age2, lifetime);
        ++age2;
    }

    @Override
    public final void tick() {
        // Alpha goes into the top byte of a black colour, so alpha must be within 0..255.
        ShapeDraw.drawQuad(ShapeDraw.applyAlpha(alpha << 24 | 0, 0), 0.0F, 0.0F, GameView.viewWidth, GameView.viewHeight);

    }
}
