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
import static org.junit.Assert.assertTrue;

/**
 * Attachments in the other CRMs that take files (Zoho, Pipedrive, Dynamics, Insightly, Freshsales,
 * Apptivo): a card with its image and a voice note saved to each in turn; the replacement holds both
 * files, linked to the new contact (Zoho: through the note each file is attached to). Bitrix24 keeps
 * them in a folder of the user's drive, linked from the new lead's comments.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreCrmsAttachTest {
	/** The value at a slash-separated path of r. */
	private static String field(JSONObject r, String path) {
		String[] k = path.split("/");
		for (int i = 0; i < k.length - 1; i++)
			r = r.optJSONObject(k[i]);
		return r.optString(k[k.length - 1]);
	}

	@Test
	public void eachCrmHoldsTheCardImageAndVoiceNoteOfTheNewContact() throws Exception {
		Context app = Host.start();
		String base = Stubs.http.base();
		// type, CRM, contact module, its id; file module, link to the contact, content, name, the image's name;
		// the form: URL, user, password, key (null: OAuth)
		String[][] crms = {
				{"zohocrm", "zoho", "Contacts", "id", "Attachments", "Parent_Id", "file", "File_Name", "card_attach.jpg", null},
				{"pipedrivecrm", "pipedrive", "persons", "id", "files", "person_id", "file", "name", "Card image_1.jpg", "", "", "secret", "secret"},
				{"msdynamicscrm", "dynamics", "Contact", "id", "Annotation", "ObjectId/Id", "DocumentBody", "FileName", "file_0.jpg", base + "/dynamics", "demo", "secret", ""},
				{"insightlycrm", "insightly", "contacts", "CONTACT_ID", "fileattachments", "CONTACT_ID", "file", "FILE_NAME", "card_attach.jpg", "", "", "secret", ""},
				{"freshsalescrm", "freshsales", "contact", "id", "document", "targetable_id", "file", "file_name", "Card image_0.", base + "/freshsales", "", "secret", ""},
				{"apptivocrm", "apptivo", "contacts", "id", "documents", "objectRefId", "encodedDocStr", "docName", "bcr_img_0.jpg", "", "demo", "secret", ""}};
		File photo = new File(app.getCacheDir(), "card_attach.jpg");
		Crm.savePrefsByKey(app, "image_uri", photo.getPath());
		Crm.savePrefsByKey(app, "rate_asked", true); // the rate-the-app question, asked after 5 saves, was answered before
		for (String[] c : crms) {
			S3UploadTest.jpeg(photo);
			byte[] image = Files.readAllBytes(photo.toPath());
			app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", c[0]).commit();
			ActivityController<EditBaseCrmActivity> edit = Robolectric.buildActivity(EditBaseCrmActivity.class,
					new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD).putExtra("imageUri", Uri.fromFile(photo))).setup();
			if (c[9] == null)
				CrmGroupATest.connect(edit, false, R.id.oauthActivateBtn, null);
			else
				CrmGroupBTest.connect(edit, c[9], c[10], c[11], c[12], false);
			byte[] voice = Files.readAllBytes(VoiceNoteTest.record(edit.get()).toPath());

			assertEquals(c[1], app.getString(R.string.msg_dlg_lead_saved), CrmGroupBTest.save(edit.get()));
			List<JSONObject> held = CrmStub.records(c[1]), files = new ArrayList<>();
			JSONObject contact = null;
			for (JSONObject r : held)
				if (r.optString("module").equals(c[2])) contact = r;
				else if (r.optString("module").equals(c[4])) files.add(r);
			assertEquals(c[1], 2, files.size());
			assertEquals(c[1], c[8], files.get(0).optString(c[7]));
			assertArrayEquals(c[1], image, Base64.getMimeDecoder().decode(files.get(0).getString(c[6])));
			assertArrayEquals(c[1], voice, Base64.getMimeDecoder().decode(files.get(1).getString(c[6])));
			for (JSONObject f : files) {
				String link = field(f, c[5]);
				for (JSONObject note : held) // Zoho: the note the file is attached to
					if (note.optString("module").equals("Notes") && note.optString("id").equals(link))
						link = note.getString("Parent_Id");
				assertEquals(c[1], contact.optString(c[3]), link);
			}
			edit.pause().stop().destroy(); // the saved card's screen closes
		}
		assertFalse(ShadowToast.showedToast(String.format(app.getString(R.string.toastErrorAttachFile), "")));
	}

	@Test
	public void bitrixHoldsTheFilesInItsFolderLinkedFromTheNewLead() throws Exception {
		Context app = Host.start();
		File photo = new File(app.getCacheDir(), "card_attach.jpg");
		S3UploadTest.jpeg(photo);
		byte[] image = Files.readAllBytes(photo.toPath());
		Crm.savePrefsByKey(app, "image_uri", photo.getPath());
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "bitrix24").commit();
		ActivityController<EditBaseCrmActivity> edit = Robolectric.buildActivity(EditBaseCrmActivity.class,
				new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD).putExtra("imageUri", Uri.fromFile(photo))).setup();
		CrmGroupATest.connect(edit, true, R.id.crmPassword, Stubs.http.base() + "/bitrix/rest/1/k3y9wq2z7x/");
		byte[] voice = Files.readAllBytes(VoiceNoteTest.record(edit.get()).toPath());

		assertEquals(app.getString(R.string.msg_dlg_lead_saved), CrmGroupBTest.save(edit.get()));
		JSONObject lead = CrmGroupATest.last("bitrix", "lead"), folder = CrmGroupATest.last("bitrix", "folder");
		assertEquals("BCR", folder.getString("NAME"));
		List<JSONObject> files = new ArrayList<>();
		for (JSONObject r : CrmStub.records("bitrix"))
			if (r.optString("module").equals("file")) files.add(r);
		assertEquals(2, files.size());
		assertArrayEquals(image, Base64.getDecoder().decode(files.get(0).getString("DATA")));
		assertArrayEquals(voice, Base64.getDecoder().decode(files.get(1).getString("DATA")));
		for (JSONObject f : files) {
			assertEquals(folder.getString("ID"), f.getString("PARENT_ID"));
			assertTrue(lead.optString("COMMENTS"), lead.optString("COMMENTS").contains(f.getString("DETAIL_URL")));
		}
		edit.pause().stop().destroy(); // the saved card's screen closes
		assertFalse(ShadowToast.showedToast(String.format(app.getString(R.string.toastErrorAttachFile), "")));
	}
}
