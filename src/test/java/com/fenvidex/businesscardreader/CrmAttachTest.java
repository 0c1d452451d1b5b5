/*
 * Checks that a card saved to SuiteCRM carries its card image and a recorded voice note as two
 * Notes records with the file content inline, and that the save adds nothing to S3. The test
 * selects SuiteCRM through the shared "Prefs" value crm_type_set and saves the CRM form with
 * contacts chosen. It then stores the photo path under image_uri, opens the edit screen with the
 * card text and image, records a voice note and saves. Helpers from CrmConnectTest idle the looper
 * and read the dialog, and CrmStub shows what the CRM received.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.fenvidex.stubs.CrmStub;
import com.fenvidex.stubs.S3Stub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Attachments: SuiteCRM takes files, so the card image and the voice note go to it as notes with the file, not to S3. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrmAttachTest {
	@Test
	public void suiteHoldsTheCardImageAndVoiceNoteAsNoteFiles() throws Exception {
		Context app = Host.start();
		// The CRM type is committed before the form is built, so the form opens as the SuiteCRM
		// form.
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "suitecrm").commit();
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		form.findViewById(R.id.rbContact).performClick();
		CrmConnectTest.typeAccount(form, "/suite", "secret", R.id.SaveBtn);
		// The form's save works off the main thread; waiting until it finishes ensures the account
		// is stored before the card is opened.
		waitFor(form::isFinishing);
		File photo = new File(app.getCacheDir(), "card_attach.jpg");
		S3UploadTest.jpeg(photo);
		Crm.savePrefsByKey(app, "image_uri", photo.getPath());
		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class,
				new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD).putExtra("imageUri", Uri.fromFile(photo))).setup().get();
		File voice = VoiceNoteTest.record(edit);
		// The count is taken after the recording, so the later equality shows that the save itself
		// put nothing into S3.
		int objects = S3Stub.objects.size();

		edit.findViewById(R.id.SaveBtn).performClick();
		waitFor(() -> shownDialog() != null);
		assertEquals(edit.getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		assertEquals(objects, S3Stub.objects.size());
		List<JSONObject> notes = new ArrayList<>(), held = CrmStub.records("suite");
		JSONObject contact = null;
		// Splits the held records by module; one Contacts record is expected, and the last one
		// seen is kept.
		for (JSONObject r : held)
			if (r.getString("module").equals("Notes")) notes.add(r);
			else if (r.getString("module").equals("Contacts")) contact = r;
		assertEquals(2, notes.size());
		// Notes are checked in the order held: the image first as file_0.jpg, then the voice note
		// as file_1.m4a; each file field must Base64-decode to the exact bytes on disk.
		assertEquals("file_0.jpg", notes.get(0).getString("filename"));
		assertEquals(contact.getString("id"), notes.get(0).getString("contact_id"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Base64.decode(notes.get(0).getString("file"), Base64.DEFAULT));
		assertEquals("file_1.m4a", notes.get(1).getString("filename"));
		assertArrayEquals(Files.readAllBytes(voice.toPath()), Base64.decode(notes.get(1).getString("file"), Base64.DEFAULT));
	}
}
