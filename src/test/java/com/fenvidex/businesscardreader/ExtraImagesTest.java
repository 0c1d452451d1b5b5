package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.fenvidex.stubs.CrmStub;
import com.fenvidex.stubs.S3Stub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Extra images picked from the gallery, up to the app's limit, go to S3 and their links to the CRM; a failed upload answered "No" drops the save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtraImagesTest {
	/** The phone's media store as the photo picker's URIs reach the app: the picked image's file as _data. */
	public static class Gallery extends ContentProvider {
		static File dir;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
			c.addRow(new Object[]{new File(dir, uri.getLastPathSegment() + ".jpg").getPath()});
			return c;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void galleryImagesUpToTheLimitReachS3AndTheCrm() throws Exception {
		Context app = Host.start();
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "multicrm").commit();
		MultiCrmSaveTest.connect("vtiger CRM", "/vtiger");
		File photo = new File(app.getCacheDir(), "card_gallery.jpg");
		S3UploadTest.jpeg(photo);
		Crm.savePrefsByKey(app, "image_uri", photo.getPath());
		Crm.savePrefsByKey(app, "path_image_uri_fs", photo.getPath());
		Gallery.dir = new File(app.getFilesDir(), "DCIM");
		Robolectric.setupContentProvider(Gallery.class, "media");
		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class,
				new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD).putExtra("imageUri", Uri.fromFile(photo))).setup().get();

		// the multi-CRM edition takes 5 extra images; then the add buttons go
		for (int i = 1; i <= 5; i++) {
			assertEquals(View.VISIBLE, edit.findViewById(R.id.tvAddImg).getVisibility());
			edit.findViewById(R.id.tvAddImg).performClick();
			Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
			S3UploadTest.jpeg(new File(Gallery.dir, "gallery_" + i + ".jpg"));
			shadowOf(edit).receiveResult(picker, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/gallery_" + i)));
		}
		assertEquals(View.GONE, edit.findViewById(R.id.tvAddImg).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.tvPhoto).getVisibility());

		int objects = S3Stub.objects.size();
		edit.findViewById(R.id.SaveBtn).performClick();
		waitFor(() -> shownDialog() != null);
		assertTrue(message(shownDialog()), message(shownDialog()).startsWith(edit.getString(R.string.msg_dlg_lead_saved) + ":\nvtiger CRM"));
		assertEquals(objects + 6, S3Stub.objects.size());
		List<JSONObject> held = CrmStub.records("vtiger");
		String description = held.get(held.size() - 1).getString("description");
		for (int i = 1; i <= 5; i++)
			assertTrue(description, description.contains("/gallery_" + i + ".jpg"));
		// the contact's urls row pairs the card image with its own link
		try (Cursor c = DBManager.getInstance().openDatabase().rawQuery("select img, s3_img from urls", null)) {
			assertTrue(c.moveToLast());
			assertEquals(photo.getPath(), c.getString(0));
			assertTrue(c.getString(1), c.getString(1).matches("https://s3.amazonaws.com/\\S+/card_gallery\\.jpg"));
		}
	}

	/** The voice note refused by S3; "No" drops the save: the card image already uploaded is removed, the CRM gets nothing, the card stays open. */
	@Test
	public void droppedSaveRemovesTheUploadedImage() throws Exception {
		Context app = Host.start();
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "vtigercrm").commit();
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		CrmConnectTest.typeAccount(form, "/vtiger", "secret", R.id.SaveBtn);
		waitFor(form::isFinishing);
		File photo = new File(app.getCacheDir(), "card_drop.jpg");
		S3UploadTest.jpeg(photo);
		Crm.savePrefsByKey(app, "image_uri", photo.getPath());
		ActivityController<EditBaseCrmActivity> card = Robolectric.buildActivity(EditBaseCrmActivity.class,
				new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD).putExtra("imageUri", Uri.fromFile(photo))).setup();
		Activity edit = card.get();
		File voice = VoiceNoteTest.record(edit);
		int held = CrmStub.records("vtiger").size();
		S3Stub.refuseKeys = voice.getName();
		try {
			edit.findViewById(R.id.SaveBtn).performClick();
			waitFor(() -> shownDialog() != null);
			AlertDialog refused = shownDialog();
			assertEquals(String.format(edit.getString(R.string.amazon_error_dialog_msg), edit.getString(R.string.amazon_audio_file)), message(refused));
			assertTrue(S3Stub.objects.keySet().stream().anyMatch(k -> k.endsWith("/card_drop.jpg")));
			refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor(() -> S3Stub.objects.keySet().stream().noneMatch(k -> k.endsWith("/card_drop.jpg")));
			assertTrue(S3Stub.objects.keySet().stream().noneMatch(k -> k.endsWith("/card_drop.jpg")));
			assertEquals(held, CrmStub.records("vtiger").size());
			assertFalse(edit.isFinishing());
			assertTrue(edit.findViewById(R.id.SaveBtn).isEnabled());
		} finally {
			S3Stub.refuseKeys = null;
			card.pause().stop().destroy(); // the voice note is the screen's: it goes with it
		}
	}
}
