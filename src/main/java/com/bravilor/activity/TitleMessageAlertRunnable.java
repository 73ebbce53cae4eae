/*
 * Builds and shows an alert with title, message and an OK button that only closes it; ShowAlert
 * posts it to the UI thread, and it reads the static instance directly.
 */
package com.bravilor.activity;

import android.app.AlertDialog;

class TitleMessageAlertRunnable implements Runnable
{
    final String title;
    final String text;

    public TitleMessageAlertRunnable(String title, String text)
    {
        this.title = title;
        this.text = text;
    }

    public void run()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(SBMainActivity.m_Instance);
        alert.setTitle(title);
        alert.setMessage(text);
        alert.setNeutralButton("OK", null);
        alert.create().show();
    }
}
