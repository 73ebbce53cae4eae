// Stand-in for the Amazon IAP SDK's purchasing listener.
package Q;

public interface PurchasingListener {
    void onProductDataResponse(X.a_2 response);

    void onPurchaseResponse(X.b_2 response);

    void onPurchaseUpdatesResponse(X.c_2 response);

    void onUserDataResponse(X.e response);
}
