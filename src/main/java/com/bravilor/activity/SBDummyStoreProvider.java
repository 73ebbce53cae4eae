/*
 * Simulates a store: purchases and restores are answered through a two-button dialog shown on the
 * UI thread. Buy or Restore reports PURCHASED to the store's FinishPurchase, and Cancel reports
 * CANCELED. A purchase reports the id given to the latest BeginPurchase, while a restore always
 * reports the package name. The activity hooks do nothing.
 */
package com.bravilor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

class SBDummyStoreProvider implements BaseStoreProvider {
	String m_PurchaseId;
	/**
	 * Field initialisers run before the constructor, so SBMainActivity must already exist when
	 * this provider is built.
	 */
	String m_ProductId = SBMainActivity.GetInstance().getPackageName();

	public SBDummyStoreProvider() {
		// Until the first BeginPurchase, a purchase id equals the package name.
		m_PurchaseId = m_ProductId;
	}

    private void ShowDialog(String title, String text, String yesBtnText, String noBtnText, DialogInterface.OnClickListener listener) {
        // Android views must be built on the UI thread, so the dialog is posted there and this
        // method returns before any click.
        SBMainActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SBMainActivity.GetInstance());
                builder.setTitle(title);
                builder.setMessage(text);

                // Both buttons share one listener, which tells them apart by the which argument.
                builder.setPositiveButton(yesBtnText, listener);
                builder.setNegativeButton(noBtnText, listener);

                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });
    }
	
	private DialogInterface.OnClickListener purchaseDialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
                Log.d("[SBDummyStoreProvider]", "FinishPurchase PURCHASED");
	            // m_PurchaseId is read at click time, so it names the product of the most recent
	            // BeginPurchase.
	            SBMainActivity.GetInstance().GetStore().FinishPurchase(m_PurchaseId, SBStore.PurchaseState.PURCHASED);
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
                Log.d("[SBDummyStoreProvider]", "FinishPurchase CANCELED");
	            SBMainActivity.GetInstance().GetStore().FinishPurchase(m_PurchaseId, SBStore.PurchaseState.CANCELED);
	            break;
	        }
	    }
	};

    private DialogInterface.OnClickListener restoreDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Log.d("[SBDummyStoreProvider]", "FinishRestore PURCHASED");
                    // Restore reports the package name, whatever was last purchased.
                    SBMainActivity.GetInstance().GetStore().FinishPurchase(m_ProductId, SBStore.PurchaseState.PURCHASED);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    Log.d("[SBDummyStoreProvider]", "FinishRestore CANCELED");
                    SBMainActivity.GetInstance().GetStore().FinishPurchase(m_ProductId, SBStore.PurchaseState.CANCELED);
                    break;
            }
        }
    };

	@Override
	public void BeginPurchase(String purchaseId) {
        m_PurchaseId = purchaseId;
        ShowDialog("SBDummyStoreProvider", "Begin purchase: " + purchaseId, "Buy", "Cancel",
                purchaseDialogClickListener);
	}

	@Override
	public void RestorePurchases() {
        ShowDialog("SBDummyStoreProvider", "Restore purchase", "Restore", "Cancel",
                restoreDialogClickListener);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onResume() {
	
	}

	@Override
	public void destroy() {

	}
}
