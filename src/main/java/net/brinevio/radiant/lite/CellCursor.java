/*
 * Steps a sprite sheet through a run of consecutive cells taken from the sheet's anchor data for a
 * cursor, repeating the run a set number of times or without end; call start before hasNext and
 * advance.
 */
package net.brinevio.radiant.lite;

public final class CellCursor
{

    mojo.Sprite sheet;

    private int step;
    private int cell;
    private int firstCell;
    private int lastIndex;
    private int cellsPerRow;

    public CellCursor(mojo.Sprite sheet) {
        this.sheet = sheet;
    }

    public final void start(int cursor) {
        int first = sheet.getAnchorX(cursor);
        int last  = sheet.getAnchorY(cursor);
        int rows  = sheet.getAnchorFlag(cursor);
        int per   = last - first + 1;
        // a non-positive repeat count means the sequence never ends
        int end   = (rows > 0) ? rows * per - 1 : Integer.MAX_VALUE;
        firstCell = first;
        lastIndex = end;
        cellsPerRow = per;
        step = -1;
        cell = firstCell;
    }

    /**
     * step starts at -1, so advance must run once before the first cell is shown.
     */
    public final boolean hasNext() { return step < lastIndex; }

    public final void advance() {
        ++step;
        // Example: first 4, last 6, repeat 2 gives cellsPerRow 3 and lastIndex 5, so steps 0..5
        // show cells 4, 5, 6, 4, 5, 6.
        int idx = Math.min(step, lastIndex);
        int col = idx % cellsPerRow;
        cell = firstCell + col;
        sheet.setCurrentFrame(cell);
    }
}
