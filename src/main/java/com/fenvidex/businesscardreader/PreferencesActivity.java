package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** The settings (res/xml/preferences.xml), read through PreferenceUtils; the connection test opens from here. */
public class PreferencesActivity extends PreferenceActivity {
	public static void start(Context context) {
		context.startActivity(new Intent(context, PreferencesActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		addPreferencesFromResource(R.xml.preferences);
	}
}
