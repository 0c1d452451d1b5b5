package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.RadioGroup;

import com.fenvidex.stubs.CrmStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static com.fenvidex.businesscardreader.CrmGroupATest.connect;
import static com.fenvidex.businesscardreader.CrmGroupATest.last;
import static com.fenvidex.businesscardreader.CrmSaveTest.openCard;
import static com.fenvidex.businesscardreader.CrmSaveTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** E9 and C3 for the CRMs of group A: the Salesforce reminder task, campaigns, the Salesforce OAuth login, the Workbooks database choice. */
@RunWith(RobolectricTestRunner.class)
public class CrmGroupA2Test {
	/** The reminder row ticked, "In 1 hour" picked, a comment typed: the new lead gets a Task with that reminder. */
	@Test
	public void salesforceReminderBecomesTaskOfTheNewLead() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = openCard(app, "salesforcecrm");
		connect(edit, true, R.id.salforceCheckerTV, null, R.id.crmUserName, "demo", R.id.crmPassword, "secret", R.id.crmSecurityKey, "tok");
		EditBaseCrmActivity a = edit.get();
		a.findViewById(R.id.chBoxRemind).performClick();
		AlertDialog d = shownDialog();
		RadioGroup times = d.findViewById(R.id.rg_acc);
		times.check(times.getChildAt(2).getId());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper(); // the dialog's button runs its listener through the main looper
		((EditText) a.findViewById(R.id.etRemindComments)).setText("Send the price list");
		long before = System.currentTimeMillis();
		save(a);
		assertEquals(a.getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		JSONObject lead = last("salesforce", "lead"), task = last("salesforce", "task");
		assertEquals(lead.getString("id"), task.getString("WhoId"));
		assertEquals("Send the price list", task.getString("Description"));
		assertTrue(task.getBoolean("IsReminderSet"));
		java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		long at = utc.parse(task.getString("ReminderDateTime")).getTime() - before;
		assertTrue(task.toString(), at > 59 * 60000L && at < 61 * 60000L);
	}

	/** Ticks the campaign row and waits for the CRM's campaigns: one is taken at once, several open the choice. */
	static void pickCampaign(EditBaseCrmActivity a) throws Exception {
		AlertDialog before = shownDialog();
		android.widget.Toast toast = ShadowToast.getLatestToast();
		CheckBox box = a.findViewById(R.id.chBoxCampaign);
		assertTrue(((View) box.getParent()).isShown());
		box.performClick();
		waitFor(() -> shownDialog() != before && shownDialog() != null || ((TextView) a.findViewById(R.id.tvCampaign)).length() > 0
				|| ShadowToast.getLatestToast() != toast);
	}

	/** Salesforce's active campaigns listed on the edit screen; the second one picked; the new lead becomes its member. */
	@Test
	public void salesforceCampaignChosenGetsTheNewLead() throws Exception {
		Context app = Host.start();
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
		ShadowLooper.idleMainLooper();
		assertEquals("Berlin Fair", ((TextView) a.findViewById(R.id.tvCampaign)).getText().toString());
		save(a);
		assertEquals(a.getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		JSONObject member = last("salesforce", "CampaignMember");
		assertEquals("701000000000002AAA", member.getString("CampaignId"));
		assertEquals(last("salesforce", "lead").getString("id"), member.getString("LeadId"));
	}
}
