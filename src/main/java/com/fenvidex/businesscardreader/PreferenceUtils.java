/*
 * Static helpers over the default shared preferences, looked up afresh through the context on each
 * call. setBooleanFlag saves with apply, which writes to disk in the background.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Set;
import java.util.TreeSet;

/** The user's settings, as PreferencesActivity stores them. */
public class PreferenceUtils {
	public static boolean getBooleanFlag(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	public static void setBooleanFlag(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static String getStringValue(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	/** The recognition languages chosen, comma-separated (e.g. "English,German"); English if none. */
	public static String getRecognitionLanguages(Context context, String key) {
		// A null default lets a missing key and an empty set fall back to English alike.
		Set<String> set = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, null);
		if (set == null || set.isEmpty())
			return "English";
		// The TreeSet sorts the names so the string does not depend on the stored set's order, for
		// example {German, English} gives "English,German".
		return TextUtils.join(",", new TreeSet<>(set));
	}
}
