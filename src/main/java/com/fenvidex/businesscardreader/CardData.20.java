/*
 * Sends one scanned business card to Salesforce as a lead or contact, then adds an optional
 * reminder task, campaign membership and file attachments. sendToSalesForceCrm drives the flow: it
 * gets a token, builds a JSON record, posts it, and on success calls the reminder, campaign,
 * attachment and description-update helpers with the new record id. The record is built from the
 * user's custom field mapping when cstmItemsList is set, otherwise from getSalesForceDataJson.
 * Some failed responses make it retry itself: after a token refresh, or after adding a rejected
 * field name to arrExcludeSalesForceFld, which persists across those retries on the same instance.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData {
    /**
     * Static flag shared by all instances; this class only ever clears it, when a custom Email
     * value holds no recognisable address.
     */
    public static boolean NEED_SEND_ERROR = true;
    /**
     * Parallel to crmFieldsForSalesForceCrm: the entry at each index maps to the CRM field at the
     * same index, e.g. index 4 "Work" goes to "Phone". Both arrays hold 20 entries, and
     * sendToSalesForceCrm refuses to send if their lengths ever differ.
     */
    private static final String[] bcrFieldsForSalesForceCrm = {"MiddleName", "FirstName", "LastName", "Company", "Work",
            "Mobile", "Fax", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region",
            "ZipCode", "Country", "DescrWithoutUrls", "LeadStatus", "Latitude", "Longitude"};
    private static final String[] crmFieldsForSalesForceCrm = {"MiddleName", "FirstName", "LastName", "Company",
            "Phone", "MobilePhone", "Fax", "Department", "Title", "Website", "Email", "Street", "City", "State",
            "PostalCode", "Country", "Description", "Status", "Latitude", "Longitude"};
    /**
     * When non-null, selects the custom mapping path; only entries that are SettingItemView are
     * read, and other objects are skipped.
     */
    private List<Object> cstmItemsList;
    /**
     * Grows by one rejected field name per INVALID_FIELD retry and holds at most 11 names; see
     * addFieldToExcludeArrSalesForce.
     */
    private String[] arrExcludeSalesForceFld = null;
    /**
     * Zero makes the custom mapping path save a lead, and any other value saves a contact.
     */
    private int cstmFieldItem = 0;

    /**
     * Returns true only when the record was created (HTTP 201 with success true), even if later
     * attachment steps fail. All other outcomes return false, and most of them record a reason
     * through ErrorLog. It may call itself after a token refresh or after excluding a rejected
     * field.
     */
    private boolean sendToSalesForceCrm(Context context, String usr, String pwd, String token) throws Exception {
        String tkn;
        // The new authorization mode reads a stored key, while the old mode requests a token with
        // the user's credentials and security token.
        if (Utils.isSalesForceNewAuthorize(context)) {
            tkn = Crm.getCrmKey(context);
        } else {
            tkn = Crm.salesForceCrmGetToken(context, usr, pwd, token);
        }
        if (TextUtils.isEmpty(tkn))
            return false;

        Log.hd("CardData", "sendToSFCrm token received");

        JSONObject jo;

        boolean bLead = false;
        // This preference only decides lead or contact on the default path, because the custom
        // path overrides it from cstmFieldItem.
        bLead = Crm.isLeadNeedSave(context);

        String sDescr = "";
        String sDescrCmnt = "";
        String dsr_fld;
        if (cstmItemsList != null) {
            bLead = (cstmFieldItem == 0);
            // Name of the CRM field that takes the description. Its value is held back from the
            // loop so the extra-email note can be appended to it before it is added.
            dsr_fld = getDescriptionFieldName();

            // joAdd maps CRM field names to the card's values, and may also hold per-field
            // metadata arrays that are read further down.
            JSONObject joAdd = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ";");

            if(!testCstmMandatoryField(context, joAdd, null))
                return false;

            if (joAdd == null){
                String err = context.getString(R.string.err_handle_cstm_field_value);
                ErrorLog.set(0, "", err, true, ErrorLog.TypeTask.SAVE);
                return false;
            }

            Log.d("CardData", "sendToSFCrm getMapFieldValue: " + joAdd);

            jo = new JSONObject();

            // Builds the record one mapped field at a time. An item is skipped when it has no
            // field set, is marked ignore, is a campaign-type field, has no CRM field, or ends up
            // with an empty value.
            for(int i = 0; i < cstmItemsList.size(); ++i) {
                if (cstmItemsList.get(i) instanceof SettingItemView) {
                    SettingItemView itm = (SettingItemView) cstmItemsList.get(i);
                    JSONObject joF = itm.succGetFieldSet();
                    if (joF == null) {
                        Log.e("CardData", "sendToSFCrm set error skip!!!");
                        continue;
                    }

                    if (joF.optBoolean("ignore", false))
                        continue;

                    String crm_type = joF.optString("crm_type", "");
                    if ("tp_campaign".equalsIgnoreCase(crm_type))
                        continue;

                    String crmFld = joF.optString("crm_field", "");
                    if (TextUtils.isEmpty(crmFld)) {
                        Log.e("CardData", "sendToSFCrm crmFld empty!!!");
                        continue;
                    }

                    String val = joAdd.optString(crmFld, "");
                    // Replaces the "!#!" marker with a single space wherever it appears in the
                    // value.
                    if (val.contains("!#!"))
                        val = val.replaceAll("!#!", " ");

                    // A non-empty description value is taken out of joAdd and saved in sDescr, so
                    // it is written once at the end with sDescrCmnt appended.
                    if(crmFld.equalsIgnoreCase(dsr_fld) && !TextUtils.isEmpty(val)) {
                        sDescr = val;
                        joAdd.remove(crmFld);
                        continue;
                    }

                    switch (crmFld) {
                        case "Email":
                            if(!Utils.isEmailValid(val)) {
                                String[] arrEmail = Utils.getEmailsArrFromLine(val);
                                if (arrEmail == null) { // ни один email не найден
                                    NEED_SEND_ERROR = false;
                                    String errDescr = context.getString(R.string.invalid_email_address);
                                    ErrorLog.set(0, errDescr + " - " + val, "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                                val = arrEmail[0];
                                if(arrEmail.length > 1) {
                                    sDescrCmnt = context.getString(R.string.additional_email) + " ";
                                    for (int n = 1; n < arrEmail.length; ++n)
                                        sDescrCmnt += arrEmail[n] + "; ";
                                }
                            }
                            break;
                        // Strips the characters !{}():%^- from the value and resolves the
                        // remaining text to an account id through getSalesForceAccountId. The
                        // continue moves on to the next mapped item when nothing resolves.
                        case "AccountId":
                            val = val.replaceAll("[!{}():%^-]", "").trim();
                            if (!TextUtils.isEmpty(val)) val = getSalesForceAccountId(context, val, tkn);
                            if (TextUtils.isEmpty(val)) continue;
                    }

                    if (TextUtils.isEmpty(val)) continue;

                    // вставим параметры поля
                    JSONArray jaServ = joAdd.optJSONArray(crmFld + "_serv\u0456ce");
                    if (jaServ != null) {
                        JSONObject joFld = null;
                        // With several entries, an entry whose "field" matches crmFld wins at
                        // once. Otherwise the entry with the largest length wins, and ties go to
                        // the later one: lengths 40, 80, 80 with no name match select the third
                        // entry.
                        if (jaServ.length() > 1) {
                            int maxLen = 0;
                            for (int j = 0; j < jaServ.length(); ++j) {
                                JSONObject joL = jaServ.optJSONObject(j);
                                if (joL == null) continue;
                                String f = joL.optString("field");
                                int ll = joL.optInt("length", 0);
                                if (ll >= maxLen) {
                                    joFld = joL;
                                    maxLen = ll;
                                }
                                if (crmFld.equalsIgnoreCase(f)) {
                                    joFld = joL;
                                    break;
                                }
                            }
                        } else {
                            joFld = jaServ.optJSONObject(0);
                        }

                        if (joFld != null) {
                            int lll = joFld.optInt("length", 0);
                            // Over-long values keep their first lll-1 characters. For example, a
                            // limit of 5 turns "ABCDEFG" into "ABCD".
                            if (lll > 0 && val.length() > lll) {
                                Log.e("CardData", "sendToSFCrm Warning: cut field: " + crmFld);
                                val = val.substring(0, lll - 1);
                            }
                            String tp = joFld.optString("crm_type");
                            // Boolean fields become true only for "Yes", in any letter case; every
                            // other value becomes false.
                            if ("boolean".equalsIgnoreCase(tp)) {
                                boolean isYes = "Yes".equalsIgnoreCase(val);
                                jo.put(crmFld, isYes);
                                continue;
                            }
                        }
                    }

                    jo.put(crmFld, val);
                }
            }

            // The description is the collected text followed by the extra-email note, trimmed, and
            // it is sent only if something remains.
            sDescr += " " + sDescrCmnt;
            sDescr = sDescr.trim();
            if (!TextUtils.isEmpty(sDescr))
                jo.put(dsr_fld, sDescr);

        } else {
            // The two arrays are read as pairs by index, so a length mismatch stops the send
            // before any request is made.
            if (bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length) {
                Log.e("CardData", "sendToSFCrm bcr.length != crm.length");
                return false;
            }

            ErrorLog.Clear();
            jo = getSalesForceDataJson(context, bLead, tkn);
            if (jo == null) return false;

            if(Utils.isLaunchAuthorize(context)){
                return false;
            }

            // Contacts fetch the token a second time after the record is built, using the same
            // rules as at the start; leads reuse the first token.
            if (!bLead) {
                if (Utils.isSalesForceNewAuthorize(context)) {
                    tkn = Crm.getCrmKey(context);
                } else {
                    tkn = Crm.salesForceCrmGetToken(context, usr, pwd, token);
                }
                if (TextUtils.isEmpty(tkn))
                    return false;
            }

            // On this path the description to extend later with attachment links is whatever
            // getSalesForceDataJson put under "Description".
            sDescr = jo.optString("Description");
            dsr_fld = "Description";
        }

        // Posts to the sobjects collection for lead or contact, under the CRM base URL returned by
        // Crm.getCrmUrl.
        String obj = bLead ? "lead" : "contact";
        String sURL = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context),
                String.format("%ssobjects/%s/", "services/data/v55.0/", obj));

        Log.d("CardData", "sendToSFCrm url: " + sURL + "; jo: " + jo);

        ErrorLog.Clear();
        String[] res = Crm.salesforceRequest(context, tkn, sURL, 3, jo.toString(), true);
        if (res == null)
            return false;

        // res[0] is the status code as text, and it becomes 0 when it cannot be parsed, so it
        // falls into the error branch. res[1] is the response body.
        int resCode = Utils.strToInt(res[0],0);
        String answer = res[1];

        if (resCode == 201) {
            if (TextUtils.isEmpty(answer))
                return false;

            JSONObject job = new JSONObject(answer);
            if (job.getBoolean("success")) {
                if(arrExcludeSalesForceFld != null)
                    Log.d("CardData", "sendToSFCrm with exclude fields");
                // The new record id is used as the parent for the reminder, the campaign
                // membership and the attachments.
                String sId = job.optString("id");
                if (sId == null)
                    return false;

                // напоминание
                if (Utils.isRemainder(context))
                    remindSalesForceCreate(context, tkn, sId);

                if(Utils.isCampaign(context))
                    addContactToCampaign(context, tkn, sId, bLead);

                // add files
                String jsAttachArrStr = getField("Attach", 0);
                if (!TextUtils.isEmpty(jsAttachArrStr)) {
                    try {
                        JSONArray jsa = new JSONArray(jsAttachArrStr);
                        if (jsa.length() > 0) {
                            boolean hasAttached = false;
                            for (int i = 0; i < jsa.length(); ++i) {
                                JSONObject jsAtt = jsa.getJSONObject(i);
                                if (jsAtt == null) {
                                    Log.e("CardData", "sendToSFCrm attach file null json: item" + i);
                                    continue;
                                }
                                String sP = jsAtt.optString("filePath");
                                // The name is the card note, an underscore, the index and a dot;
                                // for example, note "front" at index 0 gives "front_0.", and the
                                // file extension is appended later.
                                String sName = String.format("%s_%d.", jsAtt.optString("cardNote"), i);


                                String crmPath = salesForceAttachFiles(context, tkn, sP, sName, sId, bLead);

                                if (TextUtils.isEmpty(crmPath)) {
                                    Log.e("CardData", "sendToSFCrm attach file Err item: " + i);
                                    // The result URL, or an empty string on failure, is written
                                    // back into the array item so getPartDescrAboutAttach can list
                                    // only the uploads that succeeded.
                                    jsAtt.put("crm_path", "");
                                    showToastAttachError(context);
                                    continue;
                                }
                                jsAtt.put("crm_path", crmPath);
                                hasAttached = true;
                            }

                            // The description is patched only when at least one upload succeeded;
                            // its old text is sDescr and the links are appended after it.
                            if (hasAttached) {
                                // update Notes
                                String sDescrAdd = getPartDescrAboutAttach(jsa);
                                if (!salesforceUpdateDescription(context, tkn, dsr_fld, sId, sDescrAdd, bLead, sDescr))
                                    Log.e("CardData", "sendToSFCrm attach descr update Er");
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("CardData", "sendToSFCrm E56: " + ex.getMessage());
                    }
                }
                return true;
            } else { // error
                JSONObject joE = job.getJSONObject("error");
                String msg = joE.optString("message");
                String code = joE.optString("code");
                ErrorLog.set(resCode, code, msg, false, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToSFCrm Error code: " + code + "; msg: " + msg);
            }
        } else {
            // An expired or bad session under the new authorization mode gets a fresh token, and
            // then the whole send is retried from the start.
            if (Utils.isSalesForceNewAuthorize(context) && resCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (answer.contains("INVALID_SESSION_ID") || answer.contains("INVALID_HEADER_TYPE")) {
                    String newToken = Crm.salesForceCrmGetTokenNew(context, token);
                    if (TextUtils.isEmpty(newToken))
                        return false;

                    return sendToSalesForceCrm(context, usr, pwd, token);
                }
            }

           try {
                // Salesforce error bodies are read as an array whose first element must have
                // non-empty errorCode and message values. Anything else throws, and the catch
                // below records the status code with the exception text.
                JSONArray jarr = new JSONArray(answer);
                JSONObject job = jarr.getJSONObject(0);

                if (job == null)
                    throw new Exception("Error read JObject!");
                String errCode = job.optString("errorCode", "");
                if (TextUtils.isEmpty(errCode)) {
                    throw new Exception("Error read errorCode");
                }
                String msg = job.optString("message", "");
                if (TextUtils.isEmpty(msg)) {
                    throw new Exception("Error read message");
                }

                 if(resCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                     if ("INVALID_FIELD".equalsIgnoreCase(errCode)) { // удалим из верних полей
                         // Takes the rejected field name from the error message using a pattern
                         // for a word in single quotes. Each new name triggers one more full
                         // retry, so the retries stop once a name repeats or the exclusion list is
                         // full.
                         String errFld = Utils.hidePartStr(msg, "(.*\\')(\\w+)\\'.*$", 1, "").trim();
                         if (!TextUtils.isEmpty(errFld)) {
                             if (addFieldToExcludeArrSalesForce(errFld))
                                 return sendToSalesForceCrm(context, usr, pwd, token);
                             ErrorLog.set(resCode, errCode, msg, true, ErrorLog.TypeTask.SAVE);
                             return false;
                         }
                     } else if ("FIELD_INTEGRITY_EXCEPTION".equalsIgnoreCase(errCode) &&
                             !CrmData.isMultiMode()) {
                         String msgTxt = context.getString(R.string.setting_cust_fields);
                         msg = String.format("%s\n\n%s", msgTxt, msg);
                     }
                 }

                // The helper returns the code, the user-facing text and a "true"/"false" flag, in
                // that order, for ErrorLog.
                String[] arr = Utils.getSmartDescriptionError(context, "salesforcecrm", resCode, errCode, msg);
                ErrorLog.set(resCode, arr[0], arr[1], arr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
           } catch(Exception ex) {
                ErrorLog.set(resCode, "", ex.getMessage(), false, ErrorLog.TypeTask.SAVE);
                Log.e("CardData",String.format("sendToSFCrm Error code: %d; message: %s", resCode, ex.getMessage()));
            }
        }

        return false;
    }

    /**
     * Joins consecutive attachments that share a note into one line, and puts ";" plus a carriage
     * return between groups. For example, items (A,p1), (A,p2), (B,p3) give "A: p1, p2;\rB: p3".
     * Items without crm_path are left out, and any exception makes the result an empty string.
     */
    private String getPartDescrAboutAttach(JSONArray jsa) {
        String s = "";
        String note = "";
        try {
            for (int i = 0; i < jsa.length(); ++i) {
                JSONObject jsAtt = jsa.getJSONObject(i);
                if (jsAtt == null)
                    continue;
                String crmPath = jsAtt.optString("crm_path");
                if(TextUtils.isEmpty(crmPath))
                    continue;
                String note1 = jsAtt.optString("cardNote");
                if(note1.equalsIgnoreCase(note)) {
                    s = String.format("%s, %s", s, crmPath);
                    continue;
                }
                String nn = TextUtils.isEmpty(s) ? "" : ";" + "\r";
                s = String.format("%s%s%s: %s", s, nn, note1, crmPath);
                note = note1;
            }
        }
        catch (Exception ex) {
            Log.e("CardData", String.format("getPartDescrAboutAttach E: %s", ex.getMessage()));
            return "";
        }
        return s;
    }

    /**
     * Uploads one file as a base64 Attachment under parentId. It returns a URL built from the CRM
     * base and the new attachment id, or an empty string if there is no token, the file cannot be
     * read, the status is not 201, success is false, or anything throws.
     */
    private String salesForceAttachFiles(Context context, String tkn, String sP, String sName, String parentId, boolean bLead) {
        if (TextUtils.isEmpty(tkn))
            return "";

        String sFile = Utils.fileToBase64(sP);

        if (TextUtils.isEmpty(sFile))
            return "";

        JSONObject jsAttach = new JSONObject();

        try {
            jsAttach.put("ParentId", parentId);
            jsAttach.put("Name", sName + Utils.getFileExt(sP));
            jsAttach.put("body", sFile);

            String sURL = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context),
                    String.format("%s%s/", "services/data/v55.0/sobjects/", "Attachment"));

            Log.d("CardData", "addFileToContactInSFCrm url: " + sURL);

            String[] res = Crm.salesforceRequest(context, tkn, sURL, 3, jsAttach.toString(), true);

            if (res == null)
                return "";

            int resCode = Utils.strToInt(res[0], 0);
            String answer = res[1];

            if (resCode == 201) {
                JSONObject job = new JSONObject(answer);
                if (job.getBoolean("success")) {
                    String sId = job.getString("id");

                    String sURLAtt = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), sId);
                    Log.d("CardData", "addFileToContactInSFCrm attachment url: " + sURLAtt);
                    return sURLAtt;
                }
            }
        }
        catch (Exception ex) {
            Log.e("CardData", String.format("addFileToContactInSFCrm E: %s", ex.getMessage()));
            return "";
        }

        return "";
    }

    /**
     * Overwrites the description field with the old text, a carriage return, and the new text. The
     * request tunnels PATCH through the _HttpMethod parameter, and only HTTP 204 counts as
     * success.
     */
    public boolean salesforceUpdateDescription(Context context, String authTok, String dscFld, String userId, String sNewDescr, boolean bLead, String oldDescr) throws JSONException {

        if(TextUtils.isEmpty(authTok))
            return false;

        String object = bLead ? "lead" : "contact";
        String ulrUpdate = object + "/" + userId;
        ulrUpdate = String.format("%s%s/", "services/data/v55.0/sobjects/", ulrUpdate);
        String sURL = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), ulrUpdate);
        JSONObject jso = new JSONObject();
        jso.put(dscFld, oldDescr + "\r" + sNewDescr);

        Log.d("CardData", "sfUpdateDescription url: " + sURL);
        Log.d("CardData", "sfUpdateDescription new path: " + sNewDescr);

        RestClient client = new RestClient(sURL);
        client.setEnableTLS_1_1(true);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Authorization", "Bearer " + authTok);
        client.addParam("_HttpMethod", "PATCH");
        client.setJSON(jso);
        try {
            client.execute(3);
        } catch(Exception e){
            Log.e("CardData", "sfUpdateDescription E: " + e.getMessage());
            return false;
        }
        int res = client.getResponseCode();

        Log.d("CardData", "sfUpdateDescription code: " + res);

        return res == HttpURLConnection.HTTP_NO_CONTENT;
    }

    /**
     * Creates a not-started Task linked to the new record, with its reminder set remind_task_value
     * minutes from now. Negative values are treated as zero, so 30 minutes adds 1,800,000 ms.
     * Failures are only logged, and the request result is not checked.
     */
    private void remindSalesForceCreate(Context context, String tkn, String userId) {
        try {
            JSONObject rmndr = new JSONObject();
            rmndr.put("Priority", "Normal");
            rmndr.put("Status", "Not started");
            String rDescr = Crm.getPrefsByKey(context, "remind_descr");
            if(!TextUtils.isEmpty(rDescr))
                rmndr.put("Description", rDescr);
            rmndr.put("WhoId", userId);

            rmndr.put("Subject", context.getString(R.string.remind_subj));
            rmndr.put("IsReminderSet", true);
            Calendar cal = Calendar.getInstance();
            int val = Crm.getIntPrefsByKey(context, "remind_task_value");
            if(val < 0) val = 0;
            cal.setTimeInMillis(cal.getTimeInMillis() + val * 60000L);
            // Both dates come from one UTC string. ReminderDateTime replaces the space with "T",
            // and ActivityDate drops the trailing time part, leaving only the date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            rmndr.put("ReminderDateTime", sdf.format(new Date(cal.getTimeInMillis())).replaceAll("[\\s]",
                    "T"));
            rmndr.put("ActivityDate", sdf.format(new Date(cal.getTimeInMillis()))
                    .replaceAll("(\\s\\S+)$",""));

            String sURL = Crm.getSalesForceCrmApiSaveUrl(
                    Crm.getCrmUrl(context), String.format("%ssobjects/%s/", "services/data/v55.0/", "task"));

            Log.d("CardData","remindSFCreate url: " + sURL +"; jo: " + rmndr);
            Crm.salesforceRequest(context, tkn, sURL, 3, rmndr.toString(), true);
        } catch (Exception ex) {
            Log.e("CardData", String.format("remindSFCreate E: %s", ex.getMessage()));
        }
    }

    /**
     * Adds the lead or contact to the stored campaign with status "Sent". It does nothing without
     * a token or campaign id, and it only logs errors.
     */
    private void addContactToCampaign(Context context, String tkn, String userId, boolean bLead) {
        if(TextUtils.isEmpty(tkn))
            return;

        String sCampID = Crm.getTmp2Value(context, "campaign_id");

        if(TextUtils.isEmpty(sCampID))
            return;

        JSONObject contToCmpn = new JSONObject();
        try {
            contToCmpn.put("CampaignId", sCampID);

            if(bLead) contToCmpn.put("LeadId", userId);
            else contToCmpn.put("ContactId", userId);

            contToCmpn.put("Status", "Sent");

            String sURL = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context),
                    String.format("%s%s/", "services/data/v55.0/sobjects/", "CampaignMember"));

            Log.d("CardData","addContactToCampaign url: "+sURL +"; jo: " + contToCmpn.toString());
            Crm.salesforceRequest(context, tkn, sURL, 3, contToCmpn.toString(), true);
        }
        catch (Exception ex){
            Log.e("CardData",String.format("addContactToCampaign E: %s", ex.getMessage()));
            return;
        }
    }

    /**
     * Returns true only when the name was added. It returns false for an empty name, a duplicate
     * (ignoring case), or a list that already holds more than 10 names, which is what ends the
     * INVALID_FIELD retries.
     */
    private boolean addFieldToExcludeArrSalesForce(String errFld) {
        if(TextUtils.isEmpty(errFld))
            return false;
        if (arrExcludeSalesForceFld == null) {
            arrExcludeSalesForceFld = new String[] {errFld};
            return true;
        } else {
            if (arrExcludeSalesForceFld.length > 10)
                return false;
            for(int i = 0; i < arrExcludeSalesForceFld.length; ++i) {
                if(errFld.equalsIgnoreCase(arrExcludeSalesForceFld[i]))
                    return false;
            }
            String[] arr = new String[arrExcludeSalesForceFld.length + 1];
            System.arraycopy(arrExcludeSalesForceFld, 0, arr, 0, arrExcludeSalesForceFld.length);
            arr[arr.length - 1] = errFld;
            arrExcludeSalesForceFld = new String[arr.length];
            System.arraycopy(arr, 0, arrExcludeSalesForceFld, 0, arr.length);
        }
        return true;
    }

    /**
     * Puts a backslash in front of every listed special character. Backslash comes first in the
     * list, so backslashes added for later characters are not escaped a second time. For example,
     * "a(b" becomes "a\(b". Null or empty input is returned unchanged.
     */
    private String corectionStringForSearch(String name) {
        char[] simb = new char[]{'\\','?','&','|','!','{','}','[',']','(',')','^','~','*',':','"','\'','+','-'};

        if (TextUtils.isEmpty(name))
            return name;

        for(char c: simb) {
            name = corectionStrOnChar(name, c);
        }
        return name;
    }

    /**
     * Escapes the first occurrence of c and recurses on the rest of the string, so the recursion
     * depth equals the number of occurrences.
     */
    private String corectionStrOnChar(String name, char c) {
        int p = name.indexOf(c);
        if(p < 0)
            return name;
        return String.format("%s\\%s%s", name.substring(0, p), c, corectionStrOnChar(name.substring(p + 1, name.length()), c));
    }
}
