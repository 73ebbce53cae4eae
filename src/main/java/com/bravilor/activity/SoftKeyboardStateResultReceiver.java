/*
 * Receives the input method's answer to KeyboardHandler's show and hide calls on the handler
 * passed in, records in the activity's static flag whether the keyboard is up, and logs the result
 * by name.
 */
package com.bravilor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

class SoftKeyboardStateResultReceiver extends ResultReceiver
{
    final SBMainActivity activity;

    public SoftKeyboardStateResultReceiver(SBMainActivity activity, Handler handler)
    {
        super(handler);
        this.activity = activity;
    }

    public void onReceiveResult(int resultCode, Bundle resultData)
    {
        // Only RESULT_SHOWN and RESULT_UNCHANGED_SHOWN count as active; onKeyDown reads the flag
        // so BACK closes the keyboard.
        SBMainActivity.m_IsKeyboardActive = (resultCode == InputMethodManager.RESULT_SHOWN ||
                resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN);
        if ( !SBMainActivity.m_IsKeyboardActive )
        {
            // Every other result, unknown codes included, schedules the debounced fullscreen
            // restore.
            activity.RestoreFullscreenModeDelayed();
        }
        String state = "Unknown";

        switch (resultCode) {
            case InputMethodManager.RESULT_HIDDEN:
                state = "RESULT_HIDDEN";
                break;

            case InputMethodManager.RESULT_SHOWN:
                state = "RESULT_SHOWN";
                break;

            case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                state = "RESULT_UNCHANGED_HIDDEN";
                break;

            case InputMethodManager.RESULT_UNCHANGED_SHOWN:
                state = "RESULT_UNCHANGED_SHOWN";
                break;

            default:
                break;
        }

        Log.i("SoftKeyboardStateResultReceiver", "onReceiveResult(" + state + ")");
    }
}
