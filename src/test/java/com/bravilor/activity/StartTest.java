/*
 * Launches the activity with the real manifest and checks what startup sets up: the package name,
 * the static instance, an SBView as content, the Google store provider by default, and a
 * granted-permissions call to the engine.
 */
package com.bravilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void resetEngine() {
        // Cleared before launch, so heard() holds just the calls made while starting.
        Engine.reset();
    }

    @Test
    public void launchesWithTheRealManifestAndTellsTheEngine() throws Exception {
        SBMainActivity activity = Robolectric.buildActivity(SBMainActivity.class).setup().get();

        assertEquals("com.bravilor", activity.getPackageName());
        assertSame(activity, SBMainActivity.GetInstance());
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(shadow.getContentView() instanceof SBView);
        assertTrue(StoreChoiceTest.providerOf(activity.GetStore()) instanceof GoogleStoreProvider);
        assertTrue(Engine.heard().contains("[engine] nativeNotifyPermissionsRequestResult(true)"));
    }
}
