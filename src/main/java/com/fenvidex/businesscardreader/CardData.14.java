/*
 * Builds contact records from a business card's recognised fields and sends them to several CRM
 * web services, and looks up or creates CRM-side helpers such as a "BCR Note" custom field and a
 * company id. Each sender walks a pair of parallel arrays: the card field name at index i is read
 * through getField, merged into other fields where needed, and stored under the CRM key at the
 * same index. Crm's request methods return a status code string at index 0 and a response body at
 * index 1. Failures are reported through ErrorLog and the shared NEED_SEND_ERROR flag, and the
 * amoCRM field id is cached in GlobalVariables.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

	/**
	 * Card field names for PipelineDeals; entry i pairs with crmFieldsForPipelineDealsCrm[i], so
	 * both arrays must keep the same length and order. MiddleName must stay before FirstName and
	 * JobDepartment before JobPosition, because the loop stores those values first and appends
	 * them when it reaches the later field.
	 */
	private static final String[]	 bcrFieldsForPipelineDealsCrm = {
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
	"Description"
	};

	/**
	 * The MiddleName and JobDepartment entries are placeholders that are never sent, because the
	 * sender folds those values into first_name and position and skips them with continue.
	 */
	private static final String[]       crmFieldsForPipelineDealsCrm = {
        "MiddleName",
        "first_name",
        "last_name",
        "phone",              
        "mobile",
        "fax",
        "JobDepartment",
        "position", 
        "company_name",  
        "website",
        "email",
        "work_address_1",
        "work_city", 
        "work_state", 
        "work_postal_code",
        "work_country",       
        "instant_message", 
        "twitter", 
        "facebook_url", 
        "linked_in_url", 
        "summary"
    };
	
	/**
	 * Set to false only by sendToPipelineDealsCrm, just before it records its own invalid-email
	 * error; no code here sets it back to true.
	 */
	public static boolean  NEED_SEND_ERROR = true;
	
    /**
     * Card field names for SolveCRM, paired by index with crmFieldsForSolveCrm. The skype to
     * linkedin entries sit before Description so that their collected text is complete when
     * Description is reached last.
     */
    private static final String[]       bcrFieldsForSolveCrm = {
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
        "Description"
    };

    /**
     * All five address parts map to "address", which the sender joins into one businessaddress
     * value instead of putting them separately; for example StreetAddress "1 Main St" and City
     * "Springfield" become "1 Main St, Springfield".
     */
    private static final String[]       crmFieldsForSolveCrm = {
        "MiddleName",
        "firstname",
        "lastname",
        "businessphonemain",
        "cellularphone",
        "businessfax",
        "JobDepartment",
        "jobtitle",
        "company_name",  
        "website",
        "businessemail",
        "address", 
        "address", 
        "address",
        "address",
        "address",
        "skype", 
        "twitter", 
        "facebook", 
        "linked",
        "background"
    };  

    
    /**
     * Creates a company record first if the card has one, then posts the contact linked to it.
     * Returns true only when the contact request answers 201; a length mismatch, a null response
     * or any other status returns false, with the server's first error message passed to ErrorLog
     * when one can be read.
     */
    private boolean sendToSolveCrm(final Context context, final String APIURL, final String APIKEY) throws Exception {
        // Guards the index pairing: a length mismatch would make crmFieldsForSolveCrm[i] throw or
        // pick the wrong key.
        if (bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length");
            return false;
        }
        
        JSONObject  contact = new JSONObject();
        String      address = "";
        String      departmentsStr = "";
        String      midlename = "";  
        String      description = "";
        String      accounts = "";
        String[]    response;
        String[]    errorDescrip;

        for (int i = 0; i < bcrFieldsForSolveCrm.length; i++) {
            // Trimming here means a whitespace-only field counts as empty in every later
            // TextUtils.isEmpty check.
            String val = getField(bcrFieldsForSolveCrm[i], 0).trim();
            
            // The middle name is only remembered, not sent; FirstName comes later in the array and
            // picks it up.
            if ( bcrFieldsForSolveCrm[i].equalsIgnoreCase("MiddleName") ) { //set midlename
                midlename = val.trim(); 
                continue;
            }  
            
            if ( bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobDepartment") ) { //set departments  
                departmentsStr = val; 
                continue;
            } 
            else if ( bcrFieldsForSolveCrm[i].equalsIgnoreCase("skype") ) {
                if (!TextUtils.isEmpty(val)) {
                    description += "skype:" + val + "; \r";
                }
                
                continue;
            }
            else if ( bcrFieldsForSolveCrm[i].equalsIgnoreCase("twitter") ) {
                if (!TextUtils.isEmpty(val)) {
                    description += "twitter:" + val + "; \r"; 
                } 
                
                continue;
            }
            else if ( bcrFieldsForSolveCrm[i].equalsIgnoreCase("facebook") ) {
                if (!TextUtils.isEmpty(val)) {
                    description += "facebook:" + val + "; \r"; 
                }
                
                continue;
            }
            else if ( bcrFieldsForSolveCrm[i].equalsIgnoreCase("linkedin") ) {
                if (!TextUtils.isEmpty(val)) {
                    description += "linkedin:" + val + "; \r"; 
                }
                
                continue;
            } 
            else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("Company")) { //create company and remember its id
                if (!TextUtils.isEmpty(val)) {
                    try {
                            JSONObject request_account = new JSONObject().put("name", val);
                            response = Crm.requestToSolveCrm(context, APIURL, APIKEY, 3, "companies", "", request_account); 
                            if (response != null) {
                                if (!"201".equalsIgnoreCase(response[0])) {
                                    Log.e("CardData", "sendToSolveCrm; create company Fail");
                                }
                                else {
                                    JSONObject parsed_response = new JSONObject(response[1]);
                                    JSONObject respItem = parsed_response.optJSONObject("item");
                                    
                                    if (respItem != null) {
                                        accounts = respItem.optString("id");
                                    }
                                }
                            }
                    } 
                    catch (Exception e) {
                        Log.e("CardData", "sendToSolveCrm; create company E: " + e.getMessage());
                    }
                }
            }
            else { 
                // Example: Description "Met at expo" with description "skype:jdoe; \r" gives "Met
                // at expo skype:jdoe;", because trim drops the trailing space and carriage return.
                // An empty Description still gets the social text.
                if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("Description")) {
                    if (!TextUtils.isEmpty(description)) {
                        val = String.format("%s %s", val, description).trim();
                    }
                }
                
                // FirstName "John" with middle name "Paul" becomes "John Paul"; trim removes the
                // extra space when the first name is empty.
                if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("FirstName")) { //add midlename to first name
                    if (!TextUtils.isEmpty(midlename)) {
                        val = String.format("%s %s", val, midlename).trim();
                    }
                }
                
                if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobPosition")) { //add departments
                    if (!TextUtils.isEmpty(departmentsStr)) {
                        val = String.format("%s %s", val, departmentsStr).trim();
                    }
                } 
                
                // equalsIgnoreCase matches the "Email" card field. An empty email is skipped; a
                // value that fails validation and contains spaces is cut to its first token that
                // passes Utils.isEmailValid, or to "" (then not sent) if none passes. An invalid
                // value without spaces is sent unchanged.
                if ( bcrFieldsForSolveCrm[i].equalsIgnoreCase("email") ) { //check email
                    if (TextUtils.isEmpty(val))
                        continue;
                    
                    if (!Utils.isEmailValid(val) && val.contains(" ")) {
                        String emails[] = val.split(" ");
                        val = "";
                        
                        for(String em : emails) {
                            if (Utils.isEmailValid(em)) {
                                val = em;

                                break;
                            }
                        }
                    }
                } 
                
                if (!TextUtils.isEmpty(val)) {
                    // Address parts are joined with ", " in array order; the separator is only
                    // added once address is non-empty, so skipped parts leave no stray commas.
                    if (crmFieldsForSolveCrm[i].equalsIgnoreCase("address")) {
                        address += (TextUtils.isEmpty(address)?"":", ") + val;
                    } 
                    else {
                        contact.put(crmFieldsForSolveCrm[i], val);
                    }
                }
            }
        }

        // The joined address is stored once under businessaddress after the loop, because the
        // parts arrive spread over five iterations.
        if (!TextUtils.isEmpty(address)) {
            contact.put("businessaddress", address);
        }
        
        if (!TextUtils.isEmpty(accounts)) {
            // Links the contact to the company created above by inserting its id into a
            // relateditems add/relatedto structure, built as JSON text and parsed.
            String relItemsAcc = String.format("{\"add\":{\"relatedto\":{\"id\":%s}}}", accounts);
            contact.put("relateditems", new JSONObject(relItemsAcc));
        }

        Log.d("CardData", "sendToSolveCrm; send to crm", 1); 
        try {
            // Posts the finished contact; only a 201 status counts as success.
            response = Crm.requestToSolveCrm(context, APIURL, APIKEY, 3, "contacts/", "", contact);
            
            if (response == null)
                return false;
            
            if ("201".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToSolveCrm; SUCC", 1);  
                return true;
            }
            else {
                // Any other status is read as a JSON body whose "errors" object holds the
                // messages; a body that does not parse throws into the catch below, which logs it
                // and leads to false.
                JSONObject jo = new JSONObject(response[1]);
                String message = ""; 
                jo = jo.optJSONObject("errors");
                
                if (jo != null) {
                   // Only the message under the first key of "errors" is used; an empty errors
                   // object makes next() throw, which the catch below handles.
                   message = jo.optString(jo.keys().next());
                }
                
                if (!TextUtils.isEmpty(message)) {
                    // The three-element result is passed on: elements 0 and 1 as the texts, and
                    // element 2 compared with "true" to give ErrorLog.set its boolean.
                    errorDescrip = Utils.getSmartDescriptionError(context, "solvecrm", Integer.parseInt(response[0]), "", message);
                    ErrorLog.set(Integer.parseInt(response[0]), errorDescrip[0], errorDescrip[1], (errorDescrip[2].equalsIgnoreCase("true")), ErrorLog.TypeTask.SAVE);
                } 
            } 
        }
        catch (Exception e) {
            Log.e("CardData", "sendToSolveCrm; response E: " + e.getMessage());
        }

        return false;
    }
    
    /**
     * Builds a PipelineDeals person and posts it to people.json. Returns true only on status 200.
     * Unlike the SolveCRM sender, an email with no valid address aborts the whole send before any
     * request is made.
     */
    private boolean sendToPipelineDealsCrm(final Context context, final String TOKEN) throws Exception {
        if (bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length");
            return false;
        }
        
        String      departmentsStr = "";
        String      midlename = "";
        // Crm.isLeadNeedSave chooses whether the person is stored with type "Lead" or "Contact".
        String      type_param = Crm.isLeadNeedSave(context) ? "Lead" : "Contact" ; //"Lead" || "Contact"
        JSONObject  contact = new JSONObject();
        String      val, message = ""; 
        String[]    response, errorDescrip;
        
        for (int i = 0; i < bcrFieldsForPipelineDealsCrm.length; i++) {
            // Each card value is trimmed so empty checks below treat whitespace-only input as
            // empty.
            val = getField(bcrFieldsForPipelineDealsCrm[i], 0).trim();
            
            if ( bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("MiddleName") ) {
                midlename = val.trim();
                continue;
            }  
            
            if ( bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("JobDepartment") ) {
                departmentsStr = val;
                continue;
            } 
            
            // Middle name is appended to the first name, e.g. "John" and "Paul" give "John Paul",
            // because MiddleName is never sent on its own.
            if ( bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("FirstName") ) { 
                if (!TextUtils.isEmpty(midlename)) {
                    val = String.format("%s %s", val, midlename).trim();
                }
            }
            
            // The department is appended to the position, e.g. "Manager" and "Sales" give "Manager
            // Sales".
            if ( bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("JobPosition") ) { 
                if (!TextUtils.isEmpty(departmentsStr)) {
                    val = String.format("%s %s", val, departmentsStr).trim();
                }
            } 
            
            // An empty email is simply left out. A value that fails validation is accepted only if
            // one of its space-separated tokens passes Utils.isEmailValid; that first passing
            // token replaces the whole value.
            if ( bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("email") ) { //check email
                if (TextUtils.isEmpty(val))
                    continue;
                
                if (!Utils.isEmailValid(val)) {
                    if (!val.contains(" ")) {
                        // The flag is cleared before this error is logged, so other code reading
                        // NEED_SEND_ERROR can tell that the failure was a local invalid email, not
                        // a server error.
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, (context.getString(R.string.invalid_email_address) + " - " + val), "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    
                    String emails[] = val.split(" ");
                    String email = "";
                    
                    for(String em : emails) {
                        if (Utils.isEmailValid(em)) {
                            email = em;
                            
                            break;
                        }
                    }
                    
                    // Reached when the value has spaces but no token passes validation; this is
                    // handled the same way as an invalid value without spaces.
                    if (TextUtils.isEmpty(email)) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, (context.getString(R.string.invalid_email_address) + " - " + val), "", true, ErrorLog.TypeTask.SAVE);
                        
                        return false;
                    }
                    
                    val = email;
                }
            } 
            
                
            // Empty values are left out of the JSON entirely rather than sent as empty strings.
            if (!TextUtils.isEmpty(val)) {
                contact.put(crmFieldsForPipelineDealsCrm[i], val);
            }
        }// for
        
        // The request body has the form {"person": {..., "type": "Lead" or "Contact"}}.
        contact.put("type", type_param);
        JSONObject ob = new JSONObject();
        ob.put("person", contact);       
        
        Log.d("CardData", "sendToPipelineDealsCrm; send to crm", 5);   
        response = Crm.requestToPipelineDealsCrm(context, TOKEN, 3, "people.json", "", ob);
        
        if (response == null)
            return false;
        
        if ("200".equalsIgnoreCase(response[0])) {
            Log.d("CardData", "sendToPipelineDealsCrm; SUCC", 5);   
            return true;
        }
        else {
            // A status that is not a number becomes 0 through the default passed to strToInt.
            int error_code = Utils.strToInt(response[0], 0);
            
            try {
                // The error body is expected to be a JSON array whose first object has a "msg"; an
                // empty message throws on purpose so the smart description step is skipped and
                // control reaches the fallback below.
                JSONArray arr = new JSONArray(response[1]);
                JSONObject json = arr.getJSONObject(0);
                
                message = (json != null ? json.optString("msg") : ""); 
                
                if (TextUtils.isEmpty(message))
                    throw new Exception(""); 
                
                errorDescrip = Utils.getSmartDescriptionError(context, "pipelinedealscrm", error_code, "", message);
                ErrorLog.set(error_code, errorDescrip[0], errorDescrip[1], (errorDescrip[2].equalsIgnoreCase("true")), ErrorLog.TypeTask.SAVE);
            } 
            catch (Exception e) {
                Log.e("CardData", "sendToPipelineDealsCrm; E: " + e.getMessage());
            }
            
            // Fallback: when nothing has been recorded yet, the raw response body is logged as the
            // error with the flag false, so a failure is still reported when the body was not in
            // the expected form.
            if (!TextUtils.isEmpty(response[1])) {
                if (!ErrorLog.isError())
                    ErrorLog.set(error_code, response[1], "", false, ErrorLog.TypeTask.SAVE);
            } 
            
            return false;
        }  
    }
    
    ///////////// amoCRM START //////////////////////////////
    private String getIdAmoCustomField(final String str) {
        // Parses the account response and returns "userId;fieldId" when a contacts custom field
        // named "BCR Note" exists, for example current_user 42 and field id 77 give "42;77". It
        // returns "42; " when the field is missing and null when the JSON lacks the expected
        // structure.
        String ID_AMO_CUF_NOTE = "";
        
        try {
            JSONObject acc = new JSONObject(str).getJSONObject("response").getJSONObject("account");
            int cur_usr = acc.getInt("current_user");
            JSONArray arr_cf = acc.getJSONObject("custom_fields").getJSONArray("contacts");
            
            String name_CF;
            
            for (int i = 0; i < arr_cf.length(); i++) {
                JSONObject c_field = arr_cf.getJSONObject(i);
                
                name_CF = c_field.optString("name");
                
                if ( !TextUtils.isEmpty(name_CF) && name_CF.equalsIgnoreCase("BCR Note") ) {
                    ID_AMO_CUF_NOTE = cur_usr + ";" + c_field.optString("id");
                    break;
                }
            }
            
            // The trailing space matters: "42;" split on ";" would yield only one element, because
            // trailing empty strings are dropped, and the caller's str_arr[1] would throw; "42; "
            // yields ["42", " "], which trims to empty.
            if ("".equalsIgnoreCase(ID_AMO_CUF_NOTE)) {
                ID_AMO_CUF_NOTE = cur_usr + "; ";
            }
        } 
        catch (Exception ex) {
            Log.e("CardData", "getIdAmoCustomField E " + ex.getMessage());
            ID_AMO_CUF_NOTE = null;
        }
        
        return ID_AMO_CUF_NOTE;
    } 
    
    /**
     * Returns the id of the "BCR Note" contacts field, creating the field if the account lacks it.
     * Any null response, parse error or failed status returns "".
     */
    private String getAmoCustomField(final Context context)  {
        String      id_user_and_id_cf = "";
        String[]    r;
        String      request; 
        
        
        Log.d("CardData", "getAmoCustomField", 5);
        
        // Cached id from an earlier call; only non-empty ids are ever stored, so a failed lookup
        // is retried on the next call.
        if (!TextUtils.isEmpty(GlobalVariables.amoCrmCustomField)) {
            return GlobalVariables.amoCrmCustomField;
        }
        
        try {
            r = Crm.requestToAmoCrm(context, "/private/api/v2/json/accounts/current", 1, "", true);
            
            if (r == null) {
              return "";
            }
            
            id_user_and_id_cf = getIdAmoCustomField(r[1]);
            
            if (TextUtils.isEmpty(id_user_and_id_cf))
                return "";
            
            String[] str_arr = id_user_and_id_cf.split(";");
            
            // A non-empty second part means the field already exists; its id is cached and
            // returned without creating anything.
            if (!TextUtils.isEmpty(str_arr[1].trim())) {
                GlobalVariables.amoCrmCustomField = str_arr[1].trim();
                return str_arr[1].trim();
            }
            
            // create custom field
            request = String.format("{\"request\":{\"fields\":{\"add\":[{\"name\": \"%s\",\"type\":1,\"disabled\":0,\"element_type\":1,\"origin\":\"%s\"}]}}}", "BCR Note", str_arr[0]);
            Log.d("CardData", "getAmoCustomField create field " + request);
            // The create request names the field "BCR Note" and passes the current user id as
            // origin; on 200 the id at response.fields.add[0] is cached and returned.
            r = Crm.requestToAmoCrm(context, "/private/api/v2/json/fields/set", 3, request, true);
            
            if (r == null) {
                return "";
            }
            else {
                if ("200".equalsIgnoreCase(r[0])) {
                    GlobalVariables.amoCrmCustomField = new JSONObject(r[1]).getJSONObject("response").getJSONObject("fields").
                        getJSONArray("add").getJSONObject(0).optString("id");
                    Log.d("CardData", "getAmoCustomField create field id:" + GlobalVariables.amoCrmCustomField);
                    
                    return GlobalVariables.amoCrmCustomField;
                }
                else {
                    Log.e("CardData", "getAmoCustomField failed req:" + r[1]);
                    
                    return ""; 
                }  
            }  
        } catch (Exception e) {
            Log.e("CardData", "getAmoCustomField E:" + e.getMessage());
            return ""; 
        } 
    } 
    
    /**
     * Finds the key of the Pipedrive person field named "BCR Note" in the personFields list, or
     * creates a text field with that name when none exists. Unlike the amoCRM id, the key is not
     * cached, so every call makes at least one request. Returns "" on any failure.
     */
    private String getPipedriveCustomField(final Context context) { 
        Log.d("CardData", "getPipedriveCustomField");
    
        try {
            JSONObject json;
            String req = "personFields";
            
            String[] response = Crm.requestToPipedriveCrm(context, 1, req, "", null, true);
            
            if (response == null)
                return "";
            
            if ( !"200".equalsIgnoreCase(response[0]) ) {
                Log.e("CardData", "getPipedriveCustomField FAIL code: " + response[0]);
                return "";
            }
            
            json = new JSONObject(response[1]); 
            Log.he("CardData", "getPipedriveCustomField json: " + json);
            JSONArray array = json.optJSONArray("data");
            
            if ( array == null ) {
                return ""; 
            }
            
            JSONObject object;
            String key = "";
            String name = "";
            
            // Scanning from the end means that if several fields share the name "BCR Note", the
            // one listed last is used.
            for (int i = array.length() - 1; i > -1; i--) {
                object = (JSONObject)array.get(i);
                
                if ( object == null ) {
                    return ""; 
                }
                
                key = object.optString("key");
                name = object.optString("name");
                
                if ( name.equalsIgnoreCase("BCR Note") ) {
                    Log.d("CardData", "getPipedriveCustomField Seek key: " + key + "; name: " + name);
                    
                    return key; 
                }
            }
            
            //Not found BCR Note, try create BCR Note
            object = new JSONObject();
            object.put("name", "BCR Note");
            object.put("field_type", "text");
            Log.d("CardData", "getPipedriveCustomField try cr BCR_Note");
            
            // Creation expects 201, and the new key is read from data.key in the response.
            response = Crm.requestToPipedriveCrm(context, 3, req, "", object, true);
            
            if (response == null)
                return "";
            else if ( !"201".equalsIgnoreCase(response[0]) ) {
                Log.e("CardData", "getPipedriveCustomField CREATE FAIL code: " + response[0]);
                return "";
            }
            
            object = new JSONObject(response[1]);
            object = object.getJSONObject("data");
            
            name = object.optString("name");
            key = object.optString("key");
            
            Log.d("CardData", "getPipedriveCustomField Create key: " + key + "; name: " + name);
                
            return key;
        } 
        catch (Exception ex) {
            Log.e("CardData", "getPipedriveCustomField E: " + ex.getMessage());
        }
        
        return "";
    }
    
    /**
     * For each value i, reads field_ext_set from items[i] and appends an entry built by
     * getPipedriveTmpJson to the end of tmpItems. items must have at least values.length entries;
     * if not, the exception is logged and the entries already appended stay in tmpItems.
     */
    private void pipedriveCustFieldParsePhone(final Context context, final String[] values, final JSONArray items, final JSONArray tmpItems, boolean isPrimary) { 
        try {
            for (int i = 0; i < values.length; i++) { 
                JSONObject jsonVal = items.getJSONObject(i);
                String ext_set = jsonVal.optString("field_ext_set", "");
    
                tmpItems.put(tmpItems.length(), getPipedriveTmpJson(ext_set, values[i], isPrimary));
                // only the first value is marked as primary
                isPrimary = false;
            }
        } 
        catch (Exception ex) {
            Log.e("CardData", "pipedriveCustFieldParsePhone E: " + ex.getMessage());
        }
    }
    
    /**
     * Resolves a company name to a Pipedrive organization id, returning -1 on a null response, a
     * non-200 status or an exception. With no search hits it adds the company directly; otherwise
     * the candidate list goes to serchOrAddCompanyToPipedriveCrm.
     */
    private int pipedriveGetCompanyId(final Context context, final String companyName) {
        int response_id = -1;
        String type = "v1/organizations/search";
        String equals = "==";
        // Builds the search parameters Crm expects, e.g. "Acme" gives
        // "term:Acme==exact_match:true".
        String cmd = String.format("term:%s%sexact_match:true", companyName, equals);

        try {
            String[] response = Crm.requestToPipedriveCrm(context, 1, type, cmd, null, true);
            
            if (response == null) {
                return -1;
            }

            if ( !"200".equalsIgnoreCase(response[0]) ) {
                return -1;
            }

            JSONArray array = getCompanyListFromPipedriveResponse(response[1]);

            if (array == null) {
                Log.d("CardData", "pipedriveGetCompanyId company=null : " + companyName);
                response_id = addCompanyToPipedriveCrm(context, companyName);
            }
            else { 
                response_id = serchOrAddCompanyToPipedriveCrm(context, companyName, array);
            }
        } 
        catch (Exception ex) {
            Log.e("CardData", "pipedriveGetCompanyId E: " + ex.getMessage());
        }

        return response_id;
    }

    /**
     * Reduces a search response to an array of {"name", "id"} objects, with the id stored as a
     * string, e.g. {"item":{"id":5,"name":"Acme"}} becomes {"name":"Acme","id":"5"}. Returns null
     * when success is false, items is missing or empty, or parsing fails. If every item has an
     * empty name, the result is an empty array rather than null, so the caller takes the
     * search-or-add path.
     */
    private JSONArray getCompanyListFromPipedriveResponse(final String response) { 
        try { 
            JSONObject jresponse = new JSONObject(response); 
            
            if ( !jresponse.optBoolean("success") )
                return null;

            String data_item_name;  
            int data_item_id;
            JSONArray array, return_array;
            JSONObject jData = jresponse.optJSONObject("data");
            JSONObject jItem;
            
            if ( jData != null && (array = jData.optJSONArray("items")) != null && array.length() > 0) { 
                return_array = new JSONArray();
                
                for (int i = 0; i < array.length(); i++) {  
                    jItem = (JSONObject) array.get(i);
                    
                    if (jItem != null) {
                        jItem = jItem.optJSONObject("item");
                        data_item_name = jItem.optString("name");  
                        
                        // Items with an empty name are dropped, because the returned list is used
                        // for name matching.
                        if (!TextUtils.isEmpty(data_item_name)) {
                            data_item_id = jItem.optInt("id"); 
                              
                            jItem = (new JSONObject()).put("name", data_item_name).put("id", "" + data_item_id);
                            return_array.put(return_array.length(), jItem);
                        }
                    }
                }
            }
            else {
                Log.d("CardData", "getCompanyListFromResponse: null");
                return_array = null;
            }  
            
            return return_array;
        } 
        catch (Exception ex) { 
            Log.e("CardData", "getCompanyListFromResponse E: " + ex.getMessage());
        }
        
        return null;
    } 
    
    /**
     * Renames a "BCR Note" entry in jObject, in place, to the Pipedrive custom field key and moves
     * its companion entry (the same name plus the suffix below) to that key plus the same suffix,
     * storing that companion array as JSON text. Returns the key, or "" when the entry is absent
     * or the key lookup fails.
     */
    private String pipedriveCustFieldCheckExistsBCRNote(final Context context, final JSONObject jObject) {
        try {
            String key_name ;
            
            // names() is read again on each pass; the method returns right after changing jObject,
            // so the loop never continues over a changed key set.
            for (int i = 0; i < jObject.names().length(); i++) {
                key_name = jObject.names().getString(i);
                
                if ("BCR Note".equalsIgnoreCase(key_name)) {
                    String keyBCRNote = getPipedriveCustomField(context);
                    
                    if (TextUtils.isEmpty(keyBCRNote))
                        return "";
                     
                    String val = jObject.getString(key_name);
    
                    jObject.remove(key_name);
                    jObject.put(keyBCRNote, val);
    
                    // The suffix literal appears twice in this method and both must stay
                    // identical, or the companion entry is not found. If that entry is missing or
                    // not an array, the exception returns "" after the main value has already been
                    // renamed.
                    key_name = key_name + "_serv\u0456ce";
                    String BCRNoteVal = jObject.getJSONArray(key_name).toString();
                    jObject.remove(key_name);
                    jObject.put(keyBCRNote + "_serv\u0456ce", BCRNoteVal);
                    return keyBCRNote; 
                } 
            }
        } 
        catch (Exception ex) {
            Log.e("CardData", "pipedriveCustFieldCheckExistsBCRNote E: " + ex.getMessage());
        }
        return ""; //custom field not found
    }
}
