/*
 * Saves a card whose images must upload first. A CRM account is set through
 * CrmPreferencesActivity. A stored card photo and one camera image are attached on the edit
 * screen. S3Stub is told to refuse a put, and the user's "Try again" in the error dialog must
 * still end in the saved message. The last CRM record's description must then name both images,
 * and the urls table must hold an S3 link. Dialog and polling helpers come from CrmConnectTest.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenvidex.stubs.CrmStub;
import com.fenvidex.stubs.S3Stub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card image and an extra camera image go to the S3 replacement before the save; their links reach the CRM and the local urls table. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class S3UploadTest {
	/**
	 * Writes a blank 300x200 JPEG, creating parent folders first, so the file exists wherever the
	 * app later reads it.
	 */
	static void jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void refusedUploadIsRetriedAndTheLinksReachTheCrm() throws Exception {
		Context app = Host.start();
		// The CRM type is stored before the settings form is built, and the form is then filled
		// through CrmConnectTest.typeAccount.
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "vtigercrm").commit();
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		CrmConnectTest.typeAccount(form, "/vtiger", "secret", R.id.SaveBtn);
		// The form finishing is the only sign awaited that the account was saved.
		waitFor(form::isFinishing);
		// the card photo, as the recognition stores it
		File photo = new File(app.getCacheDir(), "card_s3.jpg");
		jpeg(photo);
		// The photo's path goes under both preference keys, and the same file is given to the edit
		// screen as imageUri.
		Crm.savePrefsByKey(app, "image_uri", photo.getPath());
		Crm.savePrefsByKey(app, "path_image_uri_fs", photo.getPath());
		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class,
				new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD).putExtra("imageUri", Uri.fromFile(photo))).setup().get();

		// an extra image from the camera
		edit.findViewById(R.id.tvPhoto).performClick();
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Nothing writes the capture, so the test writes the JPEG itself in the BCR folder under
		// the app's external files dir. It names the file after EXTRA_OUTPUT's last segment and
		// relies on that URI naming this folder.
		jpeg(new File(new File(app.getExternalFilesDir(null), "BCR"), out.getLastPathSegment()));
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		// the single-CRM edition takes one extra image: the next is offered with the Pro version
		edit.findViewById(R.id.tvAddImg).performClick();
		assertEquals(edit.getString(R.string.dlg_msg_property_available_pro_vers), message(shownDialog()));
		shownDialog().dismiss();

		S3Stub.refusePuts.set(1);
		// This baseline makes the "+ 2" below count just this save's card photo and extra image,
		// whatever earlier tests left in the stub.
		int objects = S3Stub.objects.size();
		edit.findViewById(R.id.SaveBtn).performClick();
		waitFor(() -> shownDialog() != null);
		AlertDialog refused = shownDialog();
		assertTrue(message(refused), message(refused).contains("could not be uploaded"));
		refused.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Try again
		// The wait must skip the refused dialog itself, since it may still be the one shown right
		// after the click.
		waitFor(() -> shownDialog() != null && shownDialog() != refused);
		assertEquals(edit.getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		assertEquals(objects + 2, S3Stub.objects.size());

		// The newest record is the one this save created.
		List<JSONObject> held = CrmStub.records("vtiger");
		String description = held.get(held.size() - 1).getString("description");
		assertTrue(description, description.contains("/card_s3.jpg") && description.contains(out.getLastPathSegment()));
		try (Cursor c = DBManager.getInstance().openDatabase().rawQuery("select s3_img from urls", null)) {
			assertTrue(c.moveToLast());
			// The link must be https on s3.amazonaws.com, contain no whitespace and end in .jpg.
			assertTrue(c.getString(0), c.getString(0).matches("https://s3.amazonaws.com/\\S+\\.jpg"));
		}
	}
}
