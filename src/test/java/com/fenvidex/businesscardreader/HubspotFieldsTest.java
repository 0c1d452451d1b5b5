package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import com.fenvidex.stubs.CrmStub;
import com.fenvidex.stubs.DynamicsStub;
import com.fenvidex.stubs.HubspotOauthStub;
import com.fenvidex.stubs.HubspotStub;
import com.fenvidex.stubs.SalesforceStub;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static com.fenvidex.businesscardreader.CrmGroupBTest.last;
import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HubSpot: connected through its OAuth sign-in, a card with its picture saved as a
 * contact with the owner, the picture as a file in a note, the description naming it; a revoked
 * token ends in the app's error. Freshsales: a key it refuses (401) on the CRM form offers
 * the multi-CRM edition. Custom fields: HubSpot's field set maps a custom property that the save sends;
 * the field lists of Salesforce, Dynamics and Pipedrive load into the field set screen; a list refused
 * ends in the form's message.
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

	/** The CRM form of crmType, as the settings open it; fields holds {view id, text} pairs typed there (text null: a click), then Save. */
	static void connectInForm(Context app, String crmType, Object... fields) throws Exception {
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", crmType).commit();
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i + 1] == null)
				form.findViewById((Integer) fields[i]).performClick();
			else
				CrmConnectTest.type(form, (Integer) fields[i], (String) fields[i + 1]);
		form.findViewById(R.id.SaveBtn).performClick();
		waitFor(form::isFinishing);
		assertTrue(crmType + ": " + ShadowToast.getTextOfLatestToast(), CrmData.isLoggedCurrentCrm());
	}

	/** The connected CRM's form, its custom field set (the lead set where the form asks): the field set screen, null if none opened. */
	static CustomFieldSetActivity openFieldSet() throws Exception {
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		int toasts = ShadowToast.shownToastCount();
		form.findViewById(R.id.lt_set_custom_field).performClick();
		if (shownDialog() != null)
			shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
		Intent next = shadowOf(form).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(CustomFieldSetActivity.class, next).setup().get();
	}

	/** The field set's rows: label -> its choice. */
	static Map<String, Spinner> rows(CustomFieldSetActivity set) {
		Map<String, Spinner> out = new LinkedHashMap<>();
		LinearLayout list = set.findViewById(R.id.pickList);
		for (int i = 0; i + 1 < list.getChildCount(); i += 2)
			out.put(((TextView) list.getChildAt(i)).getText().toString(), (Spinner) list.getChildAt(i + 1));
		return out;
	}

	@Test
	public void hubspotFieldSetMapsACustomPropertyTheSaveSends() throws Exception {
		Context app = Host.start();
		HubspotStub.customProperties.add(new String[]{"met_at", "Met at"});
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "hubspotcrm").commit();
		CrmGroupBTest.authorise(Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get());

		// lastname takes the card's last name, "Met at" is typed on the edit screen, the rest unused
		CustomFieldSetActivity set = openFieldSet();
		Map<String, Spinner> rows = rows(set);
		for (Spinner sp : rows.values())
			sp.setSelection(0);
		rows.get("lastname").setSelection(4); // (not used), (typed), First name, Middle name, Last name, ...
		rows.get("Met at").setSelection(1);
		set.onOkClick(null);

		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class, new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD)).setup().get();
		LinearLayout main = edit.findViewById(R.id.MainNameLayout);
		for (int i = 0; i < main.getChildCount(); i++)
			if (main.getChildAt(i) instanceof SettingItemView && ((SettingItemView) main.getChildAt(i)).getLayoutTag().contains("\"met_at\""))
				((SettingItemView) main.getChildAt(i)).setTextEdit("Berlin fair");
		assertEquals(edit.getString(R.string.msg_dlg_lead_saved), CrmGroupBTest.save(edit));
		JSONObject contact = last("hubspot", "contact");
		assertEquals("Berlin fair", contact.getString("met_at"));
		assertEquals("Berg", contact.getString("lastname"));
		assertFalse(contact.has("firstname"));
	}

	@Test
	public void salesforcePipedriveDynamicsFieldListsLoadIntoTheFieldSet() throws Exception {
		Context app = Host.start();
		SalesforceStub.customFields.add(new String[]{"lead", "Met_At__c", "Met at"});
		CrmStub.records("pipedrive").add(new JSONObject().put("module", "personFields").put("key", "a1b2_met_at").put("name", "Met at"));
		DynamicsStub.customAttributes.add(new String[]{"lead", "new_metat", "Met at"});
		Object[][] crms = {
				{"salesforcecrm", "Last Name *", new Object[]{R.id.salforceCheckerTV, null, R.id.crmUserName, "demo", R.id.crmPassword, "secret", R.id.crmSecurityKey, "tok"}},
				{"msdynamicscrm", "LastName *", new Object[]{R.id.crmUrl, Stubs.http.base() + "/dynamics", R.id.crmUserName, "demo", R.id.crmPassword, "secret"}},
				{"pipedrivecrm", "name *", new Object[]{R.id.crmPassword, "secret", R.id.crmSecurityKey, "secret"}}};
		for (Object[] crm : crms) {
			connectInForm(app, (String) crm[0], (Object[]) crm[2]);
			Set<String> labels = rows(openFieldSet()).keySet();
			assertTrue(crm[0] + " " + labels, labels.contains(crm[1]) && labels.contains("Met at"));
		}

		// the token is revoked at Pipedrive: the list is refused, the form says why and opens no field set
		String[] account = CrmStub.accounts.put("pipedrive", new String[]{"", "revoked"});
		try {
			assertEquals(null, openFieldSet());
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("unauthorized access")
					&& ShadowToast.getTextOfLatestToast().endsWith("Code: 401"));
		} finally {
			CrmStub.accounts.put("pipedrive", account);
		}
	}
}
