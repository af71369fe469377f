/*
 * Reads and writes the app's private "share_data" preferences. Every write uses commit, so it is
 * stored before the call returns, and missing keys read as false or "".
 */
package com.lorderex.share.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写
 */
public class SavePreferencesData {
	private SharedPreferences sp;

	public SavePreferencesData(Context context) {
		sp = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
	}

	public boolean getBooleanData(String key) {
		return sp.getBoolean(key, false);
	}

	public void putBooleanData(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public String getStringData(String key) {
		// A missing key and a stored "" read the same, so callers cannot tell them apart.
		return sp.getString(key, "");
	}

	public void putStringData(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public void deleteKey(String key) {
		sp.edit().remove(key).commit();
	}
}
