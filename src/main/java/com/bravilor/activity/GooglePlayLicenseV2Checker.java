package com.bravilor.activity;

import android.app.PendingIntent;

import com.google.licensingservicehelper.LicensingServiceCallback;
import com.google.licensingservicehelper.LicensingServiceHelper;

import np.dcc.protect.EntryPoint;

class GooglePlayLicenseV2Checker {
	static final String PUBLIC_KEY = "";
	private static GooglePlayLicenseV2Checker m_Instance;
    private LicensingServiceHelper m_licensingServiceHelper = null;

    private GooglePlayLicenseV2Checker() {
    	
    }
	
    private native void CheckLicenseInternal();
    
	public class SBLicensingServiceCallback implements LicensingServiceCallback {
		static {
			EntryPoint.stub(54);
		}

		private SBLicensingServiceCallback() {
		}

		public SBLicensingServiceCallback(int i) {
			this();
		}

		@Override
		public native void allow(String signedData);
		@Override
		public native void applicationError(String errorCode);
		@Override
		public native void dontAllow(PendingIntent pendingIntent);
	}

	public static native void Fini();
    
    private static native boolean IsPremiumBuild();
    
    static {
    	EntryPoint.stub(55);
    }
	
	public static native void CheckLicense();

	public static LicensingServiceHelper getLicensingServiceHelper(GooglePlayLicenseV2Checker googlePlayLicenseV2Checker) {
		return googlePlayLicenseV2Checker.m_licensingServiceHelper;
	}
	
	public static GooglePlayLicenseV2Checker getInstance() {
		return m_Instance;
	}
}
