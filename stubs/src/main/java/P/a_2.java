// Stand-in for the Amazon IAP SDK's loader: reading `a` loads the SDK, that is, creates the
// purchasing singleton Q.d_2.d with its in-memory request handler.
package P;

public class a_2 {
    public static int a = load();

    private static int load() {
        Q.d_2.d = new Q.d_2();
        Q.d_2.d.a = new Q.RequestHandler();
        return 1;
    }
}
