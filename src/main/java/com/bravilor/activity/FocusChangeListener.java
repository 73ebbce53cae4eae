/*
 * When the game view gains focus, schedules the activity's debounced fullscreen restore; losing
 * focus does nothing.
 */
package com.bravilor.activity;

import android.view.View;

class FocusChangeListener implements View.OnFocusChangeListener
{
    final SBMainActivity activity;

    public FocusChangeListener(SBMainActivity activity)
    {
        this.activity = activity;
    }

    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            activity.RestoreFullscreenModeDelayed();
        }
    }
}
