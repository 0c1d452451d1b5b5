/*
 * Shows a screen that offers credits for sharing on Facebook or Twitter, plus an optional special
 * offer. onCreate applies an icon font from the assets to three icon views and fills the credit
 * message from the stored count. It also shows the special-offer panel when a stored JSON setting
 * is active and its "dt" date is still in the future. On each resume, updateControls reads
 * per-promo-code "used" markers from preferences into usedFB and usedTwitter, and the share
 * handlers check these flags to refuse a repeat share with a toast. The other handlers start a
 * rate action or a prefilled email, and every handler reports a statistic event.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class SocNetworkOfferActivity extends ZeroActivity {
    private static final String TAG = "SocNetworkOfferActivity";
    private boolean usedFB = false;
    private boolean usedTwitter = false;
    private boolean usedSpOffer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_networks_offer);
        Log.d(TAG, "onCreate ");
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        TextView tvICn = (TextView) findViewById(R.id.iconFb);
        tvICn.setTypeface(font);
        tvICn = (TextView) findViewById(R.id.iconGift);
        tvICn.setTypeface(font);
        tvICn = (TextView) findViewById(R.id.iconTwitter);
        tvICn.setTypeface(font);
        // The stored credit count is passed as the only format argument of offerCreditsMsg.
        int cnt = Crm.getIntPrefsByKey(this,"pref_nw_offer_cnt");
        String msg = String.format(getString(R.string.offerCreditsMsg),cnt);
       ((TextView)findViewById(R.id.tvOfferMsg)).setText(msg);
       // If reading or parsing fails (malformed JSON, or a "dt" that does not match yyMMdd), the
       // error is logged and the special-offer panel keeps its layout visibility.
       try {
           String spJson = Crm.getPrefsByKey(this, "spec_offer_set");
           if (!TextUtils.isEmpty(spJson)) {
               JSONObject jo = new JSONObject(spJson);
               String dt = jo.optString("dt");
               if (jo.optBoolean("active",false) && !TextUtils.isEmpty(dt)) {
                   // "dt" is parsed as yyMMdd with the default time zone, which gives midnight at
                   // the start of that day, so the panel shows only while the current time is
                   // before that moment.
                   long tlong = new SimpleDateFormat("yyMMdd").parse(dt).getTime();
                   if (tlong > Calendar.getInstance().getTimeInMillis()) {
                       usedSpOffer = true;
                       findViewById(R.id.special_offer).setVisibility(View.VISIBLE);
                   }
               }
           }
       } catch (Exception e){
           Log.e(TAG,"onCreate; E: "+e.getMessage());
       }

    }

    public void shareTwitterClick(View v){
        // usedTwitter is refreshed in onResume, so after returning from TwitterActivity it
        // reflects whether that screen stored a marker for the current promo code.
        if (usedTwitter) {
            Toast.makeText(this, R.string.offer_used, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, TwitterActivity.class);
        int cnt = Crm.getIntPrefsByKey(this, "pref_nw_offer_cnt");
        intent.putExtra("cred_cnt", cnt);
        // The promo code sent here is the same code that updateControls appends to its marker
        // keys.
        intent.putExtra("promo_id", Crm.getPrefsByKey(this, "pref_nw_offer_c"));

        startActivity(intent);
        Utils.sendStatistic(mTracker, "Social Networks", "Twitter Click", null, 1L);
    }

    public void specialOfferClick(View v){
       Utils.RateApp(this,"");
        Utils.sendStatistic(mTracker, "Special Offer", "Rate Click", null, 1L);
    }

    /**
     * Builds an email from the special-offer body followed by blank lines. If looking up the
     * identity or the account throws, both values may stay empty. A CRM line alone does not set
     * hasInfo, so it is sent only together with an account or an ID.
     */
    public void screenSendClick(View v){
        String acc = "";
        String iddentificationUUID = "";
        try {
            iddentificationUUID = AmazonUtil.getIdentityId(this);
            acc = GoogleHelper.getEmailAccount();
        } catch (Exception e){
            Log.e(TAG,"screenSendClick; E: "+e.getMessage());
        }
        String str = getResources().getString(R.string.log_email_message_identy);
        boolean hasInfo = false;
        if (!TextUtils.isEmpty(acc)) {
            str += "Account for sync credits : " + acc + "\n";
            hasInfo = true;
        }
        if (!TextUtils.isEmpty(iddentificationUUID)) {
            str += "ID : " + iddentificationUUID + "\n";
            hasInfo = true;
        }
        String crmStr = Crm.getTypeCrmFromSet(this);
        if (!TextUtils.isEmpty(crmStr)){
            str += "CRM : " + crmStr + "\n";
        }

        String email_subj = getResources().getString(R.string.email_body_special_offer)+"\n\n\n\n\n";
        // identity details are appended only when an account or an ID is known
        if (hasInfo)
            str = email_subj + str ;
        else
            str = email_subj;

        String to = getString(R.string.about_contact_email);
        String subj = getString(R.string.email_subj_special_offer);
        Log.sendSuggestionsByEmail(this,to,subj, str);
        Utils.sendStatistic(mTracker, "Special Offer", "Send Email", null, 1L);

    }

    public void shareFbClick(View v){
        if (usedFB){
            Toast.makeText(this,R.string.offer_used,Toast.LENGTH_SHORT).show();
            return;
        }

        Intent i = new Intent(this,FacebookActivity.class);
        i.putExtra("post_url",getString(R.string.facebook_post_url));
        i.putExtra("post_img", getString(R.string.facebook_post_img_url));
        i.putExtra("post_title", getString(R.string.app_name));
        i.putExtra("post_descr", getString(R.string.facebook_post_descr));
        startActivity(i);
        Utils.sendStatistic(mTracker, "Social Networks", "Facebook Click", null, 1L);

    }
    /**
     * A share counts as used when "pref_nw_offer_l_F" or "pref_nw_offer_l_T" plus the current
     * promo code holds a non-empty value, so a new promo code uses new keys and clears both flags.
     * If an exception is thrown, the flags keep their earlier values.
     */
    private void updateControls(){
        String code = Crm.getPrefsByKey(this, "pref_nw_offer_c");
        try {
            String valF = Crm.getPrefsByKey(this, "pref_nw_offer_l_F" + code);
            usedFB = !TextUtils.isEmpty(valF);
            String valT = Crm.getPrefsByKey(this, "pref_nw_offer_l_T" + code);
            usedTwitter = !TextUtils.isEmpty(valT);
        } catch (Exception e){

        }

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume ");
        super.onResume();
        // This runs on every resume, so the flags are re-read after a share screen closes.
        updateControls();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
