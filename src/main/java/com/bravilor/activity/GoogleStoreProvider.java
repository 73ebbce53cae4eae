/*
 * Runs in-app purchases and purchase restores through the Play Billing client. BeginPurchase and
 * RestorePurchases each start with StartOperation, which records m_CurrentOperation, shows a
 * progress dialog and connects a freshly built BillingClient. FinishOperation or AbortOperation
 * ends the operation: it hides the dialog, ends the connection and resets the operation to NONE,
 * and a start request made while another operation is recorded is ignored. Library calls that
 * answer through callbacks run on a new thread while the caller blocks on a latch or a polled
 * flag, so each operation reads as straight-line steps. A purchase is delivered only if it is
 * PURCHASED, its signature verifies and the acknowledge call succeeds; the result of the purchase
 * dialog returns through onPurchasesUpdated.
 */
package com.bravilor.activity;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bravilor.util.Security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Each BillingClient built here gets m_Instance as its PurchasesUpdatedListener, so purchase
 * dialog results arrive at onPurchasesUpdated on this object.
 */
class GoogleStoreProvider implements BaseStoreProvider, PurchasesUpdatedListener {
    static final String TAG = "Google Store";

    /**
     * Public keys for signature checks; SelectStoreKey picks one of the three by the package
     * name's suffix.
     */
    static final String STORE_PUBLIC_KEY_GIVE = "";

    static final String STORE_PUBLIC_KEY_MOBOWL = "Paste_Base64_encoded_key_here";

    static final String STORE_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * NONE means idle. PURCHASE and RESTORE mark the operation in flight, and onPurchasesUpdated
     * acts only during PURCHASE.
     */
    public enum Operation {NONE, PURCHASE, RESTORE}

    /**
     * Built anew by BillingClient_Prepare for each operation and set to null by BillingClient_Drop
     * when it ends, so null means no connection. It is volatile because it is assigned on the
     * connect thread and read on the caller's thread.
     */
    private volatile BillingClient m_BillingClient = null;
    /**
     * Set by StartOperation and reset to NONE only by FinishOperation; any value other than NONE
     * makes StartOperation refuse new work.
     */
    private volatile Operation m_CurrentOperation = Operation.NONE;
    /**
     * Set on the UI thread just before launchBillingFlow. It is cleared when the launch fails,
     * when onPurchasesUpdated ends the flow, or on the acknowledge thread after a successful flow.
     */
    private volatile boolean m_BillingFlowInProgress = false; // shared between UI thread and internal control thread
    /**
     * Product requested by the latest BeginPurchase; onPurchasesUpdated accepts only purchases
     * that list this id.
     */
    private String m_ProductId = null;
    /**
     * Passed as the listener to every new BillingClient; set by the constructor and cleared by
     * destroy.
     */
    protected static GoogleStoreProvider m_Instance = null;


    /**
     * Publishes this object as m_Instance; if several are constructed, the last one is used.
     */
    public GoogleStoreProvider() {
        m_Instance = this;
    }// GoogleStoreProvider()


    /**
     * The null check only logs, because BillingClient_Drop itself returns early when there is no
     * client.
     */
    public void destroy() {
        if (null == m_BillingClient) {
            Log.d(TAG, "BillingClient is not initialized");
        }
        BillingClient_Drop();
        m_Instance = null;
    }// destroy()


    /**
     * Nothing to refresh here: connections are opened per operation, not per activity lifecycle.
     */
    @Override
    public void onResume() {
    }// onResume()


    /**
     * Left empty because purchase results arrive through onPurchasesUpdated, not through activity
     * results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }// onActivityResult()


    /**
     * Blocks the calling thread through connect, feature check, product query and purchase query.
     * Only the launch of the purchase dialog is posted to the UI thread, and the operation stays
     * PURCHASE until that dialog's result is handled.
     */
    @Override
    public void BeginPurchase(String productId) {
        // When false, either another operation is running (no alert) or StartOperation has already
        // aborted and reset the state, so just return.
        if (!StartOperation(Operation.PURCHASE))
            return;

        // Stored before the dialog launches, so onPurchasesUpdated can match returned purchases
        // against it.
        m_ProductId = productId;

        // Stops before querying when the client reports the product-details feature as
        // unsupported; the abort shows the feature result in the alert.
        BillingResult br = m_BillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if (BillingClient.BillingResponseCode.OK == br.getResponseCode()) {
            Log.i(TAG, "BillingClient: PRODUCT_DETAILS feature supported.");
        } else {
            Log.e(TAG, "BillingClient: PRODUCT_DETAILS feature is not supported.");
            AbortOperation(br, "isFeatureSupported(PRODUCT_DETAILS)");
            return;
        }

        // Blocks until the details callback has run. A non-OK code, including a null result
        // replaced by ERROR, aborts with that result.
        ProductDetailsRequestResult productDetailsResult = GetProductDetails(productId); // in worker thread
        if (!RequestResultIsOk(productDetailsResult)) {
            AbortOperation(productDetailsResult.getBillingResult(), "queryProductDetailsAsync");
            return;
        }

        final ProductDetails productDetails = productDetailsResult.getProductDetails();
        // OK but null means the store listed no INAPP product whose id matched, so the user sees
        // the no-records message.
        if (null == productDetails) {
            AbortOperation("iab_err_no_records", "queryProductDetailsAsync");
            return;
        }

        // Owned purchases are queried so the user cannot buy a product that is already PURCHASED.
        PurchasesRequestResult purchasesResult = GetPurchases(); // in worker thread
        if (!RequestResultIsOk(purchasesResult)) {
            AbortOperation(purchasesResult.getBillingResult(), "queryPurchasesAsync");
            return;
        }

        // Hidden before the store's own purchase dialog appears; later aborts hide it again
        // without harm.
        HideProgressDialog(); // hide progress dialog and let user play

        // Matches case-insensitively and ignores pending purchases; for example, "Coins" matches
        // an owned purchase that lists "coins".
        if (CheckPurchased(purchasesResult.getPurchases(), productId)) {
            AbortOperation("iab_err_already_purchased", "checkPurchases");
            return;
        }

        // launchBillingFlow must run on the UI thread with the activity. BeginPurchase returns
        // right after posting, and the operation is ended from onPurchasesUpdated or from the
        // failure branch below.
        SBMainActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<BillingFlowParams.ProductDetailsParams> productList = Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productList)
                        .build();

                // Set before the launch so that onPurchasesUpdated, which ignores updates while
                // this is false, accepts a result that arrives during or right after the call.
                m_BillingFlowInProgress = true;
                BillingResult responseCode = m_BillingClient.launchBillingFlow(
                        SBMainActivity.GetInstance(), billingFlowParams);

                // A failed launch produces no onPurchasesUpdated for this flow, so the flag is
                // cleared and the operation is ended here.
                if (BillingClient.BillingResponseCode.OK != responseCode.getResponseCode()) {
                    m_BillingFlowInProgress = false;
                    AbortOperation(responseCode, "launchBillingFlow");
                }
            }
        });
    }// BeginPurchase()

    /**
     * Selects the store public key by the application's package name.
     */
    private static String SelectStoreKey() {

        String packageName = SBMainActivity.GetInstance().getPackageName();
        // Suffixes are tested in order and the first match wins; a package matching neither uses
        // STORE_PUBLIC_KEY.
        if (packageName.endsWith(".giveaway.full"))
            return STORE_PUBLIC_KEY_GIVE;
        if (packageName.endsWith(".mobowl"))
            return STORE_PUBLIC_KEY_MOBOWL;
        return STORE_PUBLIC_KEY;
    }// selectStoreKey()

    /**
     * Both result classes replace a null BillingResult with ERROR, so this check fails rather than
     * throws when a callback never stored a result.
     */
    private boolean RequestResultIsOk(ProductDetailsRequestResult result) {
        return BillingResultIsOk(result.getBillingResult());
    }

    private boolean RequestResultIsOk(PurchasesRequestResult result) {
        return BillingResultIsOk(result.getBillingResult());
    }

    /**
     * messageId is a string key resolved through GetString. The operation is logged before
     * FinishOperation resets it, so the log names the operation that failed.
     */
    private void AbortOperation(String messageId, String step) {
        Log.e(TAG, step + ": Operation: " + m_CurrentOperation + "; ErrorId: " + messageId);
        HideProgressDialog();
        ShowAlert(messageId);
        FinishOperation();
    }// AbortOperation()

    /**
     * Builds the alert from the billing result itself. A user cancellation ends the operation
     * without an alert, and a null result shows the generic unknown-error text.
     */
    private void AbortOperation(BillingResult billingResult, String step) {
        String operation = (null != billingResult) ? BillingResultToString(billingResult)
                : "UnknownError";

        Log.e(TAG, step + ": Operation: " + m_CurrentOperation + "; Error: " + operation);
        HideProgressDialog();
        // The empty statement is the user-cancel branch: a canceled dialog is not reported as an
        // error.
        if (null != billingResult)
            if (BillingClient.BillingResponseCode.USER_CANCELED == billingResult.getResponseCode())
                ;
            else // some other code
                ShowAlert(billingResult);
        else // BR is null
            ShowAlert(billingResult);
        FinishOperation();
    }// AbortOperation()

    /**
     * Returns true only when a connected, ready client exists. When it returns false after a
     * failed connect, AbortOperation has already dropped the client and reset the state to NONE.
     */
    private boolean StartOperation(Operation operation) {
        // Re-entry guard: while a purchase dialog or restore is in flight, further requests are
        // logged and dropped.
        if (Operation.NONE != m_CurrentOperation) {
            Log.d(TAG, "StartOperation: " + operation + " ignored; Another operation is already in progress: " + m_CurrentOperation);
            return false;
        }
        m_CurrentOperation = operation;
        Log.i(TAG, "StartOperation: " + operation);
        // Shown before connecting, because BillingClient_Prepare blocks until the setup callback
        // runs.
        ShowProgressDialog();

        BillingResult startResult = BillingClient_Prepare();
        // The abort ends the operation and drops any half-built client, so the caller only needs
        // to return.
        if (BillingResultIsOk(startResult) == false) {
            AbortOperation(startResult, "startConnection");
            return false;
        }

        return true;
    }// StartOperation()


    /**
     * May be called while idle, in which case it only logs, hides the dialog and drops any client.
     */
    private void FinishOperation() {
        Operation lastOperation = m_CurrentOperation;
        if (Operation.NONE == lastOperation)
            Log.d(TAG, "FinishOperation: no operation in progress");
        else
            Log.i(TAG, "FinishOperation: " + lastOperation);
        HideProgressDialog();
        // The connection is ended after every operation, so each new operation reconnects through
        // BillingClient_Prepare.
        BillingClient_Drop();

        // Reset last, so the operation still counts as busy until the client has been dropped.
        m_CurrentOperation = Operation.NONE;
    }// FinishOperation()


    // ------------------------------------------------------------------------------------


    public class PurchasesRequestResult {
        /**
         * Never null: a missing result becomes ERROR and any other result is copied, so callers
         * can read the code without a null check.
         */
        private final BillingResult billingResult;
        /**
         * Always a list, possibly empty. The constructor copies the given elements into its own
         * ArrayList, and a null input gives an empty list.
         */
        private final List<Purchase> purchases;

        public PurchasesRequestResult(BillingResult billingResult, List<Purchase> purchases) {
            if (null == billingResult) {
                // Stay operational
                this.billingResult = NewBillingResult_ERROR();
            } else
                this.billingResult = NewBillingResult(billingResult);

            this.purchases = new ArrayList<Purchase>();
            if (null != purchases) {
                for (Purchase purchase : purchases)
                    this.purchases.add(purchase);
            }
        }// PurchasesRequestResult()

        /**
         * Yields an ERROR result with no purchases; GetPurchases returns this when the client is
         * not ready.
         */
        public PurchasesRequestResult() {
            this(null, null);
        }// PurchasesRequestResult()

        public BillingResult getBillingResult() {
            return billingResult;
        }// getBillingResult()

        public List<Purchase> getPurchases() {
            return purchases;
        }// getPurchases()
    }// PurchasesRequestResult


    /**
     * Pairs a non-null billing result with product details that stay null when no matching product
     * was found, even if the code is OK.
     */
    public class ProductDetailsRequestResult {
        private final BillingResult billingResult;
        private final ProductDetails productDetails;

        /**
         * Yields ERROR with null details; GetProductDetails returns this when the client is not
         * ready.
         */
        public ProductDetailsRequestResult() {
            this(null, null);
        } // ProductDetailsRequestResult()

        public ProductDetailsRequestResult(BillingResult billingResult, ProductDetails productDetails) {
            if (null == billingResult) {
                // Stay operational
                this.billingResult = NewBillingResult_ERROR();
            } else
                this.billingResult = NewBillingResult(billingResult);

            // Stored as given and may be null; BeginPurchase checks for null separately after the
            // OK check.
            this.productDetails = productDetails;
        }// ProductDetailsRequestResult()

        public BillingResult getBillingResult() {
            return billingResult;
        } // getBillingResult()

        public ProductDetails getProductDetails() {
            return productDetails;
        } // getProductDetails()
    }// class ProductDetailsRequestResult


    // ------------------------------------------------------------------------------------


    private boolean CheckProductId(Purchase purchase, String productId) {
        // A null or empty id never matches here, whereas CheckPurchased treats an empty id as
        // matching any purchased item.
        if (null == productId)
            return false;
        if (productId.isEmpty())
            return false;

        // Case-insensitive match against every product id listed in the purchase.
        for (String p : purchase.getProducts()) {
            if (p.equalsIgnoreCase(productId))
                return true;
        } // End For

        return false;
    }// CheckProductId()


    /*
        OnProductDetailsResponseListener
     */

    private ProductDetailsRequestResult GetProductDetails(final String productID) {
        // Without a ready client it returns an ERROR result at once, without querying.
        if (BillingClient_IsReady() == false)
            return new ProductDetailsRequestResult(); // error by default

        // The latch is counted down once by the callback and awaited by this thread. The
        // one-element arrays let the anonymous callback hand its results back to this method.
        final CountDownLatch latch = new CountDownLatch(1);
        final ProductDetails[] productDetailsArray = {null};
        final BillingResult[] resultError = {null};

        // The query is started on a new thread while this thread blocks on the latch below.
        new Thread(new Runnable() {
            public void run() {
                // Requests exactly one product, typed INAPP, under the id passed in.
                List<QueryProductDetailsParams.Product> productList = Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productID)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                m_BillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 QueryProductDetailsResult queryProductDetailsResult) {
                                String methodName = "onProductDetailsResponse";

                                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                                // Stored before the switch, so the caller sees the real code
                                // whatever branch runs; only the OK branch can fill in the
                                // details.
                                resultError[0] = billingResult;
                                final int responseCode = billingResult.getResponseCode();
                                // Apart from OK, the cases differ only in log level; none of them
                                // sets the details.
                                switch (responseCode) {
                                    default:
                                        Log.wtf(TAG, methodName + ": " + BillingResultToString(billingResult));
                                        break;
                                    case BillingClient.BillingResponseCode.OK:
                                        Log.i(TAG, methodName + ": " + BillingResultToString(billingResult));
                                        // An OK response with an empty list leaves the details
                                        // null, which BeginPurchase reports as no records.
                                        if (productDetailsList.isEmpty()) {
                                            Log.e(TAG, methodName + ": Found null or empty ProductDetails. "
                                                    + "Check to see if the PRODUCTs you requested are correctly published "
                                                    + "in the Google Play Console.");
                                            break; // error
                                        }
                                        // Takes the first entry that is INAPP and whose id equals
                                        // the requested id ignoring case; other entries are logged
                                        // and skipped.
                                        for (ProductDetails productDetails : productDetailsList) {
                                            final String productId = productDetails.getProductId();
                                            final String productType = productDetails.getProductType();
                                            if (!productType.equalsIgnoreCase(BillingClient.ProductType.INAPP)) {
                                                Log.e(TAG, methodName + ": wrong product type: " + productType);
                                                continue;
                                            }
                                            if (!productId.equalsIgnoreCase(productID)) {
                                                Log.e(TAG, methodName + ": unknown product: " + productId);
                                                continue;
                                            }
                                            productDetailsArray[0] = productDetails;
                                            // Leaves only the for loop; the break after it then
                                            // leaves the switch.
                                            break;
                                        }
                                        break;
                                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                    case BillingClient.BillingResponseCode.NETWORK_ERROR:
                                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                    case BillingClient.BillingResponseCode.ERROR:
                                        Log.e(TAG, methodName + ": " + BillingResultToString(billingResult));
                                        break;
                                    case BillingClient.BillingResponseCode.USER_CANCELED:
                                        Log.i(TAG, methodName + ": " + BillingResultToString(billingResult));
                                        break;
                                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                        Log.e(TAG, methodName + ": " + BillingResultToString(billingResult));
                                        break;
                                } // End Switch
                                // Reached on every branch, including default, so the waiting
                                // thread always wakes once the callback has run.
                                latch.countDown();
                            }
                        }
                );
            }
        }).start();

        try {
            // The await has no timeout, so this thread waits until the callback runs. If
            // interrupted, it continues with whatever has been stored so far, and a still-null
            // result becomes ERROR in the constructor.
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "onProductDetailsResponse: await interrupted");
        }

        // The constructor copies the billing result, so the caller does not hold the library's own
        // object.
        return new ProductDetailsRequestResult(resultError[0], productDetailsArray[0]);
    }// getProductDetails()


    // ------------------------------------------------------------------------------------


    public static class PurchasesArrayList extends ArrayList<Purchase> {
        /**
         * Plain ArrayList subclass used to carry a copy of the queried purchases out of the
         * callback.
         */
        private PurchasesArrayList() {
        }

        // The argument is not used
        public PurchasesArrayList(int ignored) {
            this();
        }
    }


    /**
     * Same latch-and-worker-thread pattern as GetProductDetails, querying the owned INAPP
     * purchases.
     */
    private PurchasesRequestResult GetPurchases() {
        // Without a ready client it returns an ERROR result with an empty list, without querying.
        if (BillingClient_IsReady() == false)
            return new PurchasesRequestResult();

        final CountDownLatch latch = new CountDownLatch(1);
        final PurchasesArrayList[] purchasesArrayList = {null};
        final BillingResult[] resultError = {null};

        new Thread(new Runnable() {
            public void run() {

                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

                m_BillingClient.queryPurchasesAsync(
                        queryPurchasesParams,
                        new PurchasesResponseListener() {
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                String methodName = "onQueryPurchasesResponse";
                                // Stored before the code check, so a failure code is passed
                                // through to the caller.
                                resultError[0] = billingResult;
                                if (BillingClient.BillingResponseCode.OK != billingResult.getResponseCode()) {
                                    Log.e(TAG, methodName + ": " + BillingResultToString(billingResult));
                                } else {
                                    Log.i(TAG, methodName + ": " + BillingResultToString(billingResult));
                                    // The list array stays null for a failure code or when there
                                    // are no purchases; PurchasesRequestResult turns null into an
                                    // empty list.
                                    if (!purchases.isEmpty()) {
                                        // Copy the purchases so they stay available after this callback returns
                                        purchasesArrayList[0] = new PurchasesArrayList(0);
                                        for (Purchase purchase : purchases)
                                            purchasesArrayList[0].add(purchase);
                                    }
                                } // End Else
                                // Counted down on both branches, so the waiting thread always
                                // resumes once this callback runs.
                                latch.countDown();
                            }
                        }
                );
            }
        }).start();
        try {
            // No timeout. If interrupted, a still-null result becomes ERROR in
            // PurchasesRequestResult.
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "onQueryPurchasesResponse: await interrupted");
        }

        return new PurchasesRequestResult(resultError[0], purchasesArrayList[0]);
    }// getPurchases()


    /*
        OnQueryPurchasesResponseListener

        */


    private boolean CheckPurchased(List<Purchase> purchases, String productId) {
        // A null or empty list means nothing is owned.
        if (null == purchases)
            return false;
        if (purchases.size() <= 0)
            return false;

        // A purchased item matches when productId is empty or is one of its products
        Boolean Result = false;
        // Only PURCHASED entries count, so pending purchases never block a new purchase. With an
        // empty productId, the first purchased item makes the result true.
        for (Purchase purchase : purchases) {
            if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState())
                continue;
            if (null == productId || productId.length() == 0)
                Result = true;
            else {
                for (String p : purchase.getProducts()) {
                    if (p.equalsIgnoreCase(productId)) {
                        Result = true;
                        break;
                    }
                }
            }

            // Stops at the first match; later purchases cannot change the answer.
            if (Result)
                break;
        } // End For

        return Result;
    } // checkPurchased()

    /**
     * Checks the purchase signature against the store public key.
     *
     * @param purchase the purchase to verify.
     */
    private boolean VerifySignature(Purchase purchase) {
        // Verifies the purchase's original JSON and signature against the key SelectStoreKey picks
        // for this package.
        return Security.verifyPurchase(SelectStoreKey(), purchase.getOriginalJson(), purchase.getSignature());
    }// VerifySignature()


    /**
     * Acknowledges the purchase unless it is already acknowledged and waits for the result.
     *
     * @param purchase the purchase to acknowledge.
     */

    private BillingResult AcknowledgePurchase(final Purchase purchase) {
        // An already acknowledged purchase counts as success without any call, so restoring it
        // again still delivers its products.
        if (purchase.isAcknowledged())
            return NewBillingResult_OK(); // already done

        // Returns ERROR rather than calling the client when the connection is not ready.
        if (BillingClient_IsReady() == false)
            return NewBillingResult_ERROR();

        final CountDownLatch latch = new CountDownLatch(1);
        // Starts as ERROR, so an interrupted wait before the callback has run reports failure.
        final BillingResult[] br = {NewBillingResult_ERROR()};

        // The token and product ids are read here, so the worker thread and callback use these
        // local values.
        final String purchaseToken = purchase.getPurchaseToken();

        final List<String> skus = new ArrayList<String>();
        for (String sku : purchase.getProducts())
            skus.add(sku);

        new Thread(new Runnable() {
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                // Acknowledges by purchase token alone; the callback stores the result and logs
                // one line per product id.
                m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                br[0] = billingResult;
                                if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
                                    for (String sku : skus)
                                        Log.i(TAG, "onAcknowledgePurchaseResponse: Purchase acknowledged: " + sku);
                                } else {
                                    for (String sku : skus)
                                        Log.e(TAG, "onAcknowledgePurchaseResponse: acknowledgePurchase failed: sku: \"" + sku + "\"; error: " + BillingResultToString(billingResult));
                                }
                                // Counted down for both success and failure, so the blocked caller
                                // always resumes once the callback has run.
                                latch.countDown();
                            }
                        }
                );
            }
        }).start();

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "acknowledgePurchase: await interrupted");
        }

        // Returns a copy of the stored result; a null result would become ERROR.
        return NewBillingResult(br[0]);
    }// AcknowledgePurchase()


    /**
     * Called from onPurchasesUpdated with the accepted purchases. The work moves to a new thread
     * because AcknowledgePurchase blocks, and this thread ends the operation itself when done.
     */
    private void FinishSuccessfulBillingFlow(final List<Purchase> purchases) {
        // Copied so that the worker thread does not depend on the list handed in by the caller.
        final List<Purchase> purchaseList = new ArrayList<Purchase>();
        for (Purchase purchase : purchases)
            purchaseList.add(purchase);
        // Acknowledge the purchases, then deliver the acknowledged products
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Purchase> acknowledgedList = new ArrayList<Purchase>();

                BillingResult lastError = null;
                // Each purchase is acknowledged in turn. Failures are not retried, and only the
                // last failure is kept for the alert.
                for (Purchase purchaseItem : purchaseList) {
                    // Acknowledge
                    BillingResult br = AcknowledgePurchase(purchaseItem);
                    if (BillingResultIsOk(br)) {
                        acknowledgedList.add(purchaseItem);
                    } else
                        lastError = br;
                } // End For

                // Finish
                if (acknowledgedList.isEmpty()) {
                    // The input list is never empty here, so when every acknowledge failed,
                    // lastError holds the last failure shown in the alert.
                    String sError = (null == lastError) ? "" :
                            " last error: " + BillingResultToString(lastError);
                    Log.e(TAG, "finishBillingFlow: failed to acknowledge purchase;" + sError);
                    ShowAlert(lastError);
                } else {
                    // The success alert appears once if at least one purchase was acknowledged,
                    // even if others failed.
                    ShowAlert("iab_msg_purchase_successfull");
                    for (Purchase purchase : acknowledgedList) {
                        for (String product : purchase.getProducts()) {
                            // Every product id of every acknowledged purchase is passed to the
                            // store's FinishPurchase; a false return is only logged.
                            boolean ok = SBMainActivity.
                                    GetInstance().
                                    GetStore().
                                    FinishPurchase(product, SBStore.PurchaseState.PURCHASED);
                            if (ok)
                                Log.i(TAG, "product delivered: " + product);
                            else
                                Log.e(TAG, "can't deliver product: " + product);
                        } // End For Products
                    } // End For Purchases
                }
                // Prepare for the next operation
                m_BillingFlowInProgress = false;
                // Ends the operation that BeginPurchase started, dropping the client and returning
                // the state to NONE.
                FinishOperation();
            }
        }).start();
    } // End of FinishSuccessfulBillingFlow()

    // ------------------------------------------------------------------------------------

    private void BillingClient_Drop() {
        // No-op without a client, so repeated calls from destroy, FinishOperation and aborts do
        // not conflict.
        if (null == m_BillingClient)
            return;
        m_BillingClient.endConnection();
        // Cleared after endConnection, so BillingClient_IsReady reports false from here on.
        m_BillingClient = null;
    }// BillingClient_Drop()

    private boolean BillingClient_IsReady() {
        // True only with a client that reports itself ready; a built but unconnected client gives
        // false.
        return null != m_BillingClient && m_BillingClient.isReady();
    }// BillingClient_IsReady()

    /**
     * Builds a new client and connects it on a new thread, then spins until one of the two
     * connection callbacks runs. Returns a copy of the outcome, with the client kept only if it is
     * ready.
     */
    private BillingResult BillingClient_Prepare() {
        final Object lock = new Object(); // to protect #br
        final boolean[] IsConnecting = {true};
        final BillingResult[] br = {NewBillingResult_ERROR()}; // bad by default

        // An existing client is left untouched and the default ERROR is returned. StartOperation
        // then aborts, and that abort drops the client, so the next operation can connect afresh.
        if (null != m_BillingClient)
            return br[0];

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Results are routed to m_Instance; pending purchases are enabled for one-time
                // products.
                m_BillingClient = BillingClient.newBuilder(SBMainActivity.GetInstance())
                        .setListener(m_Instance)
                                .enablePendingPurchases(
                                        PendingPurchasesParams.newBuilder()
                                                .enableOneTimeProducts()
                                                .build()
                                )
                        .build();

                // Both callbacks write the outcome under the lock before clearing IsConnecting, so
                // the waiting thread reads a complete result.
                m_BillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        synchronized (lock) {
                            br[0] = NewBillingResult_SERVICE_DISCONNECTED();
                        }
                        IsConnecting[0] = false;
                    }// onBillingServiceDisconnected()

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        synchronized (lock) {
                            br[0] = billingResult;
                        }
                        IsConnecting[0] = false;
                    }// onBillingSetupFinished()

                });
            }
        }).start();

        // Busy-waits, yielding with sleep(0), until a callback clears the flag. There is no
        // timeout.
        while (IsConnecting[0]) {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                Log.e(TAG, "startConnection: sleep interrupted");
            }
        } // End While, IsConnecting

        // Reads the callback's result under the same lock the callbacks used to write it.
        synchronized (lock) {
            // A client that is not ready is dropped. If setup had reported OK, the result becomes
            // ERROR; other codes such as SERVICE_DISCONNECTED are passed through.
            if (BillingClient_IsReady() == false) {
                // Drop a client that is not ready; report an error even if setup reported OK
                BillingClient_Drop();
                if (BillingClient.BillingResponseCode.OK == br[0].getResponseCode())
                    br[0] = NewBillingResult_ERROR();
            }
            Log.i(TAG, "startConnection: completed with response code: " + br[0].getResponseCode());
            return NewBillingResult(br[0]);
        }
    }// BillingClient_Prepare()


    /**
     * Handles the result of the purchase flow and shows a message depending on the response code.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Results outside a launched purchase dialog are logged and dropped: no client, an idle or
        // RESTORE operation, or a flow that was never marked as started.
        if ( (null==m_BillingClient) ||(Operation.PURCHASE!=m_CurrentOperation) ||
        		(m_BillingFlowInProgress == false) ) { // called out of purchase flow
        	Log.e(TAG, "onPurchasesUpdated: no purchase operation in progress");
        	return;
        }

        HideProgressDialog();

        // Each branch except an accepted OK falls through to the shared reset at the end of the
        // method.
        final int responseCode = billingResult.getResponseCode();

        switch (responseCode) {
            default:
                Log.d(TAG, "onPurchasesUpdated: " + BillingResultToString(billingResult));
                ShowAlert(billingResult);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: " + BillingResultToString(billingResult));
                ShowAlert(billingResult);
                break;
            // Reported with the same message BeginPurchase uses when its own ownership check finds
            // the product.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: " + BillingResultToString(billingResult));
                ShowAlert("iab_err_already_purchased");
                break;
            // A canceled dialog ends the operation silently, with no alert.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: " + BillingResultToString(billingResult));
                break;
            case BillingClient.BillingResponseCode.OK:
                // OK without any purchases is treated as an empty result, not as success.
                if (null == purchases || purchases.size() <= 0) {
                    Log.d(TAG, "onPurchasesUpdated:: Null Purchase List Returned from OK response!");
                    ShowAlert("iab_err_no_records");
                } else {
                    // For the successful purchase
                    boolean isAuthenticated = false;
                    boolean accepted = false;
                    // Only purchases that are PURCHASED, verify and list m_ProductId go in here;
                    // pending purchases are skipped.
                    List<Purchase> acceptedList = new ArrayList<Purchase>();
                    for (Purchase purchase : purchases) {
                        if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState())
                            continue;

                        // A purchase whose signature fails to verify sets isAuthenticated and is
                        // skipped.
                        if (!VerifySignature(purchase)) {
                            isAuthenticated = true;
                            continue;
                        }

                        // The purchase must list the product this flow asked for, matched ignoring
                        // case.
                        if (CheckProductId(purchase, m_ProductId)) {
                            accepted = true;
                            acceptedList.add(purchase);
                        }
                    } // End For purchases

                    // Acceptance wins over signature failures. For example, one bad signature plus
                    // one matching valid purchase still takes this path. The return skips the
                    // reset below, which the acknowledge thread performs instead.
                    if (accepted) {
                        FinishSuccessfulBillingFlow(acceptedList);
                        return; // do not finish operation in UI thread
                    } else if (isAuthenticated) {
                        Log.e(TAG, "onPurchasesUpdated: " +
                                "invalid signature on purchase. Check to make sure " +
                                "your public key is correct.");
                        ShowAlert("iab_err_auth");
                    } else {
                        Log.d(TAG, "onPurchasesUpdated: No valid Purchases from OK response!");
                        ShowAlert("iab_err_no_records");
                    }
                } // End Else
                break;
        } // End Switch

        // Abort BillingFlow
        m_BillingFlowInProgress = false;
        // Every path except the accepted one clears the flow flag and ends the operation here.
        FinishOperation();
    }// onPurchasesUpdated()


    // ------------------------------------------------------------------------------------


    @Override
    public void RestorePurchases() {
        // Same entry as a purchase: it connects and blocks, or returns when busy or already
        // aborted.
        if (!StartOperation(Operation.RESTORE))
            return;

        // Blocks until the owned INAPP purchases are known; any failure code aborts with that
        // result.
        PurchasesRequestResult result = GetPurchases(); // in worker thread
        if (!RequestResultIsOk(result)) {
            AbortOperation(result.getBillingResult(), "queryPurchasesAsync");
            return;
        }

        List<Purchase> purchases = result.getPurchases();
        // Hidden before acknowledging, so the user can go on while purchases are acknowledged on
        // this thread.
        HideProgressDialog(); // hide progress dialog and let user play

        // getPurchases never returns null, so an empty list is the case this check catches.
        if (null == purchases || 0 == purchases.size()) {
            AbortOperation("iab_err_no_records", "checkPurchases");
            return;
        }

        BillingResult lastError = null;
        int numFinishedPurchases = 0;
        boolean isAuthenticated = false;
        // Each owned purchase must be PURCHASED and verify, and is then acknowledged on this
        // thread before its products are delivered.
        for (Purchase purchase : purchases) {
            if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState())
                continue;
            if (!VerifySignature(purchase)) {
                isAuthenticated = true;
                continue;
            }
            // A failed acknowledge skips delivering that purchase and is remembered as lastError.
            BillingResult br = AcknowledgePurchase(purchase);
            if (BillingResultIsOk(br) == false)
                lastError = br;
            else {
                for (String product : purchase.getProducts()) {
                    boolean ok = SBMainActivity.
                            GetInstance().
                            GetStore().
                            FinishPurchase(product, SBStore.PurchaseState.PURCHASED);
                    if (ok) {
                            // Counts delivered product ids, not purchases. For example, one
                            // purchase that lists two products, both delivered, counts 2.
                            numFinishedPurchases++;
                            Log.i(TAG, "product delivered(restore): " + product);
                    }
                } // End For Products
            } // End Else
        } // End For Purchases

        // With nothing delivered, the alert is chosen in this order: signature failure first, then
        // the last acknowledge error, then no records. Any delivery ends the operation without an
        // alert.
        if (numFinishedPurchases < 1) {
            if (isAuthenticated) {
                AbortOperation("iab_err_auth", "checkPurchases");
            } else if (null != lastError)
                AbortOperation(lastError, "checkPurchases");
            else
                AbortOperation("iab_err_no_records", "checkPurchases");
        } else
            FinishOperation();
    } // End of restorePurchases()


    // ------------------------------------------------------------------------------------


    private boolean BillingResultIsOk(BillingResult billingResult) {
        // A null result counts as failure, so callers need no separate null check.
        return (null != billingResult &&
                BillingClient.BillingResponseCode.OK == billingResult.getResponseCode())
                    ? true : false;
    }// BillingResultIsOk()


    private static String BillingResultToString(BillingResult billingResult) {
        // A null result is described as ERROR with no reason.
        final int code = (null != billingResult) ? billingResult.getResponseCode()
                : BillingClient.BillingResponseCode.ERROR;
        String reason = (null != billingResult) ? billingResult.getDebugMessage() : null;
        // For example, USER_CANCELED with debug text "x" gives "USER_CANCELED[code] Transaction
        // was canceled by the user; Reason: x"; an empty debug text adds nothing.
        return ResponseCodeToString(code)
                + ((null == reason || reason.isEmpty()) ? "" : "; Reason: " + reason);
    }// BillingResultToString()


    /**
     * Maps a response code to a name and a fixed message; codes not listed keep the
     * invalid-response text but still show their number.
     */
    private static String ResponseCodeToString(int responseCode) {
        String codeName = "RESPONSECODE_INVALID";
        String message = "Invalid response";

        switch (responseCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                codeName = "USER_CANCELED";
                message = "Transaction was canceled by the user";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                codeName = "SERVICE_UNAVAILABLE";
                message = "The service is currently unavailable";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                codeName = "BILLING_UNAVAILABLE";
                message = "Billing API version is not supported for the type requested";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                codeName = "ITEM_UNAVAILABLE";
                message = "Requested product is not available for purchase";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                codeName = "DEVELOPER_ERROR";
                message = "Invalid arguments provided to the API";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                codeName = "ERROR";
                message = "Fatal error during the API action";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                codeName = "ITEM_ALREADY_OWNED";
                message = "Failure to purchase since item is already owned";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                codeName = "ITEM_NOT_OWNED";
                message = "Failure to consume since item is not owned";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                codeName = "SERVICE_DISCONNECTED";
                message = "Play Store service is not connected now - potentially transient state";
                break;
            case BillingClient.BillingResponseCode.OK:
                codeName = "OK";
                message = "Success";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                codeName = "FEATURE_NOT_SUPPORTED";
                message = "Requested feature is not supported by Play Store on the current device";
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                codeName = "NETWORK_ERROR";
                message = "A network error occurred during the operation";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                codeName = "SERVICE_TIMEOUT";
                message = "The request has reached the maximum timeout before Google Play responds";
                break;
        }
        // The numeric code goes in brackets after the name, followed by a space and the message.
        codeName += "[" + responseCode + "] ";
        message = codeName + message;
        return message;
    } // ResponseCodeToString()

    // ------------------------------------------------------------------------------------

    private BillingResult NewBillingResult(BillingResult billingResult) {
        // Copies only the code and debug message into a new result; null becomes ERROR, so holders
        // never keep a null.
        if (null == billingResult)
            return NewBillingResult_ERROR();
        else {
            return BillingResult.newBuilder()
                    .setResponseCode(billingResult.getResponseCode())
                    .setDebugMessage(billingResult.getDebugMessage()).build();
        }
    }// NewBillingResult()

    // ------------------------------------------------------------------------------------


    private BillingResult NewBillingResult_ERROR() {
        // Default failure result, used when the client is not ready, a callback stored nothing, or
        // as the starting value before a callback runs.
        return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .setDebugMessage("Fatal error during the API action")
                .build();
    }// NewBillingResult_ERROR()


    /**
     * Success result, returned by AcknowledgePurchase for a purchase that is already acknowledged.
     */
    private BillingResult NewBillingResult_OK() {
        return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK)
                .setDebugMessage("Success")
                .build();
    }// NewBillingResult_OK()


    /**
     * Builds an ITEM_UNAVAILABLE result with its matching message.
     */
    private BillingResult NewBillingResult_ITEM_UNAVAILABLE() {
        return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                .setDebugMessage("Requested product is not available for purchase")
                .build();
    }// NewBillingResult_ITEM_UNAVAILABLE()

    // ------------------------------------------------------------------------------------

    private BillingResult NewBillingResult_SERVICE_DISCONNECTED() {
        // Used when the billing service disconnects during setup
        return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .setDebugMessage("Play Store service is not connected now")
                .build();
    }// NewBillingResult_SERVICE_DISCONNECTED()

    // ------------------------------------------------------------------------------------


    private void ShowAlert(BillingResult billingResult) {
        // Chooses the alert text by response code. Already owned and service unavailable get their
        // own messages, and every other code gets the generic failure text followed by the
        // described result.
        String message;
        if (null == billingResult) {
            // A null result gives the generic failure text with "Unknown error" appended.
            message = GetString("iab_err_purchase_failed_with_descr")
                    + " Unknown error";
        } else {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    message = GetString("iab_err_already_purchased");
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    message = GetString("iab_err_connection");
                    break;
                default:
                    message = GetString("iab_err_purchase_failed_with_descr")
                            + " " + BillingResultToString(billingResult);
                    break;
            }
        }

        // Every billing alert shares the same title key.
        String title = GetString("iab_alert_title");
        SBMainActivity.ShowAlert(title, message);
    }// ShowAlert(BillingResult)


    private void ShowAlert(String messageId) {
        String title = GetString("iab_alert_title");
        // messageId is a key looked up through GetString, not text shown as is.
        String message = GetString(messageId);
        SBMainActivity.ShowAlert(title, message);
    }// ShowAlert(String)


    private void ShowProgressDialog() {
        // The progress dialog title is also looked up by key.
        String title = GetString("iab_progress_title");
        SBMainActivity.ShowProgressDialog(title);
    }// ShowProgressDialog()

    private void HideProgressDialog() {
        SBMainActivity.HideProgressDialog();
    }// HideProgressDialog()

    private String GetString(String key) {
        // All user-facing text is looked up by key through SBMainActivity.GetString.
        return SBMainActivity.GetString(key);
    }// GetString()


} // End Of Class
