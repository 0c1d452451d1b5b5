package com.fenvidex.businesscardreader;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.fenvidex.stubs.Stubs;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone gives the app when it starts, for the tests and the start command: the replacement
 * servers, the manifest's Firebase provider (Robolectric installs no providers), the owner's Google
 * account and the permissions the user grants when asked. Singletons of an earlier app start in the
 * same test JVM are dropped, as a new process would have none.
 */
public class Host {
	public static final String ACCOUNT = "owner@gmail.com";

	public static Application start() throws Exception {
		Stubs.start();
		for (Class<?> c : new Class<?>[] {DBManager.class, GoogleHelper.class}) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		GlobalVariables.timeLastDownloadSettingsMsec = GlobalVariables.timeStartDownloadSettingsMsec = 0; // settings load anew
		DBManager.initializeInstance(new DB(RuntimeEnvironment.getApplication()));
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.fenvidex.businesscardreader.firebaseinitprovider");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account(System.getProperty("bcr.account", ACCOUNT), "com.google"));
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
		return app;
	}
}
