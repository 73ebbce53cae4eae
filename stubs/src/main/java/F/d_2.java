// Stand-in for the Amazon IAP SDK's logger.
package F;

import android.util.Log;

public class d_2 {
    public static void a(String tag, String message) {
        Log.d("AmazonIAP", tag + ": " + message);
    }
}
