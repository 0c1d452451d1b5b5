package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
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
}
