/*
 * Plays a tap-through cut scene: read() builds groups of LayerItem entries from the data stream,
 * initAtlases() prepares every item and onDeactivate() releases them. Input from onPointerDown or
 * onKeyUp goes through advance(), which either starts a cross-fade to the following group or,
 * after the last group, hands control to nextScene through MainGame.instance2. onRender() draws
 * the current group and, while fading, steps the blend level and moves segmentIndex forward when
 * the blend completes.
 */
package net.brinevio.radiant.lite;

import mojo.DataReader;
import mojo.GameView;
import mojo.GlState;
import mojo.Widget;

/**
 * Cut scene made of groups of image and text layers, cross-fading from
 * one group to the next on tap or key press.
 */
public final class FadeSequence extends Widget {

    private int duration;
    /**
     * Filled by read() in stream order; index 0 is shown first, and segmentIndex moves up by one
     * per finished fade.
     */
    private ItemGroup[] segments;
    Widget nextScene;

    private int segmentIndex;
    private boolean fading;
    private int fadeAlpha;

    @Override
    public final void read(DataReader reader) {
        // Stream layout: an optional bit and int, a short group count, then for each group a short
        // item count followed by that many items loaded by LayerItem.load.
        if (reader.readBit()) {
            this.duration = reader.readInt();
        }
        int count = reader.readShort();
        this.segments = new ItemGroup[count];
        for (int i = 0; i < count; i++) {
            ItemGroup group = new ItemGroup();
            int itemCount = reader.readShort();
            group.items = new LayerItem[itemCount];
            for (int j = 0; j < itemCount; j++) {
                LayerItem item = new LayerItem();
                item.load(reader);
                group.items[j] = item;
            }
            this.segments[i] = group;
        }
    }

    @Override
    public final void initAtlases() {
        // Restarting at group 0 so the scene opens on its first group each time it is prepared.
        this.segmentIndex = 0;
        for (int j = 0; j < this.segments.length; j++) {
            ItemGroup group = this.segments[j];
            for (int h = 0; h < group.items.length; h++) {
                group.items[h].init();
            }
        }
    }

    @Override
    public final void onDeactivate() {
        this.segmentIndex = 0;
        for (int i = 0; i < this.segments.length; i++) {
            ItemGroup group = this.segments[i];
            for (int f = 0; f < group.items.length; f++) {
                group.items[f].release();
            }
        }
    }

    @Override
    public final void onResize(int i, int j) {
        GameView.instance.resetViewport();
        for (int h = 0; h < this.segments.length; h++) {
            ItemGroup group = this.segments[h];
            for (int f = 0; f < group.items.length; f++) {
                group.items[f].relayout();
            }
        }
    }

    @Override
    public final void onKeyUp(int keyId) {
        // Any key except ids 1 and 2 advances.
        if (keyId != 2 && keyId != 1) {
            advance();
        }
    }

    @Override
    public final void onPointerDown(int x, int y) {
        advance();
    }

    /** Starts fading to the next group, or leaves the scene after the last one. */
    private void advance() {
        // Input during a fade is ignored, so one fade must finish before another can start.
        if (!this.fading) {
            int segmentCount = this.segments.length;
            // A fade starts only when a following group exists, which is what lets onRender read
            // segmentIndex + 1.
            if (this.segmentIndex + 1 < segmentCount) {
                this.fading = true;
                this.fadeAlpha = 0;
            } else {
                MainGame.instance2.switchTo(this.nextScene);
            }
        }
    }

    /**
     * A group is drawn through ItemGroup.draw, so this is the only place items are painted. Without a
     * fade, only the current group is drawn at full opacity.
     */
    @Override
    public final void onRender() {
        // The optional int read first in read() is passed as the clear color on every frame.
        GlState.setClearColor(this.duration);
        if (!this.fading) {
            this.segments[this.segmentIndex].draw(255);
            return;
        }
        ItemGroup current = this.segments[this.segmentIndex];
        ItemGroup next = this.segments[this.segmentIndex + 1];
        next.draw(this.fadeAlpha);
        current.draw(255 - this.fadeAlpha);
        // Stepping by 20 per frame draws levels 0, 20, ..., 240; after 13 frames the level reaches
        // 260, and the next group becomes current.
        this.fadeAlpha += 20;
        if (this.fadeAlpha >= 255) {
            this.fading = false;
            this.segmentIndex++;
        }
    }
}
