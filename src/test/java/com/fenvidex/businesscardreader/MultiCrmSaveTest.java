/*
 * Runs a save in multi mode against two stub connections, one of which is made to refuse its
 * login, and checks the pick list, the failure dialog and where the card ended up. connect adds
 * each connection through the connections list and its form. The refused account is put back in
 * finally because the stub's static account table outlives the test.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.fenvidex.stubs.CrmStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In multi mode Save asks which connections (and the phone) get the card, saves to each and lists the CRMs that refused it. */
@RunWith(RobolectricTestRunner.class)
public class MultiCrmSaveTest {
	/** Adds a connection of that CRM in the connections list and logs it in through its form. */
	static void connect(String crm, String path) throws Exception {
		// The form is built from the intent the connections list started for the new connection.
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class,
				shadowOf(CrmConnectTest.addConnection(crm)).getNextStartedActivity()).setup().get();
		CrmConnectTest.typeAccount(form, path, "secret", R.id.SaveBtn);
		waitFor(form::isFinishing);
	}

	@Test
	public void refusedCrmIsListedAndTheOtherHoldsTheCard() throws Exception {
		Context app = Host.start();
		PhoneContacts contacts = PhoneContacts.install();
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "multicrm").commit();
		PreferenceUtils.setBooleanFlag(app, app.getString(R.string.prefs_pro_ask_list_crm_save_key), true);
		connect("vtiger CRM", "/vtiger");
		connect("SuiteCRM", "/suite");
		// Counting first makes held + 1 and get(held) below point at the one record this save
		// adds.
		int held = CrmStub.records("vtiger").size();
		// A changed password makes the stub refuse SuiteCRM; put returns the old pair so it can be
		// restored.
		String[] account0 = CrmStub.accounts.put("suite", new String[]{"demo", "changed"});
		try {
			Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class, new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD)).setup().get();
			edit.findViewById(R.id.SaveBtn).performClick();
			AlertDialog pick = shownDialog();
			assertEquals(edit.getString(R.string.title_multicrm_list_for_save), String.valueOf(shadowOf(pick).getTitle()));
			// Three rows: the two connections and the phone.
			assertEquals(3, pick.getListView().getCount());
			shadowOf(pick).clickOnItem(2); // the phone, off in the settings, checked too
			pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> shownDialog() != null && shownDialog() != pick);
			AlertDialog d = shownDialog();
			// A notice that something could not be uploaded may come before the result; confirming
			// it leads on to the result dialog.
			if (CrmConnectTest.message(d).contains("could not be uploaded")) {
				d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				waitFor(() -> shownDialog() != null && shownDialog() != d);
			}
			assertTrue(CrmConnectTest.message(shownDialog()), shadowOf(shownDialog()).getView() != null);
			// The result dialog's own view names the refused CRM, and only SuiteCRM is expected
			// there.
			TextView failed = shadowOf(shownDialog()).getView().findViewById(R.id.tvCrmName);
			assertEquals("SuiteCRM", failed.getText().toString());
			List<JSONObject> vtiger = CrmStub.records("vtiger");
			assertEquals(held + 1, vtiger.size());
			assertEquals("Berg", vtiger.get(held).getString("lastname"));
			assertEquals(1, contacts.rows("raw_contacts").size());
			// The last choice is stored as numeric ids framed by commas, such as ",3,7,".
			assertTrue(app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("multi_last_sel", "").matches(",\\d+,\\d+,"));
		} finally {
			CrmStub.accounts.put("suite", account0);
		}
	}
}
