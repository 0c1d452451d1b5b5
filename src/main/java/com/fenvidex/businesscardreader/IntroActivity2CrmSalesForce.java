/*
 * Salesforce version of the CRM intro: it shows the Salesforce text and button, and its button
 * starts the OAuth sign-in instead of the settings screen.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.view.View;

/** Salesforce activation: its button opens the Salesforce sign-in (extra sand_box: the sandbox's). */
public class IntroActivity2CrmSalesForce extends IntroActivity2Crm {

    @Override
    protected void fill() {
        show(String.format(getString(R.string.intro_crm_title), "Salesforce"), getString(R.string.intro_sf_text),
                getString(R.string.oauth_activate_btn));
    }

    @Override
    public void onActionClick(View v) {
        // The sandbox flag is passed on so the sign-in picks the sandbox login host; without the
        // flag it is false.
        startActivity(new Intent(this, OauthWebViewActivity.class).putExtra("tpCRM", "salesforcecrm")
                .putExtra("sand_box", getIntent().getBooleanExtra("sand_box", false)));
        finish();
    }
}
