/*
 * Shows the activity's one progress dialog on the UI thread, then releases the caller blocked in
 * ShowProgressDialog through the latch. A dialog already showing is left as it is, so repeated
 * calls keep one dialog and its first message.
 */
package com.bravilor.activity;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.Window;

import java.util.concurrent.CountDownLatch;

class ProgressDialogRunnable implements Runnable
{
    final String message;
    final CountDownLatch doneSignal;

    public ProgressDialogRunnable(String message, CountDownLatch doneSignal)
    {
        this.message = message;
        this.doneSignal = doneSignal;
    }

    public void run()
    {
        if ((SBMainActivity.m_Instance.m_ProgressDialog != null) &&
                (SBMainActivity.m_Instance.m_ProgressDialog.isShowing()))
        {
            Log.i("ProgressDialog", "already showing");
        }
        else
        {
            SBMainActivity.m_Instance.m_ProgressDialog = new ProgressDialog(SBMainActivity.m_Instance);
            // The window feature has to be requested before show sets up the dialog's content.
            SBMainActivity.m_Instance.m_ProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            SBMainActivity.m_Instance.m_ProgressDialog.setMessage(message);
            // BACK cancels the dialog, but a touch outside it does not.
            SBMainActivity.m_Instance.m_ProgressDialog.setCancelable(true);
            SBMainActivity.m_Instance.m_ProgressDialog.setCanceledOnTouchOutside(false);
            SBMainActivity.m_Instance.m_ProgressDialog.show();
        }

        // Counted down on both branches so the waiting caller is released whether or not a new
        // dialog was made.
        doneSignal.countDown();
    }
}
