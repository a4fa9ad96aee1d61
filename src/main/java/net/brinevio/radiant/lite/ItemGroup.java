package net.brinevio.radiant.lite;

final class ItemGroup {

    LayerItem[] items;

    /**
     * Draws every item at the given gray level.
     */
    public final void draw(int gray) {
        for (int j = 0; j < items.length; j++) {
            items[j].draw(gray);
        }
    }
}
