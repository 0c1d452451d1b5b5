/*
 * Builds a HubSpot contact from the card's fields and posts it, then uploads any attached files
 * and links them to the new contact. sendToHubspotCrm picks token or key authentication and builds
 * the "properties" array in one of two ways: by a fixed index mapping when cstmItemsList is null,
 * or from the user's per-field settings otherwise. On a 200 reply it runs hubspotAddFile for each
 * attachment, then hubspotAddNote, then hubspotUpdadeDescr, in that order, because each step needs
 * the contact id or the file ids from the step before. Failures are reported through ErrorLog, and
 * the method returns false.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
	/**
	 * Set to false just before each invalid-email ErrorLog entry below; the code shown here never
	 * sets it back to true.
	 */
	public static boolean NEED_SEND_ERROR = true;
    /**
     * Card field names read through getField on the standard path. Entry i maps to entry i of
     * hubspotCrmFields, so both arrays must keep the same length and order. The order also
     * matters: MiddleName comes before FirstName, JobDepartment before JobPosition, and the social
     * fields and Email come before Description, so the values merged into later fields are always
     * collected first.
     */
    private static final String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region",
            "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};

    /**
     * When null, sendToHubspotCrm uses the fixed mapping. Otherwise each SettingItemView entry
     * supplies the CRM field to fill, and entries of any other type are passed over.
     */
    private List<Object> cstmItemsList;

    /**
     * Returns true only when HubSpot answers 200 to the contact create; problems with attachments
     * after that do not change the result. withOAuth allows one retry after a token refresh when
     * the server reports an expired token, and the retry passes false so it cannot repeat.
     */
    private boolean sendToHubspotCrm(Context context, boolean withOAuth) throws Exception {
        // HubSpot property names, parallel by index to bcrFieldsForStandartCrm. Entries starting
        // with "soc " are never sent as properties; their values go into the message text instead.
        String[] hubspotCrmFields = new String[]{"MiddleName", "firstname", "lastname", "phone", "mobilephone", "fax", "department", "jobtitle", "company","website", "email", "address", "city", "state", "zip", "country", "soc skype", "twitterhandle", "soc facebook", "soc linkedin", "message" };
        String password = Crm.getCrmPassword(context);
        String secret = Crm.getCrmSecurityKey(context);
        String token = "";
        boolean withToken = false;
        // A stored security key means bearer-token auth. Without one, the CRM password is sent as
        // the hapikey query parameter.
        if (!TextUtils.isEmpty(secret)) {
            withToken = true;
            // The key is read again after a refresh so the new token is the one used. This assumes
            // refreshHubspotToken stores the new token where getCrmSecurityKey reads it.
            if(!Crm.isHubspotTokenValid(context)){
                Crm.refreshHubspotToken(context);
                secret = Crm.getCrmSecurityKey(context);
            }
            token = secret;
        } else {
            withToken = false;
            token = password;
        }
        //request owner id
        if(TextUtils.isEmpty(Crm.getCrmKey(context)) && !GlobalVariables.isHubspotOwnerIdRequest) {
            Log.d("CardData", String.format("sendToHubspotCrm ownerId req"), 5);
            GlobalVariables.isHubspotOwnerIdRequest = true;
            Crm.hubspotCrmLogin(context, password, secret, true);
        }

        // Only "***" or an empty string is logged, never the password or secret itself.
        Log.hd("CardData", String.format("sendToHubspotCrm pass: %s secret: %s",
                TextUtils.isEmpty(password) ? "" : "***", TextUtils.isEmpty(secret) ? "" : "***"));
        JSONArray properties = new JSONArray();
        JSONObject jsonCnt = new JSONObject();
        String descrTmp = ""; //description text sent as "message"
        if (cstmItemsList == null) {
            Log.d("CardData", "sendToHubspot pd WITHOUT custom fields");
            String middle = "", jobDept = "", crmInternalDescr = "";
            // One pass over the parallel arrays. Values that only feed other fields (middle name,
            // department, social links) are saved and skipped with continue, so they are never
            // sent under their own index.
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                    // For Description, the text without URLs replaces the plain field value.
                    value = getField("DescrWithoutUrls", 0).trim();
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                    middle = value;
                    continue;
                }
                // Social values are gathered into crmInternalDescr under the word after "soc ".
                // For example, skype "jdoe" adds "skype:jdoe; \r". twitter maps to
                // "twitterhandle", which has no "soc " prefix, so it is sent as a normal property.
                if(hubspotCrmFields[i].contains("soc ") && !TextUtils.isEmpty(value)){
                    //integrate social fields
                    crmInternalDescr += String.format("%s:%s; \r", hubspotCrmFields[i].split(" ")[1] ,value);
                    continue;
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && !TextUtils.isEmpty(value)) {
                    if (!Utils.isEmailValid(value)) {
                        String[] suffix = value.split(" ");
                        if(suffix.length > 1) {
                            if (!Utils.isEmailValid(suffix[0])) {
								NEED_SEND_ERROR = false;
                                ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + suffix[0], "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                            int index = value.indexOf(" ");
                            String title = "";
                            if(index > -1)
                                title = value.substring(index);
                            //keep only the address, the rest goes to the description
                            value = suffix[0];
                            if(!TextUtils.isEmpty(title)){
                                crmInternalDescr += String.format("Email:%s;\r", title);
                            }
                        }else{
							NEED_SEND_ERROR = false;
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) {
                    jobDept = value;
                    continue;
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    // middle was saved at index 0, so it is already known here. For example,
                    // "John" plus "Paul" becomes "John Paul".
                    if(!TextUtils.isEmpty(middle)){
                        value = String.format("%s %s", value, middle).trim();
                    }
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")) {
                    // The department saved at index 6 is appended to the job title, for example
                    // "Manager Sales".
                    if(!TextUtils.isEmpty(jobDept)) {
                        value = String.format("%s %s", value, jobDept).trim();
                    }
                }
                // Description is last, so crmInternalDescr already holds every social and email
                // note. descrTmp keeps this text so the description can be updated later with
                // attachment details.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description") ) {
                    if(!TextUtils.isEmpty(crmInternalDescr)) {
                        value = String.format("%s %s", value, crmInternalDescr).trim();
                    }
                    descrTmp = value;
                }
                // Empty values are left out, so HubSpot only receives fields that have content.
                if (!TextUtils.isEmpty(value)) {
                    JSONObject jo = new JSONObject();
                    jo.put("property", hubspotCrmFields[i]);
                    jo.put("value", value);
                    properties.put(jo);
                }
            }
			// The owner property is added only when an owner id has been stored, for example by
			// the earlier hubspotCrmLogin request.
			String ownerId = Crm.getCrmKey(context);
			if (!TextUtils.isEmpty(ownerId)) {
				JSONObject jo = new JSONObject();
				jo.put("property", "hubspot_owner_id");
				jo.put("value", ownerId);
				properties.put(jo);
			}
        }else {//with custom fields
            Log.d("CardData", "sendToHubspot pd with custom fields");
            // Parses the URL-free description into a map from CRM field name to value, split on
            // ";". A null result stops the send. A generic error is recorded only if no more
            // specific error was recorded already.
            JSONObject jsonData = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ";");
            if(jsonData == null){
                if(!ErrorLog.isError()) {
                    ErrorLog.set(0, "", context.getString(R.string.err_handle_cstm_field_value),true, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
            Log.d("CardData", "sendToHubspot getMapFieldValue: "+jsonData.toString(),5);
            // Stops the send if testCstmMandatoryField rejects the parsed values; hubspot_owner_id
            // is passed in the array argument.
            if(!testCstmMandatoryField(context, jsonData, new String[]{"hubspot_owner_id"})) {
                return false;
            }
            String crmInternalDescr = "";
            descrTmp = ""; //here is the customized user input
            // Walks the user's field settings in list order. Each setting names the target
            // property through crm_field; settings marked "ignore" or with no crm_field are
            // skipped.
            for (int i = 0; i < cstmItemsList.size(); i++) {
                if (cstmItemsList.get(i) instanceof SettingItemView) {
                    JSONObject fldSet = ((SettingItemView)cstmItemsList.get(i)).succGetFieldSet();
                    if(fldSet == null){
                        Log.e("CardData", "sendToHubspotCrm set error skip!!!" );
                        continue;
                    }
                    //skip ignored fields
                    if (fldSet.optBoolean("ignore", false)) continue;
                    String crmFld = fldSet.optString("crm_field", "");
                    String crmTyp = fldSet.optString("crm_type", "");
                    if (TextUtils.isEmpty(crmFld)) {
                        Log.e("CardData", "sendToHubspotCrm crmFld empty!!!");
                        continue;
                    }
                    //выкинуть поле если значения нет
                    String value = jsonData.optString(crmFld, "");
                    // "!#!" joins several values for one field; here they are sent as one
                    // space-separated string.
                    if (value.contains("!#!")) {//several values are joined by the separator
                        value = value.replaceAll("!#!", " ");
                    }
                    if("hubspot_owner_id".equalsIgnoreCase(crmFld)){
                        // A placeholder makes the owner field get past the empty-value check
                        // below. The switch then puts in the real owner id, or skips the field if
                        // none is stored.
                        value = "1";
                    }
                    if (TextUtils.isEmpty(value)) continue;
                    // Inside this switch, continue moves on to the next setting, so "message" and
                    // an owner field with no id are never added to properties here.
                    switch(crmFld) {
                        case "email":
                            // Same email splitting as on the standard path: the first token must
                            // be a valid address, and the rest of the string is noted in
                            // crmInternalDescr.
                            if(!Utils.isEmailValid(value)){
                                String[] susp = value.split(" ");
                                if(susp.length > 1){
                                    if (!Utils.isEmailValid(susp[0])) {
										NEED_SEND_ERROR = false;
                                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + susp[0], "", true, ErrorLog.TypeTask.SAVE);
                                        return false;
                                    }
                                    int xchIdx = value.indexOf(" ");
                                    String title = "";
                                    if(xchIdx > -1) {
                                        title = value.substring(xchIdx);
                                    }
                                    value = susp[0];
                                    if(!TextUtils.isEmpty(title)) {
                                        crmInternalDescr += String.format("Email:%s;\r", title);
                                    }
                                }else{
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                            }
                            break;
                        case "message":
                            jsonData.remove(crmFld);
                            // The message value is held back and sent once after the loop, joined
                            // with the email notes.
                            descrTmp = value;
                            continue;
                        case "hubspot_owner_id":
                            String ownerId = Crm.getCrmKey(context);
                            if (TextUtils.isEmpty(ownerId)) {
                                continue;
                            }
                            value = ownerId;
                            break;
                    }
                    if (!TextUtils.isEmpty(value)) {
                        JSONObject jo = new JSONObject();
                        jo.put("property", crmFld);
                        jo.put("value", value);
                        properties.put(jo);
                        // The key is removed from jsonData once it has been turned into a
                        // property.
                        jsonData.remove(crmFld);
                    }
                }
            }
            // Email notes are added after the user's message no matter which came first in the
            // settings list.
            if(!TextUtils.isEmpty(crmInternalDescr)){
                descrTmp += " "+crmInternalDescr;
            }
            //description
            if (!TextUtils.isEmpty(descrTmp)) {
                JSONObject jo = new JSONObject();
                jo.put("property", "message");
                jo.put("value", descrTmp);
                properties.put(jo);
            }
        }
		// The request body has the form {"properties":[{"property":name,"value":text}, ...]}.
		jsonCnt.put("properties", properties);
        Log.d("CardData", "sendToHubspotCrm jo: "+jsonCnt);
		String urlStr = "https://api.hubapi.com/contacts/v1/contact";
		RestClient restClient = new RestClient(urlStr);
		restClient.addHeader("Content-Type","application/json");
		if(withToken){
			restClient.addHeader("Authorization", String.format("Bearer %s", token));
		}else{//work with password
			restClient.addParam("hapikey", token);
		}
        restClient.setJSON(jsonCnt);
		try{
			// Any exception from the request or from the response handling below is caught at the
			// end of the method, which then returns false.
			restClient.execute(3);
			String response = restClient.getResponse();
            int code = restClient.getResponseCode();
			Log.d("CardData", String.format("sendToHubspotCrm code: %d  resp: %s", code,response));
            if (code == 200) {
				Log.d("CardData", "sendToHubspotCrm SUCC",5);
                // ATTACH
                //добавляем вложения(файлы) к контакту
                String attachFld = getField("Attach", 0);
                if(!TextUtils.isEmpty(attachFld)){
                    try {
                        JSONObject jresp = new JSONObject(response);
                        // The "vid" from the create reply identifies the new contact for the note
                        // and the profile update.
                        long cntId = jresp.getLong("vid");
                        String attachCrmPath = "";
                        boolean isAttachSucc = false;
                        JSONArray newSet = new JSONArray(attachFld);
                        if (newSet.length() > 0) {
                            for (int i = 0; i < newSet.length(); i++) {
                                attachCrmPath = "";
                                //1 get file path
                                JSONObject att = newSet.getJSONObject(i);
                                if (att == null){
                                    Log.e("CardData", "sendToHubspotCrm attach file null json: item " + i);
                                    continue;
                                }
                                String filePath = att.optString("filePath", "");
                                String fName = String.format("%s_%d.", att.optString("cardNote", ""), i);
                                // Returns the upload reply body only on HTTP 200, and null
                                // otherwise, so an empty result means this file is skipped.
                                String fieArr = hubspotAddFile(context, filePath, fName);
                                if (TextUtils.isEmpty(fieArr)) {
                                    //Error. File is not uploaded
                                    showToastAttachError(context);
                                    continue;
                                }
                                //2 parse file addr
                                JSONObject jArr = new JSONObject(fieArr);
                                // Only the first entry of "objects" is read: its id becomes
                                // file_id and its friendly_url becomes crm_path.
                                JSONArray joobAr = jArr.getJSONArray("objects");
                                JSONObject job = joobAr.getJSONObject(0);
                                long fileId = job.optLong("id", -1);
                                //get url in the result of upload op
                                attachCrmPath = joobAr.getJSONObject(0).optString("friendly_url");
                                if (TextUtils.isEmpty(attachCrmPath)) {
                                    Log.e("CardData", "sendToHubspotCrm attach file Error item " + i);
                                    showToastAttachError(context);
                                    continue;
                                }
                                att.put("crm_path", attachCrmPath);
                                att.put("file_id", fileId);
                                isAttachSucc = true;
                            }
                            // The note and the description update run only if at least one file
                            // uploaded with a URL.
                            if (isAttachSucc) {
                                //3 add attaches to the contact
                                boolean ifAdd = hubspotAddNote(context, cntId, newSet);
                                if(ifAdd){
                                    Log.d("CardData", "sendToHubspotCrm Note added successfully");
                                }
                                //add to description the part which concern to the attachs
                                String subnote = getPartDescrAboutAttach(newSet);
                                JSONArray propArray = new JSONArray();
                                JSONObject joProp = new JSONObject();
                                joProp.put("property", "message");
                                // The description sent at create time is sent again with the
                                // attachment summary added, so the message property is replaced,
                                // not lost.
                                String strTmp = descrTmp + " \r "+subnote;
                                joProp.put("value", strTmp);
                                propArray.put(joProp);
                                JSONObject joHead = new JSONObject();
                                joHead.put("properties", propArray);
                                //update descr with atachs
                                if(!hubspotUpdadeDescr(context, cntId, joHead)){
                                    Log.e("CardData", "sendToHubspotCrm attach descr update Er");
                                    //no action
                                }
                            }
                        }
                    }catch (Exception e){
                        Log.e("CardData", "sendToHubspotCrm E56: "+e.getMessage());
                    }
                }
				return true;
			}else {
                JSONObject jresp = null;
                try {
                    // A body that is not JSON is recorded as the raw response.
                    jresp = new JSONObject(response);
                } catch (Exception e) {
                    ErrorLog.set(code, "", "", response, false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                // The retry happens only with token auth, when withOAuth is true, on a 401 whose
                // body says the token is expired. The recursive call passes false, so there is at
                // most one retry.
                if((withToken == true) && withOAuth && code == 401 && response.contains("is expired")){
                    if(Crm.refreshHubspotToken(context)){
                        //yes, recursive
                        return sendToHubspotCrm(context, false);
                    }
                    return false;
                }
                //universal message
                String mess = jresp.optString("message");
                // A rejected refresh token clears the stored password and security key, so the
                // next send has no credentials until the user logs in again.
                if(code == 400 && "BAD_REFRESH_TOKEN".equalsIgnoreCase(jresp.optString("status"))){
                    mess = context.getString(R.string.please_relogin);
                    CrmData.saveCrmPsw(context, "", false);
                    CrmData.saveCrmSecurityKey(context,  "" , true);
                    ErrorLog.set(code, mess, "",true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                // colls[0] and colls[1] are the message parts, and colls[2] is "true" when this
                // helper has already produced a full message.
                String[] colls = Utils.getSmartDescriptionError(context, "hubspotcrm",  code, mess, response);
                if("true".equalsIgnoreCase(colls[2])){
                    ErrorLog.set(code, colls[0] , colls[1],true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                ///end universal msg
                String ermes = "";
                try{
                    // The text of the first validation result is preferred; if it has no message,
                    // the whole array is recorded as text.
                    JSONArray js = jresp.optJSONArray("validationResults");
                    if(js != null) {
                        JSONObject jevr = js.getJSONObject(0);
                        if (jevr != null) {
                            ermes = jevr.optString("message");
                        }
                        if(TextUtils.isEmpty(ermes)){
                            ermes = js.toString();
                        }
                    }
                }catch (Exception e){
                    Log.e("CardData", "sendToHubspotCrm E0: "+e.getMessage());
                }
                // With nothing specific to show, the raw response body becomes the error detail.
                if(TextUtils.isEmpty(ermes) && TextUtils.isEmpty(mess)) {
                    ErrorLog.set(code, "", response,false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                ErrorLog.set(code, mess, "", ermes,false, ErrorLog.TypeTask.SAVE);
                return false;
            }
		}catch (Exception e){
			Log.e("CardData", "sendToHubspotCrm E: "+e.getMessage());
		}
		return false;
    }

    //uploads a file as multipart form data, returns the response on success
    private String hubspotAddFile(Context context, String path, String fileName){
        String sess = Crm.getCrmPassword(context);
        String secret = Crm.getCrmSecurityKey(context);
        if(TextUtils.isEmpty(path)) return null;
        try{
            String url = "https://api.hubapi.com/filemanager/api/v3/files/upload";
            Log.d("CardData", "hubspotAddFile url: "+url);
            if(TextUtils.isEmpty(secret)){
                url = "https://api.hubapi.com/filemanager/api/v3/files/upload"+"?hapikey="+sess;
            }
            RestClient restClient = new RestClient(url);
            if(!TextUtils.isEmpty(secret)){
                restClient.addHeader("Authorization","Bearer "+secret);
            }
            restClient.addMultipartFilePart("file", path);
            JSONObject jpat = new JSONObject();
            // The options part asks HubSpot for non-indexed public access, and folderPath puts the
            // file in the "bcr" folder.
            jpat.put("access", "PUBLIC_NOT_INDEXABLE");
            restClient.addMultipleParam("options", jpat.toString());
            restClient.addMultipleParam("folderPath", "bcr");
            try{
                restClient.execute(7);
                String response = restClient.getResponse();
                int code = restClient.getResponseCode();
                Log.d("CardData", String.format("hubspotAddFile code: %d resp: %s", code, response));
                if (code == 200) {
                    return response;
                }
            }catch (Exception e){
                Log.e("CardData", String.format("hubspotAddFile E0: %s", e.getMessage()));
            }
        }catch (Exception e){
            Log.e("CardData", "hubspotAddFile E: "+e.getMessage());
        }

        return null;
    }

    /**
     * Sends a profile update for contact cntId and returns true only on HTTP 204. It returns false
     * at once when no password is stored, even if a token is available.
     */
    private boolean hubspotUpdadeDescr(Context context, long cntId, JSONObject jsn) throws Exception{
        String sess = Crm.getCrmPassword(context);
        String secret = Crm.getCrmSecurityKey(context);
        if(TextUtils.isEmpty(sess)) return false;
        // useAuth is true when there is no secret, meaning the password is used as hapikey; with a
        // secret, a bearer header is sent instead.
        boolean useAuth = !TextUtils.isEmpty(secret) ? false : true;
        String url = "https://api.hubapi.com/contacts/v1/contact/vid/"+cntId+"/profile";
        RestClient rest = new RestClient(url);
        Log.d("CardData", "hubspotUpdadeDescr url: "+url);
        rest.addHeader("Content-Type","application/json;charset=UTF-8");
        if(!useAuth) {
            rest.addHeader("Authorization", String.format("Bearer %s", secret));
            rest.addHeader("Content-Type","application/json");
        }else{
            rest.addParam("hapikey", sess);
        }

        rest.setJSON(jsn);
        Log.d("CardData", "hubspotUpdadeDescr jo: "+jsn.toString());
        try{
            rest.execute(3);
            String resp = rest.getResponse();
            int code = rest.getResponseCode();
            Log.d("CardData", "hubspotUpdadeDescr code: "+code+"; resp: "+resp);
            if(code == 204){
                Log.d("CardData", "hubspotUpdadeDescr Ok");
                return true;
            }
        }catch (Exception e){
            Log.e("CardData", "hubspotUpdadeDescr E: "+e.getMessage());
        }
        return false;
    }

    //add notes to the contact
    private boolean hubspotAddNote(Context context, long cntId, JSONArray fileIds)throws Exception{
        String sess = Crm.getCrmPassword(context);
        String secret = Crm.getCrmSecurityKey(context);
        if(TextUtils.isEmpty(sess)) return false;
        boolean useAuth = TextUtils.isEmpty(secret);
        try{
            JSONObject jnote = new JSONObject();
            // The timestamp is the current time in milliseconds, sent as a string.
            long cur = Calendar.getInstance().getTimeInMillis();
            JSONObject jEngage = new JSONObject();
            jEngage.put("active", "false");
            jEngage.put("type", "NOTE");
            jEngage.put("timestamp", String.valueOf(cur));
            jnote.put("engagement", jEngage);
            JSONObject jAssocs = new JSONObject();
            JSONArray jIds = new JSONArray();
            jIds.put(cntId);
            jAssocs.put("contactIds", jIds);
            jnote.put("associations", jAssocs);
            JSONObject jBody = new JSONObject();
            jBody.put("body", "Business Card Reader Files");
            jnote.put("metadata", jBody);
            JSONArray jfiles = new JSONArray();
            // Entries with no file_id (the -1 default, meaning the upload failed) are left out of
            // the attachments list.
            for(int i=0; i<fileIds.length(); i++){
                JSONObject jfilIt = fileIds.getJSONObject(i);
                long fileid = jfilIt.optLong("file_id", -1);
                if(fileid != -1){
                    JSONObject jfile = new JSONObject().put("id", fileid);
                    jfiles.put(jfiles.length(), jfile);
                }
            }
            //att
            jnote.put("attachments", jfiles);

            String url = "https://api.hubapi.com/engagements/v1/engagements";
            RestClient rest = new RestClient(url);
            rest.addHeader("Content-Type","application/json;charset=UTF-8");
            if(!useAuth) {
                rest.addHeader("Authorization", String.format("Bearer %s", secret));
                rest.addHeader("Content-Type","application/json");
            }else{
                rest.addParam("hapikey", sess);
            }
            rest.setJSON(jnote);
            Log.d("CardData", "hubspotAddNote json: "+jnote.toString());
            try{
                rest.execute(3);
                String response = rest.getResponse();
                int code = rest.getResponseCode();
                Log.d("CardData", "hubspotAddNote code: "+code+"; resp: "+response);
                // The reply is parsed before the status check, so a body that is not JSON goes to
                // the catch block and the method returns false.
                JSONObject jresp = new JSONObject(response);
                if(response != null && code == 200) {
                    Log.d("CardData", "hubspotAddNote Note added");
                    return true;
                }


            }catch (Exception e){
                Log.e("CardData", "hubspotAddNote E: "+e.getMessage());
            }

        }catch (Exception e){
            Log.e("CardData", "hubspotAddNote E0: "+e.getMessage());
        }
        return false;
    }
}
