/*
 * Delayed task posted by RestoreFullscreenModeDelayed; running it reapplies the activity's
 * fullscreen flags.
 */
package com.bravilor.activity;

class RestoreFullscreenRunnable implements Runnable
{
    final SBMainActivity activity;

    public RestoreFullscreenRunnable(SBMainActivity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        activity.RestoreFullscreenMode();
    }
}
