// Stand-in for the OneStore IAP SDK's reading of a payment screen's result.
package iap;

import android.content.Intent;

import org.json.JSONException;

public class PurchaseResponse {
    public static final String EXTRA_RESPONSE_CODE = "responseCode";
    public static final String EXTRA_PURCHASE_DATA = "purchaseData";
    public static final String EXTRA_PURCHASE_SIGNATURE = "purchaseSignature";

    public final String purchaseJson;
    public final String signature;

    public PurchaseResponse(Intent data) throws PurchaseClient.IapException {
        IapResult result = IapResult.fromCode(data.getIntExtra(EXTRA_RESPONSE_CODE, -1));
        if (IapResult.RESULT_SECURITY_ERROR == result) {
            throw new PurchaseClient.IapSecurityException();
        }
        if (IapResult.RESULT_NEED_UPDATE == result) {
            throw new PurchaseClient.NeedUpdateException();
        }
        if (IapResult.RESULT_OK != result) {
            throw new PurchaseClient.IapException(result);
        }
        this.purchaseJson = data.getStringExtra(EXTRA_PURCHASE_DATA);
        this.signature = data.getStringExtra(EXTRA_PURCHASE_SIGNATURE);
    }

    public PurchaseData parsePurchase() throws JSONException {
        return new PurchaseData(purchaseJson, signature);
    }
}
