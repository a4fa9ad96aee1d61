/*
 * Drives rendering from the display frame callback on a looper thread instead of the inherited
 * draw loop. run prepares EGL, registers the callback and blocks in the looper; each doFrame
 * settles any pending pause or stop first, then reposts itself and draws once its throttle window
 * has passed.
 */
package mojo;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.Choreographer;

public final class ChoreographerThread extends RenderThread implements Choreographer.FrameCallback {

    private Choreographer choreographer;
    private long lastFrameTime;

    public ChoreographerThread(Context context) {
        super(context);
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
        initEgl();
        Looper.prepare();
        choreographer = Choreographer.getInstance();
        choreographer.postFrameCallback(this);
        Looper.loop();

        if (quit)
            Platform.activity.finish();
    }

    public final void doFrame(long frameTimeNanos) {
        if (requestedState != 1) {
            // A true result means stop: quitting the looper without reposting lets run return and
            // finish the activity if a quit was requested.
            if (applyRequestedState()) {
                Looper.myLooper().quit();
                return;
            }
            lastFrameTime = frameTimeNanos;
        }
        choreographer.postFrameCallback(this);
        if (lastFrameTime <= frameTimeNanos) {
            // render at most once every 28 ms
            lastFrameTime = frameTimeNanos + 28000000L;
            Platform.runPending();
            pollInput();
            renderer.update();
            renderer.screen.onRender();
            egl.eglSwapBuffers(eglDisplay, eglSurface);
        }
    }
}
