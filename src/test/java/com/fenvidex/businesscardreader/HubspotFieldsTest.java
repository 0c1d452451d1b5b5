package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenvidex.stubs.CrmStub;
import com.fenvidex.stubs.HubspotOauthStub;
import com.fenvidex.stubs.HubspotStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static com.fenvidex.businesscardreader.CrmGroupBTest.last;
import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HubSpot (E4, issue 11): connected through its OAuth sign-in, a card with its picture saved as a
 * contact with the owner, the picture as a file in a note, the description naming it; a revoked
 * token ends in the app's error. Freshsales (issue 11): a key it refuses (401) on the CRM form offers
 * the multi-CRM edition.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HubspotFieldsTest {
	/** The recognised card with its picture in the edit screen of the single-CRM edition of crmType. */
	static ActivityController<EditBaseCrmActivity> openCardWithPicture(Context app, String crmType) throws Exception {
		File photo = new File(app.getCacheDir(), "card_photo.jpg");
		S3UploadTest.jpeg(photo);
		Crm.savePrefsByKey(app, "image_uri", photo.getPath());
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", crmType).commit();
		return Robolectric.buildActivity(EditBaseCrmActivity.class,
				new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD).putExtra("imageUri", Uri.fromFile(photo))).setup();
	}

	@Test
	public void hubspotHoldsTheContactWithOwnerAndPictureNote() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCardWithPicture(app, "hubspotcrm");
		edit.get().findViewById(R.id.SaveBtn).performClick();
		CrmGroupBTest.authorise(Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup().get());
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), CrmGroupBTest.save(edit.get()));

		JSONObject contact = last("hubspot", "contact"), file = last("hubspot", "file"), note = last("hubspot", "engagement");
		assertEquals("Anna", contact.getString("firstname"));
		assertEquals("Berg", contact.getString("lastname"));
		assertEquals("Nordlicht GmbH", contact.getString("company"));
		assertEquals("anna.berg@nordlicht.de", contact.getString("email"));
		assertEquals("" + HubspotStub.OWNER_ID, contact.getString("hubspot_owner_id"));
		assertEquals("NOTE", note.getJSONObject("engagement").getString("type"));
		assertEquals(contact.getInt("vid"), note.getJSONObject("associations").getJSONArray("contactIds").getInt(0));
		assertEquals(file.getInt("id"), note.getJSONArray("attachments").getJSONObject(0).getInt("id"));
		assertTrue(file.getInt("size") > 0);
		assertTrue(contact.getString("message"), contact.getString("message").contains(file.getString("friendly_url")));

		// the user removes the app's access in HubSpot: the token check, the refresh and the save are refused
		HubspotOauthStub.refreshTokens.clear();
		HubspotOauthStub.accessTokens.clear();
		int held = CrmStub.records("hubspot").size();
		Activity next = openCardWithPicture(app, "hubspotcrm").get();
		String shown = CrmGroupBTest.save(next);
		assertTrue(shown, shown.startsWith(next.getString(R.string.contact_unsaved_crm)));
		assertEquals(held, CrmStub.records("hubspot").size());
	}

	@Test
	public void freshsalesRefusingTheKeyOffersTheMultiCrmEdition() throws Exception {
		Context app = Host.start();
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "freshsalescrm").commit();
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		CrmConnectTest.typeAccount(form, "/freshsales", "not-the-key", R.id.SaveBtn);
		waitFor(() -> shownDialog() != null);
		assertEquals(app.getString(R.string.fresh_sales_load_multi), message(shownDialog()));
		assertEquals(app.getString(R.string.upgrade), shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(CrmData.isLoggedCurrentCrm());
	}
}
