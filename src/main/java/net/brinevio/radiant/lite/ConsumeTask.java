package net.brinevio.radiant.lite;

/**
 * Runnable scheduled after a verified purchase. It consumes the purchase and reports the result.
 */
final class ConsumeTask implements Runnable {
    private BillingService service;
    private Purchase purchase;

    ConsumeTask(final BillingService service2, final Purchase purchase2) {
        service = service2;
        purchase = purchase2;
    }

    public final void run() {
        String sku = purchase.getProductId();
        // The consume is a blocking remote call, hence this separate thread. True reports through
        // notifyFailed and false through notifyPurchased.
        boolean needsDispatch = service.consumePurchase(purchase);
        if (needsDispatch) {
            Store.notifyFailed(sku);
        } else {
            Store.notifyPurchased(sku);
        }
    }

}
