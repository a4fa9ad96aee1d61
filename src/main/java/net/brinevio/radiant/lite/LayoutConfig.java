/*
 * Holds the entries, tab ids and labels, fonts and colors that ListScreen fills and
 * LeaderboardLayout reads.
 */
package net.brinevio.radiant.lite;

import mojo.TextWrapper;

public final class LayoutConfig {
	public ScoreEntry[] items;
	public int[] ids;
	public String[] labels;
	public TextWrapper font;
	public TextWrapper smallFont;

	public int bgColor;
	public int dimColor;
	public int selectedColor;
	public int dimSelectedColor;

	public int selectedId;
	public int scope;
}
