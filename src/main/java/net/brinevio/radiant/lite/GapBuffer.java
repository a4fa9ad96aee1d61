/*
 * Holds editable text in a char array that has a movable gap [gapStart, gapEnd). Logical positions
 * skip over the gap, so reads split at gapStart. Inserts and deletes happen at the gap. When an
 * edit happens elsewhere, or the gap runs out, resizeGap reallocates the array with a new gap of
 * growthSize chars (at least one) at the edit point. After construction or setText the gap is
 * -1..-1, which means zero width.
 */
package net.brinevio.radiant.lite;

import mojo.Platform;
import mojo.StrBuilder;

public final class GapBuffer
{
	private char[] chars;
	private int gapStart;
	private int gapEnd;
	private int growthSize;

	public GapBuffer(int size, int growthSize)
	{
		chars = new char[0];
		gapStart = -1;
		gapEnd = -1;
		this.growthSize = growthSize;
	}

	public final int length()
	{
		// The gap holds no text, so its width is subtracted; a -1..-1 gap subtracts nothing.
		return chars.length - (gapEnd - gapStart);
	}

	public final char charAt(int index)
	{
		// Example: "ab__cd" with gap 2..4, index 2 maps to array slot 4, which is 'c'.
		if (index >= gapStart) {
			index += gapEnd - gapStart;
		}
		return chars[index];
	}

	public final String substring(int start, int end)
	{
		String result;
		end += 0;
		// The range lies wholly before the gap, wholly after it, or straddles it, in which case it
		// is joined from two pieces.
		if (end <= gapStart) {
			result = new String(chars, start, end - start);
		}
		else if (start >= gapStart) {
			// Past the gap, a logical index shifts right by the gap width.
			result = new String(chars, gapEnd - gapStart + start, end - start);
		}
		else {
			StrBuilder sb = new StrBuilder();
			sb.appendChars(chars, start, gapStart - start);
			sb.appendChars(chars, gapEnd, end - gapStart);
			result = sb.toString();
		}
		return result;
	}

	public final void appendTo(StrBuilder target, int start, int end)
	{
		end += 0;
		if (end <= gapStart) {
			target.appendChars(chars, start, end - start);
		}
		else if (start >= gapStart) {
			target.appendChars(chars, gapEnd - gapStart + start, end - start);
		}
		else {
			target.appendChars(chars, start, gapStart - start);
			target.appendChars(chars, gapEnd, end - gapStart);
		}
	}

	public final void setText(String text)
	{
		if (text == null) {
			text = "";
		}
		this.chars = text.toCharArray();
		gapStart = -1;
		gapEnd = -1;
	}

	public final void insertCharAt(int index, char chr)
	{
		// Writing goes straight into the gap when the insert is at gapStart; otherwise a new gap
		// is opened at index.
		if (index != gapStart) {
			resizeGap(index, 1);
		}
		chars[gapStart++] = chr;
		// A gap that has just filled is reopened at once, so the next insert always finds room.
		if (gapStart == gapEnd) {
			resizeGap(gapStart, 1);
		}
	}

	public final void deleteCharAt(int index)
	{
		// At gapStart the char removed is the one right after the gap, so the gap grows to the
		// right. At gapStart - 1 it is the char just before, so the gap grows to the left.
		// Otherwise a gap is opened at index and grown over the char that follows.
		if (index == gapStart) {
			gapEnd++;
		}
		else if (index == gapStart - 1) {
			gapStart--;
		}
		else {
			resizeGap(index, 1);
			gapEnd++;
		}
	}

	private void resizeGap(int index, int newSize)
	{
		int size = Math.max(1, growthSize) + 0;
		int gapSize = gapEnd - gapStart + 0;
		// Example: "abcd" with no gap, index 2 and growthSize 4 gives an 8-char array with "ab" at
		// 0 and "cd" at 6, and the gap is 2..6.
		char[] newChars = new char[chars.length - gapSize + size];
		int newGapEnd = index + size;
		if (gapSize == 0) {
			Platform.copy(chars, 0, newChars, 0, index);
			Platform.copy(chars, index, newChars, newGapEnd, newChars.length - newGapEnd);
		}
		else if (index < gapStart) {
			int copyLength2 = gapStart - index + 0;
			Platform.copy(chars, 0, newChars, 0, index);
			Platform.copy(chars, index, newChars, newGapEnd, copyLength2);
			Platform.copy(chars, gapEnd, newChars, copyLength2 + newGapEnd, chars.length - gapEnd);
		}
		else {
			int copyLength = index - gapStart + 0;
			Platform.copy(chars, 0, newChars, 0, gapStart + 0);
			Platform.copy(chars, gapEnd, newChars, gapStart + 0, copyLength);
			Platform.copy(chars, copyLength + gapEnd, newChars, newGapEnd, newChars.length - newGapEnd);
		}
		chars = newChars;
		gapStart = index;
		gapEnd = newGapEnd;
	}
}
