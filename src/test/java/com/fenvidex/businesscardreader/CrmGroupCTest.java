/*
 * Robolectric tests that take a text card through its first save to several CRM stubs and then
 * through a refused login, checking the fields each CRM receives. The helper saveAndRefuse runs
 * the whole flow. Save on an unconfigured CRM opens the settings form, the account is typed there,
 * and control returns to the edit screen for the real save. The last stub record is kept for the
 * caller to check. The stub's stored account for that CRM is then swapped so the next save must
 * fail, and it is put back in a finally block so later tests see the original login.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.widget.EditText;

import com.fenvidex.stubs.CrmStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving to the CRMs of group C: the single-CRM edition, a card opened in the edit screen, Save asks
 * for the connection, the card lands in the CRM replacement; then the account changes on the
 * server and the next save ends in the app's error, the replacement holding nothing more.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmGroupCTest {
	/**
	 * Opens a card of crmType, Save asks for the connection (act: the Act! type picked first, 0 Act! 365, 1 Premium),
	 * the account of crm is typed at /crm; the card is saved and the last record crm holds is returned, after a
	 * changed account on the server made the next save end in the app's error (containing refusal).
	 */
	/** Save, then wait until the progress dialog gave way to the outcome. */
	private static void save(Activity edit) throws Exception {
		CrmSaveTest.save(edit);
		// CrmSaveTest.save returns as soon as any new dialog appears, and that can be the progress
		// dialog itself; this extra wait makes callers read the outcome dialog.
		CrmConnectTest.waitFor(() -> !(shownDialog() instanceof android.app.ProgressDialog));
	}

	private static JSONObject saveAndRefuse(String crmType, String crm, String refusal) throws Exception {
		// An act of -1 fails the act >= 0 test, so CRMs without a type dialog skip that branch.
		return saveAndRefuse(crmType, crm, refusal, -1);
	}

	private static JSONObject saveAndRefuse(String crmType, String crm, String refusal, int act) throws Exception {
		Context app = Host.start();
		// openCard stores crmType under "crm_type_set" in the "Prefs" preferences before building
		// the edit screen, so the screen sees that CRM as the current one.
		ActivityController<EditBaseCrmActivity> edit = CrmSaveTest.openCard(app, crmType);
		edit.get().findViewById(R.id.SaveBtn).performClick();
		// Without this Yes, the flow stops at that question and never reaches the not-configured
		// toast checked below.
		if (crmType.equals("amocrm")) { // asks once whether to create its "BCR Note" field: Yes
			shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertEquals(app.getString(R.string.crm_not_configured), ShadowToast.getTextOfLatestToast());
		// The form is built from the intent the edit screen started, so it opens with whatever
		// extras the app put there.
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup().get();
		// The edit screen is stopped while the form is in front and resumed afterwards, as on a
		// device, so its resume logic reloads the new settings.
		edit.pause().stop();
		// For the Act! entry, the list index act is checked and confirmed before the account
		// fields exist. Act! 365 and Premium also need the security key field filled.
		if (act >= 0) {
			AlertDialog d = shownDialog();
			d.getListView().setItemChecked(act, true);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			CrmConnectTest.type(form, R.id.crmSecurityKey, "BCR");
		}
		form.findViewById(R.id.rbContact).performClick();
		// The path "/" + crm, for example "/amo", routes requests to that CRM's stub. For act 0
		// the password field takes the stub's API link instead of a password.
		CrmConnectTest.typeAccount(form, "/" + crm, act == 0 ? com.fenvidex.stubs.Stubs.http.base() + "/act/secret" : "secret", R.id.SaveBtn); // Act! 365: its API link
		CrmConnectTest.waitFor(form::isFinishing);
		// If the form stays open, the text of any dialog it shows becomes the failure message,
		// which explains the refusal.
		assertTrue(shownDialog() == null ? "" : message(shownDialog()), form.isFinishing());
		edit.restart().resume();
		save(edit.get());
		List<JSONObject> held = CrmStub.records(crm);
		assertTrue(message(shownDialog()), held.size() > 0);
		JSONObject last = held.get(held.size() - 1);
		// The count before the refused save lets the check below prove that the failing save added
		// nothing.
		int n = held.size();
		// The previous value is kept in account0 so that the finally block can put it back even
		// when an assertion inside fails.
		String[] account0 = CrmStub.accounts.put(crm, new String[]{"demo", "changed"});
		try {
			// The stored type is read back instead of reusing crmType. For "actselcrm" the form
			// saved "actcrm" or "actpremcrm", and the second card must open under that type.
			Activity next = CrmSaveTest.openCard(app, Crm.getTypeOfCrm(app)).get();
			save(next);
			String shown = message(shownDialog());
			// The message must begin with the unsaved text and contain the CRM's refusal. For
			// apptivo the refusal is "", which every string contains, so only the prefix is
			// checked.
			assertTrue(shown, shown.startsWith(next.getString(R.string.contact_unsaved_crm)) && shown.contains(refusal));
			assertEquals(n, CrmStub.records(crm).size());
		} finally {
			CrmStub.accounts.put(crm, account0);
		}
		return last;
	}

	@Test
	public void amoCrm() throws Exception {
		// Here the email, phone and job title go into custom_fields, so they are matched as
		// substrings of the array's JSON text rather than by position.
		JSONObject c = saveAndRefuse("amocrm", "amo", "Неверный логин");
		assertEquals("contacts", c.getString("module"));
		assertEquals("Berg Anna", c.getString("name"));
		assertEquals("Nordlicht GmbH", c.getString("company_name"));
		String custom = c.getJSONArray("custom_fields").toString();
		assertTrue(custom, custom.contains("anna.berg@nordlicht.de") && custom.contains("+49 30 1234567") && custom.contains("Sales Manager"));
	}

	@Test
	public void oroCrm() throws Exception {
		JSONObject c = saveAndRefuse("orocrm", "oro", "Authentication failed");
		assertEquals("contacts", c.getString("module"));
		assertEquals("Anna", c.getString("firstName"));
		assertEquals("Berg", c.getString("lastName"));
		assertEquals("Sales Manager", c.getString("jobTitle"));
		assertEquals("anna.berg@nordlicht.de", c.getJSONArray("emails").getJSONObject(0).getString("email"));
		assertEquals("+49 30 1234567", c.getJSONArray("phones").getJSONObject(0).getString("phone"));
	}

	@Test
	public void zurmoCrm() throws Exception {
		JSONObject c = saveAndRefuse("zurmocrm", "zurmo", "Invalid username or password.");
		assertEquals("contacts", c.getString("module"));
		assertEquals("Anna", c.getString("firstName"));
		assertEquals("Berg", c.getString("lastName"));
		assertEquals("Nordlicht GmbH", c.getString("companyName"));
		assertEquals("anna.berg@nordlicht.de", c.getString("primaryEmail.emailAddress"));
		assertEquals("+49 30 1234567", c.getString("officePhone"));

		// a company with '&' and '=' is sent whole
		Activity next = CrmSaveTest.openCard(Host.start(), "zurmocrm").get();
		// The company field is overwritten on a fresh card; the saved companyName must keep both
		// characters and the text after them.
		CrmConnectTest.type(next, R.id.Company, "Berg & Sons = Co");
		save(next);
		List<JSONObject> held = CrmStub.records("zurmo");
		assertEquals("Berg & Sons = Co", held.get(held.size() - 1).getString("companyName"));
	}

	@Test
	public void apptivoCrm() throws Exception {
		JSONObject c = saveAndRefuse("apptivocrm", "apptivo", "");
		assertEquals("contacts", c.getString("module"));
		assertEquals("Anna", c.getString("firstName"));
		assertEquals("Berg", c.getString("lastName"));
		assertEquals("Nordlicht GmbH", c.getString("companyName"));
		assertEquals("anna.berg@nordlicht.de", c.getJSONArray("emailAddresses").getJSONObject(0).getString("emailAddress"));
		assertEquals("+49 30 1234567", c.getJSONArray("phoneNumbers").getJSONObject(0).getString("phoneNumber"));
	}

	@Test
	public void actCrmChosenInTheTypeDialog() throws Exception {
		JSONObject c = saveAndRefuse("actselcrm", "act", "Authorization has been denied", 0);
		// Picking index 0 in the type dialog stores "actcrm" as the CRM type.
		assertEquals("actcrm", Crm.getTypeOfCrm(Host.start()));
		assertEquals("contacts", c.getString("module"));
		assertEquals("Anna", c.getString("firstName"));
		assertEquals("Berg", c.getString("lastName"));
		assertEquals("Nordlicht GmbH", c.getString("company"));
		assertEquals("anna.berg@nordlicht.de", c.getString("emailAddress"));
		assertEquals("+49 30 1234567", c.getString("businessPhone"));
	}

	@Test
	public void actPremiumChosenInTheTypeDialog() throws Exception {
		// The expected refusal is the app's own string resource, not a server text. The record
		// returned here is the note written after the contact.
		JSONObject note = saveAndRefuse("actselcrm", "actprem", org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.smartErrDescrActPrem401), 1);
		assertEquals("actpremcrm", Crm.getTypeOfCrm(Host.start()));
		List<JSONObject> held = CrmStub.records("actprem");
		JSONObject c = held.get(held.size() - 2); // the contact, then the note on it
		assertEquals("notes", note.getString("module"));
		// The note points at the contact saved just before it by carrying that contact's id in its
		// contacts array.
		assertEquals(c.getString("id"), note.getJSONArray("contacts").getJSONObject(0).getString("id"));
		assertEquals("Berg", c.getString("lastName"));
		assertEquals("Sales Manager", c.getString("jobTitle"));
		assertEquals("anna.berg@nordlicht.de", c.getString("emailAddress"));
	}

	@Test
	public void onePageCrm() throws Exception {
		JSONObject c = saveAndRefuse("onepagecrm", "onepage", "Authorization data is invalid");
		assertEquals("Anna", c.getString("first_name"));
		assertEquals("Berg", c.getString("last_name"));
		assertEquals("Nordlicht GmbH", c.getString("company_name"));
		assertEquals("anna.berg@nordlicht.de", c.getJSONArray("emails").getJSONObject(0).getString("value"));
		assertEquals("+49 30 1234567", c.getJSONArray("phones").getJSONObject(0).getString("value"));
	}

	@Test
	public void closeIoCrm() throws Exception {
		// This CRM stores a lead named after the company, with the person nested in its contacts
		// array.
		JSONObject lead = saveAndRefuse("closeiocrm", "closeio", "Authentication failed");
		assertEquals("lead", lead.getString("module"));
		assertEquals("Nordlicht GmbH", lead.getString("name"));
		JSONObject c = lead.getJSONArray("contacts").getJSONObject(0);
		// The name is trimmed before comparing because the full name is joined from its parts.
		assertEquals("Anna Berg", c.getString("name").trim());
		assertEquals("Sales Manager", c.getString("title"));
		assertTrue(c.toString(), c.toString().contains("anna.berg@nordlicht.de") && c.toString().contains("+49 30 1234567"));
	}

	@Test
	public void salesflareCrm() throws Exception {
		JSONObject c = saveAndRefuse("salesflarecrm", "salesflare", "Invalid API key");
		assertEquals("Anna", c.getString("firstname"));
		assertEquals("Berg", c.getString("lastname"));
		assertEquals("anna.berg@nordlicht.de", c.getString("email"));
		assertEquals("Nordlicht GmbH", c.getJSONObject("position").getString("organisation"));
		assertEquals("+49 30 1234567", c.getString("phone_number"));
	}

	@Test
	public void salesforceIqCrm() throws Exception {
		JSONObject c = saveAndRefuse("salesforceiqcrm", "salesforceiq", "Authentication failed");
		String p = c.getJSONObject("properties").toString();
		// Either the full name or the first name on its own is accepted inside properties.
		assertTrue(p, p.contains("Anna Berg") || p.contains("\"Anna\""));
		assertTrue(p, p.contains("anna.berg@nordlicht.de") && p.contains("+49 30 1234567") && p.contains("Nordlicht GmbH"));
	}
}
