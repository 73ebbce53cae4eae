// Stand-in for the OneStore IAP SDK's purchase query: the owned "inapp" purchases, answered
// through the given handler.
package iap;

import android.os.Handler;

import java.util.List;

public class QueryPurchasesTask implements Runnable {
    private final PurchaseClient client;
    private final Handler handler;
    private final PurchaseClient.QueryPurchaseListener listener;

    public QueryPurchasesTask(PurchaseClient client, Handler handler, PurchaseClient.QueryPurchaseListener listener) {
        this.client = client;
        this.handler = handler;
        this.listener = listener;
    }

    public void run() {
        final boolean connected = client.service != null;
        final List<PurchaseData> purchases = PurchaseService.ownedPurchases();
        handler.post(new Runnable() {
            public void run() {
                if (connected) {
                    listener.onSuccess(purchases, "inapp");
                } else {
                    listener.onErrorRemoteException();
                }
            }
        });
    }
}
