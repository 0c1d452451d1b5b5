package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.fenvidex.stubs.Stubs;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S1: the launcher starts the main screen with its capture and gallery buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startShowsMainScreen() throws Exception {
		Stubs.start();
		// the host installs the manifest's providers at app start (Robolectric leaves this one out)
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.fenvidex.businesscardreader.firebaseinitprovider");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("owner@gmail.com", "com.google"));
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(a.findViewById(R.id.takePhotoButton).isShown());
		assertTrue(a.findViewById(R.id.galleryBtn).isShown());
	}
}
