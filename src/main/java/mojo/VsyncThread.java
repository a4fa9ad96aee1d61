/*
 * Same throttled render loop as the frame-callback thread, but paced by a VsyncReceiver on this
 * thread's looper. run prepares EGL, schedules the first vsync and blocks in the looper until a
 * stop quits it; each onVsync applies pending state changes, schedules the next vsync and draws
 * when the 28 ms window has passed.
 */
package mojo;

import android.content.Context;
import android.os.Looper;
import android.os.Process;

public final class VsyncThread extends RenderThread {

    private VsyncReceiver vsyncHandler;
    private long lastVsyncTime;

    public VsyncThread(Context context) {
        super(context);
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
        initEgl();
        Looper.prepare();
        vsyncHandler = new VsyncReceiver(this, Looper.myLooper());
        vsyncHandler.scheduleVsync();
        Looper.loop();

        if (quit)
            Platform.activity.finish();
    }

    public final void onVsync(long vsyncTime) {
        if (requestedState != 1) {
            if (applyRequestedState()) {
                Looper.myLooper().quit();
                return;
            }
            // Resetting the window to this vsync makes the check below pass, so a frame is drawn
            // right after resuming.
            lastVsyncTime = vsyncTime;
        }
        vsyncHandler.scheduleVsync();
        if (lastVsyncTime <= vsyncTime) {
            // render at most once every 28 ms
            lastVsyncTime = vsyncTime + 28000000L;
            Platform.runPending();
            pollInput();
            renderer.update();
            renderer.screen.onRender();
            egl.eglSwapBuffers(eglDisplay, eglSurface);
        }
    }
}
