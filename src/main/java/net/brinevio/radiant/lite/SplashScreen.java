/*
 * Runs a timed splash sequence as a state machine driven by onUpdate. An intro image shows for two
 * seconds, fades through STATE_TRANSITION, and is replaced by the fill image. Once
 * GameView.instance.isActive() reports true and 3.5 seconds have passed since that load, onStop is
 * called. loadImage replaces the single current image, and layoutImage recomputes its fixed-point
 * transform from the view size. onRender draws the image and, during a fade, a full-view overlay
 * whose alpha follows step.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.GlState;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.ShapeDraw;
import mojo.Widget;

public final class SplashScreen
extends Widget {

    static final int IMAGE_TILE_TOP = 0;
    static final int IMAGE_FIT_INSIDE = 1;
    static final int IMAGE_FILL = 2;
    static final int IMAGE_FIT_DISPLAY = 3;

    private static final int STATE_INTRO = 2;
    private static final int STATE_WAIT = 3;
    private static final int STATE_CYCLE = 4;
    private static final int STATE_BALANCE = 5;
    private static final int STATE_FINISH = 6;
    private static final int STATE_TRANSITION = 1;

    private QuadSprite image;
    private FixedTransform transform = new FixedTransform();
    private int layer;
    /**
     * One of the STATE_ values, or 0 once the sequence has stopped, which no case handles.
     */
    private int state;
    /**
     * Clock reading that WAIT and FINISH measure delay against; it is set only in initAtlases and
     * the CYCLE step.
     */
    private int stateStart;
    private int step = 1, duration;
    private int fadeFrom, fadeTo, nextState;
    private int cycle;
    private int scaleMode;

    @Override
    public void initAtlases() {
        state = STATE_INTRO;
        // The first image is resource BaseScreen.splashImageId; later images count from it using cycle
        // as an offset.
        loadImage(BaseScreen.splashImageId, IMAGE_TILE_TOP, -1);
        stateStart = (int) Platform.now();
    }

    @Override
    public void onDeactivate() {
        if (image != null) {
            image.dispose();
            image = null;
        }
    }

    @Override
    public void onResize(int width, int height) {
        GameView.instance.resetViewport();
        layoutImage();
    }

    private void loadImage(int resourceId, int scaleMode, int layer) {
        // Disposes the previous image before loading, so only one texture is held at a time.
        if (image != null) {
            image.dispose();
            image = null;
        }
        this.scaleMode = scaleMode;
        this.layer = layer;
        image = CacheUtils.getTexture(resourceId);
        layoutImage();
    }

    // Scale and translation are 16.16 fixed-point values.
    private void layoutImage() {
        int scaleX = 1 << 16;
        int scaleY = 1 << 16;
        int translationX = 0;
        int translationY = 0;

        // With no image the transform keeps its previous values.
        if (image != null) {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            switch (scaleMode) {

                case IMAGE_TILE_TOP: {
                    // Unscaled and centred: a 200x100 image in a 480x320 view gets translation
                    // (140, 110).
                    translationX = (GameView.viewWidth - imageWidth) / 2;
                    translationY = (GameView.viewHeight - imageHeight) / 2;
                    break;
                }

                case IMAGE_FIT_INSIDE: {
                    // Stretches each axis on its own with no offset: a 240-wide image in a
                    // 480-wide view gives scaleX = 2 << 16 = 131072. A zero image size would
                    // divide by zero, and views 32768 or wider overflow the shift.
                    scaleX = (GameView.viewWidth << 16) / imageWidth;
                    scaleY = (GameView.viewHeight << 16) / imageHeight;
                    break;
                }

                case IMAGE_FILL: {
                    // Uses the larger scale so the image covers the view, then centres the
                    // overflow. A 240x240 image in 480x320 gets scale 2.0 and becomes 480x480, so
                    // translationY = (320 - 480) / 2 = -80.
                    scaleX = scaleY = Math.max((GameView.viewWidth << 16) / imageWidth,
                            (GameView.viewHeight << 16) / imageHeight);
                    translationX = (GameView.viewWidth - ((scaleX * imageWidth) >> 16)) / 2;
                    translationY = (GameView.viewHeight - ((scaleY * imageHeight) >> 16)) / 2;
                    break;
                }

                case IMAGE_FIT_DISPLAY: {
                    // The shift pair sign-extends the low 16 bits, leaving values from 0 to 32767
                    // unchanged.
                    int width = (Platform.getViewWidth() << 16) >> 16;
                    int height = (Platform.getViewHeight() << 16) >> 16;
                    scaleX = (GameView.viewWidth << 16) / width;
                    scaleY = (GameView.viewHeight << 16) / height;
                    translationX = (GameView.viewWidth - ((GameView.viewWidth * imageWidth) / width)) / 2;
                    translationY = (GameView.viewHeight - ((GameView.viewWidth * imageHeight) / width)) / 2;
                    break;
                }
            }

            transform.setScale(scaleX, scaleY);
            transform.setTranslation(translationX << 16, translationY << 16);
        }
    }

    @Override
    public void onUpdate() {
        transitions:
        while (true) {
            // Read again on every pass, so a chained state change sees the current time.
            int delay = (int) Platform.now() - stateStart;
            switch (state) {

                case STATE_CYCLE: {
                    // Each cycle advances to the next image. While cycle is 0 or less, the next
                    // image comes from the splashImageId range; after that, the final fill image is
                    // shown.
                    cycle++;

                    // cycle starts at 0 and this is its only write, so the first pass makes it 1
                    // and loads the fill image.
                    if (cycle <= 0) {
                        loadImage(BaseScreen.splashImageId + cycle, IMAGE_TILE_TOP, -1);
                        startFade(255, 0, 10, STATE_WAIT);
                    } else {
                        loadImage(BaseScreen.splashFillImageId, IMAGE_FILL, 0);
                        startFade(255, 0, 10, STATE_BALANCE);
                    }
                    // Runs after startFade reset step to 0, so this fade starts at step 1.
                    step++;
                    stateStart = (int) Platform.now();
                    break transitions;
                }

                case STATE_BALANCE: {
                    if (GameView.instance.isActive()) {
                        state = STATE_FINISH;
                    }
                    break transitions;
                }

                case STATE_FINISH: {
                    // Counted from the CYCLE step that loaded the fill image, so the fade and the
                    // BALANCE wait are included.
                    if (delay > 3500) {
                        state = 0;
                        GameView.instance.onStop();
                    }
                    break transitions;
                }

                case STATE_TRANSITION: {
                    step++;
                    // Once step passes duration, the loop re-enters with nextState in the same
                    // update rather than waiting a frame.
                    if (step > duration) {
                        state = nextState;
                        continue transitions;
                    }
                    break transitions;
                }

                case STATE_INTRO: {
                    state = STATE_WAIT;
                    break transitions;
                }

                case STATE_WAIT: {
                    // True while delay is under 1000 ms; the isActive result is unused and delay
                    // is read again.
                    if (2000 - delay > 1000) {
                        GameView.instance.isActive();
                        delay = (int) Platform.now() - stateStart;
                    }
                    if (delay > 2000) {
                        startFade(0, 255, 10, STATE_CYCLE);
                    }
                    break transitions;
                }
            }
            break;
        }
    }

    @Override
    public void onRender() {
        // layer is -1 for the tiled images and 0 for the fill image.
        GlState.setClearColor(layer);
        if (image != null && !image.isEmpty()) {
            image.applyMatrix(transform);
        }
        if (state == STATE_TRANSITION) {
            // The lerped opacity goes into the top byte of the colour, and the lower 24 bits stay
            // zero.
            ShapeDraw.drawQuad(CacheUtils.lerpProgress(fadeFrom, fadeTo, step, duration) << 24,
                    0, 0, GameView.viewWidth, GameView.viewHeight);
        }
    }

    private void startFade(int fromOpacity, int toOpacity, int duration, int nextState) {
        state = STATE_TRANSITION;
        this.fadeFrom = fromOpacity;
        this.fadeTo = toOpacity;
        step = 0;
        // Sets this.duration to 10, so with step starting at 0 the transition ends on the update
        // where step reaches 11.
        this.duration = 10;
        this.nextState = nextState;
    }

}
