/*
 * CheckLicense runs only when the premium_build manifest value is nonzero; it then creates the
 * shared m_Instance and starts a check whose answer comes back through SBLicensingServiceCallback.
 * allow only logs, while applicationError logs and finishes the activity. dontAllow finds the
 * helper through getInstance, so m_Instance must stay set until the answer arrives; Fini releases
 * the helper and clears it.
 */
package com.bravilor.activity;

import android.app.PendingIntent;
import android.util.Log;

import com.google.licensingservicehelper.LicensingServiceCallback;
import com.google.licensingservicehelper.LicensingServiceHelper;

/**
 * Licence check of a premium build: a refusal shows the paywall and ends the activity.
 */
class GooglePlayLicenseV2Checker {
	private static final String TAG = "GooglePlayLicenseV2Checker";
	static final String PUBLIC_KEY = "";
	private static GooglePlayLicenseV2Checker m_Instance;
    private LicensingServiceHelper m_licensingServiceHelper = null;

    private GooglePlayLicenseV2Checker() {
    	
    }
	
    private void CheckLicenseInternal() {
        m_licensingServiceHelper = new LicensingServiceHelper(SBMainActivity.GetInstance(), PUBLIC_KEY);
        m_licensingServiceHelper.checkLicense(new SBLicensingServiceCallback(0));
    }
    
	public class SBLicensingServiceCallback implements LicensingServiceCallback {
		private SBLicensingServiceCallback() {
		}

		/**
		 * The int argument is ignored; this only delegates to the private constructor.
		 */
		public SBLicensingServiceCallback(int i) {
			this();
		}

		@Override
		public void allow(String signedData) {
			Log.i(TAG, "allow: " + signedData);
		}
		@Override
		public void applicationError(String errorCode) {
			Log.e(TAG, "applicationError: " + errorCode);
			SBMainActivity.GetInstance().finish();
		}
		@Override
		public void dontAllow(PendingIntent pendingIntent) {
			Log.i(TAG, "dontAllow");
			getLicensingServiceHelper(getInstance()).showPaywall(pendingIntent);
			SBMainActivity.GetInstance().finish();
		}
	}

	public static void Fini() {
		// Either null means there is no helper to release; m_Instance is cleared in every case.
		if (m_Instance != null && m_Instance.m_licensingServiceHelper != null) {
			m_Instance.m_licensingServiceHelper.onDestroy();
		}
		m_Instance = null;
	}
    
    private static boolean IsPremiumBuild() {
        // A missing key or failed lookup returns the default 0, which counts as not premium.
        return ((SBApplication) SBMainActivity.GetInstance().getApplication()).GetMetadataInt("premium_build", 0) != 0;
    }
	
	public static void CheckLicense() {
		if (!IsPremiumBuild()) {
			return;
		}
		m_Instance = new GooglePlayLicenseV2Checker();
		m_Instance.CheckLicenseInternal();
	}

	public static LicensingServiceHelper getLicensingServiceHelper(GooglePlayLicenseV2Checker googlePlayLicenseV2Checker) {
		return googlePlayLicenseV2Checker.m_licensingServiceHelper;
	}
	
	public static GooglePlayLicenseV2Checker getInstance() {
		return m_Instance;
	}
}
