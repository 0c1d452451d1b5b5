package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.util.UUID;

/**
 * The app's AWS services: S3 through the SDK (client and TransferUtility; the endpoint goes through
 * Hosts) and Cognito. Cognito identity is a plain stand-in, as no identity pool can be reached
 * here: the identity id is made on the device and kept in prefs, a Google token only marks it
 * signed in, and S3 requests go unsigned.
 */
public class AmazonUtil {
	private static final String TAG = "AmazonUtil";
	private static AmazonS3Client s3;
	private static TransferUtility transferUtility;
	private static CognitoSyncManager syncManager;

	public static synchronized AmazonS3Client getS3Client(Context context) {
		if (s3 == null) {
			s3 = new AmazonS3Client(new AnonymousAWSCredentials(), Region.getRegion(Regions.US_EAST_1));
			s3.setEndpoint(Hosts.url("https://s3.amazonaws.com"));
			s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		}
		return s3;
	}

	public static synchronized TransferUtility getTransferUtility(Context context) {
		if (transferUtility == null) {
			TransferNetworkLossHandler.getInstance(context.getApplicationContext()); // the SDK's network check before each transfer
			transferUtility = TransferUtility.builder().context(context.getApplicationContext())
					.s3Client(getS3Client(context)).build();
		}
		return transferUtility;
	}

	public static synchronized CognitoSyncManager getSyncManag(Context context) {
		if (syncManager == null)
			syncManager = new CognitoSyncManager(context.getApplicationContext());
		return syncManager;
	}

	/** Deletes an uploaded object (key in the app's bucket) in the background: the caller is the UI thread, where Android refuses network calls. */
	public static void deleteFile(Context context, String key) {
		new Thread(() -> {
			try {
				getS3Client(context).deleteObject(GlobalVariables.bucketName, key);
			} catch (Exception e) {
				Log.e(TAG, "deleteFile E: " + e.getMessage());
			}
		}).start();
	}

	/** The device's Cognito identity, "region:uuid". */
	public static String getIdentityId(Context context) {
		String id = Crm.getPrefsByKey(context, "cognito_id");
		if (TextUtils.isEmpty(id)) {
			id = Regions.US_EAST_1.getName() + ":" + UUID.randomUUID();
			Crm.savePrefsByKey(context, "cognito_id", id);
		}
		return id;
	}

	/** Signs the identity in with the Google ID token until expiresAt (ms); false if it can't. */
	public static boolean addToken(Context context, String googleIdToken, long expiresAt) {
		if (TextUtils.isEmpty(googleIdToken) || expiresAt <= System.currentTimeMillis())
			return false;
		Log.d(TAG, "addToken " + getIdentityId(context));
		Crm.savePrefsByKey(context, "cognito_login_exp", expiresAt);
		return true;
	}

	/** Forgets the sign-in, so the next token starts afresh. */
	public static boolean refreshCognitoCachingCredentialsProvider(Context context) {
		Crm.savePrefsByKey(context, "cognito_login_exp", 0L);
		return true;
	}
}
