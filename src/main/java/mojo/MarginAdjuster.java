/*
 * Applies an inset margin to the game surface view, run as a posted Runnable. With insets on, each
 * side gets 5% of the display size, e.g. 96 px horizontally and 54 px vertically on 1920x1080;
 * otherwise margins and stored offsets reset to zero.
 */
package mojo;

import android.graphics.Point;
import android.view.ViewGroup;

final class MarginAdjuster implements Runnable {

    private GameSurfaceView view;
    private boolean insetsEnabled;

    MarginAdjuster(GameSurfaceView view, boolean insetsEnabled) {
        this.view = view;
        this.insetsEnabled = insetsEnabled;
    }

    public final void run() {
        int ox = 0, oy = 0;
        if (insetsEnabled) {
            Point screen = new Point();
            view.display.getSize(screen);
            oy = (screen.y * 5) / 100;
            ox = (screen.x * 5) / 100;
        }
        view.offsetY = oy;
        view.offsetX = ox;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        params.setMargins(ox, oy, ox, oy);
        view.setLayoutParams(params);
    }

}
