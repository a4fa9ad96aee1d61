/*
 * When run, calls onShow on the shared GameView instance.
 */
package mojo;

final class ReleaseTask extends Task {

    @Override
    public final void run() {
        GameView.instance.onShow();
    }
}
