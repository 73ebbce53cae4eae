package com.bravilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import np.dcc.protect.EntryPoint;

import support.PermissionCompat;

/**
 * Activity whose lifecycle callbacks and most helpers are native methods. The static fields hold
 * the one instance, view and handlers that the helper classes in this package reach directly.
 */
public class SBMainActivity extends NativeActivity implements PermissionCompat.OnPermissionsResultListener {

    static {
          EntryPoint.stub(48);
    }

    private static final int HIDE_KEYBOARD = 0;
    private static final int SHOW_KEYBOARD = 1;

    private static final boolean m_AvoidWriteSettings = true;
    private static boolean m_IsOemBuild = false;
    protected static boolean m_IsKeyboardActive = false;
    private static boolean m_IsImmersiveModeAvailable = false;
    public native boolean IsTranslucentBarsAvailable();
    public native void RestoreFullscreenMode();
    public native void RestoreFullscreenModeDelayed();
    public static native void nativeNotifyPermissionsRequestResult(final boolean isGranted);
    private static native boolean IsPermissionGranted(final String permission);

    private static native void StartRequestPermissionsSequence();

    private static native void ShowPermissionsErrAlert(@PermDlgMode int dlgMode, List permissionList);

    public static native int GetPackageVersionCode();
    protected static SBMainActivity m_Instance;
    protected static SBView m_View;

    protected static ResultReceiver m_SoftKeyboardStateResultReceiver;
    protected static Handler m_Handler;
    protected static SBStore m_Store;

    private static SBMainActivity m_PushwooshContext;

    /**
     * Empty, so no runtime permissions are listed here.
     */
    private static final String[] m_AppPermissionsList = new String[]{

    };

    private static final int PERMISSION_REQUEST_CODE_ALL = 1;
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 200;

    private static final String PREFS_FILE_NAME = "prefs";

    private static int m_RequestedPermissionsCount = 0;
    private static boolean m_IsWriteSettingsPermissionAsked = false;

    /**
     * Holds the DialogInterface button constant last pressed in a permission alert. The initial 0
     * matches no button, since BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2.
     */
    private static int m_PermissionAlertBtnPressed = 0;
    protected ProgressDialog m_ProgressDialog;

    private static Handler m_RestoreFullscreenModeHandler;


    @Override
    public native void onCreate(Bundle savedInstanceState);

    @Override
    public native void onResume();

    @Override
    public native void onDestroy();

    @Override
    public native void onRequestPermissionsResult(final int requestCode, final String[] permissionArray, final int[] grantResults);

    @Override
    public native void onWindowFocusChanged(boolean hasFocus);

    @Override
    public native void onActivityResult(int requestCode, int resultCode, Intent data);

    public native static int GetDeviceScreenOrientation();

    public static native int GetSharedPrefsInt(final String prefName);
    public static native void SetSharedPrefsInt(final String prefName, final int value);

    public static native SBMainActivity GetInstance();

    @Override
    public native boolean onKeyDown(int keyCode, KeyEvent event);


    public native static void OpenURL(final String url);
    public native static boolean CheckObbForReading();
    public native static boolean CheckObbDirForWritting();
    public native static String GetObbPath();
    public native static String GetApkPath();
    public native static String GetLocale();
    public native static boolean IsTablet();
    public native static void ShowAlert(final String title, final String message);
    public native static void ShowAlert2(final String message);
    public native static void HideKeyboard();
    public native static void ShowKeyboard();
    public native static boolean IsObbBuild();
    public native static boolean IsOemBuild();
    public native static boolean IsInstalledOnExternalStorage();
    public native static boolean IsKeyboardActive();
    public native static void SetOrientation();
    public native static void ShowProgressDialog(final String message);
    public native static void HideProgressDialog();

    public native static void SetScreenOffTimeout(final int delay);
    public native static int GetScreenOffTimeout();
    public native static String GetString(final String key);

    public static boolean isImmersiveModeAvailable()
    {
        return m_IsImmersiveModeAvailable;
    }


    public static int getPermissionAlertBtnPressed()
    {
        int ret = m_PermissionAlertBtnPressed;

        return ret;
    }

    public static void setPermissionAlertBtnPressed(int p)
    {
        m_PermissionAlertBtnPressed = p;
    }

    public static void requestPermissionList(List permissionList)
    {
        RequestPermissions( permissionList );
    }

    private static native void RequestPermissions(final List permissionList);

    private static native void RequestWriteSettingsPermission();

    public native SBStore GetStore();

    public native SBStore CreateStore();

    /**
     * Shows an alert with one or two buttons. Any other count is logged and no dialog appears. A
     * null title leaves the dialog untitled, and any listener may be null.
     */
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
        if ( _NumberOfButtons < 1 || _NumberOfButtons > 2 )
        {
            Log.e(TAG, "ShowAlertWithListeners(): wrong NumberOfButtons passed: " + _NumberOfButtons);
            return;
        }
        // Dialogs must be built on the UI thread, so creation is posted there whatever thread
        // calls this.
        GetInstance().runOnUiThread(new Runnable() {
            public void run() {
                // Whitespace-only text counts as blank. For example, "  " becomes "Ok" and a null
                // second text becomes "No".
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
                // The dismiss listener runs after a button's click listener, so it sees the press
                // that listener recorded.
                alertDialog.setOnDismissListener(_DismissListener);
                alertDialog.show();
            }
        });
    }

    private static native void IncrementPermissionAskCounter(final Context context, final String permission);
    private static native int GetPermissionAskCounter(final Context context, final String permission);

    public native static void nativeOnActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data);

    private final static String TAG = "[SBMainActivity]";

    /**
     * SOURCE retention, so the annotation only checks dlgMode values at compile time and is absent
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PermDlgMode {
        int NEVERASKED = 0;
        int DENIED = 1;
        int BLOCKED = 2;
    }

    /**
     * Records only a positive press, so the dismiss listener can act on it. Other buttons are
     * ignored.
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
     * Records only a negative press. Other buttons are ignored.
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
     * Records only a positive press, the same way as the positive listener, for retry buttons.
     */
    private static class PermissionRetryClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                setPermissionAlertBtnPressed(which);
            }
        }
    }

    /**
     * Runs when a permission alert closes. It retries the request, opens settings, or reports
     * failure to native code, depending on the mode and the recorded press.
     */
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
            // NEVERASKED, DENIED and any unknown mode share this branch.
            switch (dlgMode){
                case PermDlgMode.NEVERASKED:
                    // Fall through
                case PermDlgMode.DENIED:
                default:
                    // A positive press asks again for the same list. Any other value, including a
                    // dismissal with no button pressed, reports failure.
                    if (DialogInterface.BUTTON_POSITIVE == getPermissionAlertBtnPressed()) {
                        requestPermissionList(permissionList);
                    } else {
                        Log.i(TAG, "PermissionsErrAlert; onDismiss: terminating application");
                        nativeNotifyPermissionsRequestResult(false);
                    }
                    break;

                // Blocked permissions can't be requested again here. A positive press opens this
                // app's settings page, and failure is reported either way.
                case PermDlgMode.BLOCKED:
                    if (DialogInterface.BUTTON_POSITIVE == getPermissionAlertBtnPressed()) {
                        final Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A "package:" URI with this app's name selects its own details page.
                        intent.setData(Uri.parse("package:" + SBMainActivity.GetInstance().getPackageName()));
                        // Settings starts in its own task. NO_HISTORY and EXCLUDE_FROM_RECENTS
                        // keep it out of the back stack and out of the recents list.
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
