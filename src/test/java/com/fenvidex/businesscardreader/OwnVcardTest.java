/*
 * Drives the edit screen's save-then-share path from end to end. A profile row is seeded in the
 * PhoneContacts provider, and a card is saved. The completion dialog's neutral button starts
 * VcardDataActivity for a result. That form fills itself from the profile, clears, refills,
 * searches the Download folder for .vcf files and saves. Its RESULT_OK, handed back to the edit
 * screen, makes the edit screen mail the written vCard to the card's address. The shared helpers
 * app, setText, started and text come from EditScreenTest.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static com.fenvidex.businesscardreader.EditScreenTest.app;
import static com.fenvidex.businesscardreader.EditScreenTest.setText;
import static com.fenvidex.businesscardreader.EditScreenTest.started;
import static com.fenvidex.businesscardreader.EditScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's own vCard, filled from the phone's profile, saved and mailed from the edit screen's Share. */
@RunWith(RobolectricTestRunner.class)
public class OwnVcardTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void shareFillsSavesAndMailsTheOwnVcard() throws Exception {
		// install registers the fake under the contacts authority. The row goes into its "profile"
		// table, which query lists for any URI whose first path segment is "profile".
		PhoneContacts contacts = PhoneContacts.install();
		ContentValues me = new ContentValues();
		me.put("display_name", "Owen Parker");
		me.put("photo_id", 0);
		contacts.rows("profile").add(me);
		PreferenceUtils.setBooleanFlag(app(), app().getString(R.string.prefs_contact_save_to_contacts_key), true);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The edit screen is not opened here. Robolectric only records the intent on main, so the
		// test builds EditBaseCrmActivity from that recorded intent.
		main.ShowEditActivity(EditScreenTest.CARD, MainBaseActivity.RecognitionResultType.TEXT, false, null);
		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class, started(main, EditBaseCrmActivity.class)).setup().get();
		edit.findViewById(R.id.SaveBtn).performClick();
		// Idling runs the save work posted to the main looper, so the completion dialog exists
		// before getLatestAlertDialog reads it.
		shadowOf(getMainLooper()).idle();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(getMainLooper()).idle();
		ShadowActivity.IntentForResult fill = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(VcardDataActivity.class.getName(), fill.intent.getComponent().getClassName());
		// The request code is kept on fill.intent, and receiveResult below reuses that intent, so
		// the edit screen's result handler sees the same code.
		assertEquals(3525, fill.requestCode);

		// nothing saved yet: the name comes from the phone's profile
		Activity vcard = Robolectric.buildActivity(VcardDataActivity.class, fill.intent).setup().get();
		// The profile's single display name is split at the space into the first-name and
		// last-name fields.
		assertEquals("Owen", text(vcard, R.id.FirstName));
		assertEquals("Parker", text(vcard, R.id.LastName));
		vcard.findViewById(R.id.clearBtnVcf).performClick();
		assertEquals("", text(vcard, R.id.FirstName));
		// "From my account" fills it again from the app's account and the profile
		((ViewGroup) vcard.findViewById(R.id.findVcfBtn).getParent()).getChildAt(0).performClick();
		assertEquals("Owen", text(vcard, R.id.FirstName));
		vcard.findViewById(R.id.clearBtnVcf).performClick();

		// one .vcf file on the phone's storage: its path is shown
		File dl = new File(Environment.getExternalStorageDirectory(), "Download");
		// Only external storage's Download folder is seeded. With one match, the path goes
		// straight into filePath and no list is shown.
		dl.mkdirs();
		Files.write(new File(dl, "a.vcf").toPath(), "BEGIN:VCARD".getBytes());
		vcard.findViewById(R.id.findVcfBtn).performClick();
		assertEquals(new File(dl, "a.vcf").getAbsolutePath(), text(vcard, R.id.filePath));
		// two: the user picks among them
		Files.write(new File(dl, "b.VCF").toPath(), "BEGIN:VCARD".getBytes());
		vcard.findViewById(R.id.findVcfBtn).performClick();
		Spinner found = vcard.findViewById(R.id.spinnerFoundFiles);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(2, found.getAdapter().getCount());

		setText(vcard, R.id.FirstName, "Owen");
		setText(vcard, R.id.LastName, "Parker");
		setText(vcard, R.id.Email, "owen@parker.io");
		setText(vcard, R.id.Company, "Parker & Co");
		vcard.findViewById(R.id.saveBtnVcf).performClick();
		// Saving finishes the form with RESULT_OK. That result is what lets the edit screen go on
		// to mail the file.
		assertTrue(vcard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(vcard).getResultCode());

		// back on the edit screen the vCard goes to the card's e-mail through the mail app
		shadowOf(edit).receiveResult(fill.intent, Activity.RESULT_OK, null);
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		// Other activities may be started before the chooser, so the queue is drained until one is
		// found. If none is, chooser becomes null and the loop throws.
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()))
			chooser = shadowOf(edit).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("john.smith@acme.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Owen Parker"));
		String vcf;
		// The EXTRA_STREAM URI is opened through the edit screen's resolver, so the attachment
		// must be readable content and not only a name.
		try (InputStream in = edit.getContentResolver().openInputStream((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM))) {
			vcf = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// These three lines are checked: the full name, the e-mail typed as work, and the
		// organisation.
		assertTrue(vcf, vcf.contains("FN:Owen Parker") && vcf.contains("EMAIL;TYPE=work:owen@parker.io") && vcf.contains("ORG:Parker & Co"));
		assertTrue(edit.isFinishing());
	}
}
