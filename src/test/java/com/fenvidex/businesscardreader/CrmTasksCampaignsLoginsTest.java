/*
 * Robolectric tests of the extra save options: a reminder task, campaign choice, the OAuth login
 * with token refresh and revoke, and the Workbooks database choice. Each test opens a card through
 * CrmSaveTest.openCard, connects through the form or CrmGroupATest.connect, saves with
 * CrmSaveTest.save and reads what the stubs stored through last(crm, module). The stub classes
 * keep static state (records, sessions, refresh tokens, databases) that later saves and tests see.
 * For that reason the Workbooks test resets its database list in a finally block.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvidex.stubs.CrmStub;
import com.fenvidex.stubs.SalesforceStub;
import com.fenvidex.stubs.Stubs;
import com.fenvidex.stubs.WorkbooksStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static com.fenvidex.businesscardreader.CrmGroupATest.connect;
import static com.fenvidex.businesscardreader.CrmGroupATest.last;
import static com.fenvidex.businesscardreader.CrmSaveTest.openCard;
import static com.fenvidex.businesscardreader.CrmSaveTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The CRMs of group A: the Salesforce reminder task, campaigns, the Salesforce OAuth login, the Workbooks database choice. */
@RunWith(RobolectricTestRunner.class)
public class CrmTasksCampaignsLoginsTest {
	/** The reminder row ticked, "In 1 hour" picked, a comment typed: the new lead gets a Task with that reminder. */
	@Test
	public void salesforceReminderBecomesTaskOfTheNewLead() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "salesforcecrm");
		// This logs in with user name, password and security key typed into the form, so the edit
		// screen shows the lead options, including the reminder row.
		connect(edit, true, R.id.salforceCheckerTV, null, R.id.crmUserName, "demo", R.id.crmPassword, "secret", R.id.crmSecurityKey, "tok");
		EditBaseCrmActivity a = edit.get();
		assertTrue(a.findViewById(R.id.chBoxRemind).isShown());
		a.findViewById(R.id.chBoxRemind).performClick();
		AlertDialog d = shownDialog();
		RadioGroup times = d.findViewById(R.id.rg_acc);
		// The third option (index 2) is the one whose offset is checked below as about one hour.
		times.check(times.getChildAt(2).getId());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Without idling, the listener has not run yet and the chosen time is not on the screen
		// when the comment is typed.
		ShadowLooper.idleMainLooper(); // the dialog's button runs its listener through the main looper
		((EditText) a.findViewById(R.id.etRemindComments)).setText("Send the price list");
		// The clock is read before saving, so the measured offset also includes the save's own
		// duration.
		long before = System.currentTimeMillis();
		save(a);
		assertEquals(a.getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		JSONObject lead = last("salesforce", "lead"), task = last("salesforce", "task");
		// WhoId links the task to the lead created in the same save.
		assertEquals(lead.getString("id"), task.getString("WhoId"));
		assertEquals("Send the price list", task.getString("Description"));
		assertTrue(task.getBoolean("IsReminderSet"));
		java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// ReminderDateTime carries no zone and is parsed as UTC. For example, if before is
		// 10:00:00 UTC and the stored value is 11:00:05, at is 3,605,000 ms. That lies inside the
		// 59 to 61 minute window of 3,540,000 to 3,660,000 ms.
		long at = utc.parse(task.getString("ReminderDateTime")).getTime() - before;
		assertTrue(task.toString(), at > 59 * 60000L && at < 61 * 60000L);
	}

	/** Ticks the campaign row and waits for the CRM's campaigns: one is taken at once, several open the choice. */
	static void pickCampaign(EditBaseCrmActivity a) throws Exception {
		// The current dialog and toast are captured first, so the wait ends only on a change
		// caused by this click.
		AlertDialog before = shownDialog();
		android.widget.Toast toast = ShadowToast.getLatestToast();
		CheckBox box = a.findViewById(R.id.chBoxCampaign);
		assertTrue(((View) box.getParent()).isShown());
		box.performClick();
		// Because && binds tighter than ||, the wait ends on any of three outcomes: a new non-null
		// dialog (several campaigns), a filled campaign text (one taken at once), or a new toast.
		waitFor(() -> shownDialog() != before && shownDialog() != null || ((TextView) a.findViewById(R.id.tvCampaign)).length() > 0
				|| ShadowToast.getLatestToast() != toast);
	}

	/** Salesforce's active campaigns listed on the edit screen; the second one picked; the new lead becomes its member. */
	@Test
	public void salesforceCampaignChosenGetsTheNewLead() throws Exception {
		Context app = Host.start();
		// Two campaigns are seeded, so the app must open the choice dialog instead of taking one
		// at once.
		CrmStub.records("salesforce").add(new JSONObject().put("module", "Campaign").put("id", "701000000000001AAA").put("Name", "Spring Webinar"));
		CrmStub.records("salesforce").add(new JSONObject().put("module", "Campaign").put("id", "701000000000002AAA").put("Name", "Berlin Fair"));
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "salesforcecrm");
		connect(edit, true, R.id.salforceCheckerTV, null, R.id.crmUserName, "demo", R.id.crmPassword, "secret", R.id.crmSecurityKey, "tok");
		EditBaseCrmActivity a = edit.get();
		pickCampaign(a);
		AlertDialog d = shownDialog();
		RadioGroup names = d.findViewById(R.id.rg_acc);
		assertEquals("Berlin Fair", ((RadioButton) names.getChildAt(1)).getText().toString());
		names.check(names.getChildAt(1).getId());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The dialog's button runs its listener through the main looper; idling lets tvCampaign
		// show the pick before it is asserted.
		ShadowLooper.idleMainLooper();
		assertEquals("Berlin Fair", ((TextView) a.findViewById(R.id.tvCampaign)).getText().toString());
		save(a);
		assertEquals(a.getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		// The member record must join the second seeded campaign to the lead created in this save.
		JSONObject member = last("salesforce", "CampaignMember");
		assertEquals("701000000000002AAA", member.getString("CampaignId"));
		assertEquals(last("salesforce", "lead").getString("id"), member.getString("LeadId"));
	}

	/**
	 * Each CRM needs its own login steps, so callers pass them as a lambda that may throw.
	 */
	interface Connect {
		void to(ActivityController<EditBaseCrmActivity> edit) throws Exception;
	}

	/** The card opened for crmType, connected, the CRM's one campaign ticked (taken at once, shown in the row) and the card saved. */
	private static void saveWithCampaign(Context app, String crmType, String campaign, Connect connect) throws Exception {
		ActivityController<EditBaseCrmActivity> edit = openCard(app, crmType);
		connect.to(edit);
		pickCampaign(edit.get());
		// crmType is the assertion message, so a failure names the CRM whose campaign row went
		// wrong.
		assertEquals(crmType, campaign, ((TextView) edit.get().findViewById(R.id.tvCampaign)).getText().toString());
		save(edit.get()); // the fifth save of the app asks for a rating on top of the saved message: the caller checks the record
	}

	/** The campaign row of Sugar-type CRMs, Dynamics, Zoho, Bitrix24 (its lead sources) and Workbooks: listed, taken, sent with the save. */
	@Test
	public void otherCrmsListTheirCampaignsAndSendTheOneTaken() throws Exception {
		// One context serves all five saves, so the app's save count grows across them, as noted
		// in saveWithCampaign.
		Context app = Host.start();
		// Each CRM gets exactly one campaign, so pickCampaign ends with it taken at once and shown
		// in the row.
		CrmStub.records("suite").add(new JSONObject().put("module", "Campaigns").put("id", "c0ffee00-0001").put("name", "Spring Webinar"));
		saveWithCampaign(app, "suitecrm", "Spring Webinar", edit -> CrmSaveTest.saveConnectingFirst(edit, "/suite", true));
		assertEquals("c0ffee00-0001", last("suite", "Leads").getString("campaign_id"));

		CrmStub.records("dynamics").add(new JSONObject().put("module", "Campaign").put("id", "5a1e0000-0002").put("Name", "Berlin Fair"));
		saveWithCampaign(app, "msdynamicscrm", "Berlin Fair", edit -> connect(edit, true, R.id.crmUrl, Stubs.http.base() + "/dynamics",
				R.id.crmUserName, "demo", R.id.crmPassword, "secret"));
		// This CRM receives the campaign as a nested reference object carrying Id, not as a plain
		// field.
		assertEquals("5a1e0000-0002", last("dynamics", "Lead").getJSONObject("CampaignId").getString("Id"));

		CrmStub.records("zoho").add(new JSONObject().put("module", "Campaigns").put("id", "4876876000000300001").put("Campaign_Name", "Newsletter"));
		saveWithCampaign(app, "zohocrm", "Newsletter", edit -> connect(edit, false, R.id.oauthActivateBtn, null));
		assertEquals("4876876000000300001", last("zoho", "Contacts").getJSONArray("Campaigns").getString(0));

		// For Bitrix24 a lead-source status entry takes the place of a campaign; its STATUS_ID is
		// what the lead must carry.
		CrmStub.records("bitrix").add(new JSONObject().put("module", "status").put("ENTITY_ID", "SOURCE").put("STATUS_ID", "TRADE_SHOW").put("NAME", "Trade show"));
		saveWithCampaign(app, "bitrix24", "Trade show", edit -> connect(edit, true, R.id.crmPassword, Stubs.http.base() + "/bitrix/rest/1/k3y9wq2z7x/"));
		assertEquals("TRADE_SHOW", last("bitrix", "lead").getString("SOURCE_ID"));

		CrmStub.records("workbooks").add(new JSONObject().put("module", "campaigns").put("id", 4242).put("name", "Autumn Mailing"));
		saveWithCampaign(app, "workbookscrm", "Autumn Mailing", edit -> connect(edit, true, R.id.crmUserName, "demo@example.com", R.id.crmPassword, "secret"));
		// The campaign id was seeded as the number 4242; getString returns it as "4242" whether
		// the app stored it as a number or as text.
		assertEquals("4242", last("workbooks", "sales_leads").getString("marketing_campaign_id"));
	}

	/**
	 * The form's new Salesforce login (sandbox ticked) through the activation screen and the
	 * sign-in page; the token is stored and the save uses it, an expired one is refreshed; Deactivate
	 * revokes the grant.
	 */
	@Test
	public void salesforceNewLoginSavesWithItsTokenAndDeactivateRevokes() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "salesforcecrm");
		// Save on the unconfigured CRM starts the settings form, which is then driven by hand.
		edit.get().findViewById(R.id.SaveBtn).performClick();
		ActivityController<CrmPreferencesActivity> fc = Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup();
		edit.pause().stop();
		Activity form = fc.get();
		form.findViewById(R.id.rbLead).performClick();
		((CheckBox) form.findViewById(R.id.usedSandBox)).setChecked(true);
		form.findViewById(R.id.oauthActivateBtn).performClick();
		// The form is stopped while the activation and sign-in screens are in front, then resumed
		// once the token is stored.
		fc.pause().stop();
		Activity intro = Robolectric.buildActivity(IntroActivity2CrmSalesForce.class, shadowOf(form).getNextStartedActivity()).setup().get();
		intro.findViewById(R.id.actionBtn).performClick();
		Activity oauth = Robolectric.buildActivity(OauthWebViewActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
		WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.contains("/test.salesforce.com/services/oauth2/authorize"));
		// The authorize URL is requested with redirects off, so the stub's Location header can be
		// read. That header is then handed to the WebView client as if the page had navigated to
		// the callback.
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		c.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
		waitFor(oauth::isFinishing);
		assertEquals(app.getString(R.string.prefs_crm_create_success_msg), ShadowToast.getTextOfLatestToast());
		fc.restart().resume();
		// After a successful login the button offers Deactivate.
		assertEquals(app.getString(R.string.oauth_deactivate_btn), ((TextView) form.findViewById(R.id.oauthActivateBtn)).getText().toString());
		form.findViewById(R.id.SaveBtn).performClick();
		assertTrue(form.isFinishing());
		edit.restart().resume();

		// The stored CRM key is the access token; the stub must hold a live session for it before
		// the save.
		String token = Crm.getCrmKey(app);
		assertTrue(SalesforceStub.sessions.containsKey(token));
		save(edit.get());
		assertEquals(app.getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		assertEquals("Berg", last("salesforce", "lead").getString("LastName"));

		SalesforceStub.sessions.remove(token); // the access token expired: the save gets a new one for the refresh token
		// The count shows that the save after the refresh added exactly one record, and the new
		// stored key must again be a live session.
		int n = CrmStub.records("salesforce").size();
		save(openCard(app, "salesforcecrm").get());
		assertEquals(n + 1, CrmStub.records("salesforce").size());
		assertTrue(SalesforceStub.sessions.containsKey(Crm.getCrmKey(app)));

		// The security key holds a JSON object whose refresh_token is the grant that Deactivate
		// must revoke.
		String refresh = new JSONObject(Crm.getCrmSecurityKey(app)).getString("refresh_token");
		// A fresh settings screen with no intent reads the stored login and offers Deactivate on
		// the same button.
		Activity settings = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
		settings.findViewById(R.id.oauthActivateBtn).performClick();
		// Revoking runs in the background, so the test waits until the stub no longer knows the
		// refresh token.
		waitFor(() -> !SalesforceStub.refreshTokens.containsKey(refresh));
		assertFalse(SalesforceStub.refreshTokens.containsKey(refresh));
		assertEquals("", Crm.getCrmKey(app));
		assertEquals(app.getString(R.string.oauth_activate_btn), ((TextView) settings.findViewById(R.id.oauthActivateBtn)).getText().toString());
	}

	/** Workbooks login of an account with two databases: the user picks the second in the app's list, the save (a contact) goes to that one. */
	@Test
	public void workbooksDatabaseChosenAtLoginIsTheOneSavedTo() throws Exception {
		Context app = Host.start();
		// The stub returns two databases for this account, so the app must ask the user which one
		// to use.
		WorkbooksStub.databases = new JSONArray("[{id: 72, name: 'Sales UK'}, {id: 73, name: 'Sales DE'}]");
		try {
			ActivityController<EditBaseCrmActivity> edit = openCard(app, "workbookscrm");
			edit.get().findViewById(R.id.SaveBtn).performClick();
			Activity form = Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup().get();
			edit.pause().stop();
			form.findViewById(R.id.rbContact).performClick();
			CrmConnectTest.type(form, R.id.crmUserName, "demo@example.com");
			CrmConnectTest.type(form, R.id.crmPassword, "secret");
			form.findViewById(R.id.SaveBtn).performClick();
			// After the login succeeds the app shows the database list; item 1 must be the second
			// entry.
			waitFor(() -> shownDialog() != null);
			assertEquals("Sales DE", shownDialog().getListView().getAdapter().getItem(1));
			shadowOf(shownDialog()).clickOnItem(1);
			waitFor(form::isFinishing);
			assertTrue(form.isFinishing());
			edit.restart().resume();
			save(edit.get());
			// a contact, linked to its company, created there with it
			JSONObject person = last("workbooks", "people");
			// The id 73 belongs to the second database, the one picked.
			assertEquals(73, person.getInt("database_id"));
			// The organisation created in the same save is linked by its id, written as text in
			// employer_link.
			assertEquals("" + last("workbooks", "organisations").getInt("id"), person.getString("employer_link"));
		} finally {
			// The database list is static, so it is cleared for the tests that follow.
			WorkbooksStub.databases = null;
		}
	}
}
