/*
 * Wraps one store provider, picked once from the package name, and forwards purchase, restore,
 * resume, activity-result and destroy calls to it, while finished purchases go back to the native
 * engine.
 */
package com.bravilor.activity;

import android.content.Intent;
import android.util.Log;

class SBStore {

    /**
     * FinishPurchase sends the ordinal to native code, so the order of these constants is what the
     * engine receives.
     */
    public enum PurchaseState {
        PURCHASED,		// 0
        CANCELED,		// 1
        REFUNDED		// 2
    }

    private BaseStoreProvider m_StoreProvider;

    public SBStore() {
        final String packageName = SBMainActivity.GetInstance().getPackageName();

        // Suffixes are tested in order, so a name such as "a.amzn.oem.full" gets the dummy
        // provider, not the Amazon one; anything unmatched uses the Google provider.
        if ( packageName.endsWith( ".oem.full" ) ) {
            m_StoreProvider = new SBDummyStoreProvider();
            Log.d("[STORE]","Disabled; using DummyStoreProvider.");
        } else if ( packageName.endsWith( ".mobowl.onestore") ) {
            m_StoreProvider = new OneStoreStoreProvider();
            Log.d("[STORE]","using OneStore StoreProvider.");
        } else if ( packageName.contains ( ".amzn") ) {
            m_StoreProvider = new AmazonStoreProvider();
        } else {
            m_StoreProvider = new GoogleStoreProvider();
        }
    }

    public void BeginPurchase(final String productId ) {
        m_StoreProvider.BeginPurchase(productId);
    }


    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        m_StoreProvider.onActivityResult(requestCode,resultCode,data);
    }

    public void onResume() {
        if ( m_StoreProvider != null ) {
            m_StoreProvider.onResume();
        }
    }



    public void DestroyStore() {
        m_StoreProvider.destroy();
    }

    public boolean FinishPurchase(final String productId, PurchaseState purchaseResult) {
        // Returns the engine's answer from StoreEndPurchase.
        return StoreEndPurchase(productId, purchaseResult.ordinal());
    }

    public void RestorePurchases() {
        m_StoreProvider.RestorePurchases();
    }

    public static native boolean StoreEndPurchase(final String productId, int purchaseResult);
}
