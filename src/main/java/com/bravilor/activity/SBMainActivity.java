/*
 * Hosts the native engine and answers its static calls, most of which reach the activity through
 * m_Instance, set in onCreate. onCreate wires the helpers in order: keyboard handler and result
 * receiver, the game view with its focus and system bar listeners, the store, orientation,
 * fullscreen and the permission check. Fullscreen is reapplied after focus, resume and keyboard
 * changes, mostly through a 500 ms debounced handler. Refused permissions lead to an alert whose
 * dismiss listener either asks again or tells the engine false, opening app settings first for a
 * blocked one, while per-permission ask counts in shared preferences separate denied from blocked.
 */
package com.bravilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import support.PermissionCompat;

/**
 * Activity that serves the game engine: lifecycle, alerts, keyboard, fullscreen, permissions,
 * device queries and the store. Only the engine's JNI entries are native. The static fields hold
 * the one instance, view and handlers that the helper classes in this package reach directly.
 */
public class SBMainActivity extends NativeActivity implements PermissionCompat.OnPermissionsResultListener {

    /**
     * Message codes that HideKeyboard and ShowKeyboard send to m_Handler.
     */
    private static final int HIDE_KEYBOARD = 0;
    static final int SHOW_KEYBOARD = 1;

    /**
     * While true, SetScreenOffTimeout only toggles the window's keep-screen-on flag and leaves the
     * system setting alone.
     */
    private static final boolean m_AvoidWriteSettings = true;
    private static boolean m_IsOemBuild = false;
    /**
     * Set by SoftKeyboardStateResultReceiver from the input method's reply, not by the show or
     * hide calls themselves.
     */
    protected static boolean m_IsKeyboardActive = false;
    private static boolean m_IsImmersiveModeAvailable = false;
    /**
     * Delay for RestoreFullscreenModeDelayed; triggers within this window collapse into one
     * restore.
     */
    private static final int RESTORE_FULLSCREEN_DELAY_MS = 500;

    /**
     * Same API 19 test that onCreate uses for the immersive flag.
     */
    public boolean IsTranslucentBarsAvailable()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public void RestoreFullscreenMode()
    {
        // Posted to the UI thread so engine threads and delayed tasks can call it; from API 19 the
        // bars are hidden in sticky immersive mode, before that only the status bar is hidden and
        // the navigation bar dimmed.
        runOnUiThread(new Runnable() {
            public void run() {
                final View decorView = getWindow().getDecorView();
                if (m_IsImmersiveModeAvailable) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }
        });
    }

    public void RestoreFullscreenModeDelayed()
    {
        // Clearing every pending callback first makes a burst of triggers run one restore 500 ms
        // after the last; e.g. triggers at 0 and 300 ms give a single restore at 800 ms.
        m_RestoreFullscreenModeHandler.removeCallbacksAndMessages(null);
        m_RestoreFullscreenModeHandler.postDelayed(new RestoreFullscreenRunnable(this), RESTORE_FULLSCREEN_DELAY_MS);
    }

    /**
     * Reports the overall permission outcome to the engine: true once nothing needed is missing,
     * false on an alert's exit path.
     */
    public static native void nativeNotifyPermissionsRequestResult(final boolean isGranted);

    private static boolean IsPermissionGranted(final String permission)
    {
        return PackageManager.PERMISSION_GRANTED == m_Instance.checkSelfPermission(permission);
    }

    private static void StartRequestPermissionsSequence()
    {
        // Only permissions not yet granted are requested; when none are left the engine hears true
        // at once, with no system prompt.
        final List<String> permissionList = new ArrayList<String>();
        for (String permission : m_AppPermissionsList) {
            if (!IsPermissionGranted(permission)) {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) {
            nativeNotifyPermissionsRequestResult(true);
        } else {
            RequestPermissions(permissionList);
        }
    }

    private static void ShowPermissionsErrAlert(@PermDlgMode int dlgMode, List permissionList)
    {
        // Cleared so a dialog closed without either button, e.g. by BACK, reads as not positive
        // and takes the exit path.
        setPermissionAlertBtnPressed(0);
        final boolean blocked = PermDlgMode.BLOCKED == dlgMode;
        // BLOCKED offers Settings instead of Retry; both sit on the positive button, and the
        // dismiss listener decides what follows from the stored button.
        ShowAlertWithListeners(
                GetString("permissions_alert_title"),
                GetString(blocked ? "permissions_alert_msg_blocked" : "permissions_alert_msg_denied"),
                2,
                GetString(blocked ? "permissions_alert_btn_settings" : "permissions_alert_btn_retry"),
                GetString("permissions_alert_btn_exit"),
                blocked ? new PermissionPositiveClickListener() : new PermissionRetryClickListener(),
                new PermissionNegativeClickListener(),
                new PermissionErrorDismissListener(dlgMode, permissionList));
    }

    public static int GetPackageVersionCode()
    {
        try {
            // GetObbPath embeds this value; 0 is returned when the package cannot be looked up.
            return m_Instance.getPackageManager().getPackageInfo(m_Instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "GetPackageVersionCode(): " + e);
            return 0;
        }
    }
    /**
     * Set in onCreate before anything reads it; the helper classes and most static methods assume
     * it is not null.
     */
    protected static SBMainActivity m_Instance;
    protected static SBView m_View;

    /**
     * Shared with KeyboardHandler, which passes it to each show and hide call.
     */
    protected static ResultReceiver m_SoftKeyboardStateResultReceiver;
    /**
     * Created on the UI thread in onCreate, so keyboard messages are handled there.
     */
    protected static Handler m_Handler;
    protected static SBStore m_Store;

    private static SBMainActivity m_PushwooshContext;

    /**
     * Permissions checked at start-up and requested together under one request code.
     */
    private static final String[] m_AppPermissionsList = new String[]{

    };

    /**
     * onRequestPermissionsResult ignores every other code; the write-settings code goes with
     * startActivityForResult instead.
     */
    private static final int PERMISSION_REQUEST_CODE_ALL = 1;
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 200;

    /**
     * One preferences file holds both the engine's ints and the per-permission ask counters, keyed
     * by permission name.
     */
    private static final String PREFS_FILE_NAME = "prefs";

    private static int m_RequestedPermissionsCount = 0;
    /**
     * Static, so the write-settings screen opens at most once per process.
     */
    private static boolean m_IsWriteSettingsPermissionAsked = false;

    /**
     * 0 means no button; otherwise it holds BUTTON_POSITIVE or BUTTON_NEGATIVE, which are negative
     * constants and never 0.
     */
    private static int m_PermissionAlertBtnPressed = 0;
    /**
     * Written and read on the UI thread by ProgressDialogRunnable and HideProgressDialog.
     */
    protected ProgressDialog m_ProgressDialog;

    private static Handler m_RestoreFullscreenModeHandler;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before CreateStore and the permission check, which reach the activity through
        // the static instance.
        m_Instance = this;
        // e.g. "com.x.oem.full" marks an OEM build; SBStore tests the same suffix to pick its
        // dummy provider.
        m_IsOemBuild = getPackageName().endsWith(".oem.full");
        m_IsImmersiveModeAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // The handler comes first because the result receiver delivers its callbacks on it.
        m_Handler = new KeyboardHandler(this);
        m_SoftKeyboardStateResultReceiver = new SoftKeyboardStateResultReceiver(this, m_Handler);
        // Bound to the UI looper, so delayed restores also run on the UI thread.
        m_RestoreFullscreenModeHandler = new Handler();

        m_View = new SBView(this);
        setContentView(m_View);
        m_View.setOnFocusChangeListener(new FocusChangeListener(this));
        // Both listeners schedule the debounced restore, which needs the handler created above.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));

        CreateStore();
        // Fixes the activity to landscape, following the sensor between its two sides.
        SetOrientation();
        RestoreFullscreenMode();
        // Called only from onCreate, so a retry or settings visit from the alert does not restart
        // it on resume.
        StartRequestPermissionsSequence();
        GooglePlayLicenseV2Checker.CheckLicense();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_Store.onResume();
        // Shares its debounce with the focus, keyboard and system bar triggers, so close triggers
        // coalesce.
        RestoreFullscreenModeDelayed();
    }

    @Override
    public void onDestroy()
    {
        // The license checker and the store are torn down before the framework's own destroy.
        GooglePlayLicenseV2Checker.Fini();
        m_Store.DestroyStore();
        super.onDestroy();
    }

    /**
     * All granted tells the engine at once. Empty results mean the request was interrupted; a
     * denied permission that was asked before and needs no rationale can no longer be asked.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissionArray, final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissionArray, grantResults);
        if (PERMISSION_REQUEST_CODE_ALL != requestCode) {
            return;
        }
        // An empty result is handled as NEVERASKED, whose alert offers Retry for the whole
        // original list.
        if (0 == grantResults.length) {
            ShowPermissionsErrAlert(PermDlgMode.NEVERASKED, Arrays.asList(permissionArray));
            return;
        }
        final List<String> deniedList = new ArrayList<String>();
        boolean blocked = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (PackageManager.PERMISSION_GRANTED != grantResults[i]) {
                deniedList.add(permissionArray[i]);
                // The counter is raised in RequestPermissions before the prompt, so a first
                // refusal reads 1 and stays DENIED; a second ask refused with no rationale left
                // reads 2 and marks BLOCKED.
                if (!shouldShowRequestPermissionRationale(permissionArray[i])
                        && GetPermissionAskCounter(this, permissionArray[i]) > 1) {
                    blocked = true;
                }
            }
        }
        // One blocked permission makes the whole alert BLOCKED, but only the denied ones are
        // passed on for a retry.
        if (deniedList.isEmpty()) {
            nativeNotifyPermissionsRequestResult(true);
        } else {
            ShowPermissionsErrAlert(blocked ? PermDlgMode.BLOCKED : PermDlgMode.DENIED, deniedList);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immediate rather than delayed, so the bars are hidden as soon as the window is back.
            RestoreFullscreenMode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Store first, then the engine; both see every result, the write-settings request
        // included.
        m_Store.onActivityResult(requestCode, resultCode, data);
        nativeOnActivityResult(this, requestCode, resultCode, data);
    }

    public static int GetDeviceScreenOrientation()
    {
        // An int from the Configuration.ORIENTATION_ constants, such as ORIENTATION_LANDSCAPE.
        return m_Instance.getResources().getConfiguration().orientation;
    }

    public static int GetSharedPrefsInt(final String prefName)
    {
        // Missing keys read as 0; the same file also holds the permission ask counters.
        return m_Instance.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getInt(prefName, 0);
    }

    public static void SetSharedPrefsInt(final String prefName, final int value)
    {
        // apply commits in memory at once and writes the file in the background, so a read right
        // after sees the new value.
        m_Instance.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit().putInt(prefName, value).apply();
    }

    public static SBMainActivity GetInstance()
    {
        return m_Instance;
    }

    /**
     * BACK while the keyboard is up only hides the keyboard.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consumes BACK so the activity stays; the flag clears only when the receiver gets the
        // hide result.
        if (KeyEvent.KEYCODE_BACK == keyCode && m_IsKeyboardActive) {
            HideKeyboard();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public static void OpenURL(final String url)
    {
        // The URL goes to whichever app handles ACTION_VIEW for its scheme.
        m_Instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean CheckObbForReading()
    {
        // True only when the expansion file named for the current version code exists and is
        // readable.
        return new File(GetObbPath()).canRead();
    }

    public static boolean CheckObbDirForWritting()
    {
        final File obbDir = m_Instance.getObbDir();
        // Creates the directory if needed, then reports whether it now exists and is writable.
        if (!obbDir.exists()) {
            obbDir.mkdirs();
        }
        return obbDir.exists() && obbDir.canWrite();
    }

    public static String GetObbPath()
    {
        // e.g. version code 12 and package com.a.b give the OBB directory followed by
        // /main.12.com.a.b.obb.
        return m_Instance.getObbDir() + "/main." + GetPackageVersionCode() + "." + m_Instance.getPackageName() + ".obb";
    }

    public static String GetApkPath()
    {
        return m_Instance.getApplicationInfo().sourceDir;
    }

    public static String GetLocale()
    {
        // e.g. "en_US"; taken from the JVM default locale, not the activity's configuration.
        return Locale.getDefault().toString();
    }

    public static boolean IsTablet()
    {
        // A LARGE or XLARGE screen size bucket counts as a tablet; SMALL and NORMAL do not.
        return (m_Instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void ShowAlert(final String title, final String message)
    {
        // Both alert helpers post to the UI thread and return without waiting for the dialog.
        m_Instance.runOnUiThread(new TitleMessageAlertRunnable(title, message));
    }

    public static void ShowAlert2(final String message)
    {
        m_Instance.runOnUiThread(new MessageAlertRunnable(message));
    }

    public static void HideKeyboard()
    {
        // Posts to m_Handler, so callers on any thread return before the keyboard changes.
        m_Handler.sendEmptyMessage(HIDE_KEYBOARD);
    }

    public static void ShowKeyboard()
    {
        m_Handler.sendEmptyMessage(SHOW_KEYBOARD);
    }

    public static boolean IsObbBuild()
    {
        // Reads an int from application metadata through SBApplication; any non-zero value means
        // an OBB build.
        return ((SBApplication) m_Instance.getApplication()).GetMetadataInt("obb_build", 0) != 0;
    }

    public static boolean IsOemBuild()
    {
        return m_IsOemBuild;
    }

    public static boolean IsInstalledOnExternalStorage()
    {
        return (m_Instance.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    public static boolean IsKeyboardActive()
    {
        return m_IsKeyboardActive;
    }

    public static void SetOrientation()
    {
        m_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Returns once the UI thread has shown the dialog, or found one showing.
     */
    public static void ShowProgressDialog(final String message)
    {
        // Called on the UI thread, runOnUiThread runs the task at once, so the latch is already
        // open and await returns without blocking.
        final CountDownLatch doneSignal = new CountDownLatch(1);
        m_Instance.runOnUiThread(new ProgressDialogRunnable(message, doneSignal));
        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            // On interrupt the caller goes on without knowing whether the dialog is up.
            Log.e(TAG, "ShowProgressDialog(): wait interrupted");
        }
    }

    public static void HideProgressDialog()
    {
        m_Instance.runOnUiThread(new Runnable() {
            public void run() {
                // Null while no dialog has been shown; the caller does not wait for the dismiss.
                if (m_Instance.m_ProgressDialog != null && m_Instance.m_ProgressDialog.isShowing()) {
                    m_Instance.m_ProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * With m_AvoidWriteSettings the system setting stays as it is and the window keeps the screen
     * on instead while the wanted delay is longer than the system's.
     */
    public static void SetScreenOffTimeout(final int delay)
    {
        if (m_AvoidWriteSettings) {
            m_Instance.runOnUiThread(new Runnable() {
                public void run() {
                    // Both values are milliseconds; e.g. asking 600000 while the system uses 30000
                    // keeps the screen on, and a missing setting reads 0, so any positive delay
                    // does.
                    if (delay > GetScreenOffTimeout()) {
                        m_Instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        m_Instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        } else if (Settings.System.canWrite(m_Instance)) {
            // Writing the system setting needs the write-settings grant; without it the grant
            // screen opens once and this delay is not applied.
            Settings.System.putInt(m_Instance.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, delay);
        } else if (!m_IsWriteSettingsPermissionAsked) {
            m_IsWriteSettingsPermissionAsked = true;
            RequestWriteSettingsPermission();
        }
    }

    public static int GetScreenOffTimeout()
    {
        // The system value in milliseconds, or 0 when the setting is not found.
        return Settings.System.getInt(m_Instance.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }

    public static String GetString(final String key)
    {
        // Looks up a string resource by name at run time; an unknown name gives id 0, for which
        // getString throws Resources.NotFoundException.
        return m_Instance.getString(m_Instance.getResources().getIdentifier(key, "string", m_Instance.getPackageName()));
    }

    public static boolean isImmersiveModeAvailable()
    {
        return m_IsImmersiveModeAvailable;
    }


    public static int getPermissionAlertBtnPressed()
    {
        return m_PermissionAlertBtnPressed;
    }

    public static void setPermissionAlertBtnPressed(int p)
    {
        m_PermissionAlertBtnPressed = p;
    }

    public static void requestPermissionList(List permissionList)
    {
        // Entry used by the permission dismiss listener to ask again for the same list.
        RequestPermissions( permissionList );
    }

    private static void RequestPermissions(final List permissionList)
    {
        // Counters are raised before the system prompt so onRequestPermissionsResult sees this ask
        // already counted.
        m_RequestedPermissionsCount = permissionList.size();
        for (Object permission : permissionList) {
            IncrementPermissionAskCounter(m_Instance, (String) permission);
        }
        // requestPermissions takes an array, so the raw list is copied into a String array and
        // must hold only Strings.
        m_Instance.requestPermissions((String[]) permissionList.toArray(new String[0]), PERMISSION_REQUEST_CODE_ALL);
    }

    private static void RequestWriteSettingsPermission()
    {
        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package URI opens the write-settings page for this app alone.
        intent.setData(Uri.parse("package:" + m_Instance.getPackageName()));
        m_Instance.startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
    }

    public SBStore GetStore()
    {
        return m_Store;
    }

    public SBStore CreateStore()
    {
        // Each call replaces the static store with a new one chosen from the package name.
        m_Store = new SBStore();
        return m_Store;
    }

    public static void ShowAlertWithListeners(
            final String _Title,
            final String _Message,
            final int _NumberOfButtons,
            final String _ButtonText1,
            final String _ButtonText2,
            final DialogInterface.OnClickListener _ClickListener1,
            final DialogInterface.OnClickListener _ClickListener2,
            final DialogInterface.OnDismissListener _DismissListener)
    {
        // Only one or two buttons are allowed; any other count logs and shows nothing.
        if ( _NumberOfButtons < 1 || _NumberOfButtons > 2 )
        {
            Log.e(TAG, "ShowAlertWithListeners(): wrong NumberOfButtons passed: " + _NumberOfButtons);
            return;
        }
        GetInstance().runOnUiThread(new Runnable() {
            public void run() {
                // Null or blank texts fall back to "Ok" and "No"; with one button the second text
                // and listener are left unused.
                final String buttonText1 = _ButtonText1 != null && _ButtonText1.trim().length() > 0 ? _ButtonText1 : "Ok";
                final String buttonText2 = _ButtonText2 != null && _ButtonText2.trim().length() > 0 ? _ButtonText2 : "No";

                final AlertDialog.Builder builder = new AlertDialog.Builder(GetInstance());
                if (_Title != null) {
                    builder.setTitle(_Title);
                }
                builder.setMessage(_Message);
                if (1 == _NumberOfButtons)
                {
                    builder.setPositiveButton(buttonText1, _ClickListener1);
                }
                else
                {
                    builder.setPositiveButton(buttonText1, _ClickListener1);
                    builder.setNegativeButton(buttonText2, _ClickListener2);
                }

                final AlertDialog alertDialog = builder.create();
                // Set on the built dialog so it runs however the dialog closes, after the listener
                // of any pressed button.
                alertDialog.setOnDismissListener(_DismissListener);
                alertDialog.show();
            }
        });
    }

    private static void IncrementPermissionAskCounter(final Context context, final String permission)
    {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Read, add one and write back; e.g. a second request for the same permission stores 2.
        prefs.edit().putInt(permission, prefs.getInt(permission, 0) + 1).apply();
    }

    private static int GetPermissionAskCounter(final Context context, final String permission)
    {
        // 0 for a permission that was never requested.
        return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getInt(permission, 0);
    }

    /**
     * Native receiver of each activity result, with the activity passed in.
     */
    public native static void nativeOnActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data);

    private final static String TAG = "[SBMainActivity]";

    /**
     * Source-only int constants in place of an enum; the dismiss listener switches on them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PermDlgMode {
        int NEVERASKED = 0;
        int DENIED = 1;
        int BLOCKED = 2;
    }

    /**
     * Settings button of the BLOCKED alert; stores the press only for the positive button.
     */
    private static class PermissionPositiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                setPermissionAlertBtnPressed(which);
            }
        }
    }

    /**
     * Exit button; stores BUTTON_NEGATIVE, which the dismiss listener treats like any value that
     * is not positive.
     */
    private static class PermissionNegativeClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_NEGATIVE == which) {
                setPermissionAlertBtnPressed(which);
            }
        }
    }

    /**
     * Retry button of the NEVERASKED and DENIED alerts; it stores the same value as the settings
     * button, and the alert's mode tells them apart.
     */
    private static class PermissionRetryClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                setPermissionAlertBtnPressed(which);
            }
        }
    }

    private static class PermissionErrorDismissListener implements DialogInterface.OnDismissListener {

        private final List permissionList;
        @PermDlgMode
        private final int dlgMode;

        public PermissionErrorDismissListener(@PermDlgMode final int dlgMode, List permissionList) {
            this.dlgMode = dlgMode;
            this.permissionList = permissionList;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs after the button listener has stored the press, so the switch sees the user's
            // choice.
            switch (dlgMode){
                case PermDlgMode.NEVERASKED:
                    // Fall through
                case PermDlgMode.DENIED:
                // Any unknown mode follows the retry path.
                default:
                    if (DialogInterface.BUTTON_POSITIVE == getPermissionAlertBtnPressed()) {
                        // Asks again for the same list, which raises the counters again and comes
                        // back through onRequestPermissionsResult.
                        requestPermissionList(permissionList);
                    } else {
                        Log.i(TAG, "PermissionsErrAlert; onDismiss: terminating application");
                        nativeNotifyPermissionsRequestResult(false);
                    }
                    break;

                case PermDlgMode.BLOCKED:
                    // Settings opens in a separate task that keeps no history; the engine is told
                    // false whether or not it opened.
                    if (DialogInterface.BUTTON_POSITIVE == getPermissionAlertBtnPressed()) {
                        final Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + SBMainActivity.GetInstance().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        SBMainActivity.GetInstance().startActivity(intent);
                    }

                    Log.i(TAG, "PermissionsErrAlert; onDismiss: terminating application");
                    nativeNotifyPermissionsRequestResult(false);
                    break;
            }
        }
    }



}
