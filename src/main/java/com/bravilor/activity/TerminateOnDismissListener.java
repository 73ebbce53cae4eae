/*
 * Any dismissal of its dialog, whichever button closed it, reports a failed permission request to
 * the native engine, as the permission alerts do on exit.
 */
package com.bravilor.activity;

import android.content.DialogInterface;
import android.util.Log;

class TerminateOnDismissListener implements DialogInterface.OnDismissListener
{
    final SBMainActivity activity;

    public TerminateOnDismissListener(SBMainActivity activity)
    {
        this.activity = activity;
    }

    public void onDismiss(DialogInterface dialog)
    {
        Log.i("[SBMainActivity]", "onDismiss: terminating application");

        SBMainActivity.nativeNotifyPermissionsRequestResult( false );
    }
}
