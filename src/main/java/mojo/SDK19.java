/*
 * Keeps sticky immersive fullscreen while the game is shown: a request to leave immersive mode
 * only schedules a re-check 800 ms later, and a visibility change that clears the fullscreen flag
 * reapplies the current focus state.
 */
package mojo;

import android.view.View;

public class SDK19 extends SDK16 implements View.OnSystemUiVisibilityChangeListener, Runnable {
    private boolean hidePending;
    private boolean immersiveActive;

    @Override
    public final void setImmersive(View view, boolean immersive) {
        if (!immersive) {
            // hidePending keeps at most one delayed run queued at a time.
            if (!hidePending) {
                hidePending = true;
                Platform.surfaceView.postDelayed(this, 800L);
            }

            return;
        }

        view.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // The listener is set once, on the first immersive call.
        if (!immersiveActive) {
            immersiveActive = true;
            view.setOnSystemUiVisibilityChangeListener(this);
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            setImmersive(Platform.surfaceView, GameSurfaceView.focused);
        }
    }

    @Override
    public void run() {
        hidePending = false;
        // Reapplied only while the activity is both started and resumed.
        if (GameActivity.resumed && GameActivity.started) setImmersive(Platform.surfaceView, GameSurfaceView.focused);
    }
}
