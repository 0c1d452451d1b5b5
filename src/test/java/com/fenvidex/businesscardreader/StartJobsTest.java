package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.stubs.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start, each through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	private Application app;

	/** Each test is a new start of the app: the process state an earlier test left is dropped. */
	@Before
	public void newProcess() throws Exception {
		java.lang.reflect.Field initial = GoogleHelper.class.getDeclaredField("isEmailInitial");
		initial.setAccessible(true);
		initial.set(null, false);
		MainBaseActivity.introShowed = false;
		GlobalVariables.bGoogleAccSelectShow = false;
		GlobalVariables.lastTimeSyncSucc = 0;
		GlobalVariables.countAccessWithoutSync = 0;
		GlobalVariables.timeLastDownloadSettingsMsec = 0;
		GlobalVariables.timeStartDownloadSettingsMsec = 0;
		app = Host.start();
	}

	@After
	public void unpaid() {
		Billing.testPaidCredits = 0;
	}

	/** The main screen shows capture and gallery; the remote settings name the OCR server. */
	@Test
	public void startShowsMainScreenAndStoresSettings() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(a.findViewById(R.id.takePhotoButton).isShown());
		assertTrue(a.findViewById(R.id.galleryBtn).isShown());
		waitFor(() -> Stubs.ocr.hostPort().equals(Crm.getPrefsByKey(app, "loc_ip0")));
	}

	/** Two accounts: the choice dialog; new -> add-account screen, cancel -> finish, select -> registered. */
	@Test
	public void accountChoiceDialog() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("second@gmail.com", "com.google"));
		introSeen();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(c.get()).getNextStartedActivity().getAction());
		c.pause().resume(); // back from the system's screen: asked again
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(c.get().isFinishing());

		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> !Crm.getPrefsByKey(app, "loc_ip0").isEmpty());
		ViewGroup accounts = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rg_acc);
		for (int i = 0; i < accounts.getChildCount(); i++)
			if (((RadioButton) accounts.getChildAt(i)).getText().toString().equals("second@gmail.com"))
				accounts.getChildAt(i).performClick();
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("second@gmail.com", GoogleHelper.getEmailAccount());
		waitFor(() -> Stubs.ocr.accounts.containsKey("second@gmail.com"));
	}

	/** The account choice with no Google account on the phone: the dialog offers to add one. */
	@Test
	public void noAccountOffersToAddOne() {
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		introSeen();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(a).getNextStartedActivity().getAction());
	}

	/**
	 * The first start opens the intro (request 140); once done, the owner's account is used. Its
	 * last step is the connections list, where a new connection opens the CRM's intro, then its form.
	 */
	@Test
	public void introOnFirstStart() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity.IntentForResult intro = shadowOf(c.get()).getNextStartedActivityForResult();
		assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());
		assertEquals(140, intro.requestCode);
		IntroActivity i = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
		i.onIntroDone(null);
		Activity list = CrmConnectTest.addConnection(shadowOf(i).getNextStartedActivity(), "vtiger CRM");
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(IntroActivity2Crm.class.getName(), next.getComponent().getClassName());
		Activity crmIntro = Robolectric.buildActivity(IntroActivity2Crm.class, next).setup().get();
		crmIntro.findViewById(R.id.actionBtn).performClick();
		assertEquals(CrmPreferencesActivity.class.getName(), shadowOf(crmIntro).getNextStartedActivity().getComponent().getClassName());
		shadowOf(c.get()).receiveResult(intro.intent, shadowOf(i).getResultCode(), null);
		c.pause().resume();
		assertTrue(GoogleHelper.isEmailInitial()); // the owner's one account, used directly
	}

	/** Menu and language flag open the settings, which hold every *_key the code reads and the connection test. */
	@Test
	public void settingsFromMenuAndFlag() throws Exception {
		introSeen();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.action_settings);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.flag1).performClick();
		Intent flag = shadowOf(a).getNextStartedActivity();
		assertTrue(flag.getBooleanExtra("tmp1", false));

		PreferenceActivity p = Robolectric.buildActivity(PreferencesActivity.class, flag).setup().get();
		Pattern key = Pattern.compile("R\\.string\\.(prefs_\\w+_key|key_\\w+)\\b"); // the settings' keys
		int keys = 0;
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator) {
				Matcher m = key.matcher(new String(Files.readAllBytes(f)));
				while (m.find()) {
					String k = p.getString(R.string.class.getField(m.group(1)).getInt(null));
					assertNotNull(f + ": " + k, p.findPreference(k));
					keys++;
				}
			}
		}
		assertTrue(keys > 0);
		ListView list = p.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (p.findPreference("test_connect") == list.getAdapter().getItem(i))
				list.performItemClick(null, i, i);
		assertEquals(TestConnectActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	/** Unpaid -> the app's offer on capture; paid (test code sets the stand-in) -> the camera (request 10). */
	@Test
	public void creditsGateCapture() {
		introSeen();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.takePhotoButton).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(BillingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		Billing.testPaidCredits = 10;
		a.findViewById(R.id.takePhotoButton).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(10, camera.requestCode);
	}

	/** Offline, capture says there is no connection, and the next sync on resume opens no camera. */
	@Test
	public void offlineCaptureStaysCancelled() {
		introSeen();
		Billing.testPaidCredits = 10;
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.takePhotoButton).performClick();
		assertEquals(a.getString(R.string.no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(a).clearNextStartedActivities();
		shadowOf(cm).setActiveNetworkInfo(online);
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Billing type "1": the balance sync goes to the OCR server (122) before the gate. */
	@Test
	public void billingType1SyncsThroughSocket() {
		CrmData.setBillingType("1");
		introSeen();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !Crm.getPrefsByKey(app, "loc_ip0").isEmpty());
		a.findViewById(R.id.takePhotoButton).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(BillingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Stubs.ocr.accounts.containsKey(Host.ACCOUNT));
	}

	private void introSeen() {
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("IntroViewShowed", true).commit();
	}

	private static void click(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the effect shows (background tasks run on real threads). */
	private static void waitFor(BooleanSupplier effect) {
		for (int i = 0; i < 300 && !effect.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(effect.getAsBoolean());
	}
}
