/*
 * Builds a CRM person record from the card's recognized fields, sends it to the CRM, then uploads
 * the card's attached files to the new record; further helpers find or create organizations,
 * attach files to lead or contact records, and probe for an existing contact by email.
 * sendToPipedriveCrm picks one of two mapping paths: user-configured mappings in cstmItemsList
 * when that list is set, otherwise a fixed table of app field names to CRM keys. Failures are
 * reported through the shared ErrorLog, which each send clears first, and through the static
 * NEED_SEND_ERROR flag. Each attachment helper makes two requests in a fixed order, because the
 * second one needs the file id returned by the first.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    /**
     * Static, so it is shared by every instance; handlePipedriveNameError sets it to false when
     * the person has no name, and nothing in this class sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;
    /**
     * A non-null list selects the custom-mapping path in sendToPipedriveCrm; only SettingItemView
     * elements are read, and elements of any other type are skipped.
     */
    private List<Object> cstmItemsList;

    /**
     * Returns true once the person is created (status 201), even if attachments fail afterwards;
     * returns false on a validation failure, a null response or any other status, with details
     * left in ErrorLog.
     */
    private boolean sendToPipedriveCrm(Context context) throws Exception {
        // Parallel arrays: fldNameApp[i] is read from the card and sent under fldNamePipedive[i].
        // A "phone " key carries the phone label after the space, and a key starting with ":" is
        // not sent as a person field but is written into the note text. Both arrays need at least
        // 21 entries, because the fixed loop runs to 21 and index 20 is the description.
        final String[] fldNameApp = {"FirstName", "MiddleName", "LastName",
                "Work", "Mobile", "Fax", "Company", "Email",
                "JobDepartment", "JobPosition", "Web", "StreetAddress", "City", "Region", "ZipCode", "Country",
                "twitter", "skype", "facebook", "linkedin", "DescrWithoutUrls"};

        final String[] fldNamePipedive = {"first_name", "MiddleName", "last_name",
                "phone work", "phone mobile", "phone other", "org_id", "email",
                ":department", ":title", ":website",
                ":address", ":city", ":state", ":zip", ":country",
                ":twitter", ":skype", ":facebook", ":linkedin", ":note"};

        String str, name = "";
        boolean bFirst = true;
        JSONArray jEmails = new JSONArray(), jPhones = new JSONArray();
        JSONObject createUserJSON = new JSONObject();

        // Clearing first means the isError check below sees only errors raised during this send.
        ErrorLog.Clear();

        if (cstmItemsList != null) {
            Log.d("CardData", "sendToPipedriveCrm pd with custom fields");
            // Custom values come from the DescrWithoutUrls field, split with a comma separator
            // into a key-to-value map; a null map aborts the send.
            JSONObject joCstmValuesMapApp = getMapFieldValue(context, getField(fldNameApp[20], 0), ",");
            if (joCstmValuesMapApp == null) {
                // A generic error is recorded only when the map builder has not already logged a
                // more specific one.
                if (!ErrorLog.isError())
                    ErrorLog.set(0, "", context.getString(R.string.err_handle_cstm_field_value), true,
                            ErrorLog.TypeTask.SAVE);
                return false;
            }

            Log.d("CardData", "sendToPipedriveCrm getMapFieldValue: " + joCstmValuesMapApp);
            if (!testCstmMandatoryField(context, joCstmValuesMapApp, null))
                return false;

            // When this value is non-empty, a mapping whose CRM field is "BCR Note" reads its
            // value from this key instead of its own name.
            String bcrNoteVal = pipedriveCustFieldCheckExistsBCRNote(context, joCstmValuesMapApp);
            Log.d("CardData", "sendToPipedriveCrm bcrNoteKey: " + bcrNoteVal);

            // bFirst marks the primary phone: only the first phone mapping is parsed with true,
            // and every later one gets false.
            bFirst = true;
            for (int i = 0; i < cstmItemsList.size(); i++) {
                if (!(cstmItemsList.get(i) instanceof SettingItemView))
                    continue;

                JSONObject joItem = ((SettingItemView) (cstmItemsList.get(i))).succGetFieldSet();
                if (joItem == null) {
                    Log.e("CardData", "sendToPipedriveCrm set error skip!!!");
                    continue;
                }

                // Mappings flagged "ignore" are left out of the request.
                if (joItem.optBoolean("ignore", false)) {
                    continue;
                }

                String crmField = joItem.optString("crm_field", "");
                String crmFieldType = joItem.optString("crm_type", "");
                if (TextUtils.isEmpty(crmField)) {
                    Log.e("CardData", "sendToPipedriveCrm crmFld empty!!!");
                    continue;
                }

                String cstmFldKey = crmField;
                if ("BCR Note".equalsIgnoreCase(crmField) && !TextUtils.isEmpty(bcrNoteVal))
                    cstmFldKey = bcrNoteVal;

                // An empty value means the card has nothing for this field, so the key is left out
                // of the request.
                str = joCstmValuesMapApp.optString(cstmFldKey, "");
                if (TextUtils.isEmpty(str))
                    continue;

                // A phone value holds several numbers joined by "!#!". They are parsed into one
                // JSON array, and the key is then removed from the map, so any later mapping to
                // "phone" finds no value and is skipped.
                if ("phone".equalsIgnoreCase(cstmFldKey)) {
                    String[] parse2 = str.split("!#!");
                    JSONArray jaList = joCstmValuesMapApp.optJSONArray(cstmFldKey + "_serv\u0456ce");

                    JSONArray jaPhones = new JSONArray();
                    pipedriveCustFieldParsePhone(context, parse2, jaList, jaPhones, bFirst);
                    createUserJSON.put(cstmFldKey, jaPhones);
                    joCstmValuesMapApp.remove(cstmFldKey);
                    bFirst = false;
                } else {

                    // Other multi-part values are joined with spaces, so "Main St!#!5" is sent as
                    // "Main St 5".
                    if (str.contains("!#!"))
                        str = str.replaceAll("!#!", " ");

                    // The organization name is replaced by its numeric id; -1 means no id was
                    // obtained, and the field is then left out rather than sent as text.
                    if ("org_id".equalsIgnoreCase(cstmFldKey)) {
                        int id = pipedriveGetCompanyId(context, str);
                        if (id == -1)
                            continue;

                        str = "" + id;

                    }

                    createUserJSON.put(cstmFldKey, str);
                }
            }

            // A name is required, so one is built from first and last names when no mapping
            // supplied it: "Ann" and "" gives "Ann" after trim, and two empty parts abort the
            // send.
            if (TextUtils.isEmpty(createUserJSON.optString("name"))) {
                str = (createUserJSON.optString("first_name", "") + " " +
                        createUserJSON.optString("last_name", "")).trim();
                if (TextUtils.isEmpty(str)) {
                    handlePipedriveNameError(context);
                    return false;
                }
                createUserJSON.put("name", str);
            }
        } else {
            Log.d("CardData", "sendToPipedriveCrm pd without custom fields");

            bFirst = true;
            boolean bFirstEmail = true;

            // BCR_Note holds the key of the custom field that collects the extra values
            boolean bBCRNote = (Crm.getIntPrefsByKey(context, "cr_custom_fld") == 1);
            String BCR_Note = "";
            // The note field is used only when the preference is on and a key is found; an empty
            // key turns collection off, so ":" fields are then dropped.
            if (bBCRNote) {
                BCR_Note = getPipedriveCustomField(context);
                bBCRNote = !TextUtils.isEmpty(BCR_Note);
            }
            String notes = "";

            for (int i = 0; i < 21; i++) {
                str = getField(fldNameApp[i], 0).trim();
                // Every app field containing "Name" is appended before the emptiness test, with a
                // trim at each step: "Ann" + "" + "Lee" gives "Ann Lee" with no extra spaces.
                if (fldNameApp[i].contains("Name")) {
                    name = (name + " " + str).trim();
                    continue;
                }

                if (TextUtils.isEmpty(str))
                    continue;

                // "phone work" splits into the label "work"; the first phone added is marked
                // primary.
                if (fldNamePipedive[i].contains("phone")) {
                    String[] parts = fldNamePipedive[i].split(" ");
                    jPhones.put(getPipedriveTmpJson(parts[1], str, bFirst));
                    bFirst = false;
                } else if (fldNamePipedive[i].contains("email")) {
                    // A space means several addresses; only those passing Utils.isEmailValid are
                    // kept, the first labeled "work" and primary, the rest "other". A value
                    // without a space is added as "work" without that check.
                    if (str.contains(" ")) {
                        //parse str on email list
                        String[] emails = str.split(" ");
                        for (int j = 0; j < emails.length; j++) {
                            if (Utils.isEmailValid(emails[j])) {
                                String valStr = bFirstEmail ? "work" : "other";
                                jEmails.put(getPipedriveTmpJson(valStr, emails[j], bFirstEmail));
                                bFirstEmail = false;
                            }
                        }
                    } else {
                        jEmails.put(getPipedriveTmpJson("work", str, bFirstEmail));
                        bFirstEmail = false;
                    }
                } else if (fldNameApp[i].equalsIgnoreCase("Company")) {
                    // The company goes under org_id only when an id is found; otherwise no
                    // organization is sent.
                    int id = pipedriveGetCompanyId(context, str);
                    if (id != -1)
                        createUserJSON.put(fldNamePipedive[i], id);
                } else if (fldNamePipedive[i].contains(":")) {  //custom fields
                    if (bBCRNote) {
                        int index = fldNamePipedive[i].indexOf(":");
                        // ":city" with "Paris" appends "city : Paris;\r" to the note text.
                        str = String.format("%s : %s;\r",
                                fldNamePipedive[i].substring(index + 1, fldNamePipedive[i].length()), str);
                        notes = notes + str;
                    }
                } else {
                    createUserJSON.put(fldNamePipedive[i], str);
                }
            }

            if (TextUtils.isEmpty(name)) {
                handlePipedriveNameError(context);
                return false;
            }

            if (!TextUtils.isEmpty(name)) {
                createUserJSON.put("name", name);
            }

            // bFirst is false only after at least one phone was added, so the phone array is never
            // sent empty; the email flag works the same way.
            if (!bFirst)
                createUserJSON.put("phone", jPhones);

            if (!bFirstEmail)
                createUserJSON.put("email", jEmails);

            if (!TextUtils.isEmpty(notes) && bBCRNote)
                createUserJSON.put(BCR_Note, notes);

            Log.d("CardData", "sendToPipedriveCrm BCR_Note: " + bBCRNote);
        }

        Log.d("CardData", "sendToPipedriveCrm create jo: " + createUserJSON);
        String[] resp = Crm.requestToPipedriveCrm(context, 3, "persons", "", createUserJSON, true);

        if (resp == null)
            return false;

        // Only 201 counts as created; every other status falls through to the error parsing below.
        if ("201".equalsIgnoreCase(resp[0])) {
            Log.d("CardData", "sendToPipedriveCrm SUCC");
            try {
                JSONObject joData = new JSONObject(resp[1]);
                JSONObject jo = null;
                String id = "";

                // A 201 reply without success=true still counts as sent, but no attachments are
                // uploaded because there is no id.
                if (joData.optBoolean("success", false)) {
                    jo = joData.getJSONObject("data");
                    id = jo.optString("id");
                } else
                    return true;


                // attach file
                if (!TextUtils.isEmpty(id)) {
                    // "Attach" holds a JSON array of objects with filePath and cardNote. Each file
                    // is named from its note and a 1-based position: note "Visit" at index 0 gives
                    // "Visit_1.".
                    String sAttach = getField("Attach", 0);
                    if (!TextUtils.isEmpty(sAttach)) {
                        JSONArray jaAttach = new JSONArray(sAttach);
                        if (jaAttach.length() > 0) {
                            for (int i = 0; i < jaAttach.length(); i++) {
                                JSONObject joItem = jaAttach.getJSONObject(i);
                                if (joItem == null) {
                                    Log.e("CardData", "sendToPipedriveCrm attach file null json item: " + i);
                                    continue;
                                }

                                // A failed upload only shows a toast; the other files are still
                                // tried and the result stays true.
                                if (!pipedriveAttachFiles(context, joItem.optString("filePath"),
                                        String.format("%s_%d.", joItem.optString("cardNote"), i + 1), id)) {
                                    showToastAttachError(context);
                                }
                            }
                        }
                    }
                }


            } catch (Exception e) {
                // A parse or attachment error is only logged; the person already exists, so true
                // is still returned.
                Log.e("CardData", "sendToPipedriveCrm E56: " + e.getMessage());
            }

            return true;
        }

        try {
            // A non-numeric status or a non-JSON body lands in the catch and is only logged.
            // Otherwise Utils.getSmartDescriptionError returns three strings, the third read as a
            // "true"/"false" flag for ErrorLog.
            int code = Integer.parseInt(resp[0]);
            JSONObject joError = new JSONObject(resp[1]);
            String sErr = joError.optString("error");
            if (!TextUtils.isEmpty(sErr)) {
                String err[] = Utils.getSmartDescriptionError(context, "pipedrivecrm",
                        code, sErr, "");
                ErrorLog.set(code, err[0], err[1],
                        err[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToPipedriveCrm E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Formats the missing-field message with "Name" and clears NEED_SEND_ERROR before recording
     * the error.
     */
    private void handlePipedriveNameError(Context context) {
        Log.e("CardData", "Err - empty Name");
        String errMsg = String.format(context.getString(R.string.prefs_crm_not_filled_msg), "Name");
        NEED_SEND_ERROR = false;
        ErrorLog.set(0, errMsg, "", true, ErrorLog.TypeTask.SAVE);

    }

    /**
     * Returns the id of the first entry in ja whose name equals name, ignoring case; entries
     * without a name are skipped. With no match, or if the scan throws, a new organization is
     * created, and -1 is returned if that fails.
     */
    private int serchOrAddCompanyToPipedriveCrm(Context context, String name, JSONArray ja) {
        int id = -1;
        try {
            boolean bCompanyExsist = false;
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = (JSONObject) ja.get(i);
                String c = jo.optString("name");
                if (TextUtils.isEmpty(c))
                    continue;

                if (name.equalsIgnoreCase(c)) {
                    bCompanyExsist = true;
                    id = jo.optInt("id");
                    break;
                }
            }

            if (bCompanyExsist) {
                Log.d("CardData", "serchOrAddCompanyToPipedriveCrm id: " + id);
                return id;
            }

        } catch (Exception e) {
        }

        try {
            id = addCompanyToPipedriveCrm(context, name);
        } catch (Exception e) {
        }

        return id;
    }

    /**
     * Returns data.id from a 201 reply with success=true, and -1 for a null response, success
     * false or missing data; any other status returns -1 unchanged. optInt yields 0 if data has no
     * id.
     */
    private int addCompanyToPipedriveCrm(Context context, String name) throws Exception {
        int id = -1;
        JSONObject creteOrgJson = new JSONObject();
        creteOrgJson.put("name", name);
        String[] resp = Crm.requestToPipedriveCrm(context, 3, "organizations/",
                "", creteOrgJson, true);

        JSONObject jObj, jObj2;

        if (resp == null)
            return -1;
        if ("201".equalsIgnoreCase(resp[0])) {
            jObj2 = new JSONObject(resp[1]);
            if (!jObj2.optBoolean("success"))
                return -1;

            jObj = jObj2.optJSONObject("data");
            if (jObj == null)
                return -1;

            id = jObj.optInt("id");
            Log.d("CardData", String.format("addCompanyToPipedriveCrm added company: %s; id: %d", name, id));
        }

        return id;
    }

    /**
     * Builds one multi-value entry of the form {label, value, primary}, as used in the phone and
     * email arrays; null if building it fails.
     */
    private JSONObject getPipedriveTmpJson(String label, String val, boolean bPrimary) {
        try {
            JSONObject o = new JSONObject();
            o.put("label", label);
            o.put("value", val);
            o.put("primary", bPrimary);
            return o;
        } catch (Exception e) {
        }

        return null;
    }

    // request1 uploads the file to the person (multipart)
    // request2 updates the name and description of the uploaded file
    private boolean pipedriveAttachFiles(Context context, String filePath, String cardNote, String itemId) {
        // With no path there is nothing to upload, so it fails at once.
        if (TextUtils.isEmpty(filePath))
            return false;

        // The same key is sent as a bearer token on both the upload request and the update
        // request.
        String crmSec = Crm.getCrmSecurityKey(context);

        try {
            //request1
            RestClient rc = new RestClient("https://api-proxy.pipedrive.com/files");
            rc.addMultipartFilePart("file", filePath);
            rc.addMultipleParam("person_id", itemId);
            rc.addHeader("Authorization", "Bearer " + crmSec);

            rc.execute(7);
            String response = rc.getResponse();
            int code = rc.getResponseCode();
            Log.d("CardData", String.format("pipedriveAttachFiles send file code: %d; resp: %s", code, response));

            // The follow-up update runs only after a 201 with success=true, because it needs
            // data.id from this reply.
            if (code == 201) {
                JSONObject jsonData = new JSONObject(response);
                //check
                if (jsonData.getBoolean("success")) {
                    JSONObject jData = jsonData.getJSONObject("data");
                    String fileId = jData.getString("id");

                    JSONObject jo = new JSONObject();
                    // The trailing dot in cardNote sits between the note and the value from
                    // Utils.getFileExt; the description removes every dot, so "Visit_1." becomes
                    // "Visit_1".
                    jo.put("name", (cardNote + Utils.getFileExt(filePath)));
                    jo.put("description", cardNote.replace(".", ""));
                    Log.d("CardData", "pipedriveAttachFiles json: " + jo);

                    //request2
                    String url2 = "https://api-proxy.pipedrive.com/files/" + fileId;
                    RestClient rc2 = new RestClient(url2);
                    rc2.addHeader("Authorization", "Bearer " + crmSec);
                    rc2.setJSON(jo);

                    try {
                        rc2.execute(8);
                        String response2 = rc2.getResponse();
                        int code2 = rc2.getResponseCode();
                        Log.d("CardData", String.format("pipedriveAttachFiles update file code: %d; resp: %s", code2, response2));

                        // Only 200 on the update counts; a file that uploads but fails the update
                        // still returns false.
                        if (code2 == 200)
                            return true;

                    } catch (Exception e) {
                        Log.e("CardData", "pipedriveAttachFiles update file E: " + e.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            Log.e("CardData", "pipedriveAttachFiles E: " + e.getMessage());
        }

        return false;
    }

    // request1 creates the file record for the lead or contact (json)
    // request2 sends the file data via multipart with the ".ASPXAUTH" cookie
    private boolean bpmAttachFiles(Context context, String filePath, String coMentsStr, String id, boolean isLead) {
        Log.d("CardData", "bpmAttachFiles(" + filePath + ", " + coMentsStr + ", " + id + ")", 5);

        // With no path there is nothing to upload, so it fails at once.
        if (TextUtils.isEmpty(filePath))
            return false;

        String sUrl = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(context));
        // The prefix chooses the lead or contact file collection and is reused in the upload URL,
        // so both requests address the same collection.
        String sPrefix = isLead ? "FileLeadCollection" : "ContactFileCollection";
        String authStr = CrmData.getCrmSecurityKey(context);
        JSONObject jo = new JSONObject();

        try {
            jo.put("Name", (coMentsStr + Utils.getFileExt(filePath)));
            jo.put("Notes", "File added from BCR");
            jo.put("TypeId", "529bc2f8-0ee0-df11-971b-001d60e938c6");
            jo.put("Version", "1");
            // The owner key depends on isLead and must match the collection chosen by the prefix.
            jo.put(isLead ? "LeadId" : "ContactId", id);

        } catch (Exception e) {
            Log.e("CardData", "bpmAttachFiles json E: " + e.getMessage());
            return false;
        }

        Log.d("CardData", "bpmAttachFiles jo: " + jo);

        String[] resp = requestToBpmCrm(context, sPrefix, 3, jo.toString(), true);

        String fileID = "";
        // Step 1 succeeds only on 201 with a non-empty body; the new record id is read from d.Id.
        if ("201".equalsIgnoreCase(resp[0])) {
            String body = resp[1];
            if (body.isEmpty()) {
                Log.e("CardData", "bpmAttachFiles (step1) response isEmpty.");
                return false;
            }

            Log.d("CardData", "bpmAttachFiles (step1) resp: " + body);
            try {
                JSONObject joD = new JSONObject(body);
                JSONObject d = joD.optJSONObject("d");
                fileID = d.optString("Id");
            } catch (Exception e) {
                Log.e("CardData", "bpmAttachFiles (step1) id E: " + e.getMessage());
                return false;
            }
        } else {
            Log.e("CardData", "bpmAttachFiles (step1) code: " + resp[0] + "; resp: " + resp[1]);
            return false;
        }

        if (fileID == null || fileID.isEmpty()) {
            Log.e("CardData", "bpmAttachFiles (step2) fileID is empty or null.");
            return false;
        }

        //send file multipart
        sUrl += sPrefix + "(guid'" + fileID + "')/Data";
        RestClient rc;

        int code = 0;
        String response = "";

        try {
            rc = new RestClient(sUrl);
            rc.addMultipartFilePart("FILES", filePath);
            // The file upload is authorized by the ".ASPXAUTH" cookie, unlike the first request.
            rc.addCookies(".ASPXAUTH", authStr);

            rc.execute(10);
            response = rc.getResponse();
            code = rc.getResponseCode();

        } catch (Exception e) {
            Log.e("CardData", "bpmAttachFiles E: " + e.getMessage());
            return false;
        }

        Log.d("CardData", String.format("bpmAttachFiles send file (step2) code: %d; resp: %s ", code, response));

        // Only 204 counts as success; any other code returns false.
        if (code == 204) {
            Log.d("CardData", "bpmAttachFiles success");
            return true;
        }

        return false;
    }

    /**
     * Returns true only when the contact profile lookup for this email answers 200, that is, a
     * contact with the email exists; false for an empty email, any other status or an exception.
     */
    private boolean hubspotSeekEmailDublicate1(Context context, String email) {
        if (TextUtils.isEmpty(email))
            return false;

        String apiKey, oAuthKey, sUrl;
        apiKey = Crm.getCrmPassword(context);
        oAuthKey = Crm.getCrmSecurityKey(context);
        try {
            String contactLink = "https://api.hubapi.com/" + String.format("contacts/v1/contact/email/%s/profile", email);
            Log.d("CardData", "hubspotSeekEmailDublicate url: " + contactLink);
            sUrl = contactLink;
            // The OAuth key takes priority: when it is empty, the API key is added as a query
            // parameter, otherwise the OAuth key goes in a bearer header.
            if (TextUtils.isEmpty(oAuthKey)) {
                sUrl += ("?hapikey=" + apiKey);
            }

            RestClient rc = new RestClient(sUrl);
            if (!TextUtils.isEmpty(oAuthKey))
                rc.addHeader("Authorization", "Bearer " + oAuthKey);

            rc.execute(1);
            String response = rc.getResponse();
            int code = rc.getResponseCode();
            Log.d("CardData", String.format("hubspotSeekEmailDublicate code: %d; resp: %s ", code, response), 5);

            if (code == 200) {
                return true;
            }

        } catch (Exception e) {
            Log.e("CardData", "hubspotSeekEmailDublicate E: " + e.getMessage());
        }


        return false;

    }



}
