/*
 * Runs one card through each CRM of group A: Salesforce, Zoho, Dynamics, Bitrix24, Workbooks and a
 * Google Sheet. Each test opens the card with CrmSaveTest's openCard and presses Save, which opens
 * the CRM form because no account is set up yet. connect fills that form and returns to the card,
 * then CrmSaveTest's save stores the card, and the fields CrmStub recorded are checked. Each test
 * then breaks the credential, through CrmStub.accounts, a token or session table, or the sheet's
 * owner, saves a second card, and checks that the error reaches the user and no record was added.
 * Accounts changed in CrmStub.accounts are put back in finally blocks, so later tests see the
 * original values.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenvidex.stubs.CrmStub;
import com.fenvidex.stubs.DynamicsStub;
import com.fenvidex.stubs.SheetsStub;
import com.fenvidex.stubs.Stubs;
import com.fenvidex.stubs.WorkbooksStub;
import com.fenvidex.stubs.ZohoStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static com.fenvidex.businesscardreader.CrmSaveTest.openCard;
import static com.fenvidex.businesscardreader.CrmSaveTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving to the CRMs of group A: the single-CRM edition, a card opened, the CRM connected from Save, the card saved. */
@RunWith(RobolectricTestRunner.class)
public class CrmGroupATest {
	/** Save on a card of a CRM not set up yet opens the CRM form; fields holds {view id, text} pairs typed there. */
	static void connect(ActivityController<EditBaseCrmActivity> edit, boolean lead, Object... fields) throws Exception {
		// Save must answer with the crm_not_configured toast and start the form; the form's intent
		// is taken from the edit screen's shadow.
		edit.get().findViewById(R.id.SaveBtn).performClick();
		assertEquals(edit.get().getString(R.string.crm_not_configured), ShadowToast.getTextOfLatestToast());
		ActivityController<CrmPreferencesActivity> fc = Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup();
		Activity form = fc.get();
		// The edit screen is paused and stopped while the form covers it, as a real screen would
		// be.
		edit.pause().stop();
		form.findViewById(lead ? R.id.rbLead : R.id.rbContact).performClick();
		// fields is read in pairs: the OAuth button id runs the sign-in, a null text clicks the
		// view, and any other text is typed. For example, salforceCheckerTV, null clicks that
		// view, and crmUserName, "demo" types the user.
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i].equals(R.id.oauthActivateBtn))
				activateOauth(fc);
			else if (fields[i + 1] == null)
				form.findViewById((Integer) fields[i]).performClick();
			else
				CrmConnectTest.type(form, (Integer) fields[i], (String) fields[i + 1]);
		form.findViewById(R.id.SaveBtn).performClick();
		waitFor(form::isFinishing);
		// On failure the message joins the latest toast and any dialog text, so it shows why the
		// form did not finish.
		assertTrue(ShadowToast.getTextOfLatestToast() + " " + (shownDialog() == null ? "" : message(shownDialog())), form.isFinishing());
		// The edit screen comes back to the front only after the form has finished.
		edit.restart().resume();
	}

	/**
	 * The form's Activate opens the CRM's sign-in page; the user signs in there and the page sends
	 * the browser to the app's redirect address with the code.
	 */
	private static void activateOauth(ActivityController<CrmPreferencesActivity> fc) throws Exception {
		Activity form = fc.get();
		// The form's own controller is paused and stopped while the sign-in screen is in front.
		form.findViewById(R.id.oauthActivateBtn).performClick();
		fc.pause().stop();
		Activity oauth = Robolectric.buildActivity(OauthWebViewActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
		WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		// The sign-in address is fetched with redirects off, so the Location header is the
		// redirect address with the code; handing it to the page's WebViewClient does what the
		// browser would.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
		waitFor(oauth::isFinishing);
		// A successful sign-in is marked by the create-success toast.
		assertEquals(form.getString(R.string.prefs_crm_create_success_msg), ShadowToast.getTextOfLatestToast());
		fc.restart().resume();
	}

	/** The last record of the module the CRM holds. */
	static JSONObject last(String crm, String module) {
		// Scanning from the end returns the newest record of the module; if none is found, the
		// error lists everything held.
		List<JSONObject> held = CrmStub.records(crm);
		for (int i = held.size() - 1; i >= 0; i--)
			if (held.get(i).optString("module").equals(module))
				return held.get(i);
		throw new AssertionError(crm + " holds no " + module + ": " + held);
	}

	/** The old Salesforce login (user, password + security token) chosen in the form; a lead; then a refused login. */
	@Test
	public void salesforceHoldsTheCardAsLeadAndRefusedLoginReachesTheUser() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "salesforcecrm");
		// Clicking salforceCheckerTV switches the form to the user, password and security-token
		// login before those fields are typed.
		connect(edit, true, R.id.salforceCheckerTV, null, R.id.crmUserName, "demo", R.id.crmPassword, "secret", R.id.crmSecurityKey, "tok");
		save(edit.get());
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		JSONObject lead = last("salesforce", "lead");
		assertEquals("lead", lead.getString("module"));
		assertEquals("Anna", lead.getString("FirstName"));
		assertEquals("Berg", lead.getString("LastName"));
		assertEquals("Nordlicht GmbH", lead.getString("Company"));
		assertEquals("anna.berg@nordlicht.de", lead.getString("Email"));

		// The record count is kept so the refused save can be shown to add nothing.
		int n = CrmStub.records("salesforce").size();
		// put returns the account as it was before the change; finally puts it back even if an
		// assertion fails.
		String[] account0 = CrmStub.accounts.put("salesforce", new String[]{"demo", "secret", "changed"});
		try {
			Activity next = openCard(app, "salesforcecrm").get();
			save(next);
			String shown = message(shownDialog());
			// The dialog must start with the contact_unsaved_crm text and include the CRM's own
			// error code.
			assertTrue(shown, shown.startsWith(next.getString(R.string.contact_unsaved_crm)) && shown.contains("INVALID_LOGIN"));
			assertEquals(n, CrmStub.records("salesforce").size());
		} finally {
			CrmStub.accounts.put("salesforce", account0);
		}
	}

	/** Salesforce contacts: two cards of "Berg & Sons" are linked to the one account the first created. */
	@Test
	public void salesforceContactsOfOneCompanyShareItsAccount() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "salesforcecrm");
		// The same company is typed on both cards before they are saved.
		CrmConnectTest.type(edit.get(), R.id.Company, "Berg & Sons");
		connect(edit, false, R.id.salforceCheckerTV, null, R.id.crmUserName, "demo", R.id.crmPassword, "secret", R.id.crmSecurityKey, "tok");
		save(edit.get());
		String first = last("salesforce", "contact").getString("accountid");
		Activity next = openCard(app, "salesforcecrm").get();
		CrmConnectTest.type(next, R.id.Company, "Berg & Sons");
		save(next);
		// Both contacts carry the same accountid and only one account record exists, so the second
		// save reused the first account instead of creating one.
		assertEquals(first, last("salesforce", "contact").getString("accountid"));
		int accounts = 0;
		for (JSONObject r : CrmStub.records("salesforce"))
			if (r.optString("module").equals("account")) accounts++;
		assertEquals(1, accounts);
	}

	/** Zoho, connected by OAuth in the form; a contact; then a revoked grant ends in "log in again". */
	@Test
	public void zohoHoldsTheCardAsContactAndRevokedGrantReachesTheUser() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "zohocrm");
		// Zoho's form needs only the OAuth sign-in; the pair's null is never read, because the
		// OAuth id is matched first.
		connect(edit, false, R.id.oauthActivateBtn, null);
		save(edit.get());
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		JSONObject contact = last("zoho", "Contacts"), note = last("zoho", "Notes");
		// The note is linked to the contact through Parent_Id.
		assertEquals(contact.getString("id"), note.getString("Parent_Id"));
		assertEquals("Contacts", contact.getString("module"));
		assertEquals("Anna", contact.getString("First_Name"));
		assertEquals("Berg", contact.getString("Last_Name"));
		assertEquals("anna.berg@nordlicht.de", contact.getString("Email"));
		assertEquals("Sales Manager", contact.getString("Title"));

		int n = CrmStub.records("zoho").size();
		// Clearing the issued tokens means the next save's token is unknown, and the user is asked
		// to log in again.
		ZohoStub.tokens.clear();
		Activity next = openCard(app, "zohocrm").get();
		save(next);
		String shown = message(shownDialog());
		assertTrue(shown, shown.startsWith(next.getString(R.string.contact_unsaved_crm)) && shown.contains(next.getString(R.string.please_relogin)));
		assertEquals(n, CrmStub.records("zoho").size());
	}

	/** Dynamics at the typed organisation address; a lead; then the token expired and the password changed. */
	@Test
	public void dynamicsHoldsTheCardAsLeadAndRefusedLoginReachesTheUser() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "msdynamicscrm");
		// Dynamics takes the organisation address in the URL field, along with the user and
		// password.
		connect(edit, true, R.id.crmUrl, Stubs.http.base() + "/dynamics", R.id.crmUserName, "demo", R.id.crmPassword, "secret");
		save(edit.get());
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		JSONObject lead = last("dynamics", "Lead");
		assertEquals("Anna", lead.getString("FirstName"));
		assertEquals("Berg", lead.getString("LastName"));
		assertEquals("Nordlicht GmbH", lead.getString("CompanyName"));
		assertEquals("anna.berg@nordlicht.de", lead.getString("EMailAddress1"));

		int n = CrmStub.records("dynamics").size();
		// Both the password and the issued tokens change, so the app must log in afresh and meet
		// the refused password, whose invalid_grant code the dialog must show.
		String[] account0 = CrmStub.accounts.put("dynamics", new String[]{"demo", "changed"});
		DynamicsStub.tokens.clear();
		try {
			Activity next = openCard(app, "msdynamicscrm").get();
			save(next);
			String shown = message(shownDialog());
			assertTrue(shown, shown.startsWith(next.getString(R.string.contact_unsaved_crm)) && shown.contains("invalid_grant"));
			assertEquals(n, CrmStub.records("dynamics").size());
		} finally {
			CrmStub.accounts.put("dynamics", account0);
		}
	}

	/** Bitrix24 with its webhook URL typed as the password; a lead; then a webhook the portal no longer knows. */
	@Test
	public void bitrixHoldsTheCardAsLeadAndRefusedWebhookReachesTheUser() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "bitrix24");
		// Bitrix24 takes the whole webhook URL in the password field; no user or address is typed.
		connect(edit, true, R.id.crmPassword, Stubs.http.base() + "/bitrix/rest/1/k3y9wq2z7x/");
		save(edit.get());
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		JSONObject lead = last("bitrix", "lead");
		// The lead's title is the full name, and the email sits in an array of objects holding
		// VALUE.
		assertEquals("Anna Berg", lead.getString("TITLE"));
		assertEquals("Berg", lead.getString("LAST_NAME"));
		assertEquals("Nordlicht GmbH", lead.getString("COMPANY_TITLE"));
		assertEquals("anna.berg@nordlicht.de", lead.getJSONArray("EMAIL").getJSONObject(0).getString("VALUE"));

		int n = CrmStub.records("bitrix").size();
		// The changed account makes the stored webhook unknown; the dialog must contain the app's
		// bitrix_webhook_error text.
		String[] account0 = CrmStub.accounts.put("bitrix", new String[]{"1", "regenerated"});
		try {
			Activity next = openCard(app, "bitrix24").get();
			save(next);
			String shown = message(shownDialog());
			assertTrue(shown, shown.contains(next.getString(R.string.bitrix_webhook_error)));
			assertEquals(n, CrmStub.records("bitrix").size());
		} finally {
			CrmStub.accounts.put("bitrix", account0);
		}
	}

	/** Workbooks (a one-database account); a sales lead with its note; then a refused login after the session ended. */
	@Test
	public void workbooksHoldsTheCardAsSalesLeadAndRefusedLoginReachesTheUser() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "workbookscrm");
		// Workbooks takes an email address as the user name.
		connect(edit, true, R.id.crmUserName, "demo@example.com", R.id.crmPassword, "secret");
		save(edit.get());
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		JSONObject lead = last("workbooks", "sales_leads"), note = last("workbooks", "notes");
		assertEquals("Anna Berg", lead.getString("person_lead_party[name]"));
		assertEquals("Anna", lead.getString("person_lead_party[person_first_name]"));
		assertEquals("Berg", lead.getString("person_lead_party[person_last_name]"));
		assertEquals("anna.berg@nordlicht.de", lead.getString("org_lead_party[main_location][email]"));
		// The note's resource_id is the lead's numeric id as text, so the id is joined to an empty
		// string to compare.
		assertEquals("" + lead.getInt("id"), note.getString("resource_id"));

		int n = CrmStub.records("workbooks").size();
		String[] account0 = CrmStub.accounts.put("workbooks", new String[]{"demo@example.com", "changed"});
		// Clearing the sessions forces the next save to log in again with the now-changed
		// password.
		WorkbooksStub.sessions.clear();
		try {
			Activity next = openCard(app, "workbookscrm").get();
			save(next);
			String shown = message(shownDialog());
			assertTrue(shown, shown.startsWith(next.getString(R.string.contact_unsaved_crm)) && shown.contains("incorrect_credentials"));
			assertEquals(n, CrmStub.records("workbooks").size());
		} finally {
			CrmStub.accounts.put("workbooks", account0);
		}
	}

	/** Google Sheet named by its URL: the card becomes a row of a new BCR tab; then the sheet no longer shared with the account. */
	@Test
	public void googleSheetHoldsTheCardAsRowAndRefusedAccessReachesTheUser() throws Exception {
		Context app = Host.start();
		// The sheet is created for an owner first; the form is given the sheet's full edit URL
		// containing its id.
		String id = SheetsStub.create("owner@gmail.com");
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "googlesheet");
		connect(edit, false, R.id.crmUrl, "https://docs.google.com/spreadsheets/d/" + id + "/edit#gid=0");
		save(edit.get());
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		// The BCR tab holds a header row, then the card's row: column 0 is the first name, 2 the
		// last name and 10 the email.
		List<JSONArray> rows = SheetsStub.rows(id, "BCR");
		assertEquals(2, rows.size());
		assertEquals(app.getString(R.string.FirstName), rows.get(0).getString(0));
		assertEquals("Anna", rows.get(1).getString(0));
		assertEquals("Berg", rows.get(1).getString(2));
		assertEquals("anna.berg@nordlicht.de", rows.get(1).getString(10));

		// Changing the owner takes access away from the account; the error must carry the
		// permission code and its text.
		SheetsStub.owners.put(id, "someone.else@gmail.com");
		Activity next = openCard(app, "googlesheet").get();
		save(next);
		String shown = message(shownDialog());
		assertTrue(shown, shown.contains("PERMISSION_DENIED") && shown.contains("The caller does not have permission"));
		assertEquals(2, rows.size());
	}
}
