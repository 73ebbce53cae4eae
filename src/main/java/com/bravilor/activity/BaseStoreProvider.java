package com.bravilor.activity;

import android.content.Intent;

/**
 * What SBStore asks of every store backend.
 */
interface BaseStoreProvider {
    void BeginPurchase(String productId);

    void RestorePurchases();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void destroy();
}
