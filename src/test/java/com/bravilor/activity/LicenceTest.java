/*
 * Checks the licence path: a launch with premium_build meta-data set to 1 creates the
 * GooglePlayLicenseV2Checker, opens this app's market page and finishes, and destroying the
 * activity clears the checker; a launch without it runs no check.
 */
package com.bravilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Test
    public void premiumBuildIsRefusedWithThePaywallAndFiniReleasesTheHelper() {
        Application application = RuntimeEnvironment.getApplication();
        // Written into the package info before setup, so the flag is in place when the activity
        // starts.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo("com.bravilor")
                .applicationInfo.metaData.putInt("premium_build", 1);

        ActivityController<SBMainActivity> controller = Robolectric.buildActivity(SBMainActivity.class).setup();
        assertNotNull(GooglePlayLicenseV2Checker.getInstance());
        OnDevice.settle();

        Intent paywall = shadowOf(application).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.bravilor"), paywall.getData());
        assertTrue(controller.get().isFinishing());

        // Destroying the activity releases the checker, and getInstance() goes back to null.
        controller.destroy();
        assertNull(GooglePlayLicenseV2Checker.getInstance());
    }

    @Test
    public void otherBuildsRunNoCheck() {
        SBMainActivity activity = Robolectric.buildActivity(SBMainActivity.class).setup().get();
        OnDevice.settle();
        assertNull(GooglePlayLicenseV2Checker.getInstance());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
