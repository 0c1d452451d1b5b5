/*
 * Drives the CRM connection screens under Robolectric and provides the waiting, dialog-reading and
 * typing helpers that the other CRM tests import. The tests add, rename, open and delete an entry
 * in the connections list. They type a refused and then an accepted vtiger login and check the
 * login state and the stored fields file. They also save a Sugar account and run the Test
 * connection screen. Background work runs on real threads, so each check polls with waitFor while
 * the main looper is idled between polls.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvidex.stubs.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connections list, the connection form (vtiger; a refused login), the connection test (Sugar). */
@RunWith(RobolectricTestRunner.class)
public class CrmConnectTest {
	/** Idles the main looper until done (background tasks run on real threads), at most 30 s. */
	static void waitFor(BooleanSupplier done) throws Exception {
		// Polls every 50 ms for at most 600 rounds, about 30 s; on timeout it returns without
		// failing, and the caller's next assertion reports the state.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// A last idle runs work posted in the round the condition turned true, before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	/** The dialog on the screen, null if none. */
	static AlertDialog shownDialog() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The latest dialog may already be dismissed; only one still showing counts.
		return d != null && d.isShowing() ? d : null;
	}

	static String message(AlertDialog d) {
		// String.valueOf turns a null message into the text "null" instead of throwing.
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Types the account into the CRM form and presses the button (Test connection or Save). */
	static void typeAccount(Activity form, String path, String password, int button) {
		// The address is Stubs.http.base() followed by path, such as "/vtiger", which decides
		// which CRM answers.
		type(form, R.id.crmUrl, Stubs.http.base() + path);
		type(form, R.id.crmUserName, "demo");
		type(form, R.id.crmPassword, password);
		form.findViewById(button).performClick();
	}

	/** A user types only into the fields the form shows. */
	static void type(Activity form, int field, String text) {
		EditText e = form.findViewById(field);
		// A hidden field gets no text, so one call fits CRMs whose forms show different fields.
		if (e.isShown())
			e.setText(text);
	}

	/** The connections list as Settings -> CRM connections opens it; "add" picks the CRM named crm. */
	static Activity addConnection(String crm) {
		PreferenceActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Uses the intent of the connections preference as Settings holds it, so the path from
		// Settings is tested too.
		return addConnection(prefs.findPreference(prefs.getString(R.string.prefs_crm_connections_key)).getIntent(), crm);
	}

	/** The connections list as the intent opens it; "add" picks the CRM named crm. */
	static Activity addConnection(Intent open, String crm) {
		// Fails if the intent targets any screen other than the connections list.
		assertEquals(MultiLogActivity.class.getName(), open.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(MultiLogActivity.class, open).setup().get();
		list.findViewById(R.id.addCRM).performClick();
		AlertDialog d = shownDialog();
		RadioGroup rg = d.findViewById(R.id.rg_acc);
		// Checks every radio button whose label equals crm; if none matches, the group keeps its
		// selection and the neutral button goes on with it.
		for (int i = 0; i < rg.getChildCount(); i++)
			if (((RadioButton) rg.getChildAt(i)).getText().toString().equals(crm))
				((RadioButton) rg.getChildAt(i)).setChecked(true);
		// The neutral button confirms the choice; idling then runs the list update and the start
		// of the form.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		return list;
	}

	private static View row(Activity list, int id) {
		ListView lv = list.findViewById(R.id.listView);
		// populateItems lays out the adapter's rows so getChildAt can return them; an empty list
		// gives null, which the delete check relies on.
		shadowOf(lv).populateItems();
		return lv.getChildCount() == 0 ? null : lv.getChildAt(0).findViewById(id);
	}

	@Test
	public void connectionsListAddRenameOpenDelete() throws Exception {
		Host.start();
		Activity list = addConnection("vtiger CRM");
		// Adding starts the connection form, with the chosen CRM name in the extra connect_namee.
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(CrmPreferencesActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("vtiger CRM", form.getStringExtra("connect_namee"));
		assertEquals("vtiger CRM", ((TextView) row(list, R.id.crm_name)).getText().toString());

		row(list, R.id.edit_crmname).performClick();
		AlertDialog rename = shownDialog();
		((EditText) shadowOf(rename).getView()).setText("Office vtiger");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Office vtiger", ((TextView) row(list, R.id.crm_name)).getText().toString());

		row(list, R.id.setting_log).performClick();
		// The settings icon starts the form for the renamed entry; the form must show the new name
		// and a title built from the CRM's type.
		Activity settings = Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("Office vtiger", ((EditText) settings.findViewById(R.id.connectName)).getText().toString());
		assertEquals("Connect to vtiger CRM", ((TextView) settings.findViewById(R.id.NameTitle)).getText().toString());

		row(list, R.id.drop_crm).performClick();
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// With the only entry deleted, row finds no child and returns null.
		assertEquals(null, row(list, R.id.crm_name));
	}

	@Test
	public void vtigerFormTestsTheLoginAndFetchesCustomFields() throws Exception {
		Host.start();
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class,
				shadowOf(addConnection("vtiger CRM")).getNextStartedActivity()).setup().get();
		// vtiger's form shows URL, user, password and the lead-or-contact choice, hides the
		// security key and labels the password Access key.
		for (int id : new int[]{R.id.crmUrlLayout, R.id.crmUserNameLayout, R.id.crmPasswordLayout, R.id.selLeadOrContactLayout})
			assertTrue(form.findViewById(id).isShown());
		assertFalse(form.findViewById(R.id.crmSecurityKeyLayout).isShown());
		assertEquals("Access key", ((TextView) form.findViewById(R.id.crmPasswordTitle)).getText().toString());

		typeAccount(form, "/vtiger", "wrong", R.id.TestConnectionBtn);
		waitFor(() -> shownDialog() != null);
		// A refused login shows a dialog that starts with the app's test-error text and carries
		// the CRM's error code, and the CRM stays logged out.
		assertTrue(message(shownDialog()).startsWith(form.getString(R.string.prefs_crm_test_error_msg)));
		assertTrue(message(shownDialog()).contains("INVALID_USER_CREDENTIALS"));
		shownDialog().dismiss();
		assertFalse(CrmData.isLoggedCurrentCrm());

		typeAccount(form, "/vtiger", "secret", R.id.TestConnectionBtn);
		// An accepted login closes the form and shows the success toast; fields.xml in the files
		// directory must name the custom field fetched from the CRM.
		waitFor(form::isFinishing);
		assertEquals(form.getString(R.string.prefs_crm_test_success_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(CrmData.isLoggedCurrentCrm());
		assertTrue(new String(Files.readAllBytes(new File(form.getFilesDir(), "fields.xml").toPath())).contains("\"cf_801\""));
	}

	@Test
	public void testConnectionScreenTestsOcrServersThenTheCrm() throws Exception {
		Context app = Host.start();
		// MainActivity is built and the test waits for Utils.isSocketRequestAccess before the
		// Sugar account is saved.
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "sugarcrm").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> Utils.isSocketRequestAccess(app));
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		typeAccount(form, "/sugar", "secret", R.id.SaveBtn);
		waitFor(form::isFinishing);

		PreferenceActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Activity test = Robolectric.buildActivity(TestConnectActivity.class,
				prefs.findPreference("test_connect").getIntent()).setup().get();
		// The main button starts the run; the log must report Server 1 as OK before the CRM line
		// is OK, matched across line breaks by (?s).
		test.findViewById(R.id.mainBtn).performClick();
		TextView log = test.findViewById(R.id.logTextView);
		waitFor(() -> log.getText().toString().contains("CRM Test Connect"));
		assertTrue(log.getText().toString(), log.getText().toString().matches("(?s).*Server 1 .* - OK .*CRM Test Connect - OK.*"));
	}
}
