package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Play Store app (package com.android.vending) with its in-app billing service,
 * installed on the Robolectric host as on a Play device. It answers unpaid: billing is supported,
 * no purchase is owned and a purchase does not complete (the buy flow answers "cancelled"). Only a
 * test's own call to {@link #own} makes it list a product as owned; it cannot sign for the game's
 * key, so it signs with a key of its own.
 */
public final class PlayStore extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private static final int OK = 0, USER_CANCELED = 1;

    public static PlayStore service;

    private final Set<String> owned = new LinkedHashSet<String>();
    private PrivateKey key;

    /** Installs the Play Store package and registers its billing service for binding. */
    public static PlayStore install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);

        ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND));

        service = new PlayStore();
        Intent bind = new Intent(BIND).setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service);
        return service;
    }

    /** A test's own call: from now on the store lists this product as owned. */
    public synchronized void own(String sku) {
        owned.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : 3; // BILLING_UNAVAILABLE
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
            details.add(json("productId", sku, "type", type));
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(USER_CANCELED);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String sku : owned) {
            String purchase = json("productId", sku, "packageName", packageName, "purchaseToken", "token-" + sku);
            skus.add(sku);
            data.add(purchase);
            signatures.add(sign(purchase));
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String sku : owned)
            if (purchaseToken.equals("token-" + sku))
                return owned.remove(sku) ? OK : 8;
        return 8; // ITEM_NOT_OWNED
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2)
                o.put(pairs[i], pairs[i + 1]);
            return o.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String data) {
        try {
            if (key == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                key = generator.generateKeyPair().getPrivate();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(data.getBytes());
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
