/*
 * Drives the Amazon store path: each test launches the activity under the Amazon package name,
 * takes its SBStore and checks the StoreEndPurchase calls the engine hears as purchases, restores
 * and a resume go through RequestHandler. The numbers pinned down here are 0 for a paid or owned
 * product, 1 for an unpaid purchase and 2 for a receipt given with own(..., true).
 */
package com.bravilor.activity;

import static org.junit.Assert.assertEquals;

import engine.Engine;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import Q.RequestHandler;
import X.c_2;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {
    private ActivityController<StoreChoiceTest.Named> controller;
    private SBStore store;

    @Before
    public void launch() {
        RequestHandler.reset();
        controller = StoreChoiceTest.launchAs("com.bravilor.amzn");
        store = controller.get().GetStore();
        OnDevice.settle();
        // Cleared after settling, so the engine calls made while the activity starts up do not
        // show in heard().
        Engine.reset();
    }

    @Test
    public void purchaseReachesTheEngineAsCanceledUnlessPaid() {
        store.BeginPurchase("gold");
        OnDevice.settle();
        // Pays the second purchase, not the first, so gold ends as 1 and silver as 0.
        RequestHandler.payNext();
        store.BeginPurchase("silver");
        OnDevice.settle();
        assertEquals(Arrays.asList("[engine] StoreEndPurchase(gold, 1)", "[engine] StoreEndPurchase(silver, 0)"),
                Engine.heard());
    }

    @Test
    public void restoreDeliversOwnedAndRefundsCanceledReceipts() {
        RequestHandler.own("gold", false);
        RequestHandler.own("silver", true);
        store.RestorePurchases();
        OnDevice.settle();
        assertEquals(Arrays.asList("[engine] StoreEndPurchase(gold, 0)", "[engine] StoreEndPurchase(silver, 2)"),
                Engine.heard());
    }

    @Test
    public void failedUpdatesShowTheBillingAlert() throws Exception {
        // The cast holds because the Amazon package name gives an AmazonStoreProvider.
        AmazonStoreProvider provider = (AmazonStoreProvider) StoreChoiceTest.providerOf(store);
        // The response goes to the provider directly, with a FAILED status and no receipts.
        provider.onPurchaseUpdatesResponse(new c_2(new X.d_2(), c_2.RequestStatus.FAILED,
                Collections.<X.Receipt>emptyList()));
        assertEquals("Unable to complete your purchase", OnDevice.latestAlertMessage());
    }

    @Test
    public void resumeAsksForPurchaseUpdates() {
        RequestHandler.own("gold", false);
        controller.pause().resume();
        OnDevice.settle();
        assertEquals(Collections.singletonList("[engine] StoreEndPurchase(gold, 0)"), Engine.heard());
    }
}
