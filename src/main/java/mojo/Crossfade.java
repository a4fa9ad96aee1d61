/*
 * Runs a two-phase scene transition driven by onUpdate: a black overlay darkens over the outgoing
 * scene, then the incoming scene is activated and the overlay lightens over it, and finally the
 * incoming scene becomes the game screen. startFade resets the shared step counter and alpha range
 * and picks the scene that onRender, onResize and fade-in updates go to. setNext can retarget a
 * running transition. In the idle state nothing changes until start is called again.
 */
package mojo;

final class Crossfade extends Widget
{
    Widget nextScene;
    private int state;
    private Widget currentScene;
    private int elapsed;
    private int fromAlpha;
    private int toAlpha;
    private int alpha;
    /**
     * Scene that render and resize calls go to, and that gets updates during fade-in; only
     * startFade sets it.
     */
    private Widget activeScene;

    @Override
    protected final void reattach()
    {
    }

    /**
     * Fades the outgoing scene to black (overlay alpha 0 to 255) starting at step 1; state 1 is
     * fading out, 2 fading in, 0 idle.
     */
    public final void start(final Widget outScene, final Widget inScene)
    {
        this.currentScene = outScene;
        this.nextScene = inScene;

        this.currentScene.setVisible(true);
        this.currentScene.setCaptured(false);

        startFade(this.currentScene, 0, 255, 1);
        this.state = 1;
    }

    /**
     * During fade-out only the target is replaced. During fade-in the scene already coming in
     * becomes the outgoing one and the fade reverses. In the idle state the call does nothing.
     */
    public final void setNext(final Widget scene)
    {
        if (this.state == 1) {
            this.nextScene = scene;
        }
        else if (this.state == 2) {
            this.currentScene = this.nextScene;
            this.nextScene = scene;

            this.currentScene.setVisible(true);

            // The fade-out resumes at the mirror of the fade-in step, 11 minus elapsed: at elapsed
            // 4 it restarts at step 7.
            startFade(
                this.currentScene, 0, 255, Math.max(
                    0, 10 - this.elapsed + 1)
                );
            this.state = 1;
        }
    }

    @Override
    public final void onUpdate()
    {
        // A fade started at step 1 samples alpha at steps 1 to 10, so the phase switch happens on
        // the eleventh update.
        if (this.elapsed > 10) {
            if (this.state == 1) {
                this.currentScene.setActive(false);
                Platform.collectReferences();

                this.nextScene.setActive(true);
                this.nextScene.setVisible(false);

                startFade(this.nextScene, 255, 0, 1);
                this.state = 2;

            }
            else if (this.state == 2) {
                this.state = 0;

                GameView.instance.screen = this.nextScene;
                this.nextScene.setCaptured(true);
            }
        }
        else {
            // Only the incoming scene is updated, so the outgoing scene stays frozen while it
            // fades.
            if (this.state == 2) {
                this.activeScene.onUpdate();
            }

            this.alpha = CacheUtils.lerpProgress(
                this.fromAlpha, this.toAlpha, this.elapsed,
                10);
            this.elapsed++;
        }
    }

    private void startFade(final Widget scene, final int from, final int to, final int elapsed)
    {
        this.activeScene = scene;
        this.elapsed = elapsed;

        this.fromAlpha = from;
        this.toAlpha = to;

        this.alpha = CacheUtils.lerpProgress(
            this.fromAlpha, this.toAlpha, this.elapsed,
            10);
    }

    @Override
    public final void onRender()
    {
        this.activeScene.onRender();
        // The alpha sits in the top byte and the color bytes are zero, so 255 gives an opaque
        // black quad over the whole view.
        ShapeDraw.drawQuad(this.alpha << 24, 0.0F, 0.0F, GameView.viewWidth, GameView.viewHeight);
    }

    @Override
    public final void onResize(final int w, final int h)
    {
        this.activeScene.onResize(w, h);
    }
}
