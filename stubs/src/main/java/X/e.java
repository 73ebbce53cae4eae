// Stand-in for the Amazon IAP SDK's user data response.
package X;

public class e {
}
