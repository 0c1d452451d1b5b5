package com.amazonaws.mobileconnectors.cognito;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a Cognito Sync dataset (see CognitoSyncManager): records stay on the device. */
public class Dataset {
	public interface SyncCallback {
		void onSuccess(Dataset dataset, List<String> updatedKeys);
	}

	private final SharedPreferences prefs;
	private final String name;
	private final List<String> changed = new ArrayList<>();

	Dataset(SharedPreferences prefs, String name) {
		this.prefs = prefs;
		this.name = name;
	}

	public String get(String key) {
		return prefs.getString(name + "/" + key, null);
	}

	public void put(String key, String value) {
		prefs.edit().putString(name + "/" + key, value).commit();
		changed.add(key);
	}

	/** Nothing to exchange with a server: the local records are the synced state. */
	public void synchronize(SyncCallback callback) {
		List<String> keys = new ArrayList<>(changed);
		changed.clear();
		if (callback != null)
			callback.onSuccess(this, keys);
	}
}
