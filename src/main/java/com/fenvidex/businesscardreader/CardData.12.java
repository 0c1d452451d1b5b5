/*
 * Converts the card's fields into JSON contact payloads for three CRM back ends, submits each one,
 * and reports failures through ErrorLog. Every send method walks the shared
 * bcrFieldsForStandartCrm list and reads each value through getField. It maps index i to the same
 * index of its own local array of CRM keys. A key's prefix decides where the value goes: a nested
 * address, phone, url, custom or social section, or straight onto the contact. The Crm helper
 * returns a response code and body, which each method turns into true on success or false after
 * logging an error.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
	/**
	 * Shared field order for every send method. Each method's local key array must hold the same
	 * 21 entries in the same order, because index i of one names the CRM key for index i of the
	 * other. The order within this list also matters: MiddleName precedes FirstName, JobDepartment
	 * precedes JobPosition, and the social fields precede Description, and the methods rely on
	 * that to carry values forward.
	 */
	private static final String[] bcrFieldsForStandartCrm = new String[]{
			"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
			"JobDepartment", "JobPosition", "Company", "Web", "Email",
			"StreetAddress", "City", "Region", "ZipCode", "Country",
			"skype", "twitter", "facebook", "linkedin", "Description"
	};

	/**
	 * Cleared by sendToOnePageCrm and sendToCloseioCrm when they reject a card before sending,
	 * after they have already stored their own ErrorLog message; nothing in this class sets it
	 * back to true.
	 */
	public static boolean NEED_SEND_ERROR = true;

	/**
	 * Builds one flat contact object plus a separate description string and posts them to
	 * api/contacts. Returns true only on a 201 response, and false after any other code, a null
	 * response or an exception inside the request block. JSON building happens outside that try,
	 * so its errors propagate to the caller.
	 */
	private boolean sendToActPremCrm(Context context, String user, String pass, String domain, String type)
			throws Exception {
		// CRM field names in the same order as bcrFieldsForStandartCrm;
		// "adr " and "soc " prefixes mark address and social network fields
		String[] actPremCrmFieldsForStandartCrm = new String[]{
				"middleName", "firstName", "lastName", "businessPhone", "mobilePhone", "faxPhone",
				"department", "jobTitle", "company", "website", "emailAddress",
				"adr line1", "adr city", "adr state", "adr postalCode", "adr country",
				"soc skype", "soc twitter", "soc facebook", "soc linkedin",
				"customFields"
		};
		JSONObject addr = new JSONObject();
		JSONObject cont = new JSONObject();
		boolean isAddrEntered = false;
		String descr = "";
		String socNet = "";
		for (int i = 0; i < CardData.bcrFieldsForStandartCrm.length; i++) {
			String value = getField(CardData.bcrFieldsForStandartCrm[i], 0).trim();
			boolean isEmailOk = false;
			boolean isFirstEmail = true;
			// When the email text fails validation, splits it on spaces: the first valid token
			// becomes the main address, the next goes to altEmailAddress, and the loop then stops.
			// Example: with two valid tokens, value becomes the first and altEmailAddress the
			// second; a third is not sent.
			if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(value)
					&& !Utils.isEmailValid(value)) {
				if (value.contains(" ")) {
					for (String ss : value.split(" ")) {
						if (Utils.isEmailValid(ss)) {
							if (!isFirstEmail) {
								cont.put("altEmailAddress", ss);
								isEmailOk = true;
								break;
							} else {
								value = ss;
								isFirstEmail = false;
								isEmailOk = true;
							}
						}
					}
				}
				// No valid token was found, so the text is sent with its spaces removed rather
				// than discarded.
				if (!isEmailOk) {
					value = value.replace(" ", "");
				}
			}
			// Social handles are collected into one text instead of being sent as fields. Example:
			// skype "joe" then twitter "jj" give " skype:joe; twitter:jj;", and the trim at
			// Description removes the leading space.
			if (actPremCrmFieldsForStandartCrm[i].contains("soc ") && !TextUtils.isEmpty(value)) {
				socNet = String.format("%s %s:%s;", socNet,
						actPremCrmFieldsForStandartCrm[i].split(" ")[1], value);
			} else if (actPremCrmFieldsForStandartCrm[i].contains("adr ") && !TextUtils.isEmpty(value)) {
				addr.put(actPremCrmFieldsForStandartCrm[i].split(" ")[1], value);
				isAddrEntered = true;
			} else if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
				descr = value + socNet.trim();
			} else if (!TextUtils.isEmpty(value)) {
				cont.put(actPremCrmFieldsForStandartCrm[i], value);
			}
		}
		// The nested address is attached only when at least one address part was non-empty.
		if (isAddrEntered) {
			cont.put("businessAddress", addr);
		}
		Log.d(CardData.class.getSimpleName(),
				"sendToActPremCrm; send to crm: " + "json.toString()", 1);
		try {
			String[] resp = Crm.requestToActPremCrm(context, user, pass, domain, type,
					3, "api/contacts", descr, cont, false);
			if (resp != null) {
				// The code arrives as text in resp[0]. Any other code is parsed as an integer to
				// look up a user-facing description, and an entry is stored only if that lookup
				// returns a message or a detail.
				if ("201".equalsIgnoreCase(resp[0])) {
					Log.d(CardData.class.getSimpleName(),
							"sendToActPremCrm; SUCC", 1);
					return true;
				} else {
					String[] erOut = Utils.getSmartDescriptionError(context,
							"actpremcrm", Integer.parseInt(resp[0]), "", "");
					if (!TextUtils.isEmpty(erOut[0]) || !TextUtils.isEmpty(erOut[1])) {
						ErrorLog.set(Integer.parseInt(resp[0]), erOut[0], erOut[1],
								erOut[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
					}
				}
			}
		} catch (Exception e) {
			Log.e(CardData.class.getSimpleName(),
					"sendToActPremCrm; response E: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Requires LastName or Company; otherwise it records a localized error, clears NEED_SEND_ERROR
	 * and returns false without sending a request. The contact gets flat fields plus arrays of
	 * phones, emails and urls and a one-element address list.
	 */
	private boolean sendToOnePageCrm(Context context, String user, String pass)
			throws Exception {
		// CRM field names in the same order as bcrFieldsForStandartCrm;
		// "ph ", "web " and "adr " prefixes mark phone, url and address fields
		String[] onePageCRMFieldsForStandartCrm = new String[]{
				"nameC", "first_name", "last_name", "ph work", "ph mobile", "ph fax",
				"department", "job_title", "company_name", "web website", "email",
				"adr address", "adr city", "adr state", "adr zip_code", "adr country",
				"ph skype", "web twitter", "web facebook", "web linkedin", "background"
		};
		// check mandatory fields
		if (TextUtils.isEmpty(getField("LastName", 0).trim()) &&
				TextUtils.isEmpty(getField("Company", 0).trim())) {
			CardData.NEED_SEND_ERROR = false;
			ErrorLog.set(0, context.getString(R.string.onepage_missing_mandatory_field_error), "",
					false, ErrorLog.TypeTask.SAVE);
			return false;
		}

		JSONObject addr = new JSONObject();
		JSONObject cont = new JSONObject();
		JSONArray phones = new JSONArray();
		JSONArray emails = new JSONArray();
		JSONArray urls = new JSONArray();
		boolean isAddrEntered = false;
		boolean isPhoneEntered = false;
		boolean isEmailEntered = false;
		boolean isUrlEntered = false;
		String jobDepartment = "";
		String middleName = "";
		for (int i = 0; i < CardData.bcrFieldsForStandartCrm.length; i++) {
			String value = getField(CardData.bcrFieldsForStandartCrm[i], 0).trim();
			// MiddleName is always skipped here, even when empty, so its nameC key is never sent;
			// the saved value is appended to FirstName at index 1.
			if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
				if (!TextUtils.isEmpty(value)) {
					middleName = value; // hack for the 'first_name' field
				}
				continue;
			}
			if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")
					&& !TextUtils.isEmpty(value)) {
				jobDepartment = value; // hack for the 'job_title' field
				continue;
			}
			// Department and position are merged into job_title. Example: "Manager" and "Sales"
			// give "Manager Sales"; with an empty position the trim leaves just "Sales".
			if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")
					&& !TextUtils.isEmpty(jobDepartment)) {
				value = String.format("%s %s", value, jobDepartment).trim(); // hack for the 'job_title' field
			}
			if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")
					&& !TextUtils.isEmpty(middleName)) {
				value = String.format("%s %s", value, middleName).trim(); // hack for the 'first_name' field
			}
			// Every valid space-separated token becomes an email entry: the first is typed work
			// and the rest other. If none pass, the whole text minus its spaces is sent as a
			// single work email. Invalid text with no spaces is sent the same way.
			if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("email")
					&& !TextUtils.isEmpty(value)) {
				if (!Utils.isEmailValid(value)) {
					if (value.contains(" ")) {
						for (String ss : value.split(" ")) {
							if (Utils.isEmailValid(ss)) {
								String status = "other";
								if (!isEmailEntered) {
									status = "work"; // first valid email is work
									isEmailEntered = true;
								}
								JSONObject objEmail = new JSONObject().put("value", ss).put("type", status);
								emails.put(objEmail);
							}
						}
						if (!isEmailEntered) {
							value = value.replace(" ", "");
						}
					}
					if (!isEmailEntered) {
						JSONObject objEmail = new JSONObject().put("value", value).put("type", "work");
						emails.put(objEmail);
						isEmailEntered = true;
					}
				} else {
					JSONObject objEmail = new JSONObject().put("value", value).put("type", "work");
					emails.put(objEmail);
					isEmailEntered = true;
				}
			} else if (onePageCRMFieldsForStandartCrm[i].contains("web ") && !TextUtils.isEmpty(value)) {
				JSONObject objUrl = new JSONObject()
						.put("type", onePageCRMFieldsForStandartCrm[i].split(" ")[1]).put("value", value);
				urls.put(objUrl);
				isUrlEntered = true;
			} else if (onePageCRMFieldsForStandartCrm[i].contains("ph ") && !TextUtils.isEmpty(value)) {
				JSONObject objPhone = new JSONObject()
						.put("type", onePageCRMFieldsForStandartCrm[i].split(" ")[1]).put("value", value);
				phones.put(objPhone);
				isPhoneEntered = true;
			} else if (onePageCRMFieldsForStandartCrm[i].contains("adr ") && !TextUtils.isEmpty(value)) {
				addr.put(onePageCRMFieldsForStandartCrm[i].split(" ")[1], value);
				isAddrEntered = true;
			} else if (!TextUtils.isEmpty(value)) {
				cont.put(onePageCRMFieldsForStandartCrm[i], value);
			}
		}

		if (isAddrEntered) {
			JSONArray addrs = new JSONArray();
			addrs.put(addr);
			cont.put("address_list", addrs);
		}
		if (isPhoneEntered) {
			cont.put("phones", phones);
		}
		if (isEmailEntered) {
			cont.put("emails", emails);
		}
		if (isUrlEntered) {
			cont.put("urls", urls);
		}
		Log.d(CardData.class.getSimpleName(),
				"sendToOnePageCrm; send to crm: " + cont.toString(), 5);
		try {
			String[] resp = Crm.requestToOnePageCrm(context, user, pass, 3,
					"contacts.json", "", cont);
			if (resp != null) {
				// A 201 with an empty body still counts as failure.
				if ("201".equalsIgnoreCase(resp[0])) {
					if (!TextUtils.isEmpty(resp[1])) {
						Log.d(CardData.class.getSimpleName(),
								"sendToOnePageCrm; SUCC", 5);
						return true;
					} else {
						Log.e(CardData.class.getSimpleName(),
								"sendToOnePageCrm; FAIL empty req");
						return false;
					}
				} else {
					// Error bodies are read as holding an errors object. The first key's message
					// is stored, or the whole object's text when that message is empty. If parsing
					// fails, the raw body is stored instead.
					try {
						JSONObject errors = (new JSONObject(resp[1])).getJSONObject("errors");
						if (errors == null) {
							ErrorLog.set(Integer.parseInt(resp[0]), resp[1], "", false,
									ErrorLog.TypeTask.SAVE);
							return false;
						}

						// report the message of the first error, or the whole error object
						String key = (String) errors.keys().next();
						String value = errors.optString(key);
						if (TextUtils.isEmpty(value)) {
							value = errors.toString();
						}
						ErrorLog.set(Integer.parseInt(resp[0]), value, "", false,
								ErrorLog.TypeTask.SAVE);
					} catch (Exception e) {
						ErrorLog.set(Integer.parseInt(resp[0]), resp[1], "", false,
								ErrorLog.TypeTask.SAVE);
						return false;
					}
				}
			}
		} catch (Exception e) {
			Log.e(CardData.class.getSimpleName(),
					"sendToOnePageCrm; response E: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Posts a lead. Company, website, description, addresses and custom fields sit on the lead
	 * object, while name, title, phones, emails and urls go into the single entry of its contacts
	 * array. Returns true only for a 200 response with a non-empty body.
	 */
	private boolean sendToCloseioCrm(Context context, String apiKey)
			throws Exception {
		// CRM field names in the same order as bcrFieldsForStandartCrm; "nameC" parts form the contact name,
		// "ph ", "cus " and "adr " prefixes mark phone, custom and address fields
		String[] closeCrmFieldsForStandartCrm = new String[]{
				"nameC", "nameC", "nameC", "ph office", "ph mobile", "ph fax",
				"cus department", "title", "name", "url", "email",
				"adr address_1", "adr city", "adr state", "adr zipcode", "adr country",
				"cus skype", "cus twitter", "cus facebook", "cus linkedin", "description"
		};
		JSONObject addr = new JSONObject();
		JSONObject cont = new JSONObject();
		JSONObject custom = new JSONObject();
		JSONArray phones = new JSONArray();
		JSONArray emails = new JSONArray();
		JSONArray urls = new JSONArray();
		boolean isAddrEntered = false;
		boolean isCustomEntered = false;
		boolean isNameEntered = false;
		boolean isPhoneEntered = false;
		boolean isEmailEntered = false;
		boolean isUrlEntered = false;
		String middleName = "";
		String nameCont = "";
		String jobPosition = "";
		for (int i = 0; i < CardData.bcrFieldsForStandartCrm.length; i++) {
			String value = getField(CardData.bcrFieldsForStandartCrm[i], 0).trim();
			// The middle name is held until FirstName is reached and joined to it, and all three
			// name parts then accumulate into nameCont. Example: Ann, Marie, Lee give "Ann Marie
			// Lee " with a trailing space, which is sent as it is.
			if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")
					&& !TextUtils.isEmpty(value)) {
				middleName = value;
				continue;
			}
			if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
				value = value + " " + middleName; // hack for name
				value.trim();
				middleName = "";
			}
			if (closeCrmFieldsForStandartCrm[i].equalsIgnoreCase("nameC") && !TextUtils.isEmpty(value)) {
				nameCont = nameCont + value.trim() + " ";
				isNameEntered = true;
				continue;
			}

			if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
				if (!TextUtils.isEmpty(value)) {
					// the company is sent below as the lead's 'name' field
				}
			}
			// JobPosition is kept for the contact's title instead of going onto the lead, so the
			// lead's title key is never written.
			if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")
					&& !TextUtils.isEmpty(value)) {
				jobPosition = value; // contact job position
				continue;
			}
			// Uses the same token splitting as the other methods, but the first valid address is
			// typed office.
			if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("email")
					&& !TextUtils.isEmpty(value)) {
				if (!Utils.isEmailValid(value)) {
					if (value.contains(" ")) {
						for (String ss : value.split(" ")) {
							if (Utils.isEmailValid(ss)) {
								String status = "other";
								if (!isEmailEntered) {
									status = "office"; // first valid email is office
									isEmailEntered = true;
								}
								JSONObject objEmail = new JSONObject().put("email", ss).put("type", status);
								emails.put(objEmail);
							}
						}
						if (!isEmailEntered) {
							value = value.replace(" ", "");
						}
					}
					if (!isEmailEntered) {
						JSONObject objEmail = new JSONObject().put("email", value).put("type", "office");
						emails.put(objEmail);
						isEmailEntered = true;
					}
				} else {
					JSONObject objEmail = new JSONObject().put("email", value).put("type", "office");
					emails.put(objEmail);
					isEmailEntered = true;
				}
			} else if (CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(value)) {
				if (!Utils.isUrlValid(value)) {
					if (value.contains(" ")) {
						for (String ss : value.split(" ")) {
							if (Utils.isUrlValid(ss)) {
								if (!isUrlEntered) {
									isUrlEntered = true;
								}
								JSONObject objUrl = new JSONObject().put("url", ss).put("type", "url");
								urls.put(objUrl);
							}
						}
						if (!isUrlEntered) {
							value = value.replace(" ", "");
						}
					}
					if (!isUrlEntered) {
						JSONObject objUrl = new JSONObject().put("url", value).put("type", "url");
						urls.put(objUrl);
						isUrlEntered = true;
					}
				} else {
					JSONObject objUrl = new JSONObject().put("url", value).put("type", "url");
					urls.put(objUrl);
					isUrlEntered = true;
				}
			} else if (closeCrmFieldsForStandartCrm[i].contains("cus ") && !TextUtils.isEmpty(value)) {
				custom.put(closeCrmFieldsForStandartCrm[i].split(" ")[1], value);
				isCustomEntered = true;
			} else if (closeCrmFieldsForStandartCrm[i].contains("ph ") && !TextUtils.isEmpty(value)) {
				if (!isPhoneEntered) {
					isPhoneEntered = true;
				}
				JSONObject objPhone = new JSONObject()
						.put("type", closeCrmFieldsForStandartCrm[i].split(" ")[1]).put("phone", value);
				phones.put(objPhone);
			} else if (closeCrmFieldsForStandartCrm[i].contains("adr ") && !TextUtils.isEmpty(value)) {
				addr.put(closeCrmFieldsForStandartCrm[i].split(" ")[1], value);
				isAddrEntered = true;
			} else if (!TextUtils.isEmpty(value)) {
				cont.put(closeCrmFieldsForStandartCrm[i], value);
			}
		}

		if (isAddrEntered) {
			// The label marks the single address as business.
			addr.put("label", "business");
			JSONArray addrs = new JSONArray();
			addrs.put(addr);
			cont.put("addresses", addrs);
		}
		if (isCustomEntered) {
			cont.put("custom", custom);
		}

		// A lead carrying only company, address, description or custom data counts as blank. It
		// needs at least a name part, phone, email, url or job position, or the error is stored
		// and nothing is sent.
		if (!isNameEntered && !isPhoneEntered && !isEmailEntered && !isUrlEntered && TextUtils.isEmpty(jobPosition)) {
			CardData.NEED_SEND_ERROR = false;
			ErrorLog.set(0, context.getString(R.string.errSaveBlankContactCloseio), "",
					true, ErrorLog.TypeTask.SAVE);
			return false;
		}

		JSONObject infoCont = new JSONObject();
		if (isPhoneEntered) {
			infoCont.put("phones", phones);
		}

		if (isEmailEntered) {
			infoCont.put("emails", emails);
		}

		if (isUrlEntered) {
			infoCont.put("urls", urls);
		}

		// name and title are always set, even when empty, unlike the optional arrays above.
		infoCont.put("name", nameCont);
		infoCont.put("title", jobPosition);
		JSONArray cntcs = new JSONArray();
		cntcs.put(infoCont);

		cont.put("contacts", cntcs);
		Log.d(CardData.class.getSimpleName(),
				"sendToCloseioCrm; send to crm: " + cont.toString(), 1);
		try {
			String[] resp = Crm.requestToCloseioCrm(context, apiKey, 3,
					"lead/", "", cont);
			if (resp != null) {
				if ("200".equalsIgnoreCase(resp[0])) {
					if (!TextUtils.isEmpty(resp[1])) {
						Log.d(CardData.class.getSimpleName(),
								"sendToCloseioCrm; SUCC", 1);
						return true;
					} else {
						Log.d(CardData.class.getSimpleName(),
								"sendToCloseioCrm; FAIL", 1);
						return false;
					}
				} else if ("400".equalsIgnoreCase(resp[0])) {
					if (!TextUtils.isEmpty(resp[1])) {
						obtainErrorCloseioCrm(resp[1], 0);
					}
					Log.d(CardData.class.getSimpleName(),
							"sendToCloseioCrm; FAIL", 1);
				}

				// Checked apart from the chain above, so it only applies when the code was neither
				// 200 nor 400; any other code just returns false.
				if ("401".equalsIgnoreCase(resp[0])) {
					String[] erOut = Utils.getSmartDescriptionError(context,
							"closeiocrm", 401, "", "");
					ErrorLog.set(401, erOut[0], erOut[1], erOut[2].equalsIgnoreCase("true"),
							ErrorLog.TypeTask.SAVE);
				}
			}
		} catch (Exception e) {
			Log.e(CardData.class.getSimpleName(),
					"sendToCloseioCrm; response E: " + e.getMessage());
		}
		return false;
	}

}
