// Stand-in for the OneStore IAP SDK's service connection: a bound service puts the in-memory
// store service into the client and tells the listener.
package iap;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class PurchaseServiceConnection implements ServiceConnection {
    private final PurchaseClient client;
    private final PurchaseClient.ServiceConnectionListener listener;

    public PurchaseServiceConnection(PurchaseClient client, PurchaseClient.ServiceConnectionListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        client.service = PurchaseService.instance;
        listener.onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.service = null;
        listener.onDisconnected();
    }
}
