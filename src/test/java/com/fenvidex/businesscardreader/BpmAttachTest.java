/*
 * Saves a bpm'online lead that has a card image and a voice note. It then checks that the stub
 * server holds both files byte for byte, each linked to the new lead, and that no attach-error
 * toast appeared.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenvidex.stubs.CrmStub;
import com.fenvidex.stubs.Stubs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Attachments in bpm'online: a card with its image and a voice note saved as a lead; the replacement holds both files, linked to the new lead. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BpmAttachTest {
	@Test
	public void bpmOnlineHoldsTheCardImageAndVoiceNoteOfTheNewLead() throws Exception {
		Context app = Host.start();
		File photo = new File(app.getCacheDir(), "card_attach.jpg");
		S3UploadTest.jpeg(photo);
		// The bytes are read now so the upload can be compared with them exactly.
		byte[] image = Files.readAllBytes(photo.toPath());
		Crm.savePrefsByKey(app, "image_uri", photo.getPath());
		// commit writes the CRM type at once, before the edit screen is built.
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "bpmonline").commit();
		ActivityController<EditBaseCrmActivity> edit = Robolectric.buildActivity(EditBaseCrmActivity.class,
				new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD).putExtra("imageUri", Uri.fromFile(photo))).setup();
		CrmGroupBTest.connect(edit, Stubs.http.base() + "/bpm", "demo", "secret", "", true);
		// The recorded file's bytes are kept for the same comparison as the image.
		byte[] voice = Files.readAllBytes(VoiceNoteTest.record(edit.get()).toPath());

		assertEquals(app.getString(R.string.msg_dlg_lead_saved), CrmGroupBTest.save(edit.get()));
		JSONObject lead = CrmGroupBTest.last("bpm", "LeadCollection");
		List<JSONObject> files = new ArrayList<>();
		// Only file records are kept, which leaves out the lead and any other module the stub
		// holds.
		for (JSONObject r : CrmStub.records("bpm"))
			if (r.optString("module").equals("FileLeadCollection")) files.add(r);
		// The stub's records list the image before the voice note, as the next assertions expect.
		assertEquals(2, files.size());
		assertEquals("Card image_0.jpg", files.get(0).optString("Name"));
		// Data is Base64 and is decoded to compare with the original bytes.
		assertArrayEquals(image, Base64.getDecoder().decode(files.get(0).getString("Data")));
		assertArrayEquals(voice, Base64.getDecoder().decode(files.get(1).getString("Data")));
		for (JSONObject f : files)
			assertEquals(lead.getString("Id"), f.getString("LeadId"));
		// Formatting with an empty string gives the error toast's text with an empty file name.
		assertFalse(ShadowToast.showedToast(String.format(app.getString(R.string.toastErrorAttachFile), "")));
	}
}
