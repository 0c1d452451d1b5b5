/*
 * Maps the fields of a scanned card to the record formats of the Zoho and Insightly CRMs and sends
 * them over the Crm request helpers. The Zoho path builds a Lead or Contact JSON, posts it, and on
 * success may add the new record to the current campaign and attach each stored file to its own
 * note. The Insightly path walks a fixed field list in parallel with a CRM key list, first finding
 * or creating the organisation, then posting a contact or lead. Errors go to ErrorLog or the log,
 * and callers get null, false or an empty string.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData {
	/**
	 * Cleared whenever this class records a validation error itself (invalid email or missing last
	 * name), just before it writes to ErrorLog with the user-facing flag set.
	 */
	public static boolean NEED_SEND_ERROR = true;

	/**
	 * Card field names read by the Zoho lead builder; index ii here pairs with index ii of
	 * crmLeadForZohoLead, so the order of both arrays must stay in step.
	 */
	private static final String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};

	/**
	 * Card field names for Insightly, paired by index with crmContact and crmContactLead; it
	 * differs from the standard list in placing Company before the job fields and ending with
	 * DescrWithoutUrls.
	 */
	private static final String[] bcrFieldsForInsightlyCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"};

	private String LastName = "";

	/**
	 * Returns null when an email cannot be repaired or JSON building throws, so sendToZohoCrm then
	 * sends nothing.
	 */
	private JSONObject getZohoLeadJson(Context ctx) {
		// Names containing a space have no Zoho column of their own: their values are gathered
		// into the description instead of being put as keys.
		String[] crmLeadForZohoLead = {"MiddleName", "First_Name", "Last_Name", "Phone", "Mobile", "Fax", "d Department", "Designation", "Company", "Website", "Email", "Street", "City", "State", "Zip_Code", "Country", "Skype_ID", "Twitter", "d fb", "d link", "Description"};
		JSONObject jo = new JSONObject();
		try {
			String tmpDesc = "";
			String middleName = "";
                        
			// Order matters: MiddleName at index 0 is read before Last_Name at index 2, and the
			// space-named fields at 6, 18 and 19 are gathered before Description at index 20 uses
			// them.
			for (int ii=0; ii<bcrFieldsForStandartCrm.length; ++ii) {
				String value = getField(bcrFieldsForStandartCrm[ii], 0).trim();
				// Description is replaced by DescrWithoutUrls with the gathered extras appended,
				// e.g. "Met at fair" and "Sales; jdoe" give "Met at fair Sales; jdoe".
				if("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[ii])) {
					value = getField("DescrWithoutUrls", 0).trim();
					if (TextUtils.isEmpty(value)) { value = ""; }
					if(!TextUtils.isEmpty(tmpDesc)){
						value = String.format("%s %s", value, tmpDesc).trim();
					}
				}
				
				// Middle name is prefixed to the last name, e.g. middle "Van" and last "Dyke" give
				// Last_Name "Van Dyke"; MiddleName itself is never put as a key.
				if("Last_Name".equalsIgnoreCase(crmLeadForZohoLead[ii])){
					if (TextUtils.isEmpty(value)) { value = ""; }
					if(!TextUtils.isEmpty(middleName)){
						value = String.format("%s %s", middleName, value).trim();
					}
				}
				
				if(!TextUtils.isEmpty(value)){
					if("MiddleName".equalsIgnoreCase(bcrFieldsForStandartCrm[ii])){
						//middlename
						middleName = value;
					}else if(crmLeadForZohoLead[ii].contains(" ")){
						// fields without own Zoho column go to the description
						tmpDesc = TextUtils.isEmpty(tmpDesc) ? value : tmpDesc+"; "+value;
					}else{
						// An email value that fails validation is split on spaces and the first
						// valid token is kept, so OCR text with stray words next to the address
						// can still be sent.
						if (bcrFieldsForStandartCrm[ii].equalsIgnoreCase("Email")) {
							if(!Utils.isEmailValid(value)){
								boolean isEmailValid = false;
								if (value.contains(" ")) {
									String tmpEmails[] = value.split(" ");
									for (String iEmail : tmpEmails) {
										if (Utils.isEmailValid(iEmail)) {
											value = iEmail;
											isEmailValid = true;
											break;
										}
									}									
								}								
								// If no token is valid, the whole save is aborted and the error is
								// shown to the user rather than sending a lead without a valid
								// email.
								if (!isEmailValid) {
									NEED_SEND_ERROR = false;
									ErrorLog.set(0, ctx.getString(R.string.invalid_email_address)+" - "+value, "", true, ErrorLog.TypeTask.SAVE);
									return null;
								}
							}
						}
						jo.put(crmLeadForZohoLead[ii], value);
					}
				}
			}
            jo.put("Lead_Source", "BCR");

            // A single space is put when no last name was found, so a Last_Name key is always
            // present in the lead.
            if(TextUtils.isEmpty(jo.optString("Last_Name"))){
                jo.put("Last_Name", " ");
            }
		} catch (Exception e) {
			Log.e("CardData", "getZohoLeadJson E: "+e.getMessage());
			return null;
		}
		return jo;
    }

	/**
	 * Returns true only after the main record gets status 201; campaign and attachment steps that
	 * follow do not change the result.
	 */
	private boolean sendToZohoCrm(Context ctx) throws Exception {
		Log.d("CardData", "sendToZohoCrm");
		JSONObject jo = null;
		String module = "";
		// Crm.isLeadNeedSave chooses between the Leads and Contacts modules, and the same module
		// name is reused for the campaign path and the note parent.
		if(Crm.isLeadNeedSave(ctx)){
			module = "Leads";
			jo = getZohoLeadJson(ctx);
		}else{
			module = "Contacts";
			jo = getZohoContactJson(ctx);
		}

		if(jo == null) { return false; }
		
		try {
        	JSONArray ja = new JSONArray();
			// Zoho records are wrapped as {"data":[record]}, the same shape zohoCreateNote uses.
			ja.put(ja.length(), jo);
        	JSONObject jo_data = new JSONObject().put("data", ja);
        	
        	Log.d("CardData", "sendToZohoCrm send to: "+module);
        	String[] res = Crm.requestToZoho(ctx, 3, module, "", jo_data, true);
        	
    		if(res == null) { return false; }
    		
			// The new record id is read from data[0].details.id; a missing key throws and lands in
			// the outer catch, giving false.
			if("201".equalsIgnoreCase(res[0])){
				Log.d("CardData", "sendToZohoCrm SUCC");
				JSONObject body = new JSONObject(res[1]);
				JSONArray body_ja = body.getJSONArray("data");
		    	JSONObject zuri_resp = body_ja.getJSONObject(0);
				String id = zuri_resp.getJSONObject("details").getString("id");

				// The campaign id comes from Crm.getTmp2Value; the response to the campaign
				// request is not checked.
				if(Utils.isCampaign(ctx)){
					Log.d("CardData", "sendToZohoCrm id: "+id);
					String currCampId = Crm.getTmp2Value(ctx, "campaign_id");
					Log.d("CardData", "sendToZohoCrm campid:"+currCampId);
					
					// put {module}/{id}/Campaigns/{campaignId} to add the record to the campaign as an active member
					JSONObject jo_camp = new JSONObject("{\"data\":[{\"Member_Status\":\"active\"}]}");
					Crm.requestToZoho(ctx, 8, String.format("%s/%s/Campaigns/%s", module, id, currCampId), "", jo_camp, true); 
				}
				
				// Attach files, each to its own note
				String fileName = "";
				// Attach holds a JSON array of objects with filePath and cardNote; parse errors
				// are logged and the record still counts as saved.
				String attachSt = getField("Attach", 0);
				if(!TextUtils.isEmpty(attachSt)){
					try{
						JSONArray jar = new JSONArray(attachSt);
						if(jar.length()>0) {
							for (int ii = 0; ii<jar.length(); ii++) {
								JSONObject jsObj = jar.getJSONObject(ii);
								if(jsObj == null) { Log.e("CardData", "sendToZohoCrm attach file null json item: "+ii); continue;}
								fileName = jsObj.optString("filePath");
								// Each note title gets its index appended after the first, e.g.
								// cardNote "Card" gives "Card", "Card 1", "Card 2".
								String cNote = String.format("%s%s", jsObj.optString("cardNote"), (ii>0?" "+ii:""));
								// A note must exist first: zohoAttachFile returns at once on an
								// empty note id, so a failed note skips its file.
								String noteId = zohoCreateNote(ctx, cNote, id, module);
								zohoAttachFile(ctx, fileName, noteId);
							}
						}
					}catch (Exception e) {
						Log.e("CardData", "sendToZohoCrm E56: "+e.getMessage());
					}
				}
			} else {
				// On any non-201 status the body is read for message and details; only when one of
				// them is non-empty is it logged with the HTTP code.
				JSONObject jObjErr = new JSONObject(res[1]);
				String errSt = jObjErr.optString("message", "");
				String errDet = jObjErr.optString("details", "");
				if(!TextUtils.isEmpty(errSt) || !TextUtils.isEmpty(errDet)){
	        		ErrorLog.set(Utils.strToInt(res[0], 0), errSt, errDet, false, ErrorLog.TypeTask.SAVE);
	    		}
				return false;
			}
		} catch (Exception e) {
		    Log.e("CardData", "sendToZohoCrm E: "+e.getMessage());
		    return false;
		}
		return true;
	}
	
	/**
	 * Uploads fileName as an attachment of the note and returns the attachment id, or an empty
	 * string on null response, non-200 status, non-SUCCESS code or any exception.
	 */
	private String zohoAttachFile(Context ctx, String fileName, String noteId)  throws Exception {
		if(TextUtils.isEmpty(noteId)) { return ""; }
		String subUrl = String.format("Notes/" + noteId + "/Attachments");
		Log.d("CardData", "zohoAttachFile url: "+subUrl);
		try {
			String[] res = Crm.requestToZoho(ctx, 7, subUrl, fileName, null, true);
			if(res == null) { return ""; }
			//parse Response
			JSONObject jObj = new JSONObject(res[1]);
			if(("200").equals(res[0])){
				JSONObject zuri_resp = jObj.getJSONArray("data").getJSONObject(0);
				String tCode = zuri_resp.getString("code");
				if(tCode.equalsIgnoreCase("SUCCESS")) {
					return zuri_resp.getJSONObject("details").getString("id");
				}
			} 
		} catch (Exception e) {
			Log.e("CardData", "zohoAttachFile E: "+e.getMessage());
		}
		
		return "";
	}
	
	/**
	 * Creates a note under the record id in the given module and returns its id; any failure
	 * yields an empty string, which the caller passes on to zohoAttachFile.
	 */
	private String zohoCreateNote(Context ctx, String noteDescr, String id, String module)  throws Exception {
		try {
			JSONObject paramObj = new JSONObject();
			paramObj.put("Note_Title", "");
            paramObj.put("Note_Content", noteDescr);
            paramObj.put("Parent_Id", id);
            paramObj.put("se_module", module);
            
            JSONArray ja = new JSONArray();
			ja.put(ja.length(), paramObj);
			
			JSONObject restData = new JSONObject();
			restData.put("data", ja);
			
			Log.d("CardData", "zohoCreateNote restData: "+restData.toString());
			
			String[] res = Crm.requestToZoho(ctx, 3, "Notes", null, restData, true);
			
			if(res == null) { return ""; }
			
			JSONObject jObj = new JSONObject(res[1]);
			
			// Success needs both status 201 and an item code of exactly "SUCCESS" (case-sensitive
			// here, unlike zohoAttachFile).
			if("201".equalsIgnoreCase(res[0])){
				JSONObject zuri_resp = jObj.getJSONArray("data").getJSONObject(0);
				if(zuri_resp != null){
					try{
						String tCode = zuri_resp.getString("code");
						if(tCode.equals("SUCCESS")){
							return zuri_resp.getJSONObject("details").getString("id");
						}
					}catch (JSONException e) {
						Log.e("CardData", "zohoCreateNote E1: "+e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			Log.e("CardData", "zohoCreateNote E: "+e.getMessage());
		}
		
		return "";
	}
	
	
	/**
	 * Returns the id of an organisation whose name matches companyName ignoring case and outer
	 * spaces, creating one when none matches; an empty string means no link can be made.
	 */
	private String addCompanyIfNeedToInsightly(Context ctx, String apiKey, String companyName){
		String resp = "";
		
		String subUrl = String.format("organisations/Search/");
		Log.d("CardData", "addCompanyIfNeedToInsightly url: "+subUrl);
		
		String companySymbol = "organisation_name:";
		// The search parameter is "organisation_name:" followed by the trimmed company name.
		String paramSt = companySymbol+companyName.trim();
		String[] res = Crm.requestToInsightly(ctx, apiKey, 1, subUrl, paramSt, "");
		if(res == null) { return resp; }
		
		if(!"200".equalsIgnoreCase(res[0])) { return resp; }
		
		try {
			// A body shorter than ten characters, such as an empty array "[]", is taken as no
			// match without parsing.
			if(res[1].length()<10){
				//not found
				return addInsightlyCompany(ctx, companyName, apiKey);
			}
			
			JSONArray jar = new JSONArray(res[1]);
			for(int ii=0; ii<jar.length(); ++ii){
				JSONObject jobj = jar.optJSONObject(ii);
				String comp_name = jobj.optString("ORGANISATION_NAME");
				// Search hits are checked for an exact name; a partial match falls through to
				// creating a new organisation.
				if(!TextUtils.isEmpty(comp_name) && comp_name.equalsIgnoreCase(companyName.trim())){
					//found
					return jobj.optString("ORGANISATION_ID");
				}
			}
			//not found
			return addInsightlyCompany(ctx, companyName, apiKey);
			
		} catch (Exception e) {
			Log.e("CardData", "addCompanyIfNeedToInsightly E: "+e.getMessage());
		}
		
		
		return resp;
	}

	/**
	 * Creates an organisation with the trimmed name and returns its ORGANISATION_ID from a 201
	 * response, or an empty string for a blank name or any failure.
	 */
	private String addInsightlyCompany(Context ctx, String companyName, String apiKey) {
		if(TextUtils.isEmpty(companyName)) { return ""; }
		
		String rCompanyName = companyName.trim();
		if(TextUtils.isEmpty(rCompanyName)) { return ""; }
			
			
		try {
			JSONObject pJson = new JSONObject();
			pJson.put("ORGANISATION_NAME", rCompanyName.trim());
			// add company
			String sendJson = pJson.toString();
	        Log.d("CardData", "addCompanyIfNeedToInsightly try add company: "+rCompanyName);
	        String resp[] = Crm.requestToInsightly(ctx, apiKey, 3, "organisations/", "", sendJson);
	        
	        if(resp == null){ return ""; }
	        if(!"201".equalsIgnoreCase(resp[0])) { return ""; }
	        JSONObject jObj_resp = new JSONObject(resp[1]);
			String resCompanyId = jObj_resp.getString("ORGANISATION_ID");
			return resCompanyId;
		} catch (Exception e) {
			Log.e("CardData", "addInsightlyCompany E: "+e.getMessage());
		}
		return "";
	}
	
	
	/**
	 * Builds an Insightly contact where entries of crmContact with a space prefix ("ph", "adr",
	 * "email") go into CONTACTINFOS or ADDRESSES rather than top-level keys, then posts it and
	 * returns the raw response pair.
	 */
	private String[] addContactToInsightlyCrm(Context ctx, String apiKey, boolean saveCountry) throws Exception {
		String[] crmContact = {"MiddleName", "FIRST_NAME", "LAST_NAME", "ph WORK", "ph MOBILE", "ph FAX", "company", "department", "TITLE", "web", "email EMAIL", "adr STREET", "adr CITY", "adr STATE", "adr POSTCODE", "adr COUNTRY", "SKYPE", "SOCIAL_TWITTER", "SOCIAL_FACEBOOK", "SOCIAL_LINKEDIN", "BACKGROUND"};
		
		// The two arrays are read by the same index, so a length mismatch stops before anything is
		// sent.
		if(bcrFieldsForInsightlyCrm.length!=crmContact.length){
			Log.e("CardData", "addContactToInsightlyCrm crmContact.length != bcr.length");
			return null;
		}
		
		JSONArray contInfo = new JSONArray();
		JSONObject addressJson = new JSONObject();
		boolean contInfoAdded = false;
		boolean addressAdded = false;
		JSONObject pJson = new JSONObject();
		// Values held across iterations: companyId from the Company step, jobDep becomes the link
		// ROLE, and skypes, websites and extra emails are appended to the description at the last
		// index.
		String companyId = "", middleName = "", jobDep = "", skypes = "", websites = "", emails = "";
		
		// Company lookup runs inside this loop, so an organisation may already be created before
		// the last-name check below ends the call.
		for(int ii=0; ii<bcrFieldsForInsightlyCrm.length; ++ii){
			String value = getField(bcrFieldsForInsightlyCrm[ii], 0).trim();
			
			// MiddleName
			if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("MiddleName")){
				middleName = value;
			}else 
			// company 
			if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("Company") && !TextUtils.isEmpty(value)){
				companyId = addCompanyIfNeedToInsightly(ctx, apiKey, value);
			}else 
			// department
			if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("JobDepartment")){
				jobDep = value;
			}else 
			// TITLE
			if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("JobPosition")){
				// Role is department, a space, then position, e.g. "Sales" and "Manager" give
				// "Sales Manager".
				jobDep += " "+value;
			}else 
				
			// web or skype
			if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("Web") && !TextUtils.isEmpty(value)){
				websites += value;
			}else 
			if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("Skype") && !TextUtils.isEmpty(value)){
				skypes += value;
			}else {
				
				if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("DescrWithoutUrls")){
					// Web (index 9), Email (10) and skype (16) all come before DescrWithoutUrls
					// (20), so their gathered values are present when the description is built.
					if(!TextUtils.isEmpty(emails)){ value = String.format("%s;\r\nEmail: %s", value, emails); }
					if(!TextUtils.isEmpty(websites)){ value = String.format("%s;\r\nWebsite: %s", value, websites); }
					if(!TextUtils.isEmpty(skypes)){ value = String.format("%s;\r\nSkype: %s", value, skypes); }
				}
				
				// First name
				if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("FirstName")){
					if(!TextUtils.isEmpty(middleName)){
						// Middle name follows the first name here, e.g. "Ann" and "Marie" give
						// FIRST_NAME "Ann Marie".
						value = String.format("%s %s", value, middleName).trim();
					}
				}
				
				// With saveCountry false the country is left out entirely.
				if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("Country") && !saveCountry){
					
				}else {
					// The prefix picks the target: "ph" adds a PHONE info labelled by the suffix,
					// "adr" sets the suffix key in the single address object.
					if(crmContact[ii].contains(" ") && !TextUtils.isEmpty(value)){
						String[] tmpSplitSts = crmContact[ii].split(" ");
						switch (tmpSplitSts[0].toLowerCase()) {
			            case "ph":
			            	contInfo.put(getContJson("PHONE", tmpSplitSts[1], value));
			            	contInfoAdded = true;
			              break;
			            case "adr":
			            	addressJson.put(tmpSplitSts[1], value);
			            	addressAdded = true;
			              break;
			          case "email":
			        	  
			        	  // First valid token becomes the WORK email; later valid tokens are kept
			        	  // as "a;b;" for the description.
			        	  if (value.contains(" ")) {
			        		  String tmpSt[] = value.split(" ");
			        		  boolean isAdded = false;
			        		for (int jj = 0; jj < tmpSt.length; jj++) {
			        			if (Utils.isEmailValid(tmpSt[jj])) {
			        				if (isAdded) {
			        					emails = String.format("%s%s;", emails, tmpSt[jj]);
			        				}else {
					        			contInfo.put(getContJson("EMAIL", "WORK", tmpSt[jj]));
					        			contInfoAdded = true;
					        			isAdded = true;
									}
								}
			        			
							}
			        		// When no token validates, spaces are removed and the joined text is
			        		// tried once more, for addresses split by OCR.
			        		if (!isAdded) {
			        			String tmpVal = value.replace(" ", "");
			        			if(Utils.isEmailValid(tmpVal)){
				        			contInfo.put(getContJson("EMAIL", "WORK", tmpVal));
				        			contInfoAdded = true;
			        			}
							}
						  }else if(Utils.isEmailValid(value)){
			        		contInfo.put(getContJson("EMAIL", "WORK", value));
			        		contInfoAdded = true;
			        	}
			              break;
			           default:
			              break;
			          }
					}else if(!TextUtils.isEmpty(value)){
						// plain field
						pJson.put(crmContact[ii], value);
					}
				}
			}
		}
		
		// check mandatory bcr fields
		
        String field = getField("LastName", 0);

        // The card LastName is required; without it nothing is posted and the user sees the
        // not-filled message.
        if(TextUtils.isEmpty(field)){
            // error - LastName is mandatory
            Log.e("CardData", "Err - empty LastName");
            String tmp = String.format(ctx.getString(R.string.prefs_crm_not_filled_msg), ctx.getString(R.string.LastName));
            NEED_SEND_ERROR = false;
            ErrorLog.set(0, tmp, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }
        
        // The address gets type WORK and is sent as a one-element ADDRESSES array, only if some
        // address part was set.
        if(addressAdded) {
        	addressJson.put("ADDRESS_TYPE", "WORK");
        	JSONArray addresJson = new JSONArray();
			addresJson.put(addressJson);
			pJson.put("ADDRESSES", addresJson);
        }
		        
        if(contInfoAdded){
        	pJson.put("CONTACTINFOS", contInfo);
        }
        
        // The contact is linked to the organisation only when a company id was found or created,
        // with jobDep as its role.
        if(!TextUtils.isEmpty(companyId)){
			JSONObject jLinkToCompany = new JSONObject();
			jLinkToCompany.put("ORGANISATION_ID", companyId);
			jLinkToCompany.put("ROLE", jobDep);
			JSONArray jar_links = new JSONArray();
			jar_links.put(jLinkToCompany);
			pJson.put("LINKS", jar_links);
        }

		// add contact
		String sendJson = pJson.toString();
        Log.d("CardData", "json: "+sendJson);
        String resp[] = Crm.requestToInsightly(ctx, apiKey, 3, "Contacts/", "", sendJson);
        
		return resp;
	}

	/**
	 * Builds one CONTACTINFOS item; returns null if JSON building throws.
	 */
	private JSONObject getContJson(String type, String label, String detail) {
		try {
			JSONObject jCont = new JSONObject();
			jCont.put("TYPE", type);
			jCont.put("LABEL", label);
			jCont.put("DETAIL", detail);
			return jCont;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds an Insightly lead with flat keys only, folding social fields into the description and
	 * department into the title, then posts it and returns the raw response pair.
	 */
	private String[] addLeadToInsightlyCrm(Context ctx, String apiKey, boolean saveCountry) throws Exception {
		// The four "soc" entries match skype, twitter, facebook and linkedin in the card field
		// list.
		String[] crmContactLead = {"MiddleName", "FIRST_NAME", "LAST_NAME", "PHONE_NUMBER", "MOBILE_PHONE_NUMBER", "FAX_NUMBER", "ORGANIZATION_NAME", "department", "TITLE", "WEBSITE_URL", "EMAIL_ADDRESS", "ADDRESS_STREET", "ADDRESS_CITY", "ADDRESS_STATE", "ADDRESS_POSTCODE", "ADDRESS_COUNTRY", "soc", "soc", "soc", "soc", "LEAD_DESCRIPTION"};
		
		if(bcrFieldsForInsightlyCrm.length!=crmContactLead.length){
			Log.e("CardData", "addLeadToInsightlyCrm crmLead.length != bcr.length");
			return null;
		}
		
		JSONObject pJson = new JSONObject();
		String middleName = "";
		String socialsDesc = "";
		String depStr = "";
		for(int ii=0; ii<bcrFieldsForInsightlyCrm.length; ++ii){
			String value = getField(bcrFieldsForInsightlyCrm[ii], 0).trim();
			// MiddleName
			if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("MiddleName")){
				middleName = value;
			}else 
			// social fields go to the description
			if(crmContactLead[ii].equalsIgnoreCase("soc") && !TextUtils.isEmpty(value)){
				// Each non-empty social field is added as "name: value; " plus a carriage return,
				// e.g. "twitter: jdoe; \r".
				socialsDesc += bcrFieldsForInsightlyCrm[ii]+": "+value+"; \r";
			}else 
			// JobDepartment
			if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("JobDepartment")){
				depStr = value;
			}else {
				// First name
				if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("FirstName")){
					if(!TextUtils.isEmpty(middleName)){
						value = String.format("%s %s", value, middleName).trim();
					}
				}
				// TITLE
				if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("JobPosition")){
					if(!TextUtils.isEmpty(depStr)){
						// Department is read at index 7 before JobPosition at 8, so TITLE is
						// position then department, e.g. "Manager Sales".
						value = String.format("%s %s", value, depStr).trim();
					}
				}
				// LEAD_DESCRIPTION
				if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("DescrWithoutUrls")){
					if(!TextUtils.isEmpty(socialsDesc)){
						value = String.format("%s %s", value, socialsDesc).trim();
					}
				}
				
				// With saveCountry false ADDRESS_COUNTRY is left out.
				if(bcrFieldsForInsightlyCrm[ii].equalsIgnoreCase("Country") && !saveCountry){
					
				}else {
					// other fields
					if(!TextUtils.isEmpty(value)){
						pJson.put(crmContactLead[ii], value);
					}
				}
			}
		}
		
		// check mandatory bcr fields
		
        String field = getField("LastName", 0);

        if(TextUtils.isEmpty(field)){
            // error - LastName is mandatory
            Log.e("CardData", "Err - empty LastName");
            String tmp = String.format(ctx.getString(R.string.prefs_crm_not_filled_msg), ctx.getString(R.string.LastName));
            NEED_SEND_ERROR = false;
            ErrorLog.set(0, tmp, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }
        
		// add lead
		String sendJson = pJson.toString();
        Log.d("CardData", "json: "+sendJson);
        String resp[] = Crm.requestToInsightly(ctx, apiKey, 3, "leads/", "", sendJson);
        
		return resp;
	}
	
	/**
	 * Returns an object holding val under the given key plus a primary flag, or null if JSON
	 * building throws.
	 */
	private JSONObject getSubJsonForOroCrm(String type, String val, boolean isPrimary){
		JSONObject jMail = null;
		try {
			jMail = new JSONObject();
			jMail.put(type, val);
			jMail.put("primary", isPrimary);
			
		} catch (Exception e) {
			Log.e("CardData", "getSubJsonForOroCrm E: "+e.getMessage());
			return null;
		}
		
		return jMail;
	}
		
}
