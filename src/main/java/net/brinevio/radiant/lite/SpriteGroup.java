/*
 * Builds a frame visibility mask for the global sprite sheet from a tree of groups.
 * markVisibleFrames() walks the children depth first and then this group's own sprite ids, letting
 * each sprite mark its parts into one shared array, and passes the result to the sheet.
 */
package net.brinevio.radiant.lite;

import mojo.DataReader;
import mojo.Sprite;
import mojo.SpriteSheet;

/**
 * Hierarchical sprite group: sub-groups plus sprite object ids;
 * collects all referenced sprites into a sprite sheet visibility mask.
 */
public final class SpriteGroup extends GameObject {

    private SpriteGroup[] children;
    private short[] objectIds;

    private boolean[] visible;
    private SpriteSheet frames;

    @Override
    public final void read(DataReader reader) {
        int l1 = reader.readShort();
        this.children = new SpriteGroup[l1];
        for (int i = 0; i < l1; i++) {
            this.children[i] = (SpriteGroup) reader.readObject();
        }
        this.objectIds = reader.readShortArray();
    }

    public final void markVisibleFrames() {
        // The mask is sized to the sheet's frame count on first use; later calls reuse it without
        // clearing it.
        if (frames == null) {
            frames = Sprite.getSpriteSheet();
            visible = new boolean[frames.getFrameCount()];
        }
        collectVisible(visible);
        frames.setVisibleFrames(visible);
    }

    private void collectVisible(boolean[] vals) {
        for (int j = 0; j < children.length; j++) {
            children[j].collectVisible(vals);
        }
        for (int k = 0; k < objectIds.length; k++) {
            Sprite part = Sprite.getSprite(objectIds[k]);
            part.markParts(vals);
        }
    }
}
