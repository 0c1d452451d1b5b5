/*
 * Edit screen that sends card data to a CRM. Before sending, it checks that the device is online
 * and that the CRM connection is configured. isValidData runs the parent checks first, then the
 * network check, then the configuration check, and stops at the first failure.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class EditBaseCrmActivity extends EditBaseActivity {
    private static final String LOG_TAG = "EditBaseCrmActivity";

    @Override
    protected boolean sendToCrm() {
        Log.d(LOG_TAG, "sendToCrm");
        if (cardData == null) {
            Log.e(LOG_TAG, "sendToCrm Err cardData == null");
            return false;
        }
        return cardData.sendToCrm(this);
    }

    @Override
    protected boolean isSaveInLocalContacts() {
        return PreferenceUtils.getBooleanFlag(this,
                getString(R.string.prefs_contact_save_to_contacts_key),
                false);
    }

    @Override
    protected boolean isValidData() {

        if (!super.isValidData())
            return false;
        if (!Utils.isOnline(getBaseContext())) {// check network connection
            Utils.ShowInforamtionAlterDialog(EditBaseCrmActivity.this, R.string.warning, R.string.no_internet);
            return false;
        } else {
            Log.hd(LOG_TAG, " data: "+DBManager.testDB("select * from log"));
            // Only the bcr2crm provider is checked here. The check applies when the password is
            // empty, the URL is empty, or the user name is empty while the login field is shown;
            // other providers pass straight through.
            if (Crm.getCrmProvider(this).equalsIgnoreCase("bcr2crm") &&
                    (TextUtils.isEmpty(Crm.getCrmPassword(this))
                            || (TextUtils.isEmpty(Crm.getCrmUserName(this)) &&
                            CrmData.get_crm_show_login_field().equalsIgnoreCase("yes") )
                            || TextUtils.isEmpty(Crm.getCrmUrl(this) ))) {


                // Two cases still pass: salesforcecrm with a key and the new authorization, and
                // then, since && binds tighter than ||, either capsulecrm on its own or an OAuth
                // type with a non-empty security key.
                if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm") &&
                        !TextUtils.isEmpty(Crm.getCrmKey(this)) &&
                        Utils.isSalesForceNewAuthorize(this) ) {
                } else     if (("capsulecrm").equalsIgnoreCase(Crm.getTypeOfCrm(this))
                        || Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this)) && !TextUtils.isEmpty(Crm.getCrmSecurityKey(this))
                ) {
                } else {
                    Toast toast = Toast.makeText(EditBaseCrmActivity.this, getString(R.string.crm_not_configured), Toast.LENGTH_LONG);
                    toast.show();

                    // Otherwise the user is sent to settings: the multi-connection list with the
                    // Prefs extra in multi mode, or else the CRM preferences screen. Sending is
                    // then refused.
                    Intent i = null;
                    if (CrmData.isMultiMode()) {
                        i = new Intent(this, MultiLogActivity.class);
                        i.putExtra("Prefs", true);
                    } else {
                        i = new Intent(this, CrmPreferencesActivity.class);
                    }

                    startActivity(i);
                    return false;
                }
            }
            return true;
        }
    }
}
