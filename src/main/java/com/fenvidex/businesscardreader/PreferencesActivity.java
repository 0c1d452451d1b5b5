package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** The settings (res/xml/preferences.xml), read through PreferenceUtils; the CRM connections and the connection test open from here. */
public class PreferencesActivity extends PreferenceActivity {
	public static void start(Context context) {
		context.startActivity(new Intent(context, PreferencesActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		addPreferencesFromResource(R.xml.preferences);
		// The CRM connections open as EditBaseCrmActivity.isValidData opens them.
		findPreference(getString(R.string.prefs_crm_connections_key)).setIntent(CrmData.isMultiMode()
				? new Intent(this, MultiLogActivity.class).putExtra("Prefs", true) : new Intent(this, CrmPreferencesActivity.class));
	}
}
