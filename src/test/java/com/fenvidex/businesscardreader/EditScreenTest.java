package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The edit screen (EditBaseCrmActivity) as the main screen opens it: fill and edit, save to the
 * phone's contacts and the local sync database, a QR scan, a vCard sent to the app.
 * Native graphics: the card image and the QR photo are really decoded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditScreenTest {
	// what the OCR server answers for a card (stubs/CardRecognizer's "Field: value" text)
	static final String CARD = "Name: John Smith\nFirstName: Smith\nLastName: John\nCompany: Acme Ltd\n"
			+ "Phone: (212) 555-0100\nEmail: john.smith @acme.com\nWeb: acme\nCity: New York\n"
			+ "Text: John Smith\nAcme Ltd\nSales Director\n(212) 555-0100\n";

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void importsFillTheFields() {
		PhoneContacts.install();
		PreferenceUtils.setBooleanFlag(app(), app().getString(R.string.prefs_contact_save_to_contacts_key), true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Object[][] imports = {
				{MainBaseActivity.RecognitionResultType.TEXT, CARD, "Smith", "John", "Acme Ltd", "+1 212-555-0100", "john.smith@acme.com"},
				{MainBaseActivity.RecognitionResultType.XML, "<?xml version=\"1.0\" encoding=\"utf-8\"?><document><businessCard>"
						+ "<field type=\"Name\"><value>Anna Berg</value><fieldComponents><fieldComponent type=\"FirstName\"><value>Anna</value></fieldComponent>"
						+ "<fieldComponent type=\"LastName\"><value>Berg</value></fieldComponent></fieldComponents></field>"
						+ "<field type=\"Company\"><value>Nordic AB</value></field><field type=\"Phone\"><value>+46 8 123 456 78</value></field>"
						+ "<field type=\"Email\"><value>anna@nordic.se</value></field></businessCard></document>",
						"Anna", "Berg", "Nordic AB", "+46 8 123 456 78", "anna@nordic.se"},
				{MainBaseActivity.RecognitionResultType.VCARD, "BEGIN:VCARD\nVERSION:3.0\nN:Lee;Kim;;;\nFN:Kim Lee\nORG:Lee & Co\n"
						+ "TEL;TYPE=WORK:+44 20 7946 0000\nEMAIL;TYPE=WORK:kim@lee.co.uk\nEND:VCARD\n",
						"Kim", "Lee", "Lee & Co", "+44 20 7946 0000", "kim@lee.co.uk"},
				// a vCard 4.0 with no structured name (N) still gives its other fields
				{MainBaseActivity.RecognitionResultType.VCARD, "BEGIN:VCARD\nVERSION:4.0\nFN:Kim Lee\nORG:Lee & Co\n"
						+ "TEL;TYPE=work:+44 20 7946 0000\nEMAIL;TYPE=work:kim@lee.co.uk\nEND:VCARD\n",
						"", "", "Lee & Co", "+44 20 7946 0000", "kim@lee.co.uk"},
				{MainBaseActivity.RecognitionResultType.VCARD, "MECARD:N:Ito,Ken;ORG:Ito KK;TEL:+81312345678;EMAIL:ken@ito.jp;;",
						"Ken", "Ito", "Ito KK", "+81 3-1234-5678", "ken@ito.jp"},
		};
		for (Object[] in : imports) {
			long now = System.currentTimeMillis();
			main.ShowEditActivity((String) in[1], (MainBaseActivity.RecognitionResultType) in[0], false, null);
			Intent i = started(main, EditBaseCrmActivity.class);
			assertTrue(i.hasExtra("CARD_" + in[0]));
			Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class, i).setup().get();
			int[] ids = {R.id.FirstName, R.id.LastName, R.id.Company, R.id.Work, R.id.Email};
			for (int f = 0; f < ids.length; f++)
				assertEquals(in[0] + " " + edit.getResources().getResourceEntryName(ids[f]), in[f + 2], text(edit, ids[f]));
			// saved to the local database, dated now (not 1 January 1970 nor an earlier card's date)
			edit.findViewById(R.id.SaveBtn).performClick();
			shadowOf(getMainLooper()).idle();
			assertTrue(in[0] + " dated", Long.parseLong(db("select date_time from contact order by rowid desc")) >= now);
		}
		// a scanned code that is no card: the screen says so and closes
		main.ShowEditActivity("https://example.com/", MainBaseActivity.RecognitionResultType.VCARD, false, null);
		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class, started(main, EditBaseCrmActivity.class)).setup().get();
		assertEquals(edit.getString(R.string.err_get_vcard_data), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
	}

	@Test
	public void editSwapsFillsRotatesHidesAndCancelsAfterAsking() throws Exception {
		File photo = new File(app().getCacheDir(), "card.jpg");
		Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		try (OutputStream out = new FileOutputStream(photo)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.ShowEditActivity(CARD, MainBaseActivity.RecognitionResultType.TEXT, false, Uri.fromFile(photo));
		ActivityController<EditBaseCrmActivity> ec = Robolectric.buildActivity(EditBaseCrmActivity.class, started(main, EditBaseCrmActivity.class)).setup();
		Activity edit = ec.get();
		// validated as CardData does: the phone in international form (country code setting on, the
		// phone's country US), stray characters dropped from the e-mail, a web address without a host refused
		assertEquals("+1 212-555-0100", text(edit, R.id.Work));
		assertEquals("john.smith@acme.com", text(edit, R.id.Email));
		assertEquals("", text(edit, R.id.Web));
		// phone validation turned off in the settings: back on the screen the number is as recognised
		PreferenceUtils.setBooleanFlag(edit, edit.getString(R.string.prefs_validate_phone_number_key), false);
		ec.pause().stop().restart().start().resume();
		assertEquals("(212) 555-0100", text(edit, R.id.Work));

		// swap the mixed-up names: the first name's list offers the other name fields, then the OCR lines
		List<String> items = dropDown(edit, R.id.FirstNameBtn);
		assertEquals("John", items.get(0));
		assertTrue(items.contains("Sales Director"));
		pick(0);
		assertEquals("John", text(edit, R.id.FirstName));
		assertEquals("Smith", text(edit, R.id.LastName));
		// fill the job title from an OCR line
		items = dropDown(edit, R.id.jobPositionReplBtn);
		pick(items.indexOf("Sales Director"));
		assertEquals("Sales Director", text(edit, R.id.JobPosition));

		// the card image: rotate by 90 degrees, then fold it away
		edit.findViewById(R.id.btnRotate90).performClick();
		Bitmap shown = ((BitmapDrawable) ((TouchImageView) edit.findViewById(R.id.ivImg)).getDrawable()).getBitmap();
		assertEquals(200, shown.getWidth());
		assertEquals(300, shown.getHeight());
		edit.findViewById(R.id.btnHide).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, edit.findViewById(R.id.relLayout).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btnShowPrevCard).getVisibility());

		// cancel asks first, and OK leaves the screen
		edit.findViewById(R.id.CancelBtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(edit.getString(R.string.message_cancel_without_save_msg), shadowOf(ask).getMessage().toString());
		assertFalse(edit.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(edit.isFinishing());
	}

	@Test
	public void saveWritesThePhoneContactAndTheLocalDatabase() {
		PhoneContacts contacts = PhoneContacts.install();
		// the user's settings: save to the phone's contacts
		PreferenceUtils.setBooleanFlag(app(), app().getString(R.string.prefs_contact_save_to_contacts_key), true);
		// the gallery image's path, as RecognitionDone stores it
		Crm.savePrefsByKey(app(), "path_image_uri_fs", "/sdcard/DCIM/card.jpg");
		// a GPS fix the phone has
		LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7128);
		fix.setLongitude(-74.006);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.ShowEditActivity(CARD.replace("john.smith @acme.com", "john.smith@acme"), MainBaseActivity.RecognitionResultType.TEXT, false, null);
		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class, started(main, EditBaseCrmActivity.class)).setup().get();
		setText(edit, R.id.JobPosition, "Sales Director");
		setText(edit, R.id.Skype, "john.smith");
		setText(edit, R.id.Twitter, "www.twitter.com/jsmith");
		edit.findViewById(R.id.SaveBtn).performClick();
		shadowOf(getMainLooper()).idle();

		// the screen tells it is saved; a bad e-mail is refused for sharing the own vCard
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(edit.getString(R.string.msg_dlg_contact_saved), shadowOf(done).getMessage().toString());
		assertEquals(View.GONE, done.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

		// one raw contact, its data rows hold the card
		assertEquals(1, contacts.rows("raw_contacts").size());
		assertEquals("Smith", data(contacts, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).getAsString(CommonDataKinds.StructuredName.GIVEN_NAME));
		assertEquals("John", data(contacts, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).getAsString(CommonDataKinds.StructuredName.FAMILY_NAME));
		assertEquals("Acme Ltd", data(contacts, CommonDataKinds.Organization.CONTENT_ITEM_TYPE).getAsString(CommonDataKinds.Organization.COMPANY));
		assertEquals("+1 212-555-0100", data(contacts, CommonDataKinds.Phone.CONTENT_ITEM_TYPE).getAsString(CommonDataKinds.Phone.NUMBER));
		assertEquals("john.smith@acme", data(contacts, CommonDataKinds.Email.CONTENT_ITEM_TYPE).getAsString(CommonDataKinds.Email.DATA));
		assertEquals("New York", data(contacts, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).getAsString(CommonDataKinds.StructuredPostal.CITY));
		assertNotNull(data(contacts, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE));

		// the local sync database holds the contact and its rows
		assertEquals("Smith John Acme Ltd Sales Director", db("select first_name||' '||last_name||' '||company||' '||job_position from contact"));
		assertEquals("+1 212-555-0100 3", db("select number||' '||type from phone"));
		assertEquals("New York", db("select city from address"));
		assertEquals("john.smith@acme", db("select email from email"));
		assertEquals("john.smith", db("select user_name from messenger"));
		assertEquals("www.twitter.com/jsmith 2", db("select user_name||' '||type from social_network"));
		assertEquals("40.7128 1", db("select latitude||' '||provider from location"));
		assertEquals("/sdcard/DCIM/card.jpg", db("select img from urls"));
		assertNull(db("select url from web"));
	}

	@Test
	public void qrScanOpensTheEditScreen() throws Exception {
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mc.get();
		assertTrue(main.findViewById(R.id.qrScanBtn).isShown());
		main.findViewById(R.id.qrScanBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		while (!ScannerActivity.class.getName().equals(scan.intent.getComponent().getClassName()))
			scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(115, scan.requestCode);
		mc.pause().stop();

		// the scanner takes a photo with the camera app, which writes a QR code into the output file
		Activity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
		ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		String mecard = "MECARD:N:Ito,Ken;ORG:Ito KK;EMAIL:ken@ito.jp;;";
		BitMatrix m = new QRCodeWriter().encode(mecard, BarcodeFormat.QR_CODE, 400, 400);
		Bitmap qr = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 400; x++)
				qr.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
		File out = new File(scanner.getExternalFilesDir(null), "BCR/qr_scan.jpg");
		try (OutputStream os = new FileOutputStream(out)) {
			qr.compress(Bitmap.CompressFormat.JPEG, 95, os);
		}
		shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

		// back on the main screen: the edit screen opens once, with the vCard
		shadowOf(main).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		mc.restart().start().resume();
		Intent edit = started(main, EditBaseCrmActivity.class);
		assertEquals(mecard, edit.getStringExtra("CARD_VCARD"));
		assertNull(started(main, EditBaseCrmActivity.class));
	}

	@Test
	public void vcardSentToTheAppOpensTheEditScreen() {
		String vcard = "BEGIN:VCARD\nVERSION:3.0\nN:Lee;Kim;;;\nFN:Kim Lee\nEND:VCARD\n";
		// the app was started before: the intro is done and the phone's account taken
		app().getSharedPreferences("Prefs", 0).edit().putBoolean("IntroViewShowed", true).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent send = new Intent(app(), MainActivity.class).setType("vcard_send").putExtra("vcard_send", vcard);
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, send).setup();
		Intent edit = started(mc.get(), EditBaseCrmActivity.class);
		assertEquals(vcard, edit.getStringExtra("CARD_VCARD"));
		// back from the edit screen the main screen does not open it again
		mc.pause().stop().restart().start().resume();
		assertNull(started(mc.get(), EditBaseCrmActivity.class));
	}

	static android.app.Application app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	/** The next screen the activity started of the given class (others are skipped), or null. */
	static Intent started(Activity a, Class<?> c) {
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName()))
				return i;
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void setText(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** Taps a field's drop-down button and returns the texts of the popup's rows. */
	static List<String> dropDown(Activity a, int buttonId) {
		a.findViewById(buttonId).performClick();
		ListView lv = popupList();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			items.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text)).getText().toString());
		return items;
	}

	static ListView popupList() {
		PopupWindow p = shadowOf(app()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		return p.getContentView().findViewById(R.id.lv_pop);
	}

	static void pick(int position) {
		ListView lv = popupList();
		lv.performItemClick(null, position, 0);
	}

	static ContentValues data(PhoneContacts contacts, String mimetype) {
		for (ContentValues r : contacts.rows("data"))
			if (mimetype.equals(r.getAsString("mimetype")))
				return r;
		return null;
	}

	/** The first column of the query's first row in the app's local database, or null. */
	static String db(String sql) {
		try (Cursor c = DBManager.getInstance().openDatabase().rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			DBManager.getInstance().closeDatabase();
		}
	}
}
