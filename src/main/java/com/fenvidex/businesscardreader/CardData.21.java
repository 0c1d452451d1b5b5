/*
 * Turns the fields of a scanned card into a JSON record and sends it either to Salesforce or to a
 * BPM endpoint. Card field names are paired with CRM field names by array index, so the order of
 * each array matters. For Salesforce, the company name becomes an account id: an exact-name search
 * runs first, and an account is created only when the search finds no match. For BPM,
 * sendToBpmOnlineCrm posts a lead or a contact and then attaches files to the id the server
 * returns. Errors are reported through ErrorLog, and the static NEED_SEND_ERROR flag is lowered on
 * the invalid-email and missing-last-name paths.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    /**
     * Static, so it is shared by every instance; this class only ever sets it to false and never
     * sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;

    /**
     * Index i pairs with crm[i] in bpmAddLead and bpmAddContact, so both arrays must keep 21
     * entries in step. MiddleName must precede FirstName, and FirstName must precede LastName,
     * because the name is built up across loop passes. JobDepartment must precede JobPosition, and
     * DescrWithoutUrls must stay last so Notes receives every extra collected before it.
     */
    private static final String[] bcrFieldsForBpmCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "Company", "JobDepartment",
            "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country",
            "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"
    };
    /**
     * Paired by index with crmFieldsForSalesForceCrm; for example, index 4 maps "Work" to "Phone".
     * MiddleName must come before FirstName and JobDepartment before JobPosition, because the
     * earlier value is held and merged into the later one.
     */
    private static final String[] bcrFieldsForSalesForceCrm = {
            "MiddleName", "FirstName", "LastName", "Company", "Work", "Mobile", "Fax", "JobDepartment",
            "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country",
            "DescrWithoutUrls", "LeadStatus", "Latitude", "Longitude"
    };
    /**
     * Only excluded fields that sit before Description (index 16) can reach the Description text;
     * text for excluded Status, Latitude or Longitude is built up but never written.
     */
    private static final String[] crmFieldsForSalesForceCrm = {
            "MiddleName", "FirstName", "LastName", "Company", "Phone", "MobilePhone", "Fax",
            "Department", "Title", "Website", "Email", "Street", "City", "State", "PostalCode",
            "Country", "Description", "Status", "Latitude", "Longitude"
    };
    /**
     * Null disables exclusion. When set, a CRM name matching an entry (case-insensitive, compared
     * after the Mailing prefix is added) is written into Description as "Name:value" instead of as
     * its own field.
     */
    private String[] arrExcludeSalesForceFld = null;

    private String LastName = "";

    /**
     * Returns the account Id on an exact match, "" when there is no response or no exact name
     * match, and null on a non-200 status or an exception. getSalesForceAccountId relies on the
     * difference: "" leads to account creation, null stops it.
     */
    private String searchSalesForceAccountId(Context context, String company, String sessionId) {
        try {
            company = corectionStringForSearch(company);
            // Builds a SOSL search on account names. The same corrected company string is reused
            // for the exact-name comparison below.
            String queryString = "FIND {" + company + "} IN Name Fields RETURNING account(id,Name)";
            JSONArray arrayParams = new JSONArray();
            JSONObject param = new JSONObject();
            param.put("value", queryString);
            param.put("key", "q");
            // The query is sent as a single parameter with key "q", marked by isParam.
            arrayParams.put(0, param);
            JSONObject jo = new JSONObject();
            jo.put("isParam", true);
            jo.put("params", arrayParams);

            String crmUrl = Crm.getCrmUrl(context);
            String urlSaveData = Crm.getSalesForceCrmApiSaveUrl(crmUrl, String.format("%ssearch/", "services/data/v55.0/"));
            Log.d("CardData", "searchSFAccountId url: " + urlSaveData + ";  company: " + company);
            String[] str = Crm.salesforceRequest(context, sessionId, urlSaveData, 1, jo.toString(), true);
            if (str == null) return "";
            if ("200".equalsIgnoreCase(str[0])) {
                JSONObject joResp = new JSONObject(str[1]);
                JSONArray array = joResp.optJSONArray("searchRecords");
                if (array.length() == 0) return "";
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = (JSONObject) array.get(i);
                    // Only a case-insensitive full-name match counts, so a search for "Acme" that
                    // only finds "Acme Ltd" returns "" and an account gets created.
                    if (company.equalsIgnoreCase(obj.getString("Name"))) {
                        return obj.optString("Id");
                    }
                }
                return "";
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("searchSFAccountId E: %s", e.getMessage()));
        }
        return null;
    }

    /**
     * Returns the new id only on status 201 with success true. Returns "" when no response came
     * back, and null on any other status, a false success or an exception.
     */
    private String addSalesForceAccount(Context context, String company, String sessionId) {
        try {
            String crmUrl = Crm.getCrmUrl(context);
            String urlAddData = Crm.getSalesForceCrmApiSaveUrl(crmUrl,
                    String.format("%ssobjects/%s/", "services/data/v55.0/", "account"));
            JSONObject jo = new JSONObject().put("name", company);

            Log.d("CardData", "addSFAccount url: " + urlAddData + "; jo: " + jo.toString());
            String[] str = Crm.salesforceRequest(context, sessionId, urlAddData, 3, jo.toString(), true);
            if (str == null) return "";
            if ("201".equalsIgnoreCase(str[0])) {
                JSONObject joResp = new JSONObject(str[1]);
                if (joResp.optBoolean("success")) {
                    return joResp.getString("id");
                }
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("addSalesForceAccount E: %s", e.getMessage()));
        }
        return null;
    }

    /**
     * A blank or whitespace-only company yields "", so no accountid is attached. Trace: search
     * returns "" → a new account is created; search returns null → null, which the caller treats
     * as empty and skips.
     */
    private String getSalesForceAccountId(Context context, String company, String sessionId) {
        if (TextUtils.isEmpty(company.trim())) return "";
        String id = searchSalesForceAccountId(context, company, sessionId);
        if (id == null) return null;
        if (!TextUtils.isEmpty(id)) {
            Log.d("CardData", String.format("getSFAccountId found Id: %s", id));
            return id;
        }
        return addSalesForceAccount(context, company, sessionId);
    }

    /**
     * Returns the Salesforce body, or null when an email cannot be parsed or building the JSON
     * throws. Leads keep Status, Website and the coordinates. Contacts drop those fields, link the
     * company through accountid and use Mailing-prefixed address names.
     */
    private JSONObject getSalesForceDataJson(Context context, boolean isLeadNeedSave, String sessionId) {
        Log.d("CardData", "getSFDataJson");

        boolean isExclude = (arrExcludeSalesForceFld != null);

        JSONObject jsonData = new JSONObject();
        try {
            int maxLen = bcrFieldsForSalesForceCrm.length;
            String middleName = "";
            String position = "";
            String excludeFldsData = "";
            String additionalEmail = "";
            for (int i = 0; i < maxLen; i++) {
                String inputData = getField(bcrFieldsForSalesForceCrm[i], 0);
                // MiddleName is never sent on its own; it is held and appended to FirstName on the
                // next pass. For example, "John" with middle "Paul" becomes "John Paul".
                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("MiddleName")) {
                    middleName = inputData;
                    continue;
                }
                // For leads only, the department is held and added to the title, e.g. "Manager
                // (Sales)". Contacts send it as Department instead.
                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobDepartment") && isLeadNeedSave) {
                    position = inputData;
                    continue;
                }
                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    inputData = String.format("%s %s", inputData, middleName).trim();
                }
                if (isLeadNeedSave && bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobPosition")
                        && !TextUtils.isEmpty(position)) {
                    inputData = String.format("%s (%s)", inputData, position).trim();
                }
                String tmp = crmFieldsForSalesForceCrm[i];
                // Empty card values are skipped entirely, including the Description merging below.
                if (!TextUtils.isEmpty(inputData)) {
                    if (!isLeadNeedSave) {
                        if (tmp.equalsIgnoreCase("Status") || tmp.equalsIgnoreCase("Website")
                                || tmp.equalsIgnoreCase("Latitude") || tmp.equalsIgnoreCase("Longitude")) {
                            continue;
                        }
                        if (tmp.equalsIgnoreCase("Company")) {
                            // Strips the characters ! { } ( ) : % ^ - before the account lookup.
                            // If nothing remains, the contact gets no account link.
                            inputData = inputData.replaceAll("[!{}():%^-]", "").trim();
                            if (TextUtils.isEmpty(inputData)) continue;
                            String id = getSalesForceAccountId(context, inputData, sessionId);
                            if (!TextUtils.isEmpty(id)) {
                                jsonData.put("accountid", id);
                            }
                            continue;
                        }
                        if (tmp.equalsIgnoreCase("Street") || tmp.equalsIgnoreCase("City")
                                || tmp.equalsIgnoreCase("State") || tmp.equalsIgnoreCase("Country")
                                || tmp.equalsIgnoreCase("PostalCode")
                        ) {
                            // e.g. City → MailingCity; this renamed key is also the one checked
                            // against the exclude list.
                            tmp = "Mailing" + tmp;
                        }
                    }
                    // If the value is not one valid address but addresses can be pulled from it,
                    // the first is used and the rest are collected for Description. If none can be
                    // pulled, the whole payload is abandoned with null.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Email")
                            && !Utils.isEmailValid(inputData)) {
                        String[] emails = Utils.getEmailsArrFromLine(inputData);
                        if (emails == null) {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + inputData, "", true, ErrorLog.TypeTask.SAVE);
                            return null;
                        }
                        inputData = emails[0];
                        if (emails.length > 1) {
                            additionalEmail = context.getString(R.string.additional_email) + " ";
                            for (int e = 1; e < emails.length;e++) {
                                additionalEmail += emails[e] + "; ";
                            }
                        }
                    }
                    // Titles longer than 127 characters are cut to their first 126.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Title") && inputData.length() > 127) {
                        inputData = inputData.substring(0, 126);
                    }
                    // The extra emails go before the card's description and the excluded-field
                    // text after it, each joined with \r.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Description")) {
                        if (!TextUtils.isEmpty(additionalEmail))
                            inputData = additionalEmail + "\r" + inputData;
                        if (!TextUtils.isEmpty(excludeFldsData))
                            inputData += "\r" + excludeFldsData;
                    }
                    if (isExclude) {
                        if (foundFieldInExcludeSalesForce(tmp)) {
                            // Excluded values build up as "Name:value\r" lines, in array order.
                            excludeFldsData = String.format("%s%s:%s\r", excludeFldsData, tmp, inputData);
                        } else {
                            jsonData.put(tmp, inputData);
                        }
                    } else {
                        jsonData.put(tmp, inputData);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "Create JSON  error " + e.getMessage());
            ErrorLog.set(0, "Create JSON  error " + e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            jsonData = null;
        }
        return jsonData;
    }

    /**
     * Case-insensitive linear scan. It reads arrExcludeSalesForceFld without a null check, so
     * callers test isExclude first.
     */
    private boolean foundFieldInExcludeSalesForce(String salesForceFld) {
        boolean founded = false;
        for (int i = 0; i < arrExcludeSalesForceFld.length; i++) {
            if (salesForceFld.equalsIgnoreCase(arrExcludeSalesForceFld[i])) {
                founded = true;
                break;
            }
        }
        if (founded)
            Log.d("CardData", "Exclude field: " + salesForceFld);
        return founded;
    }

    /**
     * Sends a lead or a contact depending on Crm.isLeadNeedSave, and returns true once the server
     * answers 201. Each attachment failure only shows a toast and does not change the result. A
     * non-201 status is logged with its numeric code. Exceptions are caught here and turn into
     * false.
     */
    private boolean sendToBpmOnlineCrm(Context context, String userLogin, String endPointCrm, String userPass) throws Exception {
        String[] str = null;
        try {
            boolean isLead = Crm.isLeadNeedSave(context);
            Log.d("CardData", "sendToBpm isLeadSave: " + isLead);
            str = (isLead) ? bpmAddLead(context, endPointCrm, true) :
                    bpmAddContact(context, endPointCrm, true);
            if (str == null) return false;
            if ("201".equalsIgnoreCase(str[0])) {
                JSONObject jsonObjectResult = new JSONObject(str[1]);
                String contactId = jsonObjectResult.optJSONObject("d").optString("Id");
                Log.d("CardData", "sendToBpm contactId: " + contactId);

                // Without an id there is nothing to attach files to, so the save still counts as a
                // success.
                if (TextUtils.isEmpty(contactId)) return true;

                // The Attach field holds a JSON array of objects with filePath and cardNote.
                String jsonAttach = getField("Attach", 0);
                if (!TextUtils.isEmpty(jsonAttach)) {
                    JSONArray array = new JSONArray(jsonAttach);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jobj = array.getJSONObject(i);
                            if (jobj == null) {
                                Log.e("CardData", "sendToBpm attach file null json item: " + i);
                                continue;
                            }
                            String filePath = jobj.optString("filePath");
                            // For example, cardNote "scan" at index 2 gives the note name
                            // "scan_2.".
                            String noteName = String.format("%s_%d.", jobj.optString("cardNote"), i);
                            boolean isAttach = bpmAttachFiles(context, filePath, noteName, contactId, isLead);
                            if (!isAttach) showToastAttachError(context);
                        }
                    }
                }
                return true;
            } else {
                // The status text is parsed as an integer; a non-numeric status throws and is
                // handled by the catch below.
                ErrorLog.set(Integer.parseInt(str[0]), "", str[1], false, ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            if (str != null) {
                Log.e("CardData", "sendToBpm Err code: " + str[0] + "; message: " + str[1]);
            } else {
                Log.e("CardData", "sendToBpm Err: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Builds a LeadCollection record. The four "soc" entries, StreetAddress, ZipCode, Work and
     * Fax, and any unresolved Country, Region or City are gathered into Notes as "Field: value;
     * \r" lines. The last-name check runs only after the lookup requests have already been made.
     */
    private String[] bpmAddLead(Context context, String endPointCrm, boolean isNeedNotice) throws Exception {
        final String[] crm = {"MiddleName", "GivenName", "Contact", "BusinesPhone",
                "MobilePhone", "Fax", "LeadName", "add Department", "FullJobTitle", "Website",
                "Email", "Address", "CityId", "RegionId", "Zip", "CountryId",
                "soc", "soc", "soc", "soc", "Notes"};
        // Guards the index pairing; if the arrays drift apart, nothing is sent.
        if (crm.length != bcrFieldsForBpmCrm.length) {
            Log.e("CardData", "bpmAddLead crm.length != bcr.length");
            return null;
        }
        JSONObject json = new JSONObject();
        String fullName = "";
        String works = "";
        String jPosit = "";

        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            String txt = getField(bcrFieldsForBpmCrm[i], 0).trim();

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("MiddleName")) {
                if (!TextUtils.isEmpty(txt)) fullName = txt;
                continue;
            }
            // first and middle name go into the lead's contact name together with the last name
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("FirstName")) {
                // Trace: middle "Paul" and first "John" give "John Paul"; LastName "Smith" then
                // gives Contact "John Paul Smith".
                fullName = String.format("%s %s", txt, fullName).trim();
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("LastName")) {
                txt = String.format("%s %s", fullName, txt).trim();
            }
            // Social fields have no lead column, so they go into the notes text under their card
            // field name.
            if (crm[i].equalsIgnoreCase("soc")) {
                if (!TextUtils.isEmpty(txt)) works += bcrFieldsForBpmCrm[i] + ": " + txt + "; \r";
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {
                if (!TextUtils.isEmpty(txt)) {
                    // A title with no matching record is kept as text in the notes rather than
                    // dropped.
                    String id = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[i], txt);
                    if (!TextUtils.isEmpty(id)) json.put(crm[i], id);
                    else works += bcrFieldsForBpmCrm[i] + ": " + txt + "; \r";
                }
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company")) {
                String account = bpmSearchOrCreateContragent(context, txt);
                if (!TextUtils.isEmpty(account)) {
                    json.put("QualifiedAccountId", account);
                }
                // Account is always written with the raw company text, even when it is empty or no
                // account id was found.
                json.put("Account", txt);
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                jPosit += txt;
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jPosit)) {
                // e.g. department "Sales" and position "Manager" give FullJobTitle "Sales
                // Manager".
                txt = jPosit + " " + txt;
            }
            if (!TextUtils.isEmpty(txt) && (bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("Work") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax"))) {
                works += bcrFieldsForBpmCrm[i] + ": " + txt + "; \r";
                continue;
            }
            if (crm[i].equalsIgnoreCase("Notes")) {
                // DescrWithoutUrls is last, so every collected extra is already in works by this
                // point.
                txt = String.format("%s %s", txt, works).trim();
            }
            if (!TextUtils.isEmpty(txt)) json.put(crm[i], txt);
        }
        // Fixed lead type id sent with every lead.
        json.put("LeadTypeId", "ec4a62b5-9cf0-4e54-abd6-cf509001b2c5");

        // Checks the card's own LastName, not the combined name, so a card with only a first name
        // is rejected.
        if (TextUtils.isEmpty(getField("LastName", 0))) {
            Log.e("CardData", "Err - empty LastName");
            String errMessage = String.format(context.getString(R.string.prefs_crm_not_filled_msg), context.getString(R.string.LastName));
            NEED_SEND_ERROR = false;
            ErrorLog.set(0, errMessage, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }
        Log.d("CardData", "json: " + json);

        return requestToBpmCrm(context, "LeadCollection/", 3, json.toString(), true);
    }

    /**
     * Any field other than country or region is looked up in CityCollection. The id of the first
     * OData result whose Name contains the title is returned, so a partial match may win.
     * Otherwise the result is "".
     */
    private String bpmGetIdFromTitle(Context context, String crmFld, String title) throws Exception {
        String urlFld = "";
        if (crmFld.equalsIgnoreCase("country")) {
            urlFld = "CountryCollection";
        } else if (crmFld.equalsIgnoreCase("region")) {
            urlFld = "RegionCollection";
        } else {
            urlFld = "CityCollection";
        }
        // Apostrophes are doubled for the OData string literal, e.g. O'Hara → 'O''Hara'.
        String filter = "$select=Id, Name&$filter=substringof('" + title.replace("'", "''") + "', Name)";
        String[] str = requestToBpmCrm(context, urlFld, 1, filter, true);
        String resp = str[1];
        if ("200".equalsIgnoreCase(str[0])) {
            Log.d("CardData", "bpmGetIdFromTitle resp: " + resp);
            JSONObject jsonObject = new JSONObject(resp);
            JSONArray array = jsonObject.optJSONObject("d").optJSONArray("results");
            if (array.length() > 0) {
                return array.getJSONObject(0).optString("Id");
            }
        }
        return "";
    }

    /**
     * Builds a ContactCollection record. The "add ..." entries are never sent as fields: fax,
     * company, web and address parts go into Notes instead. Unlike leads, no last-name check is
     * made.
     */
    private String[] bpmAddContact(Context context, String endPointCrm, boolean isNeedNotice) throws Exception {
        final String[] crm = {"MiddleName", "GivenName", "Surname", "Phone",
                "MobilePhone", "add Fax", "add Company", "add Department", "JobTitle", "add Web",
                "Email", "Address", "CityId", "RegionId", "Zip", "CountryId",
                "Skype", "Twitter", "Facebook", "LinkedIn", "Notes"};
        if (crm.length != bcrFieldsForBpmCrm.length) {
            Log.e("CardData", "bpmAddContact crm.length != bcr.length");
            return null;
        }
        JSONObject json = new JSONObject();
        String accessData = "";
        String fax = "";
        String company = "";
        String jobDepartment = "";
        String works = "";
        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            String txt = getField(bcrFieldsForBpmCrm[i], 0).trim();

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax")) {
                if (!TextUtils.isEmpty(txt)) fax += txt;
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company")) {
                if (!TextUtils.isEmpty(txt)) company += txt;
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {
                if (!TextUtils.isEmpty(txt)) {
                    String id = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[i], txt);
                    if (!TextUtils.isEmpty(id)) json.put(crm[i], id);
                    else works += bcrFieldsForBpmCrm[i] + ": " + txt + "; \r";
                }
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                jobDepartment += txt;
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition") && !jobDepartment.isEmpty()) {
                txt = jobDepartment + " " + txt;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Web")) {
                if (!TextUtils.isEmpty(txt)) accessData += txt;
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode")) {
                if (!TextUtils.isEmpty(txt)) works += bcrFieldsForBpmCrm[i] + ": " + txt + "; \r";
                continue;
            }
            if (crm[i].equalsIgnoreCase("Notes")) {
                // Each extra is appended as ";\r\nLabel: value" after the card's description, e.g.
                // "notes;\r\nFax: 123".
                if (!TextUtils.isEmpty(fax)) txt = String.format("%s;\r\nFax: %s", txt, fax);
                if (!TextUtils.isEmpty(accessData)) txt = String.format("%s;\r\nWebsite: %s", txt, accessData);
                if (!TextUtils.isEmpty(company)) txt = String.format("%s;\r\nCompany: %s", txt, company);
                if (!TextUtils.isEmpty(works)) txt = String.format("%s;\r\n%s", txt, works);
            }
            if (!TextUtils.isEmpty(txt)) json.put(crm[i], txt);
        }

        Log.d("CardData", "json: " + json.toString());

        return requestToBpmCrm(context, "ContactCollection", 3, json.toString(), true);
    }

}
