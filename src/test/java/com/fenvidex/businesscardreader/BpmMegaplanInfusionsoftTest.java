package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.fenvidex.stubs.CrmStub;
import com.fenvidex.stubs.InfusionsoftStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving to bpm'online, Megaplan, Infusionsoft and the personal type: the single-CRM edition, a card
 * opened in the edit screen, Save asks for the connection, the card lands in the CRM replacement;
 * then the account changes on the server and the next save ends in the app's error.
 */
@RunWith(RobolectricTestRunner.class)
public class BpmMegaplanInfusionsoftTest {
	/** Save, then wait until the save is over (Save enabled again, the progress dialog gone). */
	private static void save(Activity edit) throws Exception {
		CrmSaveTest.save(edit);
		CrmConnectTest.waitFor(() -> edit.findViewById(R.id.SaveBtn).isEnabled() && !(shownDialog() instanceof android.app.ProgressDialog));
	}

	/**
	 * Opens a card of crmType, Save asks for the connection, the account is typed at /crm (as a lead or a contact); the
	 * card is saved and what crm holds then is returned, after a changed account on the server made the next save end
	 * in the app's error (containing refusal) with nothing more held.
	 */
	private static List<JSONObject> saveAndRefuse(String crmType, String crm, boolean lead, String refusal) throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = CrmSaveTest.openCard(app, crmType);
		CrmSaveTest.saveConnectingFirst(edit, "/" + crm, lead);
		return saveAndRefuse(edit.get(), crm, refusal);
	}

	/** Saves the card open in edit and returns what crm holds then, after a changed account made the next save end in the app's error. */
	private static List<JSONObject> saveAndRefuse(Activity edit, String crm, String refusal) throws Exception {
		Context app = edit.getApplicationContext();
		String crmType = Crm.getTypeOfCrm(app);
		save(edit);
		List<JSONObject> held = new ArrayList<>(CrmStub.records(crm));
		assertTrue(message(shownDialog()), held.size() > 0);
		String[] account0 = CrmStub.accounts.get(crm);
		CrmStub.accounts.put(crm, new String[]{account0[0], "changed"});
		try {
			Activity next = CrmSaveTest.openCard(app, crmType).get();
			int before = ShadowDialog.getShownDialogs().size();
			save(next);
			// the error may reach the user with the progress text, when the save fails before that is shown
			String shown = "";
			for (Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size()))
				shown += d instanceof AlertDialog ? message((AlertDialog) d) + "\n" : "";
			assertTrue(shown, message(shownDialog()).startsWith(next.getString(R.string.contact_unsaved_crm)) && shown.contains(refusal));
			assertEquals(held.size(), CrmStub.records(crm).size());
		} finally {
			CrmStub.accounts.put(crm, account0);
		}
		return held;
	}

	@Test
	public void bpmOnlineLeadWithItsAccount() throws Exception {
		List<JSONObject> held = saveAndRefuse("bpmonline", "bpm", true, "Invalid username or password specified.");
		JSONObject lead = held.get(held.size() - 1), account = held.get(held.size() - 2);
		assertEquals("LeadCollection", lead.getString("module"));
		assertEquals("Anna Berg", lead.getString("Contact"));
		assertEquals("Sales Manager", lead.getString("FullJobTitle"));
		assertEquals("anna.berg@nordlicht.de", lead.getString("Email"));
		assertEquals("AccountCollection", account.getString("module"));
		assertEquals("Nordlicht GmbH", account.getString("Name"));
		assertEquals(account.getString("Id"), lead.getString("QualifiedAccountId"));

		// a company with '&': looked up, created and linked as well
		Activity next = CrmSaveTest.openCard(Host.start(), "bpmonline").get();
		CrmConnectTest.type(next, R.id.Company, "Berg & Sons");
		save(next);
		held = CrmStub.records("bpm");
		lead = held.get(held.size() - 1);
		account = held.get(held.size() - 2);
		assertEquals("Berg & Sons", account.getString("Name"));
		assertEquals(account.getString("Id"), lead.getString("QualifiedAccountId"));
	}

	/** bpm'online as a contact: the company goes into the notes (contacts take no account here). */
	@Test
	public void bpmOnlineContact() throws Exception {
		ActivityController<EditBaseCrmActivity> edit = CrmSaveTest.openCard(Host.start(), "bpmonline");
		CrmSaveTest.saveConnectingFirst(edit, "/bpm", false);
		save(edit.get());
		List<JSONObject> held = CrmStub.records("bpm");
		JSONObject c = held.get(held.size() - 1);
		assertEquals("ContactCollection", c.getString("module"));
		assertEquals("Anna", c.getString("GivenName"));
		assertEquals("Berg", c.getString("Surname"));
		assertEquals("Sales Manager", c.getString("JobTitle"));
		assertEquals("anna.berg@nordlicht.de", c.getString("Email"));
		assertTrue(c.getString("Notes"), c.getString("Notes").contains("Company: Nordlicht GmbH"));
	}

	/** Megaplan, the card with its picture: uploaded as a file that the contractor links. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void megaplanContractorWithItsCompanyAndCardImage() throws Exception {
		Context app = Host.start();
		File photo = new File(app.getCacheDir(), "card_megaplan.jpg");
		S3UploadTest.jpeg(photo);
		Crm.savePrefsByKey(app, "image_uri", photo.getPath());
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "megaplancrm").commit();
		ActivityController<EditBaseCrmActivity> edit = Robolectric.buildActivity(EditBaseCrmActivity.class,
				new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD).putExtra("imageUri", Uri.fromFile(photo))).setup();
		CrmSaveTest.saveConnectingFirst(edit, "/megaplan", false);
		List<JSONObject> held = saveAndRefuse(edit.get(), "megaplan", "Wrong login or password");
		JSONObject human = held.get(held.size() - 1), file = held.get(held.size() - 2), company = held.get(held.size() - 3);
		assertEquals("ContractorHuman", human.getString("module"));
		assertEquals("Anna", human.getString("firstName"));
		assertEquals("Berg", human.getString("lastName"));
		assertEquals("Sales Manager", human.getString("position"));
		String info = human.getJSONArray("contactInfo").toString();
		assertTrue(info, info.contains("+49 30 1234567") && info.contains("anna.berg@nordlicht.de"));
		assertEquals("ContractorCompany", company.getString("module"));
		assertEquals("Nordlicht GmbH", company.getString("name"));
		assertEquals(company.getString("id"), human.getJSONObject("company").getString("id"));
		assertEquals(file.getString("id"), human.getJSONArray("attaches").getJSONObject(0).getString("id"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Base64.decode(file.getString("data"), Base64.DEFAULT));
	}

	/**
	 * Infusionsoft is authorised by OAuth from Save; its access token runs out before the save, which refreshes it.
	 * The refreshed tokens keep the connection logged in, and a further card lands.
	 */
	@Test
	public void infusionsoftContactWithItsCompanyAfterATokenRefresh() throws Exception {
		Context app = Host.start();
		ActivityController<EditBaseCrmActivity> edit = CrmSaveTest.openCard(app, "infusioncrm");
		edit.get().findViewById(R.id.SaveBtn).performClick();
		CrmGroupBTest.authorise(Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup().get());
		InfusionsoftStub.expireAccessTokens(); // the save goes through with a refreshed token only
		save(edit.get());
		List<JSONObject> held = new ArrayList<>(CrmStub.records("infusion"));
		assertTrue(CrmData.isLoggedCurrentCrm());
		Activity next = CrmSaveTest.openCard(app, "infusioncrm").get();
		assertEquals(held.size() + 1, saveAndRefuse(next, "infusion", app.getString(R.string.smartErrDescAuthFailure)).size());
		JSONObject contact = held.get(held.size() - 1), company = held.get(held.size() - 2);
		assertEquals("Contact", contact.getString("module"));
		assertEquals("Anna", contact.getString("FirstName"));
		assertEquals("Berg", contact.getString("LastName"));
		assertEquals("Sales Manager", contact.getString("JobTitle"));
		assertEquals("anna.berg@nordlicht.de", contact.getString("Email"));
		assertEquals("+49 30 1234567", contact.getString("Phone1"));
		assertEquals("Company", company.getString("module"));
		assertEquals("Nordlicht GmbH", company.getString("Company"));
		assertEquals(company.getString("Id"), contact.getString("CompanyID"));
	}

	/** The first request of a new Infusionsoft connection fetches the session cookie first; the card is still added once. */
	@Test
	public void infusionsoftAddsACardWithoutCompanyOnce() throws Exception {
		Context app = Host.start();
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "infusioncrm").commit();
		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class,
				new Intent().putExtra("CARD_TEXT", CrmSaveTest.CARD.replace("Company: Nordlicht GmbH\n", ""))).setup().get();
		edit.findViewById(R.id.SaveBtn).performClick();
		CrmGroupBTest.authorise(Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get());
		int n = CrmStub.records("infusion").size();
		save(edit);
		assertEquals(edit.getString(R.string.msg_dlg_lead_saved), message(shownDialog()));
		assertEquals(n + 1, CrmStub.records("infusion").size());
	}

	/** The personal type names no CRM: Save asks for a CRM connection before sendToCrm is reached (its personal branch sends nothing). */
	@Test
	public void personalTypeAsksForACrmConnection() throws Exception {
		Context app = Host.start();
		Activity edit = CrmSaveTest.openCard(app, "personal").get();
		edit.findViewById(R.id.SaveBtn).performClick();
		assertEquals(app.getString(R.string.crm_not_configured), ShadowToast.getTextOfLatestToast());
		assertEquals(CrmPreferencesActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
	}
}
