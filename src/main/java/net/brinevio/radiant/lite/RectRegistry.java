/*
 * Keeps id-tagged rectangles in one int array, five ints per entry, and hit-tests them in
 * insertion order. find returns the id of the first rectangle holding the point, or -1; right and
 * bottom edges are exclusive, so a rectangle at x 10 with width 20 covers x 10 to 29.
 */
package net.brinevio.radiant.lite;

import mojo.Platform;

public final class RectRegistry {

	private int count;
	
	public RectRegistry(int capacity) {
	}

	// each entry: id, x, y, width, height
	private int[] entries = new int[40];
	
	public final void clear() {
		count = 0;
	}

	/**
	 * entries never grows: its 40 ints hold 8 rectangles, and add writes at count.
	 */
	public final void add(int id, int x, int y, int width, int height) {
		write(count, id, x, y, width, height);
		count++;
	}

	public final void update(int id, int x, int y, int width, int height) {
		int i = indexOf(id);
		if (i != -1) {
			write(i, id, x, y, width, height);
		}
	}

	/**
	 * Moves every later entry down by one record so the list stays in order; an unknown id changes
	 * nothing.
	 */
	public final void remove(int id) {
		final int i = indexOf(id);
		if (i != -1) {
			count--;
			int k = i + 1;
			int n = count - i;
			if (n != 0 && k != i)
				Platform.copy(entries, k*5, entries, i*5, n*5);
		}
	}

	public final int find(int x, int y) {
		for (int i = 0; i < count; i++) {
			int j = i*5+1;
			int px = entries[j++];
			int py = entries[j++];
			int width = entries[j++];
			int height = entries[j++];
			
			boolean hit = x >= px && x < px + width && y >= py && y < py + height;
			if (hit)
				return entries[i*5];
		}
		return -1;
	}

	/**
	 * With duplicate ids, the first match wins.
	 */
	private int indexOf(int id) {
		int index = 0;
		for (int i = 0; i < count;) {
			if (entries[index] == id)
				return i;
			i++;
			index += 5;
		}
		return -1;
	}
	
	private void write(int n, int id, int x, int y, int width, int height) {
		int m = n*5;
		entries[m++] = id;
		entries[m++] = x;
		entries[m++] = y;
		entries[m++] = width;
		entries[m++] = height;
	}
}
