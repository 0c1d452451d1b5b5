/*
 * Lets the user enter, test and store the login settings of the currently selected CRM, adapting
 * one shared form to the CRM type. onCreate shows, hides and relabels fields from CrmData and Crm
 * settings and the CRM type string, then onUpdate fills the fields from stored values. Test and
 * Save check the visible fields with isNotFilledAllFields, then run ConnectCrmTask, which reads
 * the fields on the UI thread and logs in on a background thread; on success it stores the values
 * through onSave() and closes the screen. OAuth CRMs and the new Salesforce authorisation replace
 * the form with an activate/deactivate button that either revokes tokens or opens a sign-in
 * screen, and onResume refreshes that panel when the user comes back. CustomFieldReqTask fetches a
 * CRM's field list and passes it as JSON to CustomFieldSetActivity.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.ui.LoadMultiCRMDlg;
import com.fenvidex.ui.ShowErrorDialog;

import org.json.JSONArray;

public class CrmPreferencesActivity extends ZeroActivity
{
    /**
     * Shown while ConnectCrmTask or CustomFieldReqTask runs and hidden again in their
     * onPostExecute.
     */
    ProgressBar waitProgressBar;
    /**
     * Set by ConnectCrmTask.onPostExecute: true after a successful login, false after a failed
     * one; onSave(View) reads it for the bcr2crm provider.
     */
    private boolean connected=false;
    private final static String LOG_TAG = "CrmPreferencesActivity";
    /**
     * Read once in onCreate; onUpdate and ConnectCrmTask compare it with "data2crm" and "bcr2crm".
     */
    String crmProvider;
    /**
     * Connection name as received in the intent; onDestroy renames the connection only when the
     * edited name differs from it, ignoring case.
     */
    String startConnectName=""; //use in multi-crm mode
    int proConnectId=-1; //use in multi-crm mode
    /**
     * True while the OAuth activate panel replaces the login form, so onResume can restore the
     * classic buttons once the authorisation has gone.
     */
    boolean isOauth=false;
    Typeface face =null;
    /**
     * Handles the ACT! type choice from Crm.showDlgSelectActCrmType: checked position 1 stores
     * "actpremcrm", any other position stores "actcrm". The stored type is corrected in the
     * database and the default current CRM is reset before the form is rebuilt, and the form is
     * rebuilt only for position 1.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {

        public void onClick(DialogInterface dialog, int which)
        {
            ListView lw = ((AlertDialog)dialog).getListView();
            Log.d(LOG_TAG, "onClickListener Checked: "+(lw.getCheckedItemPosition()==0 ? "365" : "premium"));
            if(lw.getCheckedItemPosition() == 1)
                Crm.savePrefsByKey(CrmPreferencesActivity.this, "actcrmtype", "actpremcrm");
            else
                Crm.savePrefsByKey(CrmPreferencesActivity.this, "actcrmtype", "actcrm");
            DBManager.getInstance().correctActCrm(CrmPreferencesActivity.this);
            CrmData.setDfaultCurrentCrm();
            if(lw.getCheckedItemPosition() == 1)
                rebuildActivityForActPremiumCrm();
        }
    };

    /**
     * Sets up the form in a fixed order: layout and icon font, multi-connection title and name,
     * field visibility from CrmData, per-type relabeling, Salesforce and OAuth panels, the custom
     * field button, and finally onUpdate to fill the fields from stored values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crm_accout);
        this.waitProgressBar = (ProgressBar)this.findViewById(R.id.waitProgressBar);

        ((EditText)findViewById(R.id.crmKey)).setEnabled(false);

        face = Typeface.createFromAsset(getAssets(),  "fontawesome-webfont.ttf");

        crmProvider = Crm.getCrmProvider(this);
        // In multi-connection mode the title and password label come from the current CRM, and the
        // name field is shown only when the intent carries the connection extras.
        if(CrmData.isMultiMode())
        {
            TextView tv_CrmName = (TextView)findViewById(R.id.NameTitle);
            String tmpStr = String.format(getString(R.string.intro_crm_title),CrmData.getFullNameCurrentCrm());
            tv_CrmName.setText(tmpStr);

            TextView tv_crmPassword = (TextView)findViewById(R.id.crmPasswordTitle);
            tv_crmPassword.setText(Crm.getPrefsCrmPswTitle(this));

            LinearLayout ll_conName = (LinearLayout)findViewById(R.id.proConnectNameLayout);
            try
            {
                // If the intent has no extras, getExtras() returns null and the next line throws;
                // the catch then hides the name row and startConnectName stays empty.
                Intent intent = getIntent();
                startConnectName = intent.getExtras().getString("connect_namee");
                proConnectId = intent.getExtras().getInt("connect_id");
                ll_conName.setVisibility(View.VISIBLE);
                ((EditText)findViewById(R.id.connectName)).setText(startConnectName);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "onCreate con add E: " + e.getMessage());
                ll_conName.setVisibility(View.GONE);
            }
        }

        ((TextView)findViewById(R.id.tv_cancel)).setTypeface(face);
        ((TextView)findViewById(R.id.tv_save)).setTypeface(face);
        ((TextView)findViewById(R.id.tv_set_custom)).setTypeface(face);

        // Each optional hint row is shown only when CrmData supplies a non-empty text or URL for
        // it.
        if(!TextUtils.isEmpty(CrmData.get_prefs_crm_password_additional_info_url()))
        {
            findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.VISIBLE);
        }
        if(!TextUtils.isEmpty(CrmData.get_prefs_crm_password_add_info()))
        {
            findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.crmPasswordAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_password_add_info());
        }
        if(!TextUtils.isEmpty(CrmData.get_prefs_crm_add_info()))
        {
            findViewById(R.id.crmAdditionalInfoTitle).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.crmAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_add_info());
        }
        // The URL row is hidden unless the setting is "yes" in any letter case;
        // isNotFilledAllFields checks the URL only while this row is visible.
        if(!CrmData.get_crm_custom_url_support().equalsIgnoreCase("yes"))
        {
            findViewById(R.id.crmUrlLayout).setVisibility(View.GONE);
        }

        if("apptivocrm".equalsIgnoreCase(CrmData.get_crm_type()))
        {
            TextView crmUserNameTitle = (TextView)findViewById(R.id.crmUserNameTitle);
            crmUserNameTitle.setText(R.string.access_key);
        }

        if("salesforceiqcrm".equalsIgnoreCase(CrmData.get_crm_type()))
        {
            TextView crmUserNameTitle = (TextView)findViewById(R.id.crmUserNameTitle);
            crmUserNameTitle.setText(R.string.api_secret);
        }

        if(!CrmData.get_crm_show_login_field().equalsIgnoreCase("yes"))
        {
            findViewById(R.id.crmUserNameLayout).setVisibility(View.GONE);
        }

        if(CrmData.get_crm_use_additionla_security_key().equalsIgnoreCase("yes"))
        {
            findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
        }

        // For CRMs that can save either leads or contacts, the stored choice is preselected: a
        // stored lead choice clicks child 0, otherwise child 1, and onSave reads the checked child
        // back by the same index.
        if(CrmData.isMultitypeSaveSupport())
        {
            findViewById(R.id.selLeadOrContactLayout).setVisibility(View.VISIBLE);
            int rbPos = Crm.isLeadNeedSave(this) ? 0 : 1;

            RadioGroup rg = (RadioGroup)findViewById(R.id.rg);
            rg.getChildAt(rbPos).performClick();
        }
        // The inner switch runs only when the type is "actselcrm", so the type dialog opens and
        // its listener then stores the chosen ACT! type.
        if("actselcrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)))
        {
            //Showing dialog, where user should select ACT! CRM type: 365 Cloud or Premium
            switch (Crm.getTypeOfCrm(this))
            {
                case "actselcrm":
                    Crm.showDlgSelectActCrmType(this, onClickListener);
                    break;
                case "actpremcrm":
                    rebuildActivityForActPremiumCrm();
                    break;
            }
        }

        //For PasswordTransformationMethod toggle 'show password' state
        String tmpStr = Utils.trimEndingW(Crm.getPrefsCrmPswTitle(this));
        // The "show password" checkbox label joins the show text with the password title after
        // Utils.trimEndingW; Salesforce replaces it further down.
        String show_show = String.format("%s %s", getString(R.string.show),tmpStr);

        if("salesforcecrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)))
        {
            // The sandbox box is checked when the stored security key holds a non-empty
            // "refresh_token" value.
            String saleForceData = Crm.getCrmSecurityKey(this);
            if(!TextUtils.isEmpty(saleForceData))
            {
                String refresh_token = Utils.getRefreshTokenFromJSON(saleForceData,"refresh_token");
                ((CheckBox)findViewById(R.id.usedSandBox)).setChecked(!TextUtils.isEmpty(refresh_token));
            }
            // A logged-in Salesforce account opens in the mode given by isSalesForceNewAuthorize;
            // without a login the new authorisation is shown.
            if(Utils.isSalesForceLogined(this))
            {
                salesForceControlsControl(Utils.isSalesForceNewAuthorize(this));
            }
            else
            {
                //new authorisation supported like default
                salesForceControlsControl(true);
            }
            Log.d(LOG_TAG, "onCreate logged: "+Utils.isSalesForceLogined(this));


            show_show = String.format("%s %s", getString(R.string.show), getString(R.string.hidden_symb));
        }
        // OAuth CRMs hide the login form and test/clear buttons and show the activate panel
        // instead; isOauth records this for onResume.
        if(Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this)))
        {
            oauthCrmControlsControl();
            Log.d(LOG_TAG, "onCreate logged");
            isOauth = true;
        }
        if("workbookscrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)))
        {
            // Resets the global Workbooks database id to -1 each time this screen opens for
            // Workbooks.
            GlobalVariables.workbooksDBId = -1;

            ((RadioButton) findViewById(R.id.rbLead)).setText(R.string.label_sal_lead);
            ((RadioButton) findViewById(R.id.rbContact)).setText(R.string.label_person);
        }
        if("prosperworkscrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)))
        {
            ((RadioButton) findViewById(R.id.rbContact)).setText(R.string.label_people);
        }

        // Google Sheet uses no password: the row and its hints are hidden and the field is given
        // "x" so it is never empty.
        if("googlesheet".equalsIgnoreCase(Crm.getTypeOfCrm(this)))
        {
            findViewById(R.id.crmPasswordLayout).setVisibility(View.GONE);
            ((EditText)findViewById(R.id.crmPassword)).setText("x");

            findViewById(R.id.showPassworsLayout).setVisibility(View.GONE);

            findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
            findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.GONE);


        }

        TextView tv_loginMsg = (TextView) findViewById(R.id.loginMessage);
        if("hubspotcrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)))
        {
            tv_loginMsg.setVisibility(View.VISIBLE);
            Utils.getConvertToHtmlLink(tv_loginMsg, getString(R.string.hubspot_example_permissions_string));
        }
        else
        {
            tv_loginMsg.setVisibility(View.GONE);
        }

        ((CheckBox)findViewById(R.id.chBoxShowPassword)).setText(show_show);
        // The custom field section appears only for CRMs that allow custom field sets and only
        // when the current CRM is logged in; a missing or empty video URL leaves the video link
        // hidden.
        if(Crm.isCustomFieldSetAllow(Crm.getTypeCrmFromSet(this)) && CrmData.isLoggedCurrentCrm())
        {
            findViewById(R.id.lt_set_custom_field).setVisibility(View.VISIBLE);
            try
            {
                TextView custFiledVideoTV = (TextView)findViewById(R.id.crmCustomFieldVideoUrl);
                String tmpUrl = getString(R.string.prefs_crm_custom_field_video_url);
                if(!TextUtils.isEmpty(tmpUrl))
                {
                    String tmpTextStr = String.format(getString(R.string.prefs_crm_custom_field_video_text),tmpUrl);
                    Utils.getConvertToHtmlLink(custFiledVideoTV, tmpTextStr);
                    custFiledVideoTV.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "onCreate video url show E: "+e.getMessage());
            }
        }

        onUpdate();
    }
    /**
     * Checked shows the password and security key as plain text; unchecked masks the password, and
     * masks the key too except for ACT! Premium, whose key rebuildActivityForActPremiumCrm keeps
     * unmasked.
     */
    public void showPasswordClick(View v)
    {
        Log.d(LOG_TAG, "showPasswordClick ");
        if( ((CheckBox)this.findViewById(R.id.chBoxShowPassword)).isChecked())
        {
            ((EditText)findViewById(R.id.crmPassword)).setTransformationMethod(null);
            ((EditText)findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
        }
        else
        {
            ((EditText)findViewById(R.id.crmPassword)).setTransformationMethod(new PasswordTransformationMethod());
            if(!CrmData.get_crm_type().equalsIgnoreCase("actpremcrm"))
                ((EditText)findViewById(R.id.crmSecurityKey)).setTransformationMethod(new PasswordTransformationMethod());
        }
    }
    //There are CRMs with OAuth, which switched on/off by button (not automatically).
    //this method used to change CRM`s oauth labels
    private void chOauthLabels()
    {
        // Swaps the button text and the title according to Crm.isOauthCRMLogged: logged in gives
        // the deactivate button, otherwise the activate button.
        Log.d(LOG_TAG, "chOauthLabels");
        TextView oauthActivateTitle = (TextView)findViewById(R.id.oauthActivateTitle);
        Button oauthActBtn = (Button)findViewById(R.id.oauthActivateBtn);
        String oauthActivateTitleTxt = "";
        if(Crm.isOauthCRMLogged(this))
        {
            oauthActBtn.setText(R.string.oauth_deactivate_btn);
            oauthActivateTitleTxt+=getString(R.string.oauth_activate_tv);
        }
        else
        {
            oauthActBtn.setText(R.string.oauth_activate_btn);
            oauthActivateTitleTxt+=getString(R.string.oauth_deactivate_tv);
        }
        oauthActivateTitle.setText(oauthActivateTitleTxt);
    }
    /**
     * Replaces the classic form with the OAuth panel. The stored security key decides the action
     * and labels: non-empty means the CRM is active, so a click revokes the token and clears all
     * stored account values; empty means a click opens OauthWebViewActivity for this CRM type, and
     * onResume refreshes the labels on return.
     */
    private void oauthCrmControlsControl()
    {
        Log.d(LOG_TAG, "oauthCrmControlsControl");
        final Context context = this;
        findViewById(R.id.ClearBtn).setVisibility(View.GONE);
        findViewById(R.id.TestConnectionBtn).setVisibility(View.GONE);
        findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);

        findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);
        Button oauthActBtn = (Button)findViewById(R.id.oauthActivateBtn);
        oauthActBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.d(LOG_TAG, "oauthCrmControlsControlClick");
                if(!TextUtils.isEmpty(Crm.getCrmSecurityKey(context)))
                {
                    Crm.oauthCrmRevokeToken(context);//deactivate CRM
                    Crm.saveCrmAccountInfo(context, "", "", "", "", "",true);
                    chOauthLabels();
                }
                else
                {
                    //activate CRM
                    Intent intent = new Intent(context,OauthWebViewActivity.class);
                    intent.putExtra("tpCRM", Crm.getTypeOfCrm(CrmPreferencesActivity.this));
                    startActivity(intent);
                }
            }
        });
        TextView oauthActivateTitle = (TextView)findViewById(R.id.oauthActivateTitle);
        String oauthActivateTitleTxt = "";
        if(TextUtils.isEmpty(Crm.getCrmSecurityKey(this)))
        {
            oauthActBtn.setText(R.string.oauth_activate_btn);
            oauthActivateTitleTxt+=getString(R.string.oauth_deactivate_tv);
        }
        else
        {
            oauthActBtn.setText(R.string.oauth_deactivate_btn);
            oauthActivateTitleTxt+=getString(R.string.oauth_activate_tv);
        }
        oauthActivateTitle.setText(oauthActivateTitleTxt);

    }
    /**
     * Switches Salesforce between the two login modes. The checker view's tag records the mode, 1
     * for new authorisation and 0 for the old login form, and onResume, isNotFilledAllFields and
     * checkerAuthClick read it back. The checker text offers a return to the mode not shown.
     */
    private void salesForceControlsControl(boolean new_authorisation)
    {
        Log.d(LOG_TAG, "salesForceControlsControl");
        String labelReturnTo = getString(R.string.sf_return_to_old_auth);
        TextView ch_auth = (TextView)findViewById(R.id.salforceCheckerTV);
        findViewById(R.id.salforceCheckerLayout).setVisibility(View.VISIBLE);
        if(new_authorisation)
        {
            ch_auth.setTag(1);
            findViewById(R.id.ClearBtn).setVisibility(View.GONE);
            findViewById(R.id.TestConnectionBtn).setVisibility(View.GONE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);

            findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);
            Button oauthActBtn = (Button)findViewById(R.id.oauthActivateBtn);
            TextView oauthActivateTitle = (TextView)findViewById(R.id.oauthActivateTitle);
            String oauthActivateTitleTxt = "";
            // In new-authorisation mode the button and title follow isSalesForceNewAuthorize, and
            // the sandbox box is shown only here because it matters only when signing in through
            // IntroActivity2CrmSalesForce.
            if(Utils.isSalesForceNewAuthorize(this))
            {
                oauthActBtn.setText(R.string.oauth_deactivate_btn);
                oauthActivateTitleTxt+=getString(R.string.oauth_activate_tv);
            }
            else
            {
                oauthActBtn.setText(R.string.oauth_activate_btn);
                oauthActivateTitleTxt+=getString(R.string.oauth_deactivate_tv);
            }
            oauthActivateTitle.setText(oauthActivateTitleTxt);
            findViewById(R.id.usedSandBox).setVisibility(View.VISIBLE);
        }
        else
        {
            ch_auth.setTag(0);
            labelReturnTo = getString(R.string.sf_return_to_new_auth);
            findViewById(R.id.ClearBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.TestConnectionBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.usedSandBox).setVisibility(View.GONE);
        }
        ch_auth.setText(Html.fromHtml(String.format(labelReturnTo)));
    }
    /**
     * Toggles the mode: a tag of 1 passes false and shows the old form; any other tag passes true
     * and shows new authorisation.
     */
    public void checkerAuthClick(View view)
    {
        Log.d(LOG_TAG, "checkerAuthClick: "+view.getTag());
        salesForceControlsControl(view.getTag()!=Integer.valueOf(1));
    }
    @Override
    protected void onResume()
    {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        // When Salesforce is in new-authorisation mode, the labels are refreshed because a sign-in
        // screen may have just finished.
        if("salesforcecrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)))
        {
            Object auth = ((TextView)findViewById(R.id.salforceCheckerTV)).getTag();
            if(auth == Integer.valueOf(1))
                chOauthLabels();
        }

        boolean oauthAuthorize = Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this));
        if(oauthAuthorize)
        {
            chOauthLabels();
            // The sign-in may have stored new tokens: the fields must show them, else Save would connect with the old ones.
            onUpdate();
        }

        //crm oauth has been deactivate
        if(isOauth && !oauthAuthorize)
        {
            isOauth = false;
            findViewById(R.id.ClearBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.TestConnectionBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
        }
    }
    /**
     * In multi-connection mode the connection name is stored when the screen closes, trimmed and
     * only if it differs from the starting name apart from letter case.
     */
    @Override
    protected void onDestroy()
    {
        if(CrmData.isMultiMode())
        {
            String tmpName = ((EditText)findViewById(R.id.connectName)).getText().toString().trim();
            if(!tmpName.equalsIgnoreCase(startConnectName))
            {
                Log.d(LOG_TAG, "onDestroy new conn: "+tmpName);
                DBManager.changeNameConnTableLog(proConnectId,tmpName);
            }

        }
        super.onDestroy();
    }
    //rebuild CRM interface for Premium type of ACT! CRM
    private void rebuildActivityForActPremiumCrm()
    {
        ((TextView)findViewById(R.id.NameTitle)).setText(getString(R.string.intro_crm_title_act_premium));
        // ACT! Premium needs URL, user name and security key, so those rows are shown and the URL
        // field gets focus; onUpdate then refills the fields.
        findViewById(R.id.crmUrlLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.crmUserNameLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.crmPasswordTitle)).setText(R.string.password);
        findViewById(R.id.crmUrl).setFocusableInTouchMode(true);
        findViewById(R.id.crmUrl).requestFocus();
        findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
        ((EditText)findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
        ((TextView)findViewById(R.id.crmPasswordAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_password_add_info());
        onUpdate();
    }
    //If user on CrmPrefActivity and decide auth in SalesForce CRM by link
    public void onSalForceActivatClick(View v)
    {
        // A logged-in Salesforce account is revoked and all stored account values are cleared;
        // otherwise the sign-in screen opens, passing whether the sandbox box is checked.
        Log.d(LOG_TAG, "onSalForceActivatClick");
        if(Utils.isSalesForceLogined(this))
        {
            Crm.salesForceCrmRevokeToken(this);
            Crm.saveCrmAccountInfo(this, "", "", "", "", "",true);
            chOauthLabels();
        }
        else
        {
            Intent intent = new Intent(this,IntroActivity2CrmSalesForce.class);
            intent.putExtra("sand_box",((CheckBox)findViewById(R.id.usedSandBox)).isChecked());
            startActivity(intent);
        }
    }
    /**
     * Capsule builds its password help URL from the entered CRM URL; when that yields an empty
     * result, or for any other CRM, the generic URL from CrmData is opened.
     */
    public void onPasswordAdditionalInfoClick(View v)
    {
        if("capsulecrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)))
        {
            String pswUrl = Utils.getExtraPasswordUrlForCapsuleCrm(this, ((EditText)findViewById(R.id.crmUrl)).getText().toString());
            if(!TextUtils.isEmpty(pswUrl))
            {
                Utils.runUrl(this, pswUrl);
                return;
            }
        }
        Utils.runUrl(this, CrmData.get_prefs_crm_password_additional_info_url());
    }
    /**
     * Copies the stored URL, user name, password and security key into the fields, and the crm key
     * only for the data2crm provider.
     */
    private void onUpdate()
    {
        ((EditText)this.findViewById(R.id.crmUrl)).setText(Crm.getCrmUrl(this));
        ((EditText)this.findViewById(R.id.crmUserName)).setText(Crm.getCrmUserName(this));
        ((EditText)this.findViewById(R.id.crmPassword)).setText(Crm.getCrmPassword(this));
        ((EditText)this.findViewById(R.id.crmSecurityKey)).setText(Crm.getCrmSecurityKey(this));
        if(crmProvider.equalsIgnoreCase("data2crm"))
            ((EditText)this.findViewById(R.id.crmKey)).setText(Crm.getCrmKey(this));

        // For Salesforce the key field shows the refresh token taken from CrmData's debug key
        // JSON, when it has one, instead of the raw stored key.
        if("salesforcecrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)))
        {
            String saleForceData = CrmData.get_crmSecurityKeyDebug();
            String crmKeyReftesh = Utils.getRefreshTokenFromJSON(saleForceData,"refresh_token");
            if(!TextUtils.isEmpty(crmKeyReftesh))
            {
                ((EditText)this.findViewById(R.id.crmSecurityKey)).setText(crmKeyReftesh);
            }
        }
    }
    /**
     * Disables the actions while a background task runs, so a second test or save cannot start
     * before the first ends; both tasks enable them again in onPostExecute.
     */
    private void setButtonsEnable(Boolean state)
    {
        ((View)findViewById(R.id.TestConnectionBtn)).setEnabled(state);
        ((View)findViewById(R.id.SaveBtn)).setEnabled(state);
        ((View)findViewById(R.id.CancelBtn)).setEnabled(state);
        ((View)findViewById(R.id.setCustomBtn)).setEnabled(state);
        ((LinearLayout)findViewById(R.id.lt_clear)).setEnabled(state);
        ((LinearLayout)findViewById(R.id.lt_save)).setEnabled(state);
        ((LinearLayout)findViewById(R.id.lt_set_custom_field)).setEnabled(state);
    }
    /**
     * Returns true when a crm key exists and an entered value differs from the stored one. URL and
     * user name compare ignoring case, the password exactly: "Admin" against a stored "admin"
     * needs no update, but "Secret" against "secret" does. The security key is not compared.
     */
    private boolean isNeedUpdate()
    {
        boolean needUpdate = false;

        if(isNeedCreate())
            /* If needCreate -> not need update */
            return false;

        if(!((EditText)this.findViewById(R.id.crmUrl)).getText().toString().equalsIgnoreCase(Crm.getCrmUrl(this)))
            needUpdate = true;
        else
        if(!((EditText)this.findViewById(R.id.crmUserName)).getText().toString().equalsIgnoreCase(Crm.getCrmUserName(this)))
            needUpdate = true;
        else
        if(!((EditText)this.findViewById(R.id.crmPassword)).getText().toString().equals(Crm.getCrmPassword(this)))
            needUpdate = true;

        return needUpdate;
    }
    private boolean isNeedCreate()
    {
        // No stored crm key means this CRM must be created; isNeedUpdate then returns false, so
        // callers take the create path first.
        return TextUtils.isEmpty(Crm.getCrmKey(this));
    }
    /**
     * Returns true when something is missing or invalid, after showing a toast and usually
     * focusing the field. Checks run in order and stop at the first failure: Salesforce new mode
     * without login, OAuth without a stored key, then the URL, user name, password and security
     * key, each only while its row is visible. retValue stays false, so passing every check
     * returns false.
     */
    private boolean isNotFilledAllFields()
    {
        boolean  retValue = false;
        if("salesforcecrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)))
        {
            if(((Integer)((TextView)findViewById(R.id.salforceCheckerTV)).getTag()) == 1 && !Utils.isSalesForceLogined(this))
            {
                Toast.makeText(this, R.string.toast_sf_savepref_err, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        if(Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this)))
        {
            TextView ch_auth = (TextView)findViewById(R.id.salforceCheckerTV);
            if(TextUtils.isEmpty(Crm.getCrmSecurityKey(this)))
            {
                Toast.makeText(this, R.string.toast_sf_savepref_err, Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        if((findViewById(R.id.crmUrlLayout).getVisibility() == View.VISIBLE))
        {
            String s = ((EditText)this.findViewById(R.id.crmUrl)).getText().toString().trim();
            if(TextUtils.isEmpty(s) || s.equalsIgnoreCase("http://"))
            {
                findViewById(R.id.crmUrl).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),((TextView)findViewById(R.id.crmUrlTitle)).getText().toString()), Toast.LENGTH_LONG).show();
                return true;
            }
            // An invalid URL is passed through Utils.validAndFixURL; an empty result rejects it,
            // any other result replaces the field text.
            if(!Utils.isUrlValid(s))
            {
                s = Utils.validAndFixURL(s);
                if(TextUtils.isEmpty(s))
                {
                    Toast.makeText(this, getResources().getString(R.string.url_invalid), Toast.LENGTH_LONG).show();
                    return true;
                }
                else
                {
                    ((EditText)this.findViewById(R.id.crmUrl)).setText(s);
                }
            }
            // The CRM's default URL is refused, apparently because it does not identify the user's
            // own instance; otherwise the trimmed URL is written back, so " abc " is saved as
            // "abc".
            if(s.equalsIgnoreCase(CrmData.get_crm_default_url()))
            {
                findViewById(R.id.crmUrl).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.error_use_default_url)), Toast.LENGTH_LONG).show();
                return true;
            }

            ((EditText)this.findViewById(R.id.crmUrl)).setText(s);
        }

        if((findViewById(R.id.crmUserNameLayout).getVisibility() == View.VISIBLE) &&
            TextUtils.isEmpty(((EditText)this.findViewById(R.id.crmUserName)).getText().toString()))
        {
            findViewById(R.id.crmUserName).requestFocus();
            Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),((TextView)findViewById(R.id.crmUserNameTitle)).getText().toString()), Toast.LENGTH_LONG).show();
            return true;
        }

        if((findViewById(R.id.crmPasswordLayout).getVisibility() == View.VISIBLE) &&
            TextUtils.isEmpty(((EditText)this.findViewById(R.id.crmPassword)).getText().toString()))
        {
            findViewById(R.id.crmPassword).requestFocus();
            Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),((TextView)findViewById(R.id.crmPasswordTitle)).getText().toString()), Toast.LENGTH_LONG).show();
            return true;
        }



        if((findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.VISIBLE) &&
            TextUtils.isEmpty(((EditText)this.findViewById(R.id.crmSecurityKey)).getText().toString()))
        {
            findViewById(R.id.crmSecurityKey).requestFocus();
            Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),((TextView)findViewById(R.id.crmSecurityKeyTitle)).getText().toString()), Toast.LENGTH_LONG).show();
            return true;
        }

        return retValue;
    }
    /**
     * Logs in with the entered values on a background thread. resultCode stays -1 unless a login
     * returns a key (0); an exception sets 100. Either way onPostExecute treats any value except 0
     * as failure.
     */
    class ConnectCrmTask extends AsyncTask<Void, Void, Void>
    {
          private String crmUrl;
          private String crmUserName;
          private String crmPassword;
          private String crmSecurityKey;
          private String crmKey;
          private int crmVersion;
          private String crmType;

          private long resultCode = -1l;

          private Context context;
          private int messagaeId;
          /**
           * messageId picks the toast and dialog texts: 1 gives the test texts, any other value
           * the create texts.
           */
          ConnectCrmTask(Context context, int dialogCode, int messageId)
          {
              this.context = context;
              this.messagaeId = messageId;
          }

          @Override
          protected void onPreExecute()
          {
              super.onPreExecute();
              // The field values are copied here on the UI thread because doInBackground runs off
              // that thread and must not read views.
              crmUrl= ((EditText)CrmPreferencesActivity.this.findViewById(R.id.crmUrl)).getText().toString();
              crmUserName= ((EditText)CrmPreferencesActivity.this.findViewById(R.id.crmUserName)).getText().toString();
              crmPassword= ((EditText)CrmPreferencesActivity.this.findViewById(R.id.crmPassword)).getText().toString();
              crmSecurityKey= ((EditText)CrmPreferencesActivity.this.findViewById(R.id.crmSecurityKey)).getText().toString();
              crmKey= ((EditText)CrmPreferencesActivity.this.findViewById(R.id.crmKey)).getText().toString();
              // The login version is fixed at 40.
              crmVersion = 40;
              crmType = Crm.getTypeOfCrm(this.context);
              waitProgressBar.setVisibility(View.VISIBLE);
              setButtonsEnable(false);
          }

          @Override
          protected Void doInBackground(Void... arg0)
          {
              try
              {
                  // A login is attempted only for the bcr2crm provider; with any other provider
                  // resultCode stays -1 and the task reports failure.
                  if("bcr2crm".equalsIgnoreCase(crmProvider))
                  {
                      crmKey = Crm.crmLogin(this.context,crmType , crmUserName, crmPassword, crmUrl,crmSecurityKey,crmVersion,true);
                      if(!TextUtils.isEmpty(crmKey))
                          resultCode = 0l;
                  }
              }
              catch (Exception e)
              {
                  Log.e(LOG_TAG,"ConnectCrmTask doInBackground E1: "+e.getMessage());
                  if("bcr2crm".equalsIgnoreCase(crmProvider))
                      resultCode = 100l;
              }
              // Custom fields are fetched only after a successful login and only when the CRM
              // reports support for them; the entered values are stored first, and a failure here
              // is only logged and does not change resultCode.
              try
              {
                  //Get CRM`s custom fields when CRM support them.
                  if("yes".equalsIgnoreCase(Crm.isCrmSupportCustomFields(this.context)))
                  {
                      if(resultCode == 0l)
                      {
                          CardData cardData = new CardData();
                          Crm.saveCrmAccountInfo(this.context, this.crmUrl, this.crmUserName, this.crmPassword, "", this.crmSecurityKey, false);
                          cardData.getCustomFieldsFromCrm(this.context);
                      }
                  }
              }
              catch (Exception e)
              {
                  Log.e(LOG_TAG,"ConnectCrmTask E2: "+e.getMessage());
              }

              return null;
          }

          @Override
          protected void onPostExecute(Void result)
          {
             super.onPostExecute(result);
             waitProgressBar.setVisibility(View.GONE);
             setButtonsEnable(true);

            // On success the values are stored through onSave(), a message is shown and the screen
            // closes.
            if (resultCode == 0l)
            {
                connected = true;
                onSave();
                ShowSuccessMessage( this.messagaeId);
                finish();
            }
            else
            {
                connected = false;
                // For Workbooks a failed login with stored data longer than one character opens
                // the database selection dialog instead of the error dialog; if that dialog
                // throws, the normal error handling follows.
                if("workbookscrm".equalsIgnoreCase(Crm.getTypeOfCrm(this.context)))
                {
                    String crmData = Crm.getCrmSecurityKey(this.context);
                    if(!TextUtils.isEmpty(crmData) && crmData.length() > 1)
                    {
                        try
                        {

                            Button proButton = (Button)findViewById(R.id.TestConnectionBtn);
                            Utils.workbooksSelectDBAlterDlg(CrmPreferencesActivity.this,crmData, proButton);
                            return;
                        }
                        catch (Exception e)
                        {
                            Log.e(LOG_TAG,"onPostExecute Workbooks E1: "+e.getMessage());
                        }
                    }
                }

                // A Freshsales 401 error opens the multi-CRM dialog; every other failure shows the
                // error dialog with the texts chosen by messageId.
                if ("freshsalescrm".equalsIgnoreCase(Crm.getTypeOfCrm(this.context)) && ErrorLog.isError() && ErrorLog.error_code == 401)
                {
                    new LoadMultiCRMDlg(CrmPreferencesActivity.this,
                            "", getString(R.string.fresh_sales_load_multi)).run();
                }
                else
                {
                    ShowErrorMessage( this.messagaeId);
                }
            }
          }
    }

    /**
     * With lead/contact support the user first picks which set to edit; otherwise the request
     * starts at once with index 0.
     */
    public void onCustomFieldsSet(View view)
    {
        if(CrmData.isMultitypeSaveSupport())
        {
            //Select Lead or Contact Settings for Custom field set
            dlgSelectLeadOrContactSettingCustomField();
        }
        else
            new CustomFieldReqTask(this,Crm.getTypeOfCrm(this), 0).execute();
    }
    /**
     * Builds the choice list from the labels of the form's lead/contact radio buttons, so it shows
     * the same names, including the Workbooks and ProsperWorks relabels. The dialog cannot be
     * cancelled and has only an OK button, which starts the request with the picked index, 0 if
     * untouched.
     */
    private void dlgSelectLeadOrContactSettingCustomField()
    {
        Log.d(LOG_TAG,  "dlgSelectLeadOrContactSettingCustomField");
        AlertDialog.Builder adb = null;
        final int[] idx={0};// контейнер-одиночка для идишника обьекта в списке объектов
        try
        {
            adb = new AlertDialog.Builder(this);
            adb.setCancelable(false);
            RadioGroup rg = (RadioGroup) findViewById(R.id.rg);

            String[] lc_names = new String[rg.getChildCount()];
            for (int i = 0; i < rg.getChildCount(); i++)
                lc_names[i] = ((RadioButton) rg.getChildAt(i)).getText().toString();

            adb.setTitle(R.string.label_custom_field_set);
            adb.setSingleChoiceItems(lc_names, 0, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    ListView lw = ((AlertDialog)dialog).getListView();
                    idx[0] = lw.getCheckedItemPosition();
                }
            });

            adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    new CustomFieldReqTask(CrmPreferencesActivity.this,Crm.getTypeOfCrm(CrmPreferencesActivity.this),idx[0]).execute();
                }
            });

            adb.show();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "dlgSelectLeadOrContactSettingCustomField E: "+e.getMessage());
        }
    }

    /**
     * The keyboard is hidden first; a failure there is only logged. New or changed settings must
     * pass isNotFilledAllFields before the test starts; unchanged settings are tested without that
     * check. Each branch uses the test message texts.
     */
    public void onTestConnection(View v)
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG,"onTestConnection E: "+e.getMessage());
        }
        if(isNeedCreate())
        {
            if(isNotFilledAllFields())
                return;
            CreateTask(1,1);
        }
        else if (isNeedUpdate())
        {
            if(isNotFilledAllFields())
                return;
            CreateTask(1,1);
        }
        else
        {
            // login  and set custom fields
            CreateTask(5,1);
        }
    }
    public void onCancel(View v)
    {
        this.finish();
    }
    /**
     * Clears the fields and at once erases the stored account values as well, without waiting for
     * Save.
     */
    public void onClear(View view)
    {
        ((EditText)this.findViewById(R.id.crmUrl)).setText("");
        ((EditText)this.findViewById(R.id.crmUserName)).setText("");
        ((EditText)this.findViewById(R.id.crmPassword)).setText("");
        ((EditText)this.findViewById(R.id.crmSecurityKey)).setText("");
        Crm.saveCrmAccountInfo(this, "", "", "", "", "",true);
    }

    /**
     * Stores the entered values unless the CRM uses token-based sign-in (Salesforce new
     * authorisation or OAuth), where the stored tokens are kept. The lead/contact choice is stored
     * in every case.
     */
    public void onSave()
    {
        if(("salesforcecrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)) && Utils.isSalesForceNewAuthorize(this)) || Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this)))
        {

        }
        else
        {
            // For Google Sheet an empty stored password is set to "x" and copied into the field,
            // so the save below does not store an empty password.
            if("googlesheet".equalsIgnoreCase(Crm.getTypeOfCrm(this)))
            {
                if(TextUtils.isEmpty(Crm.getCrmPassword(this)))
                  Crm.saveCrmPassword(this,"x",true);
                // the sheet has no password field: the stand-in password must survive the save below
                ((EditText) this.findViewById(R.id.crmPassword)).setText(Crm.getCrmPassword(this));
            }
            // The fourth value is always stored empty. When the security key row is hidden, the
            // stored key is kept rather than the field's text.
            Crm.saveCrmAccountInfo(this,
                    ((EditText) this.findViewById(R.id.crmUrl)).getText().toString(),
                    ((EditText) this.findViewById(R.id.crmUserName)).getText().toString(),
                    ((EditText) this.findViewById(R.id.crmPassword)).getText().toString(),
                    "",
                    findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.GONE ? CrmData.getCrmSecurityKey(this)
                            :((EditText) this.findViewById(R.id.crmSecurityKey)).getText().toString(),
                    false);

        }
        if(CrmData.isMultitypeSaveSupport())
        {
            RadioGroup rg = (RadioGroup)findViewById(R.id.rg);
            // Position 0 of the radio group means leads; any other checked child means contacts.
            int pos = rg.indexOfChild(findViewById(rg.getCheckedRadioButtonId()));

            Crm.saveIsLeadNeedSave(this, pos==0 ? true : false);


        }
    }
    /**
     * Stores the lead/contact choice, then closes the screen.
     */
    private void finishWithMultytypeSaveSetting()
    {
        if(CrmData.isMultitypeSaveSupport())
        {
            RadioGroup rg = (RadioGroup)findViewById(R.id.rg);
            int pos = rg.indexOfChild(findViewById(rg.getCheckedRadioButtonId()));

            Crm.saveIsLeadNeedSave(this, pos == 0);
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Token-based sign-in skips field validation. Salesforce new authorisation closes right away.
     * Otherwise new or changed settings start ConnectCrmTask with the create texts, which stores
     * them and closes on success, and unchanged settings just store the lead/contact choice and
     * close.
     */
    public void onSave(View v)
    {
        Log.d(LOG_TAG,  String.format("onSave %s; isLogged: %s",Crm.getTypeOfCrm(this), CrmData.isLoggedCurrentCrm()));
        if(("salesforcecrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)) && Utils.isSalesForceNewAuthorize(this)) || Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this)))
        {

        }
        else
        {
            if(isNotFilledAllFields())
                return;
        }

        if(connected && crmProvider.equalsIgnoreCase("bcr2crm"))
        {
            finishWithMultytypeSaveSetting();
        }
        //If using salesforce new authorisation need finish activity
        if(("salesforcecrm".equalsIgnoreCase(Crm.getTypeOfCrm(this)) && Utils.isSalesForceNewAuthorize(this)))
        {
            finishWithMultytypeSaveSetting();
            return;
        }
        try
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG,"onSave E: "+e.getMessage());
        }
        if(isNeedCreate())
        {
            CreateTask(2,2);
        }
        else if (isNeedUpdate())
        {
            CreateTask(2,2);
        }
        else
        {
            finishWithMultytypeSaveSetting();
        }
    }
    /**
     * idx goes to the unused dialogCode; testMsgId chooses the texts: 1 for test, 2 for create.
     */
    private void CreateTask(int idx,int testMsgId)
    {
        new ConnectCrmTask(this, idx,testMsgId).execute();
    }

    public void ShowSuccessMessage(int messageId)
    {
        if(messageId == 1)
        {
            Toast.makeText(this, getString(R.string.prefs_crm_test_success_msg), Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.prefs_crm_create_success_msg), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The shared ErrorLog state is read and then cleared, so a later message does not repeat this
     * error; with no error recorded, code and detail stay empty.
     */
    public  void ShowErrorMessage(int messageId)
    {
        String errCode = "";
        String errDetail = "";
        if(ErrorLog.isError())
        {
            errCode = ErrorLog.get();
            errDetail = ErrorLog.getDetail();
            Log.e(LOG_TAG,"ShowErrorMessage code: "+ ErrorLog.error_code+"; Error: "+ ErrorLog.error+"; Descr: "+ ErrorLog.error_description);
            ErrorLog.Clear();
        }

        String errMSM = getString(R.string.prefs_crm_create_error_msg);
        if(messageId == 1)
        {
            errMSM = getString(R.string.prefs_crm_test_error_msg);
        }

        new ShowErrorDialog(this,"",errMSM, errCode, errDetail).run();
    }
    //Open CRM custom field video tutorial
    public void onCustomFieldVideoClick(View view)
    {
        String url = getString(R.string.prefs_crm_custom_field_video_url);
        if(!TextUtils.isEmpty(url))
        {
            Utils.runUrl(this, url);
        }
    }
    /**
     * Fetches the CRM's custom field list on a background thread; resultJA stays null for
     * unsupported types or when the request throws, which onPostExecute reports as an error.
     */
    class CustomFieldReqTask extends AsyncTask<Void, Void, Void>
    {
        public JSONArray resultJA = null;
        public String error;
        private Context context;
        private String crmType;
        private int leadOrContactIdx;
        private final String TAG = "CrmPreferencesActivity CustomFieldReqTask"; //LogD tag

        CustomFieldReqTask(Context context,String crmType, int leadOrContactIdx)
        {
            this.context = context;
            this.crmType = crmType;
            this.leadOrContactIdx = leadOrContactIdx;
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            waitProgressBar.setVisibility(View.VISIBLE);
            setButtonsEnable(false);
            // The error log is cleared before the request, so a message shown afterwards comes
            // from this request only.
            ErrorLog.Clear();
        }
        @Override
        protected Void doInBackground(Void... arg0)
        {
            try
            {
                // Sugar, Suite and Fibre share one request; any type not listed here yields null.
                switch (crmType)
                {
                    case "sugarcrm":
                    case "suitecrm":
                    case "fibrecrm":
                        resultJA = CustomFields.getFieldsSuite(this.context);
                        break;
                    case "salesforcecrm":
                        resultJA = CustomFields.getFieldsSalesforce(this.context);
                        break;
                    case "pipedrivecrm":
                        resultJA = CustomFields.getFieldsPipedrive(this.context);
                        break;
                    case "hubspotcrm":
                        resultJA = CustomFields.getFieldsHubspot(this.context);
                        break;
                    case "msdynamicscrm":
                        resultJA = CustomFields.getFieldsDynamics(this.context);
                        break;
                    default:
                        resultJA = null; //Crm doesn`t support custom fields
                        Log.e(TAG, "doInBackground Unsupported type: "+crmType);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "doInBackground E1: "+e.getMessage());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            try
            {
                waitProgressBar.setVisibility(View.GONE);
                setButtonsEnable(true);

                // The field list goes to CustomFieldSetActivity as a JSON string with the chosen
                // lead/contact index; on failure the logged error text is shown instead of the
                // generic one when there is one.
                if (resultJA != null)
                {
                    Intent intent = new Intent(CrmPreferencesActivity.this,CustomFieldSetActivity.class);
                    intent.putExtra("allfieldsja", resultJA.toString());
                    intent.putExtra("cstfieldslditm", leadOrContactIdx);
                    startActivity(intent);
                }
                else
                {
                    //error get data
                    String errMsg = getString(R.string.err_handle_cstm_field_value);
                    if(ErrorLog.isError())
                        errMsg = ErrorLog.get();

                    Toast.makeText(CrmPreferencesActivity.this,errMsg,Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "onPostExecute E1: "+e.getMessage());
            }
        }
    }
}
