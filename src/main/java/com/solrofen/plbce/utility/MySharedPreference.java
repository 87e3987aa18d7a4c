/*
 * Stores and reads string values in the app's default shared preferences. pref is static, so every
 * constructor call replaces it for all instances, and missing keys read as "default".
 */
package com.solrofen.plbce.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MySharedPreference {
	public static SharedPreferences pref;

	public MySharedPreference(Context context) {
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setKeyandValue(String key, String value) {
		SharedPreferences.Editor et = pref.edit();
		et.putString(key, value);
		// commit writes synchronously and blocks until the value is saved.
		et.commit();
	}

	public String getValueByKey(String key) {
		return pref.getString(key, "default");
	}
}
