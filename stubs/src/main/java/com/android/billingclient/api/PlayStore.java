// Stand-in for the Play Store behind Play Billing: one in-memory store per process. Its catalogue
// of INAPP products and its owned purchases stay empty until a test's call fills them, and the
// next billing flow is unpaid (the user cancels) unless a test's call to payNext() says otherwise.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayStore {
    private static final List<String> catalogue = new ArrayList<String>();
    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static boolean paysNext = false;
    private static String nextSignature = "";

    public static synchronized void addProduct(String productId) {
        catalogue.add(productId);
    }

    public static synchronized void own(String productId) {
        owned.add(newPurchase(productId, "", false));
    }

    /** The next billing flow is paid, and its purchase carries the given signature. */
    public static synchronized void payNext(String signature) {
        paysNext = true;
        nextSignature = signature;
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        paysNext = false;
        nextSignature = "";
    }

    static synchronized boolean isCatalogued(String productId) {
        return catalogue.contains(productId);
    }

    static synchronized boolean isOwned(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<Purchase>(owned);
    }

    /** The new purchase when the flow is paid, else null. */
    static synchronized Purchase completeBillingFlow(String productId) {
        if (!paysNext) {
            return null;
        }
        paysNext = false;
        Purchase purchase = newPurchase(productId, nextSignature, false);
        owned.add(purchase);
        return purchase;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            Purchase purchase = owned.get(i);
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.set(i, newPurchase(purchase.getProducts().get(0), purchase.getSignature(), true, purchaseToken));
                return true;
            }
        }
        return false;
    }

    private static Purchase newPurchase(String productId, String signature, boolean acknowledged) {
        return newPurchase(productId, signature, acknowledged, UUID.randomUUID().toString());
    }

    private static Purchase newPurchase(String productId, String signature, boolean acknowledged, String token) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", productId);
            json.put("purchaseToken", token);
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            json.put("acknowledged", acknowledged);
            return new Purchase(json.toString(), signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
