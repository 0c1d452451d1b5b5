/*
 * Builds JSON request bodies for several CRM back ends from the card's recognized fields, each
 * read through getField with index 0. Each builder walks a fixed list of source field names paired
 * by position with a list of target names. Along the way it routes phones, emails, addresses and
 * social links into nested arrays, objects or free-text notes, and folds department, company and
 * web into neighbouring fields. The MS Dynamics contact builder calls msDynamicsGetAccountId,
 * which looks up an account by name over OData and creates one when none matches.
 * obtainErrorOraCrm walks a JSON response recursively and reports the first "errors" array it
 * finds to ErrorLog.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

	/**
	 * Source names passed to getField; entry i pairs with entry i of both OroCRM target tables, so
	 * all three arrays must keep the same length and order, and both OroCRM builders return null
	 * when the lengths differ.
	 */
	private static final String bcrFieldsForOroCrm [] = new String[]{
		"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment",
		"JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region",
		"ZipCode", "skype", "twitter", "facebook", "linkedin", "Description"
	};
	
	/**
	 * Lead targets: the three phone slots share the key "phoneNumber" and the four social networks
	 * share "soc", which selects the notes branch. Entries such as "address city" are split on the
	 * space, and the second word becomes the key inside the address object.
	 */
	private static final String crmFieldsForLeadOroCrm [] = new String[]{
		"middleName", "firstName", "lastName", "phoneNumber", "phoneNumber", "phoneNumber", "JobDepartment",
		"jobTitle", "companyName", "website", "email", "address street", "address city", "address region",
		"address postalCode", "soc", "soc", "soc", "soc", "notes"
	};
	/**
	 * Contact targets: Work and Mobile share "phoneNumber" so both land in the phones array, while
	 * Fax and each social network get their own plain key.
	 */
	private static final String crmFieldsForContactOroCrm [] = new String[]{
		"middleName", "firstName", "lastName", "phoneNumber", "phoneNumber", "fax", "JobDepartment",
		"jobTitle", "companyName", "website", "email", "address street", "address city", "address region",
		"address postalCode", "skype", "twitter", "facebook", "linkedIn", "description"
	};	
	
	// Exactly for Standart
	private static final String bcrFieldsForStandartCrm [] = new String[]{
		"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment",
		"JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region",
		"ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"
	};		
	
	private String Company = "", JobDepartment = "";
	
	/**
	 * Result has the shape {"contact": {..., "addresses": [addr], "phones": [...], "emails":
	 * [...]}}; null on a table mismatch or any exception. Branches test the source name for
	 * JobDepartment, Web, Company and Email, then the target name for phones and addresses. The
	 * table order matters: JobDepartment (6) comes before JobPosition (7), and Company (8) and Web
	 * (9) come before Description (19), so captured values are ready when the later field is
	 * built. Company and Web are never sent under their own keys, only inside the description.
	 */
	private JSONObject getContactJsonForOroCrm()
	{
		if(bcrFieldsForOroCrm.length != crmFieldsForContactOroCrm.length)
		{
			Log.e("CardData", "getContactJsonForOroCrm bcr.length != crm.length");
			return null;
		}
		
		// Each flag records whether its collection got an entry; for phones and emails it also
		// marks that later entries are no longer primary.
		boolean isPhone = false, isEmail = false, isAddress = false;
		JSONArray a1 = new JSONArray();
		JSONArray a2 = new JSONArray();
			
		try
		{
			JSONObject jo_contact = new JSONObject();
			JSONObject jo_address = null;

			String company = "";
			String web = "";
			String department = "";
				
			for(int i = 0; i < bcrFieldsForOroCrm.length; i++)
			{
				String val = getField(bcrFieldsForOroCrm[i], 0).trim();
				
				if(bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment"))
					department = val;
				else if(bcrFieldsForOroCrm[i].equalsIgnoreCase("Web"))
				{
					if(!TextUtils.isEmpty(val))
						web = val;
				}
				else if(bcrFieldsForOroCrm[i].equalsIgnoreCase("Company")){
					company = val.trim();
				}
				else if(bcrFieldsForOroCrm[i].equalsIgnoreCase("Email"))
				{
					if(!TextUtils.isEmpty(val))
					{
						if(!Utils.isEmailValid(val))
						{
							if(val.contains(" "))
							{
								for(String tmp : val.split(" ")){
									if(Utils.isEmailValid(tmp)){
										// the first valid address is the primary one
										a1.put(getSubJsonForOroCrm("email", tmp, isEmail ? false : true));
										if(!isEmail) isEmail = true;
									}
								}
						
								// When no token passes, the spaces are removed and the joined text
								// is still sent as the single primary email by the block below.
								if(!isEmail) val = val.replace(" ", "");
							}
				
							if(!isEmail){
								if(!isEmail) isEmail = true;
								a1.put(getSubJsonForOroCrm("email", val, true));
							}
						}
						else{
							if(!isEmail) isEmail = true;
							a1.put(getSubJsonForOroCrm("email", val, true));
						}
					}
    			}
				else if(crmFieldsForContactOroCrm[i].equalsIgnoreCase("phoneNumber"))
				{
					if(!TextUtils.isEmpty(val))
					{
						// The first non-empty of Work and Mobile becomes the primary phone.
						a2.put(getSubJsonForOroCrm("phone", val, isPhone ? false : true));
						if(!isPhone) isPhone = true;						
					}
				}
				else if(crmFieldsForContactOroCrm[i].contains("address"))
				{
					if(!TextUtils.isEmpty(val))
					{
						// The address object is created only when the first non-empty part
						// appears, so an all-empty address is never sent; "address street" is
						// stored under "street".
						if(!isAddress){
							isAddress = true;
							jo_address = new JSONObject();
						}						
					
						jo_address.put(crmFieldsForContactOroCrm[i].split(" ")[1], val);
					}					
				}
				else
				{
					// Company and web are appended with ";\r " separators: "Met at fair", "Acme"
					// and "acme.com" give "Met at fair;\r Acme;\r acme.com". With an empty
					// description the result starts with ";\r Acme", because trim does not remove
					// the semicolon.
					if(bcrFieldsForOroCrm[i].equalsIgnoreCase("Description")){
						if(!TextUtils.isEmpty(company)){
							val = String.format("%s;\r %s", val, company).trim();
						}
						
						if(!TextUtils.isEmpty(web)){
							val = String.format("%s;\r %s", val, web).trim();
						}
					}
				
					// Department follows the position with a space: "Manager" and "Sales" give
					// "Manager Sales".
					if(bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition")){
						if(!TextUtils.isEmpty(department)){
							val = String.format("%s %s", val, department).trim();
						}
					}
				
					// Не отсылаем заполненной ошибки для пустых полей
					if(!TextUtils.isEmpty(val))
						jo_contact.put(crmFieldsForContactOroCrm[i], val);
				}
			}
			
			// Collections are attached only when populated; the single address object is wrapped
			// in a one-element array.
			if(isAddress){
				JSONArray a3 = new JSONArray();
				a3.put(jo_address);
				jo_contact.put("addresses", a3);
			}
			
			if(isPhone)
				jo_contact.put("phones", a2);
			
			if(isEmail)
				jo_contact.put("emails", a1);			
			
			JSONObject jo_result = new JSONObject();
			jo_result.put("contact", jo_contact);
			return jo_result;
		}
		catch(Exception e)
		{
			Log.e("CardData", "getContactJsonForOroCrm E: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Result has the shape {"lead": {..., "name", "dataChannel", "address": {...}}}; here the
	 * address is a plain object, not an array. Only the first phone is sent as a field. Further
	 * phones and all social links collect into note strings appended to Description, which is last
	 * in the table, so every feeder field must stay before it. Email goes through the generic
	 * branch under the "email" key.
	 */
	private JSONObject getLeadJsonForOroCrm(){
	
		if(bcrFieldsForOroCrm.length != crmFieldsForLeadOroCrm.length){
			Log.e("CardData", "getLeadJsonForOroCrm bcr.length != crm.length");
			return null;
		}
				
		try{			
			JSONObject jo_result = new JSONObject();
			
			JSONObject jo_lead = new JSONObject();
			JSONObject jo_address = null;
			
			String departament_job = "";
			String soc_notes = "";
			String notes = "";
			boolean isPhone = false;
			boolean isAddress = false;
						
			for(int i = 0; i < bcrFieldsForOroCrm.length; i++){
				String val = getField(bcrFieldsForOroCrm[i], 0).trim();
				
				if(bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment"))
					departament_job = val;
				else if(crmFieldsForLeadOroCrm[i].equalsIgnoreCase("soc"))
				{
					// Each link is labelled with its source name, e.g. "skype:john.doe;\r".
					if(!TextUtils.isEmpty(val))
						soc_notes += String.format("%s:%s;\r", bcrFieldsForOroCrm[i], val);
				}
				else if(crmFieldsForLeadOroCrm[i].equalsIgnoreCase("phoneNumber"))
				{
					// the first phone goes to the lead, the others to its notes
					if(!TextUtils.isEmpty(val)){
						// A second phone such as Mobile becomes "Mobile:555;\r" in the notes.
						if(isPhone)
							notes += String.format("%s:%s;\r", bcrFieldsForOroCrm[i], val);
						else{
							isPhone = true;
							jo_lead.put(crmFieldsForLeadOroCrm[i], val);
						}
					}
				}
				else if(crmFieldsForLeadOroCrm[i].contains("address"))
				{
					if(!TextUtils.isEmpty(val)){
						
						if(!isAddress){
							isAddress = true;
							jo_address = new JSONObject();
						}
						
						jo_address.put(crmFieldsForLeadOroCrm[i].split(" ")[1], val);
					}
				}
				else{
					
					// Phone notes are appended first, then social notes, e.g. "desc Mobile:555;\r
					// skype:x;\r" before the final trim.
					if(bcrFieldsForOroCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(notes))
						val = String.format("%s %s", val, notes).trim();
					
					if(bcrFieldsForOroCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(soc_notes))
						val = String.format("%s %s", val, soc_notes).trim();
					
					if(bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(departament_job))
						val = String.format("%s %s", val, departament_job).trim();					
					
					if(!TextUtils.isEmpty(val))
						jo_lead.put(crmFieldsForLeadOroCrm[i], val);
				}
			}
			
			// The lead name is the company when present; otherwise it is "First Last", built from
			// the untrimmed fields, which gives a single space when both are empty.
			if(!TextUtils.isEmpty(getField("Company", 0)))
				jo_lead.put("name", getField("Company", 0));
			else
				jo_lead.put("name", getField("FirstName", 0) + " " + getField("LastName", 0));
			
			jo_lead.put("dataChannel", 1);			
			
			if(isAddress)
				jo_lead.put("address", jo_address);
			
			jo_result.put("lead", jo_lead);
							
			return jo_result;				 
		}
		catch(Exception e){
			Log.e("CardData", "getLeadJsonForOroCrm E: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Depth-first search of a response. For each key whose value is an object with an "errors"
	 * array, it logs "KEY - first error" to ErrorLog and returns true, so
	 * {"contact":{"errors":["Bad email"]}} gives "CONTACT - Bad email". Objects without errors,
	 * and each element of an array value, are searched recursively. It returns false for empty
	 * input, when nothing is found, or when parsing throws, including on an array element that is
	 * not an object.
	 */
	private boolean obtainErrorOraCrm(String str_json){
		
		if(TextUtils.isEmpty(str_json))
			return false;
		
		try{
			JSONObject jo = new JSONObject(str_json);
			Iterator<?> it = jo.keys();
			while(it.hasNext()){			
				String key = (String)it.next();
				
				JSONObject jo1 = jo.optJSONObject(key);
				if(jo1 != null)
				{
					JSONArray ja = jo1.optJSONArray("errors");
					if(ja != null)
					{
						ErrorLog.set(0, key.toUpperCase() + " - " +  ja.get(0), "", false, ErrorLog.TypeTask.SAVE);
						return true;
					}
					else if(obtainErrorOraCrm(jo1.toString()))
						return true;
				}
				
				JSONArray ja = jo.optJSONArray(key);
				if(ja != null)
				{
					for(int i = 0; i < ja.length(); i++)
					{
						jo1 = ja.getJSONObject(i);
						if(jo1 != null && obtainErrorOraCrm(jo1.toString()))
							return true;
					}
				}
			}
		}
		catch(Exception e){
			Log.e("CardData", "obtainErrorOraCrm E: " + e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Builds {"value": val, "enum": fieldId}; returns null if the put throws.
	 */
	private JSONObject getAmoCrmFieldItem(String val, String fieldId){
		try{
			JSONObject jo = new JSONObject();
			jo.put("value", val);	
			jo.put("enum", fieldId);
			return jo;
		}
		catch(Exception e){
			return null;
		}
	}
		
	/**
	 * Builds a flat Dynamics lead object: the local table gives the attribute name for each entry
	 * of bcrFieldsForStandartCrm at the same index, and both hold 21 entries. MiddleName comes
	 * first and is only remembered, so it can be appended to FirstName: "John" and "Paul" give
	 * "John Paul". Description is read from DescrWithoutUrls instead. Returns null on any
	 * exception.
	 */
	private JSONObject msDynamicsGetLeadJson(Context context){
		
		String bcrFieldsForCrm [] = new String[]{
			"MiddleName", "FirstName", "LastName", "Telephone1", "MobilePhone", "Fax", "Department",
			"JobTitle", "CompanyName", "WebSiteUrl", "email", "Address1_Line1", "Address1_City",
			"Address1_StateOrProvince", "Address1_PostalCode", "Address1_Country", "soc", "soc", "soc", "soc",
			"Description"
		};
		
		String strDepartment = context.getString(R.string.JobDepartment);
		
		JSONObject jo_lead = new JSONObject();
		
		int index = 0;
		boolean isEmail = false;
		String middleName = "", jobDepartment = "", parent_customerid = "";
		
		try{
			for(int i = 0; i < bcrFieldsForStandartCrm.length; i++)
			{
				String val = getField(bcrFieldsForStandartCrm[i], 0).trim();			
				
				if("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])){
					val = getField("DescrWithoutUrls", 0).trim();
				}
	
				if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")){
					if(!TextUtils.isEmpty(val))
						middleName = val;
					else
						continue;
				}
				else{
								
					if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName"))
						val = String.format("%s %s", val, middleName).trim();	
				
					// A non-empty department is remembered for JobPosition and also falls through
					// to be sent as "Department".
					if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobdepartment")){
						if(TextUtils.isEmpty(val))
							continue;
						else
							jobDepartment = val;
					}
				
					// Position and department combine as "Manager (Sales)", or as the localized
					// department label plus ": Sales" when the position is empty.
					if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobposition")){
						if(!TextUtils.isEmpty(jobDepartment)){
							if(TextUtils.isEmpty(val))
								val = strDepartment + ": " + jobDepartment;
							else
								val = String.format("%s (%s)", val, jobDepartment);
						}
					}
				
					if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("email")){
						
						if(TextUtils.isEmpty(val)) continue;
						
						index = 1;
						
						if(!Utils.isEmailValid(val) && val.contains(" "))
						{
							String [] arr = val.split(" ");
							int j = 1;
							for(String str : arr)
							{
								if(Utils.isEmailValid(str))
								{
									if(isEmail)
									{
										jo_lead.put("EMailAddress" +  j, str);
										index = j + 1;
										isEmail = true;
										break;
									}
									else jo_lead.put("EMailAddress" + j++, str);
									
									val = str;
									isEmail = true;
								}
							}
						}
						
						if(!isEmail){
							val = val.replace(" ", "");							
							jo_lead.put("EMailAddress" +  index, val);
							isEmail = true;
						}
					}					
					else
					{
						// Social links collect into parent_customerid, which prefixes Description
						// (index 20, last). Each append is trimmed, which drops the trailing "\r",
						// so entries join as "skype:a;twitter:b;".
						if(bcrFieldsForCrm[i].equalsIgnoreCase("soc")){
							if(!TextUtils.isEmpty(val))
								parent_customerid = String.format("%s%s:%s;\r", parent_customerid, bcrFieldsForStandartCrm[i], val).trim();
						}
						else{
							if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description"))
								val = String.format("%s %s", parent_customerid, val).trim();
						
							// Не отсылаем заполненной ошибки для пустых полей
							if(!TextUtils.isEmpty(val)){
								// JobTitle is cut to its first 99 characters.
								if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobposition") && val.length() > 99)
									val = val.substring(0, 99);
								
								jo_lead.put(bcrFieldsForCrm[i], val);
							}
						}
					}					
				}
			}
			
			jo_lead.put("Subject", "Business Card Reader");
			
			// When campaigns are enabled and a campaign_id is stored, the lead gets an entity
			// reference {"Id": id, "LogicalName": "campaign"}.
			if(Utils.isCampaign(context))
			{
				String parent_id = Crm.getTmp2Value(context, "campaign_id");
				if(!TextUtils.isEmpty(parent_id))
					jo_lead.put("CampaignId", new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"campaign\"}", parent_id)));
			}
			
			return jo_lead;
		}
		catch(Exception e){
			Log.e("CardData", "msDynamicsGetLeadJson E: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Same walk as the lead builder, but Web, Fax, social links, department and an unmatched
	 * company are not sent as fields. Each of these is added as " label: value;" to
	 * parent_customerid, which is then prefixed to Description. Returns null on any exception.
	 */
	private JSONObject msDynamicsGetContactJson(Context context){
		
		String bcrFieldsForCrm [] = new String[]{
			"MiddleName", "FirstName", "LastName", "Telephone1", "MobilePhone", "Fax", "Department",
			"JobTitle", "Company", "WebSiteUrl", "email", "Address1_Line1", "Address1_City",
			"Address1_StateOrProvince", "Address1_PostalCode", "Address1_Country", "soc", "soc", "soc", "soc",
			"Description"
		};
		
		String strCompany = context.getString(R.string.Company);
		String strDepartment = context.getString(R.string.JobDepartment);
		
		JSONObject jo_contact = new JSONObject();
		
		int index = 0;
		boolean isEmail = false;
		String middleName = "", parent_customerid = "";
		
		try
		{
			for(int i = 0; i < bcrFieldsForStandartCrm.length; i++)
			{
				String val = getField(bcrFieldsForStandartCrm[i], 0).trim();			
				
				if("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])){
					val = getField("DescrWithoutUrls", 0).trim();
				}
	
				if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")){
					if(!TextUtils.isEmpty(val))
						middleName = val;
					else
						continue;
				}
				else{
								
					if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName"))
						val = String.format("%s %s", val, middleName).trim();	
				
					// Web and fax use their source names as labels, e.g. "Web: acme.com;".
					if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("web") || bcrFieldsForStandartCrm[i].equalsIgnoreCase("fax"))
					{
						if(!TextUtils.isEmpty(val))
							parent_customerid = String.format("%s %s: %s;\r", parent_customerid, bcrFieldsForStandartCrm[i], val).trim();
					}
					else if(bcrFieldsForCrm[i].equalsIgnoreCase("soc")){
						if(!TextUtils.isEmpty(val))
							parent_customerid = String.format("%s %s: %s;\r", parent_customerid, bcrFieldsForStandartCrm[i], val).trim();
					}
					else{
						if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("company")){
							if(!TextUtils.isEmpty(val)){
								
								// Looks up or creates the account by the trimmed name. With an id
								// the contact gets a ParentCustomerId account reference; otherwise
								// the name is kept in the notes under the localized Company label.
								String accountid = msDynamicsGetAccountId(context, val.trim());
								
								if(!TextUtils.isEmpty(accountid)){
									jo_contact.put("ParentCustomerId", new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"account\"}", accountid)));								
								}
								else
									parent_customerid = String.format("%s %s: %s;\r", parent_customerid, strCompany, val).trim();
							}
						}					
						else if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobdepartment")){
							if(!TextUtils.isEmpty(val))
								parent_customerid = String.format("%s %s: %s;\r", parent_customerid, strDepartment, val).trim();
						}
						else if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("email")){
						
							if(TextUtils.isEmpty(val)) continue;
						
							index = 1;
						
							if(!Utils.isEmailValid(val) && val.contains(" "))
							{
								String [] arr = val.split(" ");
								int j = 1;
								for(String str : arr)
								{
									if(Utils.isEmailValid(str))
									{
										if(isEmail)
										{
											jo_contact.put("EMailAddress" +  j, str);
											index = j + 1;
											isEmail = true;
											break;
										}
										else jo_contact.put("EMailAddress" + j++, str);
									
										val = str;
										isEmail = true;
									}
								}
							}
						
							if(!isEmail){
								val = val.replace(" ", "");							
								jo_contact.put("EMailAddress" +  index, val);
								isEmail = true;
							}
						}					
						else
						{
							if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description"))
								val = String.format("%s %s", parent_customerid, val).trim();
						
							// Не отсылаем заполненной ошибки для пустых полей
							if(!TextUtils.isEmpty(val)){
								if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobposition") && val.length() > 99)
									val = val.substring(0, 99);
							
								jo_contact.put(bcrFieldsForCrm[i], val);
							}
						}
					}
				}
			}
			
			return jo_contact;
		}
		catch(Exception e){
			Log.e("CardData", "msDynamicsGetContactJson E: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Finds an account by exact name with an OData GET of at most 20 rows and returns the first
	 * row's AccountId. When nothing matches, it POSTs {"Name": accountName} and returns AccountId
	 * from the 201 response. Crm.msDynamicsRequest yields the status code in arr[0] and the body
	 * in arr[1]. Returns null when that call returns null, on an unexpected status, or on any
	 * exception.
	 */
	private String msDynamicsGetAccountId(Context context, String accountName){
	
		try{
		
			String uri = "/xrmservices/2011/organizationdata.svc/AccountSet?$select=Name,AccountId&$top=20&$filter=";			
			// single quotes are doubled to keep the name inside the OData string literal
			uri += URLEncoder.encode(String.format("Name eq '%s'", accountName.replace("'", "''")), "UTF-8");
			
			String url = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)), uri);
			
			String [] arr = Crm.msDynamicsRequest(context, url, 1, "", "", true);
			if(arr == null)
				return null;
			
			Log.d("CardData", String.format("msDynamicsGetAccountId seek res code: %s; resp: %s", arr[0], arr[1]));
			
			// strToInt defaults to 0, so an unparsable status code also fails this check.
			if(Utils.strToInt(arr[0], 0) != 200){
				Log.e("CardData", String.format("msDynamicsGetAccountId code <> 200"));
				return null;
			}
			
			// The expected body shape is {"d": {"results": [...]}}; a missing key throws and ends
			// in null.
			JSONObject jo = new JSONObject(arr[1]);
			jo = jo.getJSONObject("d");
			JSONArray ja = jo.getJSONArray("results");
			
			if(ja.length() > 0){
				
				JSONObject jo_result = ja.getJSONObject(0);
				// optString gives "" when AccountId is absent, which the caller treats like no
				// account.
				String accountid = jo_result.optString("AccountId");				
				return accountid;
			}
			else{
				jo = new JSONObject().put("Name", accountName);
				
				uri = "/xrmservices/2011/organizationdata.svc/AccountSet";
				url = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)), uri);
				
				arr = Crm.msDynamicsRequest(context, url, 3, "", jo.toString(), true);
				if(arr == null)
					return null;
				
				Log.d("CardData", String.format("msDynamicsGetAccountId create acc res code: %s; resp: %s", 
						arr[0], arr[1].substring(0, Math.min(arr[1].length(), 100))));
				
				if(Utils.strToInt(arr[0], 0) != 201){
					Log.e("CardData", "msDynamicsGetAccountId code <> 201");
					return null;
				}
				else{
					jo = new JSONObject(arr[1]);
					jo = jo.getJSONObject("d");
					return jo.optString("AccountId");					
				}
			}
		}
		catch(Exception e){
			Log.e("CardData", "msDynamicsGetAccountId E: " + e.getMessage());
			return null;
		}
	}	

}
