// Stand-in for the OneStore IAP SDK's login flow: records the listener on the client and opens the
// store's login screen for result (request 1001). The result comes back through the activity's
// onActivityResult.
package iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public class LoginFlowTask implements Runnable {
    public static final int REQUEST_CODE = 1001;

    private final PurchaseClient client;
    private final Activity activity;
    private final PurchaseClient.LoginFlowListener listener;
    private final Handler handler;

    public LoginFlowTask(PurchaseClient client, Activity activity, PurchaseClient.LoginFlowListener listener, Handler handler) {
        this.client = client;
        this.activity = activity;
        this.listener = listener;
        this.handler = handler;
    }

    public void run() {
        client.loginFlowListener = listener;
        final Intent intent = new Intent(PurchaseService.ACTION_LOGIN).setPackage(PurchaseService.STORE_PACKAGE);
        handler.post(new Runnable() {
            public void run() {
                activity.startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }
}
