/*
 * Reads a motion event's input source, available from level 9.
 */
package mojo;

import android.view.MotionEvent;

public class SDK9 extends SDK {
    @Override
    public final int getSource(MotionEvent e) {
        return e.getSource();
    }
}
