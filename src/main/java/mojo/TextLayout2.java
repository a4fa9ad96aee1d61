/*
 * Bitmap font layout. read decodes metrics and flags, builds charSet (the supported characters in
 * glyph-table order) and takes glyph rectangles from the sprite sheet named font. glyphIndex maps
 * a character to a charSet position, or an accented letter to a base letter plus an accent entry;
 * measureString, measureChars and layoutInto walk text through it. createFont must run before
 * layoutInto, since it sets the texture and size used by addQuad; layoutInto builds quads in one
 * static scratch buffer and hands them to TextBatch.upload.
 */
package mojo;

public final class TextLayout2 extends TextWrapper {

	/**
	 * Shared by every layout and refilled on each layoutInto, so its contents hold only until the
	 * next call.
	 */
	private static GeometryData scratchGeometry;
	private static int scratchCapacity;

	private boolean digits;
	private boolean accented;
	private boolean lowercase;
	private boolean uppercase;
	private String extraChars;
	private int ascent;
	private int charSpacing;
	private int lineAdvance;
	private int descent;
	private int leading;

	private int offsetX;
	private int offsetY;
	private int topOffset;

	private short[] glyphTable;
	private String charSet;
	private String lowerAlphabet;
	private String upperAlphabet;
	private int baseCount;
	private int lowerAccentStart;
	private Texture texture;
	private int texWidth;
	private int texHeight;

	private short[] glyphMetrics;
    
	@Override
	final public void read(DataReader dr) {
		// Bits of support mark optional fields: bit 0 a language byte, bit 1 a transliteration
		// flag, bits 2 to 4 offsetX, offsetY and topOffset; each shift below brings the next flag
		// to bit 0.
		int support = dr.readBits(5) << 1 >> 1;
		int language = (support & 1) != 0 ? dr.readByte() : 0;
		
		digits = dr.readBoolean();
		accented = dr.readBoolean();
		uppercase = dr.readBoolean();
		lowercase = dr.readBoolean();
		
		support = support >> 1;
		boolean translit = (support & 1) != 0 && dr.readBoolean();
		
		// Read string with additional characters
		extraChars = dr.readString();
		
		ascent = dr.readUnsignedByte();
		charSpacing = dr.readByte();
		lineAdvance = dr.readByte();
		descent = dr.readByte();
		leading = dr.readByte();
		
		support = support >> 1;
		if ((support & 1) != 0) {
			offsetX = dr.readByte();
		}
		
		support = support >> 1;
		if ((support & 1) != 0) {
			offsetY = dr.readByte();
		}
		
		// Tests the original bit 4 without a further shift.
		if (((support >> 1) & 1) != 0) {
			topOffset = dr.readByte();
		}

		// Load table of glyph offsets and glyph indices
		int numTableItems = dr.readShort();
		
		// Two shorts per charSet position: a vertical offset and a glyph rectangle index.
		glyphTable = new short[2 * numTableItems];
        dr.readShorts(glyphTable, 0, 2 * numTableItems);
		
		// Parallel tables: a letter's position here gives its uppercase form at the same position
		// in upperAlphabet.
		lowerAlphabet = "abcdefghijklmnopqrstuvwxyz\u00eb\u00e3\u00f5\u00e4\u00fc\u00f6\u0148\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u0171\u011b\u0161\u010d\u0159\u0155\u017e\u00fd\u016f\u0148\u00f1\u010f\u0165\u013e\u013a\u017a\u015b\u0107\u0144\u017c\u00ef\u00e3\u00f5\u00fb\u00e7\u0105\u0119\u0142\u015f\u0131\u0153";
		upperAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00cb\u00c3\u00d5\u00c4\u00dc\u00d6\u0147\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c2\u00ca\u00ce\u00d4\u0170\u011a\u0160\u010c\u0158\u0154\u017d\u00dd\u016e\u0147\u00d1\u010e\u0164\u013d\u0139\u0179\u015a\u0106\u0143\u017b\u00cf\u00c3\u00d5\u00db\u00c7\u0104\u0118\u0141\u015eI\u0152";
		
        String lowercaseAlphabet = "abcdefghijklmnopqrstuvwxyz";
        String uppercaseAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        // Language code 1 swaps both the plain alphabets and the case tables for another letter
        // set.
        if (language == 1) {
			lowercaseAlphabet = "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
			uppercaseAlphabet = "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f";
			
			lowerAlphabet = "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
			upperAlphabet = "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f";
		}
        
		StrBuilder sb = new StrBuilder();
        
        if (uppercase) {
        	sb.appendObject(uppercaseAlphabet);
        }
        if (lowercase) {
	        sb.appendObject(lowercaseAlphabet);
        }
		// Latin letters as well for transliterated text in another language
		if (language != 0 && translit) {
			if (uppercase) {
				sb.appendObject("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			}
			if (lowercase) {
				sb.appendObject("abcdefghijklmnopqrstuvwxyz");
			}
		}
		if (digits) {
			sb.appendObject("0123456789");
		}

		sb.appendObject(extraChars);
		
		// Positions below baseCount map straight to glyph-table entries.
		baseCount = sb.length;
		
		if (accented) {
			if (uppercase) {
				sb.appendObject("\u00cb\u00c3\u00d5\u00c4\u00dc\u00d6\u0147\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c2\u00ca\u00ce\u00d4\u0170\u011a\u0160\u010c\u0158\u0154\u017d\u00dd\u016e\u0147\u00d1\u010e\u0164\u013d\u0139\u0179\u015a\u0106\u0143\u017b\u00cf\u00c3\u00d5\u00db");
			}
			// Lowercase accented letters begin here; when accented is false this stays 0 and
			// charSet ends at baseCount.
			lowerAccentStart = sb.length;
			
			if (lowercase) {
				sb.appendObject("\u00eb\u00e3\u00f5\u00e4\u00fc\u00f6\u0148\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u0171\u011b\u0161\u010d\u0159\u0155\u017e\u00fd\u016f\u0148\u00f1\u010f\u0165\u013e\u013a\u017a\u015b\u0107\u0144\u017c\u00ef\u00e3\u00f5\u00fb");
			}
		}
		charSet = sb.toString();
		
		// Get atlas referenced by assets
		SpriteSheet atlas = SpriteSheet.findSheet("font");
		// Four shorts per glyph: x, y, width, height; read needs SpriteSheet.loadAll to have
		// loaded a sheet named font.
		glyphMetrics = atlas.getRects();
		
		if (language == 1) {
			// No width limit for this language
			maxWidth = Integer.MAX_VALUE;
		}
    }

	@Override
	public final int getLineHeight() {
		// Full line pitch: e.g. topOffset 2, ascent 10, descent 3 gives 15.
		return topOffset + ascent + descent; 
	}
    
	@Override
	public final int getLastLineTrim() {
		return descent;
	}
	
	@Override
	public final int getLeading() {
		return leading;
	}
	
	/**
	 * Returns -2 for a space or no-break space, -1 for an unsupported character, a charSet
	 * position below baseCount, or, for an accented letter, the accent's entry shifted left 16
	 * bits ORed with the base letter's position.
	 */
	private int glyphIndex(char c, boolean ignoreCase) {
		if (c == ' ' || c == 0xA0) {
			return -2;
		}
		// When ignoreCase is set, lowercase letters fall back to their uppercase form.
		if (ignoreCase) {
			int index = lowerAlphabet.indexOf(c);
			if (index != -1) {
				c = upperAlphabet.charAt(index);
			}
		}
		int index = charSet.indexOf(c);
		if (index == -1) {
			return -1;
		}
		if (index < baseCount) {
			return index;
		}
		String replace;
		int accentPos;
		if (index < lowerAccentStart) {
			int offset = index - baseCount;
			// Base letter for each position, in the same order as the accented uppercase block.
			replace = "EAOAUONAEIOUAEIOUAEIOUESCRRZYUNNDTLLZSCNZIAOU";
			replace = "" + replace.charAt(offset);
			
			String offsets = "477444200000111116666522220203272210000084776";
			// The accent's glyph-table entry is baseCount plus the digit stored at this position.
			int accentOffset = baseCount + (offsets.charAt(offset) - 48);
			accentPos = accentOffset << 16 | charSet.indexOf(replace);
		} else {
			int offset = index - lowerAccentStart;
			// Lowercase base letters in the same order as the lowercase accented block.
			replace = "eaoauonae\u0131ouae\u0131ouae\u0131ouescrrzyunndtllzscnz\u0131aou";
			replace = "" + replace.charAt(offset);
			
			String offsets = "477444200000111116666522220203272210000084776";
			int accentOffset = baseCount + (offsets.charAt(offset) - 48);
			accentPos = accentOffset << 16 | charSet.indexOf(replace);
		}
		return accentPos;
	}
	
	@Override
	final public int measureString(String text) {
		int width = 0;
		
		int length = text.length();
		if (length != 0) {
			final int lineAdvance = this.lineAdvance;
			final int charSpacing = this.charSpacing;
			final short[] glyphMetrics = this.glyphMetrics;
			final boolean ignoreCase = uppercase && !lowercase;
			
			int spacing = 0;
			
			for (int i = 0; i < length; i++) {
				char code = text.charAt(i + 0);
				// A form feed and the style character after it take no width.
				if (code == '\f') {
					i++;
					continue;
				}
				int index = glyphIndex(code, ignoreCase);
				
				if (index == -1) {
					continue;
				}
				
				// A space adds lineAdvance and drops the spacing before the next glyph; e.g. A 5
				// wide, B 6 wide, charSpacing 1: AB measures 12, A B measures 5 + lineAdvance + 6.
				if (index == -2) {
					width += lineAdvance;
					spacing = 0;
				} else {
					// Accented letters are measured by their base letter only.
					int res = index & 0xFFFF;
					index = glyphTable[1 + res * 2];
					
					width += spacing + glyphMetrics[2 + index * 4];
					spacing = charSpacing;
				}
			}
		}
		
		return width;
	}
	
	/**
	 * Same rules as measureString, over text[off] to text[off + len - 1].
	 */
	@Override
	public final int measureChars(char[] text, int off, int len) {
		int width = 0;
		
		if (len != 0) {
			final int lineAdvance = this.lineAdvance;
			final int charSpacing = this.charSpacing;
			final short[] glyphMetrics = this.glyphMetrics;
			final boolean ignoreCase = uppercase && !lowercase;
			
			int spacing = 0;
			
			for (int i = 0; i < len; i++) {
				char code = text[off + i];
				if (code == '\f') {
					i++;
					continue;
				}
				int index = glyphIndex(code, ignoreCase);
				
				if (index == -1) {
					continue;
				}
				
				if (index == -2) {
					width += lineAdvance;
					spacing = 0;
				} else {
					int res = index & 0xFFFF;
					index = glyphTable[1 + res * 2];
					
					width += spacing + glyphMetrics[2 + index * 4];
					spacing = charSpacing;
				}
			} 
		}
		
		return width;
	}

	@Override
	public final TextWriter createFont() {
		// Texture and its size are looked up once and shared by every batch this layout creates;
		// the atlas frame of the first glyph-table entry gives the texture.
		if (texture == null) {
			// Get atlas referenced by assets
			SpriteSheet atlas = SpriteSheet.findSheet("font");
			texture = atlas.getFrame(glyphTable[1]).texture;
			texWidth = texture.width;
			texHeight = texture.height;
		}
		
		TextBatch font = new TextBatch();
		font.onLayoutSet(this);
		
		return font;
	}

	final void layoutInto(TextBatch instance, char[] buffer, int offset, int length, int flags) {
		final int mark = offset + length;
		
		final boolean ignoreCase = uppercase && !lowercase;
		final short[] glyphMetrics = this.glyphMetrics;
		
		final int basePosition = topOffset;
		final int lineAdvance = this.lineAdvance;
		final int lineHeight = topOffset + ascent + descent;
		final int charSpacing = this.charSpacing;
		
		int shift = 0;
		int left;
		int right;
		
		// Line offset for aligned text
		if ((flags & 0x12) != 0) {
			if ((flags & 0x10) != 0) {
				shift = 1;
			} else {
				shift = 0;
			}
			
			Rect size = layoutChars(buffer, offset, length);
				
			if (size.bottom > ascent) {
				right = size.right;
				// Computes (right - firstLineWidth) >> shift: right 100 and a 60-wide line give 20
				// when halved, 40 otherwise.
				left = right - measureChars(buffer, offset, findLineEnd(buffer, offset, mark) - offset) >> shift;
			} else {
				right = 0;
				left = 0;
			}
		} else {
			right = 0;
			left = 0;
		}
		
		boolean neighbor = false;
		
		// Four vertices per character, doubled when accents may add a second quad; growth rounds
		// up to 128, e.g. 40 accented characters need 320 and allocate 384.
		int max = (this.accented ? 2 : 1) * length * 4;
		
		if (max > scratchCapacity) {
			if (scratchGeometry == null) {
				scratchGeometry = new GeometryData();
			} else {
				scratchGeometry.release();
			}
			max += 127;
			max &=~127;
			scratchGeometry.allocate(max, 514);
			scratchCapacity = max;
		}
		GeometryData frame = scratchGeometry;
		
		int textWidth = left;
		int mismatch = left;
		int spacing = 0;
		int width = left;
		int vertexCount = 0;
		
		int lineTop = basePosition;
		
		for (int start = offset; start < mark; start++) {
			char code = buffer[start];
			// A newline right after another newline advances by leading; otherwise it advances by
			// the full line height.
			if (code == '\n') {
				spacing = 0;
				width = 0;
				lineTop += neighbor ? this.leading : lineHeight;
				
				if (right != 0) {
					// For aligned text the next line starts at its own offset, found from its
					// measured width.
					int blank = measureChars(buffer, start + 1, findLineEnd(buffer, start + 1, mark) - start - 1);
					width = (right - blank) >> shift;
				}

				// mismatch keeps the leftmost line start, which is subtracted from textWidth at
				// the end.
				mismatch = Math.min(mismatch, width);
				neighbor = true;
				continue;
			}
			if (code == '\f') {
				// Skip the style code that follows
				start++;
				continue;
			}
			
			neighbor = false;
			
			int value = glyphIndex(code, ignoreCase);
			if (value == -1) {
				continue;
			}
			
			if (value == -2) {
				spacing = 0;
				width += lineAdvance;
				
				continue;
			}
			
			// glyphX is the pen position; spacing is 0 at line start and after spaces.
			int glyphX = spacing + width;
			
			if (value < baseCount) {
				int idx = value;
				// The table's vertical offset for this character, added to the line top.
				int dstY = glyphTable[0 + idx * 2];
				int glyph = glyphTable[1 + idx * 2];
				
				int srcX = glyphMetrics[0 + glyph * 4];
				int srcY = glyphMetrics[1 + glyph * 4];
				int srcWidth = glyphMetrics[2 + glyph * 4];
				int srcHeight = glyphMetrics[3 + glyph * 4];
				
				dstY += lineTop;
				
				addQuad(frame, vertexCount, glyphX, dstY, srcX, srcY, srcWidth, srcHeight);
				
				width = glyphX + srcWidth;
				textWidth = Math.max(textWidth, width);
				vertexCount += 4;
			} else {
				int idx = value & 0xFFFF;
				int glyph = glyphTable[1 + idx * 2];
				
				int srcX = glyphMetrics[0 + glyph * 4];
				int srcY = glyphMetrics[1 + glyph * 4];
				int srcWidth = glyphMetrics[2 + glyph * 4];
				int srcHeight = glyphMetrics[3 + glyph * 4];
				
				int dstY = lineTop + glyphTable[0 + idx * 2];
				
				addQuad(frame, vertexCount, glyphX, dstY, srcX, srcY, srcWidth, srcHeight);
				
				int index = glyphTable[1 + (value >> 16) * 2];
				
				srcX = glyphMetrics[0 + index * 4];
				srcY = glyphMetrics[1 + index * 4];
				int accentWidth = glyphMetrics[2 + index * 4];
				int accentHeight = glyphMetrics[3 + index * 4];
				
				// The accent is centred over the base glyph, which can fall on a half pixel, and
				// sits one pixel above its top, moved by offsetX and offsetY.
				float accentX = offsetX + glyphX + (srcWidth - accentWidth) / 2.0F;
				int accentY = (offsetY + dstY) - accentHeight - 1;
				
				addQuad(frame, vertexCount + 4, accentX, accentY, srcX, srcY, accentWidth, accentHeight);
				
				width = glyphX + srcWidth;
				textWidth = Math.max(textWidth, width);
				vertexCount += 8;
			}
			spacing = charSpacing;
		}
		
		// Width measured from the leftmost line start.
		textWidth = textWidth - mismatch;
		int textTop;
		// When the final pen position is past 0 the reported height includes ascent; empty text
		// reports height 0.
		if (width > 0) {
			textTop = lineTop + ascent;
		} else {
			textTop = lineTop;
		}
		if (textWidth == 0) {
			textTop = 0;
		}
		
		instance.upload(texture, textWidth, textTop, frame, vertexCount / 4);
	}

	private void addQuad(GeometryData frame, int offset, float dstX, float dstY, int srcX, int srcY, int srcWidth, int srcHeight) {
		// Destination rectangle in pixels; texture coordinates are fractions of the texture size
		// set by createFont.
		frame.putQuad(offset, dstX, dstY, dstX + srcWidth, dstY + srcHeight, (float) srcX / texWidth, (float) srcY / texHeight, (float) (srcX + srcWidth) / texWidth, (float) (srcY + srcHeight) / texHeight);
	}
}
