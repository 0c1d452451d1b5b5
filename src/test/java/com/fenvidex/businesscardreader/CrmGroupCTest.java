package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.fenvidex.stubs.CrmStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * E4 for the CRMs of group C: the single-CRM edition, a card opened in the edit screen, Save asks
 * for the connection, the card lands in the CRM replacement; then the account changes on the
 * server and the next save ends in the app's error, the replacement holding nothing more.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmGroupCTest {
	/** Connects crmType at path, saves the card; returns the last record the replacement holds under crm. */
	private static JSONObject saveAndRefuse(String crmType, String crm, String refusal) throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = CrmSaveTest.openCard(app, crmType);
		if (crmType.equals("amocrm")) { // asks once whether to create its "BCR Note" field: Yes
			edit.get().findViewById(R.id.SaveBtn).performClick();
			shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		CrmSaveTest.saveConnectingFirst(edit, "/" + crm, false);
		CrmSaveTest.save(edit.get());
		List<JSONObject> held = CrmStub.records(crm);
		assertTrue(message(shownDialog()), held.size() > 0);
		JSONObject last = held.get(held.size() - 1);
		int n = held.size();
		String[] account0 = CrmStub.accounts.put(crm, new String[]{"demo", "changed"});
		try {
			Activity next = CrmSaveTest.openCard(app, crmType).get();
			CrmSaveTest.save(next);
			String shown = message(shownDialog());
			assertTrue(shown, shown.startsWith(next.getString(R.string.contact_unsaved_crm)) && shown.contains(refusal));
			assertEquals(n, CrmStub.records(crm).size());
		} finally {
			CrmStub.accounts.put(crm, account0);
		}
		return last;
	}

	@Test
	public void amoCrm() throws Exception {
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
}
