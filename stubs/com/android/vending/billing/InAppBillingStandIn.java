/*
 * Stand-in for the Google Play store's in-app billing service (the side the app binds to with
 * "com.android.vending.billing.InAppBillingService.BIND"). Nothing can be paid here: it knows no
 * products, offers no buy intent (BILLING_UNAVAILABLE) and owns nothing, so every account is
 * unpaid. Only a test's own call to setPurchase() makes it report a purchase.
 *
 * The app binds to it with the intent "com.android.vending.billing.InAppBillingService.BIND"
 * (package com.android.vending). Under Robolectric a test or the start harness hands it over with
 *   shadowOf(application).setComponentNameAndServiceForBindService(
 *       InAppBillingStandIn.COMPONENT, new InAppBillingStandIn());
 */
package com.android.vending.billing;

import android.content.ComponentName;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {

    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final class Purchase {
        final String sku;
        final String type;
        final String token;
        final String json;

        Purchase(String sku, String type, String token, String json) {
            this.sku = sku;
            this.type = type;
            this.token = token;
            this.json = json;
        }
    }

    /** Purchases a test has set, by token. */
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    /** Product of every purchase token the store issued, kept after a consume. */
    private static final Map<String, String> issued = new LinkedHashMap<>();

    /**
     * Test hook: the store now reports that this account bought sku ("inapp" or "subs"). Returns
     * the purchase data JSON the store reports for it.
     */
    public static synchronized String setPurchase(String packageName, String sku, String type, String developerPayload) {
        String token = "token." + sku + "." + (issued.size() + 1);
        String json = "{\"orderId\":\"GPA." + (1000 + purchases.size()) + "\",\"packageName\":\"" + packageName
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"developerPayload\":\"" + (developerPayload == null ? "" : developerPayload)
                + "\",\"purchaseToken\":\"" + token + "\",\"autoRenewing\":" + "subs".equals(type) + "}";
        purchases.put(token, new Purchase(sku, type, token, json));
        issued.put(token, sku);
        return json;
    }

    /** Whether the store issued this purchase token for this product (the store's receipt check). */
    public static synchronized boolean isIssued(String token, String sku) {
        return token != null && sku != null && sku.equals(issued.get(token));
    }

    /** Test hook: forget every purchase. */
    public static synchronized void clearPurchases() {
        purchases.clear();
        issued.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (InAppBillingStandIn.class) {
            for (Purchase p : purchases.values()) {
                if (p.type.equals(type)) {
                    items.add(p.sku);
                    data.add(p.json);
                    signatures.add("");
                }
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (InAppBillingStandIn.class) {
            return purchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    }
}
