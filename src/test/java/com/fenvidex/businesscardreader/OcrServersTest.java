package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.stubs.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recognition and the connection test's servers: a card image from the camera or the gallery goes to the OCR socket
 * servers that the settings name (code 012) and comes back as the card's fields on the edit screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrServersTest {
	static final String[] CARD = {"John Smith", "Sales Manager", "Acme Corporation", "Phone +1 555 123 4567",
			"john.smith@acme.com", "www.acme.com"};
	MainActivity main;

	@Before
	public void startApp() throws Exception {
		Host.start();
		// the app's FileProvider as the manifest declares it (the camera writes through it)
		ProviderInfo fp = RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(
				"com.fenvidex.businesscardreader.capsulecrm.provider", PackageManager.GET_META_DATA);
		Robolectric.buildContentProvider(FileProvider.class).create(fp);
		// a paid user who has seen the intro: capture is not stopped by the credit gate
		Billing.testPaidCredits = 10;
		RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).edit().putBoolean("IntroViewShowed", true).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> Crm.getPrefsByKey(main, "loc_ip0").isEmpty() ? null : true); // the settings name the OCR server
	}

	@After
	public void unpaid() {
		Billing.testPaidCredits = 0;
	}

	@Test
	public void cameraPhotoComesBackAsCardFields() throws Exception {
		assertEquals(Stubs.ocr.hostPort(), Crm.getPrefsByKey(main, "loc_ip0"));
		Intent edit = takePhoto();
		String text = edit.getStringExtra("CARD_TEXT");
		for (String line : new String[] {"Name: John Smith", "Job: Sales Manager", "Company: Acme Corporation",
				"Phone: +1 555 123 4567", "Email: john.smith@acme.com", "Web: www.acme.com"})
			assertTrue(text, text.contains(line + "\n"));
		assertNotNull(edit.getParcelableExtra("imageUri"));

		Activity screen = Robolectric.buildActivity(EditBaseCrmActivity.class, edit).setup().get();
		assertEquals("john.smith@acme.com", ((EditText) screen.findViewById(R.id.Email)).getText().toString());
		assertEquals("Acme Corporation", ((EditText) screen.findViewById(R.id.Company)).getText().toString());
	}

	@Test
	public void galleryImageComesBackAsCardFields() throws Exception {
		// the card photo in the phone's gallery (Robolectric's media provider)
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, "card.jpg");
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri picked = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		try (OutputStream out = main.getContentResolver().openOutputStream(picked)) {
			out.write(card());
		}
		main.findViewById(R.id.galleryBtn).performClick();
		Intent pick = started(MediaStore.ACTION_PICK_IMAGES); // the photo picker (Android 13+)
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		Intent edit = started(EditBaseCrmActivity.class.getName());
		assertTrue(edit.getStringExtra("CARD_TEXT"), edit.getStringExtra("CARD_TEXT").contains("Email: john.smith@acme.com\n"));
	}

	@Test
	public void serverNotAnsweringMovesToTheNext() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Crm.savePrefsByKey(main, "loc_ip0", "127.0.0.1:" + closed.getLocalPort());
		Crm.savePrefsByKey(main, "loc_ip1", Stubs.ocr.hostPort());
		List<Integer> results = socketResults();
		Intent edit = takePhoto();
		assertEquals("[0, -1]", results.toString());
		assertTrue(edit.getStringExtra("CARD_TEXT"), edit.getStringExtra("CARD_TEXT").contains("Email: john.smith@acme.com\n"));
	}

	@Test
	public void stalledServerEndsInResult0AfterRecognDelay() throws Exception {
		ServerSocket stalled = new ServerSocket(0);
		List<Socket> held = new CopyOnWriteArrayList<>();
		Thread accept = new Thread(() -> {
			try {
				held.add(stalled.accept()); // accepts, reads nothing, never answers
			} catch (Exception e) {
				// closed
			}
		});
		accept.setDaemon(true);
		accept.start();
		Crm.savePrefsByKey(main, "loc_ip0", "127.0.0.1:" + stalled.getLocalPort());
		Crm.savePrefsByKey(main, "avb_recogn_delay", "2");
		Crm.savePrefsByKey(main, "abby_access", false); // no ABBYY fallback
		List<Integer> results = socketResults();
		answerCamera();
		long t0 = System.currentTimeMillis();
		waitFor(() -> results.isEmpty() ? null : true);
		long took = System.currentTimeMillis() - t0;
		stalled.close();
		for (Socket h : held) h.close();
		assertEquals("[0]", results.toString());
		assertTrue("took " + took, took >= 2000 && took < 10000);
		assertEquals(main.getString(R.string.toast_cant_recognition), ShadowToast.getTextOfLatestToast());
		assertTrue(main.findViewById(R.id.takePhotoButton).isShown());
	}

	@Test
	public void serverTestFromSettingsListsTheServersAnswer() throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_settings); // the menu item opens the settings
		Intent settings = started(PreferencesActivity.class.getName());
		PreferenceActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
		Intent test = prefs.findPreference("test_connect").getIntent();
		assertEquals(TestConnectActivity.class.getName(), test.getComponent().getClassName());

		ActivityController<TestConnectActivity> c = Robolectric.buildActivity(TestConnectActivity.class, test).setup();
		TestConnectActivity a = c.get();
		a.findViewById(R.id.mainBtn).performClick();
		c.pause().stop(); // the user leaves the screen while the server answers
		TextView log = a.findViewById(R.id.logTextView);
		String line = "Server 1  port: " + Stubs.ocr.port() + " - " + a.getString(R.string.ok);
		waitFor(() -> log.getText().toString().contains(line) ? true : null);
		c.restart().resume();
		assertTrue(log.getText().toString(), log.getText().toString().startsWith(a.getString(R.string.prefs_test_connect_ocr_title)));

		// run again with no server answering: this run's failure ends in the error dialog
		waitFor(() -> a.isSocketRequestRunning ? null : true);
		assertNull(CrmConnectTest.shownDialog());
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Crm.savePrefsByKey(a, "loc_ip0", "127.0.0.1:" + closed.getLocalPort());
		a.findViewById(R.id.mainBtn).performClick();
		waitFor(CrmConnectTest::shownDialog);
		assertEquals(a.getString(R.string.dlg_ocr_connect_test_error_msg), CrmConnectTest.message(CrmConnectTest.shownDialog()));
	}

	/** The result codes of the socket requests, as the app's servers report them. */
	List<Integer> socketResults() {
		List<Integer> results = new ArrayList<>();
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getIntExtra("req_code_result", 99));
			}
		}, new IntentFilter("com.fenvidex.businesscardreader.socket_req_result"));
		return results;
	}

	/** Presses the capture button and answers the camera with the drawn card, where its EXTRA_OUTPUT points. */
	void answerCamera() throws Exception {
		main.findViewById(R.id.takePhotoButton).performClick();
		Intent camera = started(MediaStore.ACTION_IMAGE_CAPTURE);
		try (OutputStream out = main.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(card());
		}
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The camera answers with the drawn card; the intent that opens the edit screen. */
	Intent takePhoto() throws Exception {
		answerCamera();
		return started(EditBaseCrmActivity.class.getName());
	}

	/** The next activity the main screen starts whose action or class is the given one. */
	Intent started(String actionOrClass) throws Exception {
		return waitFor(() -> {
			for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
				if (actionOrClass.equals(i.getAction()) || i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName()))
					return i;
			return null;
		});
	}

	/** A business card drawn as text on a bitmap, as a JPEG. */
	static byte[] card() {
		Bitmap b = Bitmap.createBitmap(1400, 800, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.WHITE);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setTextSize(52);
		for (int i = 0; i < CARD.length; i++)
			c.drawText(CARD[i], 80, 120 + i * 110, p);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** Idles the main looper until the supplier gives a value (background tasks run on real threads), up to 30 s. */
	static <T> T waitFor(Supplier<T> s) throws Exception {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			T v = s.get();
			if (v != null) return v;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
