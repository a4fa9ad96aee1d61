/*
 * Upgrade shop screen. read loads the list of Marker items, resetScene lays out one row per item
 * and creates its text objects, and initAtlases binds the hero as the wallet before computing
 * affordability and labels. Pointer and key input move the selection, buy or leave. A purchase
 * deducts the item's value from the wallet's score, applies its bonus and refreshes the labels and
 * canBuy. onRender draws the bands, cash, rows and two bottom buttons in the highlight colour,
 * which cycles on selection changes, purchases and taps above the list.
 */
package net.brinevio.radiant.lite;

public final class UpgradeMenu
    extends GameScreen
{


    /**
     * Highlight colours cycled by nextColor.
     */
    private static final int[] palette = {
        0xFF00CDFF, 0xFFE100FF, 0xFFFFB400, 0xFF00FF9B,
        0xFFFF5000, 0xFFFF32FF
    };

    private Marker[] items;
    private ScrollingBackground hud;
    /**
     * The hero; its score is spent as cash.
     */
    private Board wallet;
    private int highlight;
    private int paletteIndex;
    /**
     * Cached by updateAffordable; it gates buy input and dims the buy button.
     */
    private boolean canBuy;
    private int selected;
    private int rowStartY;
    private int rowHeight;
    private mojo.TextWriter buyText;
    private mojo.TextWriter escText;
    private mojo.TextWriter cashLabel;
    private mojo.TextWriter cashValue;
    private int cashWidth;
    /**
     * Parallel to items; each row caches what was last laid out, so text is rebuilt only on
     * change.
     */
    private ItemRow[] rows;

    /**
     * Starts at -1 so the first refresh lays out the cash text for any non-negative score.
     */
    private int shownCash = -1;

    public UpgradeMenu() {}

    public final void read(mojo.DataReader r) {
        int n = r.readShort();
        items = new Marker[n];
        for (int i = 0; i < n; ++i) {
            items[i] = (Marker)r.readObject();
        }
        // Random start, so the first highlight colour varies.
        paletteIndex = mojo.CacheUtils.nextRandomInt(palette.length - 1);
    }

    protected final void resetScene() {
        super.resetScene();
        hud = ScrollingBackground.getInstance();
        // Example: image 24 is 20 high, so pad is 40; with a 480-high view and 4 items, rowHeight
        // is 100 and rowStartY is 90, the first row's centre.
        int pad = 2 * mojo.CacheUtils.getImage(24).getHeight();
        int n = items.length;
        // Needs at least one item, or this division throws ArithmeticException.
        rowHeight = (mojo.GameView.viewHeight - pad * 2) / n;
        rowStartY = pad + rowHeight / 2;
        mojo.TextWrapper font = BaseScreen.gameFont;
        buyText = font.createFont().layoutString(getLocalized("BUY"), 0);
        escText = font.createFont().layoutString(getLocalized("ESC"), 0);
        cashLabel = font.createFont().layoutString(getLocalized("CASH"), 0);
        cashValue = font.createFont();
        // Room reserved for the cash value, so the label sits that far to its left.
        cashWidth = font.measureString("00000");
        rows = new ItemRow[n];
        for (int i = 0; i < n; ++i) {
            rows[i] = new ItemRow(font);
        }
    }

    private void refreshLabels() {
        if (shownCash != wallet.score) {
            shownCash = wallet.score;
            // One shared builder, cleared before each use.
            mojo.StrBuilder b = OverlayUtil.labelCache;
            b.clear();
            mojo.NumberUtils.appendInt(b, shownCash);
            cashValue.layoutBuffer(b, 0);
        }

        int n = items.length;
        for (int i = 0; i < n; ++i) {
            Marker item = items[i];
            int slot = wallet.getSlotInfo(item);
            int cost = wallet.getValue(item);
            ItemRow r = rows[i];

            String name = item.name;
            mojo.StrBuilder b = OverlayUtil.labelCache;
            // Compared by reference; a new row has a null name, so the first refresh lays it out.
            if (r.name != name) {
                r.name = name;
                b.clear();
                b.appendObject(name);
                r.nameText.layoutBuffer(b, 0);
            }

            if (r.cost != cost) {
                r.cost = cost;
                b.clear();
                mojo.NumberUtils.appendInt(b, cost);
                r.costText.layoutBuffer(b, 0);
            }

            // slot info packs the current level in the low 16 bits and the maximum in the high bits
            if (slot != -1) {
                // Example: slot 0x00050002 shows level 2 of max 5.
                int level = slot & 0xFFFF;
                int max = slot >> 16;
                // Level 0 shows no level text; onRender applies the same test.
                if (level != 0 && r.shownStat != slot) {
                    r.shownStat = slot;
                    b.clear();
                    b.appendObject(mojo.ObjectTable.getLocalized("LEVEL"));
                    b.appendUnchecked(' ');
                    mojo.NumberUtils.appendInt(b, level);
                    b.appendUnchecked('/');
                    mojo.NumberUtils.appendInt(b, max);
                    r.levelText.layoutBuffer(b, 0);
                }
            }
        }
    }

    private void nextColor() {
        // Example: paletteIndex 7 picks palette[1] and moves on to 8.
        highlight = palette[paletteIndex++ % palette.length];
    }

    public final void initAtlases() {
        super.initAtlases();
        // Cleared before the wallet is bound, so buying stays blocked until updateAffordable runs.
        canBuy = false;
        // The wallet must be set before updateAffordable and refreshLabels, which both read it.
        wallet = GameScene.instance.hero;
        updateAffordable();
        refreshLabels();
        nextColor();
    }

    public final void onResize(int w, int h) {
        super.onResize(w, h);
        hud.rebuildMesh();
    }

    public final void onPointerUp(int x, int y) { }

    public final void onPointerDown(int x, int y) {
        // top equals pad from resetScene; bottom is the far edge of the last row.
        int top = rowStartY - rowHeight / 2;
        int bottom = items.length * rowHeight + top;

        if (y >= top && y <= bottom) {
            // Example: top 40, rowHeight 100, y 255 selects row 2; y equal to bottom gives n and
            // is clamped to the last row.
            selected = mojo.CacheUtils.clamp((y - top) / rowHeight,
                                             0, items.length - 1);
            updateAffordable();
            nextColor();
            mojo.GameView.instance.onHide();
            return;
        }

        // Taps above the list only change the colour.
        if (y < top) { nextColor(); return; }

        mojo.QuadSprite esc = mojo.CacheUtils.getImage(22);
        int bw = esc.getWidth(), bh = esc.getHeight();

        // Both buttons sit in the bottom corners and use image 22's size; buying needs canBuy.
        if (OverlayUtil.hitTest(x, y, 0, mojo.GameView.viewHeight - bh, bw, bh))
            reattach();
        else if (canBuy && OverlayUtil.hitTest(x, y, mojo.GameView.viewWidth - bw, mojo.GameView.viewHeight - bh, bw, bh))
            buySelected();
    }

    protected final void reattach() {
        if (mojo.GameView.ready) {
            mojo.GameView.instance.onHide();
            TrialPurchaseScreen.showScreen(parent);
        } else super.reattach();
    }

    private void buySelected() {
        Marker item = items[selected];
        int cost = wallet.getValue(item);
        // No affordability check here; callers test canBuy first.
        wallet.score -= cost;
        wallet.applyBonus(item.getType());
        refreshLabels();
        // Cash and availability changed, so canBuy is recomputed.
        updateAffordable();
        nextColor();
        OverlayUtil.openDialog(969);
    }

    public final void onKeyUp(int key) {
        boolean consumed = true;
        int n = items.length;

        switch (key) {
        case 3:
            // Moves toward index 0 and stops at the first row without wrapping.
            if (selected > 0) {
                selected--;
                updateAffordable();
                nextColor();
                mojo.GameView.instance.onHide();
            }
            break;
        case 4:
            if (selected < n - 1) {
                selected++;
                updateAffordable();
                nextColor();
                mojo.GameView.instance.onHide();
            }
            break;
        case 7:
        case 15:
            if (canBuy) buySelected();
            break;
        case 14:
            reattach();
            break;
        default:
            consumed = false;
            break;
        }

        // Unhandled keys go to the base screen.
        if (!consumed) super.onKeyUp(key);
    }

    private void updateAffordable() {
        Marker item = items[selected];
        // Buying requires enough score and that the wallet reports the item as available.
        canBuy = wallet.getValue(item) <= wallet.score
                 && wallet.isAvailable(item);
    }

    public final void onRender() {
        hud.update();
        hud.draw();

        mojo.QuadSprite brush = mojo.CacheUtils.getImage(24);
        mojo.QuadSprite bg = mojo.CacheUtils.getImage(23);
        int sw = mojo.GameView.viewWidth, sh = mojo.GameView.viewHeight;

        brush.setColor(highlight);
        // The horizontal factor is sw divided by the image width, scaled by 65536, so the band
        // spans the full view.
        OverlayUtil.drawOverlay(brush, 0, 0, 0, (sw << 16) / brush.getWidth(), 0x20000);

        bg.setColor(OverlayUtil.tintColor(highlight, 0x2666));
        OverlayUtil.drawOverlay(bg, 0, sh - bg.getHeight() * 2 + 4, 0, (sw << 16) / bg.getWidth(), 0x20000);

        cashLabel.setColor(highlight);
        // Example: with a 1024-wide view, the value's right edge is at 890 and the label ends
        // cashWidth before it.
        cashLabel.translate(scale(890) - cashWidth, 46 - 1, 32 | 2);
        cashValue.setColor(highlight);
        cashValue.translate(scale(890), 46 - 1, 32 | 2);

        bg.setColor(highlight);
        int baseY = rowStartY;
        int n = items.length;
        int step = rowHeight;
        for (int i = 0; i < n; ++i) {
            int color = highlight;
            // The selected row gets a band drawn behind it and its text switches from highlight to
            // 0xFF000000.
            if (i == selected) {
                OverlayUtil.drawOverlay(bg, 0, baseY - bg.getHeight(), 0x05, (sw << 16) / bg.getWidth(), 0x20000);
                color = 0xFF000000;
            }

            Marker item = items[i];
            int slot = wallet.getSlotInfo(item);
            wallet.getValue(item);
            ItemRow r = rows[i];

            mojo.Sprite icon = item.getFrames();
            icon.translate(95, baseY);

            r.nameText.setColor(color);
            r.nameText.translate(scale(165), baseY, 32 | 1);
            r.costText.setColor(color);
            r.costText.translate(scale(890), baseY, 32 | 2);

            if (slot != -1 && (slot & 0xFFFF) != 0) {
                r.levelText.setColor(color);
                r.levelText.translate(scale(730), baseY, 32 | 2);
            }
            baseY += step;
        }

        mojo.QuadSprite esc = mojo.CacheUtils.getImage(22);
        int bottom = sh + 4;
        esc.setColor(highlight);
        // The same image is drawn twice, mirrored: ESC at the bottom left and BUY at the bottom
        // right.
        esc.translate(-14, bottom, 8 | 1);
        // The buy button is drawn tinted when the item can't be bought.
        if (!canBuy) esc.setColor(OverlayUtil.tintColor(highlight, 0x4000));
        esc.translate(sw + 14, bottom, 8 | 2);

        int bw = esc.getWidth();
        // Example: bw 100 puts the ESC label at x 36 and the BUY label at sw - 36.
        int lx = bw / 2 - 14;
        int ly = bottom - esc.getHeight() / 2;
        escText.setColor(0xFF000000);
        escText.translate(lx, ly, 16 | 32 | 0);
        buyText.setColor(0xFF000000);
        buyText.translate(sw - lx, ly, 16 | 32 | 0);
    }

    // maps a coordinate on a 1024-wide reference layout to the current view width
    private static int scale(int x) { return mojo.GameView.viewWidth * x / 1024; }
}
