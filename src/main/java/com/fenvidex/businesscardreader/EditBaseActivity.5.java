/*
 * Saves an edited contact to one or more CRMs and, optionally, to the phone's contacts. onSaveData
 * is the entry point. In multi-CRM mode its first call either opens a selection dialog or, when
 * asking is off, takes the stored selection, fills the chosen CRM ids and names, and simulates a
 * press on the save button; isDlgSelectCrmItemLunch lets the next onSaveData call skip that step.
 * continueSaveData validates each chosen CRM, prepares file transfer and calls nextSaveTask.
 * SaveData then either walks the chosen CRMs one at a time through queueSaveMultiData, with
 * postProcessingMultiCrmSave reporting per-CRM results, or runs a single SaveContactTask.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.fenvidex.businesscardreader.billing.Billing;
import java.util.ArrayList;
import java.util.Arrays;

public class EditBaseActivity extends HandleKeyboardBaseActivity {

    /**
     * Outcome of the file transfer; postProcessingMultiCrmSave resets it to UNKN on every pass.
     */
    public enum amazonTransferResult {
        UNKN, SUCC, FAIL
    }

    /**
     * Set by prepareArraysForSave and cleared by onSaveData on the following pass. While it is
     * false in multi mode, onSaveData shows the CRM selection instead of saving.
     */
    private boolean			isDlgSelectCrmItemLunch;
    /**
     * Ids of the chosen CRMs, index-aligned with multiCrmCheckedItemNameForSave; null when no CRM
     * is chosen.
     */
    private int[]			multiCrmCheckedItemForSave;
    private String[] 		multiCrmCheckedItemNameForSave;
    /**
     * Per-CRM success flags, index-aligned with multiCrmCheckedItemForSave; SaveData recreates it
     * all false before each run.
     */
    boolean[] 				arrMultiCrmSaveResultSucc;
    /**
     * Error text per chosen CRM, "" when there is none; shown in the error dialog rows.
     */
    private String[] 		multiCrmError;
    /**
     * Position in the chosen-CRM arrays; SaveData sets -1 so the first queueSaveMultiData call
     * moves it to 0.
     */
    private int 			currentItemMultiCrmForSave;
    boolean 				islocalCotactSaved;
    boolean					isNeedS3Transfer;
    private boolean			wasSavedDataError;
    public amazonTransferResult atr;
    /**
     * Becomes true once any CRM save succeeds. It then stops DeleteFilesFromAmazom from deleting
     * files and makes continueSaveData skip preparing the transfer again.
     */
    private boolean			isAmazonTransferFileProtect;
    private int			amazonCountTransferFiles;
    private int			amazonCurrentTransferFiles;
    /**
     * Guards the local database and phone-contacts save so it runs at most once after being
     * cleared here.
     */
    private boolean			isFirstTime;
    private boolean			isCstmFieldLayout;


    /**
     * Background task that deletes every transferred file by index, 0 to amazonCountTransferFiles
     * - 1. It reads the outer activity's fields when it runs.
     */
    class DeleteFilesFromAmazom extends AsyncTask<Void, Void, Void> {
        Context context;

        DeleteFilesFromAmazom(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... unused) {
            // The protect flag is read when the task runs, not when it is created, so a success
            // recorded before then still prevents deletion.
            if (!isAmazonTransferFileProtect)
                for (int i = 0; i < amazonCountTransferFiles; ++i)
                    deleteFileOnAmazon(i);
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Builds parallel name and id arrays with one extra slot. For 2 CRMs, slots 0 and 1 hold CRM
     * names and slot 2 holds the phone-contacts entry, whose id stays 0.
     */
    private void createDlgSelectMultiCrmItem() {
        Log.d("EditBaseActivity", "createDlgSelectMultiCrmItem");
        ArrayList<GlobalVariables.CrmInfo> arrayList = new ArrayList<GlobalVariables.CrmInfo>();
        CrmData.fillArray(arrayList, true, false);
        int size = arrayList.size();
        String[] itemDesc = new String[size + 1];
        final int[] itemId = new int[size + 1];
        if (size > 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                itemDesc[i] = arrayList.get(i).nameConn;
                itemId[i] = arrayList.get(i).id;
            }
        }
        itemDesc[size] = getString(R.string.prefs_contact_save_local_title);
        SharedPreferences pref = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // The stored selection has the form ",3,7,". Searching for ",7," keeps id 7 from matching
        // inside 17.
        String prevlastSelection = pref.getString("multi_last_sel", "");
        final boolean[] checkedItems = new boolean[size + 1];
        if (TextUtils.isEmpty(prevlastSelection)) {
            Arrays.fill(checkedItems, true);
        } else {
            for (int i = 0; i < size; i++) {
                checkedItems[i] = prevlastSelection.contains("," + itemId[i] + ",");
            }
        }
        // The phone-contacts slot always follows the current preference, not the stored selection.
        checkedItems[size] = isSaveInLocalContacts();

        // When asking is off, the preselected CRMs are used without a dialog and the selection is
        // not written back (last argument false).
        if (PreferenceUtils.getBooleanFlag(
                this,
                this.getString(R.string.prefs_pro_ask_list_crm_save_key),
                false) == false) {
            // false - Mean do not ask about list crms for saving
            prepareArraysForSave(checkedItems, itemId, itemDesc, false);

            LinearLayout btn = (LinearLayout) findViewById(R.id.lt_save);
            // Click save button
            btn.performClick();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.title_multicrm_list_for_save);

        // The listener writes into the same array the OK handler reads, so OK sees the user's
        // toggles.
        builder.setMultiChoiceItems(itemDesc, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checkedItems[which] = isChecked;
            }
        });

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d("EditBaseActivity", "click ok");
                // Passing true stores this confirmed selection as the next default.
                prepareArraysForSave(checkedItems, itemId, itemDesc, true);
                boolean saveLocal = checkedItems[checkedItems.length - 1];
                PreferenceUtils.setBooleanFlag(
                        EditBaseActivity.this,
                        EditBaseActivity.this
                                .getString(R.string.prefs_contact_save_to_contacts_key), saveLocal);
                // Click save button
                LinearLayout btn = (LinearLayout) findViewById(R.id.lt_save);
                btn.performClick();

            }
        });

        // Cancel never calls prepareArraysForSave, so isDlgSelectCrmItemLunch stays false and the
        // next save shows the dialog again.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Log.d("EditBaseActivity", "click cancel");
            }
        });
        Log.d("EditBaseActivity", "alert.show()");
        builder.show();
    }

    /**
     * Copies the checked CRM slots (all but the last) into the save arrays and records the
     * phone-contacts choice.
     */
    private void prepareArraysForSave(boolean[] checkedItems, final int[] itemId,
                                      String[] itemDesc, boolean isSaveSelection) {
        // Set even when nothing is checked, so onSaveData reaches its selection check. That check
        // shows the nothing-selected toast unless phone saving is on.
        isDlgSelectCrmItemLunch = true;
        multiCrmCheckedItemForSave = null;
        multiCrmCheckedItemNameForSave = null;
        int checked = 0;
        for (int i = 0; i < checkedItems.length - 1; i++)
            if (checkedItems[i])
                checked++;
        Log.d("EditBaseActivity", "checked = " + checked);

        // The phone-contacts choice is stored before the zero check, so a contacts-only selection
        // is still kept.
        boolean saveToContacts = checkedItems[checkedItems.length - 1];
        PreferenceUtils.setBooleanFlag(
                EditBaseActivity.this,
                EditBaseActivity.this
                        .getString(R.string.prefs_contact_save_to_contacts_key),
                saveToContacts);
        // With no CRM checked, both save arrays stay null.
        if (checked == 0)
            return;

        multiCrmCheckedItemForSave = new int[checked];
        multiCrmCheckedItemNameForSave = new String[checked];
        int j = 0;
        // Builds the stored form. For checked ids 3 and 7 it grows from "," to ",3," to ",3,7,".
        String lastSelection = ",";
        for (int i = 0; i < checkedItems.length - 1; i++) {
            if (checkedItems[i]) {
                multiCrmCheckedItemForSave[j] = itemId[i];
                multiCrmCheckedItemNameForSave[j] = itemDesc[i];
                lastSelection = String.format("%s%d,", lastSelection,
                        itemId[i]);
                j++;
            }
        }
        if (isSaveSelection) {
            SharedPreferences pref = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putString("multi_last_sel", lastSelection);
            // commit writes synchronously, so the selection is on disk before the save starts.
            ed.commit();
        }

    }

    public void onSaveData(final View view) {
        Log.d("EditBaseActivity", "onSaveData");
        wasSavedDataError = false;
        // The reminder comment is stored, as "" when empty, before any CRM handling.
        if (Utils.isRemainder(this)) {
            EditText et = (EditText) findViewById(R.id.etRemindComments);
            String cmnt = et.getText().toString();
            if (TextUtils.isEmpty(cmnt))
                cmnt = "";
            Crm.savePrefsByKey(this, "remind_descr", cmnt);
        }


        if (CrmData.isMultiMode()) {
            if (!isDlgSelectCrmItemLunch) {
                createDlgSelectMultiCrmItem();
                return;
            }
            // Cleared here so the next save in multi mode shows the selection again.
            isDlgSelectCrmItemLunch = false;
            // check selection
            if (!isSaveInLocalContacts()
                    && (multiCrmCheckedItemForSave == null || multiCrmCheckedItemForSave.length == 0)) {
                Toast.makeText(this, R.string.toast_nothing_selected_multicrm,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (multiCrmCheckedItemForSave != null
                    && multiCrmCheckedItemForSave.length != 0) {
                Log.d("EditBaseActivity", "Selected items\n");
                for (String s : multiCrmCheckedItemNameForSave)
                    Log.d("EditBaseActivity", "\n" + s);
            }

        } else {
            // In single mode, pipedrivecrm needs both a password and a security key. Without them,
            // an auth error is logged and the CRM settings screen opens instead of saving.
            if ("pipedrivecrm".equalsIgnoreCase(Crm.getTypeCrmFromSet(this))) {
                String key = Crm.getCrmSecurityKey(this);
                if (TextUtils.isEmpty(Crm.getCrmPassword(this))
                        || TextUtils.isEmpty(key)) {
                    ErrorLog.set(0, "",
                            getString(R.string.smartErrDescAuthFailure), false,
                            ErrorLog.TypeTask.LOGIN);
                    Intent intent = new Intent(this, CrmPreferencesActivity.class);
                    startActivity(intent);
                    return;
                }
            }
        }
        // For bitrix24 with these two prefs in this state, the notice is shown and saving stops.
        // Its OK button clears "btrnsdpaf", so the next save passes this check.
        if ("bitrix24".equalsIgnoreCase(Crm.getTypeCrmFromSet(this)) && !Crm.getBoolPrefsByKey(this, "btrnoaer") &&
                Crm.getBoolPrefsByKey(this, "btrnsdpaf")) {
            showDialogBitrixNeedAttachPermition();
            return;
        }

        onStorage();

        // The custom-field question is asked only when the CRM requires one, the custom-field
        // layout is off and "cr_custom_fld" is 0; otherwise saving continues directly.
        if (isCrmRequaedCreateCustomField() &&
                !isCstmFieldLayout &&
                Crm.getIntPrefsByKey(this, "cr_custom_fld") == 0) {

            showAskCreateBcrCustomFieldDialog(view,
                    R.string.dlgTitleAskNeedCreateCustomFields,
                    String.format(getString(R.string.dlgMsgAskNeedCreateCustomFields),
                            "BCR Note"),
                    R.string.yes, R.string.no);
            return;
        }
        continueSaveData(view);

    }

    public void showDialogBitrixNeedAttachPermition() {

        Log.d("EditBaseActivity", "showDialogAboutBadCamera");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.dlgBitrixDontPermitionAttachFile);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Crm.savePrefsByKey(EditBaseActivity.this, "btrnsdpaf", false);

            }
        });

        builder.show();

    }

    /**
     * In multi mode, isValid starts false and each chosen CRM is made current and validated,
     * stopping at the first invalid one. Any CRM that cannot take attachments turns on
     * isNeedS3Transfer. With no CRM chosen (contacts only), isValid stays true.
     */
    private void continueSaveData(View view) {

        boolean isValid = true;
        isNeedS3Transfer = false;
        try {
            if (CrmData.isMultiMode()) {
                if (multiCrmCheckedItemForSave != null
                        && multiCrmCheckedItemForSave.length != 0) {

                    Log.d("EditBaseActivity",
                            "onSaveData " + multiCrmCheckedItemForSave.length);
                    isValid = false;
                    // check isValidData
                    for (int i = 0; i < multiCrmCheckedItemForSave.length; i++) {
                        // The checks that follow run while this CRM is the current one.
                        if (CrmData.setCurrentCrm(multiCrmCheckedItemForSave[i])) {
                            isValid = isValidData();
                            Log.d("EditBaseActivity",
                                    String.format(
                                            "onSaveData isValidData %s  %s",
                                            CrmData.get_crm_type(), isValid));
                            if (!isValid)
                                break;
                            if (!Crm.canAttachFileIntoCRM(Crm.getTypeOfCrm(this)))
                                isNeedS3Transfer = true;
                        }
                    }
                }
            } else {
                isValid = isValidData();
                if (!Crm.canAttachFileIntoCRM(Crm.getTypeOfCrm(this)))
                    isNeedS3Transfer = true;
            }
            if (isValid) {
                hideKeyBoard(view);
                // When earlier files are protected, they count as fully transferred and are not
                // prepared again.
                if (this.isAmazonTransferFileProtect)
                    this.amazonCurrentTransferFiles = this.amazonCountTransferFiles;
                else
                    prepareDataforAmazonTransfer();
                Utils.sendStatistic(mTracker, "Send Into Crm", "Start Send", null, 1);
                nextSaveTask();
            }
        } catch (Exception e) {
            Log.e("EditBaseActivity", "continueSaveData E: " + e.getMessage());
        }
    }

    /**
     * Lists successful CRM names plus the phone-save error in a message that is only logged.
     * finishWithDlg is called either way.
     */
    private void showResultSaveMultiCrmAndFinish(boolean isShow) {
        String ok = "";
        String localErr = "";
        if (isSaveInLocalContacts() && !islocalCotactSaved)
            localErr = getString(R.string.toast_error_save_to_phone);

        if (isShow) {
            for (int i = 0; i < arrMultiCrmSaveResultSucc.length; i++) {
                if (arrMultiCrmSaveResultSucc[i])
                    ok = String.format("%s%s\n", ok,
                            multiCrmCheckedItemNameForSave[i]);
            }

            String msg = String.format(
                    getString(R.string.toast_finish_multicrm_saved_succ),
                    ok, localErr);
            Log.d("EditBaseActivity", "showResultSaveMultiCrmAndFinish " + msg);
        }
        finishWithDlg();
    }

    // ///////////////////////////////BEGIN CRM_MULTI_PRO
    // MODE/////////////////////////

    private View createViewWithSavesError() {
        // Inflates the container on the first failed CRM and adds one row per failure. The "more"
        // link appears only when that CRM has error text. Returns null when none failed or on any
        // exception; the caller then uses a plain text message.
        Log.d("EditBaseActivity", "createViewWithSavesError");
        LayoutInflater ltInflater = LayoutInflater.from(this);
        boolean isCreate = true;
        View res = null;
        View layout = null;
        LinearLayout parent = null;
        try {
            for (int i = 0; i < arrMultiCrmSaveResultSucc.length; i++) {
                if (!arrMultiCrmSaveResultSucc[i]) {
                    if (isCreate) {
                        isCreate = false;
                        res = ltInflater.inflate(R.layout.pro_vers_save_error,
                                null);
                        parent = (LinearLayout) res.findViewById(R.id.parentLayout);
                    }
                    layout = ltInflater.inflate(
                            R.layout.pro_vers_save_error_item, null);
                    ((TextView) layout.findViewById(R.id.tvCrmName))
                            .setText(multiCrmCheckedItemNameForSave[i]);
                    if (!TextUtils.isEmpty(multiCrmError[i])) {
                        ((TextView) layout.findViewById(R.id.tvSaveError))
                                .setText(multiCrmError[i]);
                        ((TextView) layout.findViewById(R.id.tvMore))
                                .setVisibility(View.VISIBLE);
                    }
                    if (parent != null && layout != null)
                        parent.addView(layout);
                }
            }
        } catch (Exception e) {
            Log.e("EditBaseActivity", "createViewWithSavesError E: " + e.getMessage());
            res = null;
        }
        return res;
    }

    private void postProcessingMultiCrmSave() {
        Log.d("EditBaseActivity", "postProcessingMultiCrmSave", 5);
        updateProgress(false, "");
        int fail = 0;
        boolean isCreate = true;
        View res = null;
        // Each pass collects failed names in err and successful ones in ok, both
        // newline-separated.
        atr = amazonTransferResult.UNKN;
        String ok = "";
        String err = "";
        for (int i = 0; i < arrMultiCrmSaveResultSucc.length; i++) {
            if (!arrMultiCrmSaveResultSucc[i]) {
                if (isCreate) {
                    res = createViewWithSavesError();
                    isCreate = false;
                }
                // Crm failed saved
                err = String.format("%s%s\n", err,
                        multiCrmCheckedItemNameForSave[i]);
                fail++;
            } else {
                // One success is enough to keep the transferred files from being deleted.
                isAmazonTransferFileProtect = true;
                ok = String.format("%s%s\n", ok,
                        multiCrmCheckedItemNameForSave[i]);
            }
        }
        Log.d("EditBaseActivity", String.format("postProcessingMultiCrmSave count fail saved - %d; all - %d", fail, multiCrmCheckedItemNameForSave.length), 5);
        // Files are deleted only when every chosen CRM failed.
        if (fail == multiCrmCheckedItemForSave.length)
            new DeleteFilesFromAmazom(this).execute();
        // The local database and phone-contacts save run once, after a 300 ms pause, and the phone
        // save is skipped if it already succeeded.
        if (isFirstTime) {
            isFirstTime = false;
            // save to local db this contact needs
            saveContactToLocalDbForSync();
            if (isSaveInLocalContacts()) {
                Utils.SleepMilSec(300);
                if (!islocalCotactSaved)
                    islocalCotactSaved = saveContactToLocalContacts();
            }
        }
        // On full success the saved counter goes up by one. The result is shown and the screen
        // finished here only when the rate check returns true.
        if (fail == 0) {
            // big succ
            int succsave = Crm.getIntPrefsByKey(this, "countsuccsaved");
            Crm.savePrefsByKey(this, "countsuccsaved", succsave + 1);
            //is need dlg rate app
            if (Billing.getBillingPtr().chechRateRecognizeIterration(this))
                showResultSaveMultiCrmAndFinish(true);
            return;
        }
        // has err
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);
        String msg = "";
        // The success part, when present, comes before the error text; with a custom view, it goes
        // into tvMsg.
        if (!TextUtils.isEmpty(ok))
            msg = String.format(
                    getString(R.string.toast_finish_multicrm_saved_succ),
                    ok + "\n", "");
        if (res != null) {
            builder.setView(res);
            if (!TextUtils.isEmpty(msg))
                ((TextView) res.findViewById(R.id.tvMsg)).setText(String
                        .format("%s%s", msg,
                                getString(R.string.dlg_multicrm_error_for_save)));
            else
                ((TextView) res.findViewById(R.id.tvMsg))
                        .setText(R.string.dlg_multicrm_error_for_save);
        } else
            builder.setMessage(msg + getString(R.string.dlg_multicrm_error_for_save) + "\n" + err);

        Utils.sendStatistic(mTracker, "Send Into Crm", "Error Send", null, 1);
        Log.d("EditBaseActivity", "msg: " + getString(R.string.dlg_multicrm_error_for_save) + "\n" + err);
        // OK finishes through the result path if any CRM succeeded, otherwise it clears
        // needScanAgain and finishes. Edit just closes the dialog and leaves the user on this
        // screen.
        final boolean isSuccSave = !TextUtils.isEmpty(ok);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d("EditBaseActivity", "click ok");
                if (isSuccSave) {
                    showResultSaveMultiCrmAndFinish(false);
                } else {
                    GlobalVariables.needScanAgain = false;
                    finish();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.edit), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Log.d("EditBaseActivity", "click edit");
            }
        });
        Log.d("EditBaseActivity", "alert.show()");
        builder.show();
    }

    public void onMoreClick(View v) {
        // Expects the clicked view's parent LinearLayout to hold tvMore and tvHideMore, and its
        // grandparent to hold tvSaveError. It swaps the links and shows the error text, ignoring
        // any exception.
        Log.d("EditBaseActivity", "onMoreClick ");
        try {
            ViewParent parent = (ViewParent) v.getParent();
            TextView tv = (TextView) ((android.widget.LinearLayout) parent)
                    .findViewById(R.id.tvHideMore);
            tv.setVisibility(View.VISIBLE);
            tv = (TextView) ((android.widget.LinearLayout) parent)
                    .findViewById(R.id.tvMore);
            tv.setVisibility(View.GONE);
            tv = (TextView) ((android.widget.LinearLayout) parent.getParent())
                    .findViewById(R.id.tvSaveError);
            tv.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    public void onHideMoreClick(View v) {
        // Reverse of onMoreClick: hides the error text and shows the "more" link again.
        Log.d("EditBaseActivity", "onHideMoreClick ");
        try {
            ViewParent parent = (ViewParent) v.getParent();
            TextView tv = (TextView) ((android.widget.LinearLayout) parent)
                    .findViewById(R.id.tvHideMore);
            tv.setVisibility(View.GONE);
            tv = (TextView) ((android.widget.LinearLayout) parent)
                    .findViewById(R.id.tvMore);
            tv.setVisibility(View.VISIBLE);
            tv = (TextView) ((android.widget.LinearLayout) parent.getParent())
                    .findViewById(R.id.tvSaveError);
            tv.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    private void queueSaveMultiData() {
        // Advances one position. When the index equals the count, all CRMs are processed and
        // post-processing runs. For 3 CRMs, the index goes from -1 to 0, 1, 2, and post-processing
        // runs at 3.
        currentItemMultiCrmForSave++;
        if (currentItemMultiCrmForSave > multiCrmCheckedItemForSave.length) {
            Log.e("EditBaseActivity", "queueSaveMultiData curItem  > all items "
                    + currentItemMultiCrmForSave);
            return;
        } else if (currentItemMultiCrmForSave == multiCrmCheckedItemForSave.length) {
            Log.d("EditBaseActivity", "queueSaveMultiData cycle complete");
            postProcessingMultiCrmSave();
        } else {
            // CRMs already marked successful are skipped by recursing to the next position.
            if (arrMultiCrmSaveResultSucc[currentItemMultiCrmForSave])
                queueSaveMultiData();
            else {
                Log.d("EditBaseActivity", "queueSaveMultiData will save crm: "
                        + multiCrmCheckedItemNameForSave[currentItemMultiCrmForSave]);
                if (CrmData.setCurrentCrm(multiCrmCheckedItemForSave[currentItemMultiCrmForSave]))
                    new MultiCrmSaveContactTask(this).execute(new Void[0]);
                else
                    Log.e("EditBaseActivity",
                            "queueSaveMultiData error initial curr crm "
                                    + multiCrmCheckedItemNameForSave[currentItemMultiCrmForSave]);
            }
        }
    }

    // //////////////////////////////END CRM_MULTI_PRO
    // MODE/////////////////////////

    public void SaveData() {
        // Multi mode with chosen CRMs resets the per-run state and starts the queue. Multi mode
        // with none saves only to the phone, once, then finishes. Single mode runs one
        // SaveContactTask.
        if (CrmData.isMultiMode()) {
            if (multiCrmCheckedItemForSave != null
                    && multiCrmCheckedItemForSave.length != 0) {
                Log.d("EditBaseActivity",
                        String.format("SaveData all items: %d",
                                multiCrmCheckedItemForSave.length));
                currentItemMultiCrmForSave = -1;
                islocalCotactSaved = false;
                arrMultiCrmSaveResultSucc = new boolean[multiCrmCheckedItemForSave.length];
                Arrays.fill(arrMultiCrmSaveResultSucc, false);
                multiCrmError = new String[multiCrmCheckedItemForSave.length];
                Arrays.fill(multiCrmError, "");
                queueSaveMultiData();
                return;
            }
            if (isSaveInLocalContacts()) {
                if (isFirstTime) {
                    isFirstTime = false;
                    // save to local db this contact needs
                    saveContactToLocalDbForSync();
                    if (isSaveInLocalContacts()) {
                        Utils.SleepMilSec(300);
                        if (!islocalCotactSaved)
                            islocalCotactSaved = saveContactToLocalContacts();
                    }
                }
                finishWithDlgOnlySaveContact();
            }
        } else
            new SaveContactTask(isSaveInLocalContacts(), this).execute();
    }

}
