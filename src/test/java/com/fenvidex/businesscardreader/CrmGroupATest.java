package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.fenvidex.stubs.CrmStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static com.fenvidex.businesscardreader.CrmSaveTest.openCard;
import static com.fenvidex.businesscardreader.CrmSaveTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E4 for the CRMs of group A: the single-CRM edition, a card opened, the CRM connected from Save, the card saved. */
@RunWith(RobolectricTestRunner.class)
public class CrmGroupATest {
	/** Save on a card of a CRM not set up yet opens the CRM form; fields holds {view id, text} pairs typed there. */
	private static void connect(ActivityController<EditBaseCrmActivity> edit, boolean lead, Object... fields) throws Exception {
		edit.get().findViewById(R.id.SaveBtn).performClick();
		assertEquals(edit.get().getString(R.string.crm_not_configured), ShadowToast.getTextOfLatestToast());
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup().get();
		edit.pause().stop();
		form.findViewById(lead ? R.id.rbLead : R.id.rbContact).performClick();
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i + 1] == null)
				form.findViewById((Integer) fields[i]).performClick();
			else
				((EditText) form.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		form.findViewById(R.id.SaveBtn).performClick();
		waitFor(form::isFinishing);
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), form.isFinishing());
		edit.restart().resume();
	}

	private static JSONObject last(String crm, int fromEnd) {
		List<JSONObject> held = CrmStub.records(crm);
		return held.get(held.size() - 1 - fromEnd);
	}

	/** The old Salesforce login (user, password + security token) chosen in the form; a lead; then a refused login. */
	@Test
	public void salesforceHoldsTheCardAsLeadAndRefusedLoginReachesTheUser() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "salesforcecrm");
		connect(edit, true, R.id.salforceCheckerTV, null, R.id.crmUserName, "demo", R.id.crmPassword, "secret", R.id.crmSecurityKey, "tok");
		save(edit.get());
		assertEquals(edit.get().getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		JSONObject lead = last("salesforce", 0);
		assertEquals("lead", lead.getString("module"));
		assertEquals("Anna", lead.getString("FirstName"));
		assertEquals("Berg", lead.getString("LastName"));
		assertEquals("Nordlicht GmbH", lead.getString("Company"));
		assertEquals("anna.berg@nordlicht.de", lead.getString("Email"));

		int n = CrmStub.records("salesforce").size();
		String[] account0 = CrmStub.accounts.put("salesforce", new String[]{"demo", "secret", "changed"});
		try {
			Activity next = openCard(app, "salesforcecrm").get();
			save(next);
			String shown = message(shownDialog());
			assertTrue(shown, shown.startsWith(next.getString(R.string.contact_unsaved_crm)) && shown.contains("INVALID_LOGIN"));
			assertEquals(n, CrmStub.records("salesforce").size());
		} finally {
			CrmStub.accounts.put("salesforce", account0);
		}
	}
}
