/*
 * Checks the Google Play path of the default launch against a fake Play store that knows one
 * product, gold. Purchases and restores run from an engine thread through OnDevice.runFromEngine.
 * The tests read the alert left on screen and the StoreEndPurchase calls the engine hears,
 * covering an unpaid, owned, unknown and paid purchase, an empty restore, an overlapping second
 * operation, and the dummy store's buy and cancel buttons.
 */
package com.bravilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;

import engine.Engine;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest {
    private SBStore store;

    @Before
    public void launch() {
        PlayStore.reset();
        PlayStore.addProduct("gold");
        store = Robolectric.buildActivity(SBMainActivity.class).setup().get().GetStore();
        Engine.reset();
    }

    /**
     * BeginPurchase waits on the main thread for its progress dialog, so it runs on a separate
     * thread while the test thread serves the main looper.
     */
    private void purchase(final String productId) {
        OnDevice.runFromEngine(new Runnable() {
            public void run() {
                store.BeginPurchase(productId);
            }
        });
    }

    @Test
    public void unpaidPurchaseEndsQuietlyAndFreesTheProvider() {
        purchase("gold");
        assertNull(OnDevice.latestAlertMessage());
        assertEquals(false, SBMainActivity.GetInstance().m_ProgressDialog.isShowing());

        // Silver was never added to the fake store; this second purchase is still taken up after
        // the unpaid one and ends in the no-records alert.
        purchase("silver");
        assertEquals(SBMainActivity.GetString("iab_err_no_records"), OnDevice.latestAlertMessage());
        assertEquals(Collections.emptyList(), Engine.heard());
    }

    @Test
    public void ownedProductIsRefused() {
        PlayStore.own("gold");
        purchase("gold");
        assertEquals(SBMainActivity.GetString("iab_err_already_purchased"), OnDevice.latestAlertMessage());
    }

    @Test
    public void paidPurchaseStopsAtTheSignatureCheck() {
        // The next payment carries this Base64 signature, which ends the purchase with the
        // iab_err_auth alert before any StoreEndPurchase is sent.
        PlayStore.payNext("c2lnbmF0dXJl");
        purchase("gold");
        assertEquals(SBMainActivity.GetString("iab_err_auth"), OnDevice.latestAlertMessage());
        assertEquals(Collections.emptyList(), Engine.heard());
    }

    @Test
    public void restoreWithNothingOwnedFindsNoRecords() {
        OnDevice.runFromEngine(new Runnable() {
            public void run() {
                store.RestorePurchases();
            }
        });
        assertEquals(SBMainActivity.GetString("iab_err_no_records"), OnDevice.latestAlertMessage());
    }

    @Test
    public void secondOperationWhileOneRunsIsRefused() throws InterruptedException {
        Thread engine = new Thread(new Runnable() {
            public void run() {
                store.BeginPurchase("gold");
            }
        });
        engine.start();
        // The purchase has started once it waits on the main thread for its progress dialog.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        // Called on the main thread while the purchase still holds the provider; a restore with
        // nothing owned would show the no-records alert, so the null check below shows it was
        // refused.
        store.RestorePurchases();
        while (engine.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        OnDevice.settle();
        assertNull(OnDevice.latestAlertMessage());
    }

    @Test
    public void dummyStoreBuyAndCancelReachTheEngine() {
        SBDummyStoreProvider dummy = new SBDummyStoreProvider();
        // Positive answers report 0 and negative ones 1; the restore reports under the package
        // name com.bravilor instead of a product id.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            dummy.BeginPurchase("gold");
            OnDevice.settle();
            OnDevice.press(button);
            dummy.RestorePurchases();
            OnDevice.settle();
            OnDevice.press(button);
        }
        assertEquals(Arrays.asList(
                "[engine] StoreEndPurchase(gold, 0)", "[engine] StoreEndPurchase(com.bravilor, 0)",
                "[engine] StoreEndPurchase(gold, 1)", "[engine] StoreEndPurchase(com.bravilor, 1)"), Engine.heard());
    }
}
