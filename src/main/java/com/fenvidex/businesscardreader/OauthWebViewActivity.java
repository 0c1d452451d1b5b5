package com.fenvidex.businesscardreader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Signs the user in to the OAuth CRM of extra tpCRM (Salesforce also with extra sand_box): the
 * CRM's authorisation page redirects to REDIRECT with a code, which is exchanged for the tokens.
 * They are stored with the connection: key and security key the access token (Salesforce: the
 * security key is the whole token answer, with its refresh_token; HubSpot: key the owner id that
 * hubspotCrmLogin finds), password the refresh token (as
 * Crm's refresh reads them), URL the instance_url where the CRM names one.
 */
public class OauthWebViewActivity extends ZeroActivity {
    private static final String TAG = "OauthWebViewActivity";
    static final String REDIRECT = "https://localhost/bcr/oauth";
    /** The app's OAuth client, as CardData's Infusionsoft refresh names it. */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /** {authorisation page, token URL} of a CRM type, null if it has none. */
    static String[] endpoints(String type, boolean sandBox) {
        switch (type) {
            case "salesforcecrm":
                String sf = sandBox ? "https://test.salesforce.com" : "https://login.salesforce.com";
                return new String[]{sf + "/services/oauth2/authorize?response_type=code", sf + "/services/oauth2/token"};
            case "hubspotcrm":
                return new String[]{"https://app.hubspot.com/oauth/authorize?scope=contacts", "https://api.hubapi.com/oauth/v1/token"};
            case "nimblecrm":
                return new String[]{"https://api.nimble.com/oauth/authorize?response_type=code", "https://api.nimble.com/oauth/token"};
            case "infusioncrm":
                return new String[]{"https://accounts.infusionsoft.com/app/oauth/authorize?response_type=code&scope=full", "https://api.infusionsoft.com/token"};
            case "capsulecrm":
                return new String[]{"https://api.capsulecrm.com/oauth/authorise?response_type=code", "https://api.capsulecrm.com/oauth/token"};
            case "zohocrm":
                return new String[]{"https://accounts.zoho.com/oauth/v2/auth?response_type=code&access_type=offline&scope=ZohoCRM.modules.ALL", "https://accounts.zoho.com/oauth/v2/token"};
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String type = getIntent().getStringExtra("tpCRM");
        final boolean sandBox = getIntent().getBooleanExtra("sand_box", false);
        String[] ep = type == null ? null : endpoints(type, sandBox);
        if (ep == null) {
            finish();
            return;
        }
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT))
                    return false;
                final Uri u = Uri.parse(url);
                new Thread(() -> {
                    final boolean ok = exchange(OauthWebViewActivity.this, type, u.getQueryParameter("code"), sandBox);
                    runOnUiThread(() -> done(ok));
                }).start();
                return true;
            }
        });
        setContentView(web);
        web.loadUrl(Hosts.url(ep[0] + "&client_id=" + CLIENT_ID + "&redirect_uri=" + Uri.encode(REDIRECT)));
    }

    private void done(boolean ok) {
        String msg = ok ? getString(R.string.prefs_crm_create_success_msg)
                : ErrorLog.isError() ? ErrorLog.get() : getString(R.string.prefs_crm_create_error_msg);
        ErrorLog.Clear();
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        finish();
    }

    /** Exchanges the code for the tokens and stores them with the current connection; false (ErrorLog set) on failure. */
    static boolean exchange(Context ctx, String type, String code, boolean sandBox) {
        try {
            if (TextUtils.isEmpty(code))
                throw new Exception("no authorisation code");
            RestClient rc = new RestClient(endpoints(type, sandBox)[1]);
            rc.addHeader("Content-Type", "application/x-www-form-urlencoded");
            String[][] params = {{"grant_type", "authorization_code"}, {"code", code}, {"client_id", CLIENT_ID},
                    {"client_secret", CLIENT_SECRET}, {"redirect_uri", REDIRECT}};
            for (String[] p : params)
                rc.addParam(p[0], p[1]);
            rc.execute(RestClient.POST_METHOD);
            if (rc.getResponseCode() != 200) {
                ErrorLog.set(rc.getResponseCode(), rc.getResponse(), "", false, ErrorLog.TypeTask.LOGIN);
                return false;
            }
            JSONObject jo = new JSONObject(rc.getResponse());
            String access = jo.getString("access_token");
            Crm.saveCrmAccountInfo(ctx, jo.optString("instance_url", Crm.getCrmUrl(ctx)), Crm.getCrmUserName(ctx),
                    jo.optString("refresh_token"), access, "salesforcecrm".equals(type) ? jo.toString() : access, true);
            if ("hubspotcrm".equals(type)) // HubSpot's key slot holds the owner id its save sends
                return !TextUtils.isEmpty(Crm.hubspotCrmLogin(ctx, jo.optString("refresh_token"), access, true));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "exchange E: " + e.getMessage());
            ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.LOGIN);
            return false;
        }
    }
}
