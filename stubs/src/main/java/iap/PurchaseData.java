// Stand-in for the OneStore IAP SDK's purchase, read from its JSON.
package iap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    public final String productId;
    public final String developerPayload;
    public final int purchaseState;
    public final String originalJson;
    public final String signature;

    public PurchaseData(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.productId = json.getString("productId");
        this.developerPayload = json.optString("developerPayload");
        this.purchaseState = json.optInt("purchaseState");
        this.originalJson = originalJson;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return originalJson;
    }
}
