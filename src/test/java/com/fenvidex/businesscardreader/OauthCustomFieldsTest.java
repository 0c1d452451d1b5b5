package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.fenvidex.stubs.OauthStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static com.fenvidex.businesscardreader.CrmConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C2 OAuth connection (Zoho): activate through the authorisation page, deactivate revokes. */
@RunWith(RobolectricTestRunner.class)
public class OauthCustomFieldsTest {
	@Test
	public void zohoActivatesByOauthAndDeactivateRevokes() throws Exception {
		Context app = Host.start();
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("crm_type_set", "zohocrm").commit();
		ActivityController<CrmPreferencesActivity> form = Robolectric.buildActivity(CrmPreferencesActivity.class).setup();
		Button btn = form.get().findViewById(R.id.oauthActivateBtn);
		assertEquals(app.getString(R.string.oauth_activate_btn), btn.getText().toString());
		btn.performClick();
		Intent intent = shadowOf(form.get()).getNextStartedActivity();
		assertEquals("zohocrm", intent.getStringExtra("tpCRM"));
		Activity oauth = Robolectric.buildActivity(OauthWebViewActivity.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		// the page signs in and redirects; Robolectric's WebView loads nothing, so the run follows it
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
		waitFor(oauth::isFinishing);
		assertEquals(app.getString(R.string.prefs_crm_create_success_msg), ShadowToast.getTextOfLatestToast());

		form.pause().resume();
		assertEquals(app.getString(R.string.oauth_deactivate_btn), btn.getText().toString());
		String refresh = OauthStub.accessTokens.get(Crm.getCrmSecurityKey(app));
		assertTrue(OauthStub.refreshTokens.containsKey(refresh));

		btn.performClick();
		assertEquals(app.getString(R.string.oauth_activate_btn), btn.getText().toString());
		waitFor(() -> !OauthStub.refreshTokens.containsKey(refresh));
		assertFalse(OauthStub.refreshTokens.containsKey(refresh));
	}
}
