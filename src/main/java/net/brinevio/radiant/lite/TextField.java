/*
 * Edits a text value held in a gap buffer, with a cursor index and a separate length count. The
 * key and character handlers change the buffer and cursor, set needsLayout when the text changes,
 * and then call layoutText. layoutText copies the text into a shared builder, lays it out in a
 * renderer created from the font on first use and measures the width up to the cursor. draw
 * renders the text and a blinking caret at that width. A font must be set before measure, draw or
 * any input, because layoutText and updateWidth use it.
 */
package net.brinevio.radiant.lite;

import mojo.Rect;
import mojo.StrBuilder;
import mojo.TextWrapper;
import mojo.TextWriter;

public final class TextField extends Widget
{
    /**
     * Shared by all text fields; it only holds a copy of the text during layoutText or
     * updateWidth.
     */
    private static StrBuilder scratch = new StrBuilder();
    
    private GapBuffer chars;
    /**
     * Character count, kept in step with each insert and delete instead of being read back from
     * the buffer.
     */
    private int length;
    private int maxLength = Integer.MAX_VALUE;
    private int color = -1;
    private int cursor;
    private TextWrapper font;
    private TextWriter renderer;
    private int textWidth;
    private int blinkCounter;
    private boolean needsLayout = true;
    
    public TextField()
    {
        setVisible(true);
        setStyle(LayoutParams.FILL);
        chars = new GapBuffer(50, 100);
    }
    
    public final void setColor(int rgba)
    {
        color = rgba;
    }
    
    public final void setFont(TextWrapper f)
    {
        if (font == f)
            return;
        
        font = f;
        renderer = null;
        needsLayout = true;
    }
    
    public final void setMaxLength(int max)
    {
        maxLength = max;
    }
    
    public final String getText()
    {
        return chars.substring(0, length);
    }
    
    public final void setText(String text)
    {
        chars.setText(text);
        length = chars.length();
        cursor = length;
        
        needsLayout = true;
    }
    
    private void layoutText()
    {
        if (!needsLayout)
            return;
        needsLayout = false;
        
        if (renderer == null)
            renderer = font.createFont();
        
        scratch.clear();    
        chars.appendTo(scratch, 0, length);
        
        renderer.layoutBuffer(scratch, 0);
        // Pixel width of the text before the cursor, where draw places the caret.
        textWidth = font.measureRange(scratch, 0, cursor);
    }

    /**
     * Recomputes only the caret offset after the cursor moves, without laying out the text again.
     */
    private void updateWidth()
    {
        scratch.clear();
        chars.appendTo(scratch, 0, length);
        
        textWidth = font.measureRange(scratch, 0, cursor);
    }
        
    @Override
    public final void onLayout()
    {
        layoutText();
    }
    
    @Override
    public final void measure(Rect out, int hWidth, int hHeight)
    {
        layoutText();
        
        out.left = renderer.getWidth();
        out.top = font.getLineHeight();
    }
    
    @Override
    public final boolean handlesKey(int key)
    {
    	return true;
    }
    
    @Override
    public final void onKey(int code)
    {
        switch (code) {
        // KEY_BACKSPACE
        case 65544:
        {
            // A pending layout from earlier edits is kept even when a backspace at position 0
            // changes nothing.
            boolean dirty = needsLayout;
            boolean changed = true;
            if (cursor > 0)
            {
            	// Removes the character before the cursor and moves the cursor back: text abc with
            	// the cursor at 3 becomes ab with the cursor at 2.
            	chars.deleteCharAt(--cursor);
                --length;
            }
            else
            	changed = false;
            needsLayout = changed | dirty;
            break;
        }
        // KEY_DELETE
        case 65663:
        {
            boolean dirty = needsLayout;
            boolean changed = true;
            if (cursor < length)
            {
                // Removes the character at the cursor and leaves the cursor in place.
                chars.deleteCharAt(cursor);
                --length;
            }
            else
            	changed = false;
            needsLayout = changed | dirty;
            break;
        }
        
        // enter
        case 7:
        	notifyListeners(0, null);
        	break;
            
        // left
        case 5:
        {
        	if (cursor > 0)
        		--cursor;
	        updateWidth();
            break;
        }
        
        // right
        case 6:
        {
        	if (cursor < length)
        		++cursor;
	        updateWidth();
            break;
        }
        
        // up: move back to the previous line break
        case 3:
        {
        	// The pre-decrement leaves the cursor on the newline it finds, or at 0.
        	while ((cursor > 0) && !isNewline(chars.charAt(--cursor)))
            	;
	        updateWidth();
            break;
        }
        
        // down: move forward to the next line break
        case 4:
        {
        	// Stops on the next newline or at the end of the text.
        	while ((cursor < length) && !isNewline(chars.charAt(cursor)))
            	++cursor;
	        updateWidth();
            break;
        }
        }
        
        // Lays the text out again only if this key changed it.
        layoutText();
    }
    
    @Override
    public final void onChar(char ch)
    {
        // A carriage return notifies listeners like the enter key and inserts nothing.
        if (ch == '\r')
        {
        	notifyListeners(0, null);
        	return;
        }
        
        if (ch < 32)
            return;
        
        // Only letters, digits, space and the characters . , * + - are accepted, and only while
        // length is under maxLength; other characters are dropped.
        if ((length < maxLength) &&
        		(((ch >= 'a') && (ch <= 'z')) || 
        		((ch >= 'A') && (ch <= 'Z')) || 
        		((ch >= '0') && (ch <= '9')) || 
        		(" .,*+-".indexOf(ch) != -1)))
        {
        	chars.insertCharAt(cursor, ch);
            ++cursor;
            ++length;
            needsLayout = true;
        }
        
        layoutText();
    }
    
    @Override
    public final void draw()
    {
        layoutText();
        
        int x = 0 + posX;
        int y = originY + posY;
        short width = this.width;
        short height = this.height;
        
        renderer.setColor(color);
        renderer.translate(x, y, 0);
        
        ++blinkCounter;
        // Bit 0x10 of the counter flips every 16 draws, so the caret shows for 16 frames and hides
        // for 16.
        if ((blinkCounter & 0x10) != 0)
            fillRectAtOrigin(color, x + textWidth, y, 2, height);
    }
    
    private static boolean isNewline(char c)
    {
    	return (c == '\n');
    }
}
