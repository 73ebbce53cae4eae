/*
 * Builds and shows a message-only alert whose single OK button just closes it; ShowAlert2 posts it
 * to the UI thread, where dialogs must be created.
 */
package com.bravilor.activity;

import android.app.AlertDialog;

class MessageAlertRunnable implements Runnable {
    final String message;

    public MessageAlertRunnable(String message) {
        this.message = message;
    }

    public void run() {
        AlertDialog.Builder alert = new AlertDialog.Builder(SBMainActivity.GetInstance());
        alert.setMessage(message);
        alert.setNeutralButton("OK", null);
        alert.create().show();
    }
}
