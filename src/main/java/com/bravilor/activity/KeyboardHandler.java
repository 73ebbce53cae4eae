/*
 * Runs keyboard requests on the thread whose looper it was built on, so the static ShowKeyboard
 * and HideKeyboard can be called from any thread; each request also switches whether the game view
 * can hold focus.
 */
package com.bravilor.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

class KeyboardHandler extends Handler {

    final SBMainActivity activity;

    public KeyboardHandler(SBMainActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        InputMethodManager imm = (InputMethodManager) SBMainActivity.m_Instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_KEYBOARD shows the keyboard, anything else hides it
        if (msg.what == SBMainActivity.SHOW_KEYBOARD) {
            // The view is enabled, made focusable and given focus first, because the input method
            // attaches only to a focused view.
            SBMainActivity.m_View.setEnabled(true);
            SBMainActivity.m_View.setFocusable(true);
            SBMainActivity.m_View.setFocusableInTouchMode(true);
            SBMainActivity.m_View.requestFocus();
            imm.showSoftInput(SBMainActivity.m_View, InputMethodManager.SHOW_FORCED, SBMainActivity.m_SoftKeyboardStateResultReceiver);
        } else {
            // Hides by window token before focusability is dropped; the result receiver later
            // records whether the keyboard is still up.
            imm.hideSoftInputFromWindow(SBMainActivity.m_View.getWindowToken(), 0, SBMainActivity.m_SoftKeyboardStateResultReceiver);
            SBMainActivity.m_View.setFocusable(false);
            SBMainActivity.m_View.setFocusableInTouchMode(false);
            SBMainActivity.m_View.setEnabled(false);
        }
    }
}
