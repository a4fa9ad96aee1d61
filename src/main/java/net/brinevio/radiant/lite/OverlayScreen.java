/*
 * Tints the container's first child label on each draw. The label is opaque white normally and
 * translucent white when navigation is enabled; when the container is also selected, it turns
 * yellow with an alpha that follows the curve at object id 104, sampled by frame count.
 */
package net.brinevio.radiant.lite;

import mojo.Curve;
import mojo.GameView;
import mojo.ObjectTable;
import mojo.ShapeDraw;

/**
 * Container that tints its first child label; with navigation enabled
 * the tint is dimmed and pulses while focused.
 */
public final class OverlayScreen extends FixableContainer {

    private Label overlay;

    @Override
    public final void onLayout() {
        super.onLayout();
        if (getChild(0) instanceof Label) {
            this.overlay = (Label) getChild(0);
        }
    }

    @Override
    public final void draw() {
        if (this.overlay != null) {
            int col = 0xFFFFFFFF;
            if (GameScreen.navigationEnabled) {
                col = 0x66FFFFFF;
                if (isSelected()) {
                    Curve curve = (Curve) ObjectTable.get(104);
                    int frame = (GameView.frameCount % curve.getLength());
                    int entry[] = curve.sample(frame);
                    // The curve value is 16.16 fixed point; a value of 32768 gives alpha 127 and
                    // color 0x7FFFFF00.
                    int alpha = (entry[0] * 255) >> 16;
                    col = alpha << 24;
                    col |= 0xFFFF00;
                }
            }
            col = ShapeDraw.applyAlpha(col, 1);
            this.overlay.setColor(col);
        }
        super.draw();
    }
}
