// Stand-in for the Amazon IAP SDK's purchasing singleton: `a` handles requests, `b` is the
// context and `c` the registered listener.
package Q;

import android.content.Context;

public class d_2 {
    public static d_2 d;

    public RequestHandler a;
    public Context b;
    public PurchasingListener c;
}
