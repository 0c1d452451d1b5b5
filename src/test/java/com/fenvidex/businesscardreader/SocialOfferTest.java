package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenvidex.stubs.Stubs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.fenvidex.businesscardreader.CrmConnectTest.message;
import static com.fenvidex.businesscardreader.CrmConnectTest.shownDialog;
import static com.fenvidex.businesscardreader.EditScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The social offer screen: a post shared to Twitter earns its credits on the OCR server once; special offer; suggestion mail. */
@RunWith(RobolectricTestRunner.class)
public class SocialOfferTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void sharedPostEarnsCreditsOnce() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// a card saved into the CRM, then Quit: the app offers the settings' free scans; Share opens the offer screen
		ActivityController<EditBaseCrmActivity> edit = CrmSaveTest.openCard(EditScreenTest.app(), "vtigercrm");
		CrmSaveTest.saveConnectingFirst(edit, "/vtiger", true);
		CrmSaveTest.save(edit.get());
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(String.format(edit.get().getString(R.string.msg_network_offer_post_dlg), 5), message(shownDialog()));
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		ShadowToast.reset();
		ActivityController<SocNetworkOfferActivity> oc = Robolectric.buildActivity(SocNetworkOfferActivity.class,
				started(edit.get(), SocNetworkOfferActivity.class)).setup();
		SocNetworkOfferActivity offer = oc.get();
		// the settings' offer: 5 credits, a special offer until 17 Jan 2027
		assertTrue(((TextView) offer.findViewById(R.id.tvOfferMsg)).getText().toString().contains("5"));
		assertEquals(View.VISIBLE, offer.findViewById(R.id.special_offer).getVisibility());

		((View) offer.findViewById(R.id.iconTwitter).getParent()).performClick();
		Intent tw = started(offer, TwitterActivity.class);
		assertEquals(5, tw.getIntExtra("cred_cnt", 0));
		claim(tw);
		assertEquals(10, balance());

		// back on the offer screen the used offer is refused here; a second claim is refused by the server
		oc.pause().resume();
		((View) offer.findViewById(R.id.iconTwitter).getParent()).performClick();
		assertEquals(offer.getString(R.string.offer_used), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		claim(tw);
		assertEquals(offer.getString(R.string.offer_used), ShadowToast.getTextOfLatestToast());
		assertEquals(10, balance());

		// the special offer rates the app in the store; the suggestion goes by e-mail
		offer.findViewById(R.id.special_offer).performClick();
		assertEquals("market://details?id=" + offer.getPackageName(), shadowOf(offer).getNextStartedActivity().getDataString());
		offer.findViewById(R.id.sendSuggestBtn).performClick();
		Intent mail = shadowOf(offer).getNextStartedActivity();
		if (Intent.ACTION_CHOOSER.equals(mail.getAction()))
			mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(offer.getString(R.string.about_contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Host.ACCOUNT));
	}

	/** The Twitter screen shares its post with the chooser and, back from it, claims the credits. */
	private static void claim(Intent tw) throws Exception {
		Activity twitter = Robolectric.buildActivity(TwitterActivity.class, tw).setup().get();
		twitter.findViewById(R.id.actionBtn).performClick();
		ShadowActivity.IntentForResult share = shadowOf(twitter).getNextStartedActivityForResult();
		Intent post = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, post.getAction());
		assertTrue(post.getStringExtra(Intent.EXTRA_TEXT).contains(twitter.getString(R.string.facebook_post_url)));
		shadowOf(twitter).receiveResult(share.intent, Activity.RESULT_OK, null);
		for (int i = 0; i < 200 && !twitter.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idle();
		}
	}

	private static int balance() {
		return Stubs.ocr.accounts.get(Host.ACCOUNT).balance;
	}
}
