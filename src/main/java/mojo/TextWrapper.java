/*
 * Abstract font: subclasses supply line metrics and measureChars, and this class builds multi-line
 * bounds and greedy word wrapping on top of them. A static registry, filled by loadAll, maps font
 * indices to instances for getFont. toBuffer and layoutChars return shared objects (scratchBuffer,
 * sharedMetrics) that the next call overwrites, and wrapText also reuses scratchBuffer while
 * measuring.
 */
package mojo;

public abstract class TextWrapper
  extends ObjectTable
{
  /**
   * In wrapText, characters from 512 up to this value continue a word instead of starting a new
   * one.
   */
  protected int maxWidth = 512;
  
  private static TextWrapper[] registry;
  private static Rect sharedMetrics = new Rect();
  
  private static final StrBuilder scratchBuffer = new StrBuilder(128);
  
  public int measureString(String text)
  {
    return measureBuffer(toBuffer(text));
  }
  
  private int measureBuffer(StrBuilder indent)
  {
    return measureChars(indent.chars, 0, indent.length);
  }
  
  public final int measureRange(StrBuilder indent, int bufferOffset, int charCount)
  {
    return measureChars(indent.chars, bufferOffset, charCount);
  }
  
  public final Rect measureBounds(String value)
  {
    StrBuilder s = toBuffer(value);
    return layoutChars(s.chars, 0, s.length);
  }
  
  /**
   * A non-empty line adds lineHeight, an empty one adds leading, and a final line without a
   * trailing newline adds lineHeight − lastLineTrim; "ab\n\ncd" gives 2·lineHeight + leading −
   * lastLineTrim. Only right and bottom are set.
   */
  public final Rect layoutChars(char[] buffer, int offset, int charCount)
  {
    int lineHeight = getLineHeight();
    int lastLineTrim = getLastLineTrim();
    int leading = getLeading();
    
    int limit = offset + charCount;
    int y = 0;
    int lineStart = offset;
    int maxWidth = 0;
    for (int i = offset; i < limit; i++)
    {
      char ch = buffer[i];
      if (ch == '\n')
      {
        if (i > lineStart)
        {
          y += lineHeight;
          maxWidth = Math.max(maxWidth, 
            measureChars(buffer, lineStart, i - lineStart));
        }
        else
        {
          y += leading;
        }
        lineStart = i + 1;
      }
    }
    if (limit > lineStart)
    {
      y += lineHeight - lastLineTrim;
      maxWidth = Math.max(maxWidth, 
        measureChars(buffer, lineStart, limit - lineStart));
    }
    Rect dim = sharedMetrics;
    dim.right = maxWidth;
    dim.bottom = y;
    
    return dim;
  }
  
  public final String wrapText(int pixelWidth, String text)
  {
    int length = text.length();
    int offset = 0;
    int limit = offset + length;
    char[] lineBuffer = new char[length * 2];
    
    // start of the current output line
    int item = 0;
    
    // line0 is the write position in lineBuffer and pos the read position in text.
    int line0 = 0;
    int pos = 0;
    // the current line holds '\f' escapes that must be skipped when measuring
    boolean lineHasFormat = false;
    while (true)
    {
      boolean multiByte = false;
      boolean spacePad = false;
      int j = pos;
      // Consumes a run of characters below '!': the run collapses to one space if it held a space,
      // newlines are copied and start a new line, '\f' is copied together with the character after
      // it, and other control characters are dropped.
      while (j < limit)
      {
        char ch = text.charAt(j);
        if (ch >= '!') {
          break;
        }
        spacePad |= ch == ' ';
        
        j++;
        if (ch == '\n')
        {
          lineBuffer[(line0++)] = '\n';
          item = line0;
        }
        else if (ch == '\f')
        {
          multiByte = true;
          char next = text.charAt(j++);
          lineBuffer[(line0++)] = 12;
          lineBuffer[(line0++)] = next;
        }
      }
      if (j >= limit) {
        break;
      }
      // A word runs from j up to k: its first character always, then characters above space and
      // below 512, plus those in the literal, so any other character starts a separate word.
      int k = j + 1;
      while (k < limit)
      {
        char ch = text.charAt(k);
        boolean isBreak;
        if (ch > ' ')
        {
          isBreak = ch < 512;
          if (!isBreak) {
            isBreak = ch < maxWidth;
          }
          if (!isBreak) {
            isBreak = "\u3001\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u3002\u301c\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(ch) != -1;
          }
        }
        else
        {
          isBreak = false;
        }
        if (!isBreak) {
          break;
        }
        k++;
      }
      pos = k;
      int wordPos = line0;
      if (spacePad) {
        lineBuffer[(wordPos++)] = ' ';
      }
      text.getChars(j, k, lineBuffer, wordPos);
      int end = wordPos + (k - j);
      
      int lineWidth;
      // The '\f' escape pairs are stripped into scratchBuffer so they add no width.
      if ((lineHasFormat) || (multiByte))
      {
        scratchBuffer.length = 0;
        scratchBuffer.setLength(end - item);
        int i = item;
        int p = 0;
        char[] chars = scratchBuffer.chars;
        while (i < end)
        {
          char ch = lineBuffer[i];
          if (ch != '\f') {
            chars[(p++)] = ch;
          } else {
            i++;
          }
          i++;
        }
        scratchBuffer.setLength(p);
        lineWidth = measureChars(scratchBuffer.chars, 0, scratchBuffer.length);
      }
      else
      {
        lineWidth = measureChars(lineBuffer, item, end - item);
      }
      // Too wide: a newline replaces the space and the word starts the next line; a word alone on
      // its line is kept unbroken even when it is wider than pixelWidth.
      if (lineWidth > pixelWidth)
      {
        if (item != line0)
        {
          lineBuffer[(line0++)] = '\n';
          item = line0;
        }
        else
        {
          item = line0;
        }
        text.getChars(j, k, lineBuffer, line0);
        line0 += (k - j);
        lineHasFormat = false;
      }
      else
      {
        line0 = end;
      }
      lineHasFormat |= multiByte;
    }
    return new String(lineBuffer, 0, line0);
  }
  
  static int findLineEnd(char[] buffer, int off, int end)
  {
    // Returns the index of the first newline in [off, end), or end when there is none.
    for (int i = off; i < end; i++) {
      if (buffer[i] == '\n')
      {
        end = i;
        break;
      }
    }
    return end;
  }
  
  static StrBuilder toBuffer(String str)
  {
    StrBuilder sb = scratchBuffer;
    sb.length = 0;
    sb.appendObject(str);
    return sb;
  }
  
  public static TextWrapper getFont(int index)
  {
    return registry[index];
  }
  
  public static void loadAll(String array)
  {
    // Asset layout: a count, then that many ids passed to GameView.createScreen, then each font's
    // own data in the same order after resetBits. A missing asset leaves registry as it was.
    DataReader rd = Platform.readAsset(array);
    if (rd != null)
    {
      int num = rd.readShort();
      registry = new TextWrapper[num];
      GameView gv = GameView.instance;
      for (int i = 0; i < num; i++)
      {
        int id = rd.readShort();
        TextWrapper screen = (TextWrapper)gv.createScreen(id);
        registry[i] = screen;
      }
      rd.resetBits();
      for (int i = 0; i < num; i++) {
        registry[i].read(rd);
      }
      rd.release();
    }
  }
  
  public abstract int getLineHeight();
  
  public abstract int measureChars(char[] chars, int offset, int count);
  
  public abstract int getLastLineTrim();
  
  public abstract int getLeading();
  
  public abstract TextWriter createFont();
}
