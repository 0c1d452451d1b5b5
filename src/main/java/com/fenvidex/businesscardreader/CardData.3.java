/*
 * Holds the fields read from one business card and moves them out to other stores: a name-keyed
 * getter and setter for callers, a local SQLite database for later syncing, and the Android
 * contacts provider. Data reaches the object through setField, which delegates to setData, or
 * through setDataFromXML fed from the bundled "data.txt" asset. updateAllValues should run before
 * getField's "Description" output is wanted, because it rebuilds the timestamp text and caches the
 * validation flags from the current Context. Saving to the local database writes one "contact"
 * row, then child rows keyed by its row id, and records progress in preferences through Crm.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.provider.ContactsContract;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.billing.Billing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CardData {
	/**
	 * Global switch shared by every instance; when false, saveResSendToCrm stops at a failed send
	 * before it counts the failure or sends the error log.
	 */
	public static boolean NEED_SEND_ERROR = true;
	
	/**
	 * Shown text built outside these methods; getField appends it to the description only when
	 * isSaveLocation allows it.
	 */
	private String locationStr = "";
	/**
	 * Rebuilt by updateTimeStampValue from storageDataTime, so it stays stale until
	 * updateAllValues runs.
	 */
	private String timeStamp = "";
	/**
	 * Two-letter country code of the current locale, or empty, set by updateCountryValue.
	 */
	private String countryDef = "";
	
	/**
	 * Cached preference flags, refreshed together by updateAllValues so later work need not query
	 * the Context again.
	 */
	private boolean bValidatePhoneNumber = true;
	private boolean bValideteWebSite = true;
	private boolean bAddCountryCodeToPhoneNumber = true;
	/**
	 * Null means no fix from that provider; each non-null fix becomes its own "location" row when
	 * saved.
	 */
	private Location locationGPS = null;
	private Location locationNetwork = null;
	/**
	 * Epoch milliseconds, used both as the contact row's "date_time" and as the instant formatted
	 * into timeStamp.
	 */
	private long storageDataTime = 0;
	
	private String AuthorInfo = "";
	
	private String FirstName = "";
	private String LastName = "";
	private String MiddleName = "";
	private String ExtraName = "";
	private String Attach = "";
	/**
	 * Package-private, unlike the other fields, so code in this package can read the four phone
	 * numbers directly; getField returns them only after ValidatePhoneNumber.
	 */
	String Work = "";
	String Home = "";
	String Mobile = "";
	String Fax = "";
	private String Company = "";
	private String Job = "";
	private String JobPosition = "";
	private String JobDepartment = "";
	private String Address = "";
	private String ZipCode = "";
	private String Country = "";
	private String Region = "";
	private String City = "";
	private String StreetAddress = "";
	private String Email = "";
	private String Web = "";
	private String Note = "";
	private String VoiceNote = "";
	private String ImgNote = "";
	private String ImgNote1 = "";
	private String AboutCompanyNote = "";
	private String skype = "";
	private String facebook = "";
	private String twitter = "";
	private String linkedin = "";
	
	/**
	 * Raw card text, exposed through getField under the key "Text".
	 */
	private String Sourse = "";
	
	/**
	 * Matches strField case-insensitively against a fixed set of keys and returns "" for any
	 * unknown key, so callers never get null for a bad key. Some keys are computed rather than
	 * stored: full name, full address, coordinates, CRM lead values and the two description forms.
	 */
	public String getField(String strField, int index) {
		if(strField.equalsIgnoreCase("FullName") || strField.equalsIgnoreCase("Name")) {
			return getFullName();
		} else if(strField.equalsIgnoreCase("CompanyPlusFullName")) {
			// With Company "Acme" and a full name "Ann Lee" the result is "Acme, Ann Lee"; with an
			// empty Company no separator is added and only the full name is returned.
			String res = Company;
			if(!TextUtils.isEmpty(res) && !TextUtils.isEmpty(Company)) {
				res += ", ";
			}
			res += getFullName();
			return res;
		} else if(strField.equalsIgnoreCase("FirstName")) {
			return FirstName;
		} else if(strField.equalsIgnoreCase("LastName")) {
			return LastName;
		} else if(strField.equalsIgnoreCase("MiddleName")) {
			return MiddleName;
		} else if(strField.equalsIgnoreCase("ExtraName")) {
			return ExtraName;
		} else if(strField.equalsIgnoreCase("Attach")) {
			return Attach;
		} else if(strField.equalsIgnoreCase("Work")) {
			// Phone keys do not return the stored text as is; they return what ValidatePhoneNumber
			// makes of it.
			return ValidatePhoneNumber(Work);
		} else if(strField.equalsIgnoreCase("Home")) {
			return ValidatePhoneNumber(Home);
		} else if(strField.equalsIgnoreCase("Mobile")) {
			return ValidatePhoneNumber(Mobile);
		} else if(strField.equalsIgnoreCase("Fax")) {
			return ValidatePhoneNumber(Fax);
		} else if(strField.equalsIgnoreCase("Company")) {
			return Company;
		} else if(strField.equalsIgnoreCase("Job")) {
			return Job;
		} else if(strField.equalsIgnoreCase("JobPosition")) {
			return JobPosition;
		} else if(strField.equalsIgnoreCase("JobDepartment")) {
			return JobDepartment;
		} else if(strField.equalsIgnoreCase("Address")) {
			return Address;
		} else if(strField.equalsIgnoreCase("ZipCode")) {
			return ZipCode;
		} else if(strField.equalsIgnoreCase("Region")) {
			return Region;
		} else if(strField.equalsIgnoreCase("Country")) {
			return Country;
		} else if(strField.equalsIgnoreCase("City")) {
			return City;
		} else if(strField.equalsIgnoreCase("FullAddress")) {
			return getFullAddress();
		} else if(strField.equalsIgnoreCase("StreetAddress")) {
			return StreetAddress;
		} else if(strField.equalsIgnoreCase("Email")) {
			return Email;
		} else if(strField.equalsIgnoreCase("Web")) {
			return Web;
		} else if(strField.equalsIgnoreCase("Text")) {
			return Sourse;
		} else if(strField.equalsIgnoreCase("skype")) {
			return skype;
		} else if(strField.equalsIgnoreCase("facebook")) {
			return facebook;
		} else if(strField.equalsIgnoreCase("twitter")) {
			return twitter;
		} else if(strField.equalsIgnoreCase("linkedin")) {
			return linkedin;
		} else if(strField.equalsIgnoreCase("LeadSource")) {
			// Lead source and status come from Crm statics, so every card returns the same values.
			return Crm.getLeadSource();
		} else if(strField.equalsIgnoreCase("LeadStatus")) {
			return Crm.getLeadStatus();
		} else if(strField.equalsIgnoreCase("Latitude")) {
			return getLatitude();
		} else if(strField.equalsIgnoreCase("Longitude")) {
			return getLongitude();
		} else if(strField.equalsIgnoreCase("Description")) {
			// Joins every non-empty note part with a "; " or " ; " separator followed by a
			// carriage return. For example, Note "Met at expo" plus a timestamp gives "Met at
			// expo; \r" followed by the timestamp and "; \r". Empty parts add nothing, so an empty
			// card can still end with only the free-version line.
			String result = "";
			if(!TextUtils.isEmpty(Note)) {
				result = Note + "; \r";
			}
			if (!TextUtils.isEmpty(ImgNote)) {
				result += ImgNote + " ; \r";
			}
			if (!TextUtils.isEmpty(ImgNote1)) {
				result += ImgNote1 + " ; \r";
			}
			
			if(!TextUtils.isEmpty(VoiceNote)) {
				result += VoiceNote + " ; \r";
			}
			
			if(!TextUtils.isEmpty(AboutCompanyNote)) {
				result += AboutCompanyNote + " ; \r";
			}
			
			if(!TextUtils.isEmpty(timeStamp)) {
				result += timeStamp + "; \r";
			}
			if(!TextUtils.isEmpty(AuthorInfo)) {
				result += AuthorInfo + "; \r";
			}
			// Location text is included only when it exists and isSaveLocation allows it for the
			// Billing context.
			if(!TextUtils.isEmpty(locationStr) && isSaveLocation(Billing.getContext())) {
				result += locationStr + "; \r";
			}
			// The free-version note is added only for users who are neither corporate nor in multi
			// mode and whose Billing total count is below 25.
			if(!CrmData.isCorpUser() && !CrmData.isMultiMode() &&
					Billing.getBillingPtr().getTotalCount() < 25L) {
				result += String.format(BaseBusinessCardReaderApplication.getAppContext().
						getString(R.string.note_about_without_pay_version),
						CrmData.getFullNameCurrentCrm()) + "; \r";
			}
			return result;
		} else if(strField.equalsIgnoreCase("DescrWithoutUrls")) {
			String result = "";
			if(!TextUtils.isEmpty(Note)) {
				result = Note + "; \r";
			}
			if(!TextUtils.isEmpty(AboutCompanyNote)) {
				result += AboutCompanyNote + " ; \r";
			}
			
			if(!TextUtils.isEmpty(timeStamp)) {
				result += timeStamp + "; \r";
			}
			if(!TextUtils.isEmpty(AuthorInfo)) {
				result += AuthorInfo + "; \r";
			}
			
			if(!TextUtils.isEmpty(locationStr) && isSaveLocation(Billing.getContext())) {
				result += locationStr + "; \r";
			}
			if(!CrmData.isCorpUser() && !CrmData.isMultiMode() &&
					Billing.getBillingPtr().getTotalCount() < 25L) {
				result += String.format(BaseBusinessCardReaderApplication.getAppContext().
						getString(R.string.note_about_without_pay_version),
						CrmData.getFullNameCurrentCrm()) + "; \r";
			}
			return result;
		} else {
			return "";
		}
	}
	
	/**
	 * Always passes false as setData's third argument and returns setData's result.
	 */
	public boolean setField(String strField, String strVal, int index) {
		return setData(strField, strVal, false);
	}
	
	/**
	 * Reads the bundled "data.txt" asset and hands its text to the String overload; if the read
	 * fails, that overload receives null.
	 */
	public boolean setDataFromXML(Activity activity) {
		return setDataFromXML(loadAssetTextAsString(activity, "data.txt"));
	}
	
	/**
	 * Rejoins the asset's lines with '\n' between them but none at the end. Lines "a" and "b" give
	 * "a\nb", and an empty asset gives "". Returns null after logging if the asset cannot be
	 * opened or read.
	 */
	private String loadAssetTextAsString(Context context, String name) {
		BufferedReader in = null;
		try {
			StringBuilder buf = new StringBuilder();
			InputStream is = context.getAssets().open(name);
			in = new BufferedReader(new InputStreamReader(is));

			String str;
			boolean isFirst = true;
			while ((str = in.readLine()) != null) {
				// The flag puts a separator before every line except the first, which is how the
				// trailing newline is avoided.
				if (isFirst) {
					isFirst = false;
				}
				else {
					buf.append('\n');
				}
				buf.append(str);
			}
			return buf.toString();
		} catch (IOException e) {
			Log.e("CardData", "Error opening asset: " + name);
		}
		finally {
			// Closing the BufferedReader also closes the wrapped asset stream; a close failure is
			// only logged, so the text already built is still returned.
			if (in != null) {
				try {
					in.close();
				} 
				catch (IOException e) {
					Log.e("CardData", "Error closing asset: " + name);
				}
			}
		}
		return null;
	}
	
	/**
	 * Writes this card into the local sync tables. The "contact" row carries the names, company,
	 * note and zeroed sync flags, and every other table row points back to it through
	 * "contact_id". Any exception is logged and swallowed, so callers get no failure signal.
	 */
	public void SaveDataToLocalDbForSycn(Context context) {
		Log.d("CardData", "SaveDataToLocalDbForSycn locationNetwork: " + locationNetwork +
				"; locationGPS: " + locationGPS);
		// The flag is set to true before any work, so it stays true if the method returns early,
		// the insert fails or an exception is thrown; only a successful contact insert overwrites
		// it at the end.
		Crm.savePrefsByKey(context, "img_loc_path_insert", true);
		try {
			SQLiteDatabase mDataBase = null;
			ContentValues initialValues = new ContentValues();
			DBManager dbManager = DBManager.getInstance();
			mDataBase = dbManager.openDatabase();
			// Without a database the method returns and writes nothing.
			if(mDataBase == null) {return;}
			
			initialValues.put("date_time", storageDataTime);
			initialValues.put("first_name", FirstName);
			initialValues.put("last_name", LastName);
			initialValues.put("middle_name", MiddleName);
			initialValues.put("extra_name", ExtraName);
			initialValues.put("company", Company);
			initialValues.put("job_position", JobPosition);
			initialValues.put("job_department", JobDepartment);
			initialValues.put("note", Note);
			initialValues.put("sycn_enrichment", 0);
			initialValues.put("sycn_crm", 0);
			// SQLiteDatabase.insert returns -1 on failure, and that id is still stored in
			// preferences, so "loc_db_save_cont_id" may hold -1.
			long rowId = mDataBase.insert("contact", null, initialValues);
			Crm.savePrefsByKey(context, "loc_db_save_cont_id", rowId);
			// Child rows are written only for a real contact id; empty fields are skipped, so a
			// contact may have no phone, address or other child rows at all.
			if(rowId > 0) {
				if(!TextUtils.isEmpty(Work)) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("number", Work);
					// Each phone field keeps its own type code in this table: Work 3, Home 1,
					// Mobile 2, Fax 4.
					initialValues.put("type", 3);
					mDataBase.insert("phone", null, initialValues);
				}
				
				if(!TextUtils.isEmpty(Home)) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("number", Home);
					initialValues.put("type", 1);
					mDataBase.insert("phone", null, initialValues);
				}
				
				if(!TextUtils.isEmpty(Mobile)) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("number", Mobile);
					initialValues.put("type", 2);
					mDataBase.insert("phone", null, initialValues);
				}
				
				if(!TextUtils.isEmpty(Fax)) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("number", Fax);
					initialValues.put("type", 4);
					mDataBase.insert("phone", null, initialValues);
				}
				
				// One address row is written if any address part is set, and it holds all parts,
				// empty ones included.
				if(!TextUtils.isEmpty(ZipCode) || !TextUtils.isEmpty(Country) ||
						!TextUtils.isEmpty(Region) || !TextUtils.isEmpty(City) ||
						!TextUtils.isEmpty(StreetAddress)) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("type", 2);
					initialValues.put("address", StreetAddress);
					initialValues.put("country", Country);
					initialValues.put("region", Region);
					initialValues.put("city", City);
					initialValues.put("zip_code", ZipCode);
					mDataBase.insert("address", null, initialValues);
				}
				
				if(!TextUtils.isEmpty(Email)) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("email", Email);
					initialValues.put("type", 2);
					mDataBase.insert("email", null, initialValues);
				}
				
				if(!TextUtils.isEmpty(Web)) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("url", Web);
					initialValues.put("type", 5);
					mDataBase.insert("web", null, initialValues);
				}
				
				if(!TextUtils.isEmpty(skype)) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("user_name", skype);
					initialValues.put("type", 1);
					mDataBase.insert("messenger", null, initialValues);
				}
				
				if(!TextUtils.isEmpty(facebook)) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("user_name", facebook);
					initialValues.put("type", 1);
					// Facebook, Twitter and LinkedIn share the "social_network" table and are told
					// apart only by type 1, 2 and 3.
					mDataBase.insert("social_network", null, initialValues);
				}
				
				if(!TextUtils.isEmpty(twitter)) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("user_name", twitter);
					initialValues.put("type", 2);
					mDataBase.insert("social_network", null, initialValues);
				}
				
				if(!TextUtils.isEmpty(linkedin)) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("user_name", linkedin);
					initialValues.put("type", 3);
					mDataBase.insert("social_network", null, initialValues);
				}

				if(locationGPS != null) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("date_time", locationGPS.getTime());
					// Provider 1 marks the GPS fix and provider 2 the network fix; both rows are
					// written when both exist.
					initialValues.put("provider", 1);
					initialValues.put("latitude", locationGPS.getLatitude());
					initialValues.put("longitude", locationGPS.getLongitude());
					initialValues.put("altitude", locationGPS.getAltitude());
					initialValues.put("accuracy", locationGPS.getAccuracy());
					mDataBase.insert("location", null, initialValues);
				}
				
				if(locationNetwork != null) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("date_time", locationNetwork.getTime());
					initialValues.put("provider", 2);
					initialValues.put("latitude", locationNetwork.getLatitude());
					initialValues.put("longitude", locationNetwork.getLongitude());
					initialValues.put("altitude", locationNetwork.getAltitude());
					initialValues.put("accuracy", locationNetwork.getAccuracy());
					mDataBase.insert("location", null, initialValues);
				}
				
				// Image paths come from a preference rather than from this object, and are saved
				// only when that preference is non-empty.
				String localPathUrls = Crm.getPrefsByKey(context, "path_image_uri_fs");
				boolean localPathUrlsEmpty = TextUtils.isEmpty(localPathUrls);
				if(!localPathUrlsEmpty) {
					initialValues.clear();
					initialValues.put("contact_id", rowId);
					initialValues.put("img", localPathUrls);
					mDataBase.insert("urls", null, initialValues);
					Log.d("CardData", "SaveDataToLocalDbForSycn insert local urls: " + localPathUrls);
				}
				
				// The flag ends up true when there were no image paths and false when they were
				// inserted.
				Crm.savePrefsByKey(context, "img_loc_path_insert", localPathUrlsEmpty);
			}
			DBManager.getInstance().closeDatabase();
		} catch (Exception e) {
			Log.e("CardData", "SaveDataToLocalDbForSycn E: " + e.getMessage());
		}
	}

	/**
	 * Inserts the card into the device contacts under the given account in one batch, adding it to
	 * the contact group named in preferences; the group is looked up first and created when not
	 * found.
	 */
	public void saveContactPersonal(Context context, String accountType, String accountName) {
        String groupName = PreferenceUtils.getStringValue(
        		context, context.getString(R.string.prefs_contact_group_key),
        		"Business Card Reader Contacts");
		String groupId = getGroupId(groupName, context);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Log.d("CardData", "saveContactPersonal groupId: " + groupId);
		if(TextUtils.isEmpty(groupId)) {
			groupId = createGroup(groupName, context);
		}
		// The list is still empty, so this index is 0: the position of the raw-contact insert,
		// which later rows reference to get the new raw contact id.
		int rawContactInsertIndex = ops.size();
		Log.d("CardData", "saveContact rawContactInsertIndex: " + rawContactInsertIndex);
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
                		ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                .build());
		
		// A name row is added only if at least one name part is set; empty parts are still written
		// as empty values.
		if(!TextUtils.isEmpty(FirstName) || !TextUtils.isEmpty(LastName) ||
				!TextUtils.isEmpty(MiddleName) || !TextUtils.isEmpty(ExtraName)) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(
	                		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
	                		rawContactInsertIndex)
	                .withValue(ContactsContract.Data.MIMETYPE,
	                		ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
	                		FirstName)
	                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
	                		LastName)
	                .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
	                		MiddleName)
	                .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
	                		ExtraName)
	                .build());
		}
		
		// At most one phone is saved, chosen in the order Work, then Mobile, then Fax; Home is
		// never written here, and a card with both Work and Mobile keeps only Work.
		if(!TextUtils.isEmpty(Work)) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(
	                		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
	                		rawContactInsertIndex)
	                .withValue(
	                		ContactsContract.Data.MIMETYPE,
	                		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Work)
	                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
	                		ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
	                .build());
		} else if(!TextUtils.isEmpty(Mobile)) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(
	                		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
	                		rawContactInsertIndex)
	                .withValue(
	                		ContactsContract.Data.MIMETYPE,
	                		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Mobile)
	                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
	                		ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
	                .build());
		} else if(!TextUtils.isEmpty(Fax)) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(
	                		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
	                		rawContactInsertIndex)
	                .withValue(
	                		ContactsContract.Data.MIMETYPE,
	                		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Fax)
	                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
	                		ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
	                .build());
		}
		
		// Membership is added only when a group id was found or created; otherwise the contact is
		// saved with no group.
		if(!TextUtils.isEmpty(groupId)) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(
	                		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
	                		rawContactInsertIndex)
	                .withValue(
	                		ContactsContract.Data.MIMETYPE,
	                		ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
	                		groupId)
	                .build());
		}
		
		try {
			// applyBatch runs the operations in list order, which the back references rely on. Any
			// failure is only logged, so the caller cannot tell whether the contact was saved.
			context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("CardData", "addContact E1: " + e.getMessage());
		}
	}
	
	/**
	 * Keeps the CRM send counters in preferences and triggers an error-log send after repeated
	 * failures. When more than one CRM is logged in under multi mode, nothing is recorded.
	 */
	private void saveResSendToCrm(Context context, boolean isSuccess) {
		if(CrmData.isMultiMode() && CrmData.getCountLoggedCrm() > 1) {
			return;
		}
		
		final int succ_crm = Crm.getIntPrefsByKey(context, "succ_crm");
		final int fail_crm = Crm.getIntPrefsByKey(context, "fail_crm");
		final int MAX_ERR_COUNT_SEND = 3;
		
		// A success resets the failure streak and clears "dt_send_fail_log", so the next streak of
		// failures starts counting again from zero.
		if(isSuccess) {
			if(fail_crm > 0) {
				Crm.savePrefsByKey(context, "fail_crm", 0);
			}
			Crm.savePrefsByKey(context, "dt_send_fail_log", "");
			Crm.savePrefsByKey(context, "succ_crm", (succ_crm + 1));
		} else {
			// Failures are ignored until at least one send has succeeded, and also when
			// NEED_SEND_ERROR is off.
			if(succ_crm == 0 || !CardData.NEED_SEND_ERROR) {
				return;
			}
			// The counter is raised on every counted failure, but only the third in a row gets
			// past this check. Starting from 0, the counter goes to 1 and returns, then to 2 and
			// returns, then to 3 and continues; later failures also continue.
			if((fail_crm + 1) < MAX_ERR_COUNT_SEND) {
				Crm.savePrefsByKey(context, "fail_crm", (fail_crm + 1));
				return;
			}else {
				Crm.savePrefsByKey(context, "fail_crm", (fail_crm + 1));
			}
			
			// A non-empty "dt_send_fail_log" stops the send, so the log is not sent again while
			// that value is set.
			if(!TextUtils.isEmpty(Crm.getPrefsByKey(context, "dt_send_fail_log"))) {
				return;
			}
			
			Utils.sendLogError(context, "log_err_save_crm");
		}
	}
	
	/**
	 * Should run before getField builds a description or returns phone fields, because it
	 * refreshes the cached text and flags that those outputs use.
	 */
	public void updateAllValues(Context context) {
		updateTimeStampValue(context);
		updateLocationValue(context);
		updateAuthorInfoValue(context);
		updateCountryValue(context);
		bValidatePhoneNumber = isValidatePhoneNumber(context);
		bValideteWebSite = isValideteWebSite(context);
		bAddCountryCodeToPhoneNumber = isAddCountryCodeToPhoneNumber(context);
	}
	
	/**
	 * Formats storageDataTime with the Context's locale date format into the timestamp label, then
	 * appends the time-of-day format after a space. If storageDataTime is still 0, the epoch
	 * instant is shown.
	 */
	private void updateTimeStampValue(Context context) {
		DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(context);
	    timeStamp = String.format(context.getResources().getString(R.string.contact_timestamp_label), 
	    		dateFormatter.format(new Date(storageDataTime)));
	    dateFormatter = android.text.format.DateFormat.getTimeFormat(context);
	    timeStamp += " " + dateFormatter.format(new Date(storageDataTime));
	}
	
	/**
	 * Locale.getCountry gives an uppercase two-letter code, or "" when the locale has no country.
	 */
	private void updateCountryValue(Context context) {
		countryDef = 
				context.getResources().getConfiguration().locale.getCountry();
    }
	
	/**
	 * Each lookup has its own try block, so a failure to get the account name does not prevent the
	 * owner-name lookup. The account name is looked up only when GoogleHelper has no token mail.
	 */
	private void updateAuthorInfoValue(Context context) {
        try {
	        if(TextUtils.isEmpty(GoogleHelper.getInstance().getTokenMail())) {
	        	Utils.getFirstAccountName(context);
	        }
    	} catch (Exception e) {
    		Log.e("CardData", "updateAuthorInfoValue E: (can't get E-mail) "
    				+ e.getMessage());
    	}   
        
        try {
            Utils.getOwnerName(context);
    	} catch (Exception e) {
    		Log.e("CardData", "updateAuthorInfoValue E: (can't get Name) "
    				+ e.getMessage());
    	}
	}
	
}
