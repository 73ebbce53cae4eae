// Stand-in for the Amazon Appstore: an in-memory store that answers the registered listener on
// the main thread. A purchase fails unless a test's call to payNext() came first; a paid product
// is owned from then on, and purchase updates list a receipt for each owned product.
package Q;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestHandler {
    private static boolean paysNext = false;
    /** Owned product ids, each with whether its receipt is cancelled. */
    private static final Map<String, Boolean> owned = new LinkedHashMap<String, Boolean>();

    public static synchronized void payNext() {
        paysNext = true;
    }

    public static synchronized void own(String sku, boolean canceled) {
        owned.put(sku, canceled);
    }

    public static synchronized void reset() {
        paysNext = false;
        owned.clear();
    }

    /** Purchase request. */
    public void a(final X.d_2 requestId, final String sku) {
        final X.b_2.RequestStatus status;
        synchronized (RequestHandler.class) {
            if (owned.containsKey(sku) && !owned.get(sku)) {
                status = X.b_2.RequestStatus.ALREADY_PURCHASED;
            } else if (paysNext) {
                paysNext = false;
                owned.put(sku, false);
                status = X.b_2.RequestStatus.SUCCESSFUL;
            } else {
                status = X.b_2.RequestStatus.FAILED;
            }
        }
        answer(new Runnable() {
            public void run() {
                d_2.d.c.onPurchaseResponse(new X.b_2(requestId, status));
            }
        });
    }

    /** Purchase updates request; reset asks for all receipts rather than the latest ones. */
    public void b(final X.d_2 requestId, boolean reset) {
        final List<X.Receipt> receipts = new ArrayList<X.Receipt>();
        synchronized (RequestHandler.class) {
            for (Map.Entry<String, Boolean> entry : owned.entrySet()) {
                receipts.add(new X.Receipt(entry.getKey(), entry.getValue()));
            }
        }
        answer(new Runnable() {
            public void run() {
                d_2.d.c.onPurchaseUpdatesResponse(new X.c_2(requestId, X.c_2.RequestStatus.SUCCESSFUL, receipts));
            }
        });
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
