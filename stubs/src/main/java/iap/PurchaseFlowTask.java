// Stand-in for the OneStore IAP SDK's purchase flow: records the listener on the client and opens
// the store's payment screen for result (request 2001). The result comes back through the
// activity's onActivityResult.
package iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public class PurchaseFlowTask implements Runnable {
    public static final int REQUEST_CODE = 2001;

    private final PurchaseClient client;
    private final Activity activity;
    private final String productId;
    private final String developerPayload;
    private final PurchaseClient.PurchaseFlowListener listener;
    private final Handler handler;

    public PurchaseFlowTask(PurchaseClient client, Activity activity, String productId, String developerPayload,
                            PurchaseClient.PurchaseFlowListener listener, Handler handler) {
        this.client = client;
        this.activity = activity;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.listener = listener;
        this.handler = handler;
    }

    public void run() {
        client.purchaseFlowListener = listener;
        final Intent intent = new Intent(PurchaseService.ACTION_PAYMENT).setPackage(PurchaseService.STORE_PACKAGE)
                .putExtra("productId", productId)
                .putExtra("developerPayload", developerPayload);
        handler.post(new Runnable() {
            public void run() {
                activity.startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }
}
