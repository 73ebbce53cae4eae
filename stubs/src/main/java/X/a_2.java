// Stand-in for the Amazon IAP SDK's product data response, which the project ignores.
package X;

public class a_2 {
}
