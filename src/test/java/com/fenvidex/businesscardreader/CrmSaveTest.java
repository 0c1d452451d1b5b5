package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fenvidex.stubs.CrmStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving to vtiger (as a lead, with its custom field) and SuiteCRM (as a contact with its account; a
 * refused login): the single-CRM edition of that CRM, a recognised card opened in the edit screen,
 * Save asks for the connection first, then the card is saved into the CRM replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmSaveTest {
	static final String CARD = "Name: Anna Berg\nFirstName: Anna\nLastName: Berg\nCompany: Nordlicht GmbH\nJob: Sales Manager\n"
			+ "Phone: +49 30 1234567\nEmail: anna.berg@nordlicht.de\nWeb: www.nordlicht.de\n";

	static ActivityController<EditBaseCrmActivity> openCard(Context app, String crmType) {
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", crmType).commit();
		return Robolectric.buildActivity(EditBaseCrmActivity.class, new Intent().putExtra("CARD_TEXT", CARD)).setup();
	}

	/** Save on a card of a CRM not set up yet: the app opens the CRM form, where the account is typed and saved. */
	static void saveConnectingFirst(ActivityController<EditBaseCrmActivity> edit, String path, boolean lead) throws Exception {
		edit.get().findViewById(R.id.SaveBtn).performClick();
		assertEquals(edit.get().getString(R.string.crm_not_configured), ShadowToast.getTextOfLatestToast());
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup().get();
		edit.pause().stop();
		form.findViewById(lead ? R.id.rbLead : R.id.rbContact).performClick();
		CrmConnectTest.typeAccount(form, path, "secret", R.id.SaveBtn);
		waitFor(form::isFinishing);
		edit.restart().resume();
	}

	/** Save, and Yes when the app asks to save without the card's picture (these cards come as text). */
	static void save(Activity edit) throws Exception {
		AlertDialog before = shownDialog();
		edit.findViewById(R.id.SaveBtn).performClick();
		waitFor(() -> shownDialog() != null && shownDialog() != before);
		AlertDialog d = shownDialog();
		if (message(d).contains("could not be uploaded")) {
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> shownDialog() != null && shownDialog() != d);
		}
	}

	@Test
	public void vtigerHoldsTheCardAsLead() throws Exception {
		ActivityController<EditBaseCrmActivity> edit = openCard(Host.start(), "vtigercrm");
		saveConnectingFirst(edit, "/vtiger", true);
		// the custom field fetched from the CRM is on the card now
		EditText metAt = edit.get().findViewById(R.id.CustomFieldsLayout).findViewById(R.id.CustomEdit);
		metAt.setText("Berlin fair");
		save(edit.get());
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		List<JSONObject> held = CrmStub.records("vtiger");
		JSONObject lead = held.get(held.size() - 1);
		assertEquals("Leads", lead.getString("module"));
		assertEquals("Anna", lead.getString("firstname"));
		assertEquals("Berg", lead.getString("lastname"));
		assertEquals("Nordlicht GmbH", lead.getString("company"));
		assertEquals("+49 30 1234567", lead.getString("phone"));
		assertEquals("anna.berg@nordlicht.de", lead.getString("email"));
		assertEquals("Berlin fair", lead.getString("cf_801"));
	}

	@Test
	public void suiteHoldsTheCardAsContactAndRefusedLoginReachesTheUser() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "suitecrm");
		saveConnectingFirst(edit, "/suite", false);
		save(edit.get());
		List<JSONObject> held = CrmStub.records("suite");
		JSONObject contact = held.get(held.size() - 1), account = held.get(held.size() - 2);
		assertEquals("Contacts", contact.getString("module"));
		assertEquals("Anna", contact.getString("first_name"));
		assertEquals("Berg", contact.getString("last_name"));
		assertEquals("Sales Manager", contact.getString("title"));
		assertEquals("anna.berg@nordlicht.de", contact.getString("email1"));
		assertEquals("Accounts", account.getString("module"));
		assertEquals("Nordlicht GmbH", account.getString("name"));
		assertEquals(account.getString("id"), contact.getString("account_id"));

		String[] account0 = CrmStub.accounts.put("suite", new String[]{"demo", "changed"});
		try {
			Activity next = openCard(app, "suitecrm").get();
			save(next);
			String shown = message(shownDialog());
			assertTrue(shown, shown.startsWith(next.getString(R.string.contact_unsaved_crm)) && shown.contains("Invalid Login"));
			assertEquals(held.size(), CrmStub.records("suite").size());
		} finally {
			CrmStub.accounts.put("suite", account0);
		}
	}
}
