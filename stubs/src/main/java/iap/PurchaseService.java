// Stand-in for the OneStore service app: one in-memory service per process. The user is logged in
// and the service up to date unless a test's call says otherwise; nothing is owned until a test's
// call adds it.
package iap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PurchaseService {
    public static final String STORE_PACKAGE = "com.skt.skaf.OA00018282";
    public static final String ACTION_BIND = "iap.action.BIND";
    public static final String ACTION_PAYMENT = "iap.action.PAYMENT";
    public static final String ACTION_LOGIN = "iap.action.LOGIN";

    static final PurchaseService instance = new PurchaseService();

    private static boolean loggedIn = true;
    private static boolean needsUpdate = false;
    private static final List<PurchaseData> owned = new ArrayList<PurchaseData>();

    public static synchronized void logOut() {
        loggedIn = false;
    }

    public static synchronized void requireUpdate() {
        needsUpdate = true;
    }

    public static synchronized void own(String productId) throws JSONException {
        JSONObject json = new JSONObject().put("productId", productId).put("purchaseState", 0);
        owned.add(new PurchaseData(json.toString(), ""));
    }

    public static synchronized void reset() {
        loggedIn = true;
        needsUpdate = false;
        owned.clear();
    }

    static synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    static synchronized boolean needsUpdate() {
        return needsUpdate;
    }

    static synchronized List<PurchaseData> ownedPurchases() {
        return new ArrayList<PurchaseData>(owned);
    }
}
