/*
 * Builds contact records from the scanned card's fields and posts them to CRM REST APIs through
 * RestClient. Each sender walks a fixed list of card field names paired by index with target field
 * names, reads values with getField, and groups phones, websites and address parts into the JSON
 * shape its API expects. On a 401 answer, the Capsule sender and requestToMegaplan log in again
 * once and repeat the request. For Megaplan, the company is found or created first and attachments
 * are uploaded, each by its own request, before the person is posted. Failures go to ErrorLog, and
 * the folder lookup stores its result in GlobalVariables.bitrix24FolderIdNumber.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    /**
     * Static and public, so it is shared by every instance. In this class it is written only by
     * sendToCapsuleCrm, which sets it false when it rejects an email address itself before any
     * request is made; nothing here sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;

    /**
     * Paired by index with crmFieldsForMegaplanCrm, both 20 entries long: the card field at index
     * i supplies the value for the target named at index i. sendToMegaplanCrm refuses to run if
     * the lengths differ.
     */
    private static final String[] bcrFieldsForMegaplanCrm = {
            "FirstName", "LastName", "MiddleName", "Company", "JobDepartment", "JobPosition",
            "Work", "Mobile", "Fax", "Email", "Skype", "Facebook", "Twitter", "Web",
            "StreetAddress", "City", "Region", "ZipCode", "Country", "Description"};

    /**
     * A single word is a top-level JSON key, "tp X" becomes a contactInfo entry of type X, "ds X"
     * is appended to the description as "X:value", and every "adr" part is joined into one
     * address. Work, Mobile and Fax all map to "tp phone", so they become three phone entries told
     * apart by their comment. The company and JobDepartment entries are handled by card field name
     * in the loop, so their target names are never written as keys.
     */
    private static final String[] crmFieldsForMegaplanCrm = {
            "firstName", "lastName", "middleName", "company", "JobDepartment", "position",
            "tp phone", "tp phone", "tp phone", "tp email", "tp skype", "ds Facebook",
            "ds Twitter", "tp link", "adr", "adr", "adr", "adr", "adr", "description"};

    /**
     * Returns the numeric id of a folder named BCR in the user's storage, creating it when the
     * lookup finds none, and always stores the result in GlobalVariables.bitrix24FolderIdNumber.
     * The value -1 means no folder could be found or made.
     */
    private int bitrixGetFolderIdForAttachFile(String crmData) {
        String url = Crm.bitrixGetUrlWithWebhook(crmData, false);
        Crm.bitrixGetUserIdFromWebhook(crmData);
        try {
            String uidRet = "";
            String uidStorage = "";

            // Without a storage id neither disk call can be built, so the method gives -1 before
            // any folder request is sent.
            if (TextUtils.isEmpty(uidStorage)) uidStorage = bitrixGetUserStorageId(crmData);
            if (TextUtils.isEmpty(uidStorage)) {
                Log.e("CardData", "bitrixGetFolderIdForAttachFile dont find user storage!");
                GlobalVariables.bitrix24FolderIdNumber = -1;
                return GlobalVariables.bitrix24FolderIdNumber;
            }

            String req = url + "/disk.folder.getchildren";
            RestClient wr = new RestClient(req);
            Log.d("CardData", "bitrixGetFolderIdForAttachFile url: " + req);
            wr.addParam("id", uidStorage);
            wr.addParam("filter[TYPE]", "folder");
            wr.addParam("filter[NAME]", "BCR");
            wr.execute(1);
            String ret = wr.getResponse();
            Log.d("CardData", String.format("bitrixGetFolderIdForAttachFile code: %d resp: %s", wr.getResponseCode(), ret));
            if (wr.getResponseCode() == 200) {
                JSONObject jsonErrObj = new JSONObject(ret);
                // Only the first matching folder is used. Its string ID goes through
                // Utils.strToInt with -1 as the fallback, and an empty ID falls through to the
                // create step.
                int total = jsonErrObj.optInt("total", 0);
                if (total > 0) {
                    JSONArray arr = jsonErrObj.optJSONArray("result");
                    if (arr != null) {
                        jsonErrObj = arr.getJSONObject(0);
                        uidRet = jsonErrObj.optString("ID");
                        if (!TextUtils.isEmpty(uidRet)) {
                            GlobalVariables.bitrix24FolderIdNumber = Utils.strToInt(uidRet, -1);
                            return GlobalVariables.bitrix24FolderIdNumber;
                        }
                    }
                }
            } else if (wr.getResponseCode() == 401) {
                // A 401 that reports INVALID_CREDENTIALS returns -1 right away, because a create
                // call with the same webhook would be refused too. Other non-200 answers fall
                // through to the create attempt.
                if (ret.contains("INVALID_CREDENTIALS")) {
                    GlobalVariables.bitrix24FolderIdNumber = -1;
                    return GlobalVariables.bitrix24FolderIdNumber;
                }
            }

            req = url + "/disk.folder.addsubfolder";
            wr = new RestClient(req);
            Log.d("CardData", "bitrixGetFolderIdForAttachFile url add: " + req);
            wr.addParam("id", uidStorage);
            wr.addParam("data[NAME]", "BCR");
            wr.execute(1);
            ret = wr.getResponse();
            Log.d("CardData", String.format("bitrixGetFolderIdForAttachFile code: %d resp: %s", wr.getResponseCode(), ret));
            if (wr.getResponseCode() == 200) {
                JSONObject jsonObj = new JSONObject(ret);
                JSONObject jsonErrObj = jsonObj.getJSONObject("result");
                // optInt gives 0, not -1, when the create response carries no ID.
                GlobalVariables.bitrix24FolderIdNumber = jsonErrObj.optInt("ID", 0);
                return GlobalVariables.bitrix24FolderIdNumber;
            }
        } catch (Exception e) {
            Log.e("CardData", "bitrixGetFolderIdForAttachFile E: " + e.getMessage());
        }
        // Reached after a failed create or any exception, such as a body that is not JSON.
        GlobalVariables.bitrix24FolderIdNumber = -1;
        return GlobalVariables.bitrix24FolderIdNumber;
    }

    /**
     * Pairs a one-letter tag with a JSON object. sendToCapsuleCrm can then collect phones ("p")
     * and websites ("w") in a single list in field order and split them by tag afterwards.
     */
    private class ParaStringJsonClass {
        String id;
        JSONObject json;

        public ParaStringJsonClass(String id, JSONObject json) {
            this.id = id;
            this.json = json;
        }

        public String getID() {
            return id;
        }

        public JSONObject getJson() {
            return json;
        }
    }

    /**
     * Returns true only when Capsule answers 201. When repeat is true, a 401 triggers
     * Crm.capsuleCrmLogin and a single recursive retry with repeat false, so at most two posts are
     * made.
     */
    private boolean sendToCapsuleCrm(Context ctx, boolean repeat) throws Exception {
        String[] bcrFields = {
                "FirstName", "LastName", "Company", "JobPosition", "Work", "Mobile", "Fax", "Web",
                "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
        // Paired by index with bcrFields (19 each). "address X", "email X", "website SERVICE" and
        // "ph TYPE" name a group and the key or type inside it. Single words are top-level party
        // keys, except "organisation", which is wrapped in an object.
        String[] crmField = {
                "firstName", "lastName", "organisation", "jobTitle", "ph Work", "ph Mobile", "ph Fax", "website URL",
                "email address", "address street", "address city", "address state", "address zip",
                "address country", "website SKYPE", "website TWITTER", "website FACEBOOK", "website LINKED_IN", "about"};
        try {
            String name, secret;
            List<ParaStringJsonClass> listArray = new ArrayList<>();
            JSONArray jsonArray;

            secret = CrmData.getCrmSecurityKey(ctx);
            // Without a key nothing is sent. The error is logged, and outside multi mode the
            // settings screen is opened so the user can configure the CRM.
            if (TextUtils.isEmpty(secret)) {
                ErrorLog.set(0, ctx.getString(R.string.crm_not_configured), "", true, ErrorLog.TypeTask.SAVE);
                if (!CrmData.isMultiMode())
                    ctx.startActivity(new Intent(ctx, CrmPreferencesActivity.class));
                return false;
            }
            JSONObject jsonParty = new JSONObject();
            JSONObject jsonAddress = null;
            int key, addrCount = 0, phoneCount = 0, webCount = 0, emailCount = 0;
            String description = "";
            JSONObject jsonEmail = null;
            for (key = 0; key < bcrFields.length; key++) {
                name = bcrFields[key];
                String data = getField(name, 0);
                if (TextUtils.isEmpty(data)) continue;

                if (crmField[key].contains(" ")) {
                    String[] arr = crmField[key].split(" ");
                    // All address parts go into one object, created on the first non-empty part,
                    // so Capsule gets a single address entry.
                    if (arr[0].equalsIgnoreCase("address")) {
                        if (addrCount == 0)
                            jsonAddress = new JSONObject();
                        ++addrCount;
                        jsonAddress.put(arr[1], data);
                    } else if (arr[0].equalsIgnoreCase("email")) {
                        if (!Utils.isEmailValid(data)) {
                            String[] parts = data.split(" ");
                            if (parts.length <= 1) {
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0, ctx.getString(R.string.invalid_email_address) + " - " + data, "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                            if (!Utils.isEmailValid(parts[0])) {
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0, ctx.getString(R.string.invalid_email_address) + " - " + parts[0], "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                            data = parts[0];
                            description = String.format("%sEmail:%s; \r", description, parts[1]);
                        }
                        // Each email replaces jsonEmail, so only one address is sent; bcrFields
                        // lists a single Email entry.
                        jsonEmail = new JSONObject().put(arr[1], data);
                        ++emailCount;
                    } else if (arr[0].equalsIgnoreCase("website")) {
                        JSONObject je = new JSONObject();
                        je.put("service", arr[1]);
                        je.put("address", data);
                        listArray.add(new ParaStringJsonClass("w", je));

                        ++webCount;
                    } else if (arr[0].equalsIgnoreCase("ph")) {
                        JSONObject je = new JSONObject();
                        je.put("type", arr[1]);
                        je.put("number", data);
                        listArray.add(new ParaStringJsonClass("p", je));
                        ++phoneCount;
                    }
                } else {
                    // The prefix works only because Email comes before Description in bcrFields,
                    // so description is already filled when "about" is reached.
                    if (crmField[key].equalsIgnoreCase("about") && !TextUtils.isEmpty(description))
                        data = description + data;
                    if (crmField[key].equalsIgnoreCase("organisation")) {
                        JSONObject je = new JSONObject();
                        je.put("type", crmField[key]);
                        je.put("name", data);
                        jsonParty.put(crmField[key], je);
                    } else
                        jsonParty.put(crmField[key], data);
                }
            }

            // Two filtered passes over listArray keep phones and websites in their original card
            // order within each group.
            if (phoneCount > 0) {
                jsonArray = new JSONArray();
                for (int i = 0; i < listArray.size(); ++i) {
                    ParaStringJsonClass je = listArray.get(i);
                    if (je.getID().equalsIgnoreCase("p"))
                        jsonArray.put(je.getJson());
                }
                jsonParty.put("phoneNumbers", jsonArray);
            }
            if (webCount > 0) {
                jsonArray = new JSONArray();
                for (int i = 0; i < listArray.size(); ++i) {
                    ParaStringJsonClass je = listArray.get(i);
                    if (je.getID().equalsIgnoreCase("w"))
                        jsonArray.put(je.getJson());
                }
                jsonParty.put("websites", jsonArray);
            }
            if (addrCount != 0) {
                jsonArray = new JSONArray().put(jsonAddress);
                jsonParty.put("addresses", jsonArray);
            }
            if (emailCount != 0) {
                jsonArray = new JSONArray().put(jsonEmail);
                jsonParty.put("emailAddresses", jsonArray);
            }
            jsonParty.put("type", "person");

            String req = "https://api.capsulecrm.com/api/v2/parties";
            JSONObject jo = new JSONObject();
            jo.put("party", jsonParty);
            jo.toString();
            Log.d("CardData", "sendToCapsuleCrm jo: " + jo);
            RestClient wr = new RestClient(req);
            wr.addHeader("Content-Type", "application/json");
            wr.addHeader("accept", "application/json");
            wr.addHeader("Authorization", "Bearer " + secret);
            wr.setJSON(jo);
            // A transport failure returns false without an ErrorLog entry; only the log line
            // records it.
            try {
                wr.execute(3);
            } catch (Exception e) {
                Log.e("CardData", "sendToCapsuleCrm E: " + e.getMessage() + "; code: " + wr.getResponseCode());
                return false;
            }
            String ret = wr.getResponse();
            int code = wr.getResponseCode();
            Log.d("CardData", String.format("sendToCapsuleCrm code: %d; resp: %s", wr.getResponseCode(), ret));
            if (code == 201)
                return true;
            if (repeat && code == 401) {
                String corrected = Crm.capsuleCrmLogin(ctx);
                if (!TextUtils.isEmpty(corrected))
                    return sendToCapsuleCrm(ctx, false);
            }
            // The message shown is the top-level "message", replaced by the first errors[].message
            // when that is present, and it is logged with the HTTP code. A body that is not JSON
            // throws into the outer catch, which returns false.
            JSONObject jsonErrObj = new JSONObject(ret);
            String errMsg = jsonErrObj.optString("message");
            JSONArray jsonErrArr = jsonErrObj.optJSONArray("errors");
            if (jsonErrArr != null && jsonErrArr.length() > 0) {
                jsonErrObj = jsonErrArr.optJSONObject(0);
                if (jsonErrObj != null) {
                    name = jsonErrObj.optString("message");
                    if (!TextUtils.isEmpty(name))
                        errMsg = name;
                }
            }
            if (!TextUtils.isEmpty(errMsg))
                ErrorLog.set(0, "" + wr.getResponseCode(), errMsg, false, ErrorLog.TypeTask.SAVE);
            return false;

        } catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrm E0: " + e.getMessage());
        }
        return false;
    }

    /**
     * Sends op to base/api/v3 with the stored bearer key and returns {code as a string, body}, or
     * null when execute throws. With loginAgain, a 401 leads to megaplanCrmLogin with the stored
     * credentials and one retry with loginAgain false. If that login gives an empty result, the
     * 401 pair is returned as it is.
     */
    private String[] requestToMegaplan(Context ctx, String op, int typeRequest, String additions, JSONObject jsObj, boolean loginAgain) throws Exception {
        String site;
        String url = String.format("%s/api/v3/%s", Crm.corectBaseUrl(CrmData.getCrmUrl(ctx)), op);
        Log.d("CardData", "requestToCrm url: " + op);
        RestClient wr = new RestClient(url);
        wr.addHeader("Accept", "application/json");
        wr.addHeader("AUTHORIZATION", "Bearer " + CrmData.getCrmKey(ctx));
        if (jsObj != null) {
            wr.setJSON(jsObj);
            Log.d("CardData", "requestToCrm jo: " + jsObj);
        }
        try {
            wr.execute(typeRequest);
            String ret = wr.getResponse();
            int code = wr.getResponseCode();
            Log.d("CardData", "requestToCrm code: " + code + " resp: " + ret);
            if (code == 401 && loginAgain) {
                site = Crm.megaplanCrmLogin(ctx, CrmData.getCrmUrl(ctx), CrmData.getCrmUserName(ctx), CrmData.getCrmPassword(ctx));
                if (!TextUtils.isEmpty(site))
                    return requestToMegaplan(ctx, op, typeRequest, additions, jsObj, false);
            }
            return new String[]{"" + code, ret};
        } catch (Exception e) {
            Log.e("CardData", "requestToCrm E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Builds one contractorHuman object from the card and posts it. The company is resolved to an
     * id first, address parts and "ds" fields are gathered along the way, and uploaded attachments
     * are added just before the single POST.
     */
    private boolean sendToMegaplanCrm(Context ctx, String url, String login, String password) throws Exception {
        if (bcrFieldsForMegaplanCrm.length != crmFieldsForMegaplanCrm.length) {
            Log.e("CardData", "sendToMegaplanCrm bcr.length != crm.length");
            return false;
        }
        String data, description, addr, department;
        String[] arr;
        JSONObject jsonPostData;
        JSONObject je;
        JSONArray jsonPhones = new JSONArray();
        jsonPostData = new JSONObject();
        description = addr = department = "";

        for (int i = 0; i < bcrFieldsForMegaplanCrm.length; ++i) {
            data = getField(bcrFieldsForMegaplanCrm[i], 0);
            // The company becomes a reference to an existing contractor or a newly created one. If
            // both steps fail or throw, the person is still sent without a company.
            if ("Company".equalsIgnoreCase(bcrFieldsForMegaplanCrm[i]) && !TextUtils.isEmpty(data)) {
                try {
                    String uid = megaplanSeekCompany(ctx, data);
                    if (TextUtils.isEmpty(uid))
                        uid = megaplanAddCompany(ctx, data);
                    if (!TextUtils.isEmpty(uid)) {
                        je = new JSONObject();
                        je.put("id", uid);
                        je.put("contentType", "ContractorCompany");
                        jsonPostData.put("company", je);
                    }
                } catch (Exception e) {
                    Log.e("CardData", "create company E:" + e.getMessage());
                }
                continue;
            }
            // Address parts are joined in array order: Street, City, Region, Zip, Country. For
            // example, "Main St 1" and "Moscow" become "Main St 1, Moscow".
            if ("adr".equalsIgnoreCase(crmFieldsForMegaplanCrm[i]) && !TextUtils.isEmpty(data)) {
                if (TextUtils.isEmpty(addr))
                    addr = data;
                else
                    addr += ", " + data;
                continue;
            }
            // The department is held back rather than sent, because JobDepartment comes before
            // JobPosition and is used as its prefix.
            if ("JobDepartment".equalsIgnoreCase(bcrFieldsForMegaplanCrm[i]) && !TextUtils.isEmpty(data)) {
                department = data;
                continue;
            }
            if ("JobPosition".equalsIgnoreCase(bcrFieldsForMegaplanCrm[i])) {
                // For example, "Sales" with "Manager" gives "Sales Manager", and "Sales" alone
                // gives position "Sales". If both are empty, the trim leaves "" and the field is
                // skipped.
                data = String.format("%s %s", department, data).trim();
                if (TextUtils.isEmpty(data))
                    continue;
            }
            if (TextUtils.isEmpty(data))
                continue;
            if (crmFieldsForMegaplanCrm[i].contains(" ")) {
                arr = crmFieldsForMegaplanCrm[i].split(" ");
                je = new JSONObject();
                je.put("type", arr[1]);
                je.put("value", data);
                // A "tp" phone gets the card field name ("Work", "Mobile", "Fax") as its comment.
                // A "ds" value becomes text such as "Facebook:x Twitter:y".
                switch (arr[0]) {
                    case "tp":
                        if ("phone".equals(arr[1]))
                            je.put("comment", bcrFieldsForMegaplanCrm[i]);
                        jsonPhones.put(jsonPhones.length(), je);
                        break;
                    case "ds":
                        description = String.format("%s %s:%s", description, arr[1], data).trim();
                        break;
                }
            } else
                jsonPostData.put(crmFieldsForMegaplanCrm[i], data);
        }
        // The joined address is added to contactInfo as an Address entry alongside the phones and
        // emails.
        if (!TextUtils.isEmpty(addr)) {
            je = new JSONObject();
            je.put("contentType", "Address");
            je.put("value", addr);
            jsonPhones.put(jsonPhones.length(), je);
        }
        // The card's own description comes first and the "ds" text is appended after a space.
        if (!TextUtils.isEmpty(description)) {
            data = jsonPostData.optString("description");
            jsonPostData.put("description", String.format("%s %s", (TextUtils.isEmpty(data) ? "" : data), description).trim());
        }
        if (jsonPhones.length() > 0)
            jsonPostData.put("contactInfo", jsonPhones);

        // добавляем файлы изображений визитки
        data = getField("Attach", 0);
        if (!TextUtils.isEmpty(data)) {
            JSONArray jsonArr = megaplanTryAattachFiles(ctx, data);
            if (jsonArr != null && jsonArr.length() > 0) {
                jsonPostData.put("attaches", jsonArr);
            }
        }

        try {
            // Success here is 200. Otherwise the first meta.errors message is logged with the
            // numeric code. A null result or an unexpected body throws, and the catch below turns
            // that into false.
            String[] arrS = requestToMegaplan(ctx, "contractorHuman", 3, null, jsonPostData, true);
            if ("200".equals(arrS[0]))
                return true;
            int errorCode = Integer.parseInt(arrS[0]);
            JSONObject errorObj = new JSONObject(arrS[1]).getJSONObject("meta");
            JSONArray errorArr = errorObj.getJSONArray("errors");
            data = errorArr.getJSONObject(0).getString("message");
            if (!TextUtils.isEmpty(data))
                ErrorLog.set(errorCode, data, "", false, ErrorLog.TypeTask.SAVE);

        } catch (Exception e) {
            Log.e("CardData", "sendToMegaplanCrm E:" + e.getMessage());
        }
        return false;
    }

    /**
     * Parses attachData as a JSON array, uploads each filePath, and collects {contentType: "File",
     * id} references. Files whose upload yields no id are skipped. On an exception, the references
     * collected so far are returned; if the parse itself fails, that is an empty array.
     */
    private JSONArray megaplanTryAattachFiles(Context ctx, String attachData) {
        JSONArray jsonArr = new JSONArray();
        try {
            JSONArray jsonFiles = new JSONArray(attachData);
            if (jsonFiles.length() > 0) {
                for (int i = 0; i < jsonFiles.length(); ++i) {
                    JSONObject jsonItem = jsonFiles.getJSONObject(i);
                    if (jsonItem == null) {
                        Log.e("CardData", "megaplanTryAattachFiles attach file null json item: " + i);
                    } else {
                        String uid = megaplanAttachFile(ctx, jsonItem.optString("filePath"));
                        if (!TextUtils.isEmpty(uid)) {
                            JSONObject je = new JSONObject();
                            je.put("contentType", "File");
                            je.put("id", uid);
                            jsonArr.put(jsonArr.length(), je);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "megaplanTryAattachFiles E:" + e.getMessage());
        }
        return jsonArr;
    }

    /**
     * Uploads one file as a multipart "files[]" part to base/api/file, outside the v3 path. An
     * exception from execute is only logged, and the response is still read. On 200 the id of
     * data[0] is returned, otherwise null.
     */
    private String megaplanAttachFile(Context ctx, String filePath) throws Exception {
        String url = String.format("%s/api/file", Crm.corectBaseUrl(CrmData.getCrmUrl(ctx)));
        Log.d("CardData", "megaplanAttachFile url: " + url);
        RestClient wr = new RestClient(url);
        wr.addHeader("AUTHORIZATION", "Bearer " + CrmData.getCrmKey(ctx));
        wr.addMultipartFilePart("files[]", filePath);
        try {
            wr.execute(7);
        } catch (Exception e) {
            Log.e("CardData", "megaplanAttachFile E1: " + e.getMessage());
        }
        String ret = wr.getResponse();
        int code = wr.getResponseCode();
        Log.d("CardData", "megaplanAttachFile code: " + code + " resp: " + ret);
        if (200 == code)
            return new JSONObject(ret).getJSONArray("data").getJSONObject(0).getString("id");
        return null;
    }

    /**
     * Creates a company with just a name and returns data.id on 200. Any other code gives null, so
     * the caller sends the person without a company.
     */
    private String megaplanAddCompany(Context ctx, String companyName) throws Exception {
        Log.d("CardData", String.format("megaplanAddCompany: %s", companyName));
        JSONObject jsonPostData = new JSONObject();
        jsonPostData.put("name", companyName);
        String[] arrS = requestToMegaplan(ctx, "contractorCompany", 3, null, jsonPostData, true);
        if ("200".equals(arrS[0])) {
            jsonPostData = new JSONObject(arrS[1]).getJSONObject("data");
            return jsonPostData.optString("id");
        }
        return null;
    }

    /**
     * Builds a contractor filter (name equals companyName, sorted by name descending, at most 50
     * rows) and passes it URL-encoded as the query string of a request with no body. It returns
     * the id of the first match that is not a person, or null.
     */
    private String megaplanSeekCompany(Context ctx, String companyName) throws Exception {
        // the name is put into a JSON string literal, so it is escaped without the surrounding quotes
        String quotedName = JSONObject.quote(companyName);
        // For example, the name Acme "Ltd" quotes to "Acme \"Ltd\"", and the substring keeps Acme
        // \"Ltd\" for the quoted slot in the template.
        String jsonRequest = String.format("{\"fields\":[\"name\",\"type\",\"company\",\"description\",\"contactInfo\"],\"sortBy\":[" +
                "{\"contentType\":\"SortField\",\"fieldName\":\"name\",\"desc\":true}],\"filter\":{\"contentType\":\"CrmFilter\",\"id\":null," +
                "\"config\":{\"contentType\":\"FilterConfig\",\"termGroup\":{\"contentType\":\"FilterTermGroup\",\"join\":\"and\"," +
                "\"terms\":[{\"contentType\":\"FilterTermString\",\"field\":\"%s\",\"comparison\":\"equals\",\"value\":\"%s\"}]}}},\"limit\":50}",
                "name", quotedName.substring(1, quotedName.length() - 1));

        Log.d("CardData", String.format("getCompany: %s", companyName));
        String[] arrS = requestToMegaplan(ctx, "contractor?" + URLEncoder.encode(jsonRequest, "UTF-8"), 1, null, null, true);
        if ("200".equals(arrS[0])) {
            JSONObject jsonObj = new JSONObject(arrS[1]);
            JSONArray jsonArr = jsonObj.getJSONArray("data");
            if (jsonArr == null || jsonArr.length() == 0)
                return null;
            // A person can share a company's name, so results whose contentType contains "Human"
            // are passed over.
            for (int i = 0; i < jsonArr.length(); ++i) {
                jsonObj = jsonArr.getJSONObject(i);
                String s = jsonObj.getString("contentType");
                if (!s.contains("Human")) // это контрагент не человек - вернем его id
                    return jsonObj.optString("id");
            }
        }
        return null;
    }

}
