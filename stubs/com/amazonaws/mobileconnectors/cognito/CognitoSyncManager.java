package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Amazon Cognito Sync (aws-android-sdk-cognito), a legacy service that needs a Cognito
 * identity pool: the datasets are kept on the device only, in the SharedPreferences file
 * "cognito_sync" (key "dataset/key").
 */
public class CognitoSyncManager {
	private final SharedPreferences prefs;

	public CognitoSyncManager(Context context) {
		prefs = context.getSharedPreferences("cognito_sync", Context.MODE_PRIVATE);
	}

	public Dataset openOrCreateDataset(String datasetName) {
		return new Dataset(prefs, datasetName);
	}

	public void wipeData() {
		prefs.edit().clear().commit();
	}
}
