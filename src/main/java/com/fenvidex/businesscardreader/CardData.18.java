/*
 * Turns a scanned card's fields, read through getField, into a contact or lead record and posts it
 * to a CRM REST API, with separate send paths for Freshsales and Base plus a company search for a
 * Suite CRM session. Each send method walks a card-field array in step with a CRM-field array that
 * has the same index order. Along the way it skips empty values, merges the middle name into the
 * first name and validates the email. Companies are found or created first so their id can be
 * linked to the person record. Failures go to ErrorLog and come back as false, null or -1 rather
 * than being thrown, and the static NEED_SEND_ERROR flag is cleared when a bad email stops a save.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    /**
     * Set to false whenever a save is stopped by an invalid email address; no method in this class
     * sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;

    /**
     * Card field names read for Freshsales, paired by index with the local
     * crmFieldsForFreshsalesCrm array, so both must keep 21 entries in the same order. MiddleName
     * must stay before FirstName because the loop stores the middle name before it needs it.
     * Description must stay last because the note text is built from every earlier labelled field.
     */
    private static final String[] bcrFieldsForStandartCrm = {
            "MiddleName",
            "FirstName",
            "LastName",
            "Work",
            "Mobile",
            "Fax",
            "JobDepartment",
            "JobPosition",
            "Company",
            "Web",
            "Email",
            "StreetAddress",
            "City",
            "Region",
            "ZipCode",
            "Country",
            "skype",
            "twitter",
            "facebook",
            "linkedin",
            "Description",
    };

    /**
     * Card field names for Base, paired by index with crmFieldsForBaseCrm; sendToBaseCrm refuses
     * to run if the two lengths differ. There is no JobDepartment entry here because the
     * department is appended to the job position instead.
     */
    private static final String[] bcrFieldsForBaseCrm = {
            "MiddleName",
            "FirstName",
            "LastName",
            "Work",
            "Mobile",
            "Fax",
            "Company",
            "JobPosition",
            "Web",
            "Email",
            "StreetAddress",
            "City",
            "Region",
            "ZipCode",
            "Country",
            "skype",
            "twitter",
            "facebook",
            "linkedin",
            "Description",
    };

    /**
     * Base API field names at the same positions as bcrFieldsForBaseCrm; for example, index 6 maps
     * Company to organization_name. The entries line1, city, state, postal_code and country are
     * routed into a nested address object. MiddleName is never sent, because the loop consumes it
     * before this array is read.
     */
    private static final String[] crmFieldsForBaseCrm = {
            "MiddleName",
            "first_name",
            "last_name",
            "phone",
            "mobile",
            "fax",
            "organization_name",
            "title",
            "website",
            "email",
            "line1",
            "city",
            "state",
            "postal_code",
            "country",
            "skype",
            "twitter",
            "facebook",
            "linkedin",
            "description",
    };


    /**
     * Builds a Freshsales contact or lead, posts it, then adds a note and any attached files to
     * the created record. Returns true only after a 200 reply with a body. A missing last name, an
     * invalid email, a non-200 reply or any exception yields false.
     */
    private boolean sendToFreshsalesCrm(Context context) {
        String crm_entity_field;
        String middle_name = "";

        String bcrValue;

        // entries with a space are not sent as fields but appended to the note as "<label>:<value>"
        final String[] crmFieldsForFreshsalesCrm = {
                "MiddleName",
                "first_name",
                "last_name",
                "work_number",
                "mobile_number",
                "d Fax",
                "department",
                "job_title",
                "company",
                "d Web",
                "email",
                "address",
                "city",
                "state",
                "zipcode",
                "country",
                "d Skype",
                "twitter",
                "facebook",
                "linkedin",
                "recent_note",
        };


        // When the stored security key is set, it is used directly as the owner id; otherwise the
        // owner is looked up by the CRM user name.
        final String crmUserId = Crm.getCrmSecurityKey(context);
        String owner_id = TextUtils.isEmpty(crmUserId)
                ? Crm.freshsalesGetOwnerId(context, Crm.getCrmUserName(context))
                : crmUserId;

        // is_lead picks the API resource path ("/api/leads" or "/api/contacts") and the JSON
        // wrapper key, and later the targetable type for the note and the attachments.
        boolean is_lead = Crm.isLeadNeedSave(context);

        String crm_entity_method ;
        if(!is_lead){
            crm_entity_method= "contact";

        }else{
            crm_entity_method = "lead";

        }

        JSONObject contact;

        try {
            contact = new JSONObject();

            // Description should be always at the end!
            String description = "";

            // Checks run per field in this order: capture the middle name, merge it into the first
            // name, require the last name, fold in the description, skip empties, divert
            // space-named fields to the note, then map the company or a plain field.
            for(int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                bcrValue = getField(bcrFieldsForStandartCrm[i], 0);
                // keeping names
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")){
                    middle_name = bcrValue;
                    continue;
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")
                        && !TextUtils.isEmpty(middle_name)) {
                    // Example: FirstName "Ann" with MiddleName "Lee" gives "Ann Lee". The trim
                    // removes the leftover space when the first name is empty, leaving just "Lee".
                    bcrValue = String.format("%s %s", bcrValue, middle_name).trim();
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")
                        && TextUtils.isEmpty(bcrValue)) {
                    // The save stops before any network request, because LastName comes before
                    // Company in the array, so no company has been searched for or created yet.
                    ErrorLog.set(0, context.getString(R.string.fill_mandatory_field_msg) +
                            " LastName", "", true, ErrorLog.TypeTask.SAVE);
                    return false;
                }

                // compile description
                if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")){

                    // Description is the last entry, so by now description holds every labelled
                    // value. The card text without URLs is put in front; for example, "met at
                    // expo" plus "Fax:555 Web:site" becomes "met at expo Fax:555 Web:site".
                    description = String.format("%s %s", getField("DescrWithoutUrls", 0).trim(),
                            description).trim();
                    continue;
                }
                // skip empty fields
                if (TextUtils.isEmpty(bcrValue)) {
                    continue;
                }

                crm_entity_field = crmFieldsForFreshsalesCrm[i];
                if(crm_entity_field.contains(" ")){
                    // The label is the text after the space, so "d Fax" with value "555" appends
                    // "Fax:555" to the note instead of sending a fax field.
                    description = String.format("%s %s:%s", description,
                            crm_entity_field.split(" ")[1], bcrValue).trim();
                    continue;
                }
                // Leads get an embedded company object holding the name. Contacts need a sales
                // account id, found by search or else created. A contact is sent without a company
                // link when both calls give an empty or null id.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
                    if(is_lead){
                        contact.put("company", new JSONObject().put("name", bcrValue));
                    } else {
                        String id = freshsalesSearchCompany(context, bcrValue);
                        if (TextUtils.isEmpty(id)) {
                            id = freshsalesAddCompany(context, bcrValue);
                        }
                        if (!TextUtils.isEmpty(id)) {
                            // parseLong throws on a non-numeric id; that lands in the outer catch
                            // and makes the whole save return false.
                            contact.put("sales_account_id", Long.parseLong(id));
                        }
                    }
                } else {
                    if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")) {
                        // For several addresses separated by spaces, the first token that passes
                        // Utils.isEmailValid replaces the value and the rest are dropped.
                        if(bcrValue.contains(" ")) {
                            boolean emailValid = false;
                            String[] emails = bcrValue.split(" ");
                            for(int j = 0; j < emails.length; ++j) {
                                if(Utils.isEmailValid(emails[j])) {
                                    bcrValue = emails[j];
                                    emailValid = true;
                                    break;
                                }
                            }
                            // When no token is valid the save is aborted and NEED_SEND_ERROR is
                            // cleared; the logged text shows the whole original value.
                            if(!emailValid) {
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0, context.getString(R.string.invalid_email_address) +
                                        " - " + bcrValue, "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                        } else if(!Utils.isEmailValid(bcrValue)) {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) +
                                    " - " + bcrValue, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                    contact.put(crm_entity_field, bcrValue);
                }
            } // end for
            // An empty or zero owner id leaves owner_id out of the payload, while a non-numeric
            // one throws into the outer catch.
            if (!TextUtils.isEmpty(owner_id)) {
                long ownerId = Long.parseLong(owner_id);
                if (ownerId != 0L) {
                    contact.put("owner_id", ownerId);
                }
            }
            // Gives the payload the shape {"contact": {...}} or {"lead": {...}}, matching the
            // resource path built from the same name.
            contact = new JSONObject().put(crm_entity_method, contact);

            // Crm.requestToFreshsalesCrm returns an array of status code and body, or null; the
            // code is compared as a string.
            String[] resp = Crm.requestToFreshsalesCrm(context, 3,
                    String.format("/api/%ss", crm_entity_method), "", contact);
            if (resp == null) {
                return false;
            }
            Log.d("CardData", "sendToFreshsalesCrm resp: " + resp[1] + "; code: " + resp[0], 1);

            String result = resp[1];
            String code = resp[0];

            if ("200".equalsIgnoreCase(code)) {
                if (result == null) {
                    ErrorLog.set(200, "", "", false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                // The new record's id is read under the same wrapper key the request used, and it
                // ties the note and the files to that record.
                long contact_id = new JSONObject(resp[1]).getJSONObject(crm_entity_method).getLong("id");
                // save description
                if(!TextUtils.isEmpty(description)) {
                    contact = new JSONObject();
                    contact.put("description", description);
                    contact.put("targetable_type",
                            crm_entity_method.substring(0, 1).toUpperCase()+crm_entity_method.substring(1));
                    contact.put("targetable_id", (contact_id));
                    contact = new JSONObject().put("note", contact);
                    Crm.requestToFreshsalesCrm(context, 3, "/api/notes", "", contact);
                }
                // Attach holds a JSON array of objects with cardNote and filePath. Parse or upload
                // errors are logged or shown as toasts but never change the true result.
                String attachFile = getField("Attach", 0);
                if (!TextUtils.isEmpty(attachFile)) {
                    try {
                        JSONArray jsonArray = new JSONArray(attachFile);
                        if (jsonArray.length() > 0) {
                            String path = "";
                            String file_name = "";
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject attachedFileDesc = jsonArray.getJSONObject(i);
                                if (attachedFileDesc == null) {
                                    Log.e("CardData", "sendToFreshsalesCrm attach file null json: item "+i);
                                } else {
                                    file_name = attachedFileDesc.optString("cardNote");
                                    path = attachedFileDesc.optString("filePath");
                                    // Example: cardNote "front" at index 0 becomes the file name
                                    // "front_0.".
                                    file_name = String.format("%s_%d.", file_name, i);
                                    // Each failed upload shows its own toast, and the loop carries
                                    // on with the remaining files.
                                    if(!freshsalesAttachFiles(context, file_name, path, contact_id, is_lead)){
                                        showToastAttachError(context);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("CardData", "sendToFreshsalesCrm E56: " + ex.getMessage());
                    }
                }
                return true;
            } else {
                // Failure
                if (result == null) {
                    return false;
                }
                // Only the first entry of errors.message is passed to ErrorLog, together with the
                // status code. A reply without that shape logs nothing and still returns false.
                JSONObject jo = new JSONObject(result);
                JSONObject error_o = jo.optJSONObject("errors");
                if (error_o != null) {
                    JSONArray arr = error_o.optJSONArray("message");
                    if (arr != null && arr.length() > 0) {
                        String messsage = arr.getString(0);
                        if (!TextUtils.isEmpty(messsage)) {
                            ErrorLog.set(Utils.strToInt(resp[0], 0), "", messsage, false, ErrorLog.TypeTask.SAVE);
                        }
                    }
                }
                return false;
            }
        } catch (Exception e) {
            // JSON parse failures, a missing id and bad numbers all end here and give false.
            if (!TextUtils.isEmpty(e.getMessage())) {
                Log.e("CardData", "sendToFreshsalesCrm E: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Creates a sales account named company and returns its id as a string. Returns "" when there
     * is no response or no body, and null on a non-200 code or an exception; the caller treats
     * both as "no id".
     */
    private String freshsalesAddCompany(Context context, String company) {
        try {
            JSONObject jo = new JSONObject().put("name", company);
            // The request body has the shape {"sales_account": {"name": company}}, and the id is
            // read back from under the same key.
            jo = new JSONObject().put("sales_account", jo);
            String objectName = "sales_account";
            String[] resp = Crm.requestToFreshsalesCrm(context, 3,
                    String.format("/api/%ss", objectName), "", jo);
            if (resp == null) {
                return "";
            }
            Log.d("CardData", "freshsalesAddCompany resp: " + resp[1] + "; code: " + resp[0], 5);

            String result = resp[1];
            String code = resp[0];

            if ("200".equalsIgnoreCase(code)) {
                if (result == null) {
                    Log.e("CardData", "freshsalesAddCompany NULL Response");
                    return "";
                }
                jo = new JSONObject(resp[1]);
                return jo.getJSONObject(objectName).getLong("id")+"";
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e("CardData", "freshsalesAddCompany E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Looks up a sales account by name and returns the first hit's id as a string. Returns "" when
     * no response or body arrives, and null when nothing matches, the code is not 200 or parsing
     * fails.
     */
    private String freshsalesSearchCompany(Context context, String company) {
        try {
            String[] resp = Crm.requestToFreshsalesCrm(context, 1,
                    String.format("/api/lookup?q=%s&f=name&entities=sales_account",
                            URLEncoder.encode(company,"UTF-8")), "", null);

            if (resp == null) {
                return "";
            }

            Log.d("CardData", "freshsalesSearchCompany resp: " + resp[1] + "; code: " + resp[0], 5);

            String result = resp[1];
            String code = resp[0];

            if ("200".equalsIgnoreCase(code)) {
                if (result == null) {
                    Log.e("CardData", "freshsalesSearchCompany NULL Response");
                    return "";
                }
                JSONObject jo = new JSONObject(resp[1]);
                // Results sit in sales_accounts.sales_accounts. Only the first match is taken,
                // even when several accounts share the name.
                JSONArray jarr = jo.getJSONObject("sales_accounts").
                        getJSONArray("sales_accounts");
                if(jarr != null && jarr.length()>0){
                        long id = jarr.getJSONObject(0).getLong("id");
                        Log.d("CardData", "freshsalesSearchCompany SUCC: "+id, 5);
                        return id+"";
                }
            }
        } catch(Exception e) {
            Log.e("CardData", "freshsalesSearchCompany E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Uploads one file as a multipart document linked to the lead or contact with entity_id.
     * Succeeds only on status 201; any other code, or an exception inside the try, gives false. An
     * exception from Crm.freshsalesGetUrl is not caught here and reaches the caller.
     */
    private boolean freshsalesAttachFiles(Context context, String file_name,
                                           String path, long entity_id, boolean is_lead) throws Exception {
        String targetable_type ;
        String api_url;

        if(is_lead){
            targetable_type = "Lead";
        }else{
            targetable_type = "Contact";
        }

        // The documents endpoint is built from the account base URL and sent through its own
        // RestClient, not through requestToFreshsalesCrm.
        String baseUrl = Crm.freshsalesGetUrl(context, "");
        api_url = String.format("%s/api/documents", baseUrl);

        Log.d("CardData", "freshsalesAttachFiles url: "+api_url, 5);
        try {
            RestClient client = new RestClient(api_url);
            client.addHeader("Content-Type", "multipart/form-data");
            // Authorisation uses the stored CRM key in the "Token token=" form.
            client.addHeader("Authorization", "Token token=" + Crm.getCrmKey(context));
            // The file part is taken from path, while file_name, targetable_id and targetable_type
            // are added as separate form parts.
            client.addMultipartFilePart("file", path);
            client.addMultipleParam("file_name", file_name);
            client.addMultipleParam("targetable_id", ""+entity_id);
            client.addMultipleParam("targetable_type", targetable_type);
            client.execute(7);
            String resp = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "freshsalesAttachFiles resp: " + resp + " code: " + code, 5);
            return (code==201);
        } catch (Exception e) {
            Log.e("CardData", "freshsalesAttachFiles E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds a Base contact or lead from the card and posts it under a "data" wrapper. Returns
     * true on a 200 reply with a body. An invalid email, a failed request or an error reply
     * returns false after logging through ErrorLog.
     */
    private boolean sendToBaseCrm(Context context, String jsonData, String path) throws Exception {
        // Guards the index pairing of the two field arrays; a mismatch would shift values into the
        // wrong CRM fields.
        if(bcrFieldsForBaseCrm.length != crmFieldsForBaseCrm.length) {
            Log.e("CardData", "sendToBaseCrm bcr.length != crm.length");
            return false;
        }

        String objectName;
        String crm_entity_field;
        boolean is_lead = Crm.isLeadNeedSave(context);

        // objectName is also the path segment appended to the API base URL by baseRequest.
        objectName = !is_lead ? "contacts" : "leads";

        String middle_name = "";
        String bcrValue;

        JSONObject contact;
        JSONObject address;

        contact = new JSONObject();
        address = new JSONObject();
        boolean need_address = false;
        String error_code = "";
        String message = "";

        // Each field goes through these steps in order: capture the middle name, link the company
        // (contacts only), merge the name and the title, check the email, skip empties, then place
        // the value in the address or at the top level.
        for(int i = 0; i < bcrFieldsForBaseCrm.length; i++) {
            bcrValue = getField(bcrFieldsForBaseCrm[i], 0);

            // keeping names
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("MiddleName")) {
                middle_name = bcrValue;
                continue;
            } else if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("Company") && !is_lead) {
                // contact->saving: the company is linked by its id
                if(!TextUtils.isEmpty(bcrValue)){
                    // For contacts the company becomes a separate organization record whose id is
                    // stored under contact_id; a -1 result leaves the link out but the save goes
                    // on. Leads instead reach the general path and send the name as
                    // organization_name.
                    int id = baseAddCompany(context, bcrValue);
                    if(id != -1){
                        contact.put("contact_id", id);
                    }
                }
                continue;
            }
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("FirstName") &&
                    !TextUtils.isEmpty(middle_name)) {
                bcrValue = String.format("%s %s", bcrValue, middle_name).trim();
            }
            // Example: JobPosition "Engineer" with JobDepartment "Sales" gives the title "Engineer
            // Sales".
            if(bcrFieldsForBaseCrm[i].equalsIgnoreCase("JobPosition") &&
                    !TextUtils.isEmpty(getField("JobDepartment", 0))) {
                bcrValue = String.format("%s %s", bcrValue,
                        getField("JobDepartment", 0)).trim();
            }
            // skip empty fields
            if(bcrFieldsForBaseCrm[i].equalsIgnoreCase("Email")) {
                // An empty email is skipped here, so the validity check below only sees real
                // input.
                if(TextUtils.isEmpty(bcrValue)) {
                    continue;
                }
                if(bcrValue.contains(" ")) {
                    boolean emailValid = false;
                    String[] emails = bcrValue.split(" ");
                    for(int j = 0; j < emails.length; ++j) {
                        if(Utils.isEmailValid(emails[j])) {
                            bcrValue = emails[j];
                            emailValid = true;
                            break;
                        }
                    }
                    if(!emailValid) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) +
                                " - " + bcrValue, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                } else if(!Utils.isEmailValid(bcrValue)) {
                    NEED_SEND_ERROR = false;
                    ErrorLog.set(0, context.getString(R.string.invalid_email_address) +
                            " - " + bcrValue, "", true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
            if (TextUtils.isEmpty(bcrValue)) {
                continue;
            }

            crm_entity_field = crmFieldsForBaseCrm[i];
            // Address parts go into a nested object; for example, city "Oslo" yields {"address":
            // {"city": "Oslo"}}. need_address keeps an empty address object out of the payload
            // when no part is filled.
            if (crm_entity_field.equalsIgnoreCase("line1") ||
                    crm_entity_field.equalsIgnoreCase("city") ||
                    crm_entity_field.equalsIgnoreCase("postal_code") ||
                    crm_entity_field.equalsIgnoreCase("state") ||
                    crm_entity_field.equalsIgnoreCase("country")) {
                address.put(crm_entity_field, bcrValue);
                need_address = true;
            } else {
                contact.put(crm_entity_field, bcrValue);
            }
        } // end for

        if(need_address) {
            contact.put("address", address);
        }
        // The resulting body has the shape {"data": {...fields, "address": {...}}}.
        contact = new JSONObject().put("data", contact);

        Log.d("CardData", "jsonData: "+contact.toString());

        String[] resp;

        // baseRequest may retry once with a refreshed token. A null result means the request threw
        // or the token could not be renewed, and in the 401 case the error is already logged.
        resp = baseRequest(context, 3, objectName,
                "", contact.toString(),true);
        if (resp == null) {
            return false;
        }
        Log.d("CardData", "sendToBaseCrm resp: " + resp[1] + "; code: " + resp[0]);

        String result = resp[1];
        String code = resp[0];

        // Success needs code "200" and a non-null body; the body itself is only logged.
        if ("200".equalsIgnoreCase(code)) {
            if (result == null) {
                ErrorLog.set(200, "", "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }
            Log.d("CardData", "sendToBaseCrm resp: " + result);
            return true;
        } else {
            // Failure
            if (result == null) {
                ErrorLog.set(Utils.strToInt(resp[0], 0), "", "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }
            try {
                // Only the last entry in errors is read, using its error.details and
                // error.message. Missing pieces throw into the catch and leave both strings empty,
                // and ErrorLog still receives the status code.
                JSONObject jo = new JSONObject(result);
                JSONArray error_array = jo.optJSONArray("errors");
                if (error_array == null) {
                    throw new Exception("");
                }
                JSONObject errors = error_array.optJSONObject(error_array.length()-1);
                JSONObject error_o = errors.optJSONObject("error");
                error_code = error_o.optString("details");
                message = error_o.optString("message");
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    Log.e("CardData", "sendToBaseCrm E:  " + e.getMessage());
                }
            }
            ErrorLog.set(Utils.strToInt(resp[0], 0), message, error_code, false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBaseCrm Error code: "+message+"; message: "+error_code);
            return false;
        }
    }

    /**
     * Returns the id of an organization contact named company. It searches first and creates one
     * if none is found, and returns -1 on empty input or failure.
     */
    private int baseAddCompany(Context context, String company) {
        if(TextUtils.isEmpty(company) ){
            return -1;
        }
        try {
            int id = -1;
            // Lines in name=value form, which baseRequest splits into query parameters.
            String param = String.format("name=%s\nis_organization=true\n", company);
            String[] resp = baseRequest(context, 1,
                    "contacts", param, "", true);

            if(resp!= null && "200".equalsIgnoreCase(resp[0])){
                try{
                    JSONObject jo = new JSONObject(resp[1]);
                    JSONArray jarr = jo.getJSONArray("items");
                    if(jarr.length() > 0){
                        // Takes the first item's data.id; a malformed reply is logged and falls
                        // through to creation.
                        id = jarr.getJSONObject(0).getJSONObject("data").getInt("id");
                    }
                }catch (Exception e){
                    Log.e("CardData", "baseAddCompany E0: " + e.getMessage());
                }
                if(id > -1){
                    return id;
                }
            }

            JSONObject jo = new JSONObject();
            jo.put("name", company);
            jo.put("is_organization", true);
            jo = new JSONObject().put("data", jo);

            Log.d("CardData", "baseAddCompany jo: " + jo.toString(), 5);

            // Creation runs when the search failed, returned no items or could not be parsed; id
            // is still -1 at this point.
            resp = baseRequest(context, 3,
                    "contacts", "", jo.toString(), true);

            if (resp == null) {
                return id;
            }


            if ("200".equalsIgnoreCase(resp[0])) {
                jo = new JSONObject(resp[1]);
                // A 200 reply returns the new record's data.id; any other code returns -1.
                return jo.getJSONObject("data").getInt("id");
            } else {
                return id;
            }
        } catch (Exception e) {
            Log.e("CardData", "baseAddCompany E: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Sends one request to the Base v2 API and returns the status code as a string plus the body.
     * Returns null when the call throws or a 401 cannot be recovered. api_method is appended to
     * the base URL, param adds query parameters and other sets the JSON body.
     */
    private String[] baseRequest(Context context, int request_method,
                                 String api_method, String param, String other, boolean checkAccessToken) {
        String api_url = "https://api.getbase.com/v2/" + api_method;

        Log.d("CardData", "baseRequest url: "+api_method, 3);

        RestClient client = new RestClient(api_url);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.addHeader("Accept", "application/json");
        // The bearer token is read from CrmData.getCrmKey on every call.
        client.addHeader("Authorization", "Bearer " + CrmData.getCrmKey(context));

        // param holds "name=value" pairs separated by new lines
        if(!TextUtils.isEmpty(param)){
            String[] params = param.split("\n");
            if(params != null && params.length >0){
                String[] param_arr;
                for(int i=0; i<params.length; i++){
                    param_arr = params[i].split("=");
                    client.addParam(param_arr[0], param_arr[1]);
                }
            }
        }

        if(!TextUtils.isEmpty(other)){
            client.setJSON(other);
        }

        try {
            client.execute(request_method);

            String result = client.getResponse();
            int code = client.getResponseCode();

            Log.d("CardData", "baseRequest code: " + code + "; resp: " + Utils.subStr(result, 10000, true), 5);

            // A 401 whose body mentions the access token triggers at most one token refresh. The
            // retry passes checkAccessToken as false, so a second 401 ends in the login error and
            // null. A refresh is tried only when the stored password differs from the stored key.
            if(code == 401 && result.contains("Required access token")){
                // try to refresh the access token one more time.
                if(checkAccessToken && !TextUtils.equals(CrmData.getCrmPassword(context),CrmData.getCrmKey(context))) {
                    String key = Crm.baseCrmGetToken(context,
                            CrmData.getCrmUserName(context), CrmData.getCrmPassword(context));
                    if (!TextUtils.isEmpty(key)) {
                        // recursion
                        return baseRequest(context, request_method, api_method,
                                param, other, false);
                    }
                }
                ErrorLog.set(401, context.getString(R.string.update_psw_or_accesstoken), "",
                        true, ErrorLog.TypeTask.LOGIN);
                return null;
            }
            // Any other code, including other 401 replies, is returned for the caller to
            // interpret.
            return new String[]{code+"", result};
        } catch (Exception e) {
            Log.e("CardData", "baseRequest E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Searches the Accounts module for a name that equals companyName, ignoring case, and returns
     * that record's id. Returns null without a session, on a failed or non-200 request, on a body
     * under 100 characters or on an exception. Returns "" when no record matches.
     */
    private String suiteSeekCompanyId(Context context, String companyName, String session) {
        try {
            String url;
            if(TextUtils.isEmpty(session)){
                return null;
            }
            url = Crm.getSuiteCrmApiUrl(CrmData.getCrmUrl(context))
                    + "?method=search_by_module&input_type=json&response_type=json&rest_data="
                    + URLEncoder.encode(String.format("{\"session\":\"%s\",\"search_string\":%s,\"modules\":[\"Accounts\"],\"offset\":0,\"max_results\":100,\"id\":\"\",\"select_fields\":[\"id\",\"name\"],\"unified_search_only\":true,\"deleted\":\"FALSE\"}",
                    session, JSONObject.quote(companyName)), "UTF-8");
            Log.d("CardData", "suiteSeekCompanyId company: "+companyName, 5);
            Log.d("CardData", "suiteSeekCompanyId url: "+url, 5);

            JSONObject jo;
            JSONArray jarr;
            JSONArray prim;
            String name = "";
            String[] resp = Crm.suiteRequest(context, 1, url, "","");
            if(resp == null){
                return null;
            }
            if(!"200".equalsIgnoreCase(resp[0])){
                return null;
            }
            String result = resp[1];
            // A reply shorter than 100 characters is treated as having no search result.
            if(result.length() < 100){
                return null;
            }
            jo = new JSONObject(result);
            jarr = jo.getJSONArray("entry_list");
            for(int i=0; i<jarr.length(); i++) {
                prim = jarr.getJSONObject(i).getJSONArray("records");
                // An entry with no records ends the search at once with "", without looking at
                // later entries.
                if(prim.length() == 0){
                    return "";
                }
                for(int j=0; j<prim.length(); j++) {
                    JSONObject j_acc = prim.getJSONObject(j);
                    // Names and ids are nested objects read through suiteGetValueFromJson, and the
                    // first exact match wins.
                    name = suiteGetValueFromJson(j_acc.optJSONObject("name"));
                    if(!TextUtils.isEmpty(name) &&
                            name.equalsIgnoreCase(companyName)){
                        return suiteGetValueFromJson(j_acc.optJSONObject("id"));
                    }
                }
            }
            return "";
        }catch(Exception e){
            Log.e("CardData", String.format("suiteSeekCompanyId E: %s", e.getMessage()));
        }
        return null;
    }
}
