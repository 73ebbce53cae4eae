// Stand-in for the OneStore IAP SDK's billing check, answered through the given handler.
package iap;

import android.os.Handler;

public class BillingSupportedTask implements Runnable {
    private final PurchaseClient client;
    private final Handler handler;
    private final PurchaseClient.BillingSupportedListener listener;

    public BillingSupportedTask(PurchaseClient client, Handler handler, PurchaseClient.BillingSupportedListener listener) {
        this.client = client;
        this.handler = handler;
        this.listener = listener;
    }

    public void run() {
        final boolean connected = client.service != null;
        final boolean needsUpdate = PurchaseService.needsUpdate();
        final boolean loggedIn = PurchaseService.isLoggedIn();
        handler.post(new Runnable() {
            public void run() {
                if (!connected) {
                    listener.onErrorRemoteException();
                } else if (needsUpdate) {
                    listener.onErrorNeedUpdateException();
                } else if (!loggedIn) {
                    listener.onError(IapResult.RESULT_NEED_LOGIN);
                } else {
                    listener.onSuccess();
                }
            }
        });
    }
}
