/*
 * Positions and draws one image or text element of a FadeSequence group. load() reads size,
 * margin, alignment, text and image id. init() resolves the texture or lays out the text, fills in
 * zero sizes from the content and computes the draw box; relayout() recomputes that box after a
 * view resize. draw() centres the sprite, or the text when there is no sprite, in the box at the
 * requested gray level.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.DataReader;
import mojo.GameView;
import mojo.ObjectTable;
import mojo.QuadSprite;
import mojo.ShapeDraw;
import mojo.TextWrapper;
import mojo.TextWriter;

final class LayerItem {

    private int width;
    private int height;
    private int imageId;
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    private int scale;
    private int alignX;
    private int alignY;
    private TextWriter textSprite;
    private String text;
    private QuadSprite sprite;

    private int drawX;
    private int drawY;
    private int drawWidth;
    private int drawHeight;
    /**
     * Static, so all items share one transform; draw() sets its scale before each use.
     */
    private static FixedTransform tint = new FixedTransform();

    public final void load(DataReader reader) {
        width = reader.readShort();
        height = reader.readShort();
        int v = reader.readShort();
        alignX = reader.readByte();
        alignY = reader.readByte();
        text = ObjectTable.getLocalized(reader.readAscii());
        imageId = reader.readShort();
        if (reader.readBit()) {
            scale = reader.readInt();
        } else {
            // The default scale 65536 is 1.0 in the 16.16 fixed point that init() undoes with >>
            // 16.
            scale = 65536;
        }
        // Image items get the margin on all four sides; text items get it only above and below, so
        // their left and right margins stay 0.
        if (imageId != -1) {
            marginLeft = v;
            marginRight = v;
        }
        marginTop = v;
        marginBottom = v;
    }

    public final void init() {
        if (imageId != -1) {
            sprite = CacheUtils.getTexture(imageId);
            if (width == 0) {
                // A zero size is derived from the texture: scale 32768 with a 200-pixel-wide
                // texture gives (32768 * 200) >> 16 = 100.
                width = (scale * sprite.getWidth()) >> 16;
            }
            if (height == 0) {
                height = (scale * sprite.getHeight()) >> 16;
            }
        } else if (text.length() > 0 && textSprite == null) {
            TextWrapper font = BaseScreen.gameFont;
            textSprite = font.createFont();
            String wrapped = font.wrapText(width, text);
            textSprite.layoutString(wrapped, 0);
            if (height == 0) {
                height = textSprite.getHeight();
            }
        }
        computeLayout(0, 0, GameView.viewWidth, GameView.viewHeight);
    }

    public final void release() {
        if (sprite != null) {
            sprite.dispose();
        }
    }

    public final void relayout() {
        computeLayout(0, 0, GameView.viewWidth, GameView.viewHeight);
    }

    private void computeLayout(int layoutX, int layoutY, int maxWidth, int maxHeight) {
        int k = width + marginLeft;
        int l = k + marginRight;
        int h = height + marginBottom + marginTop;
        // The outer box (content plus margins) is clamped to the view, which can shrink dw and dh
        // below the content size.
        if (l > maxWidth || h > maxHeight) {
            l = Math.min(maxWidth, l);
            h = Math.min(maxHeight, h);
        }
        int dx;
        int dw;
        // Case 4 centres, case 1 aligns to the right edge, case 5 stretches to the full width, and
        // 0 or any other value aligns left. Example: view 960, width 200, margins 20 give l = 240;
        // case 4 yields dx = 360 + 20 = 380 and dw = 200.
        switch (alignX) {
            case 0:
                dx = 0;
                dw = l - marginLeft - marginRight;
                break;
            case 4:
                dx = (maxWidth - l) / 2;
                dw = l - marginLeft - marginRight;
                break;
            case 1:
                dx = maxWidth - l;
                dw = l - marginLeft - marginRight;
                break;
            case 5:
                dx = 0;
                dw = maxWidth - marginLeft - marginRight;
                break;
            default:
                dx = 0;
                dw = l - marginLeft - marginRight;
                break;
        }
        dx += marginLeft;
        int dy;
        int dh;
        // The vertical cases mirror the horizontal ones: 4 centres, 3 aligns to the bottom, 5
        // fills the height, and 2 or any other value aligns to the top.
        switch (alignY) {
            case 4:
                dy = (maxHeight - h) / 2;
                dh = h - marginBottom - marginTop;
                break;
            case 5:
                dy = 0;
                dh = maxHeight - marginBottom - marginTop;
                break;
            case 3:
                dy = maxHeight - h;
                dh = h - marginBottom - marginTop;
                break;
            case 2:
                dy = 0;
                dh = h - marginBottom - marginTop;
                break;
            default:
                dy = 0;
                dh = h - marginBottom - marginTop;
                break;
        }
        dy += marginTop;
        drawX = dx;
        drawY = dy;
        drawWidth = dw;
        drawHeight = dh;
    }

    public final void draw(int gray) {
        int color = ShapeDraw.gray(gray);
        // An item with a texture never draws its text; the value 48 is passed unchanged to both
        // draw paths.
        if (sprite != null) {
            tint.setScale(scale);
            sprite.setColor(color);
            sprite.transform(drawX + drawWidth / 2, drawY + drawHeight / 2,
                    48, tint);
        } else if (textSprite != null) {
            textSprite.setColor(color);
            textSprite.translate(drawX + drawWidth / 2, drawY + drawHeight / 2,
                    48);
        }
    }
}
