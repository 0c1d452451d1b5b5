/*
 * Walks two connection paths of the CRM form. The HubSpot test follows the OAuth page by hand and
 * feeds its redirect to the page's WebViewClient. It then checks that the stub's token maps hold
 * the app's tokens and that deactivating removes the refresh token. The SuiteCRM test connects
 * with the lead module chosen and maps its custom field set. It then checks that the edit screen
 * refuses a save while a mandatory field is empty and afterwards sends the mapped values.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import com.fenvidex.stubs.CrmStub;

import com.fenvidex.stubs.HubspotOauthStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * OAuth connection (HubSpot): activate through the authorisation page, deactivate revokes. Custom
 * fields (SuiteCRM): the field set mapped on the CRM form drives the edit screen's form and the save.
 */
@RunWith(RobolectricTestRunner.class)
public class OauthCustomFieldsTest {
	@Test
	public void hubspotActivatesByOauthAndDeactivateRevokes() throws Exception {
		Context app = Host.start();
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "hubspotcrm").commit();
		// The controller is kept so the same form can be paused and resumed after the sign-in.
		ActivityController<CrmPreferencesActivity> form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup();
		Button btn = form.get().findViewById(R.id.oauthActivateBtn);
		assertEquals(app.getString(R.string.oauth_activate_btn), btn.getText().toString());
		btn.performClick();
		Intent intent = shadowOf(form.get()).getNextStartedActivity();
		// The tpCRM extra tells the sign-in screen which CRM to authorise.
		assertEquals("hubspotcrm", intent.getStringExtra("tpCRM"));
		Activity oauth = Robolectric.buildActivity(OauthWebViewActivity.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		// the page signs in and redirects; Robolectric's WebView loads nothing, so the run follows it
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read and passed to
		// shouldOverrideUrlLoading, whose true result means the app took that URL itself.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
		waitFor(oauth::isFinishing);
		assertEquals(app.getString(R.string.prefs_crm_create_success_msg), ShadowToast.getTextOfLatestToast());

		form.pause().resume();
		assertEquals(app.getString(R.string.oauth_deactivate_btn), btn.getText().toString());
		// The stub maps access tokens to refresh tokens; the app's stored security key is looked
		// up there, so a hit shows the app holds an access token the stub issued.
		String refresh = HubspotOauthStub.accessTokens.get(Crm.getCrmSecurityKey(app));
		assertTrue(HubspotOauthStub.refreshTokens.containsKey(refresh));

		btn.performClick();
		// The label flips at once, while the revocation finishes later, hence the wait for the
		// refresh token to leave the stub.
		assertEquals(app.getString(R.string.oauth_activate_btn), btn.getText().toString());
		waitFor(() -> !HubspotOauthStub.refreshTokens.containsKey(refresh));
		assertFalse(HubspotOauthStub.refreshTokens.containsKey(refresh));
	}

	@Test
	public void suiteCustomFieldSetDrivesTheEditFormAndTheSave() throws Exception {
		Context app = Host.start();
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "suitecrm").commit();
		Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		// The lead module is chosen before connecting; the saved record at the end is checked to
		// be in Leads.
		form.findViewById(R.id.rbLead).performClick();
		CrmConnectTest.typeAccount(form, "/suite", "secret", R.id.SaveBtn);
		waitFor(form::isFinishing);

		// the form of the connected CRM offers the field set; the lead set maps first_name to the
		// card's first name, last_name (mandatory) stays typed on the edit screen
		form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		form.findViewById(R.id.lt_set_custom_field).performClick();
		// The form may first ask a question; its positive button goes on to the field set.
		if (shownDialog() != null)
			shownDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// A copy the lambda can capture, since form is reassigned above and so is not effectively
		// final.
		Activity f = form;
		waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
		CustomFieldSetActivity set = Robolectric.buildActivity(CustomFieldSetActivity.class,
				shadowOf(form).getNextStartedActivity()).setup().get();
		// Rows alternate a label TextView and its Spinner; the i + 1 < count test skips a trailing
		// label that has no spinner.
		LinearLayout rows = set.findViewById(R.id.pickList);
		for (int i = 0; i + 1 < rows.getChildCount(); i += 2) {
			String label = ((android.widget.TextView) rows.getChildAt(i)).getText().toString();
			Spinner sp = (Spinner) rows.getChildAt(i + 1);
			if (label.equals("first name"))
				sp.setSelection(2); // (not used), (typed), First name, ...
			else if (!label.equals("last name *"))
				sp.setSelection(0);
		}
		set.onOkClick(null);
		assertTrue(set.isFinishing());
		// All rows but these two were set to position 0, not used, so the stored lead set holds
		// two fields: first_name and last_name.
		JSONObject stored = new JSONObject(CrmData.getCustomFieldDataField());
		assertEquals(2, stored.getJSONArray("data").getJSONObject(0).getJSONArray("fields").length());

		// the edit screen is the custom-field form; last_name left empty stops the save
		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class, new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD)).setup().get();
		LinearLayout main = edit.findViewById(R.id.MainNameLayout);
		SettingItemView last = null;
		// The quoted key keeps a tag that merely contains last_name inside a longer name from
		// matching.
		for (int i = 0; i < main.getChildCount(); i++)
			if (main.getChildAt(i) instanceof SettingItemView && ((SettingItemView) main.getChildAt(i)).getLayoutTag().contains("\"last_name\""))
				last = (SettingItemView) main.getChildAt(i);
		int held = CrmStub.records("suite").size();
		CrmSaveTest.save(edit);
		// The save is refused with the mandatory-fields message, and the stub holds no new record.
		assertTrue(message(shownDialog()), message(shownDialog()).contains(app.getString(R.string.fill_mandatory_fields_msg)));
		assertEquals(held, CrmStub.records("suite").size());
		shownDialog().dismiss();

		last.setTextEdit("Berg");
		CrmSaveTest.save(edit);
		JSONObject lead = CrmStub.records("suite").get(CrmStub.records("suite").size() - 1);
		assertEquals("Leads", lead.getString("module"));
		// Anna comes from the card through the first-name mapping, and Berg from the typed field.
		assertEquals("Anna", lead.getString("first_name"));
		assertEquals("Berg", lead.getString("last_name"));
	}
}
