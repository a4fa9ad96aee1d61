/*
 * Runs a restore on its own thread by fetching owned, signature-checked purchases and passing them
 * to processPurchases. Any exception from either step posts notifyError instead.
 */
package net.brinevio.radiant.lite;

import java.util.HashMap;

/**
 * Runnable to restore the previous purchases from the billing service.
 */
final class InventoryTask implements Runnable {
    private BillingService service;

    InventoryTask(final BillingService service2) {
        service = service2;
    }

    public final void run() {
        try {
            HashMap<String, Purchase> purchases = service.fetchOwnedPurchases();
            service.processPurchases(purchases);
        } catch (Exception ex) {
            Store.notifyError();
        }
    }
}
