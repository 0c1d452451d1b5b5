/*
 * Turns the fields of a scanned business card into contact records for three CRM services and
 * sends them, reporting failures through ErrorLog. Each sender walks two parallel arrays, one of
 * card field names read with getField and one of CRM keys. A short prefix on a key ("a ", "s ", "p
 * ", "ph ", "adr ", "ign ") sends the value into a nested section or drops it instead of making it
 * a top-level property. Department values are held back and joined onto the job position.
 * sendToSalesflareCrm also reads the ImgNote and VoiceNote links, and sendToApptivoCrm uploads
 * attached files through apptivoAttachFile after a successful save.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    /**
     * Card field names read in order by sendToSalesflareCrm; entry i pairs with entry i of that
     * method's arrCrmFields, so both arrays must keep the same 21 entries in the same order or
     * values land under the wrong CRM keys.
     */
    private static final String[] bcrFieldsForStandartCrm = {"MiddleName",
            "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment",
            "JobPosition", "Company", "Web", "Email", "StreetAddress", "City",
            "Region", "ZipCode", "Country", "skype", "twitter", "facebook",
            "linkedin", "Description"};
    /**
     * Static, so it is shared by every instance; the code here only ever sets it to false, when an
     * invalid email aborts sendToSalesflareCrm, and never sets it back.
     */
    public static boolean NEED_SEND_ERROR = true;
    /**
     * Text from which sendToSalesflareCrm takes everything from the first "https:" onward as a
     * voice-note link; the empty default adds no link.
     */
    private String VoiceNote = "";
    /**
     * Same as VoiceNote but sent as an image social profile.
     */
    private String ImgNote = "";
    
    /**
     * Returns true only when the CRM answers with status "200". It returns false for an invalid
     * email, a contact with no name or email, a null response, any other status, or any exception,
     * because the outer catch swallows everything despite the throws clause.
     */
    private boolean sendToSalesflareCrm(Context context) throws Exception {
        String[] response = null;
        String smartDescription = "";
        int errorCode = 0;
        // "a " - address part, "p " - position part, "s " - social profile
        String[] arrCrmFields = {"middle", "firstname", "lastname", "phone_number", "mobile_phone_number",
                "fax_number", "department", "p role", "p organisation", "s Web", "email", "a street",
                "a city", "a state_region", "a zip", "a country", "skype", "s twitter",
                "s facebook", "s linkedin", "suffix" };
        
        try {
            String keyForSend = "";
            String str = "";
            String department = "";
		    
            boolean needAddSocial = false;
            boolean needAddAddress = false;
            boolean needAddPosition = false;
            
            JSONObject objAddress = new JSONObject();
            JSONObject objContact = new JSONObject();
            JSONObject objPosition = new JSONObject();
            JSONArray jsArrSocial = new JSONArray();
            
            // The order matters: JobDepartment (index 6) is stored and skipped, then JobPosition
            // (index 7) picks it up, so "Manager" and "Sales" become position role "Manager
            // Sales".
            for (int idx = 0; idx < bcrFieldsForStandartCrm.length; idx++) {
            	
                str = getField(bcrFieldsForStandartCrm[idx], 0).trim();
                
                // The Description slot reads the ExtraName field instead, and its value is sent
                // under "suffix".
                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[idx])) {
                	str = getField("ExtraName", 0).trim();
                }
                
                // Only a non-empty department is held back; an empty one falls through to the
                // empty check below and is skipped.
                if (bcrFieldsForStandartCrm[idx].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(str)) {
                    department = str;
                    continue;
                }
                
                // Runs even when the position is empty, so a department alone still becomes the
                // role; department is cleared so it is used once.
                if (bcrFieldsForStandartCrm[idx].equalsIgnoreCase("JobPosition")) {
                    str = str + " " + department;
                    str = str.trim();
                    department = "";
                }

                if (TextUtils.isEmpty(str))
                    continue;

                // Keys with a space are routed by their prefix: "a street" goes into the address
                // object, "p role" into the position object, and "s twitter" becomes a social
                // profile {type: "twitter", url: value}. The Web field goes in as a social profile
                // of type "Web".
                keyForSend = arrCrmFields[idx];

                if (keyForSend.contains(" ")) {
                    String indexes[] = keyForSend.split(" ");
                    switch (indexes[0]) {
                        case "a":
                            objAddress.put(indexes[1], str);
                            needAddAddress = true;
                            break;
                        case "s":
                            JSONObject tmp = new JSONObject();
                            tmp.put("type", indexes[1]);
                            tmp.put("url", str);
                            // Putting at index length() appends, so profiles keep field order, and
                            // the image and voice links added later follow them.
                            jsArrSocial.put(jsArrSocial.length(), tmp);
                            needAddSocial = true;
                            break;
                        case "p":
                            objPosition.put(indexes[1], str);
                            needAddPosition = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    if (bcrFieldsForStandartCrm[idx]
                            .equalsIgnoreCase("Email") && !Utils.isEmailValid(str)) {
                        boolean isValid = false;
                        if (str.contains(" ")) {
                            String[] words = str.split(" ");
                            for (String word : words) {
                                if (Utils.isEmailValid(word)) {
                                    str = word;
                                    isValid = true;
                                    break;
                                }
                            }
                        }
                        if (!isValid) {
                        	NEED_SEND_ERROR = false;
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + str, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }

                    // Skype is sent as a one-element array under "skypes", not as a plain string.
                    if (bcrFieldsForStandartCrm[idx]
                    		 .equalsIgnoreCase("skype")) {
                        JSONArray jsArrSkypes = new JSONArray();
                        jsArrSkypes.put(str);
                        objContact.put("skypes", jsArrSkypes);
                    } else {
                        // Plain keys go straight onto the contact: names, the three phone numbers,
                        // email and suffix.
                        objContact.put(arrCrmFields[idx], str);
                    }
                }
            }
            
            // The contact is rejected only when email, middle, suffix, first name and last name
            // are all absent, so a card holding only a phone number or company is never sent.
            str = objContact.optString("email", "") + objContact.optString("middle", "")
                 + objContact.optString("suffix", "") + objContact.optString("firstname", "")
                 + objContact.optString("lastname", "");
            
            if (TextUtils.isEmpty(str)) {
                ErrorLog.set(0, context.getString(R.string.salesflare_missing_mandatory_field_error), 
                                "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }
            
            // The link is everything from the first "https:" to the end, trimmed, so any label
            // before it is dropped; text without "https:" adds nothing.
            if (!TextUtils.isEmpty(ImgNote)) {
                int idxBegin = ImgNote.indexOf("https:");
                if (idxBegin > -1) {
                    String linkImg = ImgNote.substring(idxBegin).trim();
                    JSONObject tmp = new JSONObject();
                    tmp.put("type", "image");
                    tmp.put("url", linkImg);
                    jsArrSocial.put(jsArrSocial.length(), tmp);
                    needAddSocial = true;
                } 
            }
            
            if (!TextUtils.isEmpty(VoiceNote)) {
                int idxBegin = VoiceNote.indexOf("https:");
                if (idxBegin > -1) {
                    String linkVoice = VoiceNote.substring(idxBegin).trim();
                    JSONObject tmp = new JSONObject();
                    tmp.put("type", "voice");
                    tmp.put("url", linkVoice);
                    jsArrSocial.put(jsArrSocial.length(), tmp);
                    needAddSocial = true;
                } 
            }
            
            // prepare JSON for sending to CRM
            if(needAddAddress) {
                // Nested sections are attached only when at least one value went into them, so
                // empty address, social or position objects are never sent.
                objContact.put("address", objAddress);
            }
            
            if(needAddSocial) {
                objContact.put("social_profiles", jsArrSocial);
            }
            
            if(needAddPosition) {
                objContact.put("position", objPosition);
            }
            
            // set owner for contact, if security key exists in settings
            String crmAccessKey = Crm.getCrmSecurityKey(context);
            if (!TextUtils.isEmpty(crmAccessKey)) {
                // A key that is not a whole number makes parseLong throw; the outer catch then
                // returns false with only a Log entry and no ErrorLog record.
                long userId = Long.parseLong(crmAccessKey);
                objContact.put("owner", userId);
            }

            // The request body is a JSON array holding this one contact.
            JSONArray jsArrCrmItems = new JSONArray().put(objContact);
            
            Log.d("CardData", "sendToSalesflareCrm; send to crm: ", 5);
            // The result is read as a pair: element 0 is the status code as text and element 1 is
            // the response body.
            response = Crm.requestToSalesflareCrm(context, 3, "contacts", "", 
            		                              jsArrCrmItems.toString(), true);
            // A null response fails without any ErrorLog entry.
            if (response == null)
                 return false;

            // Only the exact string "200" counts as success; any other status, even another 2xx,
            // is treated as an error.
            if ("200".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToSalesflareCrm; SUCC", 5);
                return true;
            }
            
            // log the error message from the response
            try {
                // The body's "message" is recorded only when present, together with the numeric
                // status (0 if it can't be parsed); a body that isn't JSON is written only to Log.
                JSONObject respJson = new JSONObject(response[1]);
                smartDescription = respJson.optString("message", "");
                errorCode = Utils.strToInt(response[0], 0);
                if (!TextUtils.isEmpty(smartDescription)) {
                    ErrorLog.set(errorCode, smartDescription, "", false, ErrorLog.TypeTask.SAVE);
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToSalesflareCrm; response E0: " + e.getMessage());
            }
            
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesflareCrm; response E: " + e.getMessage());
        }

        // Every path that did not return earlier ends here as a failure.
        return false;
    }
    
    /**
     * Builds one value item {"value": value} and adds {"metadata": {"stype": type}} only when type
     * is non-empty; if a put throws, null is returned.
     */
    private JSONObject getJsonItemForSalesforceIQCrm(String value, String type) {
        
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("value", value);
            if (!TextUtils.isEmpty(type)) {
                JSONObject objTmp = new JSONObject();
                objTmp.put("stype", type);
                obj.put("metadata", objTmp);
            }
        } catch (Exception e) {
            obj = null;
        }

        return obj;
    }

    /**
     * Sends one contact as {"properties": {...}}, where every property is an array of value items
     * from getJsonItemForSalesforceIQCrm. Returns true only on status "200"; other statuses are
     * recorded in ErrorLog and exceptions in Log.
     */
    private boolean sendToSalesforceIQCrm(Context context, 
    		                              String crmAccessKey, String crmRefreshKey) throws Exception {
        // FirstName comes before MiddleName here so the joined full name reads first, middle,
        // last; this array and arrCrmFields below must stay index-aligned.
        final String[] bcrFieldsSalesforceIQ = {"FirstName", "MiddleName", "LastName", "Work", "Mobile",
                "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", 
                "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook",
                "linkedin", "Description" };
        
        // "ph " - phone with its type, "ign " - field is not sent
        final String[] arrCrmFields = {"name", "name", "name", "ph work", "ph mobile", "ph fax", 
                           "department", "title", "company", "ign web", "email", "adr", "adr", "adr",
                           "adr", "adr", "ign skype", "twhan", "ign facebook", "liurl", "ign descr"};
        
        String str_cr = "";
        // Name parts are collected with a trailing space each, e.g. "John", "Q", "Smith" give
        // "John Q Smith ", trimmed when sent.
        String nameFull = "";
        String departmentTmp = "";
        String company = "";
        String adr = "";
        String jobTitle = "";
        
        boolean isEmail = false;    
        boolean isPhone = false;    
        boolean needAddExperience = false;    
            
        JSONObject objProps = new JSONObject();
        JSONArray jsArrTmp = new JSONArray();
        JSONArray jsArrPhone = new JSONArray();
        JSONArray jsArrEmail = new JSONArray();
        JSONObject jsonObj = new JSONObject();   

        for (int idx = 0; idx < bcrFieldsSalesforceIQ.length; idx++) {
            str_cr = getField(bcrFieldsSalesforceIQ[idx], 0).trim();
            // An empty name part is not added here and falls through to the end of the loop, where
            // the empty check skips it.
            if (arrCrmFields[idx].equalsIgnoreCase("name") && !TextUtils.isEmpty(str_cr)) {
                nameFull = nameFull + str_cr + " ";
                continue;
            } 
            
            // Address parts are joined with ", " in street, city, region, zip, country order, so
            // an empty region or country leaves no gap: "1 Main St, Springfield, 12345".
            if (arrCrmFields[idx].equalsIgnoreCase("adr") && !TextUtils.isEmpty(str_cr)) {
                adr = adr + ((TextUtils.isEmpty(adr)) ? "" : ", ") + str_cr;
                continue;
            } 
            
            // The phone type is the word after "ph " (work, mobile or fax) and is sent as the
            // item's stype.
            if (arrCrmFields[idx].contains("ph ") && !TextUtils.isEmpty(str_cr)) {
                jsArrPhone.put(getJsonItemForSalesforceIQCrm(str_cr, arrCrmFields[idx].split(" ")[1]));
                isPhone = true;
                continue;
            }
            
            // Fields marked "ign" (Web, skype, facebook, Description) are never sent.
            if (arrCrmFields[idx].contains("ign ") && !TextUtils.isEmpty(str_cr)) {
                continue;
            }

            if (bcrFieldsSalesforceIQ[idx]
                    .equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(str_cr)) {
                departmentTmp = str_cr;
                continue;
            }
            if (bcrFieldsSalesforceIQ[idx]
                    .equalsIgnoreCase("JobPosition")) {
                // The department is appended to the position: "Manager" and "Sales" give "Manager
                // Sales", and an empty department leaves just "Manager". The loop always continues
                // here, so the title is sent only inside experience.
                jobTitle = String.format("%s %s", str_cr, departmentTmp).trim();
                if(!TextUtils.isEmpty(jobTitle.trim()))
                    needAddExperience = true;
                continue;
            }
            
            // The company is also sent only inside experience, never as its own property.
            if (bcrFieldsSalesforceIQ[idx]
                    .equalsIgnoreCase("Company") && !TextUtils.isEmpty(str_cr)) {
                company = str_cr;
                needAddExperience = true;
                continue;
            }
            
            // A valid email becomes one item typed "work". Otherwise every valid space-separated
            // word is added, only the first typed "work". If no word is valid, the string is sent
            // anyway with spaces removed and no type, where sendToSalesflareCrm aborts instead.
            if (bcrFieldsSalesforceIQ[idx]
                    .equalsIgnoreCase("email") && !TextUtils.isEmpty(str_cr)) {
                  
                if (!Utils.isEmailValid(str_cr)) {
                    if (str_cr.contains(" ")) {
                        String[] words = str_cr.split(" ");
                        for (String word : words) {
                            if (Utils.isEmailValid(word)) {
                                String emailType = "";
                                if (!isEmail) {
                                    emailType = "work";
                                    isEmail = true;
                                }
                                jsArrEmail.put(getJsonItemForSalesforceIQCrm(word, emailType));
                            }
                        }
                    } 
                    if (!isEmail) {
                        str_cr = str_cr.replace(" ", "");
                        jsArrEmail.put(getJsonItemForSalesforceIQCrm(str_cr, ""));
                        isEmail = true;
                    }
                } else {
                    jsArrEmail.put(getJsonItemForSalesforceIQCrm(str_cr, "work"));
                }
                
                objProps.put(arrCrmFields[idx], jsArrEmail);
                continue;
            }
            
            // Whatever is left non-empty (twitter as "twhan", linkedin as "liurl") becomes a
            // one-item array under its key.
            if (!TextUtils.isEmpty(str_cr)) {
                  jsArrTmp = new JSONArray();
                  jsArrTmp.put(getJsonItemForSalesforceIQCrm(str_cr, ""));
                  objProps.put(arrCrmFields[idx], jsArrTmp);
            }
        }
        
        if(!TextUtils.isEmpty(adr)) {
        	jsArrTmp = new JSONArray();
        	jsArrTmp.put(getJsonItemForSalesforceIQCrm(adr.trim(), ""));
            objProps.put("address", jsArrTmp);
        }
        
        if(!TextUtils.isEmpty(nameFull)) {
        	jsArrTmp = new JSONArray();
        	jsArrTmp.put(getJsonItemForSalesforceIQCrm(nameFull.trim(), ""));
            objProps.put("name", jsArrTmp);
        }
        
        // Experience is one item whose metadata carries job_title and/or company_name, each only
        // if non-empty.
        if(needAddExperience) {
            JSONObject jsonObjTmp = new JSONObject(); 
            if(!TextUtils.isEmpty(jobTitle))
                jsonObjTmp.put("job_title", jobTitle);
            if(!TextUtils.isEmpty(company))
                jsonObjTmp.put("company_name", company);
        
            jsonObj = new JSONObject();
            jsonObj.put("metadata", jsonObjTmp);
            jsArrTmp = new JSONArray();
            jsArrTmp.put(jsonObj);
            objProps.put("experience", jsArrTmp);
        }
        
        if (isPhone)
            objProps.put("phone", jsArrPhone);
        
        jsonObj = new JSONObject();
        jsonObj.put("properties", objProps);
        Log.d("CardData", "sendToSalesforceIQCrm; send to crm: " + jsonObj.toString(), 1);
        String[] response = null;
        try {
            String urlParamsParsed = "";
            // No URL parameters are passed; the whole contact travels in the JSON body.
            response = Crm.requestToSalesforceIQCrm(context, crmAccessKey, crmRefreshKey, 3, "contacts", 
                                                    urlParamsParsed, jsonObj);
            if (response == null)
                return false;
            
            if ("200".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToSalesforceIQCrm; SUCC", 1);
                return true;
            } else {
            	String errorMessage = "";
            	String userMessage = "";
            	try {
            		// Both messages default to empty when the body is not JSON, and are then
            		// handed to Utils.getSmartDescriptionError.
            		JSONObject respJson = new JSONObject(response[1]);
                    errorMessage = respJson.optString("errorMessage");
                    userMessage = respJson.optString("userMessage");
            	} catch (Exception e) {
            		// ignore
            	}
                // The returned array is used as description [0], second text [1] and a
                // "true"/other flag [2]. A non-numeric status makes parseInt throw, which is
                // caught below and leaves only a Log entry.
                String[] smartDescriptionError = 
                		 Utils.getSmartDescriptionError(context, "salesforceiqcrm", 
                		                                Integer.parseInt(response[0]), errorMessage, userMessage);
                ErrorLog.set(Integer.parseInt(response[0]), 
                		     smartDescriptionError[0], smartDescriptionError[1], smartDescriptionError[2].equalsIgnoreCase("true"),
                                 ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesforceIQCrm; response E: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Saves the card as a lead or a contact, as Crm.isLeadNeedSave decides. After the save it
     * uploads any files listed in the card's "Attach" field. Upload failures only show a toast, so
     * the result depends on the save alone: true on status "200" with a non-empty body.
     */
    private boolean sendToApptivoCrm(Context context, 
    		                         String crmAccessKey, String crmApiKey) throws Exception {
        // The last field is DescrWithoutUrls, not Description. Phone keys carry "typeCode>label"
        // after "ph ", and the arrays must stay index-aligned.
        final String[] bcrFieldsApptivo = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
                    "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City",
                    "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls" };
        // "ph " - phone "typeCode>type", "adr " - address part
        final String[] arrCrmFields = {"MiddleName", "firstName", "lastName", "ph PHONE_BUSINESS>Business",
                           "ph PHONE_MOBILE>Mobile", "ph FAX>Fax", "JobDepartment", "jobTitle", "companyName",
                           "website", "email", "adr addressLine1", "adr city", "adr state", "adr zipCode", 
                           "adr countryName", "skypeName", "twitterURL", "faceBookURL",
                           "linkedInURL", "description" };

        
        String str = "";
        String addressSection = "address_section_attr_id";
        String departmentTmp = "";
        String idEntity = "";
        String middleTmp = "";
        
        String str_cr = "";
        String[] splitTmp = null;
        
        // This one flag picks the entity, the data tag, the phone id prefix, how the new id is
        // read from the response, and the objectId used for uploads.
        boolean isLead = Crm.isLeadNeedSave(context);
        
        boolean isAddress = false;    
        boolean isPhone = false;    
        boolean isEmail = false;
            
        JSONObject objProps = new JSONObject();
        JSONObject jsObjTmp = new JSONObject();
        JSONArray jsArrPhone = new JSONArray();
        JSONArray jsArrEmail = new JSONArray();
      
        String emailTypeCode = "";
        String emailType = "";

        for (int idx = 0; idx < bcrFieldsApptivo.length; idx++) {
            str_cr =  getField(bcrFieldsApptivo[idx], 0).trim();
            
            // The middle name (index 0) is only held; it is appended to the first name, so "John"
            // and "Q" are sent as firstName "John Q", and is never sent alone.
            if (bcrFieldsApptivo[idx].equalsIgnoreCase("MiddleName")) {
            	middleTmp = str_cr.trim();
            	continue;
            }
            
            // The department is held even when empty and appended to the job title, so "Manager"
            // and "Sales" become jobTitle "Manager Sales".
            if (bcrFieldsApptivo[idx].equalsIgnoreCase("JobDepartment")) {
                departmentTmp = str_cr;
                continue;
            }
            
            if (bcrFieldsApptivo[idx].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleTmp)) {
                str_cr = String.format("%s %s", str_cr, middleTmp).trim();
            } 
            
            if (bcrFieldsApptivo[idx].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(departmentTmp)) {
                str_cr = String.format("%s %s", str_cr, departmentTmp).trim();
            } 
            
            // Email entries carry address, type code, type label and a fixed id. The first valid
            // word is BUSINESS/Business and later ones OTHER/Home. If no word is valid, the string
            // is sent with spaces removed as a business email. The loop always continues here.
            if (bcrFieldsApptivo[idx].equalsIgnoreCase("email") && !TextUtils.isEmpty(str_cr)) {
                if (!Utils.isEmailValid(str_cr)) {
                    if (str_cr.contains(" ")) {
                        splitTmp = str_cr.split(" ");
                        for (String word : splitTmp) {

                            if (Utils.isEmailValid(word)) {

                                if (!isEmail) {
                                    emailTypeCode = "BUSINESS";
                                    emailType = "Business";
                                    isEmail = true;
                                } else {
                                    emailTypeCode = "OTHER";
                                    emailType = "Home";
                                }
                                JSONObject objTmp = new JSONObject();
                                objTmp.put("emailAddress", word);
                                objTmp.put("emailTypeCode", emailTypeCode);
                                objTmp.put("emailType", emailType);
                                objTmp.put("id", "cont_email_input");
                                jsArrEmail.put(objTmp);
                            }
                        }
                    } 
                    if (!isEmail) {
                        emailType = "Business";
                        emailTypeCode = "BUSINESS";
                        str_cr = str_cr.replace(" ", "");
                        JSONObject objTmp = new JSONObject();
                        objTmp.put("emailAddress", str_cr);
                        objTmp.put("emailTypeCode", emailTypeCode);
                        objTmp.put("emailType", emailType);
                        objTmp.put("id", "cont_email_input");
                        jsArrEmail.put(objTmp);
                        isEmail = true;
                    }
                } else {
                    emailTypeCode = "BUSINESS";
                    emailType = "Business";
                    JSONObject objTmp = new JSONObject();
                    objTmp.put("emailAddress", str_cr);
                    objTmp.put("emailTypeCode", emailTypeCode);
                    objTmp.put("emailType", emailType);
                    objTmp.put("id", "cont_email_input");
                    jsArrEmail.put(objTmp);
                    isEmail = true;
                }
                
                continue;
            }
            
            // Address parts go into one object keyed by the name after "adr ", e.g. "adr city"
            // gives key "city".
            if (arrCrmFields[idx].contains("adr ") && !TextUtils.isEmpty(str_cr)) {
                if (!isAddress) {
                    isAddress = true;
                }
                jsObjTmp.put(arrCrmFields[idx].split(" ")[1], str_cr);
                continue;
            }
            
            // "ph PHONE_MOBILE>Mobile" splits into phoneTypeCode PHONE_MOBILE and phoneType
            // Mobile; the id prefix follows isLead.
            if (arrCrmFields[idx].contains("ph ") && !TextUtils.isEmpty(str_cr)) {
                if (!isPhone) {
                    isPhone = true;
                }
                splitTmp = arrCrmFields[idx].split(" ")[1].split(">");
                JSONObject objTmp = new JSONObject();
                objTmp.put("phoneTypeCode", splitTmp[0]);
                objTmp.put("phoneType", splitTmp[1]);
                objTmp.put("phoneNumber", str_cr);
                objTmp.put("id", (isLead ? "lead" : "contact") + "_phone_input");
                jsArrPhone.put(objTmp);
                continue;
            }

            // The remaining keys (lastName, jobTitle, companyName, website, the social fields,
            // description) are sent as plain strings when non-empty.
            if (!TextUtils.isEmpty(str_cr)) {
                objProps.put(arrCrmFields[idx], str_cr);
            }
        }
        
        // All address parts are sent as a single address object tagged with the fixed
        // addressAttributeId.
        if (isAddress) {
            jsObjTmp.put("addressAttributeId", addressSection);
            JSONArray addressArr = new JSONArray();
            addressArr.put(jsObjTmp);
            objProps.put("addresses", addressArr);
        }

        if (isPhone) {
            objProps.put("phoneNumbers", jsArrPhone);
        }

        if (isEmail) {
            objProps.put("emailAddresses", jsArrEmail);
        }
        
        // The entity and the tag that wraps the data default to contacts and switch to leads when
        // isLead is set.
        String dataTag = "contactData";
        String entity = "contacts"; 
        
        if (isLead) {
            entity = "leads";
            dataTag = "leadData";
        }
        
        Log.d("CardData", "sendToApptivoCrm; send to crm: " + objProps.toString(), 1);
        boolean success = false;
        String[] response = null;
        
        try {
            response = Crm.requestToApptivoCrm(context, crmAccessKey, crmApiKey, 1, entity, 
                                               "a:save", dataTag, objProps);
            // A null response fails here before success is ever set.
            if (response == null)
                 return false;
                
             // Status 200 with an empty body still counts as a failure; with a body and no Attach
             // field it succeeds at once.
             if ("200".equalsIgnoreCase(response[0])) {
                 
                 if (TextUtils.isEmpty(response[1])) {
                     Log.d("CardData", "sendToApptivoCrm; FAIL", 5);
                     return false;
                 }
                     
                 Log.d("CardData", "sendToApptivoCrm; SUCC", 5);
                 str =  getField("Attach", 0);
                 if (TextUtils.isEmpty(str)) 
                     return true; 
                     
                 try {
                     // A lead's id is read as the string lead.id and a contact's as the integer
                     // contact.contactId turned into text. A missing key throws into the catch
                     // below, which shows a toast but still reports success.
                     JSONObject respJson = new JSONObject(response[1]);
                      if (isLead) 
                          idEntity = respJson.getJSONObject("lead").getString("id");
                      else 
                          idEntity = "" + (respJson.getJSONObject("contact").getInt("contactId"));
                     
                       // Attach holds a JSON array of objects with filePath and isImgFile (default
                       // true), so the names go "bcr_img_0.", "bcr_voice_note_1." and so on by
                       // position. apptivoAttachFile appends the extension after the trailing dot.
                       JSONArray jsArrTmp = new JSONArray(str);
                       JSONObject item;
                       if (jsArrTmp.length() > 0) {
                           for (int idx = 0; idx < jsArrTmp.length(); idx++) {
                               item = jsArrTmp.getJSONObject(idx);
                               if (item == null) {
                                   Log.e("CardData", "sendToApptivoCrm; attach file null json: item " + idx);
                                   continue;
                               }
                               
                               str = item.optString("filePath");
                               String docTitle = item.optBoolean("isImgFile", true) ? "bcr_img" : "bcr_voice_note";
                               // A failed upload shows a toast and moves on to the next file; it
                               // never turns the save into a failure.
                               if(!apptivoAttachFile(context, crmAccessKey, crmApiKey, 
                                        str, String.format("%s_%d.", docTitle, idx), idEntity, isLead)) {
                                  showToastAttachError(context); 
                                  continue;
                               }
                           }
                       }
                   } catch (Exception e) {
                         Log.e("CardData", "sendToApptivoCrm; attach file E: " + e.getMessage());
                         showToastAttachError(context); 
            	   }
                     
                  // Reached even when attachment handling threw, because the saved record already
                  // exists.
                  success = true;
             } 
        } catch (Exception e) {
    		Log.e("CardData", "sendToApptivoCrm; E: " + e.getMessage());
        }
        
        return success;
    }
    
    /**
     * Uploads one file as a base64 form post linked to the saved lead or contact. Returns false
     * for an empty path, a zero-length file or empty encoded data. Returns true only when the
     * server answers 200 with a non-null body; exceptions are logged and give false.
     */
    private boolean apptivoAttachFile(Context context, 
    		                          String crmAccessKey, String crmApiKey,
                                      String path, String fileName, String idEntity, boolean isLead) {
        Boolean success = false;

        if (TextUtils.isEmpty(path))
            return false;

        try {
            File file = new File(path);
            // File.length() returns 0 for a file that does not exist, so a missing file is
            // rejected here along with an empty one.
            long fileSize = file.length();
            if(fileSize == 0)
                return false;
            
            String encodedData = Utils.fileToBase64(path);
            if (TextUtils.isEmpty(encodedData))
                return false;

            // The object id depends only on whether the record is a lead or a contact and must
            // match the entity saved in sendToApptivoCrm.
            int objectId = isLead ? 4 : 2;
            // fileName already ends with a dot, so the document name is that prefix followed by
            // the extension; the same extension is sent as docType.
            String docName = fileName + Utils.getFileExt(path);
            String docTitle = "doc title";
            String docType = Utils.getFileExt(path);
            
            String urlBase = "https://api.apptivo.com/app/dao/document";
            Log.d("CardData", "apptivoAttachFile; url: " + urlBase, 5);
            RestClient client = new RestClient(urlBase);
            // The whole file goes as a base64 string in encodedDocStr, so it is held in memory in
            // full, along with the size and the record it belongs to.
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");
            client.addParam("docName", docName);
            client.addParam("docTitle", docTitle);
            client.addParam("docType", docType);
            client.addParam("docSize", fileSize + "");
            client.addParam("a", "uploadDoc");
            client.addParam("objectId", objectId + "");
            client.addParam("objectRefId", idEntity);
            client.addParam("apiKey", crmApiKey);
            client.addParam("accessKey", crmAccessKey);
            client.addParam("encodedDocStr", encodedData);

            try {
                client.execute(2);
                String response = client.getResponse();
                int responseCode = client.getResponseCode();
                String strMsg = String.format("apptivoAttachFile; send file;  code - %d   response - %s ", 
                		                      responseCode, response);
                Log.d("CardData", strMsg, 5);
                
                // A 200 status with a null body still counts as failure.
                if (responseCode == 200 && response != null) {
                	success = true;
                }
                
            } catch (Exception e) {
            	Log.e("CardData", String.format("apptivoAttachFile; E23 %s", e.getMessage()));
            }
        } catch (Exception e) {
            Log.e("CardData", "apptivoAttachFile; E: " + e.getMessage());
        }

        return success;
    }
 }
