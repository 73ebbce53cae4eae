// Stand-in for the licensing helper's callback interface.
package com.google.licensingservicehelper;

import android.app.PendingIntent;

public interface LicensingServiceCallback {
    void allow(String signedData);

    void dontAllow(PendingIntent paywallIntent);

    void applicationError(String errorCode);
}
