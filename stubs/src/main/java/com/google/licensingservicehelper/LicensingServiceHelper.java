// Stand-in for the Google Play licensing helper. There is no licence service here: every check is
// refused, answering dontAllow on the main thread with a paywall that opens the app's store page.
package com.google.licensingservicehelper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicensingServiceHelper {
    private static final String TAG = "LicensingServiceHelper";

    private final Context context;
    private volatile boolean destroyed = false;

    public LicensingServiceHelper(Context context, String publicKey) {
        this.context = context;
    }

    public void checkLicense(final LicensingServiceCallback callback) {
        final Intent storePage = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        final PendingIntent paywall = PendingIntent.getActivity(context, 0, storePage, PendingIntent.FLAG_IMMUTABLE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!destroyed) {
                    callback.dontAllow(paywall);
                }
            }
        });
    }

    public void showPaywall(PendingIntent paywallIntent) {
        try {
            paywallIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "paywall canceled", e);
        }
    }

    public void onDestroy() {
        destroyed = true;
    }
}
