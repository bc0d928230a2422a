// Stand-in for the Play Store's billing service, reached by the bind intent
// "com.android.vending.billing.InAppBillingService.BIND". It answers unpaid: nothing can be bought
// or consumed, and it holds no products or purchases unless a test adds them with addProduct or
// addPurchase.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingServiceStandIn extends Service {
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final String TYPE_INAPP = "inapp";

    // sku -> product details as JSON text
    private static final Map<String, String> products = new LinkedHashMap<>();
    // each purchase as {sku, purchase data, signature}
    private static final List<String[]> purchases = new ArrayList<>();

    /** For tests: offers an in-app product. */
    public static synchronized void addProduct(String sku, String title, String description, String price) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", TYPE_INAPP);
            details.put("price", price);
            details.put("title", title);
            details.put("description", description);
            products.put(sku, details.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For tests: records an owned in-app purchase with its data and signature. */
    public static synchronized void addPurchase(String sku, String purchaseData, String signature) {
        purchases.add(new String[] {sku, purchaseData, signature});
    }

    /** For tests: drops every product and purchase added. */
    public static synchronized void clear() {
        products.clear();
        purchases.clear();
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> detailsList = new ArrayList<>();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null && TYPE_INAPP.equals(type)) {
                synchronized (BillingServiceStandIn.class) {
                    for (String sku : skus) {
                        if (products.containsKey(sku)) {
                            detailsList.add(products.get(sku));
                        }
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESPONSE_OK);
            result.putStringArrayList("DETAILS_LIST", detailsList);
            return result;
        }

        /** No purchase flow exists here, so no BUY_INTENT is given. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESPONSE_BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> itemList = new ArrayList<>();
            ArrayList<String> dataList = new ArrayList<>();
            ArrayList<String> signatureList = new ArrayList<>();
            if (TYPE_INAPP.equals(type)) {
                synchronized (BillingServiceStandIn.class) {
                    for (String[] purchase : purchases) {
                        itemList.add(purchase[0]);
                        dataList.add(purchase[1]);
                        signatureList.add(purchase[2]);
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESPONSE_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", itemList);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESPONSE_BILLING_UNAVAILABLE;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
