/*
 * Wraps one private SharedPreferences file in static helpers shared by the whole process.
 * initPreferences opens the file once, readers fall back to defaults while it is unset, and
 * writers commit each change immediately.
 */
package com.soldetra.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class KBSpreferences {
	/**
	 * Null until initPreferences runs and again after destroy; the writers and delete use it
	 * without a null check.
	 */
	private static SharedPreferences mSp = null;

	private static final String mPreferencesName = "KBSpreferences";

	public static void clearAllConfig() {
		if (mSp != null) {
			Editor editor = mSp.edit();
			editor.clear();
			editor.commit();
		}
	}
	
	public static void delete(String key) {
		Editor editor = mSp.edit();
		editor.remove(key);
		editor.commit();
	}

	public static void destroy() {
		mSp = null;
	}

	public static boolean getBooleanValue(String key) {
		boolean value = false;

		if (mSp != null) {
			value = mSp.getBoolean(key, false);
		}

		return value;
	}

	public static Integer getIntegerValue(String key) {
		Integer value = 0;

		if (mSp != null) {
			value = mSp.getInt(key, 0);
		}

		return value;
	}
	
	/**
	 * Same as getIntegerValue but defaults to -1, which lets callers tell an unset key from a
	 * stored 0.
	 */
	public static Integer getIntegerValueDefault(String key) {
		Integer value = -1;

		if (mSp != null) {
			value = mSp.getInt(key, -1);
		}

		return value;
	}

	public static long getLongValue(String key) {
		long value = 0;
		if (mSp != null) {
			value = mSp.getLong(key, 0);
		}
		return value;
	}

	public static String getStringValue(String key) {
		String value = null;

		if (mSp != null) {
			value = mSp.getString(key, null);
		}

		return value;
	}

	/**
	 * Only the first call opens the file; later calls keep the existing handle until destroy
	 * clears it.
	 */
	public static void initPreferences(Context ctx) {
		if (mSp == null) {
			mSp = ctx.getSharedPreferences(mPreferencesName,
					Context.MODE_PRIVATE);
		}
	}

	/**
	 * commit writes to disk synchronously and blocks the caller.
	 */
	public static void setBooleanValue(String key, boolean value) {
		Editor editor = mSp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void setIntegerValue(String key, Integer value) {
		Editor editor = mSp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void setLongValue(String key, long value) {
		Editor editor = mSp.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void setStringValue(String key, String value) {
		Editor editor = mSp.edit();
		editor.putString(key, value);
		editor.commit();
	}

}
