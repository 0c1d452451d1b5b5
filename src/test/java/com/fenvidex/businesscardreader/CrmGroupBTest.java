/*
 * Runs one card through each CRM of group B, from Pipedrive to Nimble. After each saved card, the
 * test makes the CRM refuse the credential to check the error path. The card is opened on
 * CrmSaveTest.CARD after the CRM type is written to the shared "Prefs". Save then opens the CRM
 * form, which connect fills with only the fields it shows, or which authorise signs in by OAuth.
 * save answers Yes to the app's questions until a final message appears. The records CrmStub holds
 * are read from the newest back, and any changed account is restored in finally.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenvidex.stubs.CapsuleStub;
import com.fenvidex.stubs.CrmStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving to the CRMs of group B: a recognised card opened in the edit screen of the single-CRM
 * edition, Save asks for the connection first (the CRM form, typed as the user would), then the
 * card is saved into the CRM replacement; a refused token ends in the app's error.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmGroupBTest {
	private static ActivityController<EditBaseCrmActivity> openCard(Context app, String crmType) {
		// commit writes the CRM type at once, so the edit screen built next opens for that CRM.
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", crmType).commit();
		return Robolectric.buildActivity(EditBaseCrmActivity.class, new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD)).setup();
	}

	/** Save on a card of a CRM not set up yet opens the CRM form; the shown fields are typed and saved. */
	static void connect(ActivityController<EditBaseCrmActivity> edit, String url, String user, String psw, String secKey, boolean lead)
			throws Exception {
		edit.get().findViewById(R.id.SaveBtn).performClick();
		// The form is taken from the activity the edit screen started on Save; no toast is checked
		// here.
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup().get();
		edit.pause().stop();
		// The lead-or-contact choice is clicked only when the form shows it.
		if (form.findViewById(R.id.selLeadOrContactLayout).isShown())
			form.findViewById(lead ? R.id.rbLead : R.id.rbContact).performClick();
		// The four values match the four fields by index; type skips hidden fields, so values for
		// fields a CRM does not show are ignored.
		int[] fields = {R.id.crmUrl, R.id.crmUserName, R.id.crmPassword, R.id.crmSecurityKey};
		String[] values = {url, user, psw, secKey};
		for (int i = 0; i < fields.length; i++)
			CrmConnectTest.type(form, fields[i], values[i]);
		form.findViewById(R.id.SaveBtn).performClick();
		waitFor(form::isFinishing);
		// The form must have finished with the current CRM counted as logged in.
		assertTrue(CrmData.isLoggedCurrentCrm());
		edit.restart().resume();
	}

	/** Save; Yes to the app's questions on the way (create the note field, save without the picture); the result shown. */
	static String save(Activity edit) throws Exception {
		// The dialog already on screen is remembered, so it is not read as the answer.
		AlertDialog before = shownDialog();
		edit.findViewById(R.id.SaveBtn).performClick();
		while (true) {
			AlertDialog prev = before;
			// prev is a separate variable because a lambda can capture only an effectively final
			// variable, and before changes on each round.
			waitFor(() -> shownDialog() != null && shownDialog() != prev);
			AlertDialog d = shownDialog();
			// If no new dialog came within waitFor's 30 s, the result is null, which the callers'
			// assertions then fail on.
			if (d == null || d == prev)
				return null;
			String m = message(d).trim();
			// A message ending in "?" is a question and gets Yes; one ending in an ellipsis is
			// progress and is only waited past; any other message is the result and is returned.
			if (!m.endsWith("?") && !m.endsWith("\u2026")) // not a question nor the progress
				return m;
			if (m.endsWith("?"))
				d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			before = d;
		}
	}

	/** The form's OAuth button: the app's sign-in page, where the CRM's sign-in redirects back to the app with a code. */
	static void authorise(Activity form) throws Exception {
		form.findViewById(R.id.oauthActivateBtn).performClick();
		Activity oauth = Robolectric.buildActivity(OauthWebViewActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
		WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		// shouldOverrideUrlLoading must return true, which means the app took over the redirect
		// address instead of letting the page load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location")));
		waitFor(oauth::isFinishing);
		assertTrue(CrmData.isLoggedCurrentCrm());
	}

	/**
	 * Returns the newest record of the module, or null when none is held.
	 */
	static JSONObject last(String crm, String module) {
		List<JSONObject> held = CrmStub.records(crm);
		for (int i = held.size() - 1; i >= 0; i--)
			if (module.equals(held.get(i).optString("module")))
				return held.get(i);
		return null;
	}

	/** After a saved card, the CRM's token is changed: the next save ends in the app's error and stores nothing. */
	private static void refusedTokenReachesTheUser(Context app, String type, String crm, String[] changed) throws Exception {
		// changed replaces the CRM's account; the old account that put returns is restored in
		// finally.
		String[] account = CrmStub.accounts.put(crm, changed);
		int held = CrmStub.records(crm).size();
		try {
			Activity next = openCard(app, type).get();
			String shown = save(next);
			// The message must start with contact_unsaved_crm, and the CRM must hold as many
			// records as before.
			assertTrue(shown, shown.startsWith(next.getString(R.string.contact_unsaved_crm)));
			assertEquals(held, CrmStub.records(crm).size());
		} finally {
			CrmStub.accounts.put(crm, account);
		}
	}

	@Test
	public void pipedriveHoldsThePersonWithOrganisationAndNote() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "pipedrivecrm");
		// Only the fields Pipedrive's form shows receive text; the token goes in as the password.
		connect(edit, "", "", "secret", "secret", false);
		String shown = save(edit.get());
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), shown);
		// The person's org_id must point at the new organization, and the note text, including the
		// title line, sits in the custom person field BCR Note, read through the key its
		// personFields record holds.
		JSONObject person = last("pipedrive", "persons"), org = last("pipedrive", "organizations");
		JSONObject field = last("pipedrive", "personFields");
		assertEquals("Anna Berg", person.getString("name"));
		assertEquals("Nordlicht GmbH", org.getString("name"));
		assertEquals(org.getInt("id"), person.getInt("org_id"));
		assertEquals("anna.berg@nordlicht.de", person.getJSONArray("email").getJSONObject(0).getString("value"));
		assertEquals("+49 30 1234567", person.getJSONArray("phone").getJSONObject(0).getString("value"));
		assertEquals("BCR Note", field.getString("name"));
		assertTrue(person.getString(field.getString("key")).contains("title : Sales Manager"));
		refusedTokenReachesTheUser(app, "pipedrivecrm", "pipedrive", new String[]{"", "revoked"});
	}

	@Test
	public void insightlyHoldsTheContactLinkedToItsOrganisation() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "insightlycrm");
		connect(edit, "", "", "secret", "", false);
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), save(edit.get()));
		JSONObject contact = last("insightly", "contacts"), org = last("insightly", "organisations");
		assertEquals("Anna", contact.getString("FIRST_NAME"));
		assertEquals("Berg", contact.getString("LAST_NAME"));
		assertEquals("Nordlicht GmbH", org.getString("ORGANISATION_NAME"));
		// The contact is tied to the organisation through its first LINKS entry.
		assertEquals(org.getString("ORGANISATION_ID"), contact.getJSONArray("LINKS").getJSONObject(0).getString("ORGANISATION_ID"));
		assertTrue(contact.getJSONArray("CONTACTINFOS").toString().contains("anna.berg@nordlicht.de"));
		refusedTokenReachesTheUser(app, "insightlycrm", "insightly", new String[]{"", "revoked"});
	}

	@Test
	public void freshsalesHoldsTheLeadWithItsNote() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "freshsalescrm");
		// Freshsales takes its own account address in the URL field.
		connect(edit, com.fenvidex.stubs.Stubs.http.base() + "/freshsales", "", "secret", "", true);
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), save(edit.get()));
		JSONObject lead = last("freshsales", "lead"), note = last("freshsales", "note");
		assertEquals("Anna", lead.getString("first_name"));
		assertEquals("Berg", lead.getString("last_name"));
		assertEquals("Sales Manager", lead.getString("job_title"));
		assertEquals("anna.berg@nordlicht.de", lead.getString("email"));
		assertEquals("Nordlicht GmbH", lead.getJSONObject("company").getString("name"));
		assertEquals(lead.getInt("id"), note.getInt("targetable_id"));
		// The note belongs to the lead through targetable_id and must hold the card's web address.
		assertTrue(note.getString("description"), note.getString("description").contains("Web:http://www.nordlicht.de"));
		refusedTokenReachesTheUser(app, "freshsalescrm", "freshsales", new String[]{"demo@example.com", "revoked"});
	}

	@Test
	public void baseHoldsTheContactLinkedToItsOrganisation() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "basecrm");
		connect(edit, "", "", "secret", "", false);
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), save(edit.get()));
		List<JSONObject> held = CrmStub.records("base");
		// Records are read by position, the organisation second to last and the contact last, so
		// this holds only if the organisation is created first.
		JSONObject contact = held.get(held.size() - 1), org = held.get(held.size() - 2);
		assertEquals("Nordlicht GmbH", org.getString("name"));
		assertEquals("Anna", contact.getString("first_name"));
		assertEquals("Berg", contact.getString("last_name"));
		assertEquals("+49 30 1234567", contact.getString("phone"));
		// The contact's contact_id holds the organisation's id.
		assertEquals(org.getInt("id"), contact.getInt("contact_id"));
		refusedTokenReachesTheUser(app, "basecrm", "base", new String[]{"", "revoked"});
	}

	@Test
	public void pipelineDealsHoldsTheLead() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "pipelinedealscrm");
		connect(edit, "", "", "secret", "", true);
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), save(edit.get()));
		JSONObject lead = last("pipelinedeals", "people");
		assertEquals("Lead", lead.getString("type"));
		assertEquals("Berg", lead.getString("last_name"));
		assertEquals("Nordlicht GmbH", lead.getString("company_name"));
		assertEquals("anna.berg@nordlicht.de", lead.getString("email"));
		refusedTokenReachesTheUser(app, "pipelinedealscrm", "pipelinedeals", new String[]{"", "revoked"});
	}

	@Test
	public void solveHoldsTheContactRelatedToItsCompany() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "solvecrm");
		connect(edit, "", "demo", "secret", "", false);
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), save(edit.get()));
		JSONObject contact = last("solve", "contacts"), company = last("solve", "companies");
		assertEquals("Anna", contact.getString("firstname"));
		assertEquals("Berg", contact.getString("lastname"));
		assertEquals("anna.berg@nordlicht.de", contact.getString("businessemail"));
		assertEquals("Nordlicht GmbH", company.getString("name"));
		// The contact is related to the company through relateditems, add, relatedto.
		assertEquals(company.getInt("id"), contact.getJSONObject("relateditems").getJSONObject("add").getJSONObject("relatedto").getInt("id"));
		refusedTokenReachesTheUser(app, "solvecrm", "solve", new String[]{"demo", "revoked"});
	}

	@Test
	public void prosperWorksHoldsThePersonOfItsCompany() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "prosperworkscrm");
		connect(edit, "", "demo", "secret", "", false);
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), save(edit.get()));
		JSONObject person = last("prosperworks", "people"), company = last("prosperworks", "companies");
		assertEquals("Anna Berg", person.getString("name"));
		assertEquals("anna.berg@nordlicht.de", person.getJSONArray("emails").getJSONObject(0).getString("email"));
		assertEquals("Nordlicht GmbH", company.getString("name"));
		assertEquals(company.getInt("id"), person.getInt("company_id"));
		refusedTokenReachesTheUser(app, "prosperworkscrm", "prosperworks", new String[]{"demo", "revoked"});
	}

	@Test
	public void highriseHoldsThePersonPostedAsXml() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "highrisecrm");
		// Highrise takes its account address in the URL field; the person is posted as XML and
		// held under the dash-separated element names.
		connect(edit, com.fenvidex.stubs.Stubs.http.base() + "/highrise", "demo", "secret", "", false);
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), save(edit.get()));
		JSONObject person = last("highrise", "people");
		assertEquals("Anna", person.getString("first-name"));
		assertEquals("Berg", person.getString("last-name"));
		assertEquals("Nordlicht GmbH", person.getString("company-name"));
		assertEquals("anna.berg@nordlicht.de", person.getString("email"));
		refusedTokenReachesTheUser(app, "highrisecrm", "highrise", new String[]{"demo", "revoked"});
	}

	@Test
	public void capsuleAuthorisedByOauthHoldsTheParty() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "capsulecrm");
		// the form (from the settings) offers Capsule's authorisation; the sign-in ends at the app's redirect
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		authorise(form);

		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), save(edit.get()));
		JSONObject party = last("capsule", "parties");
		assertEquals("Anna", party.getString("firstName"));
		assertEquals("Berg", party.getString("lastName"));
		assertEquals("Nordlicht GmbH", party.getJSONObject("organisation").getString("name"));
		assertEquals("anna.berg@nordlicht.de", party.getJSONArray("emailAddresses").getJSONObject(0).getString("address"));
		refusedTokenReachesTheUser(app, "capsulecrm", "capsule", new String[]{"", "revoked"});

		// Deactivate on the form revokes the refresh token at Capsule: it gets no new access token after
		String refresh = Crm.getCrmPassword(app);
		assertTrue(CapsuleStub.valid("capsule", refresh));
		// On an authorised form the same button deactivates; the revoke runs in the background, so
		// the test waits until the token is no longer valid.
		Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get().findViewById(R.id.oauthActivateBtn).performClick();
		waitFor(() -> !CapsuleStub.valid("capsule", refresh));
		assertFalse(CapsuleStub.valid("capsule", refresh));
	}

	@Test
	public void nimbleAuthorisedByOauthHoldsThePerson() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "nimblecrm");
		// Here the form is taken from the Save press, the way a user reaches it.
		edit.get().findViewById(R.id.SaveBtn).performClick();
		authorise(Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup().get());
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), save(edit.get()));
		JSONObject person = last("nimble", "contact");
		assertEquals("person", person.getString("record_type"));
		assertEquals("Anna", person.getString("first name"));
		assertEquals("Berg", person.getString("last name"));
		assertEquals("anna.berg@nordlicht.de", person.getString("email"));
		refusedTokenReachesTheUser(app, "nimblecrm", "nimble", new String[]{"", "revoked"});
	}
}
