/*
 * Drives in-app billing through the store's bound billing service, using version 3 of its API for
 * in-app items. getInstance builds the single object and its RSA key. setup, restore and purchase
 * only record work through scheduleAction, and run then performs it on the UI thread by binding
 * the service, starting an InventoryTask thread or launching the buy flow. onServiceConnected sets
 * the ready flag that the other calls check, and onActivityResult finishes a purchase after
 * checking its signature. Outcomes reach listeners only through Store's static notify and dispatch
 * methods, where notifyPurchased posts a FAILURE message and notifyFailed posts a SUCCESS one.
 */
package net.brinevio.radiant.lite;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;

import mojo.CacheUtils;
import mojo.Platform;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingService extends Store implements ServiceConnection, Runnable {
    /**
     * Created lazily; the implicit Store constructor call also registers it as the instance that
     * the static notify methods post to.
     */
    private static BillingService instance3;

    private Context context;
    /**
     * Bitmask of ACTION_* flags waiting for run, changed only while holding the object lock in
     * scheduleAction and run.
     */
    private volatile int pendingActions;
    /**
     * Sku of the purchase in progress: set by purchase, read by run and onActivityResult, and
     * cleared when the buy flow returns. A second purchase before run executes overwrites it, so
     * only the last sku is bought.
     */
    private String pendingSku;
    /**
     * Set on connection and cleared on disconnection; unbind uses it to tell whether a binding was
     * made.
     */
    private IInAppBillingService billingService;

    /**
     * Checks every purchase signature; it stays null if the embedded key fails to parse, and setup
     * then skips binding.
     */
    private PublicKey publicKey;

    /**
     * Creates the object on first call and takes its context from Platform.activity, so that
     * activity must exist by then.
     */
    public static BillingService getInstance() {
        if (instance3 == null) {
            final BillingService bill = new BillingService();
            instance3 = bill;
            bill.context = Platform.activity;

            try {
                // Decodes the embedded base64 X.509 RSA key; any failure is swallowed and leaves
                // publicKey null.
                byte[] decoded = CacheUtils.base64Decode(
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhYJSmTH7bHYKd9tRFj409VG/FtmzCMUyrRyhQAjzWEo7cBbMlX3xr24vz6/KemsehZp8Ywr09Afd6H5NwCOdAQxKcl81FR2lCiT1kId4HX53KECjPjv4DnjLKAJUgxADXRc0xAkloFhj/uc8XezXeioejMd61oaEXD7IBDeaPD63uyNV9Kl8qTZixsWDD3gCVAedpbYmOcqLt/novlP1Q3K6OL/N3uvmLwjxnR7oqBA9WEAYBPl2VhVbrwPz8xm81ikVVe9cmyE2NScTwciF+aO7l58fU6qjoE9sGUIO+b9UCcKUJX4jLw7gABD9Y9ChXxdgvcLbV5a6qq0h9UEyqwIDAQAB"
                );
                X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                bill.publicKey = kf.generatePublic(spec);
            } catch (Exception e) {
            }
        }
        return instance3;
    }

    /**
     * Releases the service binding only when one was made; the fields keep their values.
     */
    public static void unbind() {
        if (instance3 != null) {
            if (instance3.billingService != null) {
                instance3.context.unbindService(instance3);
            }
        }
    }

    @Override
    public final void setup() {
        // Already connected: posts the ready event again instead of binding a second time.
        if (getReady()) {
            Store.notifyReady(); // billing service already initialized
            return;
        }
        // Without a key no purchase could be verified, so event 1 (billing could not be set up) is
        // posted at once.
        if (publicKey != null) {
            scheduleAction(ACTION_INITIALIZE);
        } else {
            Store.notifyInitialized();
        }
    }

    @Override
    public final void restore() {
        // Restore needs a connected service; otherwise event 3 (restore failed) is posted.
        if (ready) {
            scheduleAction(ACTION_RESTORE);
        } else {
            Store.notifyError();
        }
    }

    @Override
    public final void purchase(final String sku) {
        // When not ready, the sku is reported through notifyPurchased, which posts a FAILURE
        // message.
        if (ready) {
            pendingSku = sku;
            scheduleAction(ACTION_PURCHASE);
        } else {
            Store.notifyPurchased(sku);
        }
    }

    /**
     * Bit flags, so several requests can wait in one pendingActions value; run handles them in the
     * order initialize, restore, purchase.
     */
    private static final int ACTION_INITIALIZE = 0x01, ACTION_RESTORE = 0x02, ACTION_PURCHASE = 0x04;

    private void scheduleAction(int action) {
        boolean needToScheduleRun;
        synchronized(this) {
            // Only the call that finds the mask empty posts run to the UI thread; later calls just
            // add bits. Example: restore then purchase before run executes gives 0x02|0x04 = 0x06,
            // and one run handles both.
            needToScheduleRun = (pendingActions == 0);
            pendingActions |= action;
        }
        if (needToScheduleRun) Platform.activity.runOnUiThread(this);
    }

    public final void run() {
        int actions;
        synchronized(this) {
            // Takes and clears the mask under the lock, so actions scheduled while this run
            // executes start a new run.
            actions = pendingActions;
            pendingActions = 0;
        }

        if ((actions & ACTION_INITIALIZE) != 0) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // If no service answers the bind action in the store package, billing is reported as
            // not set up and no binding is attempted.
            if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
                // service/app not available, skip the billing feature
                Store.notifyInitialized();
            } else {
                // Binding is asynchronous; readiness arrives later through onServiceConnected.
                context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            }
        }
        if ((actions & ACTION_RESTORE) != 0) {
            // Restore calls the remote service on its own thread rather than the UI thread.
            new Thread(new InventoryTask(this)).start();
        }
        if ((actions & ACTION_PURCHASE) != 0) {
            String sku = pendingSku;
            try {
                Bundle bundle = billingService.getBuyIntent(3, context.getPackageName(), sku, "inapp", "");
                // A code of 0 launches the buy flow, 7 hands the sku to PurchaseFallbackTask on a
                // new thread, and any other code posts a FAILURE message.
                int code = getResponseCode(bundle);
                if (code == 0) {
                    PendingIntent intent = (PendingIntent) bundle.getParcelable("BUY_INTENT");
                    // The result of the purchase screen is matched in onActivityResult by
                    // BILLING_REQUEST_CODE.
                    Platform.activity.startIntentSenderForResult(intent.getIntentSender(), BILLING_REQUEST_CODE, new Intent(), 0, 0, 0);
                } else if (code == 7) {
                    // SKU_ALREADY_OWNED
                    new Thread(new PurchaseFallbackTask(this, sku)).start();
                } else {
                    Store.notifyPurchased(sku);
                }
            } catch (Exception ex) {
                // Any exception, including a missing buy intent, ends the purchase with a FAILURE
                // message.
                Store.notifyPurchased(sku);
            }
        }
    }

    public final void onServiceDisconnected(ComponentName name) {
        // Losing the service clears ready, so restore and purchase fail until setup binds again.
        billingService = null;
        ready = false;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        billingService = IInAppBillingService.Stub.asInterface(service);
        try {
            // A non-zero answer or a remote error reports the not-set-up event and leaves ready
            // false.
            int response = billingService.isBillingSupported(3, context.getPackageName(), "inapp");
            if (response != 0) {
                Store.notifyInitialized();
                return;
            }
        } catch (Exception ex) {
            Store.notifyInitialized();
            return;
        }
        // ready is set before notifyReady, which sets it again on the Store instance. The details
        // query then runs on its own thread.
        ready = true;
        Store.notifyReady();
        // start query thread for details on all items
        new Thread(new DetailsQueryTask(this)).start();
    }

    /**
     * Sends the codes of items whose initBase64Tables returns true and calls
     * StoreItem.parseTimestamp with each returned productId. Remote and JSON errors propagate to
     * DetailsQueryTask.
     */
    protected final void queryDetails() throws RemoteException, JSONException {
        // populate ids
        StoreItem[] items = StoreItem.getItems();
        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < items.length; ++i) {
            StoreItem item = items[i];
            if (item.initBase64Tables())
                ids.add(item.code);
        }
        // query for details
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", ids);
        Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
        // A missing RESPONSE_CODE counts as success; without DETAILS_LIST nothing is parsed.
        if (getResponseCode(skuDetails) == 0 && skuDetails.containsKey("DETAILS_LIST")) {
            ArrayList<String> responses = skuDetails.getStringArrayList("DETAILS_LIST");
            for (String response : responses) {
                JSONObject details = new JSONObject(response);
                String sku = details.optString("productId");
                details.optString("price");

                StoreItem.parseTimestamp(sku);
            }
        }
    }

    /**
     * Finishes the buy flow started in run. Every path except a verified, parseable purchase of
     * the pending sku ends in notifyPurchased, which posts a FAILURE message. A matching purchase
     * is either reported as a success directly when initAtlases is false, or consumed on a
     * ConsumeTask thread.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == BILLING_REQUEST_CODE) {
            // back from the purchase flow
            if(intent == null) {
                // The flow returned no data at all.
                Store.notifyPurchased(pendingSku);
            } else {
                int code;
                // Uses the same decoding as getResponseCode: a missing code means 0, an Integer or
                // Long is used as is, and any other type becomes 6.
                Object oCode = intent.getExtras().get("RESPONSE_CODE");
                if (oCode == null) {
                    code = 0;
                } else if (oCode instanceof Integer) {
                    code = ((Integer) oCode).intValue();
                } else if (oCode instanceof Long) {
                    code = (int) ((Long) oCode).longValue();
                } else {
                    code = 6; // RESULT_ERROR
                }

                // -1 is Activity.RESULT_OK; both it and a response code of zero are required.
                if(resultCode == (-1) && code == 0) {
                    String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");

                    // Absent or empty data or signature cannot be verified.
                    if(purchaseData == null || purchaseData.length() == 0 || dataSignature == null || dataSignature.length() == 0) {
                        Store.notifyPurchased(pendingSku);
                    } else if(!verifySignature(publicKey, purchaseData, dataSignature)) {
                        Store.notifyPurchased(pendingSku);
                    } else {
                        Purchase purchase = null;

                        // Unparseable JSON leaves purchase null, which is treated as a failure.
                        try {
                            purchase = new Purchase(purchaseData);
                        } catch(Exception ex) {
                        }

                        if(purchase == null) {
                            Store.notifyPurchased(pendingSku);
                        } else {
                            String productId = purchase.getProductId();

                            StoreItem product = StoreItem.parseTimestamp(productId);

                            // The purchase must be known to StoreItem.parseTimestamp and be for
                            // the sku this flow requested.
                            if(product != null && productId.equals(pendingSku)) {
                                // When initAtlases is false, the item is reported as a success
                                // through notifyFailed without being consumed. Otherwise
                                // ConsumeTask consumes it on another thread and reports the
                                // outcome.
                                if(!product.initAtlases()) {
                                    Store.notifyFailed(pendingSku);
                                } else {
                                    new Thread(new ConsumeTask(this, purchase)).start();
                                }
                            } else {
                                Store.notifyPurchased(pendingSku);
                            }
                        }
                    }
                } else {
                    Store.notifyPurchased(pendingSku);
                }
            }
            // ConsumeTask takes its sku from the Purchase, so clearing the pending sku here does
            // not affect it.
            pendingSku = null;
        }
    }

    /**
     * Builds a SUCCESS message for each item whose initBase64Tables returns true and that appears
     * in purchases under its code. Items with initAtlases false are reported as they are; the
     * others are reported only when consumePurchase succeeds. All messages go out in one dispatch,
     * possibly empty, followed by the restore-finished event.
     */
    protected final void processPurchases(final HashMap<String, Purchase> purchases) {
        // collect a message for each owned item
        StoreItem[] items = StoreItem.getItems();
        ArrayList<BillingMessage> dispatchesList = new ArrayList<BillingMessage>(purchases.size());
        for(int i = 0; i < items.length; ++i) {
            StoreItem item = items[i];
            if(!item.initBase64Tables()) continue;

            Purchase purchase = purchases.get(item.code);
            if(purchase == null) continue;
            boolean dispatch = false;
            if(!item.initAtlases()) {
                dispatch = true;
            } else {
                dispatch = consumePurchase(purchase);
            }
            if(dispatch) {
                dispatchesList.add(createMessage(purchase));
            }
        }
        BillingMessage[] dispatches = (BillingMessage[]) dispatchesList.toArray(new BillingMessage[dispatchesList.size()]);
        Store.dispatch(dispatches);
        Store.notifyCancelled();
    }

    /**
     * Pages through owned in-app purchases by continuation token until the token is empty or
     * absent. Only entries whose signature verifies are kept, keyed by the sku from the item list.
     * A non-zero response or a missing list throws and drops earlier pages; a later entry for the
     * same sku overwrites an earlier one.
     */
    protected final HashMap<String, Purchase> fetchOwnedPurchases() throws Exception {
        HashMap<String, Purchase> purchases = new HashMap<String, Purchase>(16);
        String continuationToken = null;
        do {
            Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", continuationToken);
            int response = getResponseCode(ownedItems);
            if (response != 0) {
                // failed to recover purchase list
                throw new Exception("bad response");
            }
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                throw new Exception("missing fields");
            }

            // One verifier per page; verifyWith feeds it each entry in turn, and a completed
            // verify returns it to its initialized state.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The three parallel lists are walked by index, with the data list setting the count.
            int n = purchaseDataList.size();
            for (int i = 0; i < n; ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);

                if (verifyWith(sig, purchaseData, signature)) {
                    Purchase purchase = new Purchase(purchaseData);
                    purchases.put(sku, purchase);
                }
            }
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));

        return purchases;
    }

    /**
     * Returns true only when the token is non-empty and the service answers 0; remote errors give
     * false.
     */
    protected final boolean consumePurchase(Purchase purchase) {
        String token = purchase.getToken();
        if (token == null || token.equals("")) {
            return false;
        }
        try {
            return (billingService.consumePurchase(3, context.getPackageName(), token) == 0);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Builds a SUCCESS message for the purchased product id.
     */
    private static BillingMessage createMessage(Purchase purchase) {
        BillingMessage msg = new BillingMessage();
        msg.setCode(BillingMessage.SUCCESS);
        msg.setSku(purchase.getProductId());
        purchase.getOrderId();
        purchase.getPurchaseTime();
        return msg;
    }

    /**
     * Tags the buy flow so that onActivityResult can recognise its result.
     */
    private final static int BILLING_REQUEST_CODE = 29697;

    /**
     * Checks a SHA1withRSA signature over the message's bytes in the platform charset against the
     * base64 signature. Any exception, such as bad base64, yields false.
     */
    private static boolean verifySignature(PublicKey key, final String message, final String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(message.getBytes());
            if (sig.verify(CacheUtils.base64Decode(signature))) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Same check with a caller-owned Signature already prepared by initVerify, so one key setup
     * serves a whole page.
     */
    private static boolean verifyWith(Signature sig, final String message, final String signature) {
        try {
            sig.update(message.getBytes());
            if (sig.verify(CacheUtils.base64Decode(signature))) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads RESPONSE_CODE from a service bundle: absent counts as 0, an Integer or Long gives its
     * value, and any other type gives 6. Example: a Long 7 becomes 7.
     */
    private static int getResponseCode(final Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            return 6; // RESULT_ERROR
        }
    }

}
