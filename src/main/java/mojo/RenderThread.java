package mojo;

import android.content.Context;
import android.os.Build;
import android.os.Process;

// Renders on a separate thread.
// States: 1 = running, 2 = paused, 3 = exited.
public class RenderThread extends GameSurfaceView implements Runnable {

    private volatile int currentState;
    protected volatile int requestedState;
    private Thread thread;
    private static final Object[] lock = new Object[0];

    public RenderThread(Context context) {
        super(context);
    }

    @Override
    public final void requestQuit() {
        quit = true;
        synchronized(lock) {
            requestedState = 3;
        }
    }

    @Override
    protected final void onSurfaceReady() {
        currentState = 1;
        requestedState = 1;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Blocks the caller until the render thread reports that it has paused. Does nothing if a stop
     * was already requested.
     */
    @Override
    protected final void requestPause() {
        // ask the thread to pause and wait until it does
        synchronized(lock) {
            if (currentState == 1 && requestedState != 3) {
                requestedState = 2;
                do {
                    try { lock.wait(); } catch (InterruptedException e) { }
                } while (requestedState != currentState);
            }
        }
    }

    @Override
    protected final void requestResume() {
        // if paused, signal thread to resume rendering and wait until it does
        synchronized(lock) {
            if (currentState == 2) {
                requestedState = 1;
                lock.notify();
                do {
                    try { lock.wait(); } catch (InterruptedException e) { }
                } while (requestedState != currentState);
            }
        }
    }

    /**
     * Wakes a paused thread so it can see the stop request, then waits until it has destroyed EGL.
     */
    @Override
    protected final void requestStop() {
        // Ask thread to stop
        synchronized(lock) {
            if (currentState != 3) {
                requestedState = 3;
                if (currentState == 2)
                    lock.notify();

                do {
                    try { lock.wait(); } catch (InterruptedException e) { }
                } while (requestedState != currentState);
            }
        }
    }

    @Override
    public void run() {
        // Ask Android to prioritize game thread.
        if (SDK.sdkLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            } catch (Exception ignore) { }
        }

        initEgl();
        // Keeps drawing while running. When not running, applyRequestedState blocks through a pause
        // and returns true only after a stop, which ends the loop.
        do {
            drawFrame();
        } while (requestedState == 1 || !applyRequestedState());

        if (quit) {
            Platform.activity.finish();
        }
    }

    /**
     * Must run on the render thread, because it pauses, resumes or destroys EGL itself. Each state
     * change notifies the waiting UI thread.
     */
    protected final boolean applyRequestedState() {
        boolean eglStopped = false;
        synchronized(lock) {
            if (requestedState == 2) {
                // transitioning to hibernation
                pauseRendering();
                currentState = 2;
                lock.notify();

                do {
                    try { lock.wait(); } catch (InterruptedException e) { }
                } while (requestedState == 2);
            }

            if (requestedState == 1) {
                // transitioning to active; wake up from sleep
                resumeRendering();
                currentState = 1;
                lock.notify();
            } else if (requestedState == 3) {
                destroyEgl();
                currentState = 3;
                lock.notify();
                eglStopped = true;
            }
        }
        return eglStopped;
    }

}
