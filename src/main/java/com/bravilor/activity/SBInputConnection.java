package com.bravilor.activity;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * Input connection of SBView. The view holds no text: committed text leaves as key events
 * (fullEditor false), and deleting text becomes KEYCODE_DEL key events.
 */
class SBInputConnection extends BaseInputConnection {

    public SBInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // One DEL press for each character before the cursor.
        for (int i = 0; i < beforeLength; i++) {
            sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
        return true;
    }
}
