package net.brinevio.radiant.lite;

import mojo.TextWrapper;

public final class LayoutConfig {
	public ScoreEntry[] items;
	/**
	 * Ids and labels are parallel; each pair becomes one tab.
	 */
	public int[] ids;
	public String[] labels;
	public TextWrapper font;
	public TextWrapper smallFont;

	public int bgColor;
	public int dimColor;
	public int selectedColor;
	public int dimSelectedColor;

	/**
	 * Width holds the selected tab id and height the second query value, not pixel sizes.
	 */
	public int width;
	public int height;
}
