/*
 * Game view that the activity sets as its content and the keyboard's target: it starts focusable
 * and asks the input method for plain text with no suggestions, no extracted editor and a Done
 * action.
 */
package com.bravilor.activity;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class SBView extends View {

    private boolean m_IsFirstRun = true;

    public SBView(Context context) {
        super(context);
        setFocusable(true);
        setEnabled(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Only the first query answers false; every later query reports the view as a text editor.
        if (m_IsFirstRun) {
            m_IsFirstRun = false;
            return false;
        }
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN;

        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

        outAttrs.actionId = EditorInfo.IME_ACTION_DONE;

        return new SBInputConnection(this, false);
    }





}
