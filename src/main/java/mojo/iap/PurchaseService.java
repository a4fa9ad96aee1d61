/*
 * Turns store callbacks into deferred events on one shared service instance, which subclasses
 * supply by implementing connect, disconnect and purchase. Each static report or callback checks
 * isEnabled, then queues an event with that instance as its source, so nothing is sent while it is
 * disabled.
 */
package mojo.iap;

import mojo.Service;
import mojo.Util;
import mojo.event.Events;

import proguard.annotation.Keep;

@Keep
public abstract class PurchaseService extends Service
{
    private static PurchaseService instance;

    public boolean ready;

    public PurchaseService()
    {
        // Each construction replaces the shared instance, so the static methods target the latest
        // one, and one must exist before any of them is called.
        PurchaseService.instance = this;
    }

    // Event ids: 1 setup, 2 ready, 3 failure, 4 closed, 5 records
    public static void dispatchRecords(PurchaseRecord[] records)
    {
        if (PurchaseService.instance.isEnabled()) {
            Events.dispatchEventLater(PurchaseService.instance, 5, records);
        }
    }

    public static void reportRefund(String productId)
    {
        if (PurchaseService.instance.isEnabled()) {
            // Refund records carry type 1 and only a productId, with no timestamp or payload.
            PurchaseRecord p = new PurchaseRecord();
            p.type = 1;
            p.productId = productId;
            PurchaseService.dispatchRecords(new PurchaseRecord[] {p});
        }
    }

    public static void onSetup()
    {
        if (PurchaseService.instance.isEnabled()) {
            Events.dispatchEventLater(PurchaseService.instance, 1, null);
        }
    }

    public static void reportPurchase(String productId)
    {
        if (PurchaseService.instance.isEnabled()) {
            PurchaseRecord p = new PurchaseRecord();
            p.type = 0;
            p.productId = productId;
            // Purchases are type 0, stamped with the current time, and reuse the productId as
            // payload.
            p.timestamp = Util.now();
            p.payload = productId;
            PurchaseService.dispatchRecords(new PurchaseRecord[] {p});
        }
    }

    public static void onReady()
    {
        // This is set before the enabled check, so ready becomes true even when no event is sent.
        PurchaseService.instance.ready = true;
        if (PurchaseService.instance.isEnabled()) {
            Events.dispatchEventLater(PurchaseService.instance, 2, null);
        }
    }

    public static void onFailure()
    {
        if (PurchaseService.instance.isEnabled()) {
            Events.dispatchEventLater(PurchaseService.instance, 3, null);
        }
    }

    public static void onClosed()
    {
        if (PurchaseService.instance.isEnabled()) {
            Events.dispatchEventLater(PurchaseService.instance, 4, null);
        }
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract void purchase(String productId);
}
