/*
 * Runs in-app purchases and restores against a store billing service as a chain of phases.
 * BeginPurchase and RestorePurchases call StartOperation. StartOperation creates the
 * PurchaseClient once on the UI thread, binds to the service if it is not connected, and then lets
 * ContinueOperation move through CHECK_BILLING, QUERY_PURCHASES and either LAUNCH_PURCHASE or
 * delivery of restored items. Each phase hands a task to one single-thread executor, and its
 * listener field either starts the next phase or calls FinishOperation. FinishOperation resets
 * m_OperationType to NONE so that a new operation can begin. Login and purchase activity results
 * come back through onActivityResult, which routes them to the listeners the client holds.
 */
package com.bravilor.activity;

import iap.BillingSupportedTask;
import iap.IapResult;
import iap.LoginFlowTask;
import iap.PurchaseClient;
import iap.PurchaseData;
import iap.PurchaseFlowTask;
import iap.PurchaseResponse;
import iap.PurchaseServiceConnection;
import iap.QueryPurchasesTask;
import iap.ServiceInstallDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

class OneStoreStoreProvider implements BaseStoreProvider
{
    /**
     * These are the steps ContinueOperation can run. LAUNCH_UPDATE is the only step it runs when
     * m_PurchaseClient is still null; any other step ends the operation in that case.
     */
    public enum OperationPhase
    {
        CHECK_BILLING,
        QUERY_PURCHASES,
        LAUNCH_PURCHASE,
        LAUNCH_LOGIN,
        LAUNCH_UPDATE
    }

    /**
     * NONE means idle. StartOperation accepts only PURCHASE or RESTORE, and only while the current
     * value is NONE.
     */
    public enum OperationType
    {
        NONE,
        PURCHASE,
        RESTORE,
    }

    private static final String TAG = "OneStore";

    /**
     * This preference key holds the last payload saved for LAUNCH_PURCHASE. IsValidPayload reads
     * it back and compares it with the payload the returned purchase carries.
     */
    private static final String KEY_PAYLOAD = "PAYLOAD";
    private static final int IAP_API_VERSION = 5;
    /**
     * These are the only request codes onActivityResult handles; it returns at once for any other
     * code.
     */
    private static final int LOGIN_REQUEST_CODE = 1001;
    private static final int PURCHASE_REQUEST_CODE = 2001;

    /**
     * BeginPurchase sets this before the operation starts. LAUNCH_PURCHASE reads it, and the
     * purchase listener compares it with the returned product id. FinishOperation does not clear
     * it.
     */
    private String m_ProductId;
    private PurchaseClient m_PurchaseClient;
    /**
     * Tasks submitted here run one at a time in the order they were submitted. destroy shuts the
     * executor down, and the standard executor contract rejects any task submitted after that.
     */
    private final ExecutorService m_Executor = Executors.newSingleThreadExecutor();

    /**
     * onConnected starts the billing check. StartOperation also calls onErrorNeedUpdateException
     * directly when binding fails to find the service class.
     */
    PurchaseClient.ServiceConnectionListener m_ServiceConnectionListener = new PurchaseClient.ServiceConnectionListener()
    {
        @Override
        public void onConnected()
        {
            Log.d( TAG, "Service connected" );

            m_IsConnected = true;

            ContinueOperation( OperationPhase.CHECK_BILLING );
        }

        @Override
        public void onDisconnected()
        {
            Log.d( TAG, "Service disconnected" );

            m_IsConnected = false;

            // Resetting the operation here means StartOperation will rebind on its next call,
            // because m_IsConnected is now false.
            HideProgressDialog();
            FinishOperation();
        }

        @Override
        public void onErrorNeedUpdateException()
        {
            HandleNeedUpdateException( "connect" );
        }
    };

    /**
     * This listener handles the billing-support check, which is the first phase after connecting.
     */
    PurchaseClient.BillingSupportedListener m_BillingSupportedListener = new PurchaseClient.BillingSupportedListener()
    {
        @Override
        public void onError( IapResult _Error )
        {
            Log.e( TAG, "isBillingSupportedAsync onError, " + _Error.toString() );

            HideProgressDialog();

            // A login-needed result does not end the operation. It moves on to LAUNCH_LOGIN, which
            // asks the user before starting the login flow.
            if ( IapResult.RESULT_NEED_LOGIN == _Error )
            {
                ContinueOperation( OperationPhase.LAUNCH_LOGIN );
            }
            else
            {
                FinishOperation();

                ShowAlert( _Error );
            }
        }

        @Override
        public void onErrorNeedUpdateException()
        {
            HandleNeedUpdateException( "isBillingSupportedAsync" );
        }

        @Override
        public void onErrorRemoteException()
        {
            HandleRemoteException( "isBillingSupportedAsync" );
        }

        @Override
        public void onErrorSecurityException()
        {
            HandleSecurityException( "isBillingSupportedAsync" );
        }

        @Override
        public void onSuccess()
        {
            Log.d( TAG, "isBillingSupportedAsync onSuccess" );

            ContinueOperation( OperationPhase.QUERY_PURCHASES );
        }
    };

    PurchaseClient.QueryPurchaseListener m_QueryPurchaseListener = new PurchaseClient.QueryPurchaseListener()
    {
        @Override
        public void onError( IapResult _Error )
        {
            HandleIapError( "queryPurchasesAsync", _Error );
        }

        @Override
        public void onErrorNeedUpdateException()
        {
            HandleNeedUpdateException( "queryPurchasesAsync" );
        }

        @Override
        public void onErrorRemoteException()
        {
            HandleRemoteException( "queryPurchasesAsync" );
        }

        @Override
        public void onErrorSecurityException()
        {
            HandleSecurityException( "queryPurchasesAsync" );
        }

        @Override
        public void onSuccess( List<PurchaseData> _Purchases, String _ProductType )
        {
            Log.d( TAG, "queryPurchasesAsync onSuccess, " + _Purchases.toString() );

            HideProgressDialog();

            // Only the "inapp" product type leads on. "auto" shows an invalid-type alert, and any
            // other type falls through to FinishOperation with no alert.
            if ( "inapp".equalsIgnoreCase( _ProductType ) )
            {
                if ( OperationType.PURCHASE == m_OperationType )
                {
                    // Returning here skips FinishOperation, so m_OperationType stays PURCHASE
                    // until the purchase listener ends the operation.
                    ContinueOperation( OperationPhase.LAUNCH_PURCHASE );

                    return;
                }
                else if ( OperationType.RESTORE == m_OperationType )
                {
                    int iProductsDelivered = 0;

                    for ( PurchaseData purchase : _Purchases )
                    {
                        // A record counts only if its state is 0, its signature verifies and
                        // FinishPurchase returns true. For example, three records where one fails
                        // verification and one is refused by FinishPurchase give a count of 1, so
                        // no alert is shown.
                        if ( purchase.purchaseState == 0 &&
                                AppSecurity.verifyPurchase( purchase.originalJson, purchase.signature ) )
                        {
                            if ( SBMainActivity.GetInstance().GetStore().FinishPurchase(
                                    purchase.productId, SBStore.PurchaseState.PURCHASED ) )
                            {
                                ++iProductsDelivered;

                                Log.e( TAG, "[store] product delivered(restore): " + purchase.productId );
                            }
                        }
                    }

                    // This alert also fires when the service returns an empty list.
                    if ( iProductsDelivered < 1 )
                    {
                        ShowAlert( "onestore_iap_err_no_records" );
                    }
                }
            }
            else if ( "auto".equalsIgnoreCase( _ProductType ) )
            {
                ShowAlert( "onestore_iap_err_invalid_product_type" );
            }

            FinishOperation();
        }
    };

    /**
     * onSuccess checks the purchase in a fixed order: payload, then signature, then product id.
     * The first check that fails shows its own alert and ends the operation before anything is
     * delivered.
     */
    PurchaseClient.PurchaseFlowListener m_PurchaseFlowListener = new PurchaseClient.PurchaseFlowListener()
    {
        @Override
        public void onError( IapResult _Error )
        {
            HandleIapError( "launchPurchaseFlowAsync", _Error );
        }

        @Override
        public void onErrorNeedUpdateException()
        {
            HandleNeedUpdateException( "launchPurchaseFlowAsync" );
        }

        @Override
        public void onErrorRemoteException()
        {
            HandleRemoteException( "launchPurchaseFlowAsync" );
        }

        @Override
        public void onErrorSecurityException()
        {
            HandleSecurityException( "launchPurchaseFlowAsync" );
        }

        @Override
        public void onSuccess( PurchaseData _Purchase )
        {
            Log.d( TAG, "launchPurchaseFlowAsync onSuccess, " + _Purchase.toString() );

            HideProgressDialog();

            // check the developerPayload against the saved one
            if ( !IsValidPayload( _Purchase.developerPayload ) )
            {
                Log.d( TAG, "onSuccess() :: payload is not valid." );

                ShowAlert( "onestore_iap_err_invalid_payload" );

                FinishOperation();

                return;
            }

            // verify the purchase signature
            boolean bVerified = AppSecurity.verifyPurchase( _Purchase.originalJson, _Purchase.signature );
            Log.d( TAG, "onSuccess() :: verifyPurchase " + bVerified );

            if ( !bVerified )
            {
                ShowAlert( "onestore_iap_err_invalid_signature" );

                FinishOperation();

                return;
            }

            // The purchase is rejected when no product id was requested or when the ids differ
            // ignoring case. For example, "Gold" and "gold" match.
            if ( ( m_ProductId == null || m_ProductId.isEmpty() ) ||
                    !_Purchase.productId.equalsIgnoreCase( m_ProductId ) )
            {
                ShowAlert( "onestore_iap_err_invalid_product_id" );

                FinishOperation();

                return;
            }

            // The success alert is shown before delivery, so it appears even when FinishPurchase
            // returns false below.
            ShowAlert( "onestore_iap_msg_purchase_successfull" );

            if ( SBMainActivity.GetInstance().GetStore().FinishPurchase( _Purchase.productId,
                                                                         SBStore.PurchaseState.PURCHASED ) )
            {
                Log.e( TAG, "[store] product delivered: " + _Purchase.productId );
            }
            else
            {
                Log.e( TAG, "[store] can't deliver product: " + _Purchase.productId );
            }

            FinishOperation();
        }
    };

    /**
     * A successful login ends the operation instead of resuming the purchase, so the caller has to
     * start the purchase again.
     */
    PurchaseClient.LoginFlowListener
            m_LoginFlowListener = new PurchaseClient.LoginFlowListener()
    {
        @Override
        public void onError( IapResult _Error )
        {
            HandleIapError( "launchLoginFlowAsync", _Error );
        }

        @Override
        public void onErrorNeedUpdateException()
        {
            HandleNeedUpdateException( "launchLoginFlowAsync" );
        }

        @Override
        public void onErrorRemoteException()
        {
            HandleRemoteException( "launchLoginFlowAsync" );
        }

        @Override
        public void onErrorSecurityException()
        {
            HandleSecurityException( "launchLoginFlowAsync" );
        }

        @Override
        public void onSuccess()
        {
            Log.d( TAG, "launchLoginFlowAsync onSuccess" );

            HideProgressDialog();

            FinishOperation();
        }
    };

    /**
     * Both flags are volatile because they are written on the UI thread and in listener callbacks,
     * and StartOperation reads m_OperationType on the caller's thread.
     */
    private volatile boolean m_IsConnected;
    private volatile OperationType m_OperationType;

    public OneStoreStoreProvider()
    {
        m_IsConnected = false;
        m_OperationType = OperationType.NONE;
    }

    /**
     * Static helpers for the purchase payload and for RSA checks of signed purchase data.
     */
    public static class AppSecurity
    {
        private static final String AS_TAG = AppSecurity.class.getSimpleName();

        private static final String KEY_FACTORY_ALGORITHM = "RSA";
        private static final String SIGNATURE_ALGORITHM = "SHA512withRSA";

        private static final String PUBLIC_KEY = "Paste_Base64_encoded_key_here";

        private AppSecurity()
        {
        }

        /**
         * The alphabet is 10 digits, 26 lowercase letters, 26 uppercase letters and the 27 symbol
         * entries, 89 entries in all. Each of the 20 output characters is picked with
         * SecureRandom.nextInt(89), so each pick is an index from 0 to 88.
         */
        public static String generatePayload()
        {
            char[] symbols = {
                    '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '_', '+', '-', '{', '}', '|', '\\', '/',
                    '.', '.', '=', '[', ']', '?', '<', '>',
            };

            StringBuilder _builder = new StringBuilder();
            for ( char c = '0'; c <= '9'; c++ )
            {
                _builder.append( c );
            }
            for ( char c = 'a'; c <= 'z'; c++ )
            {
                _builder.append( c );
            }
            for ( char c = 'A'; c <= 'Z'; c++ )
            {
                _builder.append( c );
            }
            for ( char c : symbols )
            {
                _builder.append( (char) c );
            }

            String _str = _builder.toString();

            char[] items = _str.toCharArray();

            final StringBuilder buf = new StringBuilder();
            SecureRandom rnd = new SecureRandom();

            for ( int i = 0; i < 20; ++i )
            {
                buf.append( items[rnd.nextInt( items.length )] );
            }

            return buf.toString();
        }

        /**
         * The Base64 text is decoded to X.509-encoded key bytes, from which an RSA public key is
         * built. A missing RSA provider becomes a SecurityException and a bad key spec becomes an
         * IllegalArgumentException; both reach the caller.
         */
        public static PublicKey generatePublicKey( String encodedPublicKey )
        {
            try
            {
                byte[] decodedKey = Base64.decode( encodedPublicKey, Base64.DEFAULT );
                KeyFactory keyFactory = KeyFactory.getInstance( KEY_FACTORY_ALGORITHM );
                return keyFactory.generatePublic( new X509EncodedKeySpec( decodedKey ) );
            }
            catch ( NoSuchAlgorithmException _Exception )
            {
                throw new SecurityException( "RSA not available", _Exception );
            }
            catch ( InvalidKeySpecException _Exception )
            {
                Log.e( AS_TAG, "Invalid key specification." );
                throw new IllegalArgumentException( _Exception );
            }
        }

        public static String getPublicKey()
        {
            return PUBLIC_KEY;
        }

        /**
         * Checks a SHA512withRSA signature over signedData. The signature arrives as Base64 text.
         * Any of the four caught exceptions is logged, and the method returns false.
         */
        public static boolean verify( PublicKey publicKey, String signedData, String signature )
        {
            try
            {
                Signature _Signature = Signature.getInstance( SIGNATURE_ALGORITHM );

                _Signature.initVerify( publicKey );

                // getBytes() uses the platform default charset, so the verified bytes match only
                // if the data was signed over the same encoding.
                _Signature.update( signedData.getBytes() );

                if ( !_Signature.verify( Base64.decode( signature, Base64.DEFAULT ) ) )
                {
                    Log.e( AS_TAG, "Signature verification failed." );

                    return false;
                }

                return true;
            }
            catch ( NoSuchAlgorithmException _Exception )
            {
                Log.e( AS_TAG, "NoSuchAlgorithmException." );
            }
            catch ( InvalidKeyException _Excepion )
            {
                Log.e( AS_TAG, "Invalid key specification." );
            }
            catch ( SignatureException _Exception )
            {
                Log.e( AS_TAG, "SignatureTest exception." );
            }
            catch ( IllegalArgumentException _Exception )
            {
                Log.e( AS_TAG, "Base64 decoding failed." );
            }

            return false;
        }

        /**
         * TextUtils.isEmpty is true for both null and "", so a missing JSON or signature returns
         * false before any key work. The key is rebuilt on every call, and exceptions from
         * generatePublicKey are not caught here.
         */
        public static boolean verifyPurchase( String signedData, String signature )
        {
            Log.d( AS_TAG, "\n========== Security verifyPurchase ==========" );

            Log.d( AS_TAG, "BASE64 PUBLICKEY :: " + PUBLIC_KEY );
            Log.d( AS_TAG, "SIGNED DATA :: " + signedData );
            Log.d( AS_TAG, "SIGNATURE :: " + signature );

            Log.d( AS_TAG, "=============================================\n" );

            if ( TextUtils.isEmpty( signedData ) || TextUtils.isEmpty( signature ) )
            {
                return false;
            }

            PublicKey key = generatePublicKey( PUBLIC_KEY );

            return verify( key, signedData, signature );
        }
    }

    /**
     * Runs one phase. Every phase except LAUNCH_UPDATE needs m_PurchaseClient; without it the
     * operation ends.
     */
    private void ContinueOperation( OperationPhase _OperationPhase )
    {
        Log.d( TAG, "ContinueOperation: Phase = " + _OperationPhase );

        if ( ( OperationPhase.LAUNCH_UPDATE != _OperationPhase ) && ( m_PurchaseClient == null ) )
        {
            Log.d( TAG, "PurchaseClient is not initialized" );

            FinishOperation();

            return;
        }

        switch ( _OperationPhase )
        {
            case LAUNCH_LOGIN:
                // canceled is a one-element array so the anonymous listeners can write to it. It
                // is set on either button press, so onDismiss ends the operation only when the
                // dialog closes without a button being pressed.
                final boolean[] canceled = {
                        false, };

                ShowAlertDecision( "onestore_iap_alert_login", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        canceled[0] = true;

                        if ( DialogInterface.BUTTON_POSITIVE == which )
                        {
                            Log.i( TAG, "LAUNCH_LOGIN; onClick: button pressed: BUTTON_POSITIVE" );

                            if ( m_LoginFlowListener == null )
                            {
                                return;
                            }

                            // new Handler() binds to the looper of the thread that creates it.
                            // Here that is the thread running the click callback.
                            m_Executor.execute(
                                    new LoginFlowTask( m_PurchaseClient, SBMainActivity.GetInstance(),
                                                       m_LoginFlowListener, new Handler() ) );
                        }
                        else
                        {
                            Log.i( TAG, "LAUNCH_LOGIN; onClick: button pressed: " + String.valueOf(
                                    which ) + " (NEGATIVE)" );

                            FinishOperation();
                        }
                    }
                }, new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss( DialogInterface dialog )
                    {
                        Log.i( TAG, "LAUNCH_LOGIN; onDismiss: user made any choice: " + String.valueOf(
                                canceled[0] ) );

                        if ( !canceled[0] )
                        {
                            FinishOperation();
                        }
                    }
                } );
                break;

            case LAUNCH_UPDATE:
                // The operation is ended first, so it is already idle when the install or update
                // dialog appears.
                FinishOperation();
                SBMainActivity context = SBMainActivity.GetInstance();
                boolean isUpdate = false;
                try
                {
                    // isUpdate is true only when that package is installed. NameNotFoundException
                    // leaves it false, which selects the install wording and the second dialog.
                    if ( context.getApplicationContext().getPackageManager().getPackageInfo(
                            "com.skt.skaf.OA00018282", 0 ) != null )
                    {
                        isUpdate = true;
                    }
                }
                catch ( PackageManager.NameNotFoundException ignore )
                {
                }

                if ( isUpdate )
                {
                    ServiceInstallDialog.show( context,
                           "원스토어 서비스 업데이트 후 구매가 가능합니다.\n원스토어 서비스를 업데이트하시겠습니까?",
                           "업데이트" );
                }
                else
                {
                    ServiceInstallDialog.show( context,
                           "원스토어 서비스 설치 후 구매가 가능합니다.\n원스토어 서비스를 설치하시겠습니까?",
                           "확인" );
                }
                break;

            case LAUNCH_PURCHASE:
                // A fresh payload is saved before the flow launches so the purchase listener can
                // compare against it. The next purchase overwrites it.
                String payload = AppSecurity.generatePayload();

                SavePayloadString( payload );

                ShowProgressDialog();

                if ( m_PurchaseFlowListener != null )
                {
                    m_Executor.execute(
                            new PurchaseFlowTask( m_PurchaseClient, SBMainActivity.GetInstance(),
                                                  m_ProductId, payload, m_PurchaseFlowListener,
                                                  new Handler() ) );
                }
                break;

            case QUERY_PURCHASES:
                ShowProgressDialog();

                // The task reports to m_QueryPurchaseListener, which either launches the purchase
                // or delivers restored items.
                m_Executor.execute(
                        new QueryPurchasesTask( m_PurchaseClient, new Handler(), m_QueryPurchaseListener ) );
                break;

            case CHECK_BILLING:
                ShowProgressDialog();

                // The task reports to m_BillingSupportedListener. Success moves on to
                // QUERY_PURCHASES, and a login-needed error moves on to LAUNCH_LOGIN.
                m_Executor.execute(
                        new BillingSupportedTask( m_PurchaseClient, new Handler(),
                                                  m_BillingSupportedListener ) );
                break;

            default:
                break;
        }
    }

    /**
     * Only the operation type is reset. The connection, the client, m_ProductId and any open
     * dialog are left as they are.
     */
    private void FinishOperation()
    {
        Log.i( TAG, "FinishOperation: " + m_OperationType + "; PurchaseClient is " + (
                m_PurchaseClient == null ? "INACTIVE" : "ACTIVE" ) + "; Connected = " + String.valueOf(
                m_IsConnected ) );

        m_OperationType = OperationType.NONE;
    }

    private String GetString( String _ResourceName )
    {
        return SBMainActivity.GetString( _ResourceName );
    }

    /**
     * These are shared error endings: each hides the progress dialog, shows an alert and resets
     * the operation.
     */
    private void HandleIapError( String _Request, IapResult _Error )
    {
        Log.e( TAG, _Request + " onError, " + _Error.toString() );

        HideProgressDialog();

        ShowAlert( _Error );

        FinishOperation();
    }

    /**
     * This method does not call FinishOperation itself; the LAUNCH_UPDATE phase does that first.
     */
    private void HandleNeedUpdateException( String _Request )
    {
        Log.e( TAG, _Request + " onError, Update is needed for the OneStore service app" );

        HideProgressDialog();

        ContinueOperation( OperationPhase.LAUNCH_UPDATE );
    }

    private void HandleRemoteException( String _Request )
    {
        Log.e( TAG, _Request + " onError, Failed to connect to the OneStore service." );

        HideProgressDialog();

        ShowAlert( "onestore_iap_err_connection" );

        FinishOperation();
    }

    private void HandleSecurityException( String _Request )
    {
        Log.e( TAG, _Request + " onError, Payment is requested in an abnormal app." );

        HideProgressDialog();

        ShowAlert( "onestore_iap_err_security" );

        FinishOperation();
    }

    private void HideProgressDialog()
    {
        SBMainActivity.HideProgressDialog();
    }

    /**
     * A missing saved value defaults to "". A null serverPayload gives false, because equals(null)
     * is false.
     */
    private boolean IsValidPayload( String serverPayload )
    {
        String savedPayload =
                SBMainActivity.GetInstance().getPreferences( Context.MODE_PRIVATE ).getString(
                        KEY_PAYLOAD, "" );

        Log.d( TAG, "isValidPayload saved payload ::" + savedPayload );
        Log.d( TAG, "isValidPayload server payload ::" + serverPayload );

        return savedPayload.equals( serverPayload );
    }

    private void SavePayloadString( String payloadString )
    {
        SharedPreferences sp = SBMainActivity.GetInstance().getPreferences( Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = sp.edit();

        editor.putString( KEY_PAYLOAD, payloadString );

        // commit writes synchronously, so the payload is stored before the purchase task is
        // submitted.
        editor.commit();
    }

    /**
     * With a null error, the message is the prefix text followed by a single space.
     */
    private void ShowAlert( IapResult _Error )
    {
        SBMainActivity.ShowAlert(
                GetString( "onestore_iap_alert_title" ),
                GetString( "onestore_iap_err_purchase_failed_with_descr" ) + " " + ( _Error == null ?
                        "" : _Error.description ) );
    }

    private void ShowAlert( String _ResourceName )
    {
        SBMainActivity.ShowAlert( GetString( "onestore_iap_alert_title" ),
                                  GetString( _ResourceName ) );
    }

    /**
     * The dialog is built on the UI thread. Both buttons share one click listener, which tells
     * them apart by the which argument.
     */
    private void ShowAlertDecision( final String _ResourceName,
            final DialogInterface.OnClickListener _ClickListener,
            final DialogInterface.OnDismissListener _DismissListener )
    {
        SBMainActivity.GetInstance().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder _Builder = new AlertDialog.Builder( SBMainActivity.GetInstance() );

                _Builder.setMessage( GetString( _ResourceName ) ).setPositiveButton( "Yes",
                                                                                    _ClickListener
                ).setNegativeButton( "No", _ClickListener );

                Dialog _Dialog = _Builder.create();

                _Dialog.setOnDismissListener( _DismissListener );

                _Dialog.show();
            }
        } );
    }

    private void ShowProgressDialog()
    {
        SBMainActivity.ShowProgressDialog( GetString( "onestore_iap_progress_title" ) );
    }

    /**
     * Checks the request, then does the setup on the UI thread while the calling thread waits on
     * the latch until that runnable has finished. When called on the UI thread itself,
     * runOnUiThread runs the runnable immediately, so await returns at once.
     */
    private void StartOperation( final OperationType _OperationType )
    {
        if ( OperationType.PURCHASE != _OperationType && OperationType.RESTORE != _OperationType )
        {
            Log.e( TAG, "StartOperation: invalid param: " + _OperationType );

            return;
        }

        if ( OperationType.NONE != m_OperationType )
        {
            Log.e( TAG,
                   "StartOperation: " + _OperationType + "; error: another operation already in "
                           + "progress: " + m_OperationType );

            return;
        }

        final CountDownLatch doneSignal = new CountDownLatch( 1 );

        SBMainActivity.GetInstance().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                m_OperationType = _OperationType;

                // The client is created once and reused for later operations. It holds the
                // application context and the public key string.
                if ( m_PurchaseClient == null )
                {
                    m_IsConnected = false;

                    Context context = SBMainActivity.GetInstance();
                    String publicKey = AppSecurity.getPublicKey();
                    PurchaseClient purchaseClient = new PurchaseClient();
                    purchaseClient.context = context.getApplicationContext();
                    purchaseClient.base64PublicKey = publicKey;
                    m_PurchaseClient = purchaseClient;
                }

                ShowProgressDialog();

                if ( !m_IsConnected )
                {
                    Log.i( TAG, "StartOperation: " + String.valueOf( _OperationType ) + " :: " +
                            "connecting..." );

                    // bind to the OneStore service; a missing service class means it needs an update
                    PurchaseClient purchaseClient = m_PurchaseClient;
                    // A fresh service connection is built on each bind attempt and stored on the
                    // client, where destroy later finds it to unbind.
                    purchaseClient.serviceConnection =
                            new PurchaseServiceConnection( purchaseClient, m_ServiceConnectionListener );
                    try
                    {
                        purchaseClient.context.bindService( purchaseClient.getServiceIntent(),
                                                            purchaseClient.serviceConnection,
                                                            Context.BIND_AUTO_CREATE );
                    }
                    catch ( ClassNotFoundException _Exception )
                    {
                        // A ClassNotFoundException while building the service intent is handled as
                        // a service update, which leads to the LAUNCH_UPDATE phase.
                        m_ServiceConnectionListener.onErrorNeedUpdateException();
                    }
                }
                else
                {
                    Log.i( TAG, "StartOperation: " + String.valueOf( _OperationType ) + " :: " +
                            "already connected" );

                    ContinueOperation( OperationPhase.CHECK_BILLING );
                }

                // The latch is counted down on every path, which only releases the caller. The
                // connection result arrives later through m_ServiceConnectionListener.
                doneSignal.countDown();
            }
        } );

        try
        {
            doneSignal.await();

            Log.i( TAG, "StartOperation: " + _OperationType + " :: started" );
        }
        catch ( InterruptedException _Exception )
        {
            // Only the wait is given up; the UI runnable still runs.
            Log.e( TAG, "StartOperation: " + _OperationType + "; await for start : interrupted" );
        }
    }

    @Override
    public void BeginPurchase( String _ProductID )
    {
        // The product id is stored before StartOperation so that LAUNCH_PURCHASE can read it.
        m_ProductId = _ProductID;

        StartOperation( OperationType.PURCHASE );
    }

    @Override
    public void RestorePurchases()
    {
        StartOperation( OperationType.RESTORE );
    }

    @Override
    public void onResume()
    {
    }

    /**
     * Results go to the loginFlowListener and purchaseFlowListener stored on the client, not
     * straight to this class's listener fields.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Log.e( TAG, "onActivityResult resultCode " + resultCode );

        if ( requestCode != LOGIN_REQUEST_CODE && requestCode != PURCHASE_REQUEST_CODE )
        {
            return;
        }

        HideProgressDialog();

        PurchaseClient _PurchaseClient = m_PurchaseClient;

        if ( _PurchaseClient == null )
        {
            Log.d( TAG, "PurchaseClient is not initialized" );

            return;
        }

        // Any result code other than RESULT_OK ends the operation here without calling a listener.
        if ( Activity.RESULT_OK != resultCode )
        {
            Log.e( TAG, "onActivityResult user canceled" );

            FinishOperation();

            return;
        }

        if ( LOGIN_REQUEST_CODE == requestCode )
        {
            if ( _PurchaseClient.loginFlowListener == null || data == null )
            {
                Log.e( TAG, "onActivityResult handleLoginData failed" );

                return;
            }

            // A missing responseCode extra defaults to -1. The known codes map to success,
            // security and update callbacks, and any other code goes to onError with the result
            // from fromCode.
            int _ResponseCode = data.getIntExtra( "responseCode", -1 );

            if ( IapResult.RESULT_OK.equalCode( _ResponseCode ) )
            {
                _PurchaseClient.loginFlowListener.onSuccess();
            }
            else if ( IapResult.RESULT_SECURITY_ERROR.equalCode( _ResponseCode ) )
            {
                _PurchaseClient.loginFlowListener.onErrorSecurityException();
            }
            else if ( IapResult.RESULT_NEED_UPDATE.equalCode( _ResponseCode ) )
            {
                _PurchaseClient.loginFlowListener.onErrorNeedUpdateException();
            }
            else
            {
                _PurchaseClient.loginFlowListener.onError( IapResult.fromCode(
                        _ResponseCode ) );
            }
        }
        else
        {
            if ( _PurchaseClient.purchaseFlowListener == null || data == null )
            {
                Log.e( TAG, "onActivityResult handlePurchaseData failed" );

                return;
            }

            PurchaseResponse _PurchaseData;

            try
            {
                // Building the response can fail in three ways, and each is routed to its own
                // listener method. The security and update cases are caught before the general
                // IapException.
                _PurchaseData = new PurchaseResponse( data );
            }
            catch ( PurchaseClient.IapSecurityException _Exception )
            {
                _PurchaseClient.purchaseFlowListener.onErrorSecurityException();
                return;
            }
            catch ( PurchaseClient.NeedUpdateException _Exception )
            {
                _PurchaseClient.purchaseFlowListener.onErrorNeedUpdateException();
                return;
            }
            catch ( PurchaseClient.IapException _Exception )
            {
                _PurchaseClient.purchaseFlowListener.onError( _Exception.result );
                return;
            }

            // This is the first signature check, made with the client's key. The purchase
            // listener's onSuccess then checks the payload, the signature and the product id again
            // before delivery.
            if ( security.PurchaseVerifier.verify( _PurchaseClient.base64PublicKey,
                                                   _PurchaseData.purchaseJson, _PurchaseData.signature ) )
            {
                try
                {
                    _PurchaseClient.purchaseFlowListener.onSuccess( _PurchaseData.parsePurchase() );
                }
                catch ( JSONException _Exception )
                {
                    // JSON that verified but cannot be parsed is reported as a data-parsing error
                    // instead of being passed on.
                    _PurchaseClient.purchaseFlowListener.onError( IapResult.IAP_ERROR_DATA_PARSING );
                }
            }
            else
            {
                _PurchaseClient.purchaseFlowListener.onError(
                        IapResult.IAP_ERROR_SIGNATURE_VERIFICATION );
            }
        }
    }

    /**
     * Stops the task thread. Unbinds and clears the client's connection fields only when both
     * context and connection are set. An exception from unbindService is logged and ignored.
     * m_PurchaseClient itself is kept.
     */
    public void destroy()
    {
        m_Executor.shutdown();

        PurchaseClient _PurchaseClient = m_PurchaseClient;

        if ( _PurchaseClient == null )
        {
            Log.d( TAG, "PurchaseClient is not initialized" );

            return;
        }

        if ( _PurchaseClient.context != null && _PurchaseClient.serviceConnection != null )
        {
            try
            {
                _PurchaseClient.context.unbindService( _PurchaseClient.serviceConnection );
            }
            catch ( Exception e )
            {
                Log.d( "PurchaseClient", e.toString() );
            }
            _PurchaseClient.context = null;
            _PurchaseClient.serviceConnection = null;
            _PurchaseClient.service = null;
        }
    }
}
