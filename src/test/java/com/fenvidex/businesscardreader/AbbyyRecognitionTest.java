package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenvidex.businesscardreader.abbyy.ocr4.RecognitionService;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.stubs.AbbyyStub;
import com.fenvidex.ui.CircularProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the OCR socket servers switched off, a card photographed from the main screen is recognised
 * through the ABBYY cloud (RecognitionService against the ABBYY replacement) and fills the edit screen.
 * The helpers are shared with AbbyyRecognitionErrorsTest (a JVM per test class: one app start each).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AbbyyRecognitionTest {
	@Test
	public void cardRecognisedThroughServiceFillsEditScreen() throws Exception {
		MainActivity main = startApp();
		List<String> progress = recognise(main);
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditBaseCrmActivity.class.getName(), edit.getComponent().getClassName());
		CardData card = new CardData();
		assertTrue(card.setDataFromXML(edit.getStringExtra("CARD_XML")));
		assertEquals("John Smith", card.getField("Name", 0));
		assertEquals("john.smith@example.com", card.getField("Email", 0));
		assertTrue(card.getField("Work", 0).replaceAll("\\D", "").endsWith("5551234567"));
		assertTrue(progress.toString(), progress.contains(main.getString(R.string.ready)));
	}

	/** The app's first start by a user who has bought credits; the remote settings arrive, with the socket servers off. */
	static MainActivity startApp() throws Exception {
		Application app = Host.start();
		Billing.testPaidCredits = 10;
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = start.get();
		// the first start shows the intro; the user goes through it and the owner's account is taken
		ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
		start.pause().stop();
		shadowOf(main).receiveResult(intro.intent, Activity.RESULT_OK, null);
		start.restart().resume();
		waitFor(() -> Crm.getBoolPrefsByKey(app, "abby_access") && Crm.getPrefsByKey(app, "part_set1").contains(AbbyyStub.APP_ID));
		Crm.savePrefsByKey(app, "avb_access", false); // as settings with recogn_access false give it
		return main;
	}

	/**
	 * Takes a photo of the card from the main screen and runs the service the app starts, as the host
	 * would, until the progress bar is gone; returns what the bar said meanwhile and last.
	 */
	static List<String> recognise(MainActivity main) throws Exception {
		Application app = main.getApplication();
		main.findViewById(R.id.takePhotoButton).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the camera app writes the photo to the file behind the FileProvider URI it was given
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(new File(new File(app.getExternalFilesDir(null), "BCR"), photo.getLastPathSegment()))) {
			card().compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(RecognitionService.class.getName(), service.getComponent().getClassName());
		// Robolectric issues no activity-result PendingIntent (createPendingResult gives null): the
		// system's is played by a broadcast one that hands the service's result to the activity
		String finished = "test.RECOGNITION_FINISHED";
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				context.unregisterReceiver(this);
				main.onActivityResult(13, getResultCode(), data);
			}
		}, new IntentFilter(finished), Context.RECEIVER_NOT_EXPORTED);
		service.putExtra("com.fenvidex.businesscardreader.abbyy.ocr4.PENDING_RESULT", PendingIntent.getBroadcast(app, 13,
				new Intent(finished).setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ONE_SHOT));
		// the system runs the IntentService on its worker thread
		Robolectric.buildService(RecognitionService.class, service).create().startCommand(0, 1);
		CircularProgressBar bar = main.findViewById(R.id.waitProgressBar);
		Field subTitle = CircularProgressBar.class.getDeclaredField("subTitle");
		subTitle.setAccessible(true);
		List<String> progress = new ArrayList<>();
		waitFor(() -> {
			try {
				if (bar.isShown()) progress.add((String) subTitle.get(bar));
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			return !bar.isShown();
		});
		progress.add((String) subTitle.get(bar)); // its last word
		return progress;
	}

	private static Bitmap card() {
		Bitmap bmp = Bitmap.createBitmap(1200, 700, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.WHITE);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setTextSize(56);
		String[] lines = {"John Smith", "Phone +1 555 123 4567", "john.smith@example.com"};
		for (int i = 0; i < lines.length; i++)
			c.drawText(lines[i], 80, 180 + i * 150, p);
		return bmp;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}
}
