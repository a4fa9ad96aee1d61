/*
 * Base screen object whose three flag bits fire their hooks only when a bit actually changes. Key
 * input arrives as codes that translateKey can remap and that onKeyDown uses to return to the
 * parent or quit the surface. updateKeys turns a gamepad state array into the same up and down key
 * calls by comparing it with the last state.
 */
package mojo;

public class Widget extends ObjectTable {
    public Widget parent;

    /**
     * Bit 1 is set by setVisible, bit 2 by setActive and bit 4 by setCaptured; a new widget starts
     * with only bit 1.
     */
    private int flags2 = 1;
    private int keyState;
    private int depth;

    public final void setVisible(boolean visible) {
        if (((flags2 & 1) != 0) != visible) {
            if (visible) {
                flags2 |= 1;
            } else {
                flags2 &= ~1;
                initBase64Tables();

                // A negative depth is reset to 0 and triggers a resize to the current view size.
                if (depth < 0) {
                    depth = 0;
                    onResize(Platform.getViewWidth(), Platform.getViewHeight());
                }
            }
        }
    }

    public final void setActive(boolean active) {
        if (((flags2 & 2) != 0) != active) {
            if (active) {
                flags2 |= 2;
                initAtlases();
            } else {
                flags2 &= ~2;
                onDeactivate();
            }
        }
    }

    public final void setCaptured(boolean captured) {
        if (((flags2 & 4) != 0) != captured) {
            if (captured) {
                flags2 |= 4;
                onCapture();
            } else {
                flags2 &= ~4;
            }
        }
    }

    public void initAtlases() {
    }

    public void initBase64Tables() {
    }

    public void onDeactivate() {
    }

    public void onCapture() {
    }

    public void onUpdate() {
    }

    public void onRender() {
    }

    public void onResize(int w, int h) {
        GameView.instance.resetViewport();
    }

    protected void reattach() {
        if (parent == null) {
            Platform.quitSurface();
        } else {
            GameView.instance.onHide();
            GameView.instance.switchTo(parent);
        }
    }

    public int translateKey(int keyCode) {
        // Keys 8 and 9 become 7 and 2; with bit 0x10000 set, the masked codes for A, S, D, W and
        // space become 5, 4, 6, 3 and 7, e.g. 0x10041 gives 5.
        if (keyCode == 8) return 7;
        if (keyCode == 9) return 2;

        if ((keyCode & 0x10000) != 0) {
            switch (keyCode & 0xeffff) {
                case 65: return 5;
                case 83: return 4;
                case 68: return 6;
                case 87: return 3;
                case 32: return 7;
            }
        }

        return keyCode;
    }

    public void onKeyUp(int key) {
    }

    public void onKeyDown(int key) {
        // Key 2 with no parent quits the surface; key 1 or 2 with a parent returns to it.
        if (key == 1 || key == 2) {
            if (parent == null) {
                if (key == 2) reattach();
            } else {
                reattach();
            }
        }
    }

    public void onChar(char ch) {
    }

    public void onPointerUp(int x, int y) {
    }

    public void onPointerDown(int x, int y) {
    }

    public void onPointerMove(int x, int y) {
    }

    // Turns stick axes and trigger values into direction/button bits and reports each changed bit
    public void updateKeys(int[] keys) {
        int x = keys[0];
        int y = keys[1];

        int dirs = 0;

        // Axis values within 15698 of zero count as centered.
        if (x > 15698) {
            dirs |= 64;
        } else if (x < -15698) {
            dirs |= 32;
            x = -x;
        } else {
            x = 0;
        }

        if (y > 15698) {
            dirs |= 16;
        } else if (y < -15698) {
            dirs |= 8;
            y = -y;
        } else {
            y = 0;
        }

        // When both axes pass the threshold only the larger one's direction is kept, e.g. x 20000
        // and y -16000 keep bit 64 alone.
        if ((dirs & 0x18) != 0 && (dirs & 0x60) != 0) {
            if (x > y) dirs &= 96;
            else dirs &= 24;
        }

        // Trigger values from keys 4 and 5 set bits 14 and 15, e.g. 40000 in keys[4] gives 1
        // shifted to bit 14.
        dirs |= (keys[4] >> 15 & 1 | keys[4] >> 16) << 14;
        dirs |= (keys[5] >> 15 & 1 | keys[5] >> 16) << 15;

        int delta = keyState ^ dirs;
        if (delta != 0) {
            keyState = dirs;

            while (delta != 0) {
                // lp isolates the lowest changed bit and the next line clears it from delta;
                // bitCount(lp - 1) gives its index, e.g. lp 64 gives key 6.
                int lp = -delta & delta;
                delta = delta & (delta - 1);

                int k = Integer.bitCount(lp - 1);
                // A bit that is now set calls onKeyUp, and a bit just cleared calls onKeyDown.
                if ((lp & dirs) != 0) onKeyUp(k);
                else onKeyDown(k);
            }
        }
    }

    public void onScroll(int x, int y) {
    }
}
