package net.brinevio.radiant.lite;

import mojo.Notifier;
import mojo.Platform;

/**
 * Static interface through which the billing implementation posts store events to its listeners.
 */
public abstract class Store extends Notifier {
    /**
     * Set by the constructor. Every static notify method dereferences it, so a Store must exist
     * before any of them is called. A later Store replaces it.
     */
    private static Store instance;

    protected boolean ready;

    /**
     * Should only be created once.
     */
    public Store() {
        instance = this;
    }

    /**
     * Whether the billing service is connected and ready.
     */
    public final boolean getReady() {
        return ready;
    }

    /**
     * Billing could not be set up.
     */
    public static void notifyInitialized() {
        if (instance.hasListeners()) PostedEvent.post(instance, 1, null);
    }

    /**
     * Environment is now ready to make requests.
     */
    public static void notifyReady() {
        // Set even when no one is listening, so getReady reports the connection either way.
        instance.ready = true;
        if (instance.hasListeners()) PostedEvent.post(instance, 2, null);
    }

    /**
     * Restore request failed.
     */
    public static void notifyError() {
        if (instance.hasListeners()) PostedEvent.post(instance, 3, null);
    }

    /**
     * Restore request has finished.
     */
    public static void notifyCancelled() {
        if (instance.hasListeners()) PostedEvent.post(instance, 4, null);
    }

    /**
     * Purchase transaction has failed.
     */
    public static void notifyPurchased(String sku) {
        if (instance.hasListeners()) {
            BillingMessage msg = new BillingMessage();
            msg.setCode(BillingMessage.FAILURE);
            msg.setSku(sku);
            dispatch(new BillingMessage[] { msg });
        }
    }

    /**
     * Purchase has finished successfully.
     */
    public static void notifyFailed(String sku) {
        if (instance.hasListeners()) {
            BillingMessage msg = new BillingMessage();
            msg.setCode(BillingMessage.SUCCESS);
            msg.setSku(sku);
            // Runs only when listeners exist, and always before the message is dispatched.
            Platform.now();
            dispatch(new BillingMessage[] { msg });
        }
    }

    public static void dispatch(BillingMessage[] messages) {
        // Event 5 carries the array itself. With no listeners, the messages are dropped.
        if (instance.hasListeners()) PostedEvent.post(instance, 5, messages);
    }

    /**
     * Set up communication between application and billing service.
     */
    public abstract void setup();

    /**
     * Request a restore, to retrieve any previous purchase that the user may have made.
     */
    public abstract void restore();

    /**
     * Make a purchase.
     */
    public abstract void purchase(String code);

}
