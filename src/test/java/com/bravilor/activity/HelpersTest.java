/*
 * Exercises the static helpers of SBMainActivity on a launched activity: alerts and the progress
 * dialog, string, obb and preference queries, the screen-off timeout and URL opening. Alerts and
 * hiding go through the main looper, so the tests settle before reading the screen.
 */
package com.bravilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private SBMainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(SBMainActivity.class).setup().get();
    }

    /**
     * Settles first because the alert is shown from the main looper, then returns the newest alert
     * that is not a progress dialog.
     */
    private static AlertDialog latestAlert() {
        OnDevice.settle();
        return OnDevice.latestAlert();
    }

    @Test
    public void alertsShowTheirTitleAndMessage() {
        SBMainActivity.ShowAlert("Title", "With title");
        AlertDialog alert = latestAlert();
        assertEquals("Title", shadowOf(alert).getTitle().toString());
        assertEquals("With title", shadowOf(alert).getMessage().toString());

        SBMainActivity.ShowAlert2("Without title");
        alert = latestAlert();
        // Without a title the alert's title reads as an empty string, and it has a single neutral
        // OK button.
        assertEquals("", shadowOf(alert).getTitle().toString());
        assertEquals("Without title", shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void alertWithListenersTakesOneOrTwoButtonsAndFillsBlankTexts() {
        // Arguments are title, message, button count, positive and negative texts, then three
        // nulls; a blank positive text " " becomes "Ok", and with a count of 1 the negative button
        // is not shown.
        SBMainActivity.ShowAlertWithListeners("T", "one", 1, " ", null, null, null, null);
        AlertDialog alert = latestAlert();
        assertEquals("Ok", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(alert.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        // A null title is accepted, and the empty negative text becomes "No".
        SBMainActivity.ShowAlertWithListeners(null, "two", 2, "Yes", "", null, null, null);
        alert = latestAlert();
        assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // A count of 3 shows no new alert, so the latest is still the two-button one.
        SBMainActivity.ShowAlertWithListeners("T", "three", 3, "a", "b", null, null, null);
        assertSame(alert, latestAlert());
    }

    @Test
    public void progressDialogShowsOnceForTwoRequestsAndHides() {
        SBMainActivity.ShowProgressDialog("Loading");
        ProgressDialog first = activity.m_ProgressDialog;
        // A second request while one is showing reuses the same dialog, leaving one shown dialog.
        SBMainActivity.ShowProgressDialog("Again");
        assertSame(first, activity.m_ProgressDialog);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(first.isShowing());

        SBMainActivity.HideProgressDialog();
        // Hiding takes effect once the main looper runs, unlike showing, which was checked without
        // settling.
        OnDevice.settle();
        assertFalse(first.isShowing());
    }

    @Test
    public void queriesAnswerFromTheManifestResourcesAndPrefs() {
        // The obb checks below run with external storage mounted.
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("No purchases were found.", SBMainActivity.GetString("iab_err_no_records"));
        // The expected file is main.1.com.bravilor.obb inside getObbDir(); the directory checks as
        // writable, while reading the file and IsObbBuild both give false in this setup.
        assertEquals(activity.getObbDir() + "/main.1.com.bravilor.obb", SBMainActivity.GetObbPath());
        assertTrue(SBMainActivity.CheckObbDirForWritting());
        assertFalse(SBMainActivity.CheckObbForReading());
        assertFalse(SBMainActivity.IsObbBuild());

        // A key never written reads as 0.
        assertEquals(0, SBMainActivity.GetSharedPrefsInt("level"));
        SBMainActivity.SetSharedPrefsInt("level", 7);
        assertEquals(7, SBMainActivity.GetSharedPrefsInt("level"));
    }

    @Test
    public void screenOffTimeoutKeepsTheScreenOnOnlyForALongerDelay() {
        // The system timeout is 30000 ms: asking for 60000 sets FLAG_KEEP_SCREEN_ON, asking for
        // 30000 (not longer) clears it, and GetScreenOffTimeout reports the system's 30000.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        SBMainActivity.SetScreenOffTimeout(60000);
        OnDevice.settle();
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);

        SBMainActivity.SetScreenOffTimeout(30000);
        OnDevice.settle();
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) == 0);
        assertEquals(30000, SBMainActivity.GetScreenOffTimeout());
    }

    @Test
    public void openUrlStartsAViewIntent() {
        SBMainActivity.OpenURL("https://example.com/help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/help"), started.getData());
        // A second read returns null, so exactly one activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
