/*
 * Backs the card edit screen. It cancels a running S3 upload or asks before discarding edits, and
 * it builds a JSON search query from the email, phone, social and web fields for a data-enrichment
 * lookup. It also shows upgrade dialogs in the personal edition and saves the shared static
 * cardData to a local sync store or to the device contacts. Each field reader goes through
 * getCstmItemLayoutByName when isCstmFieldLayout is set, and otherwise reads fixed EditText views
 * by id. onPeopleEnrichment calls deGetParamsForFind, which calls the deGetFill* readers. Lookup
 * results come back through an IDataEnrichmentResult callback into deProcessingResult.
 */
package com.fenvidex.businesscardreader;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import com.fenvidex.dataenrichment.DataEnrichment;
import com.fenvidex.dataenrichment.IDataEnrichmentResult;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditBaseActivity extends HandleKeyboardBaseActivity {
    /**
     * When set, a back press finishes the activity at once instead of showing the discard
     * confirmation.
     */
    private boolean launchedFinalDlg;
    /**
     * Looked up lazily in onCancelEdit from the transfer id held by googleHelper, then kept for
     * later cancel presses.
     */
    private TransferObserver observer;
    /**
     * While true, the cancel button acts on the upload instead of on the edit, so one press only
     * stops the transfer.
     */
    private boolean isAmazonTransferring;
    /**
     * Static, so every instance of this activity and its subclasses reads and saves the same card;
     * the save methods below work only through it.
     */
    public static CardData cardData;
    /**
     * Holds mixed entries; only the SettingItemView ones are searched when the custom field layout
     * is active.
     */
    List<Object> itemsList;
    /**
     * Chooses where field values come from: true means the SettingItemView entries in itemsList,
     * false means the fixed EditText ids such as R.id.Email.
     */
    private boolean isCstmFieldLayout;

    /**
     * Has two modes. During an upload it only stops the transfer and returns. Otherwise it hides
     * the keyboard and asks the user to confirm leaving without saving.
     */
    public void onCancelEdit(View view) {
        Log.d("EditBaseActivity", "onCancelEdit", 5);
        if (isAmazonTransferring) {
            try {
                Log.d("EditBaseActivity", "onCancelEdit change status transf" + googleHelper.getAmazonTransferId(), 5);
                // The observer is fetched only on the first cancel and reused afterwards.
                if (observer == null)
                    observer = AmazonUtil.getTransferUtility(this).getTransferById(googleHelper.getAmazonTransferId());
                Log.d("EditBaseActivity", "onCancelEdit status Transf = " + observer.getState());
                // A transfer that is already FAILED or CANCELED needs no cancel call, so only the
                // transferring flag is reset.
                if (observer.getState() == TransferState.FAILED
                        || observer.getState() == TransferState.CANCELED) {
                    Log.d("EditBaseActivity", "onCancelEdit change status transf = false");
                    setTransfering(false);
                } else {
                    Log.d("EditBaseActivity", "onCancelEdit try Transf canceled");
                    AmazonUtil.getTransferUtility(this).cancel(googleHelper.getAmazonTransferId());
                    setTransfering(false);
                }
                // Returning here skips the discard dialog, so the user must press cancel again to
                // leave the edit.
                return;
            } catch (Exception e) {
                Log.e("EditBaseActivity", "onCancelEdit E1:" + e.getMessage());
                // Any failure while looking up or cancelling the transfer is reported through
                // transferCallback with an ERROR status instead of being thrown.
                transferCallback("", GoogleHelper.statusOperation.ERROR);
                return;
            }
        }
        try {
            // Keyboard hiding is best effort; a failure is logged and the discard dialog still
            // appears.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e("EditBaseActivity", "onCancelEdit E: " + e.getMessage());
        }
        Utils.cancelEditMessage(this, R.string.cancel, R.string.message_cancel_without_save_msg, R.string.ok, R.string.cancel, 0);
    }

    /**
     * Scans itemsList in order and returns the first SettingItemView whose edit-text tag equals
     * name, ignoring case. Example: name "Email" matches a tag "email". With ignoredToo false, an
     * item whose layout-tag JSON has "ignore": true makes the method return null at once, without
     * looking further. Only type "ocr" searches; any other type returns null at the first
     * SettingItemView. Any exception also yields null.
     */
    private SettingItemView getCstmItemLayoutByName(String type, String name, boolean ignoredToo) {
        try {
            for (int iii = 0; iii < itemsList.size(); iii++) {
                if (itemsList.get(iii) instanceof SettingItemView) {
                    SettingItemView itmView = (SettingItemView) itemsList.get(iii);
                    String strTag = itmView.getLayoutTag();
                    JSONObject objTag = null;
                    try {
                        // The layout tag is expected to be JSON; if it cannot be parsed, objTag
                        // stays null and the tag is logged.
                        objTag = new JSONObject(strTag);
                    } catch (Exception lE) {
                        Log.e("EditBaseActivity", "getCstmItemLayoutByName field set Ex: " + strTag);
                    }
                    switch (type) {
                        case "ocr":
                            String eT = itmView.getEditTextTag();
                            if (!TextUtils.isEmpty(eT)) {
                                if (name.equalsIgnoreCase(eT)) {
                                    if (ignoredToo) {
                                        return itmView;
                                    } else {
                                        if (!objTag.optBoolean("ignore", false))
                                            return itmView;
                                        else
                                            return null;
                                    }
                                }
                            }
                            // This break leaves only the switch, so the loop goes on to the next
                            // item.
                            break;
                        case "crm":
                            objTag.optString("crm_field", "");
                            // falls through
                        default:
                            Log.e("EditBaseActivity", "getCstmItemLayoutByName UNKN TYPE FIELD: " + type);
                            return null;
                    }

                }
            }
            return null;
        } catch (Exception lE) {
            Log.e("EditBaseActivity", "getCstmItemLayoutByName  E: " + lE.getMessage());
            return null;
        }
    }

    /**
     * Appends the email text to aArr and returns true only if at least one valid address was
     * added. A single invalid word returns false, because the split gives only one element.
     */
    private boolean deGetFillEmailArr(JSONArray aArr) {
        String emailT = "";

        if (isCstmFieldLayout) {
            SettingItemView vw = getCstmItemLayoutByName("ocr",
                    "Email",
                    true);
            if (vw != null)
                emailT = vw.getEditText();
        } else
            emailT = ((EditText) findViewById(R.id.Email)).getText().toString().trim();
        if (TextUtils.isEmpty(emailT)) {
            return false;
        }

        // Check for email correct
        if (Utils.isEmailValid(emailT)) {
            aArr.put(emailT);
            return true;
        } else {
            String[] tmpArr = emailT.split(" ");
            boolean isEmails = false;
            // The field may hold several addresses separated by spaces.
            if (tmpArr.length > 1) {
                for (String iEmail : tmpArr
                        ) {
                    if (Utils.isEmailValid(iEmail)) {
                        try {
                            // Putting at index aArr.length() appends to the end of the array.
                            aArr.put(aArr.length(), iEmail);
                        } catch (Exception e) {
                            Log.e("EditBaseActivity", "deGetFillEmailArr E:" + e.getMessage());
                        }
                        isEmails = true;
                    }
                }
                if (!isEmails) {
                    String joinedT = emailT.replaceAll("\\s", "");
                    if (Utils.isEmailValid(joinedT)) {
                        aArr.put(joinedT);
                        isEmails = true;
                    }
                }
            }
            return isEmails;
        }
    }

    /**
     * The web text is appended unchecked; only an empty value makes the method return false.
     */
    private boolean deGetFillCompanyDomenArr(JSONArray aArr) {
        String companyT = "";
        if (isCstmFieldLayout) {
            SettingItemView vw = getCstmItemLayoutByName("ocr",
                    "Web",
                    true);
            if (vw != null)
                companyT = vw.getEditText();
        } else
            companyT = ((EditText) findViewById(R.id.Web)).getText().toString().trim();
        if (TextUtils.isEmpty(companyT)) {
            return false;
        }
        aArr.put(companyT);
        return true;
    }

    /**
     * Reads the Work, Mobile and Fax fields and keeps only numbers that start with "+". Example:
     * "+1 (555) 123-4567" becomes "+15551234567". A number without a leading "+" is skipped.
     */
    private boolean deGetFillPhoneArr(JSONArray aArr) {
        String phoneT = "";
        String[] mObjId = new String[]{"Work", "Mobile", "Fax"};

        if (isCstmFieldLayout) {
            for (String iObjId :
                    mObjId) {
                try {
                    SettingItemView vw = getCstmItemLayoutByName("ocr",
                            iObjId,
                            true);
                    // Reset for each field, so a missing view never reuses the previous field's
                    // number.
                    phoneT = "";
                    if (vw != null)
                        phoneT = vw.getEditText();
                    // Only numbers in international format are used
                    if (!TextUtils.isEmpty(phoneT) && phoneT.startsWith("+")) {
                        phoneT = phoneT.replaceAll("[^\\+\\d]", "");
                        if (!TextUtils.isEmpty(phoneT)) {
                            aArr.put(phoneT);
                        }
                    }
                } catch (Exception eI) {
                }
            }
        } else {
            int[] mIds = new int[]{R.id.Work, R.id.Mobile, R.id.Fax};
            for (int iId :
                    mIds) {
                try {
                    phoneT = ((EditText) findViewById(iId)).getText().toString().trim();
                    if (!TextUtils.isEmpty(phoneT) && phoneT.startsWith("+")) {
                        phoneT = phoneT.replaceAll("[^\\+\\d]", "");
                        if (!TextUtils.isEmpty(phoneT)) {
                            aArr.put(phoneT);
                        }
                    }
                } catch (Exception eI) {

                }
            }
        }
        // The result depends on the array length, which assumes the caller passed an empty array,
        // as deGetParamsForFind does.
        return aArr.length() > 0 ? true : false;
    }

    /**
     * Handles three input shapes. Text with "/" is treated as a link and reduced with the pattern
     * "^(.*)\/(\w+)". Text with "@" is reduced with "^.*(@)(\w+)". Any other text is appended as
     * is. If the reduction leaves nothing, the method returns false and appends nothing.
     */
    private boolean deGetFillTwitter(JSONArray aArr) {
        String twitterT = "";
        if (isCstmFieldLayout) {
            SettingItemView vw = getCstmItemLayoutByName("ocr",
                    "Twitter",
                    true);
            if (vw != null)
                twitterT = vw.getEditText();
        } else
            twitterT = ((EditText) findViewById(R.id.Twitter)).getText().toString().trim();
        if (TextUtils.isEmpty(twitterT)) {
            return false;
        }
        if (twitterT.contains("/")) {
            // The link is passed through Utils.corectWithClearHttp and Utils.trimEndingW before
            // the slash pattern is applied.
            twitterT = Utils.trimEndingW(Utils.corectWithClearHttp(twitterT));
            twitterT = Utils.hidePartStr(twitterT, "^(.*)\\/(\\w+)", 1, "");
            if (TextUtils.isEmpty(twitterT))
                return false;
            aArr.put(twitterT);
            return true;
        }
        if (twitterT.contains("@")) {
            twitterT = Utils.hidePartStr(twitterT, "^.*(@)(\\w+)", 1, "");
            if (TextUtils.isEmpty(twitterT))
                return false;
            aArr.put(twitterT);
            return true;
        }

        aArr.put(twitterT);
        return true;
    }

    private String deGetParamsForFind() {
        try {
            JSONArray emailsArr = new JSONArray();
            boolean isEmail = deGetFillEmailArr(emailsArr);
            JSONArray phoneArr = new JSONArray();
            boolean isPhones = deGetFillPhoneArr(phoneArr);
            JSONArray twitterArr = new JSONArray();
            boolean isTwetter = deGetFillTwitter(twitterArr);
            JSONArray CompanyDomenArr = new JSONArray();
            boolean isCompanyDomen = deGetFillCompanyDomenArr(CompanyDomenArr);
            if (isEmail || isPhones || isTwetter || isCompanyDomen) {
                JSONObject outObj = new JSONObject();
                if (isEmail)
                    outObj.put("emails", emailsArr);
                if (isPhones)
                    outObj.put("phones", phoneArr);
                if (isTwetter)
                    outObj.put("twitter", twitterArr);
                if (isCompanyDomen)
                    outObj.put("company", CompanyDomenArr);
                return outObj.toString();
            }
            return null;
        } catch (Exception e) {
            Log.e("EditBaseActivity", "deGetParamsForFind E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads a JSON setting stored under "tcls_set1" and, if it qualifies, adds an extra provider.
     * A missing setting returns silently. An inactive setting or an empty "prm_a" throws, and the
     * exception is caught and logged, so the provider is simply not added. "active" defaults to
     * true when absent.
     */
    private void addTrueCallProvider(DataEnrichment enrichment) {
        String enC = "";
        try {
            enC = Crm.getPrefsByKey(this, "tcls_set1");
            if (TextUtils.isEmpty(enC))
                return;
            JSONObject objC = new JSONObject(enC);
            if (!objC.optBoolean("active", true))
                throw new RuntimeException("active == false");
            boolean isCr = objC.optBoolean("cr", false);
            enC = objC.optString("prm_a");
            if (TextUtils.isEmpty(enC))
                throw new RuntimeException("auth - Empty!");
            // When the setting's "cr" flag is true, the value is first passed through Utils.ds
            // with an empty second argument.
            if (isCr)
                enC = Utils.ds(enC, "");
            JSONObject argsOut = new JSONObject().put("auth", enC);

            String enW = objC.optString("prm_w", "");
            if (!TextUtils.isEmpty(enW)) {
                if (isCr) {
                    Utils.ds(enW, "");
                }
                argsOut.put("auth", enC);
            }

            // The provider gets a JSON string whose "auth" key holds the value prepared above.
            enrichment.addProvider("truecaller", argsOut.toString());
        } catch (Exception e) {
            Log.d("EditBaseActivity", "addTClProvider E:" + e.getMessage());
        }
    }

    /**
     * In the personal edition it only offers the upgrade. Otherwise it needs a stored
     * "fc_key_type" value and at least one searchable field before it starts an asynchronous
     * lookup.
     */
    public void onPeopleEnrichment(View view) {
        if (isPersonalModification()) {
            buyProVersionMessage(R.string.enrichment_message_update_to_pro_title,
                    R.string.enrichment_message_update_to_pro_msg,
                    R.string.upgrade, R.string.cancel);
        } else {
            String enC = Crm.getPrefsByKey(this, "fc_key_type");
            if (TextUtils.isEmpty(enC)) {
                Toast.makeText(this, R.string.service_unavialable, Toast.LENGTH_SHORT).show();
                return;
            }
            // lastIndexOf splits at the final colon. Example: "abc:def:2" gives key "abc:def" and
            // target "2". A value with no colon shows the unavailable toast.
            int iS = enC.lastIndexOf(":");
            if (iS == -1) {
                Log.e("EditBaseActivity", "onPeopleEnrichment err key: " + enC);
                Toast.makeText(this, R.string.service_unavialable, Toast.LENGTH_SHORT).show();
                return;
            }
            // The stored value has the form "<key>:<provider type>"
            String key = enC.substring(0, iS);
            String target = enC.substring(iS + 1, enC.length());
            final String paramsceDeForFind = deGetParamsForFind();
            if (Utils.isDebugMode(this))
                Log.d("EditBaseActivity", "DE param -" + paramsceDeForFind);
            // With no searchable fields, a warning dialog is shown and no request is sent.
            if (TextUtils.isEmpty(paramsceDeForFind)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.de_empty_data_for_find);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
                return;
            }
            DataEnrichment mDataEnrichment = new DataEnrichment(this);
            // Target "1" or "2" picks the main provider. Any other target adds neither, leaving
            // only the optional provider from addTrueCallProvider.
            if (target.equalsIgnoreCase("1"))
                mDataEnrichment.addProvider("daaata", Utils.ds(key, ""));

            if (target.equalsIgnoreCase("2"))
                mDataEnrichment.addProvider("fullcontact", Utils.ds(key, ""));

            addTrueCallProvider(mDataEnrichment);
            try {
                Utils.sendStatistic(mTracker, "Enrichment", "Click Enrichment", null, 1L);
                // The progress indicator is shown before the launch, and each of the three
                // callbacks hides it again.
                updateProgress(true, getString(R.string.requestFC));
                // Only a successful result changes the card, through deProcessingResult. An error
                // or an empty result only shows a message and records a statistic.
                mDataEnrichment.launchFindData(paramsceDeForFind, new IDataEnrichmentResult() {
                    @Override
                    public void onResult(int id, String result) {
                        Log.d("EditBaseActivity", String.format("DE onResult id: %d  result: %s", id, result));
                        updateProgress(false, "");
                        deProcessingResult(result);
                    }

                    @Override
                    public void onError(int id, String err) {
                        Log.e("EditBaseActivity", String.format("DE onError id: %d  Err: %s", id, err));
                        updateProgress(false, err);
                        Utils.sendStatistic(mTracker, "Enrichment", "Error Enrichment", null, 1L);
                    }

                    @Override
                    public void onDontFind(int id) {
                        Log.d("EditBaseActivity", String.format("DE onDontFind id: %d", id));
                        updateProgress(false, getString(R.string.de_nothing_find));
                        Utils.sendStatistic(mTracker, "Enrichment", "Empty Result Enrichment", null, 1L);
                    }
                });
            } catch (Exception e) {
                Log.e("EditBaseActivity", "onPeopleEnrichment E: " + e.getMessage());
            }
        }
    }

    /**
     * Never runs a lookup. It shows either the upgrade offer or an information dialog about the
     * feature.
     */
    public void onCompanyEnrichment(View view) {
        if (isPersonalModification()) {
            buyProVersionMessage(R.string.enrichment_message_update_to_pro_title,
                    R.string.enrichment_message_update_to_pro_msg,
                    R.string.upgrade, R.string.cancel);
        } else {
            Utils.ShowInforamtionAlterDialog(this,
                    R.string.message_enrichment_feature_title,
                    R.string.message_enrichment_feature_msg);
        }
    }

    /**
     * The positive button opens the pro product page in a browser through Utils.runUrl; the
     * negative button only closes the dialog.
     */
    public void buyProVersionMessage(int titleID, int msgID, int okStrId, int cancelStrId) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(titleID).
                setMessage(msgID).
                setPositiveButton(okStrId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.runUrl(EditBaseActivity.this,
                                "https://vendor.example/products/business-card-reader-crm-pro");
                    }
                }).setNegativeButton(cancelStrId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The positive button goes ahead with SaveData. The negative button opens the pro product
     * page. Both the negative button and dismissing the dialog call setButtonsEnable(true), so the
     * buttons come back on every path that does not save.
     */
    public void saveWithUpgradeToProVersionMessage(int titleID, int msgID, int okStrId, int cancelStrId) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(titleID).
                setMessage(msgID).
                setPositiveButton(okStrId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SaveData();
                    }
                }).setNegativeButton(cancelStrId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.runUrl(EditBaseActivity.this,
                        "https://vendor.example/products/business-card-reader-crm-pro");
                setButtonsEnable(true);
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setButtonsEnable(true);
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        if (launchedFinalDlg) {
            finish();
            return;
        }
        // Unless the final dialog was launched, back shows the same discard confirmation as the
        // cancel button.
        Utils.cancelEditMessage(this, R.string.cancel, R.string.message_cancel_without_save_msg, R.string.ok, R.string.cancel, 0);
    }

    /**
     * Returns true even when the sync-store setting is off; it returns false only when saving
     * throws.
     */
    public boolean saveContactToLocalDbForSync() {
        try {
            if (isSaveDataToLocalDbForSycn())
                cardData.SaveDataToLocalDbForSycn(this);
            return true;
        } catch (Exception e) {
            Log.e("EditBaseActivity", "saveContactToLocalDbForSync E: " + e.getMessage());
            return false;
        }
    }

    /**
     * If the duplicate check is enabled and any of the card's Mobile, Work, Home or Fax numbers
     * already exists in the contacts, nothing is saved and the method returns false, optionally
     * with a warning. It also returns true when saving to contacts is turned off.
     */
    public boolean saveContactToLocalContacts() {
        if (isVerifyContactExistInLocalContacts()) {
            if (contactExists(cardData.Mobile) ||
                    contactExists(cardData.Work) ||
                    contactExists(cardData.Home) ||
                    contactExists(cardData.Fax)) {
                if (ShowAlterMessageWhenContactExistInLocalContacts())
                    Utils.ShowInforamtionAlterDialog(this,
                            R.string.warning,
                            R.string.contactExistInLocalContacts);
                return false;
            }
        }
        if (isSaveInLocalContacts()) {
            // When a contact account name is stored in preferences, it is used with the
            // "com.google" account type; otherwise both stay null.
            String accountName = null;
            String accType = null;
            String accNameT = PreferenceUtils.getStringValue(this,
                    getString(R.string.prefs_contact_account_key),
                    "");
            if (!TextUtils.isEmpty(accNameT)) {
                accountName = accNameT;
                accType = "com.google";
            }
            // The personal edition uses a separate save routine on cardData.
            if (isPersonalModification())
                cardData.saveContactPersonal(this, accType, accountName);
            else
                cardData.saveContact(this, accType, accountName);
        }
        return true;
    }


    /**
     * Indicates whether a contact with the supplied phone number currently exists in the
     * Address Book.
     *
     * @param number the phone number to look up
     * @return true if a contact with that number exists, false otherwise
     */
    public boolean contactExists(String number) {
        // The number is URL-encoded and appended to the PhoneLookup filter URI, so the contacts
        // provider does the number matching; any returned row counts as a match.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};

        Cursor cur = getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }
}
