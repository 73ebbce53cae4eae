/*
 * Reacts to system bar changes on the decor view: with immersive mode it mirrors the fullscreen
 * bit onto the action bar, and without it reapplies fullscreen after every change.
 */
package com.bravilor.activity;

import android.app.ActionBar;
import android.util.Log;
import android.view.View;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener
{
    final SBMainActivity activity;

    public SystemUiVisibilityListener(SBMainActivity activity)
    {
        this.activity = activity;
    }

    public void onSystemUiVisibilityChange(int visibility)
    {
        if ( SBMainActivity.isImmersiveModeAvailable() )
        {
            ActionBar actionBar = activity.getActionBar();

            // A cleared FULLSCREEN bit means the bars are showing; the action bar is shown too and
            // no restore is scheduled here.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            {
                if ( actionBar != null )
                {
                    actionBar.show();
                }
                Log.i( "onSystemUiVisibilityChange(" + visibility + ")", "FULLSCREEN OFF" );
            }
            else
            {
                activity.RestoreFullscreenModeDelayed();
                if ( actionBar != null )
                {
                    actionBar.hide();
                }
                Log.i( "onSystemUiVisibilityChange(" + visibility + ")", "FULLSCREEN ON" );
            }
        }
        else
        {
            // Without immersive mode every change, even one that hides the bars, schedules the
            // restore.
            activity.RestoreFullscreenModeDelayed();
            Log.i( "onSystemUiVisibilityChange(" + visibility + ")", "Immersive mode is not available" );
        }
    }
}
