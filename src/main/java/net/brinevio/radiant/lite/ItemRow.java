/*
 * Per-row cache of an item's last shown name, cost and slot value, with its three text objects.
 */
package net.brinevio.radiant.lite;

final class ItemRow {
    String name;
    int cost, shownStat;
    mojo.TextWriter nameText, costText, levelText;
    public ItemRow(mojo.TextWrapper f) {
        nameText = f.createFont(); costText = f.createFont(); levelText = f.createFont();
    }
}
