/*
 * Checks that opening a recognised card puts location data into the edit screen and that Save
 * carries it into the phone contact. Each test starts a fresh app through Host, which also grants
 * the fine location permission. A GPS fix and an IP lookup result are set up first. The main
 * screen then hands the card text to the edit screen, and waitFor drains the main looper until the
 * background lookups have filled the fields.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.ContentValues;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract.CommonDataKinds;

import com.fenvidex.stubs.GeoStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static com.fenvidex.businesscardreader.EditScreenTest.app;
import static com.fenvidex.businesscardreader.EditScreenTest.started;
import static com.fenvidex.businesscardreader.EditScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The edit screen's location: GPS fix, IP location, geocoded address. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	static final String CARD = "Name: John Smith\nFirstName: Smith\nLastName: John\nCompany: Acme Ltd\n"
			+ "Phone: (212) 555-0100\nEmail: john.smith@acme.com\nText: John Smith\nAcme Ltd\n";

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/** A GPS fix and the phone's network in Berlin: City, Region, Country filled, the address and map link saved in the contact's note. */
	@Test
	public void locationFillsTheAddressAndTheNote() throws Exception {
		PhoneContacts contacts = PhoneContacts.install();
		// With saving to contacts on, Save writes into the fake phone provider that contacts.rows
		// reads at the end.
		PreferenceUtils.setBooleanFlag(app(), app().getString(R.string.prefs_contact_save_to_contacts_key), true);
		PreferenceUtils.setBooleanFlag(app(), app().getString(R.string.prefs_detect_country_key), true);
		// the address the lookup service sees the phone's requests come from (the phone's own address is a private one)
		GeoStub.network("127.0.0.1/32", "Berlin");
		LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The fix and the network lie in different cities, so the asserts tell the two sources
		// apart: City, Region and Country match the network's Berlin, while the note's address and
		// map link match the fix, whose latitude 40.7128 and longitude -74.006 reappear as
		// q=40.7128,-74.006.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7128);
		fix.setLongitude(-74.006);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.ShowEditActivity(CARD, MainBaseActivity.RecognitionResultType.TEXT, false, null);
		// Robolectric does not launch started activities, so the edit screen is built from the
		// intent the main screen started.
		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class, started(main, EditBaseCrmActivity.class)).setup().get();
		waitFor(() -> "Berlin".equals(text(edit, R.id.City)));
		assertEquals("Berlin", text(edit, R.id.Region));
		assertEquals("Germany", text(edit, R.id.Country));
		String note = "Location: City Hall Park, New York, NY 10007, USA, http://maps.google.com/maps?q=40.7128,-74.006";
		waitFor(() -> EditBaseActivity.cardData.getField("Description", 0).contains(note));

		edit.findViewById(R.id.SaveBtn).performClick();
		// Runs the work Save queued on the main thread before the contact rows are read.
		shadowOf(getMainLooper()).idle();
		boolean saved = false;
		for (ContentValues r : contacts.rows("data"))
			saved |= note.equals(r.getAsString(CommonDataKinds.Note.NOTE));
		assertTrue(saved);
	}

	/**
	 * Polls up to 300 times, running queued main-thread work and sleeping 100 ms each round, so
	 * about 30 seconds at most; the final assert fails the test if the effect never held.
	 */
	static void waitFor(BooleanSupplier effect) throws InterruptedException {
		for (int i = 0; i < 300 && !effect.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(effect.getAsBoolean());
	}
}
