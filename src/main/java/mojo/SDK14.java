/*
 * Adds joystick axis reads and keeps low-profile mode on: when the system clears it, a run is
 * posted on the surface view to set it again two seconds later.
 */
package mojo;

import android.view.MotionEvent;
import android.view.View;

public class SDK14 extends SDK11 implements View.OnSystemUiVisibilityChangeListener, Runnable {
    @Override
    public final float getAxisValue(MotionEvent e, int axis) {
        return e.getAxisValue(axis);
    }

    @Override
    public void setImmersive(View view, boolean immersive) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        view.setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only the low-profile bit matters here; other visibility changes are ignored.
        if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
            Platform.surfaceView.postDelayed(this, 2000L);
        }
    }

    @Override
    public void run() {
        // Posted by onSystemUiVisibilityChange through Platform.surfaceView.
        setImmersive(Platform.surfaceView, GameSurfaceView.focused);
    }
}
