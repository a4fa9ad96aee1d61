/*
 * Receives display vsync events on the given Looper and passes each timestamp to a VsyncThread;
 * the two-argument overload forwards to the three-argument one, and the display id and frame are
 * dropped.
 */
package mojo;

import android.os.Looper;
import android.view.DisplayEventReceiver;

final class VsyncReceiver extends DisplayEventReceiver {
    private VsyncThread callback;

    public VsyncReceiver(VsyncThread callback, Looper looper) {
        super(looper);
        this.callback = callback;
    }

    public final void onVsync(long timestampNanos, int builtInDisplayId) { onVsync(timestampNanos, builtInDisplayId, 0); }

    public final void onVsync(long timestampNanos, int builtInDisplayId, int frame) {
        this.callback.onVsync(timestampNanos);
    }
}
