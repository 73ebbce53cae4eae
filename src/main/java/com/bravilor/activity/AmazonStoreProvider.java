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
		Context context = SBMainActivity.GetInstance().getApplicationContext();
		// reading the field initializes its class
		int ignored = a_2.a;
		Q.d_2 purchasingListener = Q.d_2.d;
		F.d_2.a("d", (new StringBuilder()).append("PurchasingListener registered: ").append(this).toString());
		F.d_2.a("d", (new StringBuilder()).append("PurchasingListener Context: ").append(context).toString());
		if (context == null)
			throw new IllegalArgumentException("Neither PurchasingListener or its Context can be null");
		
		purchasingListener.b = context.getApplicationContext();
		purchasingListener.c = this;
	}

	private void onPurchaseStateChange(SBStore.PurchaseState state, String productId) {
		boolean delivered = SBMainActivity.GetInstance().GetStore().FinishPurchase(productId, state);
		if (state == SBStore.PurchaseState.PURCHASED && !delivered)
			Log.e(TAG, (new StringBuilder()).append("[store] can't deliver product: ").append(productId).toString());
	}

	@Override
	public void BeginPurchase(String purchaseId) {
		int ignored = a_2.a;
		Q.d_2 purchasingListener = Q.d_2.d;
		if (purchaseId == null)
			throw new IllegalArgumentException("sku".concat(" must not be null"));
		if (purchasingListener.c == null)
			throw new IllegalStateException("You must register a PurchasingListener before invoking this operation");
		
		d_2 instance = new d_2();
		purchasingListener.a.a(instance, purchaseId);
		m_RequestIdToProductIdMap.put(instance, purchaseId);
	}

	@Override
	public void RestorePurchases() {
		int ignored = a_2.a;
		Q.d_2 purchasingListener = Q.d_2.d;
		if (purchasingListener.c == null)
			throw new IllegalStateException("You must register a PurchasingListener before invoking this operation");
		
		d_2 instance = new d_2();
		purchasingListener.a.b(instance, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentData) {

	}

	@Override
	public void onResume() {
		int ignored = a_2.a;
		Q.d_2 purchasingListener = Q.d_2.d;
		if (purchasingListener.c == null)
			throw new IllegalStateException("You must register a PurchasingListener before invoking this operation");
		
		d_2 instance = new d_2();
		purchasingListener.a.b(instance, false);
	}

	public void destroy() {

	}

	public void onProductDataResponse(X.a_2 result) {

	}

	public void onPurchaseResponse(b_2 result) {
		String productId = m_RequestIdToProductIdMap.remove(result.getRequestId());
		switch (result.getRequestStatus()) {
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
		if (result.getRequestStatus() == c_2.RequestStatus.SUCCESSFUL) {
			for (X.Receipt receipt : result.getReceipts())
				onPurchaseStateChange(receipt.isCanceled() ? SBStore.PurchaseState.REFUNDED : SBStore.PurchaseState.PURCHASED, receipt.getSku());
			return;
		}
		SBMainActivity.ShowAlert("Billing system", "Unable to complete your purchase");
		SBMainActivity.HideProgressDialog();
	}
	
	public void onUserDataResponse(e result) {
		int ignored = a_2.a;
		Q.d_2 purchasingListener = Q.d_2.d;
		if (purchasingListener.c == null)
			throw new IllegalStateException("You must register a PurchasingListener before invoking this operation");
		
		d_2 instance = new d_2();
		purchasingListener.a.b(instance, false);
	}
}
