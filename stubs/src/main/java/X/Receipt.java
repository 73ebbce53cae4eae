// Stand-in for the Amazon IAP SDK's receipt of an owned product.
package X;

public class Receipt {
    private final String sku;
    private final boolean canceled;

    public Receipt(String sku, boolean canceled) {
        this.sku = sku;
        this.canceled = canceled;
    }

    public String getSku() {
        return sku;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
