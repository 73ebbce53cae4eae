/*
 * Reads typed values from the app's manifest meta-data, falling back to the caller's default.
 */
package com.bravilor.activity;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SBApplication extends Application {
	public SBApplication() {
	}

	public int GetMetadataInt(String key, int defValue) {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// A package with no meta-data gives a null metaData, so the NullPointerException is
			// caught and the default returned.
			int value = ai.metaData.getInt(key, defValue);
			return value;
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		
		return defValue;
	}

	public String GetMetadataString(String key, String defValue) {
		String value = null;
		
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			value = ai.metaData.getString(key, defValue);
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		
		// value stays null if an exception was caught, so defValue is returned then.
		return value != null ? value : defValue;
	}
};
