/*
 * Base for text sprites that lay out characters. The String and StrBuilder helpers both end in
 * layoutChars, which subclasses implement, and layoutBuffer passes the builder's own array and
 * used length.
 */
package mojo;

public abstract class TextWriter extends AnchoredSprite
{
    protected void onLayoutSet(final TextWrapper layout)
    {
    }

    public final TextWriter layoutString(final String str, final int breakMode)
    {
        return layoutBuffer(TextWrapper.toBuffer(str), breakMode);
    }

    public final TextWriter layoutBuffer(final StrBuilder sb, final int breakMode)
    {
        return layoutChars(sb.chars, 0, sb.length, breakMode);
    }

    public abstract TextWriter layoutChars(final char[] chars, final int start, final int len, final int breakMode);

}
