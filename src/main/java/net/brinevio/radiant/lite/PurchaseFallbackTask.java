package net.brinevio.radiant.lite;

import java.util.HashMap;

/**
 * Runnable scheduled when SKU_ALREADY_OWNED is returned. It queries the owned purchases and finds
 * the owned item. If the item has to be consumed, it consumes it before reporting the result.
 */
final class PurchaseFallbackTask implements Runnable {
    private BillingService service;
    private String sku;

    PurchaseFallbackTask(final BillingService service2, final String sku2) {
        service = service2;
        sku = sku2;
    }

    public final void run() {
        Purchase existingPurchase = null;
        try {
            HashMap<String, Purchase> purchases = service.fetchOwnedPurchases();
            // A fetch error and an sku that is not owned both end in notifyPurchased.
            existingPurchase = purchases.get(sku);
        } catch (Exception ex) {
        }

        if (existingPurchase == null) {
            Store.notifyPurchased(sku);
            return;
        }

        StoreItem product = StoreItem.parseTimestamp(sku);
        if (product == null) {
            Store.notifyPurchased(sku);
        } else {
            // Products failing initAtlases are reported through notifyFailed without consuming.
            if (!product.initAtlases()) {
                Store.notifyFailed(sku);
            } else {
                boolean needsFalse = service.consumePurchase(existingPurchase);
                // A successful consume reports through notifyFailed, and a failed one through
                // notifyPurchased.
                if (needsFalse) {
                    Store.notifyFailed(sku);
                } else {
                    Store.notifyPurchased(sku);
                }
            }
        }
    }
}
