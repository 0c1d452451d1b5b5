/*
 * Builds a new CRM record from a scanned card's fields, sends it to one of two CRM services, and
 * reports failures through ErrorLog. sendToMsDynamicsCrm either maps the configured custom field
 * items onto CRM field names or takes a prebuilt lead or contact JSON, posts it, and then uploads
 * each attached file through msDynamicsAttachFile using the record guid from the response.
 * sendToNimbleCrm walks the fixed standard field list, groups phones, address and e-mails into the
 * field shape Nimble expects, and posts through nimbleCrmRequest, which retries once after a token
 * refresh on 401. Both senders read card values through getField and use the credentials held by
 * Crm.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    /**
     * Static, so it is shared by every instance; in this class it is only set to false, and only
     * when sendToNimbleCrm rejects a card with an empty last name.
     */
    public static boolean NEED_SEND_ERROR = true;

    /**
     * sendToNimbleCrm relies on this order: it reads index i here and index i of its own
     * nimbleArr, so both arrays must keep the same length (21) and the same order.
     */
    private static final String[] bcrFieldsForStandartCrm = new String[] {
            "MiddleName", "FirstName", "LastName",
            "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company",
            "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country",
            "skype","twitter","facebook","linkedin",
            "Description"
    };

    /**
     * When non-null, sendToMsDynamicsCrm takes the custom-mapping path; entries that are not
     * SettingItemView are skipped there.
     */
    private List<Object> cstmItemsList;
    /**
     * 0 makes sendToMsDynamicsCrm create a Lead; any other value makes it create a Contact.
     */
    private int cstmFieldItem = 0;

    /**
     * Returns true only if the response parses as JSON with a "sheets" array holding an item whose
     * properties.title matches sheetName; an empty response or any parse error gives false.
     */
    private boolean isSheetByName(String response, String sheetName){
        if(TextUtils.isEmpty(response)) return false;
        try {
            JSONObject jo = new JSONObject(response);
            JSONArray ja = jo.getJSONArray("sheets");
            for(int i=0; i< ja.length(); i++){
                //каталог св-в на листе
                JSONObject propJo = ((JSONObject)ja.get(i)).getJSONObject("properties");
                // Case-insensitive, so a sheet titled "Cards" matches a sheetName of "cards".
                if(sheetName.equalsIgnoreCase(propJo.getString("title")))
                    return true;
            }
        }catch(Exception e){
            Log.e("CardData", "isSheetByName E: " +e.getMessage());
        }
        return false;
    }

    private boolean sendToMsDynamicsCrm(final Context ctx){
        // Cleared first so that an error logged by an earlier send cannot be reported for this
        // one.
        ErrorLog.Clear();//clear headerError
        try {
            JSONObject jo = null;
            //Lead or Contact
            boolean isLead;
            if(cstmItemsList != null) {
                // The value of DescrWithoutUrls is split on ";" by getMapFieldValue into a map
                // from CRM field name to value; mapCrmFields is checked for mandatory fields
                // before the null test below.
                String descrNotSent = this.getField("DescrWithoutUrls", 0);
                JSONObject mapCrmFields = getMapFieldValue(ctx, descrNotSent, ";");
                if(!this.testCstmMandatoryField(ctx, mapCrmFields, null)) return false;//some mandatory fields empty or other errors
                if(mapCrmFields == null) {
                    ErrorLog.set(0, "", ctx.getString(R.string.err_handle_cstm_field_value), true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                Log.d("CardData", "sendToMsDynamics getMapFieldValue: " + mapCrmFields.toString());
                //Lead/Contact
                jo = new JSONObject(); if (cstmFieldItem == 0) isLead = true; else isLead = false;
                // Collects values that could not be placed in their own field, such as extra text
                // after an e-mail or an unknown account name. It is only added to Description when
                // the Description item comes after those items in cstmItemsList.
                String descrField = "";
                for (int i=0; i< cstmItemsList.size();i++) {
                    if(!(cstmItemsList.get(i) instanceof SettingItemView)) continue;
                    JSONObject fieldSet = ((SettingItemView)cstmItemsList.get(i)).succGetFieldSet();
                    if(fieldSet == null) { Log.e("CardData","sendToMsDynamics set error skip!!!"); continue;/*skip*/}
                    if(fieldSet.optBoolean("ignore", false)) continue;// skip ignored fields
                    String crmFld = fieldSet.optString("crm_field", "");
                    if(TextUtils.isEmpty(crmFld)) {Log.e("CardData","sendToMsDynamics crmFld empty!!!"); continue;/*skip*/}//national field not mapping
                    String val = mapCrmFields.optString(crmFld, "");
                    // "!#!" inside a mapped value is turned into a plain space before it is sent.
                    if (val.contains("!#!")) {
                        val = val.replaceAll("!#!", " ");
                    }
                    // Example: val "Met at expo" with descrField "Acme Ltd;" becomes "Met at expo
                    // Acme Ltd;", with a carriage return after the semicolon.
                    if (crmFld.equalsIgnoreCase("Description") && !TextUtils.isEmpty(descrField)) {//additional data to description field
                        val = String.format("%s %s;\r", val, descrField).trim();
                    }
                    // Empty values are never sent, so the CRM keeps its own default for those
                    // fields.
                    if(TextUtils.isEmpty(val)) continue;
                    switch (crmFld) {
                        case "EMailAddress1":
                            if (!Utils.isEmailValid(val)) {
                                if (val.contains(" ")) {
                                    String[] valArr  = val.split(" ");
                                    if (Utils.isEmailValid(valArr[0])){
                                        descrField = String.format("%s %s;\r", descrField, val.substring(valArr[0].length())).trim();
                                        val = valArr[0];
                                    }
                                }
                            }
                        // EMailAddress1 has no break, so after the cleanup above it falls through
                        // to this generic handling.
                        default:
                            // Optional metadata array for this field, looked up by the CRM field
                            // name plus a fixed suffix; if it is absent, the value is sent as a
                            // plain string.
                            JSONArray jal = mapCrmFields.optJSONArray(crmFld + "_serv\u0456ce");
                            if(jal != null) {
                                JSONObject joMetadata  = null;
                                int maxVal = 0;
                                // With several metadata entries, an entry whose "field" equals
                                // crmFld wins at once. Otherwise the entry with the largest
                                // "length" is kept, and on a tie the later one wins. Example:
                                // lengths 100 and 250 with no name match select the 250 entry.
                                if (jal.length() > 1) {
                                    for (int q = 0; q < jal.length(); q++) {
                                        JSONObject jo2 = jal.optJSONObject(q);
                                        if (jo2 == null) continue;
                                        String fld = jo2.optString("field");
                                        int ln = jo2.optInt("length", 0);
                                        if (ln >= maxVal) {
                                            maxVal = ln;
                                            joMetadata = jo2;
                                        }
                                        if(crmFld.equalsIgnoreCase(fld)){
                                            joMetadata = jo2;
                                            break;
                                        }
                                    }
                                } else {//size <= 1
                                    joMetadata = jal.optJSONObject(0);
                                }
                                if (joMetadata != null) {//else use field as a string
                                    int lengthField = joMetadata.optInt("length", 0);
                                    // A positive "length" caps the text; a length of 0 or a
                                    // missing length leaves the value uncut.
                                    if (lengthField > 0 && val.length() > lengthField) {
                                        Log.e("CardData", "sendToMSDynamCrm Warning cut field: " + crmFld);
                                        val = val.substring(0, lengthField-1);// на всяк случай так оставить
                                    }
                                    if ("Picklist".equalsIgnoreCase(joMetadata.optString("crm_type"))) {
                                        // The raw value is placed unquoted into {"Value": ...}. A
                                        // value that is not a valid JSON value makes the
                                        // constructor throw, which ends the whole send in the
                                        // outer catch with false.
                                        jo.put(crmFld, new JSONObject(String.format("{\"Value\": %s}", val)));
                                        break;// ! not add field
                                    } else if ("boolean".equalsIgnoreCase(joMetadata.optString("crm_type"))) {/*Yes*/
                                        // Only "Yes", in any case, gives true; every other
                                        // non-empty value is sent as false.
                                        jo.put(crmFld, "Yes".equalsIgnoreCase(val));
                                        break;
                                    }
                                }
                            }
                            jo.put(crmFld, val);
                            break;
                        // The text is treated as an account name. When the lookup finds an id, the
                        // field becomes an account reference; otherwise the name is kept in
                        // descrField so it is not lost.
                        case "ParentCustomerId":
                            //search account:
                            String crmAccount = msDynamicsGetAccountId(ctx, val.trim());
                            if (!TextUtils.isEmpty(crmAccount)) {
                                jo.put(crmFld, new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"account\"}", crmAccount)));
                                break;
                            }
                            descrField = String.format("%s %s;\r", descrField, val).trim();//additional data
                            break;
                        // The value is used directly as the campaign id, with no lookup.
                        case "CampaignId":
                            jo.put(crmFld, new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"campaign\"}", val)));
                            break;
                    }
                }
            }else{
                // Without custom items, Crm decides between lead and contact and the JSON is built
                // whole by the matching helper.
                isLead = Crm.isLeadNeedSave(ctx);
                Log.d("CardData", "sendToMsDynamicsCrm without Custom lead: " + isLead);
                if (isLead) jo = msDynamicsGetLeadJson(ctx);
                else jo = msDynamicsGetContactJson(ctx);
            }

            //SEND:
            String msdynamics_service_url = String.format("/xrmservices/2011/organizationdata.svc/%sSet",
                    isLead ? "Lead" : "Contact");

            // Example: a CRM URL ending in a trailing character removed by trimEndingW is joined
            // with the service path to form the LeadSet or ContactSet URL.
            String cardUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(ctx)), msdynamics_service_url);

            final String requestContent = jo.toString();

            Log.d("CardData", "sendToCrm Json: " + requestContent);
            // A null result means the request could not be made; no ErrorLog entry is added here
            // in that case.
            String[] invRes = Crm.msDynamicsRequest(ctx, cardUrl, 3, "", requestContent, true);
            if (invRes == null) return false;
            int responseCode = Utils.strToInt(invRes[0], 0);
            String response = invRes[1];
            String or = "";
            String id = "";
            String substrcmp = "guid'";
            if(!TextUtils.isEmpty(response)) {
                Log.d("CardData", "sendToCrm resp: " + response.substring(0, Math.min(500, response.length())));
            }
            // 201 (Created) is the only success code; the response body carries the new record's
            // key as guid'...' followed by "')".
            if (responseCode == 201) {
                // The text between "guid'" and the next "')" is used as the record id for the
                // attachments.
                id = response.substring(response.indexOf(substrcmp) + substrcmp.length(), response.indexOf("')"));//guid, not id
                Log.d("CardData", "sendToCrm response id: " + id);
                try {
                    //upload files if they exist:
                    String attachJsonArr = this.getField("Attach", 0);
                    if (!TextUtils.isEmpty(attachJsonArr)) {
                        //add files
                        JSONArray ja = new JSONArray(attachJsonArr);
                        if (ja.length() > 0) {
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jfile = ja.getJSONObject(i);
                                if(jfile == null) { Log.e("CardData", "sendToCrm attach file null json item: " + i); continue; }
                                String fileName = jfile.optString("filePath");
                                String cardNote = jfile.optString("cardNote");
                                // Upload names are built from the index: the second file with a
                                // .jpg path is sent as "file_1.jpg".
                                msDynamicsAttachFile(ctx, fileName, String.format("file_%d.", i), id,
                                        cardNote, isLead);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("CardData", "sendToMsDynamics E25: " + e.getMessage());
                }
                return true;
            } else if (responseCode == 401){
                // On 401 the code logs in again. It retries only if the returned token differs
                // from the stored key, which stops the recursion when re-login yields the same
                // token.
                String secKey = Crm.getCrmSecurityKey(ctx);
                String tokenFromServer = Crm.getMsdynamicsCrmConstantBaseUrl(ctx,
                        Crm.getCrmUrl(ctx), Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), true);
                if(!tokenFromServer.equalsIgnoreCase(secKey)){
                    Log.d("CardData", "sendToMsDynamics try 2nd attempt");
                    return sendToMsDynamicsCrm(ctx);
                }
            }
            else{
                //make jo:
                jo = new JSONObject(response);//{{error json}}
                // Error bodies are expected as {"error":{"message":{"value":...}}}; a body that
                // does not fit throws and ends in the outer catch with false.
                jo = jo.getJSONObject("error");
                //{"code":"","message":{"lang":"en-US","value":"String"}}
                or = jo.getJSONObject("message").optString("value");
                // Only a non-empty message is logged; an empty one falls through to the final
                // false without an ErrorLog entry.
                if(!TextUtils.isEmpty(or)) {
                    ErrorLog.set(responseCode, "", or, false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToMsDynamics E: " + e.getMessage());
        }
        return false;
    }

    //each file separately
    private boolean msDynamicsAttachFile(Context ctx, String fileName, String name, String refId, String cardNote, boolean toLead) {
        // Returns true only when the file has content, encodes to non-empty base64, and the
        // annotation request answers 201. The caller ignores this result.
        if(TextUtils.isEmpty(fileName)) return false;
        try {
            // File.length() is 0 both for an empty file and for a missing one, so both are
            // skipped.
            if (new File(fileName).length() == 0) return false;
            String fileInBase64 = Utils.fileToBase64(fileName);
            if (TextUtils.isEmpty(fileInBase64)) return false;

            String msdynamics_service_url = "/xrmservices/2011/organizationdata.svc/AnnotationSet";
            String cardUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(ctx)), msdynamics_service_url);
            JSONObject jo = new JSONObject();
            JSONObject tmpObj = new JSONObject();
            // NoteText gets "Note" when cardNote is empty, so the annotation always has some text.
            jo.put("NoteText", (TextUtils.isEmpty(cardNote)) ? "Note" : cardNote);//not empty
            tmpObj.put("Id", refId);
            if(toLead) tmpObj.put("LogicalName", "lead");
            else tmpObj.put("LogicalName", "contact");
            // ObjectId links the annotation to the record just created; LogicalName must match the
            // entity type created, lead or contact.
            jo.put("ObjectId", tmpObj);
            jo.put("DocumentBody", fileInBase64);
            jo.put("FileName", name+Utils.getFileExt(fileName));
            try {
                String[] invRes = Crm.msDynamicsRequest(ctx, cardUrl, 3, "", jo.toString(), true);
                Log.d("CardData", String.format("msDynamicsAttachFile send file code: %s; resp: %s ",
                        invRes[0], Utils.subStr(invRes[1],200, true)));
                if("201".equalsIgnoreCase(invRes[0])) return true;
            }catch(Exception e){Log.e("CardData", String.format("msDynamicsAttachFile E23: %s", e.getMessage()));}
        }catch(Exception e){ Log.e("CardData", "msDynamicsAttachFile E: " + e.getMessage());}
        return false;
    }

    /**
     * Builds {"value": val, "modifier": mod}; if building it throws, null is returned and is put
     * into the array as is.
     */
    private JSONObject crToNimbleFieldItem(String val, String mod){
        JSONObject itemObj = null;
        try{
            itemObj = (new JSONObject()).put("value", val).put("modifier", mod);
        }catch(Exception e){}
        return itemObj;
    }

    /**
     * Requires a last name; all other fields are optional and empty ones are left out.
     */
    private boolean sendToNimbleCrm(Context ctx) throws Exception {
        try {
            //public card Value field to Nimble Fields:
            String[] nimbleArr = {"nameC", "first name", "last name", "ph_work", "ph_mobile",  "ph_work fax", "department",
                    "title","parent company", "URL_", "email_","adr_street", "adr_city", "adr_state",
                    "adr_zip", "adr_country", "skype id",  "twitter", "facebook", "linkedin", "description_"};

            JSONObject jNimbleData = new JSONObject();
            JSONObject joAddress = new JSONObject();
            JSONArray jPhoneNumbers = new JSONArray();
            String middleName = "";
            String position = "";

            int isAddr = 0;
            int isPhones = 0;
            // MiddleName and JobDepartment are only stored here for later merging, so their
            // nimbleArr entries are never sent.
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String cardFieldVal = this.getField(bcrFieldsForStandartCrm[i], 0).trim();

                if ("MiddleName".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {//value for next part:
                    if(cardFieldVal.isEmpty()) continue;
                    middleName = cardFieldVal;
                    continue;
                }
                else if ("FirstName".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    // Example: FirstName "John" with MiddleName "Paul" gives "John Paul"; with no
                    // middle name the trim leaves "John".
                    cardFieldVal = String.format("%s %s", cardFieldVal, middleName).trim();
                }
                else if ("LastName".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    // The send is refused before any request is made, and NEED_SEND_ERROR is
                    // cleared.
                    if(TextUtils.isEmpty(cardFieldVal))
                    { NEED_SEND_ERROR = false;
                        ErrorLog.set(0, String.format(ctx.getString(R.string.field_empty), "Name"), "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                }
                else if ("JobDepartment".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {//value for next part:
                    // The variable named position holds the department, which is appended to the
                    // job title below.
                    position = cardFieldVal;
                    continue;
                }
                else if ("JobPosition".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    // Example: JobPosition "Manager" with department "Sales" gives title "Manager
                    // Sales".
                    cardFieldVal = String.format("%s %s", cardFieldVal,position).trim();
                }
                if(TextUtils.isEmpty(cardFieldVal)) continue;

                // Names without "_" (first name, last name, title, parent company, skype id and
                // the social fields) become single-item arrays with an empty modifier.
                if (!nimbleArr[i].contains("_")){//special case without additional field
                    JSONObject itemObj = crToNimbleFieldItem(cardFieldVal , "");
                    JSONArray ja = new JSONArray();
                    ja.put(itemObj);
                    jNimbleData.put(nimbleArr[i], ja);
                    continue;
                }
                // String.split drops trailing empty parts, so "URL_" gives ["URL"] and "ph_work
                // fax" gives ["ph", "work fax"]; only phone and address read tmparr[1].
                String[] tmparr = nimbleArr[i].split("_");
                int fieldType = -1;//unknown
                // Description is sent the same way as URL, under the key "description".
                switch (tmparr[0]) {
                    case "ph": fieldType = 0;
                        break;
                    case "adr": fieldType = 1;
                        break;
                    case "description": //as analog
                    case "URL": fieldType = 2;
                        break;
                    case "email": fieldType = 3;
                        break;
                }

                // Unknown prefixes abort the whole send with an ErrorLog entry; with the current
                // nimbleArr every "_" name maps to a known type.
                switch (fieldType){
                    default:
                        ErrorLog.set(0, "Unknown field: " + tmparr[0], "", false, ErrorLog.TypeTask.SAVE);
                        return false;
                    case 0://"ph", $additionalSubField
                        // The text after "_" becomes the phone modifier: Work gives "work", Mobile
                        // gives "mobile", and Fax gives "work fax".
                        JSONObject itemObj = crToNimbleFieldItem(cardFieldVal , tmparr[1]);
                        jPhoneNumbers.put(jPhoneNumbers.length(),itemObj);
                        isPhones = 1; //"phone":
                        break;
                    case 1://"adr":
                        // Each address part is stored under its suffix (street, city, state, zip,
                        // country) in one object that is sent after the loop.
                        joAddress.put(tmparr[1], cardFieldVal);//adr_city, adr_state, adr_zip, adr_country
                        isAddr =1;//add only not empty address
                        break;
                    case 2:
                    {
                        // The URL and description arrays are each replaced whole, so each holds
                        // one item with the modifier "other".
                        itemObj = crToNimbleFieldItem(cardFieldVal , "other");
                        JSONArray ja = new JSONArray();
                        ja.put(itemObj);
                        jNimbleData.put(tmparr[0], ja);
                    }
                        break;
                    case 3://"email":
                        JSONArray ja = new JSONArray();
                        if (!Utils.isEmailValid(cardFieldVal)) {
                            if (cardFieldVal.contains(" ")) {
                                int yetAddedEmail = 0;
                                for(String emailItem :cardFieldVal.split(" ")){
                                    if (Utils.isEmailValid(emailItem)) {//String val, String mod
                                        if (yetAddedEmail != 0) {
                                            itemObj = crToNimbleFieldItem(emailItem, "other");
                                            ja.put(ja.length(), itemObj);
                                        }
                                        else {
                                            itemObj = crToNimbleFieldItem(emailItem, "work");
                                            ja.put(ja.length(), itemObj);
                                            yetAddedEmail = 1;
                                        }
                                    }
                                }
                                if(ja.length() == 0) {//only wrong data send
                                    itemObj = crToNimbleFieldItem(cardFieldVal, "work");
                                    ja.put(ja.length(), itemObj);
                                }
                            }
                            else {
                                //no email
                                itemObj = crToNimbleFieldItem(cardFieldVal, "work");
                                ja.put(ja.length(), itemObj);
                            }
                        } else {
                            itemObj = crToNimbleFieldItem(cardFieldVal, "work");
                            ja = new JSONArray().put(itemObj);
                        }
                        jNimbleData.put("email", ja);
                        break;
                }
            }
            // address JSONObject, phone JSONArray if neccessary
            if(isAddr != 0){//add only not empty address
                // The address object is sent as its JSON string inside one "work" item, and only
                // when at least one part was non-empty.
                JSONObject itemObj = crToNimbleFieldItem(joAddress.toString() , "work");
                jNimbleData.put("address", new JSONArray().put(itemObj));
            }
            // Phones are added only when at least one of Work, Mobile or Fax was non-empty.
            if(isPhones != 0) jNimbleData.put("phone", jPhoneNumbers);
            //----
            JSONObject jo = (new JSONObject()).put("fields", jNimbleData).put("record_type", "person");
            Log.d("CardData", "sendToNimbleCrm jo: " + jo.toString(), 5);
            //--------Send Request---------------
            try {
                // Posts to the "contact" operation; only 201 counts as success.
                String[] nimbleResp = nimbleCrmRequest(ctx, 3, "contact", null, jo, true);
                if(nimbleResp == null) return false;// trouble to send
                if ("201".equals(nimbleResp[0])){
                    return true;
                }
                else{
                    if(nimbleResp == null) return false;
                    JSONObject jnime = new JSONObject(nimbleResp[1]);
                    String msg = jnime.optString("message");
                    // If the error body has no "message", the whole body becomes the message and
                    // the detail argument is emptied, so the text is not logged twice.
                    if(TextUtils.isEmpty(msg)){msg = nimbleResp[1];  nimbleResp[1] = "";}
                    ErrorLog.set(Integer.parseInt(nimbleResp[0]), "", msg, nimbleResp[1], false, ErrorLog.TypeTask.LOGIN);
                    return false;
                }
            }catch(Exception e1){Log.e("CardData", "sendToNimbleCrm E1: " + e1.getMessage());}

            return false;
        }catch(Exception e){Log.e("CardData", "sendToNimbleCrm E: "+ e.getMessage());}
        return false;
    }

    //returns {http code, response} или null
    private String[] nimbleCrmRequest(Context ctx, int requestMode, String oper, String[] params, JSONObject jo, boolean retest) throws Exception {
        //create the URL:
        String url = "https://app.nimble.com/api/v1/" + oper;
        Log.d("CardData", "nimbleCrmRequest url: " +oper);
        // Returns {HTTP code as text, body}, or null if executing the request throws; each params
        // entry must have the form name=value.
        RestClient client = new RestClient(url);
        Log.hd("CardData", "nimbleCrmRequest token set: " + !TextUtils.isEmpty(Crm.getCrmSecurityKey(ctx)));
        client.addHeader("Content-Type", "application/json;charset=UTF-8");
        // The stored security key is sent as a bearer token, so a refresh by Crm.nimbleRefresh is
        // picked up on the next call.
        client.addHeader("Authorization", "Bearer " + Crm.getCrmSecurityKey(ctx));
        client.addHeader("accept", "application/json;charset=UTF-8");
        //compressing
        client.addHeader("Accept-Encoding", "gzip, deflate, compress");
        if(params != null)
            for(int i=0; i<params.length; i++)
            {
                String[] paramArr = params[i].split("=");
                client.addParam(paramArr[0], paramArr[1]);
            }
        if(jo != null) {
            client.setJSON(jo);
            Log.d("CardData", "nimbleCrmRequest jo: "+ jo.toString());
        }
        try {
            client.execute(requestMode);
            String response = client.getResponse();
            int rCode = client.getResponseCode();
            Log.d("CardData", "nimbleCrmRequest;  code: " + rCode + "; resp: " + response);
            // Passing retest=false on the recursive call limits the refresh-and-retry to one time;
            // if the refresh fails, the 401 result is returned as is.
            if(retest && client.getResponseCode() == 401){
                //refresh & send again
                if(Crm.nimbleRefresh(ctx)){
                    return nimbleCrmRequest(ctx, requestMode, oper, params, jo, false);
                }
            }
            // The code is returned as text, which is why callers compare it with "201".
            return new String[]{"" + rCode, response};

        }catch (Exception e) {
            Log.e("CardData", "nimbleCrmRequest E: " + e.getMessage());
        }
        return null;
    }

}
