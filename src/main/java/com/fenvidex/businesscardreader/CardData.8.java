/*
 * Pushes one scanned contact's fields to an external CRM, either the Workbooks web API or a Google
 * spreadsheet, and records failures through ErrorLog for the caller to show. For Workbooks,
 * sendToWorkbooks builds a form-encoded POST whose parameter names come from arrays kept
 * index-aligned with bcrFieldsForStandartCrm. It uses workbooksAddParams to prefix names when a
 * sales lead is saved, resolves the company through getWorkbooksOrganisationId, then attaches a
 * text note and link notes to the created record. Every Workbooks request is signed by
 * workbooksSetCredential from the stored CRM key, and a rejected session triggers one re-login and
 * one recursive retry. For Google Sheets, sendToGoogleSheet makes sure a sheet named BCR exists
 * and appends one row in the same field order.
 */
package com.fenvidex.businesscardreader;
import android.content.Context;
import android.text.TextUtils;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    /**
     * Set to false only when the contact has no name, so this local validation failure can be told
     * apart from a transport or server error; nothing here sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;
    /**
     * Field keys read through getField, in an order shared by every per-CRM array: index i here
     * pairs with index i of the Workbooks name and type arrays and of the sheet titles, so adding
     * or reordering an entry means changing all of them together. Description must stay last
     * because its handling prepends text to the notes gathered from earlier entries.
     */
    private static final String[] bcrFieldsForStandartCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company",
            "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook",
            "linkedin", "Description"};

    private String FirstName = "";
    private String LastName = "";
    private String MiddleName = "";
    String Work = "";
    String Mobile = "";
    String Fax = "";
    private String Company = "";
    private String JobPosition = "";
    private String JobDepartment = "";
    private String ZipCode = "";
    private String Country = "";
    private String City = "";
    private String Email = "";
    private String Web = "";
    /**
     * VoiceNote and ImgNote hold labelled link text; when non-empty, each becomes a separate
     * Workbooks link note after the record is created.
     */
    private String VoiceNote = "";
    private String ImgNote = "";

    /**
     * Creates a person, or a sales lead when Crm.isLeadNeedSave says so, and returns true once
     * Workbooks reports success, even if the follow-up notes fail. The retry flag allows exactly
     * one re-login: the recursive calls pass false, so a second rejection ends in false instead of
     * looping.
     */
    private boolean sendToWorkbooks(Context ctx, boolean retry) {
        Log.d("CardData", "sendToWorkbooks");
        // Cleared first so that any ErrorLog entry present afterwards belongs to this save.
        ErrorLog.Clear();

        // Workbooks parameter names, index-aligned with bcrFieldsForStandartCrm. Entries
        // containing a space are not API fields: the word after the space becomes a label in the
        // note text, so "a Skype" with value abc adds "Skype: abc;" to notes.
        String[] stringBookEngParams = new String[]{
                "person_middle_name", "person_first_name", "person_last_name", "main_location[telephone]", "main_location[mobile]", "main_location[fax]",
                "JobDepartment", "person_job_title", "employer_name", "website", "main_location[email]",
                "main_location[street_address]", "main_location[town]", "main_location[county_province_state]", "main_location[postcode]", "main_location[country]",
                "a Skype", "a Twitter", "a Facebook", "a Linkedin", "Description"};
        String[] stringBookTypeParams;
        boolean needLead = Crm.isLeadNeedSave(ctx);
        String notes, url;

        try {
            // Per-index kind of each field: "p" marks a person attribute and "o" an organisation
            // or location attribute, which workbooksAddParams turns into person_lead_party or
            // org_lead_party prefixes for leads; any other string gives an empty prefix.
            stringBookTypeParams = new String[]{"p", "p", "p", "o", "o", "o", "JobDepartment", "p", "o", "o",
                    "o", "o", "o", "o", "o", "o", "a Skype", "a Twitter", "a Facebook", "a Linkedin", "Description"};
            notes = "";
            url = needLead ? "https://secure.workbooks.com/crm/sales_leads.api" : "https://secure.workbooks.com/crm/people.api";

            RestClient client = new RestClient(url);
            client.addParam("client", "api");
            client.addParam("api_version", "1");
            client.addParam("lock_version", "0");
            client.addParam("id", "0");
            client.addParam("__method", "POST");
            // Without a usable stored key the save stops here, before any request is sent, with
            // the authorisation error already logged by workbooksSetCredential.
            if (!workbooksSetCredential(ctx, client, needLead)) return false;

            // Joins first, middle and last name with single spaces, trimming so that missing parts
            // leave no gaps: first "Ann", middle "", last "Lee" gives "Ann" and then "Ann Lee".
            String bookParamValue = String.format("%s %s", getField("FirstName", 0), getField("MiddleName", 0)).trim();
            bookParamValue = String.format("%s %s", bookParamValue, getField("LastName", 0)).trim();
            // A record with no name at all is refused locally, before any network call, and
            // reported as the last-name field being unfilled.
            if (TextUtils.isEmpty(bookParamValue)) {
                NEED_SEND_ERROR = false;
                ErrorLog.set(0, String.format(ctx.getString(R.string.prefs_crm_not_filled_msg), ctx.getString(R.string.LastName)), "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            workbooksAddParams(client, needLead, "p", "name", bookParamValue);

            int i, ssize = bcrFieldsForStandartCrm.length;
            // Each non-empty field becomes a request parameter, a note line or the employer; empty
            // fields are skipped, except Description, which is always processed.
            for (i = 0; i < ssize; i++) {
                bookParamValue = getField(bcrFieldsForStandartCrm[i], 0).trim();
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                    // Description text is placed in front of the lines already collected, so the
                    // final note reads the description first, followed by lines such as "Skype:
                    // abc;".
                    notes = String.format("%s %s", getField("DescrWithoutUrls", 0).trim(), notes);
                } else if (!TextUtils.isEmpty(bookParamValue)) {
                    if (stringBookEngParams[i].contains(" "))
                        notes = String.format("%s %s: %s;\r", notes, stringBookEngParams[i].split(" ")[1], bookParamValue);
                    else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
                        // A lead stores the company as a plain org_lead_party[name] field, while a
                        // person needs the id of an existing or newly created organisation; if no
                        // id can be obtained, the person is saved without an employer link.
                        if (needLead) {
                            workbooksAddParams(client, needLead, stringBookTypeParams[i], "name", bookParamValue);
                        } else {
                            String organisationId = getWorkbooksOrganisationId(ctx, bookParamValue.trim(), true, needLead);
                            if (!TextUtils.isEmpty(organisationId)) client.addParam("employer_link", organisationId);
                        }
                    } else {
                        workbooksAddParams(client, needLead, stringBookTypeParams[i], stringBookEngParams[i], bookParamValue);
                    }
                }
            }
            // An optional campaign id stored by Crm links the new record to a marketing campaign.
            bookParamValue = Crm.getTmp2Value(ctx, "campaign_id");
            if (!TextUtils.isEmpty(bookParamValue)) client.addParam("marketing_campaign_id", bookParamValue);

            // The encoded string is built only for the log line. The first pair gets no ampersand
            // because sParams is still empty; every later pair is prefixed with "&".
            String sParams = "";
            for (NameValuePair n : client.getParams()) {
                String sParam = n.getName() + "=" + URLEncoder.encode(n.getValue(), "UTF-8");
                if (sParams.length() > 1) sParam = "&" + sParam;
                sParams += sParam;
            }
            Log.d("CardData", "sendToWorkbooks params: " + sParams);

            client.addHeader("Content-Type", "application/x-www-form-urlencoded");
            try {
                // A transport failure returns false without setting an ErrorLog entry.
                client.execute(6);
            } catch (Exception e) {
                Log.e("CardData", "sendToWorkbooks E0: " + e.getMessage());
                return false;
            }
            int code = client.getResponseCode();
            String resp = client.getResponse();
            Log.d("CardData", String.format("sendToWorkbooks 1st attempt(%s) code: %d; resp: %s", retry, code, Utils.subStr(resp, 10000, true)), 5);
            // A 200 reply is still checked for the success flag. A false flag is treated both as a
            // possibly lost session, answered by one re-login, and as validation errors to report.
            if (code == 200) {
                JSONObject jsonObject = new JSONObject(resp);
                if (jsonObject.optBoolean("success", false)) {
                    String noteParams = "";
                    JSONArray affectedObjects = jsonObject.optJSONArray("affected_objects");
                    if (affectedObjects != null) {
                        // The id of the first affected object identifies the new record and is
                        // needed to attach notes to it; an id of zero or less skips all notes.
                        JSONObject personInfo = affectedObjects.optJSONObject(0);
                        Log.d("CardData", String.format("sendToWorkbooks JSON person info: %s", Utils.subStr(personInfo.toString(), 10000, true)));
                        int personId = personInfo.optInt("id");
                        if (personId > 0) {
                            client = new RestClient("https://secure.workbooks.com/notes.api");
                            client.addParam("client", "api");
                            client.addParam("api_version", "1");
                            client.addParam("lock_version", "0");
                            client.addParam("id", "0");
                            client.addParam("__method", "POST");
                            // Notes are attached by resource type and id, so the type must match
                            // what was created: SalesLead for leads, Person otherwise.
                            client.addParam("resource_type", "Private::Crm::" + (needLead ? "SalesLead" : "Person"));
                            client.addParam("resource_id", "" + personId);
                            client.addParam("subject", "Business Card Reader Info");
                            client.addParam("text", notes);
                            if (workbooksSetCredential(ctx, client, needLead)) {
                                for (NameValuePair n : client.getParams()) {
                                    String sParam = n.getName() + "=" + URLEncoder.encode(n.getValue(), "UTF-8");
                                    if (noteParams.length() > 1) sParam = "&" + sParam;
                                    noteParams += sParam;
                                }
                                Log.d("CardData", "sendToWorkbooks notes params: " + noteParams);
                                client.addHeader("Content-Type", "application/x-www-form-urlencoded");
                                try {
                                    client.execute(6);
                                    Log.d("CardData", String.format("sendToWorkbooks note code: %d; resp: %s", client.getResponseCode(), Utils.subStr(client.getResponse(), 10000, true)));
                                } catch (Exception e) {
                                    Log.e("CardData", "sendToWorkbooks add note E10: " + e.getMessage());
                                    Log.d("CardData", String.format("sendToWorkbooks add note result: code: %d; resp: %s", client.getResponseCode(), client.getResponse()), 5);
                                }
                                // Link notes are sent only when the text note's credentials were
                                // accepted, and their outcome does not change the return value.
                                if (!TextUtils.isEmpty(ImgNote))
                                    workbooksAddNoteUrl(ctx, personId, ctx.getString(R.string.BCR_photo), ImgNote, needLead);
                                if (!TextUtils.isEmpty(VoiceNote))
                                    workbooksAddNoteUrl(ctx, personId, ctx.getString(R.string.BCR_voice), VoiceNote, needLead);
                            }
                        }
                    }
                    return true;
                } else {
                    // This re-login passes an empty database argument, unlike the 401 branch,
                    // which passes the stored db_id.
                    if (retry) {
                        String crmUserName = Crm.getCrmUserName(ctx);
                        String crmPassword = Crm.getCrmPassword(ctx);
                        String res = Crm.workbooksCrmLogin(ctx, crmUserName, crmPassword, "");
                        if (!TextUtils.isEmpty(res)) {
                            boolean send = sendToWorkbooks(ctx, false);
                            return send;
                        }
                    }
                    // Extracts the first message from a nested errors object: for
                    // {"errors":{"x":{"name":"is blank"}}} lastErr becomes "name : is blank". Only
                    // that first entry is reported, and nothing reaches ErrorLog when the reply
                    // has a different shape.
                    String lastErr = "", errName = "";
                    JSONObject jRespNote;
                    JSONObject jErrors = jsonObject.optJSONObject("errors");
                    if (jErrors != null) {
                        Log.e("CardData", String.format("sendToWorkbooks err resp: %s", jErrors));
                        JSONArray names = jErrors.names();
                        if ((names != null) && !TextUtils.isEmpty(errName = names.optString(0))) {
                            jRespNote = jErrors.optJSONObject(errName);
                            if (jRespNote != null) {
                                names = jRespNote.names();
                                if ((names != null) && (!TextUtils.isEmpty(errName = names.optString(0)))) {
                                    lastErr = jRespNote.optString(errName);
                                    if (!TextUtils.isEmpty(lastErr))
                                        lastErr = String.format("%s : %s", errName, lastErr);
                                }
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(lastErr)) {
                        ErrorLog.set(0, lastErr, "", true, ErrorLog.TypeTask.SAVE);
                    }
                    return false;
                }
            } else if ((code == 401) && (retry)) {
                // On 401 the database id is read again from the stored key, so the new login
                // targets the same database; a failed login falls through to false.
                JSONObject jsonObject = new JSONObject(CrmData.getCrmKey(ctx));
                int dbId = jsonObject.getInt("db_id");
                String res = Crm.workbooksCrmLogin(ctx, Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), "" + dbId);
                if (!TextUtils.isEmpty(res)) {
                    boolean send = sendToWorkbooks(ctx, false);
                    return send;
                }

            }
        } catch (Exception e) {
            // JSON, encoding and other unexpected exceptions end here and return false without an
            // ErrorLog entry.
            Log.e("CardData", "sendToWorkbooks E: " + e.getMessage());
        }
        return false;
    }

    /**
     * For leads, wraps each name in a lead-party prefix; for people the name is used unchanged. A
     * bracketed name keeps its bracket part after the wrapper: type "o" with
     * "main_location[telephone]" gives "org_lead_party[main_location][telephone]", and type "p"
     * with "person_first_name" gives "person_lead_party[person_first_name]". A type other than "p"
     * or "o" leaves the prefix empty, so "JobDepartment" becomes "_lead_party[JobDepartment]".
     */
    private void workbooksAddParams(RestClient client, boolean needSave, String type, String param, String value) {
        if (needSave) {
            String pref = "";
            switch (type) {
                case "p":
                    pref = "person";
                    break;
                case "o":
                    pref = "org";
                    break;
            }
            if (param.contains("[")) {
                int index = param.indexOf("[");
                param = String.format("%s_lead_party[%s]%s", pref, param.substring(0, index), param.substring(index, param.length()));
            } else param = String.format("%s_lead_party[%s]", pref, param);
            client.addParam(param, value);
        } else client.addParam(param, value);
    }

    /**
     * Posts an external link note on the SalesLead or Person record with id personId. The link is
     * the text after the first ": ", so "Photo: abc" yields "abc"; text without that separator is
     * sent whole. Failures are only written to the log.
     */
    private boolean workbooksAddNoteUrl(Context ctx, int personId, String subject, String text, boolean needLead) {
        String sParams = "";
        try {
            int index = text.indexOf(": ");
            String url = index > -1 ? text.substring(index + 2) : text;
            RestClient client = new RestClient("https://secure.workbooks.com/external_link_notes.api");
            client.addParam("client", "api");
            client.addParam("lock_version", "0");
            client.addParam("__method", "POST");
            client.addParam("resource_type", "Private::Crm::" + (needLead ? "SalesLead" : "Person"));
            client.addParam("resource_id", "" + personId);
            client.addParam("subject", subject);
            client.addParam("external_href", url);
            if (workbooksSetCredential(ctx, client, needLead)) {
                for (NameValuePair n : client.getParams()) {
                    String sParam = n.getName() + "=" + URLEncoder.encode(n.getValue(), "UTF-8");
                    if (sParams.length() > 1) sParam = "&" + sParam;
                    sParams += sParam;
                }
                Log.d("CardData", "workbooksAddNoteUrl params: " + sParams);
                client.addHeader("Content-Type", "application/x-www-form-urlencoded");
                try {
                    client.execute(6);
                    Log.d("CardData", String.format("workbooksAddNoteUrl code: %d; resp: %s", client.getResponseCode(), Utils.subStr(client.getResponse(), 10000, true)));
                } catch (Exception e) {
                    Log.e("CardData", "workbooksAddNoteUrl add url E10: " + e.getMessage());
                    sParams = client.getResponse();
                    Log.d("CardData", String.format("workbooksAddNoteUrl add url code: %d  resp: %s", client.getResponseCode(), sParams));
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Copies the session stored by CrmData.getCrmKey into the request: the user id as assigned_to
     * (lead_id instead for leads, when present), token as _authenticity_token, and session_id as
     * the Workbooks-Session cookie. A missing key or unparsable JSON logs a fixed authorisation
     * error and returns false.
     */
    private boolean workbooksSetCredential(Context ctx, RestClient client, boolean needLead) {
        try {
            int session_id;
            JSONObject jsonObject = new JSONObject(CrmData.getCrmKey(ctx));
            // fails when the stored key has no database id
            jsonObject.getInt("db_id");
            session_id = jsonObject.getInt("id");
            if (needLead) session_id = jsonObject.optInt("lead_id", session_id);
            client.addParam("assigned_to", "" + session_id);
            client.addParam("_authenticity_token", jsonObject.getString("token"));
            client.addCookies("Workbooks-Session", jsonObject.getString("session_id"));
            return true;
        } catch (Exception e) {
            ErrorLog.set(0, ctx.getString(R.string.smartErrDescrActPrem401), "", true, ErrorLog.TypeTask.SAVE);
            return false;
        }
    }

    /**
     * Returns the id of the organisation whose name equals company, creating one when none is
     * found; "" means no id could be obtained. globalFirstAttempt allows one re-login and
     * recursive retry when the search reply has success false.
     */
    private String getWorkbooksOrganisationId(Context ctx, String company, boolean globalFirstAttempt, boolean needLead) {
        Log.d("CardData", "getWorkbooksOrganisationId");
        if (TextUtils.isEmpty(company)) return "";

        try {
            RestClient client = new RestClient("https://secure.workbooks.com/crm/organisations.api");
            client.addParam("client", "api");
            client.addParam("api_version", "1");
            // The _ff, _ft and _fc values form one filter triple, meaning field name, operator eq
            // and compared value; only the name and id columns are requested.
            client.addParam("_ff[]", "name");
            client.addParam("_ft[]", "eq");
            client.addParam("_fc[]", company);
            client.addParam("_select_columns[]", "name");
            client.addParam("_select_columns[]", "id");
            workbooksSetCredential(ctx, client, needLead);
            client.execute(1);
            int code = client.getResponseCode();
            String resp = client.getResponse();
            Log.d("CardData", String.format("getWorkbooksOrganisationId get 1st attempt(%s) code: %d  resp: %s", globalFirstAttempt, code, Utils.subStr(resp, 200, true)), 5);
            if (code == 200) {
                JSONObject jsonObject = new JSONObject(resp);
                if (!jsonObject.optBoolean("success", false)) {
                    if (globalFirstAttempt) {
                        String crmUserName = Crm.getCrmUserName(ctx);
                        String crmPassword = Crm.getCrmPassword(ctx);
                        String res = Crm.workbooksCrmLogin(ctx, crmUserName, crmPassword, "");
                        if (!TextUtils.isEmpty(res)) {
                            return getWorkbooksOrganisationId(ctx, company, false, needLead);
                        }

                    }
                } else {
                    // When several organisations share the name, the first matching row wins.
                    int totalResults = jsonObject.optInt("total", 0);
                    if (totalResults > 0) {
                        String foundId = jsonObject.getJSONArray("data").getJSONObject(0).optString("id");
                        if (!TextUtils.isEmpty(foundId)) return foundId;
                    }
                }
                // Reached when the search found nothing, or reported failure without a successful
                // re-login: the company is then created and the new id from data.id is returned.
                client = new RestClient("https://secure.workbooks.com/crm/organisations.api");
                client.addParam("client", "api");
                client.addParam("api_version", "1");
                client.addParam("lock_version", "0");
                client.addParam("id", "0");
                client.addParam("name", company);
                workbooksSetCredential(ctx, client, needLead);
                client.addHeader("Content-Type", "application/x-www-form-urlencoded");
                client.execute(2);

                code = client.getResponseCode();
                resp = client.getResponse();
                Log.d("CardData", String.format("getWorkbooksOrganisationId add 1st attempt(%s) code: %d  resp: %s", globalFirstAttempt, code, Utils.subStr(resp, 200, true)), 5);
                if (code == 200) {
                    JSONObject jsonObject1 = new JSONObject(resp);
                    if (!jsonObject1.optBoolean("success", false)) return "";
                    else {
                        JSONObject jsonObject1Result = jsonObject1.getJSONObject("data");
                        company = jsonObject1Result.optString("id");
                        return company;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "getWorkbooksOrganisationId E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Appends the contact as one row to a sheet named BCR in the spreadsheet given by the CRM url,
     * creating the sheet with a header row if needed. Returns true only when the append reply
     * status is "200"; every other path returns false, usually with an ErrorLog entry.
     */
    private boolean sendToGoogleSheet(Context ctx) {
        Log.d("CardData", "sendToGoogleSheet");
        ErrorLog.Clear();
        try {
            String spreadsheetId = Crm.getGooglesheetIdFromUrl(Crm.getCrmUrl(ctx));
            Log.d("CardData", "sendToGoogleSheet spreadsheetId: " + spreadsheetId);
            // ErrorLog was cleared on entry, so an error present now came from the url lookup, and
            // that message is kept instead of the generic invalid-url text.
            if (TextUtils.isEmpty(spreadsheetId)) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, ctx.getString(R.string.url_invalid), "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            String token = Crm.getGoogleSheetToken(ctx, false);
            Log.d("CardData", "sendToGoogleSheet token received: " + !TextUtils.isEmpty(token));
            if (TextUtils.isEmpty(token)) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, ctx.getString(R.string.g_sheet_auth_error), "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }
            // property holds the status code as a string at index 0 and the body at index 1; a
            // null array means no reply and is not reported through ErrorLog.
            String[] property = Crm.getGoogleSheetProperty(spreadsheetId, token);
            if (property == null) {
                Log.e("CardData", "sendToGoogleSheet prorerty=null");
                return false;
            }
            Log.d("CardData", "sendToGoogleSheet prorerty: " + property[0] + "  " + property[1]);
            if (!"200".equalsIgnoreCase(property[0])) {
                Crm.tryProcessErrorGoogleSheet(property, ErrorLog.TypeTask.SAVE);
                return false;
            }
            // Whether the BCR sheet already exists also decides whether a header row is written,
            // so only a newly added sheet gets titles in its first row.
            boolean sheetExists = isSheetByName(property[1], "BCR");
            Log.d("CardData", String.format("sendToGoogleSheet sheet %s exists: %s", "BCR", sheetExists));
            if (!sheetExists) {
                Log.d("CardData", "sendToGoogleSheet try add Sheet");
                // Adds the sheet at position 0 as a grid of 1000 rows by 26 columns, enough for
                // the 21 fields.
                String[] addSheetResp = Crm.getGoogleSheetResponse(String.format("https://sheets.googleapis.com/v4/spreadsheets/%s:batchUpdate?fields=replies/addSheet", spreadsheetId),
                        3, token, "",
                        String.format("{\"requests\": [{\"addSheet\": {\"properties\": {\"title\": \"%s\",\"index\":0,\"sheetType\": \"GRID\",\"gridProperties\": {\"rowCount\": 1000,\"columnCount\": 26}}}}]}", "BCR"));
                if (addSheetResp == null) {
                    ErrorLog.set(0, ctx.getString(R.string.g_sheet_add_sheet_error), "", true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                if (!"200".equalsIgnoreCase(addSheetResp[0])) {
                    // tryProcessErrorGoogleSheet may log a specific error; the generic add-sheet
                    // message is used only when it returns false.
                    if (!Crm.tryProcessErrorGoogleSheet(addSheetResp, ErrorLog.TypeTask.SAVE))
                        ErrorLog.set(0, ctx.getString(R.string.g_sheet_add_sheet_error), "", true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
            // Column titles, index-aligned with bcrFieldsForStandartCrm.
            String[] titles = {ctx.getString(R.string.MiddleName), ctx.getString(R.string.FirstName),
                    ctx.getString(R.string.LastName), ctx.getString(R.string.Work),
                    ctx.getString(R.string.Mobile), ctx.getString(R.string.Fax),
                    ctx.getString(R.string.JobDepartment), ctx.getString(R.string.JobPosition),
                    ctx.getString(R.string.Company), ctx.getString(R.string.Web),
                    ctx.getString(R.string.Email), ctx.getString(R.string.street),
                    ctx.getString(R.string.City), ctx.getString(R.string.state),
                    ctx.getString(R.string.ZipCode), ctx.getString(R.string.Country),
                    ctx.getString(R.string.Skype), ctx.getString(R.string.Twitter),
                    ctx.getString(R.string.Facebook), ctx.getString(R.string.Linkedin),
                    ctx.getString(R.string.Description)};
            JSONArray values = new JSONArray();
            JSONArray header = sheetExists ? null : new JSONArray();
            // Indices 0 and 1 are swapped through fieldIndex for both the value and the title, so
            // the data row and the header keep the same column order.
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                // first name goes to the first column, middle name to the second
                int fieldIndex = i == 0 ? 1 : (i == 1 ? 0 : i);
                values.put(i, getField(bcrFieldsForStandartCrm[fieldIndex], 0).trim());
                if (!sheetExists) header.put(i, titles[fieldIndex]);
            }
            // Appending to the range BCR!A1:B with INSERT_ROWS lets the API place the row after
            // the existing table, and RAW stores the values as given, without parsing numbers or
            // formulas.
            String url = String.format("https://sheets.googleapis.com/v4/spreadsheets/%s/values/%s:append?insertDataOption=INSERT_ROWS&valueInputOption=RAW&fields=tableRange",
                    spreadsheetId, "BCR!A1:B");
            JSONObject body = new JSONObject();
            body.put("majorDimension", "ROWS");
            body.put("range", "BCR!A1:B");
            JSONArray rows = new JSONArray();
            // The header goes in front of the values only on the first write to a new sheet, so
            // both rows are sent in one request.
            if (!sheetExists) rows.put(header);
            rows.put(values);
            body.put("values", rows);
            Log.d("CardData", "add data js  " + body.toString(), 5);
            String[] appendResp = Crm.getGoogleSheetResponse(url, 3, token, "", body.toString());
            if (appendResp != null) {
                Log.d("CardData", "sendToGoogleSheet sa: " + appendResp[0] + "  " + appendResp[1]);
                if ("200".equalsIgnoreCase(appendResp[0])) return true;
            }
            // A null reply and a non-200 status both end here; the generic add-data message is set
            // only when tryProcessErrorGoogleSheet does not handle the reply.
            if (!Crm.tryProcessErrorGoogleSheet(appendResp, ErrorLog.TypeTask.SAVE))
                ErrorLog.set(0, ctx.getString(R.string.g_sheet_add_data_error), "", true, ErrorLog.TypeTask.SAVE);
            return false;
        } catch (Exception e) {
            // Exceptions, such as errors while building the JSON body, return false without an
            // ErrorLog entry.
            Log.e("CardData", "sendToGoogleSheet E: " + e.getMessage());
        }
        return false;
    }

}
