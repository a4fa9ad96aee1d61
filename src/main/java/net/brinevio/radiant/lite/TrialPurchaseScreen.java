/*
 * Shows a trial purchase offer and drives the purchase. read stores the screen as the static
 * instance and loads its localized lines. addItems lays out the first line as a heading and the
 * remaining non-blank lines below it, and the YEP! button posts a purchase of the trial product.
 * Store callback type 5 reports the result, and the outcome message is shown only while sku is
 * set, which happens when a purchase starts here; deactivation clears it.
 */
package net.brinevio.radiant.lite;

import mojo.DataReader;
import mojo.GameView;
import mojo.Platform;
import mojo.TextWrapper;
import mojo.Widget;

public final class TrialPurchaseScreen
extends GameScreen {

    public static TrialPurchaseScreen instance;

    private String[] items;
    private String sku;

    @Override
    public void read(DataReader reader) {
        instance = this;
        paused = true;
        items = getLocalizedAll(reader.readAsciiArray());
    }

    @Override
    protected void addItems(ContainerNode base) {
        addRect(base, BaseScreen.selectorSize, percentWidth(BaseScreen.gapSize), 96);

        FixableContainer settings = new FixableContainer();
        settings.setTag(1);
        settings.setStyle(LayoutParams.FILL);
        settings.addListener(this);
        base.addChild(settings);
        settings.setLayout(new LinearLayout(BaseScreen.gapY, 2));

        LayoutParams style = getShape(0, 3);
        LayoutParams style2 = getShape(1, 3);
        TextWrapper dark = BaseScreen.checkTexture;
        TextWrapper bright = BaseScreen.scrollTexture;
        addLabel(settings, items[0], bright, BaseScreen.rowSpacing, style);

        for (int i = 1; i < items.length; i++) {
            String line = items[i];
            if (!TextUtil.isBlank(line)) {
                addBoldLabel(settings, line, dark, BaseScreen.columnWidth, style2);
            }
        }
    }

    @Override
    protected void addOverlays(ContainerNode base) {
        // Button ids 2 and 1 come back as the low byte handled in onWidgetEvent.
        newButton(base, 2, getLocalized("NO"), null, 0xCCCCCCCC);
        newListButton(base, 1, getLocalized("YEP!"), null, 0xFFFFFFFF);
    }

    @Override
    public void onCallback(int type, Object sender, Object data) {
        if (sender == transition) {
            refreshBase();
        } else if (sender instanceof Store) {
            switch (type) {

                case 5: {
                    // data is cast to a BillingMessage array, and with no "trial" entry nothing
                    // happens.
                    BillingMessage item = BillingMessage.findMessage((BillingMessage[]) data, "trial");
                    boolean success = item != null;

                    if (success) {
                        boolean purchased = item.isSuccess();
                        if (purchased) {
                            // GameView.ready is cleared on a successful purchase, and onDeactivate
                            // reads that flag later.
                            GameView.ready = false;
                            GameView.instance.onKeyState(BaseScreen.cursorX, false);
                        }
                        if (sku != null) {
                            if (purchased) {
                                transitionTo(getLocalized("Thank you for your support!"), false);
                            } else {
                                transitionTo(getLocalized("Purchase Failed"), false);
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            super.onCallback(type, sender, data);
        }
    }

    @Override
    protected void onWidgetEvent(int type) {
        // Only the low 8 bits carry the button id.
        int eventId = type & 0xFF;
        switch (eventId) {

            case 1: {
                StoreItem item = StoreItem.isBackupFile("trial");
                Store store = Platform.store();
                // Both a "trial" store item and a platform store are needed; otherwise the
                // unavailable message is shown.
                boolean success = item != null && store != null;
                if (success) {
                    transitionTo(getLocalized("Requesting Purchase..."), true);
                    // sku must be set before post, because run() buys sku.
                    sku = item.code;
                    Platform.post(this);
                } else {
                    transitionTo(getLocalized("Service Unavailable"), false);
                }
                break;
            }

            case 2: {
                super.reattach();
                break;
            }
        }
    }

    @Override
    public void initAtlases() {
        super.initAtlases();
        returnFromTransition();
    }

    @Override
    public void onDeactivate() {
        sku = null;
        // The analytics goal is recorded whenever GameView.ready is false at deactivation, which
        // includes after a successful purchase.
        if (!GameView.ready) {
            AnalyticsTracker.instance.parseTimestamp("/goal/trial");
        }
        super.onDeactivate();
    }

    @Override
    public void run() {
        Platform.store().purchase(sku);
    }

    public static void showScreen(Widget parent) {
        // read must have run first because instance is set only there; otherwise dialog is null
        // here.
        TrialPurchaseScreen dialog = instance;
        dialog.parent = parent;
        GameView.instance.switchTo(dialog);
    }

}
