// Stand-in for the OneStore IAP SDK's purchase client: the state the provider keeps on it and the
// listener types of the store's calls.
package iap;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class PurchaseClient {
    public Context context;
    public String base64PublicKey;
    public ServiceConnection serviceConnection;
    public PurchaseService service;
    public LoginFlowListener loginFlowListener;
    public PurchaseFlowListener purchaseFlowListener;

    public Intent getServiceIntent() throws ClassNotFoundException {
        return new Intent(PurchaseService.ACTION_BIND).setPackage(PurchaseService.STORE_PACKAGE);
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface ErrorListener {
        void onError(IapResult result);

        void onErrorNeedUpdateException();

        void onErrorRemoteException();

        void onErrorSecurityException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(java.util.List<PurchaseData> purchases, String productType);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchase);
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }

    public static class IapException extends Exception {
        public final IapResult result;

        public IapException(IapResult result) {
            super(result.description);
            this.result = result;
        }
    }

    public static class IapSecurityException extends IapException {
        public IapSecurityException() {
            super(IapResult.RESULT_SECURITY_ERROR);
        }
    }

    public static class NeedUpdateException extends IapException {
        public NeedUpdateException() {
            super(IapResult.RESULT_NEED_UPDATE);
        }
    }
}
