/*
 * Turns the recognised business-card fields into a contact or lead for one of two web CRMs and
 * sends it. Both senders walk the shared field list by index and pair each field with the entry at
 * the same index in their own target-name table. For the JSON-based CRM, the fields are assembled
 * into one JSONObject with phone, social and address sub-objects. A company is first searched for
 * by name and, if no match is found, created, so that its id can be linked. For the form-style
 * CRM, the fields are concatenated into a parameter string instead. Validation failures and server
 * errors are recorded through ErrorLog, and each sender returns false in those cases.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
	/**
	 * Cleared just before logging user-facing validation errors and the duplicate-email conflict;
	 * nothing in this class sets it back to true.
	 */
	public static boolean NEED_SEND_ERROR = true;

	/**
	 * The order of this array matters. Each sender's crmNames table must have the same length and
	 * order. Some steps also rely on earlier fields already having been read: FirstName comes
	 * after MiddleName, LastName after FirstName, and JobPosition after JobDepartment.
	 */
	private static final String[] bcrFieldsForStandartCrm = {
		"MiddleName", //0
		"FirstName", //1
		"LastName", //2
		"Work", //3
		"Mobile", //4
		"Fax", //5
		"JobDepartment", //6
		"JobPosition", //7
		"Company", //8
		"Web", //9
		"Email", //10
		"StreetAddress", //11
		"City", //12
		"Region", //13
		"ZipCode", //14
		"Country", //15
		"skype", //16
		"twitter", //17
		"facebook", //18
		"linkedin", //19
		"Description"};//20

	private boolean sendToProsperworksCrm(Context context) throws Exception{
		try {
			// When true, the record is posted as a lead rather than a person. This also changes
			// the email handling and skips the company-id lookup.
			boolean crmLead = Crm.isLeadNeedSave(context);
			
				// A name containing a space encodes a kind and a key, such as "ph work", "soc
				// twitter" or "adr city". The kind picks the target sub-structure, and the key
				// becomes its category or address field.
				String[] crmNames = {
						"nameC",
						"firstName",
						"name",
						"ph work",
						"ph mobile",
						"ph other",
						"department",
						"title",
						"company_name",
						"web",
						"email",
						"adr street",
						"adr city",
						"adr state",
						"adr postal_code",
						"adr country",
						"SKYPE",
						"soc twitter",
						"soc facebook",
						"soc linkedin",
						"details"
				};
			JSONObject jo = new JSONObject();
		
			String[] codeAndResponse;
			
			JSONArray jaPhones = new JSONArray();
			JSONArray jaSocials = new JSONArray();
			JSONObject joAddress = new JSONObject();
			boolean addressToSend = false;
			
			String department = "";
			String middle_name = "";
			String description_for_lead = "";
			
			// Example: middle "J", first "Ann" and last "Lee". MiddleName stores "J", FirstName
			// makes it "Ann J", and LastName sends "Ann J Lee" under "name".
			for(int i = 0;  i < bcrFieldsForStandartCrm.length; i++){
				String s = getField(bcrFieldsForStandartCrm[i],0);
				s=s.trim();
				if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")){
					if(!TextUtils.isEmpty(s)){
						middle_name = s;
					}
					continue;
				}else if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")){
					// first and middle names are sent together with the last name as one full name
					middle_name = String.format("%s %s", s,middle_name).trim();
					continue;
				}else if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")){
					s = String.format("%s %s", middle_name,s).trim();
					// An empty full name aborts the whole send, because the CRM record needs a
					// name.
					if(TextUtils.isEmpty(s)){
						NEED_SEND_ERROR = false;
						ErrorLog.set(0, String.format(context.getString(R.string.field_empty), "Name"), "", true, ErrorLog.TypeTask.SAVE);
						return false;
					}
				}else if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")){
					department = s;
					continue;
				}else if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")){
					// The department is appended to the position, so "Manager" with "Sales" is
					// sent as title "Manager Sales".
					s = String.format("%s %s", s,department).trim();
				}
				
				if(TextUtils.isEmpty(s))
					continue;
									
				if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Web")){
					JSONObject jo2 = new JSONObject().put("url", s).put("category", "work");
					JSONArray ja = new JSONArray().put(jo2);
					jo.put("websites", ja);
					continue;
					
				}else if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("skype")){//description for lead
					// A Skype handle is not sent as its own field. It is kept as text that later
					// becomes the prefix of the description.
					description_for_lead = String.format("Skype: %s;\r", s).trim();
					continue;
					
				}else if(crmNames[i].contains(" ")){
					String[] parts2 = crmNames[i].split(" ");
					switch (parts2[0]) {
						case "ph":
							JSONObject jo2 = new JSONObject().put("number", s).put("category", parts2[1]);
							jaPhones.put(jaPhones.length(), jo2);
							break;
							
						case "soc":
							JSONObject jo3 = new JSONObject().put("url", s).put("category", parts2[1]);
							jaSocials.put(jaSocials.length(), jo3);
							break;

						case "adr":
							joAddress.put(parts2[1], s);
							addressToSend = true;
							break;
		
						default:
							Log.e("CardData", "sendToProsperworksCrm();UNKN TYPE  "+parts2[0]);
							break;
					}
					continue;
					
				}else if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")){
					// For a lead, an invalid email is accepted only if the text splits on spaces
					// into more than one part and the first part is valid. Otherwise the send
					// stops with an error that names the first token.
					if(crmLead && !Utils.isEmailValid(s)){
						String[] emailParts = s.split(" ");
						if((emailParts.length>1)&&Utils.isEmailValid(emailParts[0])){
							s = emailParts[0];
							if(!TextUtils.isEmpty(s)){
								prosperworksEmailProces(s,jo, crmLead);
								continue;
							}
						}
						NEED_SEND_ERROR = false;
						ErrorLog.set(0, context.getString(R.string.invalid_email_address)+" - "+emailParts[0], "", true, ErrorLog.TypeTask.SAVE);
						return false;
					}else{
						// The helper returns text only for a lead that has a second valid address;
						// that text is kept for the description.
						s = prosperworksEmailProces(s,jo, crmLead);
						 if(!TextUtils.isEmpty(s)){
							 description_for_lead += s;
						 }
					}
					continue;
					
				}else if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")){
					
					// Company (index 8) is handled before Email (10) and Skype (16), so
					// description_for_lead is still empty here and the company name is used
					// unchanged.
					s = String.format("%s %s", description_for_lead,s).trim();
					if (!crmLead) {
						String company_id;
						// For people only, this looks up or creates the company by name and links
						// it by numeric id. If the id cannot be parsed, -1 is stored.
						company_id = seekProsperworksCompanyId(context, s);
						if (!TextUtils.isEmpty(company_id)) {
							jo.put("company_id", Utils.strToInt(company_id, -1));
						}
					}
				}else if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")){
					// Description is the last field, so it receives the Skype and email note
					// collected by the earlier fields.
					s = String.format("%s %s", description_for_lead,s).trim();
				}
				
				if(!TextUtils.isEmpty(s)){
					jo.put(crmNames[i], s);
				}
				
			}
			
			// The configured security key is parsed as the assignee id; if it is not numeric, 1 is
			// used.
			jo.put("assignee_id", Utils.strToInt(CrmData.getCrmSecurityKey(context), 1));
			if(jaPhones.length()>0)
				jo.put("phone_numbers",jaPhones);
			if(jaSocials.length()>0)
				jo.put("socials",jaSocials);
			if(addressToSend){
				jo.put("address",joAddress);
			}
			
			// Every record is tagged "BCR", and companies created by createProsperworksCompany get
			// the same tag.
			JSONArray tags = new JSONArray().put("BCR");
			jo.put("tags", tags);
			
			String linkToObject = "people/";
			
			if(crmLead){
				linkToObject = "leads/";
			}
			Log.d("CardData", "sendToProsperworksCrm(); send to crm jo = "+jo.toString(),5);
			try {
				codeAndResponse = requestToProsperWorksCrm(context,CrmData.getCrmUserName(context),CrmData.getCrmPassword(context), 3, linkToObject, "", jo);
					
				// A null result means the request itself threw. That case returns false without
				// logging anything here.
				if(codeAndResponse==null){
		
					return false;
				}
				String message = "";
				if("200".equalsIgnoreCase(codeAndResponse[0])){
					Log.d("CardData", "sendToProsperworksCrm(); SUCC",5);
					return true;
				}else{
					try{
						JSONObject joEr = new JSONObject(codeAndResponse[1]);
						message = joEr.optString("message");
						// A 422 response caused by an email conflict is replaced with a localized
						// duplicate-email message, and the raw body is dropped from the log.
						if("422".equalsIgnoreCase(codeAndResponse[0])){
							if(message.contains("Person email address conflict")){
								codeAndResponse[1]=null;
								message = context.getString(R.string.pr_work_dublicate_email);
								NEED_SEND_ERROR = false;
							}
						}
					}catch(Exception e){
						Log.e("CardData", "sendToProsperworksCrm; Ey:" +e.getMessage());
					}
					ErrorLog.set(Utils.strToInt(codeAndResponse[0], 0), "",message, codeAndResponse[1], false, ErrorLog.TypeTask.SAVE);				
				}
			} catch (Exception e) {
				Log.e("CardData", "sendToProsperworksCrm; E1:" +e.getMessage());
			}
	} catch (Exception e) {
		Log.e("CardData", "sendToProsperworksCrm; E13:" +e.getMessage());
	}
	
		return false;
	}

	private String prosperworksEmailProces(String email, JSONObject jo, boolean crmLead){
		try {
			JSONArray jaEmails = new JSONArray();
			if(!Utils.isEmailValid(email)){//если е-мейл не подходит под обычка, проверяю на множественный
				if(email.contains(" ")){
					String[] parts = email.split(" ");
					boolean firstEmailRecorded = false;
					JSONObject jo2;
					for(String part: parts){
						if(!Utils.isEmailValid(part))
							continue;
						if(firstEmailRecorded){
							if(crmLead)
								return "Email: "+part+";\r";
							jo2 = new JSONObject().put("email", part).put("category", "other");
							jaEmails.put(jaEmails.length(), jo2);
							jo.put("emails", jaEmails);
						}else{
							jo2 = new JSONObject().put("email", part).put("category", "work");
							if(crmLead){
								jo.put("email", jo2);
								
							}else{
								jaEmails.put(0, jo2);
								jo.put("emails", jaEmails);
								
							}
							firstEmailRecorded = true;
						}
					}
				}else{
					// The text contains no space but fails validation; it is still sent unchanged
					// as the work email.
					JSONObject jo2 = new JSONObject().put("email", email).put("category", "work");
					if(crmLead){
						jo.put("email", jo2);
					}else{
						jaEmails.put(0, jo2);
						jo.put("emails", jaEmails);
					}
				}
			}else{
				JSONObject jo2 = new JSONObject().put("email", email).put("category", "work");
				if(crmLead){
					jo.put("email", jo2);
				}else{
					jaEmails.put(0, jo2);
					jo.put("emails", jaEmails);
				}
			}
			
		} catch (Exception e) {
			Log.e("CardData", "prosperworksEmailProces; E: " + e.getMessage());
		}
		
		return null;
	}

	/**
	 * Every call builds a new client, with the user name and token sent as headers. The result is
	 * {status code as text, response body}, or null if execution throws. Building the parameters
	 * happens outside the try block, so any exception raised there propagates to the caller.
	 */
	private String[] requestToProsperWorksCrm(Context context, String UserName, String AccessToken, int verb, String typeObject, String params, JSONObject jo) throws Exception{
		String url = "https://api.prosperworks.com/developer_api/v1/"+typeObject;
		Log.d("CardData", "requestToProsperWorksCrm; url: " + url, 5);
		RestClient rClient = new RestClient(url);
		rClient.addHeader("Content-Type","application/json");
		rClient.addHeader("X-PW-AccessToken", AccessToken);
		rClient.addHeader("X-PW-Application", "developer_api");
		rClient.addHeader("X-PW-UserEmail", UserName);
		
		if(!TextUtils.isEmpty(params)){
			String[] parts;
			// params holds "key:value" pairs separated by newlines. A pair without ':' makes
			// parts[1] throw.
			if(params.split("\n").length>1){
				for(String s:params.split("\n")){
					parts = s.split(":");
					rClient.addParam(parts[0], parts[1]);
				}
			}else{
			parts = params.split(":");
			rClient.addParam(parts[0], parts[1]);
			}
		}
		
		if (jo != null) {
			rClient.setJSON(jo);
			Log.d("CardData", "requestToProsperWorksCrm; json = "+jo.toString(),4);
		}
		
		try {
			rClient.execute(verb);
			String response = rClient.getResponse();
			int responseCode = rClient.getResponseCode();
			Log.d("CardData", "requestToProsperWorksCrm;  code: " + responseCode + ";  response = " + response,3);
			return new String[]{responseCode+"",response};
		}catch (Exception e) {
			Log.e("CardData", "requestToProsperWorksCrm; E: " + e.getMessage(),1);
		return null;	
		}
	}
//###########################################################################################################################	
	private String seekProsperworksCompanyId(Context context, String company){
		if(TextUtils.isEmpty(company))
			return null;
		Log.d("CardData", "seekProsperworksCompanyId()  company - "+company,5);
		try {
			String[] codeAndResponse;
			String UserName = CrmData.getCrmUserName(context);
			String AccessToken = CrmData.getCrmPassword(context);
			int verb = 3;
			String typeObject = "companies/search";
			String params = "";
			JSONObject jo = new JSONObject().put("name", company);
			codeAndResponse = requestToProsperWorksCrm(context,UserName,AccessToken, verb, typeObject, params, jo);
			
			if(codeAndResponse==null){
				return null;
			}
			if("200".equalsIgnoreCase(codeAndResponse[0])){
				String response = codeAndResponse[1];
				JSONArray ja = new JSONArray(response);
				try {
					if(ja.length()==0){
						String id =  createProsperworksCompany(context, company);
						return id;
					}
					JSONObject joCompany;
					String name;
					for(int j = 0;j<ja.length();j++){
						joCompany = ja.getJSONObject(j);
						name = joCompany.getString("name");
						if(name.equalsIgnoreCase(company)){
							String id = joCompany.getString("id");
							return id;
						}
					}
					String id =  createProsperworksCompany(context, company);
					return id;
				} catch (Exception e) {
					Log.e("CardData", "seekProsperworksCompanyId(); addCompany E: " + e.getMessage());
				}
			}
					String id =  createProsperworksCompany(context, company);
					return id;
			} catch (Exception e) {
				Log.e("CardData", "seekProsperworksCompanyId(); findCompany E: " + e.getMessage());
			}
		return null;
	}
	
	private String createProsperworksCompany(Context context, String company){
		if(TextUtils.isEmpty(company))
			return null;
		Log.d("CardData", "createProsperworksCompany;  "+company,5);
		try {
			String[] codeAndResponse;
			// The assignee id is sent as a string and falls back to -1, unlike the numeric
			// fallback of 1 used for people.
			int assigneeId = Utils.strToInt(CrmData.getCrmSecurityKey(context), -1);
			String UserName = CrmData.getCrmUserName(context);
			String AccessToken = CrmData.getCrmPassword(context);
			int verb = 3;
			String typeObject = "companies";
			String params = "";
			JSONObject jo = new JSONObject()
					.put("name", company)
					.put("tags", new JSONArray().put("BCR"))
					.put("assignee_id", String.valueOf(assigneeId));
			codeAndResponse = requestToProsperWorksCrm(context,UserName,AccessToken, verb, typeObject, params, jo);//add company
			
			if(codeAndResponse==null){
				return null;
			}
			// A new company's id is read from the "id" field of a 200 response body. Any other
			// status yields null, so no company is linked.
			if("200".equalsIgnoreCase(codeAndResponse[0])){
				String response = codeAndResponse[1];
				String id = new JSONObject(response).getString("id");
				return id;
			}
		} catch (Exception e) {
			Log.e("CardData", "createProsperworksCompany;  E: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Builds a parameter string rather than JSON and posts it to the create endpoint for contacts
	 * or leads. Every request starts with data[state][id]=1.
	 */
	private boolean sendToZurmoCrm(Context context) throws Exception{
		try {
			boolean crmLead = Crm.isLeadNeedSave(context);
			String typeObject = "contacts";
			if(crmLead) typeObject="leads";
			String params = "data[state][id]=1";
						
			String zurmoCredentials = Crm.getCrmSecurityKey(context);
			if(TextUtils.isEmpty(zurmoCredentials))
				return false;
			// The key must contain at least two space-separated tokens; otherwise nothing is sent.
			String[] zurmoAndCredentials = zurmoCredentials.split(" ");
			if(zurmoAndCredentials.length<2)
				return false;
			String url = String.format("%s/%s/%s/contact/api/create",Utils.trimEndingW(Crm.getCrmUrl(context)),"index.php",typeObject);
			Log.d("CardData", "sendToZurmoCrm; Url: " + url,5);
	
			String[] crmNames = {
					"nameC",
					"firstName",
					"lastName",
					"officePhone",
					"mobilePhone",
					"officeFax",
					"department",
					"jobTitle",
					"companyName",
					"website",
					"email",
					"adr street1",
					"adr city",
					"adr state",
					"adr postalCode",
					"adr country",
					"im SKYPE",
					"twitterId",
					"facebookId",
					"im linkedin",
					"description"
			};
		JSONObject jo = new JSONObject();
	
		JSONArray jaPhones = new JSONArray();
		JSONArray jaSocials = new JSONArray();
		JSONArray jaEmails = new JSONArray();
		JSONArray jaTag = new JSONArray();
		
		String middle_name = "";
		String description_for_lead = "";
		
				
		for(int i = 0;  i < bcrFieldsForStandartCrm.length; i++){
			String s = getField(bcrFieldsForStandartCrm[i],0);
			s=s.trim();
			
			if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")){
				if(!TextUtils.isEmpty(s)){
					middle_name = s;
				}
				continue;
			}else if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")){
				// Unlike the other sender, only the middle name is merged into the first name, and
				// the last name is sent separately as lastName.
				s = String.format("%s %s", s,middle_name).trim();
				
			}
			
			if(TextUtils.isEmpty(s))
				continue;
									
			if(crmNames[i].contains(" ")){
				String[] parts2 = crmNames[i].split(" ");
				switch (parts2[0]) {
					case "adr":
						// For example, a city "Oslo" adds "&data[primaryAddress][city]=Oslo".
						params += "&data[primaryAddress]["+parts2[1]+"]="+s;
						break;
					
					case "im":
						// Skype and LinkedIn are collected as "SKYPE:x;\n" lines for the
						// description, which comes after them in the field order.
						description_for_lead += String.format("%s:%s;\n", parts2[1],s);
						break;
						
					default:
						break;
				}
				
			}else if(crmNames[i].equalsIgnoreCase("email")){
				// The first valid space-separated address becomes primaryEmail, the second becomes
				// secondaryEmail, and any after that are ignored. If no part is valid, no email is
				// sent. An invalid value without a space stops the send with an error.
				if(!Utils.isEmailValid(s)){//если е-мейл не подходит под обычка, проверяю на множественный
					if(s.contains(" ")){
						String[] parts = s.split(" ");
						boolean firstEmailRecorded = false;
						for(String part: parts){
							if(!Utils.isEmailValid(part))
								continue;
							if(firstEmailRecorded){
								params += "&data[secondaryEmail][emailAddress]="+part;
								break;
							}else{
								params += "&data[primaryEmail][emailAddress]="+part;
								firstEmailRecorded = true;
							}
						}						
					}else{
						NEED_SEND_ERROR = false;
						ErrorLog.set(0, context.getString(R.string.invalid_email_address), "", true, ErrorLog.TypeTask.SAVE);
						return false;
					}
				}else{
					params += "&data[primaryEmail][emailAddress]="+s;
				}
			
			}else{
				if(crmNames[i].equalsIgnoreCase("description")){
					if(!TextUtils.isEmpty(description_for_lead)){
						s +="\n"+description_for_lead;
					}
				}
	
					// Any plain mapped name becomes a data key, so the job title "Manager" adds
					// "&data[jobTitle]=Manager".
					params += String.format("&data[%s]=%s", crmNames[i],s);
			}
			
		}
		
		params = String.format("%s&data[source][value]=%s", params,"M1M BCR");
		Log.d("CardData", "sendToZurmoCrm; params "+params,5);
		
		String[] codeAndResponse;
		
		// A null result logs a connection error only if no error has been recorded yet, which
		// keeps any more specific error already logged.
		codeAndResponse = requestToZurmoCrm(context, url, 2, params, true);
			
		if(codeAndResponse==null){
			if(!ErrorLog.isError()){
					ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
			}
			return false;
		}
		int code = Utils.strToInt(codeAndResponse[0], 0);
		// Success is decided by the "status" field of the response body, not by the HTTP code. A
		// body that is not JSON, or that lacks "status", throws and ends in the catch below.
		JSONObject joRes = new JSONObject(codeAndResponse[1]);
		
		if(joRes.getString("status").equalsIgnoreCase("SUCCESS")){
			return true;
		}else{
			String err = joRes.optString("errors");
			if(!TextUtils.isEmpty(err))
				ErrorLog.set(0, err, "", true, ErrorLog.TypeTask.SAVE);
			return false;
		}
		
	} catch (Exception e) {
		Log.e("CardData", "sendToZurmoCrm; E1:" +e.getMessage());
	}
	
		return false;
	}

}
