/*
 * Bridges SBStore to a purchasing service held in the static Q.d_2.d instance. The constructor
 * stores the application context and this object in that instance's fields b and c; the request
 * methods throw IllegalStateException while c is null, so construction must come first.
 * BeginPurchase sends a request under a fresh d_2 id and maps that id to the product, so
 * onPurchaseResponse can report the outcome to FinishPurchase.
 */
package com.bravilor.activity;

import P.a_2;

import X.b_2;
import X.c_2;
import X.d_2;
import X.e;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AmazonStoreProvider implements BaseStoreProvider, Q.PurchasingListener {
	final static String TAG = "amazon_appstore";
	final Map<d_2, String> m_RequestIdToProductIdMap = new HashMap<d_2, String>();

	public AmazonStoreProvider() {
		// SBMainActivity must already exist, because GetInstance is called before the null check,
		// which covers only the context.
		Context context = SBMainActivity.GetInstance().getApplicationContext();
		// reading the field initializes its class
		int ignored = a_2.a;
		Q.d_2 purchasingService = Q.d_2.d;
		F.d_2.a("d", "PurchasingListener registered: " + this);
		F.d_2.a("d", "PurchasingListener Context: " + context);
		if (context == null)
			throw new IllegalArgumentException("Neither PurchasingListener or its Context can be null");
		
		purchasingService.b = context.getApplicationContext();
		purchasingService.c = this;
	}

	private void onPurchaseStateChange(SBStore.PurchaseState state, String productId) {
		// FinishPurchase returns whether the product was delivered; only a failed PURCHASED
		// delivery is logged.
		boolean delivered = SBMainActivity.GetInstance().GetStore().FinishPurchase(productId, state);
		if (state == SBStore.PurchaseState.PURCHASED && !delivered)
			Log.e(TAG, "[store] can't deliver product: " + productId);
	}

	@Override
	public void BeginPurchase(String purchaseId) {
		int ignored = a_2.a;
		Q.d_2 purchasingService = Q.d_2.d;
		if (purchaseId == null)
			throw new IllegalArgumentException("sku must not be null");
		if (purchasingService.c == null)
			throw new IllegalStateException("You must register a PurchasingListener before invoking this operation");
		
		d_2 requestId = new d_2();
		purchasingService.a.a(requestId, purchaseId);
		// Only onPurchaseResponse removes this entry.
		m_RequestIdToProductIdMap.put(requestId, purchaseId);
	}

	@Override
	public void RestorePurchases() {
		int ignored = a_2.a;
		Q.d_2 purchasingService = Q.d_2.d;
		if (purchasingService.c == null)
			throw new IllegalStateException("You must register a PurchasingListener before invoking this operation");
		
		d_2 requestId = new d_2();
		// Passes true, where onResume and onUserDataResponse pass false.
		purchasingService.a.b(requestId, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentData) {

	}

	@Override
	public void onResume() {
		int ignored = a_2.a;
		Q.d_2 purchasingService = Q.d_2.d;
		if (purchasingService.c == null)
			throw new IllegalStateException("You must register a PurchasingListener before invoking this operation");
		
		d_2 requestId = new d_2();
		purchasingService.a.b(requestId, false);
	}

	public void destroy() {

	}

	public void onProductDataResponse(X.a_2 result) {

	}

	public void onPurchaseResponse(b_2 result) {
		// An id missing from the map yields a null productId, which is still passed on.
		String productId = m_RequestIdToProductIdMap.remove(result.getRequestId());
		switch (result.getRequestStatus()) {
		// ALREADY_PURCHASED also counts as bought; every other status is reported as CANCELED.
		case SUCCESSFUL:
		case ALREADY_PURCHASED:
			onPurchaseStateChange(SBStore.PurchaseState.PURCHASED, productId);
			break;
		default:
			onPurchaseStateChange(SBStore.PurchaseState.CANCELED, productId);
			break;
		}
	}

	public void onPurchaseUpdatesResponse(c_2 result) {
		// Any other status only shows an alert and hides the progress dialog; a canceled receipt
		// is reported as REFUNDED.
		if (result.getRequestStatus() == c_2.RequestStatus.SUCCESSFUL) {
			for (X.Receipt receipt : result.getReceipts())
				onPurchaseStateChange(receipt.isCanceled() ? SBStore.PurchaseState.REFUNDED : SBStore.PurchaseState.PURCHASED, receipt.getSku());
			return;
		}
		SBMainActivity.ShowAlert("Billing system", "Unable to complete your purchase");
		SBMainActivity.HideProgressDialog();
	}
	
	/**
	 * Ignores the result and sends the same request as onResume.
	 */
	public void onUserDataResponse(e result) {
		int ignored = a_2.a;
		Q.d_2 purchasingService = Q.d_2.d;
		if (purchasingService.c == null)
			throw new IllegalStateException("You must register a PurchasingListener before invoking this operation");
		
		d_2 requestId = new d_2();
		purchasingService.a.b(requestId, false);
	}
}
