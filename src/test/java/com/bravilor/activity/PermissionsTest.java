/*
 * Follows a permission request from requestPermissionList through the grant results to the alert
 * shown on denial and the boolean the engine gets. Results are fed in through
 * onRequestPermissionsResult with the last request's code, and lastHeard reads the newest engine
 * call.
 */
package com.bravilor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import engine.Engine;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final List<String> CAMERA_ONLY = Collections.singletonList(CAMERA);

    private SBMainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(SBMainActivity.class).setup().get();
        Engine.reset();
    }

    private PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    private void answer(int... grantResults) {
        // No grant results stand for an interrupted request, so the permission list is empty too;
        // otherwise the single result belongs to CAMERA.
        String[] permissions = grantResults.length == 0 ? new String[0] : new String[] {CAMERA};
        activity.onRequestPermissionsResult(lastRequest().requestCode, permissions, grantResults);
        OnDevice.settle();
    }

    private static String lastHeard() {
        List<String> heard = Engine.heard();
        return heard.get(heard.size() - 1);
    }

    @Test
    public void allGrantedTellsTheEngineTrue() {
        SBMainActivity.requestPermissionList(CAMERA_ONLY);
        assertArrayEquals(new String[] {CAMERA}, lastRequest().requestedPermissions);

        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("[engine] nativeNotifyPermissionsRequestResult(true)", lastHeard());
    }

    @Test
    public void deniedAlertRetriesTheSameListOrExitsWithFalse() {
        // With a rationale to show, a denial gets the denied alert: its positive button asks again
        // for the same list while the engine hears nothing yet, and its negative button ends with
        // false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        SBMainActivity.requestPermissionList(CAMERA_ONLY);
        PermissionsRequest first = lastRequest();

        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(SBMainActivity.GetString("permissions_alert_msg_denied"), OnDevice.latestAlertMessage());
        OnDevice.press(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(first, lastRequest());
        assertArrayEquals(new String[] {CAMERA}, lastRequest().requestedPermissions);
        assertEquals(Collections.emptyList(), Engine.heard());

        answer(PackageManager.PERMISSION_DENIED);
        OnDevice.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[engine] nativeNotifyPermissionsRequestResult(false)", lastHeard());
    }

    @Test
    public void blockedAlertOpensThisAppsSettingsAndTellsFalse() {
        // Without a rationale, the first denial's alert is dismissed and the engine hears false;
        // asking again and being denied again brings the blocked alert.
        SBMainActivity.requestPermissionList(CAMERA_ONLY);
        answer(PackageManager.PERMISSION_DENIED);
        OnDevice.latestAlert().dismiss();
        OnDevice.settle();
        assertEquals("[engine] nativeNotifyPermissionsRequestResult(false)", lastHeard());
        Engine.reset();

        SBMainActivity.requestPermissionList(CAMERA_ONLY);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(SBMainActivity.GetString("permissions_alert_msg_blocked"), OnDevice.latestAlertMessage());
        // The positive button opens the settings page for package:com.bravilor, and the engine
        // hears one false after the reset.
        OnDevice.press(DialogInterface.BUTTON_POSITIVE);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.bravilor"), settings.getData());
        assertEquals(Collections.singletonList("[engine] nativeNotifyPermissionsRequestResult(false)"), Engine.heard());
    }

    @Test
    public void interruptedRequestShowsTheNeverAskedAlert() {
        SBMainActivity.requestPermissionList(CAMERA_ONLY);
        // The never-asked alert carries the retry text on its positive button and tells the engine
        // nothing.
        answer();
        assertEquals(SBMainActivity.GetString("permissions_alert_btn_retry"),
                OnDevice.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(Collections.emptyList(), Engine.heard());
    }
}
