/*
 * Drives the OneStore path after a launch under the OneStore package name. Purchases and restores
 * run from an engine thread, screens opened for a result are read by request code (2001 for
 * payment, 1001 for login), and their answers are fed back through onActivityResult. The tests
 * check that a running payment blocks a restore, that a cancel or a failed signature ends it, the
 * empty restore and unbinding, the login question and the update dialog.
 */
package com.bravilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import engine.Engine;

import iap.IapResult;
import iap.PurchaseService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class OneStoreTest {
    private SBMainActivity activity;
    private SBStore store;

    @Before
    public void launch() {
        PurchaseService.reset();
        activity = StoreChoiceTest.launchAs("com.bravilor.mobowl.onestore").get();
        store = activity.GetStore();
        Engine.reset();
    }

    private void purchase() {
        OnDevice.runFromEngine(new Runnable() {
            public void run() {
                store.BeginPurchase("gold");
            }
        });
    }

    private void restore() {
        OnDevice.runFromEngine(new Runnable() {
            public void run() {
                store.RestorePurchases();
            }
        });
    }

    /**
     * Takes the next activity started for a result, checks its request code and returns its intent
     * for the extras.
     */
    private Intent screenFor(int requestCode) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /**
     * Hands the answer to the activity directly and settles so work posted to the main looper
     * runs.
     */
    private void result(int requestCode, int resultCode, Intent data) {
        activity.onActivityResult(requestCode, resultCode, data);
        OnDevice.settle();
    }

    @Test
    public void purchaseOpensThePaymentScreenAndACancelEndsIt() {
        purchase();
        Intent payment = screenFor(2001);
        assertEquals("gold", payment.getStringExtra("productId"));
        // The payment carries the payload saved under PAYLOAD in the activity's preferences.
        assertEquals(activity.getPreferences(Context.MODE_PRIVATE).getString("PAYLOAD", null),
                payment.getStringExtra("developerPayload"));

        // A restore while the payment screen is open opens nothing and shows no alert.
        restore();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(OnDevice.latestAlert());

        // RESULT_CANCELED is 0, so the engine hears nativeOnActivityResult(2001, 0), and no alert
        // is shown.
        result(2001, Activity.RESULT_CANCELED, new Intent());
        assertNull(OnDevice.latestAlert());
        assertEquals(Collections.singletonList("[engine] nativeOnActivityResult(2001, 0)"), Engine.heard());

        // The cancel ended the operation, so a new purchase opens the payment screen again.
        purchase();
        screenFor(2001);
    }

    @Test
    public void paymentWhoseSignatureFailsShowsPurchaseFailed() {
        purchase();
        screenFor(2001);
        // A RESULT_OK answer with an OK response code, purchase data for gold and a signature that
        // fails verification; the alert joins the failure text and the error's description with
        // one space.
        result(2001, Activity.RESULT_OK, new Intent().putExtra("responseCode", IapResult.RESULT_OK.code)
                .putExtra("purchaseData", "{\"productId\":\"gold\"}").putExtra("purchaseSignature", "c2ln"));
        assertEquals(SBMainActivity.GetString("onestore_iap_err_purchase_failed_with_descr") + " "
                + IapResult.IAP_ERROR_SIGNATURE_VERIFICATION.description, OnDevice.latestAlertMessage());
    }

    @Test
    public void restoreWithNothingOwnedFindsNoRecordsAndDestroyUnbinds() {
        restore();
        assertEquals(SBMainActivity.GetString("onestore_iap_err_no_records"), OnDevice.latestAlertMessage());

        store.DestroyStore();
        // DestroyStore unbinds one service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void loggedOutAsksToLogInAndEitherAnswerFinishes() {
        PurchaseService.logOut();
        purchase();
        AlertDialog question = OnDevice.latestAlert();
        assertEquals(SBMainActivity.GetString("onestore_iap_alert_login"), shadowOf(question).getMessage().toString());
        OnDevice.press(DialogInterface.BUTTON_POSITIVE);
        screenFor(1001);
        // Each answer to the login question ends the operation: after logging in here, and after
        // declining below, the next purchase raises a new alert.
        result(1001, Activity.RESULT_OK, new Intent().putExtra("responseCode", IapResult.RESULT_OK.code));

        purchase();
        AlertDialog again = OnDevice.latestAlert();
        assertNotSame(question, again);
        OnDevice.press(DialogInterface.BUTTON_NEGATIVE);

        purchase();
        assertNotSame(again, OnDevice.latestAlert());
    }

    @Test
    public void needUpdateShowsTheInstallDialog() {
        PurchaseService.requireUpdate();
        purchase();
        assertEquals("확인", OnDevice.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
