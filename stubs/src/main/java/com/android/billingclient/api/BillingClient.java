// Stand-in for Play Billing's client, working against the in-memory PlayStore. Queries and
// acknowledgements answer on the calling thread; a billing flow answers the purchases listener on
// the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "productDetails";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Skips Play Billing's checks: its build throws when no listener or pending purchases
         * setting was given.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and answers OK on the calling thread, whereas Play Billing binds to the
        // store service and answers later.
        ready = true;
        stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * A closed client can connect again here, whereas Play Billing's closed client can't be
     * reused.
     */
    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Ignores whether the client is connected, unlike Play Billing, which gives
        // SERVICE_DISCONNECTED when not ready.
        return BillingResult.of(FeatureType.PRODUCT_DETAILS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<ProductDetails>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (ProductType.INAPP.equals(product.productType) && PlayStore.isCatalogued(product.productId)) {
                    found.add(new ProductDetails(product.productId, ProductType.INAPP));
                }
            }
        }
        responseListener.onProductDetailsResponse(status(), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = ready && ProductType.INAPP.equals(params.productType)
                ? PlayStore.ownedPurchases() : Collections.<Purchase>emptyList();
        responseListener.onQueryPurchasesResponse(status(), purchases);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (!ready) {
            responseListener.onAcknowledgePurchaseResponse(status());
            return;
        }
        responseListener.onAcknowledgePurchaseResponse(BillingResult.of(PlayStore.acknowledge(params.purchaseToken)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return status();
        }
        final String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!PlayStore.isCatalogued(productId)) {
            return BillingResult.of(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        if (PlayStore.isOwned(productId)) {
            return BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Purchase purchase = PlayStore.completeBillingFlow(productId);
                if (purchase == null) {
                    listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED), null);
                } else {
                    listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK), Collections.singletonList(purchase));
                }
            }
        });
        return BillingResult.of(BillingResponseCode.OK);
    }

    private BillingResult status() {
        return BillingResult.of(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }
}
