/*
 * Holds one business card's contact fields, filled from plain "field: value" text or from a
 * MeCard, and cleans phone numbers, emails and messenger handles before they are stored. It also
 * keeps pairs of parallel arrays: the card's own field keys, and the field names each external CRM
 * uses for them. Text import makes two passes. The first groups lines into field/value pairs and
 * hands each pair to setDataCheckWeb; pairs it rejects become website candidates. The second scans
 * the text after a "Text:" label for skype handles and social network links. clear() empties the
 * card fields but keeps locations, validation flags and countryDef.
 */
package com.fenvidex.businesscardreader;

import android.location.Location;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.fenvidex.meCard.MeCard;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.StructuredName;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract;
import android.util.Base64;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import com.fenvidex.meCard.MeCardParser;
import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Telephone;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Business card data: the recognized field values, the tables that map them to CRM fields,
 * and the helpers that validate and import them.
 */
public class CardData {
	private static final String LOG_TAG = "CardData";
	
	/**
	 * Two fixes are kept side by side, one from the GPS provider and one from the network
	 * provider; both start as null until assigned.
	 */
	private Location locationGPS = null;
	private Location locationNetwork = null;
	
	/**
	 * Milliseconds since the epoch, taken from new Date() each time setDataFromText or
	 * setDataFromJson is called with non-null input.
	 */
	private long storageDataTime = 0;

	private String AuthorInfo = "";
	/**
	 * Static and mutable, so one value is shared by every CardData instance.
	 */
	public static boolean NEED_SEND_ERROR = true;
	private String 	FullName = "";
	private String 	FirstName = "";
	private String 	LastName = "";
	private String 	MiddleName = "";
	private String  ExtraName = "";
	private String 	Attach = "";
	
	/**
	 * These four phone fields have package access rather than private, so other classes in this
	 * package can read and write them directly.
	 */
	String 	Work = "";
	String	Home = "";
	String 	Mobile = "";
	String 	Fax = "";

	
	private String 	Company = "";
	private String 	Job = "";
	private String 	JobPosition = "";
	private String 	JobDepartment = "";
	
	private String 	Address = ""; 
	private String 	ZipCode = "";
	private String 	Country = "";
	private String 	Region = "";
	private String 	City = "";
	private String 	StreetAddress = "";

	private String 	Email = "";
	private String 	Web = "";
	
	private String 	Note = "";
	private String 	VoiceNote = "";
	private String  ImgNote = "";
	private String ImgNote1 = "";
	private String  AboutCompanyNote = "";

	private String skype = "";
	private String facebook = "";
	private String twitter = "";
	private String linkedin = "";

	/**
	 * Raw text found after the "Text:" label by setDataFromText. It is scanned line by line for
	 * messengers and social networks, and only clear() empties it.
	 */
	private String Sourse = "";
	
	private ArrayList<NameValuePair> customDataArray  = new ArrayList<NameValuePair>();
	
	/**
	 * Field keys passed to setData and listed in the bcrFieldsFor arrays; the matching
	 * crmFieldsFor array holds the CRM's name for each key at the same index.
	 */
	public final static String _MiddleName = "MiddleName";
	public final static String _FirstName 	= "FirstName";
	public final static String _LastName 	= "LastName";
	public final static String _StreetAddress  = "StreetAddress";
	public final static String _City 		= "City";
	public final static String _Region 	= "Region";
	public final static String _Country  	= "Country";
	public final static String _ZipCode  	= "ZipCode";
	public final static String _Work 		= "Work";
	public final static String _Mobile 	= "Mobile";
	public final static String _Fax 		= "Fax";
	public final static String _Company 	= "Company";
	public final static String _Web 		= "Web";
	public final static String _Email 		= "Email";
	public final static String _Note 		= "Note";
	public final static String _Description 	= "Description";
	public final static String _DescrWithoutUrls = "DescrWithoutUrls";
	public final static String _JobDepartment 	= "JobDepartment";
	public final static String _JobPosition 	= "JobPosition";

	public final static String  _skype    = "skype"; 
	public final static String _facebook  = "facebook";
	public final static String _twitter   = "twitter";
	public final static String  _linkedin  = "linkedin";
	// these instant messengers have to be appear in strings without check the previous string ( "skype:" should be in one string)
	private final static String[] instantMessengers = { _skype };
	/**
	 * Listed in the same order as socialNetworksShort, so the domain and the short key at one
	 * index name the same network, e.g. "twitter.com" and "twitter".
	 */
	private final static String[] socialNetworks  = { "facebook.com", "twitter.com", "linkedin.com" };
	private final static String[] socialNetworksShort = { _facebook, _twitter, _linkedin };
	
	public final static String ABOUT_COMPANY_NOTE = "AboutCompany";
	public final static String VOICE_NOTE = "VoiceNote";
	public final static String IMG_NOTE = "ImgNote";
	
	
	/**
	 * Selector stored by setCstmFieldsItemsList together with the custom item list.
	 */
	private int cstmFieldItem = 0;
	
	public boolean setDataFromJson(String json) {
		if (json == null) return false;
		
		storageDataTime = new Date().getTime();
		return false;
	}
	


	
	private String locationStr  = "";
	private String locationUrlStr  = "";
	private String locationFullAddress = "";
	private boolean isSeekLocationFullAddress = false;
	private String timeStamp = "";
	/**
	 * Default region handed to PhoneNumberUtil.parse, which needs it for numbers written without a
	 * leading '+'.
	 */
	private String countryDef = "";
	private String locationRegion = "";
	private String locationCity = "";
	private String locationCountry = "";
	/**
	 * When false, ValidatePhoneNumber returns its input unchanged.
	 */
	private boolean bValidatePhoneNumber = true;
	private boolean bValideteWebSite = true;
	/**
	 * When true, every number is parsed and reformatted in international form, even without a
	 * leading '+' or a misread one.
	 */
	private boolean bAddCountryCodeToPhoneNumber = true;

	private String[] arrExcludeSalesForceFld = null;

	
	/**
	 * Reference set by setCstmFieldsItemsList and dropped to null by clear(), so it must be set
	 * again after each clear().
	 */
	private List<Object> cstmItemsList = null;
	
	private static final String CST_FIELD_DELIM = "!#!";
	private static final String CST_SERVICE_ARR_SUFFIX  = "_serv\u0456ce";
	
	/**
	 * Paired by index with crmFieldsForPipelineDealsCrm; both have 21 entries. For example, index
	 * 3 maps _Work to "phone", and index 16 maps _skype to "instant_message".
	 */
	private final static String[] bcrFieldsForPipelineDealsCrm = {
		_MiddleName, _FirstName, _LastName, _Work, _Mobile, _Fax, _JobDepartment, _JobPosition, _Company, _Web, _Email, 
		_StreetAddress, _City, _Region, _ZipCode, _Country, _skype, _twitter, _facebook, _linkedin, _Description };

	private final static String[] crmFieldsForPipelineDealsCrm = {
		_MiddleName, "first_name", "last_name", "phone", "mobile", "fax", _JobDepartment, "position", "company_name", "website", "email", 
		"work_address_1", "work_city", "work_state", "work_postal_code", "work_country", "instant_message", "twitter", "facebook_url", "linked_in_url", "summary" };
	
	
	private final static String[] bcrFieldsForSolveCrm = {
		_MiddleName, _FirstName, _LastName, _Work, _Mobile, _Fax, _JobDepartment, _JobPosition, _Company, _Web, _Email, 
		_StreetAddress, _City, _Region, _ZipCode, _Country, _skype, _twitter, _facebook, _linkedin, _Description };

	/**
	 * All five address parts map to the same "address" name, so several card fields end up in one
	 * CRM field.
	 */
	private final static String[] crmFieldsForSolveCrm = {
		_MiddleName, "firstname", "lastname", "businessphonemain", "cellularphone", "businessfax", _JobDepartment, "jobtitle", "company_name", "website", "businessemail", 
		"address", "address", "address", "address", "address", "skype", "twitter", "facebook", "linked", "background" };

	private final static String[] bcrFieldsForStandartCrm = {
		_MiddleName, _FirstName, _LastName, _Work, _Mobile, _Fax, _JobDepartment, _JobPosition, _Company, _Web, _Email, 
		_StreetAddress, _City, _Region, _ZipCode, _Country, _skype, _twitter, _facebook, _linkedin, _Description };

	/**
	 * Unlike most lists, this one includes a "Home" phone and "LeadSource", using plain literals
	 * because no constants exist for them. Its 19 entries pair by index with crmFieldsForSuiteCrm,
	 * e.g. "Home" to "phone_home".
	 */
	private final static String[] bcrFieldsForSuiteCrm = {
		_MiddleName, _FirstName, _LastName, _Work, _Mobile, "Home", _Fax, _Company, _JobPosition, _JobDepartment, _Web, _Email, 
		_StreetAddress, _City, _Region, _ZipCode, _Country, "LeadSource", _DescrWithoutUrls };

	private final static String[] crmFieldsForSuiteCrm = {
		_MiddleName, "first_name", "last_name", "phone_work", "phone_mobile", "phone_home", "phone_fax", "account_name", "title", "department", "website", "email1",
		"primary_address_street", "primary_address_city", "primary_address_state", "primary_address_postalcode", "primary_address_country",  "lead_source", "description" };
	
	
	private final static String[] bcrFieldsForVtigerCrm = {
		_MiddleName, _FirstName, _LastName, _Work, _Mobile, _Fax, _Company, _JobPosition, _JobDepartment,  _Web, _Email, 
		_StreetAddress, _City, _Region, _ZipCode, _Country, _Description };

	private final static String[] bcrFieldsForOroCrm = {
		_MiddleName, _FirstName, _LastName, _Work, _Mobile, _Fax, _JobDepartment, _JobPosition, _Company, _Web, _Email, 
		_StreetAddress, _City, _Region, _ZipCode, _skype, _twitter, _facebook, _linkedin, _Description };

	/**
	 * Lead mapping: all three phones share "phoneNumber" and the four social fields share "soc".
	 * The contact mapping below keeps fax and each network separate. Both pair by index with the
	 * 20 entries of bcrFieldsForOroCrm, which has no Country.
	 */
	private final static String[] crmFieldsForLeadOroCrm = {
		"middleName", "firstName", "lastName", "phoneNumber", "phoneNumber", "phoneNumber", _JobDepartment, "jobTitle", "companyName", "website", "email", 
		"address street", "address city", "address region", "address postalCode", "soc", "soc", "soc", "soc", "notes" };
	private final static String[] crmFieldsForContactOroCrm = {
		"middleName", "firstName", "lastName", "phoneNumber", "phoneNumber", "fax", _JobDepartment, "jobTitle", "companyName", "website", "email", 
		"address street", "address city", "address region", "address postalCode", "skype", "twitter", "facebook", "linkedIn", "description" };
	
	/**
	 * Pairs by index with bcrFieldsForVtigerCrm (17 entries), e.g. _StreetAddress to "lane" and
	 * _ZipCode to "code".
	 */
	private final static String[] crmFieldsForVtigerCrm = {
		_MiddleName, "firstname", "lastname", "phone", "mobile", "fax", "company", "title", "department", "website", "email",
		"lane", "city", "state", "code", "country", "description" };
	
	private final static String[] bcrFieldsForHighriseCrmMain = {
		_FirstName, _LastName, _JobPosition, _Company, _linkedin, _Description };

	/**
	 * Core person fields only. Emails, phones, web, messengers, twitter, addresses and custom
	 * fields each get their own pair of arrays below.
	 */
	private final static String[] crmFieldsForHighriseCrmMain = {
		"first-name", "last-name", "title", "company-name", "linkedin_url", "background" };
	
	private final static String[] bcrFieldsForHighriseEmailsCrm = {
		_Email };

	/**
	 * Holds the label given to each Highrise email or web entry, not a field name: the card's
	 * Email and Web are both labelled "Work".
	 */
	private final static String[] crmFieldsForHighriseEmailsCrm = {
		_Work };
	
	private final static String[] bcrFieldsForHighrisePhonesCrm = {
		_Work, _Mobile, _Fax, "Home" };

	/**
	 * Phones keep the same key on both sides, so Work stays "Work" and "Home" stays "Home".
	 */
	private final static String[] crmFieldsForHighrisePhonesCrm = {
		_Work, _Mobile, _Fax, "Home" };
	
	private final static String[] bcrFieldsForHighriseWebCrm = {
		_Web };

	private final static String[] crmFieldsForHighriseWebCrm = {
		_Work };
	
	private final static String[] bcrFieldsForHighriseMessengersCrm = {
		"Skype" };

	private final static String[] crmFieldsForHighriseMessengersCrm = {
		_Work };
	
	private final static String[] bcrFieldsForHighriseTwitterCrm = {
		"twitter" };

	/**
	 * The twitter handle is labelled "Personal".
	 */
	private final static String[] crmFieldsForHighriseTwitterCrm = {
		"Personal" };
	
	private final static String[] bcrFieldsForHighriseAddressesCrm = {
		_StreetAddress, _City, _Region, _ZipCode, _Country	};
	private final static String[] crmFieldsForHighriseAddressesCrm = {
		"street", "city", "state", "zip", "country"	};

	/**
	 * Pairs card keys with Highrise custom field names by index, e.g. _JobDepartment to
	 * "Department" and "LeadStatus"-style values through "Status".
	 */
	private final static String[] bcrFieldsForHighriseCustomCrm = {	_JobDepartment, "facebook", "LeadSource", "Status" };
	private final static String[] crmFieldsForHighriseCustomCrm = {	"Department", "Facebook", "Source", "Status" };

	private final static String[] bcrFieldsForBaseCrm = {
		_MiddleName, _FirstName, _LastName, _Work, _Mobile, _Fax, _Company, _JobPosition, _Web, _Email, 
		_StreetAddress, _City, _Region, _ZipCode, _Country, _skype, _twitter, _facebook, _linkedin, _Description };

	/**
	 * Pairs by index with bcrFieldsForBaseCrm (20 entries, no JobDepartment), e.g. _Company to
	 * "organization_name" and _StreetAddress to "line1".
	 */
	private final static String[] crmFieldsForBaseCrm = {
		_MiddleName, "first_name", "last_name", "phone", "mobile", "fax", "organization_name", "title", "website", "email", 
		"line1", "city", "state", "postal_code", "country", "skype", "twitter", "facebook", "linkedin", "description" };

	private final static String[] bcrFieldsForInsightlyCrm = {
		_MiddleName, _FirstName, _LastName, _Work, _Mobile, _Fax, _Company, _JobDepartment,  _JobPosition, _Web, _Email, 
		_StreetAddress, _City, _Region, _ZipCode, _Country, _skype, _twitter, _facebook, _linkedin, _DescrWithoutUrls };
	
	
	private final static String[] bcrFieldsForSalesForceCrm = {
		_MiddleName, _FirstName, _LastName, _Company,  _Work, _Mobile, _Fax, _JobDepartment, _JobPosition, _Web, _Email, 
		_StreetAddress, _City, _Region, _ZipCode, _Country,_DescrWithoutUrls, "LeadStatus", "Latitude", "Longitude"};

	/**
	 * Pairs by index with bcrFieldsForSalesForceCrm (20 entries). _DescrWithoutUrls goes to
	 * "Description", "LeadStatus" to "Status", and the last two carry coordinates under the same
	 * names.
	 */
	private final static String[] crmFieldsForSalesForceCrm = {
		_MiddleName, "FirstName", "LastName", "Company",  "Phone", "MobilePhone", "Fax", "Department", "Title",  "Website", "Email", 
		"Street", "City", "State", "PostalCode", "Country", "Description", "Status", "Latitude", "Longitude" };
	
	
	private final static String[] bcrFieldsForBpmCrm = {
		_MiddleName, _FirstName, _LastName, _Work, _Mobile, _Fax, _Company, _JobDepartment, _JobPosition, _Web, _Email, 
		_StreetAddress, _City, _Region, _ZipCode, _Country, 
		_skype, _twitter, _facebook, _linkedin, _DescrWithoutUrls };
	

	private final static String[] bcrFieldsForMegaplanCrm = {
		_FirstName, _LastName, _MiddleName, _Company, _JobDepartment, "JobPosition", _Work, _Mobile, _Fax, _Email, 
		"Skype", "Facebook", "Twitter", _Web, _StreetAddress, _City, _Region, _ZipCode, _Country, _Description };
		
	/**
	 * Three phones share "tp phone" and five address parts share "adr", so each group fills one
	 * CRM field. The capitalized "Skype", "Facebook" and "Twitter" keys in the matching BCR list
	 * are literals, not the lowercase constants.
	 */
	private final static String[] crmFieldsForMegaplanCrm = {
		"firstName", "lastName", "middleName", "company", "JobDepartment", "position", "tp phone", "tp phone", "tp phone", "tp email", 
		"tp skype", "ds Facebook", "ds Twitter", "tp link", "adr", "adr", "adr","adr", "adr", "description"};

	private final static String[] bcrFieldsForInfusionsoftCrm = {
		_MiddleName, _FirstName, _LastName, _Work, _Mobile, _Fax, _Company, _JobDepartment, _JobPosition, _Web, _Email, 
		_StreetAddress, _City, _Region, _ZipCode, _Country, 
		_skype, _twitter, _facebook, _linkedin, _Description};
		

	/**
	 * Phones map to typed names such as "Phone1 Work", and the four social fields all go to "soc".
	 * There are 21 entries, paired by index with bcrFieldsForInfusionsoftCrm.
	 */
	private final static String[] crmFieldsForInfusionsoftCrm = {
		_MiddleName, "FirstName", "LastName", "Phone1 Work", "Phone2 Mobile", "Fax1 Work", "CompanyID", "department", "JobTitle", "Website", "Email", 
		"StreetAddress1", "City", "State", "PostalCode", "Country", 
		"soc", "soc", "soc","soc",  "ContactNotes"};
		

	/**
	 * Repairs common OCR misreads, keeps only digits and '+', and then, when a plus was detected
	 * or bAddCountryCodeToPhoneNumber is set, reformats through libphonenumber in INTERNATIONAL
	 * style. Example with countryDef "US": "(2O2) 555-0100" becomes "2025550100" and then "+1
	 * 202-555-0100".
	 */
	private String ValidatePhoneNumber(String phNumner) {
		if (!bValidatePhoneNumber) return phNumner;
		if (TextUtils.isEmpty(phNumner)) return "";
		    // a leading '-', '*' or '^' is taken as a misread '+'
		    boolean isPlus = phNumner.trim().substring(0, 1).matches("[-*^]");
		    // common OCR mistakes: letters read instead of digits
		    String fixedNumber = phNumner.replaceAll("[oO]", "0").replaceAll("[liI]", "1"); 
			// A real leading '+' survives this filter even though isPlus is false. Example: "-38O
			// 44 123" gives isPlus true, "-380 44 123" after the letter fix, then "+38044123".
			String validNumber = (isPlus ? "+" : "") + fixedNumber.replaceAll("[^\\d+]", "");
			
		      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		      try {
					// Without a detected plus and with the flag off, the stripped digit string is
					// returned without formatting.
					if (isPlus || bAddCountryCodeToPhoneNumber ) {
				      validNumber = phoneUtil.format(phoneUtil.parse(validNumber, countryDef), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
					}
			      } catch (NumberParseException e) {
					Log.e(LOG_TAG, "ValidatePhoneNumber E: " + e.getMessage());			    	  
			      }
		      
		      Log.d(LOG_TAG, "ValidPhNumber phNumner=" + fixedNumber + " => " + validNumber + "; isPlus: " + isPlus);
				return validNumber;
	}
	
	
	public boolean isLocationStrEmpty() {
		return TextUtils.isEmpty(locationStr);
	}
	

	private String ValidateEmail(String email) {
		if (TextUtils.isEmpty(email)) return "";
		String validEmail = email.replaceAll("[^A-Za-z0-9._@\\-]", "");	// keeps only letters, digits and . _ @ -
		Log.d(LOG_TAG, "ValidateEmail email=" + email + " => " + validEmail);
		return validEmail;
	}

	/**
	 * Same character filter as ValidateEmail; called with the text after "skype", so ":
	 * john.smith" becomes "john.smith".
	 */
	private String ValidateInstantMessenger(String instantMessenger) {
		if (TextUtils.isEmpty(instantMessenger)) return "";
		String validMessenger = instantMessenger.replaceAll("[^A-Za-z0-9._@\\-]", "");	
		Log.d(LOG_TAG, "ValidInstantMessenger instantMessenger:" + instantMessenger + " => " + validMessenger);
		return validMessenger;
	}
	
	/**
	 * Stricter than the messenger filter: only letters and digits remain, so "john_smith" becomes
	 * "johnsmith".
	 */
	private String ValidateSocialNetworksName(String lib) {
		if (TextUtils.isEmpty(lib)) return "";
		String validLib = lib.replaceAll("[^A-Za-z0-9]", "");	
		Log.d(LOG_TAG, "ValidSocialNetworksName instantMessenger:" + validLib + " => " + validLib);
		return validLib;
	}

	
	
	/**
	 * Empties the card fields, locationFullAddress, custom data and the custom item list.
	 * Locations, validation flags, countryDef and cstmFieldItem are kept, so the same instance can
	 * be refilled with the same settings.
	 */
	public void clear() {
		FullName        = "";
		FirstName       = "";
		LastName        = "";
		MiddleName      = "";
		ExtraName       = "";
		Attach 			= "";
		
		Work 	= "";
		Home	= "";
		Mobile 	= "";
		Fax 	= "";

		
		Company 	= "";
		Job 		= "";
		JobPosition	= "";
		JobDepartment	= "";
		
		 Address 		= ""; 
		 ZipCode = "";
		 Country = "";
		Region = "";
		City = "";
		StreetAddress = "";

		 Email 			= "";
		 Web 			= "";
		
		 Note 				= "";
		 VoiceNote 			= "";
		 ImgNote	 		= "";
		 AboutCompanyNote 	= "";
		 
		 skype = "";
		 facebook = "";
		 twitter = "";
		 linkedin = "";

		 Sourse = "";

		locationFullAddress = "";
		
		clearCustomData();
		cstmItemsList = null;
	}
	
	/**
	 * Stores the caller's list reference itself, so later changes to that list are seen here.
	 */
	public void setCstmFieldsItemsList(List<Object> cstmItemsList, int bcrFieldsFor) {
		this.cstmItemsList = cstmItemsList;
		cstmFieldItem = bcrFieldsFor;
	}
	
	
	//-------===== here is the universal single algorithm for extracting any
	//	BCR fields from text (except image representation)

	public boolean setDataFromText(String text) {
		// Returns false only for null input; any other text returns true even if nothing matched.
		// Pass one groups lines into field/value pairs, with lines that have no colon continuing
		// the current value. Pass two scans the text after a "Text:" label.
		if (text == null) return false;

		String [] sourceStr = text.split("\\r?\\n");
		// values of "field: value" pairs that setDataCheckWeb did not take are kept as web site candidates
		ArrayList<String> arrWebSites =  new ArrayList<String>();
		String txtField = "";
		String txtValue = "";
		for (String strVal : sourceStr) {
			// Blank lines from the split are skipped here, so the flush branch below is reached
			// only by lines made of whitespace alone.
			if (TextUtils.isEmpty(strVal)) continue;
			
			String srcNextLn = strVal.replaceAll("\n","").replaceAll("\r","").trim();
			
			if (TextUtils.isEmpty(srcNextLn)) {
				if (!TextUtils.isEmpty(txtField) && !TextUtils.isEmpty(txtValue) && !setDataCheckWeb(txtField, txtValue)) {
					arrWebSites.add(txtValue);
				}
				txtField = "";
				txtValue = "";							
			} else if (srcNextLn.contains(":")) {
				if (!TextUtils.isEmpty(txtField) && !TextUtils.isEmpty(txtValue) && !setDataCheckWeb(txtField, txtValue)) {
					arrWebSites.add(txtValue);
				}
				int posDelim = srcNextLn.indexOf(":");
				txtField = srcNextLn.substring(0, posDelim).trim();
				txtValue = srcNextLn.substring( posDelim + 1 , srcNextLn.length()).trim();
			} else if (!TextUtils.isEmpty(txtField)) {
				txtValue += " " + srcNextLn;
			}
		}
		// Flushes the last pair, because the loop only flushes when the next pair or a blank line
		// starts.
		if (!TextUtils.isEmpty(txtField) && !TextUtils.isEmpty(txtValue) && !setDataCheckWeb(txtField, txtValue)) {
			arrWebSites.add(txtValue);
		}
		
		// A single leftover value becomes Web without being checked for a social network.
		if (arrWebSites.size() == 1) {
			setData("Web", arrWebSites.get(0), true);
		} else {
			int saveWebsiteCountr = 0;
			for (int ii = 0; ii < arrWebSites.size(); ii++) {
				
				if (seekSocialNetwork(arrWebSites.get(ii))) {
					continue;	// social networks
				}
				saveWebsiteCountr++;
				setData("Web", arrWebSites.get(ii), true);
			}
			// If every leftover was taken as a social network, the first one is still stored as
			// Web. Example: ["facebook.com/acme", "acme.com"] skips the first and sets Web to
			// "acme.com".
			if ((saveWebsiteCountr == 0) && (arrWebSites.size() > 0)) {
				setData("Web", arrWebSites.get(0), true);
			}
		}		

		storageDataTime = new Date().getTime();


		String sourceTxtLabel =  "Text:";
		int posStartText = text.indexOf(sourceTxtLabel);      //  ++++++++++++++++ get all the text if any
		// The label must appear after index 0, so text that starts with "Text:" is not used. When
		// no label is found, Sourse keeps its earlier value.
		if (posStartText > 0) {
			Sourse = text.substring(posStartText + sourceTxtLabel.length());
			Log.d(LOG_TAG, "setDataFromText text: " + Utils.subStr(Sourse, 10, true));
		}
		
		if (!TextUtils.isEmpty(Sourse)){
			sourceStr = Sourse.split("\\r?\\n");

			for (String srcNextLn :sourceStr) {
				if ( srcNextLn == null )  continue;
				
				// Lowercasing with Locale.US makes matching against the lowercase keys independent
				// of case and of the device locale.
				srcNextLn = srcNextLn.replaceAll("\n","").replaceAll("\r","").trim().toLowerCase(Locale.US); 
				if (TextUtils.isEmpty(srcNextLn)) continue;
				boolean bInstantFound = false;
				for (String messName :instantMessengers) {
					if (srcNextLn.contains(messName) ) {
						// The handle is whatever follows the first "skype" in the line. "Skype:
						// john.smith" becomes "john.smith" after lowercasing and validation.
						int posName = srcNextLn.indexOf(messName) + messName.length();
						setData(messName, ValidateInstantMessenger(srcNextLn.substring(posName).trim()), true);
						bInstantFound = true;
						break;
					}
				}
				// A line that held a messenger handle is not also searched for social networks.
				if (bInstantFound) continue;
				seekSocialNetwork(srcNextLn);
			}
		}
				
		
		fixAbyErr();
		
		return true;
	}
	
	
	/***
	 * Set specified MeCard object to BCR
	 * @return true if at least one field was found
	 */
	private boolean setdataFromMeCard(MeCard meCard) {
		// Counts each non-empty MeCard value before storing it. A value whose setData throws still
		// counts, and the exception skips all values after it.
		int fields = 0;
		try {
			if (!TextUtils.isEmpty(meCard.getSurname())) {
				fields++;
				setData(_LastName, Utils.trimAllW(meCard.getSurname()), false);
			}
			// When a surname exists, the name holds only the first name. Otherwise the name is
			// split into first and last name.
			boolean hasSurname = fields > 0;

			if (!TextUtils.isEmpty(meCard.getName())) {
				fields++;
				String humanName = meCard.getName().trim();
				if (!hasSurname) {
					// without a surname the name holds both first and last name
					if (humanName.contains(" "))  {
						// Splits at the last space, so "Anna Maria Smith" gives first name "Anna
						// Maria" and last name "Smith". A one-word name sets nothing but is still
						// counted.
						int posEndName = humanName.lastIndexOf(" ");
						setData(_FirstName, Utils.trimAllW(humanName.substring(0, posEndName)), false);
						setData(_LastName, Utils.trimAllW(humanName.substring(posEndName + 1, humanName.length())), false);
					}
				} else {
					setData(_FirstName, Utils.trimAllW(humanName), false);
				}
			}

			if (!TextUtils.isEmpty(meCard.getAddress())) {
				fields++;
				setData(_StreetAddress, Utils.trimAllW(meCard.getAddress()), false);
			}

			if (!TextUtils.isEmpty(meCard.getEmail())) {
				fields++;
				setData(_Email, Utils.trimAllW(meCard.getEmail()), false);
			}
			if (!TextUtils.isEmpty(meCard.getOrg())) {
				fields++;
				setData(_Company, meCard.getOrg(), false);
			}
			if (!TextUtils.isEmpty(meCard.getUrl())) {
				fields++;
				setData(_Web, meCard.getUrl(), false);
			}
			if (!TextUtils.isEmpty(meCard.getNote())) {
				fields++;
				setData(_Note, meCard.getNote(), false);
			}
			
			List<String> arrPhone = meCard.getTelephones(); 
			if (arrPhone != null && arrPhone.size() > 0) {
				// Phones are assigned in order as Work, Mobile and Fax; any past the third are
				// ignored.
				String[] arrTelName = new String[] {_Work, _Mobile, _Fax};
				for (int i1 = 0; i1 < Math.min(3, arrPhone.size()); i1++ ) {
					fields++;
					setData(arrTelName[i1], arrPhone.get(i1), false);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "setdataFromMeCard E: " + e.getMessage());
		}
		return fields > 0;
		
	}
	
	private static final String CAPSULE_ADR = "address";
	private static final String CAPSULE_EMAIL = "email";
	private static final String CAPSULE_PH = "ph";
	private static final String CAPSULE_WEB = "website";
	private static final String FIELD_COMPONENT_TAG = "fieldComponent";
	private static final String FIELD_TAG = "field";
	private static final String VALUE_TAG = "value";
	private static final String TYPE_TAG = "type";
	/**
	 * 10 * 60000 ms = 600000 ms, which is ten minutes.
	 */
	private static final long LOCATION_TIME_DIFF_MILSEC = 10*60000;	
	

    

	/**
	 * Returns true if at least one field was set. Fields are written only when the source value is
	 * non-empty, so earlier values survive gaps in the card. If the MeCard parser accepts the
	 * string, the MeCard path handles it entirely and vCard parsing never runs.
	 */
	public boolean setDataFromVCard(String vcardstring) {
        
    	if(vcardstring == null)
    		return false;
    	
    	storageDataTime = new Date().getTime();
    	MeCard meCard = MeCardParser.parse(vcardstring);
	    if(meCard != null)
	    	return setdataFromMeCard(meCard);
        
        VCard vCard;
        
        Address addr = null;
        boolean haveData = false;
		try {
			// Only the first card is used. Any exception in this block returns the flag as it
			// stands and skips email, URL, company, title and address. A card with no structured
			// name gets an empty one, so its other fields are still read.
			vCard = Ezvcard.parse(vcardstring).first();
			if (vCard.getStructuredName() == null)
				vCard.setStructuredName(new StructuredName());
			
			//try to get full name
			if(!TextUtils.isEmpty(vCard.getStructuredName().getGiven()))
			{
				haveData = true;
	        	setData("FirstName", Utils.trimAllW(vCard.getStructuredName().getGiven()), false);
			}			
			
			if(!TextUtils.isEmpty(vCard.getStructuredName().getFamily()))
			{
				haveData = true;
				setData("LastName", Utils.trimAllW(vCard.getStructuredName().getFamily()), false);
			}
			
			// get middle name			
			String mname = "";
			// Additional names are joined with a leading space each, so ["A","B"] gives " A B".
			// The trimmed emptiness check keeps whitespace-only results from being stored.
			if(vCard.getStructuredName().getAdditionalNames() != null && vCard.getStructuredName().getAdditionalNames().size() >0) {
				for(String m : vCard.getStructuredName().getAdditionalNames()) {
					mname += " " + m;
				}
			}
			if(!TextUtils.isEmpty(mname.trim())) {
				haveData = true;
	        	setData("MiddleName", Utils.trimAllW(mname), false);
			}			
			
						
			//get phone
			List<Telephone> phones = vCard.getTelephoneNumbers();
			if(vCardPhoneParser(phones))
				haveData = true;
			
			
		} catch (Exception e) {
	        Log.e("CardData", "handleSendFile E: " + e.getMessage());
	        return haveData;
		}
		
		//try to get email
		try {
					
			Email email;
			List<Email> emails = vCard.getEmails();
			if(emails != null)	{		
				email = null;
				// With several emails, the first one typed WORK wins; otherwise, or with a single
				// email, the first in the list is used. An empty list makes get(0) throw, and the
				// empty catch skips email.
				if(emails.size()>1)
				{					
					
					Iterator<Email> it = emails.iterator();
					while(it.hasNext()) {
						Email temail = it.next();
					    if(temail.getTypes().contains(EmailType.WORK)) {
					    	email = temail;
					    	break;
					    }				
				    }
				}
				
				if(email == null)
					email = emails.get(0);
				
				if(!TextUtils.isEmpty( email.getValue())) {
					haveData = true;
			        setData("email", email.getValue(), false);
				}
			}
			
			
		} catch (Exception e) {			
		}

		//try to get url
		try {			
			// Only the first URL is used; an empty URL list throws into the empty catch.
			if(vCard.getUrls() != null && !TextUtils.isEmpty( vCard.getUrls().get(0).getValue()) ) {
				haveData = true;
			    setData("web", vCard.getUrls().get(0).getValue(), false);
			}
		} catch (Exception e) {
		}
		
		//Company
		try {			
			// First organization value only. A card without an organization throws here, and the
			// catch leaves Company unchanged.
			String company = vCard.getOrganization().getValues().get(0);
			if(!TextUtils.isEmpty(company)) {
				haveData = true;
                setData("Company", Utils.trimAllW(company), false);
			}
		} catch (Exception e) {					
		}
		
		//job_position
		try {			
			if(!TextUtils.isEmpty(vCard.getTitles().get(0).getValue()))
			{
				haveData = true;
                setData("JOB_POSITION", Utils.trimAllW(vCard.getTitles().get(0).getValue()), false);
			}
		} catch (Exception e) {					
		}
		
		//Address
		try
		{
			
			List<Address> addrs = vCard.getAddresses();
			if(addrs != null) {
				addr = null;

				if(addrs.size()>1)
				{	
					Iterator<Address> it = addrs.iterator();
					while(it.hasNext()) {
						Address taddr = it.next();
					    if(taddr.getTypes().contains(AddressType.WORK)) {
					    	addr = taddr;
					    	break;
					    }				
				    }
				}
				
				if(addr == null)
					addr = addrs.get(0);				

				if(!TextUtils.isEmpty(addr.getStreetAddressFull()))
				{
					haveData = true;
                    setData("StreetAddress", Utils.trimAllW(addr.getStreetAddressFull()), false);
				}

				if(!TextUtils.isEmpty(addr.getCountry()))
				{
					haveData = true;
                    setData("Country", Utils.trimAllW(addr.getCountry()), false);
				}

				if(!TextUtils.isEmpty(addr.getRegion()))
				{
					haveData = true;
                    setData("Region", Utils.trimAllW(addr.getRegion()), false);
				}

				// A PO box takes precedence over the postal code for ZipCode, and it is stored
				// without trimming.
				if(!TextUtils.isEmpty(addr.getPoBox())) {
					haveData = true;
					// PO box goes to the zip code field
                    setData("ZipCode", addr.getPoBox(), false);
				} else if(!TextUtils.isEmpty(addr.getPostalCode())) {
					haveData = true;
                    setData("ZipCode", Utils.trimAllW(addr.getPostalCode()), false);
				}
				
				if(!TextUtils.isEmpty(addr.getLocality()))
				{
					haveData = true;
                    setData("City", Utils.trimAllW(addr.getLocality()), false);
				}
	            				
			}
		}
		catch (Exception e)
		{
		}
		
		return haveData;
	}
	
	
	/**
	 * parser for phones from vCard, support different types of phones
	 * Can set up to 3 different phones
	 * 
	 * */
	private boolean vCardPhoneParser(List<Telephone> phones) {
		
		// This method removes matched entries from the list it is given and returns true whenever
		// the list is non-empty, even if no slot ends up set.
		if(phones == null)
			return false;
		if(phones.size() == 0)
			return false;
		
		// A lone number always goes to Work, whatever its type.
		if(phones.size() == 1) {
			setData("Work", phones.get(0).getText(), false);
			return true;
		}
		

		// Slots run parallel to phoneTypes and tphoneTypes: 0 fax, 1 mobile (CELL), 2 work, 3
		// home.
		String[] phoneList = {"","","",""};
		
		String [] phoneTypes = {"FAX", "MOBILE", "WORK", "HOME"};		
		TelephoneType [] tphoneTypes = {TelephoneType.FAX, TelephoneType.CELL, TelephoneType.WORK, TelephoneType.HOME};			
		
		for(int i = 0; i < phoneTypes.length; i++) {
			String phoneString = "";
			int indextoRemove = -1;
			
			// For each type, the last matching phone is remembered. For fax only, a phone also
			// typed WORK is taken at once and the scan stops. Example: [fax "2", fax+work "1"]
			// puts "1" in slot 0, and "2" stays in the list as a leftover.
			for(int feri = 0; feri < phones.size(); feri++) {
			    Telephone phone = phones.get(feri);
			    if(phone.getTypes().contains(tphoneTypes[i])) {
			    	if(i == 0 && phone.getTypes().contains(TelephoneType.WORK)) //for fax work goes first
			    	{
			    		phoneList[i] = phone.getText();
			    		phones.remove(feri);
				    	break;
			    	}
			    	else
			    	{
			            phoneString = phone.getText();			     
				    	indextoRemove = feri;
			    	}
			    }
			}
			
			// One phone at most is removed per type; other phones of that type stay in the list
			// for the fallback pass.
			if( TextUtils.isEmpty(phoneList[i]) &&  !TextUtils.isEmpty(phoneString))
			{
				phoneList[i] = phoneString;
                phones.remove(indextoRemove);
			}
		
		}

		
		// Empty fax, mobile and work slots are filled in that order, first by the home number and
		// then by leftover phones in list order. Example: home "H" plus one untyped "U" gives Fax
		// "H" and Mobile "U".
		for(int i = 0; i < 3; i++) {
			if(TextUtils.isEmpty( phoneList[i])) { //if primary type null
				if(!TextUtils.isEmpty( phoneList[3])) { //personal goes first
					phoneList[i] = phoneList[3];
					phoneList[3] = "";
				} else if(phones.size()>0) { //if unknow type goes 
					phoneList[i] = phones.get(0).getText();
					phones.remove(0);
				}			
			}
		}
		
		// finaly set phones
		for(int i = 0; i < 3; i++) {
			// Only slots 0 to 2 are written, so this method never stores a number under Home.
			if( !TextUtils.isEmpty( phoneList[i]))
			{
				setData(phoneTypes[i], phoneList[i], false);
			}
		}
		return true;
	}
    
    private boolean seekSocialNetwork(String strd) {
    	
    	for(int i = 0; i< socialNetworks.length; i++)
    	{
    		if (strd.contains(socialNetworks[i]) || strd.contains(socialNetworksShort[i]))
    		{
    			String url;
    			if (strd.contains(socialNetworks[i]))
    			{
    				int strconinit = strd.indexOf(socialNetworks[i]);
    				String str = strd.substring(strconinit);
    				url = Utils.validAndFixURL("www."+str.trim());
    				
    			}
    			else
    			{
    				int strconinit = strd.indexOf(socialNetworksShort[i]);
    				String str = strd.substring(strconinit + socialNetworksShort[i].length());
    				url = "www."+socialNetworks[i]+"/"+ValidateSocialNetworksName(str.trim());
    				
    			}
    			setData(socialNetworksShort[i], url, true);
    			return true;
    		}
    	}	
    	return false;
    }
    
    private boolean setDataCheckWeb(String field, String strd)
    {
        // A "web" field name is refused with false and nothing is stored. Any other name goes to
        // setData, and true is returned even when setData does not recognise the name.
        if(field.equalsIgnoreCase("web"))
            return false;
        else
        {        
        	setData(field, strd, true);
            return true;
        }
        
    }
    
    private void fixAbyErr(){
        
        
        if(Company.contains("_ABBYY_")) {
    		Log.i("CardData", "fixAbyErr have found _bla-bla_ , Company is: " + Company);
    		Company = "";
    		try {
    			if(!TextUtils.isEmpty(Email)) {
    				int index = Email.indexOf("@");
    				if(index >=0) {
    					Company =  Email.substring(index+1);
    					index = Company.indexOf(".");
    					if(index >= 0)
    						Company = Company.substring(0, index);
    				}
    			}
    			
    		} catch (Exception e)
    		{
    	        Log.e("CardData", "fixAbyErr E: " + e.getMessage());
    			Company = "";
    		}
    	}
    }
	
	private void readExtraFields(Element item) {
        
        // getElementsByTagName returns all descendant fieldComponent elements, not just direct
        // children. Each one goes to setData with isFirst false, and setData ignores unknown
        // types.
        NodeList list = item.getElementsByTagName("fieldComponent");
        
        for (int j = 0; j < list.getLength(); j++) {
          Element node = (Element) list.item(j);
            String fieldName = node.getAttribute("type");
            String fieldValue = Utils.getXmlValue(node, "value");
            setData(fieldName, fieldValue, false);
            Log.d("CardData", "fieldName="+fieldName+"; value="+fieldValue);
        }                    
	}
    
    
    /**
     * Parses the XML and hands each field element to setData with isFirst true, so emails go
     * through ValidateEmail and web values through Utils.validAndFixURL. A parse exception returns
     * false and leaves the timestamp unchanged. A null document skips the loop but still returns
     * true and sets the timestamp.
     */
    public boolean setDataFromXML(String parString) {
    	
    	
    	if(parString == null)
    		return false;
    	
    	// work around for BOM
    	parString = parString.replaceFirst("\ufeff", "");
    	
		try {
			
			
			Document doc = Utils.getDocument(parString);
			
			if(doc != null) {
				 // Every descendant element named "field" is matched in document order, so a later
				 // field with the same type overwrites an earlier one unless setData merges that
				 // type.
				 NodeList list = doc.getElementsByTagName("field");
              
              for (int i = 0; i < list.getLength(); i++) {
                  Element item = (Element) list.item(i);
                   
                   String fieldName = item.getAttribute("type");
                   String fieldValue = Utils.getXmlValue(item, "value");
                   
                   setData(fieldName, fieldValue, true);

                   Log.i("CardData","field name = "+fieldName+"; fieldValue = "+ fieldValue, 7);
                   
                	// Name, Job and Address fields also carry component children with the
                	// individual parts.
                	if( isNeedExtansionForType(fieldName) )
                		readExtraFields(item);
                   
              }
			}
              
          
		} catch (Exception e) {
	        Log.e("CardData", "setDataFromXML E: " + e.getMessage());
			return false;
		}
		
		// Sourse may have been set by this call's "Text" field or left over from an earlier call;
		// either way it is scanned here.
		if(!TextUtils.isEmpty(Sourse))
		{
			String pairsString [] =  Sourse.split("\\r?\\n");
				
			for(int j = 0; j < pairsString.length; j++) {		
                String strd = pairsString[j];
	            if(strd != null) {	                	
                    // Splitting only breaks on LF or CRLF, so a lone CR can remain inside a line;
                    // removing it joins the text around it.
                    strd = strd.replaceAll("\n", "");
                    strd = strd.replaceAll("\r", "");
                    // Lowercasing with Locale.US lets the lowercase lists above match regardless
                    // of the case in the source.
                    strd = strd.trim().toLowerCase(Locale.US); 
			if(TextUtils.isEmpty(strd))
				continue;
	                //detect instant messenger
                    boolean found = false;
                    // The handle is the trimmed text after the messenger name, e.g. "skype: jdoe"
                    // passes ": jdoe" to ValidateInstantMessenger.
                    for(int i = 0; i< instantMessengers.length; i++)
	                {    		
                        String str = instantMessengers[i];
                        if (strd.contains(str))
	                	{
	                		int strconinit = strd.indexOf(str);
	                		String im = ValidateInstantMessenger(strd.substring(strconinit + str.length()).trim());
	                		setData(str, im, true);
                            found = true;
	            			break;
	                	}
	                }
	                //detect social netwroks, only when no messenger was found
                    if (!found) {
                        for(int i = 0; i< socialNetworks.length; i++)
	                    {
	                		if (strd.contains(socialNetworks[i]) || strd.contains(socialNetworksShort[i]))
                            {
	                			String url;
	                			if (strd.contains(socialNetworks[i]))
	                			{
	                				int strconinit = strd.indexOf(socialNetworks[i]);
	                				String str = strd.substring(strconinit);
	                				url = Utils.validAndFixURL("www."+str.trim());	                				
	                			}
	                			else
	                			{
	                				int strconinit = strd.indexOf(socialNetworksShort[i]);
	                				String str = strd.substring(strconinit + socialNetworksShort[i].length());
	                				url = "www."+socialNetworks[i]+"/"+ValidateSocialNetworksName(str.trim());	                				
	                			}
                                setData(socialNetworksShort[i], url, true);
	                			break;
	                		}
	                    }
                    }
	            }
			}
		}
		storageDataTime = new Date().getTime();
		return true;
	}
	
    /**
     * Field types that carry extra field components.
     * 
     * */
	private boolean isNeedExtansionForType(String type)
	{
        // Case-insensitive match on the three field types whose elements have fieldComponent
        // children.
        if(type.equalsIgnoreCase("Name")
				|| type.equalsIgnoreCase("Job")
				|| type.equalsIgnoreCase("Address"))
			
			return true;			
		
		return false;
	}
	
	
	/**
	 * Central dispatcher used by every input path. Names match case-insensitively, and false is
	 * returned only for an unrecognised name. isFirst only affects Email and Web, where it turns
	 * on validation of the incoming value.
	 */
	private boolean setData(String fname, String fvalue, boolean isFirst)
	{
		Log.d("CardData", "sd "+fname + "=" + fvalue);
		
		if(fname.equalsIgnoreCase("Name")) {
            FullName = fvalue;
        } else if(fname.equalsIgnoreCase("FirstName") || fname.equalsIgnoreCase("FIRST_NAME")) 
            FirstName = fvalue;
        else if(fname.equalsIgnoreCase("LastName") || fname.equalsIgnoreCase("LAST_NAME")) 
            LastName = fvalue;
        else if(fname.equalsIgnoreCase("MiddleName") || fname.equalsIgnoreCase("MIDDLE_NAME")) 
            MiddleName = fvalue;
        else if(fname.equalsIgnoreCase("ExtraName") || fname.equalsIgnoreCase("EXTRA_NAME"))
        	ExtraName = fvalue;        
        else if(fname.equalsIgnoreCase("Attach")) { 
            Attach = fvalue;
        } else if(fname.equalsIgnoreCase("Work")) {        	
        	Work = fvalue;
        } else if(fname.equalsIgnoreCase("Home")) {        	
        	Home = fvalue;
        } else if(fname.equalsIgnoreCase("Phone")) {        	
        	// The first "Phone" fills Work; each later one overwrites Home.
        	if(TextUtils.isEmpty(Work))
        		Work = fvalue;
        	else 
        		Home = fvalue;
        } else if(fname.equalsIgnoreCase("Mobile")) {
        	// A mobile number goes to the first empty slot of Mobile, Work and Home; when all
        	// three are set, the value is dropped.
        	if(TextUtils.isEmpty(Mobile))
        		Mobile = fvalue;
        	else if(TextUtils.isEmpty(Work))        		
        		Work = fvalue;
        	else if(TextUtils.isEmpty(Home))
        		Home = fvalue;
        } else if(fname.equalsIgnoreCase("Fax")) {        	
        	// Fax fills Fax, then Home if empty; otherwise the value is dropped.
        	if(TextUtils.isEmpty(Fax))
        		Fax = fvalue;
        	else if(TextUtils.isEmpty(Home))
        		Home = fvalue;
        } else if(fname.equalsIgnoreCase("Company")) {
            Company = fvalue;
        } else if(fname.equalsIgnoreCase("Job")) {
        	
        	Job = fvalue;
        } else if(fname.equalsIgnoreCase("JobPosition") || fname.equalsIgnoreCase("JOB_POSITION")) { 
            JobPosition = fvalue;
        } else if(fname.equalsIgnoreCase("JobDepartment") || fname.equalsIgnoreCase("JOB_DEPARTMENT")) { 
            JobDepartment = fvalue;
        } else if(fname.equalsIgnoreCase("Address")) {
            Address = fvalue;
        } else if(fname.equalsIgnoreCase("ZipCode") || fname.equalsIgnoreCase("ZIP_CODE")) {
            ZipCode = fvalue;
        } else if(fname.equalsIgnoreCase("Region") || fname.equalsIgnoreCase("REGION")) {
            Region = fvalue;
        } else if(fname.equalsIgnoreCase("Country") || fname.equalsIgnoreCase("COUNTRY")) {
            Country = fvalue;
        } else if(fname.equalsIgnoreCase("City") || fname.equalsIgnoreCase("CITY")) {
            City = fvalue;
        } else if(fname.equalsIgnoreCase("StreetAddress") || fname.equalsIgnoreCase("STREET_ADDRESS")) {
            StreetAddress = fvalue;
        } else if(fname.equalsIgnoreCase("Email")) {
            
            //validate email if needed 
            if(isFirst) {
            	fvalue = ValidateEmail(fvalue);
            }
            if(TextUtils.isEmpty(Email)) {
                Email = fvalue;
            }
            else
            {
            	if (!Email.contains(fvalue)) //prevent inserting existing value
            		Email += " " + fvalue;
            }
    
            
        } else if(fname.equalsIgnoreCase("Web")) {
        	
        	if(isFirst)
        		fvalue = Utils.validAndFixURL(fvalue);
        	if(TextUtils.isEmpty(Web)) {
                Web = fvalue;
                
            }
        	else 
            {
            	// Same accumulation and substring check as Email.
            	if (!Web.contains(fvalue))
            		Web += " " + fvalue;
            }
            
        } else if(fname.equalsIgnoreCase("Note")) {
            Note = fvalue;
        } else if(fname.equalsIgnoreCase("VoiceNote")) {
            VoiceNote = fvalue;
        } else if(fname.equalsIgnoreCase("AboutCompany")) {
            AboutCompanyNote = fvalue;
        } else if(fname.equalsIgnoreCase("ImgNote")) {
            ImgNote = fvalue;
        } else if(fname.equalsIgnoreCase("Text")) {         

            // The text is only stored here; setDataFromXML scans it after its field loop.
            Sourse = fvalue;
            
        } else if(fname.equalsIgnoreCase(instantMessengers[0])) {
            skype = fvalue;
        }
        else if((fname.equalsIgnoreCase(socialNetworks[0])) || (fname.equalsIgnoreCase(socialNetworksShort[0])))
        	facebook = fvalue;
        else if((fname.equalsIgnoreCase(socialNetworks[1])) || (fname.equalsIgnoreCase(socialNetworksShort[1])))
        	twitter = fvalue;
        else if((fname.equalsIgnoreCase(socialNetworks[2])) || (fname.equalsIgnoreCase(socialNetworksShort[2])))
        	linkedin = fvalue;
        else{
        	//unknown field name
        	return false;
        }


        return true;
    }


    /**
     * Custom fields support.
     * */
    public void clearCustomData() {
        // Empties the custom pairs only; the standard fields are untouched.
        customDataArray.clear();
    }
    
    /**
     * Always appends and returns true, even when a pair with the same name already exists.
     */
    public boolean setCustomData(String fname, String fvalue) {
        
        NameValuePair pair = new NameValuePair(fname, fvalue);
        customDataArray.add(pair);
        
        return true;
    }
    
    /**
     * Exact, case-sensitive name match. Returns the earliest matching value, or "" when there is
     * none.
     */
    public String getCustomData(String fname) {
        String st1;
        String st2;
        
        for(NameValuePair cd : customDataArray) {
            st1 = cd.getName();
            if(st1.equals(fname)) {
                st2 = cd.getValue();
                return st2;                
            }
        }
        return "";
    }
    /**
     * Pairs with empty values are skipped. A later pair with the same name replaces the earlier
     * one in the JSON, and a failing put is logged and the loop continues.
     */
    private void addCustomFieldsToJson(JSONObject json) {
        String st1;
        String st2;
        
        for(NameValuePair cd : customDataArray) {
            st2 = cd.getValue();
            
            if(!TextUtils.isEmpty(st2)) {
                st1 = cd.getName();
                try {
                    json.put(st1, st2);
                } catch (Exception e) {
                    Log.e("CardData", "addCustomFieldsToJson E: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Trimming after each part keeps empty parts from leaving double spaces. Example: First "Ann",
     * Middle "", Last "Lee", Extra "" gives "Ann Lee". The FullName field is not used here.
     */
    private String getFullName(){
        
        String fname = "";
        fname += FirstName + " ";
        fname += MiddleName;
        fname = fname.trim() + " ";
        fname += LastName;
        fname = fname.trim() + " ";
        fname += ExtraName;
        fname = fname.trim().trim();
        
        return fname;
    }
    
    /**
     * Joins street, city, region, zip and country in that order, trimming between steps. Example:
     * street "1 Main St", city "", region "CA", zip "", country "US" gives "1 Main St CA US".
     */
    private String getFullAddress(){
        
        String faddress = "";
        faddress += StreetAddress + " ";
        faddress += City;
        faddress = faddress.trim() + " ";
        faddress += Region;
        faddress = faddress.trim() + " ";
        faddress += ZipCode;
        faddress = faddress.trim() + " ";
        faddress += Country;
        faddress = faddress.trim().trim();
        
        return faddress;
    }
	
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

    /**
     * Returns the single fix to use, or null when neither is set. With both present and taken
     * within ten minutes of each other, the smaller accuracy radius wins; otherwise the newer one
     * wins. Example: GPS at 1,000,000 ms with accuracy 20 and network at 1,300,000 ms with
     * accuracy 50 differ by 300,000 ms, within 600,000, so GPS is returned. With a gap of 900,000
     * ms accuracy is ignored and the later timestamp decides.
     */
    private Location getLocation() {
        Location retVal = null;

        if ((null == locationGPS) && (null == locationNetwork))
            retVal = null;
        else if ((null != locationGPS) && (null != locationNetwork)) {
            //  time interval in milliseconds
            long timeInterval = 10 * 60 * 1000;

            long timeDiff = locationGPS.getTime() - locationNetwork.getTime();

            // Absolute value of the difference, so it doesn't matter which fix is older.
            if ((timeDiff >= 0 ? timeDiff : -1 * timeDiff) <= timeInterval) {
                // Equal accuracy falls to the network fix.
                if (locationGPS.getAccuracy() < locationNetwork.getAccuracy())
                    retVal = locationGPS;
                else
                    retVal = locationNetwork;
            } else {
                // Equal timestamps also fall to the network fix.
                if (locationGPS.getTime() > locationNetwork.getTime())
                    retVal = locationGPS;
                else
                    retVal = locationNetwork;
            }
        } else if (null == locationGPS)
            retVal = locationNetwork;
        else
            retVal = locationGPS;

        return retVal;
    }

    /**
     * Coordinate as text through string concatenation, or null, not an empty string, when no fix
     * exists.
     */
    private String getLatitude() {
        Location loc = getLocation();

        return (null != loc) ? "" + loc.getLatitude() : null;
    }

    /**
     * Same as getLatitude for longitude, with the same null result when neither fix is set.
     */
    private String getLongitude() {
        Location loc = getLocation();

        return (null != loc) ? "" + loc.getLongitude() : null;
    }

    /**
     * Stores the place parts and rebuilds locationStr right away; any of them may be null, which
     * UpdateAddress strips from the joined text.
     */
    public void setAddress(Context context, String city, String region, String country) {
        locationRegion = region;
        locationCity = city;
        locationCountry = country;
        UpdateAddress(context);
    }

    /**
     * Rebuilds locationStr from the best known address plus the map link. Without a full address
     * it joins city, region and country with spaces and removes the literal text null left by null
     * parts: city Paris, region null and country France give Paris null France, then Paris  France
     * with the double space kept. When both the address and the link are empty, locationStr is
     * left untouched rather than cleared.
     */
    private void UpdateAddress(Context context) {
        String addrString = "";
        String comma = "";

        // prefer the full address; otherwise build it from city, region and country
        if(TextUtils.isEmpty(locationFullAddress))
            addrString = (locationCity + " " + locationRegion + " " + locationCountry).trim().replace("null","").trim();
        else
            addrString = locationFullAddress;

        // A separator is needed only when both parts are present; either one alone is used without
        // it.
        comma = !TextUtils.isEmpty(addrString) && !TextUtils.isEmpty(locationUrlStr) ? ", " : "";

        if (!TextUtils.isEmpty(addrString) || !TextUtils.isEmpty(locationUrlStr)) {
            // Trimming drops the padding spaces around the map link before the text fills the
            // resource label's format.
            locationStr = String.format(context.getResources().getString(R.string.contact_location_label), (addrString + comma + locationUrlStr.trim()).trim());
            Log.d("CardData", "UpdateAddress: " + locationStr);
        }
    }

    /**
     * Reads the stored flag, true when never set; the country-detection flag read by
     * isSaveLocation defaults to false instead.
     */
    public boolean isValidatePhoneNumber(Context context) {
        return PreferenceUtils.getBooleanFlag(
                context,
                context.getString(R.string.prefs_validate_phone_number_key),
                true);
    }

    private boolean isAddCountryCodeToPhoneNumber(Context context) {
        return PreferenceUtils.getBooleanFlag(
                context,
                context.getString(R.string.prefs_add_country_code_to_phone_number_key),
                true);
    }

    public boolean isValideteWebSite(Context context) {
        return PreferenceUtils.getBooleanFlag(
                context,
                context.getString(R.string.prefs_validate_web_site_key),
                true);
    }

    /**
     * Runs the lookup off the UI thread and writes the result into the shared location fields from
     * onPostExecute, which runs on the UI thread.
     */
    private class GetAddressTask extends AsyncTask<Void, Void, String> {
        String url, res;
        Context context;

        public GetAddressTask(String url, Context context) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background work begins, so a call to updateLocationValue meanwhile
            // falls through to UpdateAddress instead of starting another request.
            isSeekLocationFullAddress = true;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Also kept in res; whatever Utils.httpAddressLocation returns, including null, goes
            // straight to onPostExecute.
            return res = Utils.httpAddressLocation(url);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared whether or not the lookup produced anything, so an empty result doesn't
            // block later lookups.
            isSeekLocationFullAddress = false;

            // Null or empty results leave any previous full address in place; only a non-empty
            // result replaces it and refreshes locationStr.
            if(!TextUtils.isEmpty(result)) {
                locationFullAddress = result;
                UpdateAddress(context);
            }

            Log.d("CardData", "GetAddressTask res: " + result);
        }
    }

    /**
     * Starts the task and returns at once; locationStr changes later, when the result arrives.
     */
    public void startFullAddressLocation(String url, Context context) {
        Log.d("CardData", "getFullAddressLocation");

        // An AsyncTask instance can run only once, so a new one is made for each request.
        new GetAddressTask(url,context).execute();
    }

    /**
     * Reads the country-detection preference, false when unset. When it is off, it also empties
     * locationUrlStr, so the next UpdateAddress leaves the map link out.
     */
    private boolean isSaveLocation(Context context) {
        boolean res =  PreferenceUtils.getBooleanFlag(
                context,
                context.getString(R.string.prefs_detect_country_key),
                false);

        if(!res && !TextUtils.isEmpty(locationUrlStr))
            locationUrlStr = "";

        return res;
    }

    /**
     * Recomputes the location note from the current fix. When a fix exists, saving is on and no
     * lookup is pending, it sets the map link and starts the background lookup, returning before
     * locationStr is rebuilt; otherwise it rebuilds locationStr at once from whatever address is
     * known.
     */
    private void updateLocationValue(Context context) {
        // Cleared first so an old note doesn't survive if no new text can be built.
        locationStr = "";

        Location loc = getLocation();

        // Short-circuit order matters: isSaveLocation, with its effect on locationUrlStr, runs
        // only when a fix exists.
        if ((null != loc) && (isSaveLocation(context)) && !isSeekLocationFullAddress) {
            try {
                // The spaces around the link are trimmed later in UpdateAddress.
                locationUrlStr = " " + "http://maps.google.com/maps?q=" + loc.getLatitude() + "," + loc.getLongitude() + " ";

                // %f formats with the default locale and six decimals, so a comma separator is
                // swapped for a dot: a latitude written as 50,450100 becomes 50.450100. The
                // request language follows the device locale.
                String urlStr = String.format("http://maps.googleapis.com/maps/api/geocode/json?address=%s,%s&sensor=false&language=%s",
                        String.format("%f", loc.getLatitude()).replace(',', '.'),
                        String.format("%f", loc.getLongitude()).replace(',', '.'),
                        Locale.getDefault().getLanguage());

                Log.d("CardData", "updateLocationValue locationUrlStr: " + locationUrlStr);
                startFullAddressLocation(urlStr,context);
                // Returns without calling UpdateAddress; onPostExecute does that once a non-empty
                // result comes back.
                return;
            } catch (Exception e) {
                // Any failure while building the request falls through to the synchronous rebuild
                // below.
                Log.e("CardData", "updateLocationValue GeoCoder E: " + e.getMessage());
            }
        }


        UpdateAddress(context);
    }

    /**
     * Writes the card as a new raw contact under the given account in one ContentResolver batch.
     * Operation 0 inserts the raw contact, and every later row takes its id through a back
     * reference to index 0, so that insert must stay first in the list. Rows are added only for
     * non-empty values, except the time-stamp note, which is always written.
     */
    public void saveContact(Context context, String account_type, String account_name) {
        // The group title comes from preferences, with a fixed default when none is stored.
        String groupTitle = PreferenceUtils.getStringValue(context,
                context.getString(R.string.prefs_contact_group_key),
                "Business Card Reader Contacts");
        String groupId = getGroupId(groupTitle, context);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        Log.d("CardData", "saveContact groupId: " + groupId);

        // A missing group is created and looked up again; if that also yields nothing, groupId
        // stays empty and the membership row is skipped.
        if (TextUtils.isEmpty(groupId)) {
            groupId = createGroup(groupTitle, context);
        }

        Log.d("CardData", "saveContact rawContactInsertIndex: " + ops.size());

        // Aggregation is disabled so the provider keeps this raw contact separate rather than
        // joining it to an existing contact.
        ops.add(
                ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_TYPE, account_type)
                        .withValue(RawContacts.ACCOUNT_NAME, account_name)
                        .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
                        .build());

        // Local copies let the custom-item mapping override values for this save without changing
        // the stored fields.
        String _FirstName = FirstName,
                _LastName = LastName,
                _MiddleName = MiddleName,
                _Company = Company,
                _JobPosition = JobPosition,
                _JobDepartment = JobDepartment,
                _Work = Work,
                _Mobile = Mobile,
                _Home = Home,
                _Fax = Fax,
                _Email = Email,
                _StreetAddress = StreetAddress,
                _City = City,
                _Country = Country,
                _ZipCode = ZipCode,
                _Region = Region,
                _Web = Web;

        if (null != cstmItemsList) {
            // The result is read as plain keys holding values, each paired with a key of the same
            // name plus a suffix whose array's first object names the target field.
            JSONObject json = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ";");
            // A null mapping ends the save before anything is written, although the group may
            // already have been created above.
            if (null == json) {
                Log.d("CardData", "saveContact Err nothing to save");
                return;
            }

            Iterator<String> iter = json.keys();
            while(iter.hasNext()) {
                String key = iter.next();
                // Keys carrying the suffix are the field descriptors, not values, so they are
                // skipped here.
                if (key.contains(CST_SERVICE_ARR_SUFFIX))
                    continue;
                String keyWithService = key + CST_SERVICE_ARR_SUFFIX;
                String val = json.optString(key, "");
                // Each !#! marker becomes a single space; the pattern has no regex metacharacters,
                // so replaceAll matches it literally.
                if(val.contains("!#!"))
                    val = val.replaceAll("!#!"," ");
                JSONArray tmpArr = json.optJSONArray(keyWithService);
                // Only the first descriptor is read; a missing array, missing object or empty
                // field name leaves the value unused.
                JSONObject obj = null == tmpArr ? null : tmpArr.optJSONObject(0);
                if(null != obj) {
                    String field = obj.optString("field", "");
                    // Field names match exactly and case-sensitively, and unknown names are
                    // ignored. If two keys name the same field, the one iterated last wins.
                    if(!TextUtils.isEmpty(field))
                        switch (field) {
                            case "FirstName":
                                _FirstName = val;
                                break;
                            case "LastName":
                                _LastName = val;
                                break;
                            case "MiddleName":
                                _MiddleName = val;
                                break;
                            case "Work":
                                _Work = val;
                                break;
                            case "Mobile":
                                _Mobile = val;
                                break;
                            case "Home":
                                _Home = val;
                                break;
                            case "Fax":
                                _Fax = val;
                                break;
                            case "Email":
                                _Email = val;
                                break;
                            case "Company":
                                _Company = val;
                                break;
                            case "JobPosition":
                                _JobPosition = val;
                                break;
                            case "JobDepartment":
                                _JobDepartment = val;
                                break;
                            case "Web":
                                _Web = val;
                                break;
                            case "StreetAddress":
                                _StreetAddress = val;
                                break;
                            case "City":
                                _City = val;
                                break;
                            case "Region":
                                _Region = val;
                                break;
                            case "Country":
                                _Country = val;
                                break;
                            case "ZipCode":
                                _ZipCode = val;
                                break;
                        }
                }
            }
        }

        // One name row carries all three parts; empty parts are stored as empty strings next to
        // the non-empty ones.
        if (!TextUtils.isEmpty(_FirstName) || !TextUtils.isEmpty(_LastName) || !TextUtils.isEmpty(_MiddleName)) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, _FirstName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, _LastName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, _MiddleName)
                    .build());
        }

        // Position goes into the job-description column and department into its own column, typed
        // as work.
        if (!TextUtils.isEmpty(_Company) || !TextUtils.isEmpty(_JobPosition) || !TextUtils.isEmpty(_JobDepartment)) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, _Company)
                    .withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, _JobPosition) //job position
                    .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, _JobDepartment) //department
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }

        // ph numbers
        if (!TextUtils.isEmpty(_Work))
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, _Work)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                    .build());

        // Each number type gets its own phone row, so a card with work, mobile, home and fax
        // numbers yields four rows; the fax is typed as work fax.
        if (!TextUtils.isEmpty(_Mobile))
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, _Mobile)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());

        if (!TextUtils.isEmpty(_Home))
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, _Home)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                    .build());

        if (!TextUtils.isEmpty(_Fax))
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, _Fax)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
                    .build());

        // email
        if (!TextUtils.isEmpty(_Email))
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, _Email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                    .build());

        // address
        if (!TextUtils.isEmpty(_StreetAddress) || !TextUtils.isEmpty(_City) || !TextUtils.isEmpty(_Country) || !TextUtils.isEmpty(_ZipCode) || !TextUtils.isEmpty(_Region))
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)

                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, _StreetAddress)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, _Country)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, _City)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, _ZipCode)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, _Region)

                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                    .build());

        //website
        if (!TextUtils.isEmpty(_Web))
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, _Web)
                    .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
                    .build());

        //time stamp

        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, timeStamp)
                .build());

        //location
        if(!TextUtils.isEmpty(locationStr))
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, locationStr)
                .build());

        // Membership points at the group by row id and at the raw contact through index 0, like
        // every other row.
        if (!TextUtils.isEmpty(groupId))
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(GroupMembership.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                    .withValue(GroupMembership.GROUP_ROW_ID, groupId)
                    .build());

        // Exceptions are caught and logged only, so the method returns normally whether or not the
        // contact was written.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e("CardData", "addContact E1: " + e.getMessage());
        }
    }

    /**
     * Scans groups that are not deleted and are visible, returning the id of the first whose title
     * equals groupTitle exactly, or null when none matches. The comparison is case-sensitive, so a
     * group differing only in case is not found and a new one gets created.
     */
    private String getGroupId(String groupTitle, Context context) {
        String retVal = null;

        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Groups.CONTENT_URI, null,
                ContactsContract.Groups.DELETED + "=? and " + ContactsContract.Groups.GROUP_VISIBLE + "=?",
                new String[]{"0", "1"}, null);

        // Positions on the first row; the loop advances once per non-matching row, reading at most
        // getCount rows.
        cursor.moveToFirst();

        int count = cursor.getCount();                    // number of groups

        for (int i = 0; i < count; i++) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID));

            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));

            if (name.equals(groupTitle)) {
                retVal = id;
                break;
            }

            cursor.moveToNext();
        }

        // Reached on both the match and the no-match path, since break only leaves the loop.
        cursor.close();

        return retVal;
    }

    /**
     * Inserts a visible group with the given title, also used as its account name and type, then
     * finds its id by title through getGroupId.
     */
    private String createGroup(String groupTitle, Context context) {
        String retVal = null;

        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        opList.add(
                ContentProviderOperation.newInsert(
                        ContactsContract.Groups.CONTENT_URI)
                        .withValue(ContactsContract.Groups.TITLE, groupTitle)
                        .withValue(ContactsContract.Groups.GROUP_VISIBLE, true)
                        .withValue(ContactsContract.Groups.ACCOUNT_NAME, groupTitle)
                        .withValue(ContactsContract.Groups.ACCOUNT_TYPE, groupTitle)
                        .build());

        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, opList);
        } catch (Exception e) {
            Log.e("CardData", "createGroup E: " + e.toString());
        }

        // Looked up again rather than read from the batch result, so a failed insert yields null
        // here, or the id of a matching group if one already exists.
        retVal = getGroupId(groupTitle, context);

        Log.d("CardData", "createGroup groupId: " + retVal);

        return retVal;
    }

    /**
     * Nothing is recomputed here; the new fixes are used the next time getLocation runs.
     */
    public void setLocation(Location locationGPS, Location locationNetwork) {
        this.locationGPS = locationGPS;
        this.locationNetwork = locationNetwork;
    }

    /**
     * Uploads the card to the CRM chosen in settings and returns whether it went through. The type
     * string is matched exactly; personal counts as success with nothing sent, three types share
     * one sender, and any unknown type returns false.
     */
    public boolean sendToCrm(Context context) {
        NEED_SEND_ERROR = true;

        switch (Crm.getTypeOfCrm(context)) {
            case "personal":
                // nothing to send
                return true;
            case "salesforcecrm":
                return sendToSalesForceCrmDirectly(context);
            case "sugarcrm":
            case "suitecrm":
            case "fibrecrm":
                return sendToSuitecrmCrmDirectly(context);
            case "zohocrm":
                return sendToZohoCrmDirectly(context);
            case "basecrm":
                return sendToBaseCrmDirectly(context);
            case "vtigercrm":
                return sendToVtigerCrmDirectly(context);
            case "infusioncrm":
                return sendToInfusionsoftCrmDirectly(context);
            case "pipedrivecrm":
                return sendToPipedriveCrmDirectly(context);
            case "insightlycrm":
                return sendToInsightlyCrmDirectly(context);
            case "salesforceiqcrm":
                return sendToSalesforceIQCrmDirectly(context);
            case "actcrm":
                return sendToActCrmDirectly(context);
            case "salesflarecrm":
                return sendToSalesflareCrmDirectly(context);
            case "closeiocrm":
                return sendToCloseioCrmDirectly(context);
            case "bitrix24":
                return sendToBitrix24Directly(context);
            case "onepagecrm":
                return sendToOnePageCrmDirectly(context);
            case "actpremcrm":
                return sendToActPremCrmDirectly(context);
            case "hubspotcrm":
                return sendToHubspotCrmDirectly(context);
            case "prosperworkscrm":
                return sendToProsperworksDirectly(context);
            case "nimblecrm":
                return sendToNimbleDirectly(context);
            case "solvecrm":
                return sendToSolveCrmDirectly(context);
            case "freshsalescrm":
                return sendToFreshsalesDirectly(context);
            case "pipelinedealscrm":
                return sendToPipelineDealsCrmDirectly(context);
            case "workbookscrm":
                return sendToWorkbooksDirectly(context);
            case "bpmonline":
                return sendToBpmOnlineCrmDirectly(context);
            case "zurmocrm":
                return sendToZurmoDirectly(context);
            case "apptivocrm":
                return sendToApptivoCrmDirectly(context);
            case "amocrm":
                return sendToAmoCrmDirectly(context);
            case "orocrm":
                return sendToOroCrmDirectly(context);
            case "capsulecrm":
                return sendToCapsuleCrmDirectly(context);
            case "msdynamicscrm":
                return sendToMsDynamicsCrmDirectly(context);
            case "googlesheet":
                return sendToGoogleSheetDirectly(context);
            case "megaplancrm":
                return sendToMegaplanCrmDirectly(context);
            case "highrisecrm":
                return sendToHighriseCrmDirectly(context);
        }

        return false;
    }

    /**
     * Only the type string vtigercrm, compared here ignoring case unlike the switch in sendToCrm,
     * fetches custom fields; every other type returns false.
     */
    public boolean getCustomFieldsFromCrm(Context context) {
        if (Crm.getTypeOfCrm(context).equalsIgnoreCase("vtigercrm")) {
            return getVtigerCustomFieldsFromCrm(context);
        }

        return false;
    }
   
    /**
     * Each Directly wrapper follows one pattern: read the needed settings from Crm, call the
     * sender, record the outcome with saveResSendToCrm and return it. If anything throws,
     * including reading the settings, the error is logged and false is returned without calling
     * saveResSendToCrm.
     */
    private boolean sendToVtigerCrmDirectly(Context context) {
        try {
            boolean isSent = sendToVtigerCrm(context,
                    Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context),
                    Crm.getCrmUrl(context)
            );

            saveResSendToCrm(context, isSent);

            return isSent;
        } catch (Exception e) {
            Log.e("CardData", "sendToVtigerCrmDirectly E: " + e.getMessage());
        }

        return false;
    }

    /**
     * No stored settings are read here; the sender gets only the context.
     */
    private boolean sendToZohoCrmDirectly(Context context) {
        try {
            boolean isSent = sendToZohoCrm(context);

            saveResSendToCrm(context, isSent);

            return isSent;
        } catch (Exception e) {
            Log.e("CardData", "sendToZohoCrmDirectly E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Passes only the stored password to the sender.
     */
    private boolean sendToInsightlyCrmDirectly(Context context) {
        try {
            boolean isSent = sendToInsightlyCrm(context,
                    Crm.getCrmPassword(context)

            );

            saveResSendToCrm(context, isSent);

            return isSent;
        } catch (Exception e) {
            Log.e("CardData", "sendToInsightlyCrmDirectly E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Same shape as sendToInsightlyCrmDirectly: only the stored password is passed.
     */
    private boolean sendToActCrmDirectly(Context context) {
        try {
            boolean isSent = sendToActCrm(context,
                    Crm.getCrmPassword(context));

            saveResSendToCrm(context, isSent);
            return isSent;
        } catch (Exception e) {
            Log.e("CardData", "sendToActCrmDirectly E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Passes the stored user name and password, without a URL.
     */
    private boolean sendToOnePageCrmDirectly(Context context) {
        try {
            boolean isSent = sendToOnePageCrm(context,
                    Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context));

            saveResSendToCrm(context, isSent);
            return isSent;
        } catch (Exception e) {
            Log.e("CardData", "sendToOnePageCrmDirectly E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Needs the most settings of these wrappers: user name, password, URL and security key.
     */
    private boolean sendToActPremCrmDirectly(Context context) {
        try {
            boolean isSent = sendToActPremCrm(context,
                    Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context),
                    Crm.getCrmUrl(context),
                    Crm.getCrmSecurityKey(context));

            saveResSendToCrm(context, isSent);
            return isSent;
        } catch (Exception e) {
            Log.e("CardData", "sendToActPremCrmDirectly E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Like sendToZohoCrmDirectly, passes the context alone.
     */
    private boolean sendToSalesflareCrmDirectly(Context context) {
        try {
            boolean isSent = sendToSalesflareCrm(context);
            saveResSendToCrm(context, isSent);
            return isSent;
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesflareCrmDirectly E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Passes only the stored password, as sendToInsightlyCrmDirectly and sendToActCrmDirectly do.
     */
    private boolean sendToCloseioCrmDirectly(Context context) {
        try {
            boolean isSent = sendToCloseioCrm(context,
                    Crm.getCrmPassword(context));

            saveResSendToCrm(context, isSent);
            return isSent;
        } catch (Exception e) {
            Log.e("CardData", "sendToCloseioCrmDirectly E: " + e.getMessage());
        }

        return false;
    }

    private boolean sendToWorkbooksDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToWorkbooks(appContext, true);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToWorkbooksDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToGoogleSheetDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToGoogleSheet(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToGoogleSheetDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToMsDynamicsCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToMsDynamicsCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToMsDynamicsCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToNimbleDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToNimbleCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToNimbleDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToProsperworksDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToProsperworksCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToProsperworksDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToZurmoDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToZurmoCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToZurmoDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToAmoCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToAmoCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext), Crm.getCrmUrl(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToSalesforceIQCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToSalesforceIQCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceIQCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToApptivoCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToApptivoCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToApptivoCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToOroCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToOroCrm(appContext, Crm.getCrmUrl(appContext), Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    public boolean sendToSolveCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToSolveCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToSolveCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToPipedriveCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToPipedriveCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToPipedriveCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToPipelineDealsCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToPipelineDealsCrm(appContext, Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrmDirectly E: " + e.getMessage());
        }
        return false;
    }


    private boolean sendToHubspotCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToHubspotCrm(appContext, true);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToHubspotCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToHighriseCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToHighriseCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext),  Crm.getCrmUrl(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToHighriseCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToFreshsalesDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToFreshsalesCrm(appContext);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToFreshsalesCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToBaseCrmDirectly(Context appContext){
        try {
            boolean bIsSave = sendToBaseCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToBaseCrmDirectly E: " + e.getMessage());
        }
        return false;
    }


    private boolean sendToSuitecrmCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToSuiteCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext),  Crm.getCrmUrl(appContext), Crm.getCrmSecurityKey(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToSuitecrmCrmDirectly E: " + e.getMessage());
        }
        return false;
    }


    private boolean sendToSalesForceCrmDirectly(Context appContext){
        try {
            arrExcludeSalesForceFld = null;
            boolean bIsSave = sendToSalesForceCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext),  Crm.getCrmSecurityKey(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToMegaplanCrmDirectly(Context appContext){
        try {
            return sendToMegaplanCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext),  Crm.getCrmUrl(appContext));
        } catch (Exception e) {
            Log.e("CardData", "sendToMegaplanCrmDirectly E: " + e.getMessage());
        }
        return false;
    }


    private boolean sendToBpmOnlineCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToBpmOnlineCrm(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext),  Crm.getCrmUrl(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToBpmOnlineCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToBitrix24Directly(Context appContext){
        try {
            boolean bIsSave = sendToBitrix24(appContext, Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext));
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToBitrix24Directly E: " + e.getMessage());
        }
        return false;
    }


    private boolean sendToCapsuleCrmDirectly(Context appContext) {
        try {
            boolean bIsSave = sendToCapsuleCrm(appContext, true);
            saveResSendToCrm(appContext, bIsSave);
            return bIsSave;
        } catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean getVtigerCustomFieldsFromCrm(Context appContext){
        String url = Crm.getCrmUrl(appContext);
        String sVtigerCrmElementType = "Leads";
        String sVtigerCrmApiUrl = Crm.getVtigerCrmApiUrl(url);

        String resp;
        String sesId;
        try {
            sesId = Crm.vtigerCrmLogin(Crm.getCrmUserName(appContext), Crm.getCrmPassword(appContext), url, true);
            if(TextUtils.isEmpty(sesId)) return false;
            Log.d("CardData", "LoadVtigerCustomFields sesId: " + sesId);

            resp = Utils.httpGet(sVtigerCrmApiUrl +
                    "?operation=describe&elementType=" + sVtigerCrmElementType + "&sessionName=" + URLEncoder.encode(sesId, "UTF-8"), true);
            Log.d("CardData", "LoadVtigerCustomFields resp: " + resp);

            JSONObject jsonResp = new JSONObject(resp);
            if (jsonResp.getBoolean("success")) {
                Utils.deleteFile(appContext.getFilesDir().toString() + "/fields.xml");

                JSONArray jaFields = jsonResp.getJSONObject("result").getJSONArray("fields");
                if (jaFields.length() > 0) {
                    boolean bRet = saveCustomFieldsInfo(appContext, jaFields);
                    if(!bRet){
                        Log.e("CardData", "LoadVtigerCustomFields Error save into file");
                    }
                } else {
                    Log.d("CardData", "LoadVtigerCustomFields fieldsArray.length=0");
                }
            } else {
                JSONObject jsonError = jsonResp.getJSONObject("error");
                String sErrMsg = jsonError.optString("message");
                String sErrCode = jsonError.optString("code");
                ErrorLog.set(0, sErrCode, sErrMsg, false, ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            Log.e("CardData", "LoadVtigerCustomFields E: " + e.getMessage());
            return false;
        }
        return true;
    }

    private boolean saveCustomFieldsInfo(Context appContext, JSONArray jaFields){
        try {
            JSONArray ja = new JSONArray();
            for(int i = 0; i < jaFields.length(); i++){
                JSONObject jsonField = jaFields.getJSONObject(i);
                String sFldName = jsonField.getString("name");
                String sFldLabel = jsonField.getString("label");
                boolean bIsMandatory = jsonField.getBoolean("mandatory");
                String sDefVal = jsonField.getString("default");
                String sFldType = jsonField.getJSONObject("type").getString("name");

                if(sFldName.indexOf("cf_") == 0){                                               //filter custom fields
                    JSONObject crmField = new JSONObject();
                    crmField.put("name", sFldName);
                    crmField.put("label", sFldLabel);
                    crmField.put("mandatory", bIsMandatory);
                    crmField.put("default", sDefVal);
                    crmField.put("type", sFldType);
                    ja.put(crmField);
                }
            }
            Log.d("CardData", "StoageVtigerCustomFields ja: " + ja);

            if(ja.length() > 0){
                JSONObject j = new JSONObject();
                j.put("fields", ja);

                try {
                    FileOutputStream fos = new FileOutputStream(appContext.getFilesDir().toString() + "/fields.xml");
                    try {
                        fos.write(j.toString().getBytes());
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    Log.e("CardData", "StoageVtigerCustomFields IOE: " + e.getMessage());
                    return false;
                } catch (Exception e) {
                    Log.e("CardData", "StoageVtigerCustomFields E: " + e.getMessage());
                    return false;
                }

                return true;
            }
        } catch (JSONException ex) {
            Log.e("CardData", "StoageCustomFields E2: " + ex.getMessage());
        }

        return false;
    }


    private boolean sendToVtigerCrm(Context appContext, String sUsrName, String sPswd, String sURL) throws Exception {
        boolean bRet = false;
        String sErrMsg;
        String sErrCode;

        if(bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length){
            Log.e("CardData", "sendToVtigerCrm bcr.length != crm.length");
            return false;
        }

        // login answer holds the session id and the user id separated by whitespace
        String sLogin = Crm.vtigerCrmLogin(sUsrName, sPswd, sURL, false);
        String sesId = sLogin.replaceAll("\\s\\S+", "");
        String userId = sLogin.replaceAll("\\S+\\s", "");
        Log.d("CardData", String.format("sessionId: %s; UserId: %s", sesId, userId));

        if(TextUtils.isEmpty(sesId)) return false;

        String sVtigerCrmApiUrl = Crm.getVtigerCrmApiUrl(sURL);

        boolean bIsLead = Crm.isLeadNeedSave(appContext);
        String sVtigerCrmElementType = (bIsLead ? "Leads" : "Contacts");
        JSONObject jsonContact = new JSONObject();
        String sMiddleName = "";
        for (int i = 0; i <  bcrFieldsForVtigerCrm.length; i++) {
            Log.d("CardData", String.format("fld %s", bcrFieldsForVtigerCrm[i]), 5);
            String sVal = getField(bcrFieldsForVtigerCrm[i], 0);
            if(bcrFieldsForVtigerCrm[i].equalsIgnoreCase("MiddleName")){
                sMiddleName = sVal;
            }else {
                if (!((bIsLead && (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobPosition") ||
                        bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobDepartment"))) ||
                        (!bIsLead && bcrFieldsForVtigerCrm[i].equalsIgnoreCase("Company")))) {
                    if (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("FirstName")) {
                        sVal = TextUtils.isEmpty(sMiddleName) ? sVal : String.format("%s %s", sVal, sMiddleName).trim();
                    }

                    if(!TextUtils.isEmpty(sVal))  jsonContact.put(crmFieldsForVtigerCrm[i], sVal);
                }
            }
        }

        addCustomFieldsToJson(jsonContact);

        String sLastName = getField("LastName", 0);
        if(TextUtils.isEmpty(sLastName)) jsonContact.put("lastname", " ");           //Vtiger Crm not allowed empty LastName field

        jsonContact.put("leadstatus", "Attempted to Contact");
        jsonContact.put("leadsource", "Other");
        jsonContact.put("assigned_user_id", userId);
        jsonContact.put("contacttype", "Lead");
        String sContact = jsonContact.toString();

        Log.d("CardData", "sendToVtigerCrm jsonData: " + sContact);
        Log.d("CardData", "sendToVtigerCrm url: " + sVtigerCrmApiUrl);

        RestClient client = new RestClient(sVtigerCrmApiUrl);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("operation", "create");
        client.addParam("sessionName", sesId);
        client.addParam("element", sContact);
        client.addParam("elementType", sVtigerCrmElementType);
        if((!sURL.toLowerCase().contains(".vtiger.com")) && sURL.toLowerCase().contains("https://")){
            Log.d("CardData", "sendToVtigerCrm allow SelfSignedCertificat");
            client.setUsedSelfSignedCertificat(true);
        }

        try {
            client.execute(RestClient.POST_METHOD);
        } catch (Exception e) {
            Log.e("CardData", "sendToVtigerCrm E: " + e.getMessage());
            return false;
        }
        String sResp = client.getResponse();
        if(sResp != null) {
            sResp = sResp.replaceFirst("\ufeff", "");
            Log.d("CardData", "sendToVtigerCrm resp: " + sResp);
            JSONObject jsonResp = new JSONObject(sResp);

            bRet = jsonResp.getBoolean("success");

            if(bRet){
                sErrMsg = "";
                sErrCode = "";
            }else{
                JSONObject jsonError  = jsonResp.getJSONObject("error");
                sErrMsg = jsonError.optString("message");
                sErrCode = jsonError.optString("code");
            }

            if(!bRet) {
                ErrorLog.set(client.getResponseCode(), sErrCode, sErrMsg, false, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToVtigerCrm Errr code: " + sErrCode + "; msg: " + sErrMsg);
            }
        }
        return bRet;
    }

    private JSONObject getZohoContactJson(Context appContext) {
        JSONObject jsonContact = new JSONObject();
        String sMiddleName = "";
        String additionalBcrDescription = "";

        // "a " prefix: mailing address field; other prefixed fields are appended to the description
        final String[] zohoFields = {"MiddleName", "First_Name", "Last_Name", "Phone", "Mobile", "Fax", "Department", "Title",
                "d Company", "d Web", "Email", "a Street", "a City", "a State", "a Zip", "a Country", "Skype_ID", "twitter", "d fb", "d link",  "Description"};
        try {
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String txt = getField(bcrFieldsForStandartCrm[i], 0).trim();
                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    txt = getField("DescrWithoutUrls", 0).trim();
                    txt = TextUtils.isEmpty(txt) ? "" : txt;

                    if(!TextUtils.isEmpty(additionalBcrDescription)) {
                        txt = String.format("%s %s", txt, additionalBcrDescription).trim();
                    }
                }

                if("Last_Name".equalsIgnoreCase(zohoFields[i])) {
                    txt = TextUtils.isEmpty(txt) ? "" : txt;
                    if (!TextUtils.isEmpty(sMiddleName)) {
                        txt = (String.format("%s %s", sMiddleName, txt)).trim();

                    }
                }

                if (!TextUtils.isEmpty(txt)) {
                    if ("MiddleName".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                        sMiddleName = txt;
                    } else {
                        if (zohoFields[i].contains(" ")) {
                            String[] arr = zohoFields[i].split(" ");
                            if("a".equals(arr[0])) {
                                zohoFields[i] = String.format("Mailing_%s", arr[1]);
                            } else {
                                if(TextUtils.isEmpty(additionalBcrDescription)) {
                                    additionalBcrDescription = txt;
                                } else {
                                    additionalBcrDescription = additionalBcrDescription + "; " + txt;
                                }
                                continue;
                            }
                        }

                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && !Utils.isEmailValid(txt)) {
                            boolean bEmailFounded = false;
                            if(txt.contains(" ")){
                                String[] emails = txt.split(" ");
                                for(String email: emails){
                                    if(Utils.isEmailValid(email)){
                                        bEmailFounded = true;
                                        txt = email;
                                        break;
                                    }
                                }
                            }
                            if(!bEmailFounded) {
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0, appContext.getString(R.string.invalid_email_address) + " - " + txt, "",
                                        true, ErrorLog.TypeTask.SAVE);
                                return null;
                            }
                        }

                        jsonContact.put(zohoFields[i], txt);
                    }
                }
            }

            jsonContact.put("Lead_Status", "Attempted to Contact");
            String s = jsonContact.optString("Last_Name");
            if (TextUtils.isEmpty(s)) jsonContact.put("Last_Name", " ");
        } catch (Exception e) {
            Log.e("CardData", "getZohoContactJson E: " + e.getMessage());
            return null;
        }
        return jsonContact;
    }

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

    /**
     * Creates a person, or a sales lead when Crm.isLeadNeedSave says so, and returns true once
     * Workbooks reports success, even if the follow-up notes fail. The retry flag allows exactly
     * one re-login: the recursive calls pass false, so a second rejection ends in false instead of
     * looping.
     */
    private boolean sendToWorkbooks(Context ctx, boolean retry) {
        Log.d("CardData", "sendToWorkbooks");
        // Cleared first so that any ErrorLog entry present afterwards belongs to this save.
        ErrorLog.Clear();

        // Workbooks parameter names, index-aligned with bcrFieldsForStandartCrm. Entries
        // containing a space are not API fields: the word after the space becomes a label in the
        // note text, so "a Skype" with value abc adds "Skype: abc;" to notes.
        String[] stringBookEngParams = new String[]{
                "person_middle_name", "person_first_name", "person_last_name", "main_location[telephone]", "main_location[mobile]", "main_location[fax]",
                "JobDepartment", "person_job_title", "employer_name", "website", "main_location[email]",
                "main_location[street_address]", "main_location[town]", "main_location[county_province_state]", "main_location[postcode]", "main_location[country]",
                "a Skype", "a Twitter", "a Facebook", "a Linkedin", "Description"};
        String[] stringBookTypeParams;
        boolean needLead = Crm.isLeadNeedSave(ctx);
        String notes, url;

        try {
            // Per-index kind of each field: "p" marks a person attribute and "o" an organisation
            // or location attribute, which workbooksAddParams turns into person_lead_party or
            // org_lead_party prefixes for leads; any other string gives an empty prefix.
            stringBookTypeParams = new String[]{"p", "p", "p", "o", "o", "o", "JobDepartment", "p", "o", "o",
                    "o", "o", "o", "o", "o", "o", "a Skype", "a Twitter", "a Facebook", "a Linkedin", "Description"};
            notes = "";
            url = needLead ? "https://secure.workbooks.com/crm/sales_leads.api" : "https://secure.workbooks.com/crm/people.api";

            RestClient client = new RestClient(url);
            client.addParam("client", "api");
            client.addParam("api_version", "1");
            client.addParam("lock_version", "0");
            client.addParam("id", "0");
            client.addParam("__method", "POST");
            // Without a usable stored key the save stops here, before any request is sent, with
            // the authorisation error already logged by workbooksSetCredential.
            if (!workbooksSetCredential(ctx, client, needLead)) return false;

            // Joins first, middle and last name with single spaces, trimming so that missing parts
            // leave no gaps: first "Ann", middle "", last "Lee" gives "Ann" and then "Ann Lee".
            String bookParamValue = String.format("%s %s", getField("FirstName", 0), getField("MiddleName", 0)).trim();
            bookParamValue = String.format("%s %s", bookParamValue, getField("LastName", 0)).trim();
            // A record with no name at all is refused locally, before any network call, and
            // reported as the last-name field being unfilled.
            if (TextUtils.isEmpty(bookParamValue)) {
                NEED_SEND_ERROR = false;
                ErrorLog.set(0, String.format(ctx.getString(R.string.prefs_crm_not_filled_msg), ctx.getString(R.string.LastName)), "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            workbooksAddParams(client, needLead, "p", "name", bookParamValue);

            int i, ssize = bcrFieldsForStandartCrm.length;
            // Each non-empty field becomes a request parameter, a note line or the employer; empty
            // fields are skipped, except Description, which is always processed.
            for (i = 0; i < ssize; i++) {
                bookParamValue = getField(bcrFieldsForStandartCrm[i], 0).trim();
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                    // Description text is placed in front of the lines already collected, so the
                    // final note reads the description first, followed by lines such as "Skype:
                    // abc;".
                    notes = String.format("%s %s", getField("DescrWithoutUrls", 0).trim(), notes);
                } else if (!TextUtils.isEmpty(bookParamValue)) {
                    if (stringBookEngParams[i].contains(" "))
                        notes = String.format("%s %s: %s;\r", notes, stringBookEngParams[i].split(" ")[1], bookParamValue);
                    else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
                        // A lead stores the company as a plain org_lead_party[name] field, while a
                        // person needs the id of an existing or newly created organisation; if no
                        // id can be obtained, the person is saved without an employer link.
                        if (needLead) {
                            workbooksAddParams(client, needLead, stringBookTypeParams[i], "name", bookParamValue);
                        } else {
                            String organisationId = getWorkbooksOrganisationId(ctx, bookParamValue.trim(), true, needLead);
                            if (!TextUtils.isEmpty(organisationId)) client.addParam("employer_link", organisationId);
                        }
                    } else {
                        workbooksAddParams(client, needLead, stringBookTypeParams[i], stringBookEngParams[i], bookParamValue);
                    }
                }
            }
            // An optional campaign id stored by Crm links the new record to a marketing campaign.
            bookParamValue = Crm.getTmp2Value(ctx, "campaign_id");
            if (!TextUtils.isEmpty(bookParamValue)) client.addParam("marketing_campaign_id", bookParamValue);

            // The encoded string is built only for the log line. The first pair gets no ampersand
            // because sParams is still empty; every later pair is prefixed with "&".
            String sParams = "";
            for (NameValuePair n : client.getParams()) {
                String sParam = n.getName() + "=" + URLEncoder.encode(n.getValue(), "UTF-8");
                if (sParams.length() > 1) sParam = "&" + sParam;
                sParams += sParam;
            }
            Log.d("CardData", "sendToWorkbooks params: " + sParams);

            client.addHeader("Content-Type", "application/x-www-form-urlencoded");
            try {
                // A transport failure returns false without setting an ErrorLog entry.
                client.execute(RestClient.PUT_METHOD);
            } catch (Exception e) {
                Log.e("CardData", "sendToWorkbooks E0: " + e.getMessage());
                return false;
            }
            int code = client.getResponseCode();
            String resp = client.getResponse();
            Log.d("CardData", String.format("sendToWorkbooks 1st attempt(%s) code: %d; resp: %s", retry, code, Utils.subStr(resp, 10000, true)), 5);
            // A 200 reply is still checked for the success flag. A false flag is treated both as a
            // possibly lost session, answered by one re-login, and as validation errors to report.
            if (code == 200) {
                JSONObject jsonObject = new JSONObject(resp);
                if (jsonObject.optBoolean("success", false)) {
                    String noteParams = "";
                    JSONArray affectedObjects = jsonObject.optJSONArray("affected_objects");
                    if (affectedObjects != null) {
                        // The id of the first affected object identifies the new record and is
                        // needed to attach notes to it; an id of zero or less skips all notes.
                        JSONObject personInfo = affectedObjects.optJSONObject(0);
                        Log.d("CardData", String.format("sendToWorkbooks JSON person info: %s", Utils.subStr(personInfo.toString(), 10000, true)));
                        int personId = personInfo.optInt("id");
                        if (personId > 0) {
                            client = new RestClient("https://secure.workbooks.com/notes.api");
                            client.addParam("client", "api");
                            client.addParam("api_version", "1");
                            client.addParam("lock_version", "0");
                            client.addParam("id", "0");
                            client.addParam("__method", "POST");
                            // Notes are attached by resource type and id, so the type must match
                            // what was created: SalesLead for leads, Person otherwise.
                            client.addParam("resource_type", "Private::Crm::" + (needLead ? "SalesLead" : "Person"));
                            client.addParam("resource_id", "" + personId);
                            client.addParam("subject", "Business Card Reader Info");
                            client.addParam("text", notes);
                            if (workbooksSetCredential(ctx, client, needLead)) {
                                for (NameValuePair n : client.getParams()) {
                                    String sParam = n.getName() + "=" + URLEncoder.encode(n.getValue(), "UTF-8");
                                    if (noteParams.length() > 1) sParam = "&" + sParam;
                                    noteParams += sParam;
                                }
                                Log.d("CardData", "sendToWorkbooks notes params: " + noteParams);
                                client.addHeader("Content-Type", "application/x-www-form-urlencoded");
                                try {
                                    client.execute(RestClient.PUT_METHOD);
                                    Log.d("CardData", String.format("sendToWorkbooks note code: %d; resp: %s", client.getResponseCode(), Utils.subStr(client.getResponse(), 10000, true)));
                                } catch (Exception e) {
                                    Log.e("CardData", "sendToWorkbooks add note E10: " + e.getMessage());
                                    Log.d("CardData", String.format("sendToWorkbooks add note result: code: %d; resp: %s", client.getResponseCode(), client.getResponse()), 5);
                                }
                                // Link notes are sent only when the text note's credentials were
                                // accepted, and their outcome does not change the return value.
                                if (!TextUtils.isEmpty(ImgNote))
                                    workbooksAddNoteUrl(ctx, personId, ctx.getString(R.string.BCR_photo), ImgNote, needLead);
                                if (!TextUtils.isEmpty(VoiceNote))
                                    workbooksAddNoteUrl(ctx, personId, ctx.getString(R.string.BCR_voice), VoiceNote, needLead);
                            }
                        }
                    }
                    return true;
                } else {
                    // This re-login passes an empty database argument, unlike the 401 branch,
                    // which passes the stored db_id.
                    if (retry) {
                        String crmUserName = Crm.getCrmUserName(ctx);
                        String crmPassword = Crm.getCrmPassword(ctx);
                        String res = Crm.workbooksCrmLogin(ctx, crmUserName, crmPassword, "");
                        if (!TextUtils.isEmpty(res)) {
                            boolean send = sendToWorkbooks(ctx, false);
                            return send;
                        }
                    }
                    // Extracts the first message from a nested errors object: for
                    // {"errors":{"x":{"name":"is blank"}}} lastErr becomes "name : is blank". Only
                    // that first entry is reported, and nothing reaches ErrorLog when the reply
                    // has a different shape.
                    String lastErr = "", errName = "";
                    JSONObject jRespNote;
                    JSONObject jErrors = jsonObject.optJSONObject("errors");
                    if (jErrors != null) {
                        Log.e("CardData", String.format("sendToWorkbooks err resp: %s", jErrors));
                        JSONArray names = jErrors.names();
                        if ((names != null) && !TextUtils.isEmpty(errName = names.optString(0))) {
                            jRespNote = jErrors.optJSONObject(errName);
                            if (jRespNote != null) {
                                names = jRespNote.names();
                                if ((names != null) && (!TextUtils.isEmpty(errName = names.optString(0)))) {
                                    lastErr = jRespNote.optString(errName);
                                    if (!TextUtils.isEmpty(lastErr))
                                        lastErr = String.format("%s : %s", errName, lastErr);
                                }
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(lastErr)) {
                        ErrorLog.set(0, lastErr, "", true, ErrorLog.TypeTask.SAVE);
                    }
                    return false;
                }
            } else if ((code == 401) && (retry)) {
                // On 401 the database id is read again from the stored key, so the new login
                // targets the same database; a failed login falls through to false.
                JSONObject jsonObject = new JSONObject(CrmData.getCrmKey(ctx));
                int dbId = jsonObject.getInt("db_id");
                String res = Crm.workbooksCrmLogin(ctx, Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), "" + dbId);
                if (!TextUtils.isEmpty(res)) {
                    boolean send = sendToWorkbooks(ctx, false);
                    return send;
                }

            }
        } catch (Exception e) {
            // JSON, encoding and other unexpected exceptions end here and return false without an
            // ErrorLog entry.
            Log.e("CardData", "sendToWorkbooks E: " + e.getMessage());
        }
        return false;
    }

    /**
     * For leads, wraps each name in a lead-party prefix; for people the name is used unchanged. A
     * bracketed name keeps its bracket part after the wrapper: type "o" with
     * "main_location[telephone]" gives "org_lead_party[main_location][telephone]", and type "p"
     * with "person_first_name" gives "person_lead_party[person_first_name]". A type other than "p"
     * or "o" leaves the prefix empty, so "JobDepartment" becomes "_lead_party[JobDepartment]".
     */
    private void workbooksAddParams(RestClient client, boolean needSave, String type, String param, String value) {
        if (needSave) {
            String pref = "";
            switch (type) {
                case "p":
                    pref = "person";
                    break;
                case "o":
                    pref = "org";
                    break;
            }
            if (param.contains("[")) {
                int index = param.indexOf("[");
                param = String.format("%s_lead_party[%s]%s", pref, param.substring(0, index), param.substring(index, param.length()));
            } else param = String.format("%s_lead_party[%s]", pref, param);
            client.addParam(param, value);
        } else client.addParam(param, value);
    }

    /**
     * Posts an external link note on the SalesLead or Person record with id personId. The link is
     * the text after the first ": ", so "Photo: abc" yields "abc"; text without that separator is
     * sent whole. Failures are only written to the log.
     */
    private boolean workbooksAddNoteUrl(Context ctx, int personId, String subject, String text, boolean needLead) {
        String sParams = "";
        try {
            int index = text.indexOf(": ");
            String url = index > -1 ? text.substring(index + 2) : text;
            RestClient client = new RestClient("https://secure.workbooks.com/external_link_notes.api");
            client.addParam("client", "api");
            client.addParam("lock_version", "0");
            client.addParam("__method", "POST");
            client.addParam("resource_type", "Private::Crm::" + (needLead ? "SalesLead" : "Person"));
            client.addParam("resource_id", "" + personId);
            client.addParam("subject", subject);
            client.addParam("external_href", url);
            if (workbooksSetCredential(ctx, client, needLead)) {
                for (NameValuePair n : client.getParams()) {
                    String sParam = n.getName() + "=" + URLEncoder.encode(n.getValue(), "UTF-8");
                    if (sParams.length() > 1) sParam = "&" + sParam;
                    sParams += sParam;
                }
                Log.d("CardData", "workbooksAddNoteUrl params: " + sParams);
                client.addHeader("Content-Type", "application/x-www-form-urlencoded");
                try {
                    client.execute(RestClient.PUT_METHOD);
                    Log.d("CardData", String.format("workbooksAddNoteUrl code: %d; resp: %s", client.getResponseCode(), Utils.subStr(client.getResponse(), 10000, true)));
                } catch (Exception e) {
                    Log.e("CardData", "workbooksAddNoteUrl add url E10: " + e.getMessage());
                    sParams = client.getResponse();
                    Log.d("CardData", String.format("workbooksAddNoteUrl add url code: %d  resp: %s", client.getResponseCode(), sParams));
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Copies the session stored by CrmData.getCrmKey into the request: the user id as assigned_to
     * (lead_id instead for leads, when present), token as _authenticity_token, and session_id as
     * the Workbooks-Session cookie. A missing key or unparsable JSON logs a fixed authorisation
     * error and returns false.
     */
    private boolean workbooksSetCredential(Context ctx, RestClient client, boolean needLead) {
        try {
            int session_id;
            JSONObject jsonObject = new JSONObject(CrmData.getCrmKey(ctx));
            // fails when the stored key has no database id
            jsonObject.getInt("db_id");
            session_id = jsonObject.getInt("id");
            if (needLead) session_id = jsonObject.optInt("lead_id", session_id);
            client.addParam("assigned_to", "" + session_id);
            client.addParam("_authenticity_token", jsonObject.getString("token"));
            client.addCookies("Workbooks-Session", jsonObject.getString("session_id"));
            return true;
        } catch (Exception e) {
            ErrorLog.set(0, ctx.getString(R.string.smartErrDescrActPrem401), "", true, ErrorLog.TypeTask.SAVE);
            return false;
        }
    }

    /**
     * Returns the id of the organisation whose name equals company, creating one when none is
     * found; "" means no id could be obtained. globalFirstAttempt allows one re-login and
     * recursive retry when the search reply has success false.
     */
    private String getWorkbooksOrganisationId(Context ctx, String company, boolean globalFirstAttempt, boolean needLead) {
        Log.d("CardData", "getWorkbooksOrganisationId");
        if (TextUtils.isEmpty(company)) return "";

        try {
            RestClient client = new RestClient("https://secure.workbooks.com/crm/organisations.api");
            client.addParam("client", "api");
            client.addParam("api_version", "1");
            // The _ff, _ft and _fc values form one filter triple, meaning field name, operator eq
            // and compared value; only the name and id columns are requested.
            client.addParam("_ff[]", "name");
            client.addParam("_ft[]", "eq");
            client.addParam("_fc[]", company);
            client.addParam("_select_columns[]", "name");
            client.addParam("_select_columns[]", "id");
            workbooksSetCredential(ctx, client, needLead);
            client.execute(RestClient.GET_METHOD);
            int code = client.getResponseCode();
            String resp = client.getResponse();
            Log.d("CardData", String.format("getWorkbooksOrganisationId get 1st attempt(%s) code: %d  resp: %s", globalFirstAttempt, code, Utils.subStr(resp, 200, true)), 5);
            if (code == 200) {
                JSONObject jsonObject = new JSONObject(resp);
                if (!jsonObject.optBoolean("success", false)) {
                    if (globalFirstAttempt) {
                        String crmUserName = Crm.getCrmUserName(ctx);
                        String crmPassword = Crm.getCrmPassword(ctx);
                        String res = Crm.workbooksCrmLogin(ctx, crmUserName, crmPassword, "");
                        if (!TextUtils.isEmpty(res)) {
                            return getWorkbooksOrganisationId(ctx, company, false, needLead);
                        }

                    }
                } else {
                    // When several organisations share the name, the first matching row wins.
                    int totalResults = jsonObject.optInt("total", 0);
                    if (totalResults > 0) {
                        String foundId = jsonObject.getJSONArray("data").getJSONObject(0).optString("id");
                        if (!TextUtils.isEmpty(foundId)) return foundId;
                    }
                }
                // Reached when the search found nothing, or reported failure without a successful
                // re-login: the company is then created and the new id from data.id is returned.
                client = new RestClient("https://secure.workbooks.com/crm/organisations.api");
                client.addParam("client", "api");
                client.addParam("api_version", "1");
                client.addParam("lock_version", "0");
                client.addParam("id", "0");
                client.addParam("name", company);
                workbooksSetCredential(ctx, client, needLead);
                client.addHeader("Content-Type", "application/x-www-form-urlencoded");
                client.execute(RestClient.POST_METHOD);

                code = client.getResponseCode();
                resp = client.getResponse();
                Log.d("CardData", String.format("getWorkbooksOrganisationId add 1st attempt(%s) code: %d  resp: %s", globalFirstAttempt, code, Utils.subStr(resp, 200, true)), 5);
                if (code == 200) {
                    JSONObject jsonObject1 = new JSONObject(resp);
                    if (!jsonObject1.optBoolean("success", false)) return "";
                    else {
                        JSONObject jsonObject1Result = jsonObject1.getJSONObject("data");
                        company = jsonObject1Result.optString("id");
                        return company;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "getWorkbooksOrganisationId E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Appends the contact as one row to a sheet named BCR in the spreadsheet given by the CRM url,
     * creating the sheet with a header row if needed. Returns true only when the append reply
     * status is "200"; every other path returns false, usually with an ErrorLog entry.
     */
    private boolean sendToGoogleSheet(Context ctx) {
        Log.d("CardData", "sendToGoogleSheet");
        ErrorLog.Clear();
        try {
            String spreadsheetId = Crm.getGooglesheetIdFromUrl(Crm.getCrmUrl(ctx));
            Log.d("CardData", "sendToGoogleSheet spreadsheetId: " + spreadsheetId);
            // ErrorLog was cleared on entry, so an error present now came from the url lookup, and
            // that message is kept instead of the generic invalid-url text.
            if (TextUtils.isEmpty(spreadsheetId)) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, ctx.getString(R.string.url_invalid), "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            String token = Crm.getGoogleSheetToken(ctx, false);
            Log.d("CardData", "sendToGoogleSheet token received: " + !TextUtils.isEmpty(token));
            if (TextUtils.isEmpty(token)) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, ctx.getString(R.string.g_sheet_auth_error), "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }
            // property holds the status code as a string at index 0 and the body at index 1; a
            // null array means no reply and is not reported through ErrorLog.
            String[] property = Crm.getGoogleSheetProperty(spreadsheetId, token);
            if (property == null) {
                Log.e("CardData", "sendToGoogleSheet prorerty=null");
                return false;
            }
            Log.d("CardData", "sendToGoogleSheet prorerty: " + property[0] + "  " + property[1]);
            if (!"200".equalsIgnoreCase(property[0])) {
                Crm.tryProcessErrorGoogleSheet(property, ErrorLog.TypeTask.SAVE);
                return false;
            }
            // Whether the BCR sheet already exists also decides whether a header row is written,
            // so only a newly added sheet gets titles in its first row.
            boolean sheetExists = isSheetByName(property[1], "BCR");
            Log.d("CardData", String.format("sendToGoogleSheet sheet %s exists: %s", "BCR", sheetExists));
            if (!sheetExists) {
                Log.d("CardData", "sendToGoogleSheet try add Sheet");
                // Adds the sheet at position 0 as a grid of 1000 rows by 26 columns, enough for
                // the 21 fields.
                String[] addSheetResp = Crm.getGoogleSheetResponse(String.format("https://sheets.googleapis.com/v4/spreadsheets/%s:batchUpdate?fields=replies/addSheet", spreadsheetId),
                        3, token, "",
                        String.format("{\"requests\": [{\"addSheet\": {\"properties\": {\"title\": \"%s\",\"index\":0,\"sheetType\": \"GRID\",\"gridProperties\": {\"rowCount\": 1000,\"columnCount\": 26}}}}]}", "BCR"));
                if (addSheetResp == null) {
                    ErrorLog.set(0, ctx.getString(R.string.g_sheet_add_sheet_error), "", true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                if (!"200".equalsIgnoreCase(addSheetResp[0])) {
                    // tryProcessErrorGoogleSheet may log a specific error; the generic add-sheet
                    // message is used only when it returns false.
                    if (!Crm.tryProcessErrorGoogleSheet(addSheetResp, ErrorLog.TypeTask.SAVE))
                        ErrorLog.set(0, ctx.getString(R.string.g_sheet_add_sheet_error), "", true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
            // Column titles, index-aligned with bcrFieldsForStandartCrm.
            String[] titles = {ctx.getString(R.string.MiddleName), ctx.getString(R.string.FirstName),
                    ctx.getString(R.string.LastName), ctx.getString(R.string.Work),
                    ctx.getString(R.string.Mobile), ctx.getString(R.string.Fax),
                    ctx.getString(R.string.JobDepartment), ctx.getString(R.string.JobPosition),
                    ctx.getString(R.string.Company), ctx.getString(R.string.Web),
                    ctx.getString(R.string.Email), ctx.getString(R.string.street),
                    ctx.getString(R.string.City), ctx.getString(R.string.state),
                    ctx.getString(R.string.ZipCode), ctx.getString(R.string.Country),
                    ctx.getString(R.string.Skype), ctx.getString(R.string.Twitter),
                    ctx.getString(R.string.Facebook), ctx.getString(R.string.Linkedin),
                    ctx.getString(R.string.Description)};
            JSONArray values = new JSONArray();
            JSONArray header = sheetExists ? null : new JSONArray();
            // Indices 0 and 1 are swapped through fieldIndex for both the value and the title, so
            // the data row and the header keep the same column order.
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                // first name goes to the first column, middle name to the second
                int fieldIndex = i == 0 ? 1 : (i == 1 ? 0 : i);
                values.put(i, getField(bcrFieldsForStandartCrm[fieldIndex], 0).trim());
                if (!sheetExists) header.put(i, titles[fieldIndex]);
            }
            // Appending to the range BCR!A1:B with INSERT_ROWS lets the API place the row after
            // the existing table, and RAW stores the values as given, without parsing numbers or
            // formulas.
            String url = String.format("https://sheets.googleapis.com/v4/spreadsheets/%s/values/%s:append?insertDataOption=INSERT_ROWS&valueInputOption=RAW&fields=tableRange",
                    spreadsheetId, "BCR!A1:B");
            JSONObject body = new JSONObject();
            body.put("majorDimension", "ROWS");
            body.put("range", "BCR!A1:B");
            JSONArray rows = new JSONArray();
            // The header goes in front of the values only on the first write to a new sheet, so
            // both rows are sent in one request.
            if (!sheetExists) rows.put(header);
            rows.put(values);
            body.put("values", rows);
            Log.d("CardData", "add data js  " + body.toString(), 5);
            String[] appendResp = Crm.getGoogleSheetResponse(url, 3, token, "", body.toString());
            if (appendResp != null) {
                Log.d("CardData", "sendToGoogleSheet sa: " + appendResp[0] + "  " + appendResp[1]);
                if ("200".equalsIgnoreCase(appendResp[0])) return true;
            }
            // A null reply and a non-200 status both end here; the generic add-data message is set
            // only when tryProcessErrorGoogleSheet does not handle the reply.
            if (!Crm.tryProcessErrorGoogleSheet(appendResp, ErrorLog.TypeTask.SAVE))
                ErrorLog.set(0, ctx.getString(R.string.g_sheet_add_data_error), "", true, ErrorLog.TypeTask.SAVE);
            return false;
        } catch (Exception e) {
            // Exceptions, such as errors while building the JSON body, return false without an
            // ErrorLog entry.
            Log.e("CardData", "sendToGoogleSheet E: " + e.getMessage());
        }
        return false;
    }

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
                            JSONArray jal = mapCrmFields.optJSONArray(crmFld + CST_SERVICE_ARR_SUFFIX);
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
    }//20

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
						params += "&data[primaryAddress]["+parts2[1]+"]="+URLEncoder.encode(s, "UTF-8");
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
								params += "&data[secondaryEmail][emailAddress]="+URLEncoder.encode(part, "UTF-8");
								break;
							}else{
								params += "&data[primaryEmail][emailAddress]="+URLEncoder.encode(part, "UTF-8");
								firstEmailRecorded = true;
							}
						}						
					}else{
						NEED_SEND_ERROR = false;
						ErrorLog.set(0, context.getString(R.string.invalid_email_address), "", true, ErrorLog.TypeTask.SAVE);
						return false;
					}
				}else{
					params += "&data[primaryEmail][emailAddress]="+URLEncoder.encode(s, "UTF-8");
				}
			
			}else{
				if(crmNames[i].equalsIgnoreCase("description")){
					if(!TextUtils.isEmpty(description_for_lead)){
						s +="\n"+description_for_lead;
					}
				}
	
					// Any plain mapped name becomes a data key, so the job title "Manager" adds
					// "&data[jobTitle]=Manager". Values are URL-encoded, so that an '&' or '='
					// in them survives the split in requestToZurmoCrm.
					params += String.format("&data[%s]=%s", crmNames[i],URLEncoder.encode(s, "UTF-8"));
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
			String err = joRes.isNull("errors") ? "" : joRes.optString("errors");
			if(!TextUtils.isEmpty(err))
				ErrorLog.set(0, err, "", true, ErrorLog.TypeTask.SAVE);
			return false;
		}
		
	} catch (Exception e) {
		Log.e("CardData", "sendToZurmoCrm; E1:" +e.getMessage());
	}
	
		return false;
	}

    private String[] requestToZurmoCrm(Context context, final String url, final int typeRequest, String params, boolean needCheckErrorToken) {
        try {
            String sessionId = Crm.getCrmSecurityKey(context);
            String res[];
            String token;

            if (TextUtils.isEmpty(sessionId)) {
                sessionId = Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context));

                if (!TextUtils.isEmpty(sessionId)) {
                    sessionId = Crm.getCrmSecurityKey(context);
                } else {
                    Log.e("CardData", "requestToZurmoCrm; E1 sessionId is empty!");
                    return null;
                }
            }
            // The stored key holds "<sessionId> <token>"
            res = sessionId.split(" ");
            if (res.length < 2) {
                Log.e("CardData", "requestToZurmoCrm; E1 res.length < 2!");
                return null;
            }
            token = res[1];
            sessionId = res[0];

            Log.d("CardData", "requestToZurmoCrm; url = " + url
                    + ";\nparams = " + params
                    , 5);
            RestClient client = new RestClient(url);
            //02. Заголовки. Для обозначения ответа в формате JSON.
            client.addHeader("Accept", "application/json");
            //03. Заголовок действия для всех CRM
            client.addHeader("ZURMO_API_REQUEST_TYPE", "REST");
            //04. Заголовок для CRM
            client.addHeader("ZURMO_SESSION_ID", sessionId);
            //05. Заголовок для CRM
            client.addHeader("ZURMO_TOKEN", token);
            //06. Установка типа передаваемых данных. Для CRM Zurmo CRM.
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");

            //07. Передаем данные
            if (typeRequest == 3) {
                client.setJSON(new JSONObject(params));
                Log.d("CardData", "requestToZurmoCrm; json: " + (new JSONObject(params)));
            } else {
                if (params.contains("&")) {
                    for (String p : params.split("&")) {
                        client.addParam(p.split("=")[0], URLDecoder.decode(p.split("=")[1], "UTF-8"));
                    }
                } else {
                    client.addParam(params.split("=")[0], URLDecoder.decode(params.split("=")[1], "UTF-8"));
                }
            }
            // 6. Использование наших свойств для обхода самоподписанных сертификатов
            client.setUsedSelfSignedCertificat(true);
            try {
                client.execute(typeRequest);
            } catch (Exception e) {
                Log.e("CardData", "requestToZurmoCrm; E2: " + e.getMessage());
                return null;
            }
            String strJson = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "requestToZurmoCrm;  code: " + code + ";  response = " + strJson);
            JSONObject jq;
            jq = new JSONObject(strJson);
            String resTemp = jq.getString("status");
            if (TextUtils.isEmpty(resTemp)) {
                return null;
            } else if (resTemp.equalsIgnoreCase("FAILURE") && jq.getString("message").equalsIgnoreCase("Sign in required.") && needCheckErrorToken
                    && !TextUtils.isEmpty(Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context)))) {
                // Session expired: logged in again, repeat the request once
                return requestToZurmoCrm(context, url, typeRequest, params, false);
            } else {
                return new String[]{code + "", strJson};
            }
        } catch (Exception e) {
            Log.e("CardData", "requestToZurmoCrm; E3: " + e.getMessage());
        }
        return null;
    }


    /**
     * Sends the card data to AmoCRM as a new contact.
     *
     * @return true when successful, false - when failure.
     */
    private boolean sendToAmoCrm(Context context, final String LoginAndDunUrl, final String apiCreateUrl, final String bodyJson) throws Exception {

        try {

            //If there is the necessity of additional fields.
            String customID = "";
            if (Crm.getIntPrefsByKey(context, "cr_custom_fld") == 1) {
                customID = getAmoCustomField(context);
            }

            Crm.isLeadNeedSave(context);
            String crmMethod = "contacts";

            String typeUrl = String.format("/private/api/v2/json/%s/set", crmMethod);
            Log.d("CardData", "amoCrmLogin; Url: " + typeUrl, 5);

            int typeRequest = 3;

            String[] nameStandartCrmAmo = {"nameC", "firstName", "name", "Phone WORK"
                    , "Phone MOB", "Phone FAX", "department", "custom POSITION", "company_name", "Web"
                    , "email", "adr line", "adr city", "adr state"
                    , "adr postalCode", "adr country", "im SKYPE", "im OTHER", "im OTHER"
                    , "im OTHER", "descr"};

            JSONObject standartFields = new JSONObject();
            JSONArray allContacts = new JSONArray();
            JSONArray itePhone = new JSONArray();
            JSONArray iteEmail = new JSONArray();
            JSONArray iteIm = new JSONArray();
            JSONArray customFields = new JSONArray();
            boolean includeEmail = false;
            boolean includePhone = false;
            boolean includeIm = false;
            String web = "";
            String position = "";
            String address = "";
            String middleName = "";

            //02. Тело JSON-запроса (Указываем только те данные, которые необходимо создать)

            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String tempStr = getField(bcrFieldsForStandartCrm[i], 0).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(tempStr)) {
                    //Write it down in storing the field "MiddleName".
                    middleName = tempStr;
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    //Combine the first name with the middle name.
                    middleName = String.format("%s %s", tempStr, middleName).trim();
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")) {
                    //Just adding the Middlename and the name to the value Lastname.
                    tempStr = String.format("%s %s", tempStr, middleName).trim();
                    if (TextUtils.isEmpty(tempStr.trim())) {
                        //The last name cannot be empty.
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, String.format(context.getString(R.string.field_empty)
                                , context.getString(R.string.LastName)), "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    standartFields.put("name", tempStr);
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("company")) {
                    if (!TextUtils.isEmpty(tempStr)) {
                        standartFields.put(nameStandartCrmAmo[i], tempStr);
                    }
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(tempStr)) {
                    position = tempStr;
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")) {
                    position = String.format("%s %s", tempStr, position).trim();
                } else {
                    if (!TextUtils.isEmpty(tempStr)) {
                        if (nameStandartCrmAmo[i].equalsIgnoreCase("web")) {
                            web = tempStr;
                        } else if (nameStandartCrmAmo[i].contains("Phone")) {
                            //Just the phone number can be several.
                            //they will all be specified.
                            itePhone.put(getAmoCrmFieldItem(tempStr, nameStandartCrmAmo[i].split(" ")[1]));
                            includePhone = true;
                        } else if (nameStandartCrmAmo[i].contains("adr")) {
                            //The address consists of a few lines.
                            //that will be compiled into one string.
                            if (TextUtils.isEmpty(address)) {
                                address = tempStr;
                            } else {
                                address += ", " + tempStr;
                            }

                        } else if (nameStandartCrmAmo[i].contains("im")) {
                            //Enter many messengers.
                            iteIm.put(getAmoCrmFieldItem(tempStr, nameStandartCrmAmo[i].split(" ")[1]));
                            includeIm = true;
                        } else if (nameStandartCrmAmo[i].equalsIgnoreCase("email")) {
                            //Enter a lot of E-mail
                            //First check the e-mail into OCR recognition.
                            if (!Utils.isEmailValid(tempStr)) {
                                //If e-mail is included.  more than one, enter into a large number of e-mail,
                                //other e-mail then shall be designated as the "other."

                                if (tempStr.contains(" ")) {
                                    //If there are spaces, contains more than one e-mail.
                                    //Or e-mail are still bogus, with spaces.

                                    int mainEmail = 0;
                                    //Cycle passage to the end of the line E-mail.
                                    for (String s : tempStr.split(" ")) {
                                        if (Utils.isEmailValid(s)) {
                                            //If the e-mail is the first, enter it as a priority.
                                            //if the second, enter it as "other" and stop
                                            if (mainEmail != 0) {
                                                iteEmail.put(getAmoCrmFieldItem(s, "OTHER"));
                                                includeEmail = true;
                                                break;
                                            } else {
                                                iteEmail.put(getAmoCrmFieldItem(s, "WORK"));
                                                mainEmail = 1;
                                                includeEmail = true;
                                            }
                                        }
                                    }
                                }
                                //If we are not able to read, then just replace all spaces and record to one field.
                                if (!includeEmail) {
                                    iteEmail.put(getAmoCrmFieldItem(tempStr.replace(" ", ""), "WORK"));
                                }
                            } else {
                                iteEmail.put(getAmoCrmFieldItem(tempStr, "WORK"));
                            }
                            includeEmail = true;
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(position)) {
                JSONObject jsonTemp = new JSONObject();
                jsonTemp.put("name", "Position");
                jsonTemp.put("code", "POSITION");
                jsonTemp.put("values", new JSONArray()
                        .put(new JSONObject()
                                .put("value", position)));
                customFields.put(jsonTemp);
            }
            if (includeEmail) {
                JSONObject jsonTemp = new JSONObject();
                jsonTemp.put("name", "Email");
                jsonTemp.put("code", "EMAIL");
                jsonTemp.put("values", iteEmail);
                customFields.put(jsonTemp);
            }
            if (includePhone) {
                JSONObject jsonTemp = new JSONObject();
                jsonTemp.put("name", "Phone");
                jsonTemp.put("code", "PHONE");
                jsonTemp.put("values", itePhone);
                customFields.put(jsonTemp);
            }
            if (includeIm) {
                JSONObject jsonTemp = new JSONObject();
                jsonTemp.put("name", "IM");
                jsonTemp.put("code", "IM");
                jsonTemp.put("values", iteIm);
                customFields.put(jsonTemp);
            }

            if (!TextUtils.isEmpty(customID)) {
                //Обработка и подстановка поля Note
                String descr = getField(bcrFieldsForStandartCrm[bcrFieldsForStandartCrm.length - 1], 0).trim();
                if (!TextUtils.isEmpty(web)) {
                    descr = String.format("web: %s\r\n%s", web, descr);
                }
                if (!TextUtils.isEmpty(address)) {
                    descr = String.format("%s: %s\r\n%s", context.getString(R.string.Address), address, descr);
                }

                JSONObject jsonTemp = new JSONObject();
                jsonTemp.put("id", customID);
                jsonTemp.put("name", "BCR Note");
                jsonTemp.put("values", new JSONArray()
                        .put(new JSONObject()
                                .put("value", descr)));
                customFields.put(jsonTemp);
            }

            standartFields.put("custom_fields", customFields);

            allContacts.put(standartFields);

            JSONObject data = new JSONObject()
                    .put("request",
                            new JSONObject()
                                    .put(crmMethod,
                                            new JSONObject()
                                                    .put("add", allContacts)
                                    )
                    );


            Log.d("CardData", "sendToAmoCrm; json " + data.toString(), 5);
            //Send the JSON string on the server.
            String[] response = Crm.requestToAmoCrm(context, typeUrl, typeRequest, data.toString(), true);
            if (response == null) {
                if (!ErrorLog.isError()) {
                    ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
                }
                return false;
            } else {
                int responseCode = Utils.strToInt(response[0], 0);

                if (responseCode == 200) {
                    Log.d("CardData", "amoCrmSave; save - ok " + response[1], 10);
                    return true;
                } else {
                    String operateError = new JSONObject(response[1]).getJSONObject("response").optString("error");
                    boolean showDetail = true;
                    if (TextUtils.isEmpty(operateError)) {
                        operateError = context.getString(R.string.er_connect);
                        showDetail = false;
                    }
                    ErrorLog.set(responseCode, operateError, "", showDetail, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
        } catch (Exception ex) {
            Log.e("CardData", "sendToAmoCrm; E1:" + ex.getMessage());
            return false;
        }
    }


    /**
     * Sends the card data to OroCRM as a lead or a contact.
     *
     * @param urlApi Address for sending the lead or contact.
     * @return true when successful, false - when failure.
     */
    private boolean sendToOroCrm(Context context, final String urlApi, String userName, String password) throws Exception {
        try {
            String typeC;
            JSONObject jo;

            boolean isLead = Crm.isLeadNeedSave(context);

            Log.d("CardData", "sendToOroCrm; send to crm ", 1);

            typeC = (isLead) ? "lead" : "contact";
            jo = (isLead) ? getLeadJsonForOroCrm() : getContactJsonForOroCrm();

            if (jo == null) return false;

            String[] response = null;
            String err = "";

            // Up to 3 attempts
            for (int i = 0; i < 3; i++) {
                try {
                    Log.d("CardData", "sendToOroCrm; attempt log : " + (i + 1), 1);
                    // Pause for 0.5 seconds
                    Thread.sleep(500, 1);
                    response = Crm.requestToOroCrm(context, urlApi, userName, password, 3, typeC, "", jo);

                    if (response != null) {
                        if ("201".equalsIgnoreCase(response[0])) {
                            Log.d("CardData", "sendToOroCrm; SUCC: " + response[1], 1);
                            return true;
                        } else if ("401".equalsIgnoreCase(response[0])) {
                            // if the code of the server's response is 401, try again (at most 3 attempts with 0,5 seconds delay)
                            continue;
                        } else if ("404".equalsIgnoreCase(response[0]) || "405".equalsIgnoreCase(response[0])) {
                            String[] errorInfo = Utils.getSmartDescriptionError(context, "orocrm", Integer.parseInt(response[0]), err, "");
                            ErrorLog.set(Integer.parseInt(response[0]), errorInfo[0], errorInfo[1], errorInfo[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                        }

                        // Format for a sample: {"errors":{"firstName":["This value should not be blank."],"lastName":["This value should not be blank."]}}
                        if (("400".equalsIgnoreCase(response[0])) && !TextUtils.isEmpty(response[1])) {
                            JSONObject valErrors = new JSONObject(response[1]).optJSONObject("errors");
                            if (valErrors != null) {
                                if (obtainErrorOraCrm(valErrors.toString())) {
                                    return false;
                                }
                            }
                            return false;
                        }
                    } else {
                        return false;
                    }
                    return false;

                } catch (Exception e) {
                    err = e.getMessage();
                    Log.e("CardData", "sendToOroCrm; E: " + err);
                    ErrorLog.set(0, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
            try {
                String[] errorInfo = Utils.getSmartDescriptionError(context, "orocrm", Integer.parseInt(response[0]), err, "");
                ErrorLog.set(Integer.parseInt(response[0]), errorInfo[0], errorInfo[1], errorInfo[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
            } catch (Exception e) {
                err = e.getMessage();
                Log.e("CardData", "sendToOroCrm; E: " + err);
                ErrorLog.set(0, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception ex) {
            Log.e("CardData", "sendToOroCrm; E1:" + ex.getMessage());
            return false;
        }
        return false;
    }


    private boolean obtainErrorCloseioCrm(String body, int deep) {

        Log.d("CardData", "obtainErrorCloseioCrm; body: " + body + " deep: " + deep, 1);
        if (TextUtils.isEmpty(body)) {
            return false;
        }

        String resultError = "";

        try {

            JSONObject jo = new JSONObject(body);
            Log.d("CardData", "obtainErrorCloseioCrm; jo len : " + jo.length(), 1);
            int len = jo.length();

            Iterator<?> keys = jo.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject joTemp = jo.optJSONObject(key);

                if (len == 1 && joTemp == null) {
                    resultError = jo.optString(key);
                    if (!TextUtils.isEmpty(resultError) && (deep == 0)) {
                        Log.d("CardData", "obtainErrorCloseioCrm; SUCC : " + resultError, 1);
                        ErrorLog.set(0, resultError, "", false, ErrorLog.TypeTask.SAVE);
                        return true;
                    }

                }

                if (joTemp != null) {
                    if (key.equalsIgnoreCase("field-errors")) {
                        deep = -1;
                    }
                    if (obtainErrorCloseioCrm(joTemp.toString(), deep + 1)) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            Log.e("CardData", "obtainErrorCloseioCrm; E: " + e.getMessage());
        }

        return false;
    }

    /**
     * @param urlApi Form link for sending in CRM
     * @return True - if everything fine, false - if the error.
     */
    private boolean sendToActCrm(Context context, final String urlApi) throws Exception {
        String[] nameStandartCrmAct = {"nameC", "firstName", "lastName", "businessPhone", "mobilePhone"
                , "customField1", "department", "jobTitle", "company", "website"
                , "emailAddress", "adr line1", "adr city", "adr state"
                , "adr postalCode", "adr country", "soc skype", "soc twitter", "soc facebook"
                , "linkedinUrl", "customField3"};

        JSONObject adr_person = new JSONObject();
        JSONObject j = new JSONObject();
        String middleName = "";
        String strSoaial = "";
        String dopField = "";
        boolean isPerson = false;
        boolean isEmail = false;

        for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {

            String tempStr = getField(bcrFieldsForStandartCrm[i], 0).trim();
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(tempStr)) {
                //Write it down in storing the field "MiddleName".
                middleName = tempStr;
            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(tempStr)) {
                //Stored to be appended to the position.
                dopField = tempStr;
            } else {
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")
                        && !TextUtils.isEmpty(dopField)) {
                    tempStr = String.format("%s %s", tempStr, dopField).trim();
                }
                //Just adding Middlename to the value name
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    tempStr = String.format("%s %s", tempStr, middleName).trim();
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(tempStr)) {
                    tempStr = String.format("Fax: %s", tempStr).trim();
                }
                //Check for e-mail.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !(TextUtils.isEmpty(tempStr) || Utils.isEmailValid(tempStr))) {
                    String sss = tempStr;
                    if (sss.contains(" ")) {
                        //If there are spaces, contains more than one e-mail.
                        //Or e-mail are still bogus, with spaces.
                        int mainEmail = 0;
                        //Cycle passage to the end of the line E-mail.
                        for (String s : sss.split(" ")) {
                            if (Utils.isEmailValid(s)) {
                                //If the e-mail is the first, enter it as a priority.
                                //if the second, enter it as the alternative address and stop
                                if (mainEmail != 0) {
                                    j.put("altEmailAddress", s);
                                    isEmail = true;
                                    break;
                                } else {
                                    tempStr = s;
                                    isEmail = true;
                                    mainEmail = 1;
                                }
                            }
                        }
                    }
                    //If we are not able to read, then just replace all spaces and record to one field.
                    if (!isEmail) {
                        tempStr = tempStr.replace(" ", "");
                    }
                }

                if (nameStandartCrmAct[i].contains("soc ") && !TextUtils.isEmpty(tempStr)) {
                    strSoaial = String.format("%s %s:%s;", strSoaial, nameStandartCrmAct[i].split(" ")[1], tempStr);
                } else if (nameStandartCrmAct[i].contains("adr ") && !TextUtils.isEmpty(tempStr)) {
                    adr_person.put(nameStandartCrmAct[i].split(" ")[1], tempStr);
                    isPerson = true;
                } else {
                    //Social networks collected so far go to customField2 with the description.
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(strSoaial)) {
                        j.put("customField2", strSoaial.trim());
                    }

                    if (!TextUtils.isEmpty(tempStr)) {
                        j.put(nameStandartCrmAct[i], tempStr);
                    }
                }
            }
        }


        if (isPerson) j.put("businessAddress", adr_person);
        Log.d("CardData", "sendToActCrm; send to crm: " + j.toString(), 1);
        try {

            String[] result = Crm.requestToActCrm(context, urlApi, 3, "contacts", "", j);
            if (result == null) {
                return false;
            } else {
                if ("201".equalsIgnoreCase(result[0])) {
                    Log.d("CardData", "sendToActCrm; SUCC", 1);
                    return true;
                } else {
                    ErrorLog.set(Integer.parseInt(result[0]), result[1], "", false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToActCrm; response E: " + e.getMessage());
            return false;
        }
    }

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
                client.execute(RestClient.POST_METHOD);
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
                    key_name = key_name + CST_SERVICE_ARR_SUFFIX;
                    String BCRNoteVal = jObject.getJSONArray(key_name).toString();
                    jObject.remove(key_name);
                    jObject.put(keyBCRNote + CST_SERVICE_ARR_SUFFIX, BCRNoteVal);
                    return keyBCRNote; 
                } 
            }
        } 
        catch (Exception ex) {
            Log.e("CardData", "pipedriveCustFieldCheckExistsBCRNote E: " + ex.getMessage());
        }
        return ""; //custom field not found
    }

    /**
     * Returns true once the person is created (status 201), even if attachments fail afterwards;
     * returns false on a validation failure, a null response or any other status, with details
     * left in ErrorLog.
     */
    private boolean sendToPipedriveCrm(Context context) throws Exception {
        // Parallel arrays: fldNameApp[i] is read from the card and sent under fldNamePipedive[i].
        // A "phone " key carries the phone label after the space, and a key starting with ":" is
        // not sent as a person field but is written into the note text. Both arrays need at least
        // 21 entries, because the fixed loop runs to 21 and index 20 is the description.
        final String[] fldNameApp = {"FirstName", "MiddleName", "LastName",
                "Work", "Mobile", "Fax", "Company", "Email",
                "JobDepartment", "JobPosition", "Web", "StreetAddress", "City", "Region", "ZipCode", "Country",
                "twitter", "skype", "facebook", "linkedin", "DescrWithoutUrls"};

        final String[] fldNamePipedive = {"first_name", "MiddleName", "last_name",
                "phone work", "phone mobile", "phone other", "org_id", "email",
                ":department", ":title", ":website",
                ":address", ":city", ":state", ":zip", ":country",
                ":twitter", ":skype", ":facebook", ":linkedin", ":note"};

        String str, name = "";
        boolean bFirst = true;
        JSONArray jEmails = new JSONArray(), jPhones = new JSONArray();
        JSONObject createUserJSON = new JSONObject();

        // Clearing first means the isError check below sees only errors raised during this send.
        ErrorLog.Clear();

        if (cstmItemsList != null) {
            Log.d("CardData", "sendToPipedriveCrm pd with custom fields");
            // Custom values come from the DescrWithoutUrls field, split with a comma separator
            // into a key-to-value map; a null map aborts the send.
            JSONObject joCstmValuesMapApp = getMapFieldValue(context, getField(fldNameApp[20], 0), ",");
            if (joCstmValuesMapApp == null) {
                // A generic error is recorded only when the map builder has not already logged a
                // more specific one.
                if (!ErrorLog.isError())
                    ErrorLog.set(0, "", context.getString(R.string.err_handle_cstm_field_value), true,
                            ErrorLog.TypeTask.SAVE);
                return false;
            }

            Log.d("CardData", "sendToPipedriveCrm getMapFieldValue: " + joCstmValuesMapApp);
            if (!testCstmMandatoryField(context, joCstmValuesMapApp, null))
                return false;

            // When this value is non-empty, a mapping whose CRM field is "BCR Note" reads its
            // value from this key instead of its own name.
            String bcrNoteVal = pipedriveCustFieldCheckExistsBCRNote(context, joCstmValuesMapApp);
            Log.d("CardData", "sendToPipedriveCrm bcrNoteKey: " + bcrNoteVal);

            // bFirst marks the primary phone: only the first phone mapping is parsed with true,
            // and every later one gets false.
            bFirst = true;
            for (int i = 0; i < cstmItemsList.size(); i++) {
                if (!(cstmItemsList.get(i) instanceof SettingItemView))
                    continue;

                JSONObject joItem = ((SettingItemView) (cstmItemsList.get(i))).succGetFieldSet();
                if (joItem == null) {
                    Log.e("CardData", "sendToPipedriveCrm set error skip!!!");
                    continue;
                }

                // Mappings flagged "ignore" are left out of the request.
                if (joItem.optBoolean("ignore", false)) {
                    continue;
                }

                String crmField = joItem.optString("crm_field", "");
                String crmFieldType = joItem.optString("crm_type", "");
                if (TextUtils.isEmpty(crmField)) {
                    Log.e("CardData", "sendToPipedriveCrm crmFld empty!!!");
                    continue;
                }

                String cstmFldKey = crmField;
                if ("BCR Note".equalsIgnoreCase(crmField) && !TextUtils.isEmpty(bcrNoteVal))
                    cstmFldKey = bcrNoteVal;

                // An empty value means the card has nothing for this field, so the key is left out
                // of the request.
                str = joCstmValuesMapApp.optString(cstmFldKey, "");
                if (TextUtils.isEmpty(str))
                    continue;

                // A phone value holds several numbers joined by "!#!". They are parsed into one
                // JSON array, and the key is then removed from the map, so any later mapping to
                // "phone" finds no value and is skipped.
                if ("phone".equalsIgnoreCase(cstmFldKey)) {
                    String[] parse2 = str.split("!#!");
                    JSONArray jaList = joCstmValuesMapApp.optJSONArray(cstmFldKey + CST_SERVICE_ARR_SUFFIX);

                    JSONArray jaPhones = new JSONArray();
                    pipedriveCustFieldParsePhone(context, parse2, jaList, jaPhones, bFirst);
                    createUserJSON.put(cstmFldKey, jaPhones);
                    joCstmValuesMapApp.remove(cstmFldKey);
                    bFirst = false;
                } else {

                    // Other multi-part values are joined with spaces, so "Main St!#!5" is sent as
                    // "Main St 5".
                    if (str.contains("!#!"))
                        str = str.replaceAll("!#!", " ");

                    // The organization name is replaced by its numeric id; -1 means no id was
                    // obtained, and the field is then left out rather than sent as text.
                    if ("org_id".equalsIgnoreCase(cstmFldKey)) {
                        int id = pipedriveGetCompanyId(context, str);
                        if (id == -1)
                            continue;

                        str = "" + id;

                    }

                    createUserJSON.put(cstmFldKey, str);
                }
            }

            // A name is required, so one is built from first and last names when no mapping
            // supplied it: "Ann" and "" gives "Ann" after trim, and two empty parts abort the
            // send.
            if (TextUtils.isEmpty(createUserJSON.optString("name"))) {
                str = (createUserJSON.optString("first_name", "") + " " +
                        createUserJSON.optString("last_name", "")).trim();
                if (TextUtils.isEmpty(str)) {
                    handlePipedriveNameError(context);
                    return false;
                }
                createUserJSON.put("name", str);
            }
        } else {
            Log.d("CardData", "sendToPipedriveCrm pd without custom fields");

            bFirst = true;
            boolean bFirstEmail = true;

            // BCR_Note holds the key of the custom field that collects the extra values
            boolean bBCRNote = (Crm.getIntPrefsByKey(context, "cr_custom_fld") == 1);
            String BCR_Note = "";
            // The note field is used only when the preference is on and a key is found; an empty
            // key turns collection off, so ":" fields are then dropped.
            if (bBCRNote) {
                BCR_Note = getPipedriveCustomField(context);
                bBCRNote = !TextUtils.isEmpty(BCR_Note);
            }
            String notes = "";

            for (int i = 0; i < 21; i++) {
                str = getField(fldNameApp[i], 0).trim();
                // Every app field containing "Name" is appended before the emptiness test, with a
                // trim at each step: "Ann" + "" + "Lee" gives "Ann Lee" with no extra spaces.
                if (fldNameApp[i].contains("Name")) {
                    name = (name + " " + str).trim();
                    continue;
                }

                if (TextUtils.isEmpty(str))
                    continue;

                // "phone work" splits into the label "work"; the first phone added is marked
                // primary.
                if (fldNamePipedive[i].contains("phone")) {
                    String[] parts = fldNamePipedive[i].split(" ");
                    jPhones.put(getPipedriveTmpJson(parts[1], str, bFirst));
                    bFirst = false;
                } else if (fldNamePipedive[i].contains("email")) {
                    // A space means several addresses; only those passing Utils.isEmailValid are
                    // kept, the first labeled "work" and primary, the rest "other". A value
                    // without a space is added as "work" without that check.
                    if (str.contains(" ")) {
                        //parse str on email list
                        String[] emails = str.split(" ");
                        for (int j = 0; j < emails.length; j++) {
                            if (Utils.isEmailValid(emails[j])) {
                                String valStr = bFirstEmail ? "work" : "other";
                                jEmails.put(getPipedriveTmpJson(valStr, emails[j], bFirstEmail));
                                bFirstEmail = false;
                            }
                        }
                    } else {
                        jEmails.put(getPipedriveTmpJson("work", str, bFirstEmail));
                        bFirstEmail = false;
                    }
                } else if (fldNameApp[i].equalsIgnoreCase("Company")) {
                    // The company goes under org_id only when an id is found; otherwise no
                    // organization is sent.
                    int id = pipedriveGetCompanyId(context, str);
                    if (id != -1)
                        createUserJSON.put(fldNamePipedive[i], id);
                } else if (fldNamePipedive[i].contains(":")) {  //custom fields
                    if (bBCRNote) {
                        int index = fldNamePipedive[i].indexOf(":");
                        // ":city" with "Paris" appends "city : Paris;\r" to the note text.
                        str = String.format("%s : %s;\r",
                                fldNamePipedive[i].substring(index + 1, fldNamePipedive[i].length()), str);
                        notes = notes + str;
                    }
                } else {
                    createUserJSON.put(fldNamePipedive[i], str);
                }
            }

            if (TextUtils.isEmpty(name)) {
                handlePipedriveNameError(context);
                return false;
            }

            if (!TextUtils.isEmpty(name)) {
                createUserJSON.put("name", name);
            }

            // bFirst is false only after at least one phone was added, so the phone array is never
            // sent empty; the email flag works the same way.
            if (!bFirst)
                createUserJSON.put("phone", jPhones);

            if (!bFirstEmail)
                createUserJSON.put("email", jEmails);

            if (!TextUtils.isEmpty(notes) && bBCRNote)
                createUserJSON.put(BCR_Note, notes);

            Log.d("CardData", "sendToPipedriveCrm BCR_Note: " + bBCRNote);
        }

        Log.d("CardData", "sendToPipedriveCrm create jo: " + createUserJSON);
        String[] resp = Crm.requestToPipedriveCrm(context, 3, "persons", "", createUserJSON, true);

        if (resp == null)
            return false;

        // Only 201 counts as created; every other status falls through to the error parsing below.
        if ("201".equalsIgnoreCase(resp[0])) {
            Log.d("CardData", "sendToPipedriveCrm SUCC");
            try {
                JSONObject joData = new JSONObject(resp[1]);
                JSONObject jo = null;
                String id = "";

                // A 201 reply without success=true still counts as sent, but no attachments are
                // uploaded because there is no id.
                if (joData.optBoolean("success", false)) {
                    jo = joData.getJSONObject("data");
                    id = jo.optString("id");
                } else
                    return true;


                // attach file
                if (!TextUtils.isEmpty(id)) {
                    // "Attach" holds a JSON array of objects with filePath and cardNote. Each file
                    // is named from its note and a 1-based position: note "Visit" at index 0 gives
                    // "Visit_1.".
                    String sAttach = getField("Attach", 0);
                    if (!TextUtils.isEmpty(sAttach)) {
                        JSONArray jaAttach = new JSONArray(sAttach);
                        if (jaAttach.length() > 0) {
                            for (int i = 0; i < jaAttach.length(); i++) {
                                JSONObject joItem = jaAttach.getJSONObject(i);
                                if (joItem == null) {
                                    Log.e("CardData", "sendToPipedriveCrm attach file null json item: " + i);
                                    continue;
                                }

                                // A failed upload only shows a toast; the other files are still
                                // tried and the result stays true.
                                if (!pipedriveAttachFiles(context, joItem.optString("filePath"),
                                        String.format("%s_%d.", joItem.optString("cardNote"), i + 1), id)) {
                                    showToastAttachError(context);
                                }
                            }
                        }
                    }
                }


            } catch (Exception e) {
                // A parse or attachment error is only logged; the person already exists, so true
                // is still returned.
                Log.e("CardData", "sendToPipedriveCrm E56: " + e.getMessage());
            }

            return true;
        }

        try {
            // A non-numeric status or a non-JSON body lands in the catch and is only logged.
            // Otherwise Utils.getSmartDescriptionError returns three strings, the third read as a
            // "true"/"false" flag for ErrorLog.
            int code = Integer.parseInt(resp[0]);
            JSONObject joError = new JSONObject(resp[1]);
            String sErr = joError.optString("error");
            if (!TextUtils.isEmpty(sErr)) {
                String err[] = Utils.getSmartDescriptionError(context, "pipedrivecrm",
                        code, sErr, "");
                ErrorLog.set(code, err[0], err[1],
                        err[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToPipedriveCrm E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Formats the missing-field message with "Name" and clears NEED_SEND_ERROR before recording
     * the error.
     */
    private void handlePipedriveNameError(Context context) {
        Log.e("CardData", "Err - empty Name");
        String errMsg = String.format(context.getString(R.string.prefs_crm_not_filled_msg), "Name");
        NEED_SEND_ERROR = false;
        ErrorLog.set(0, errMsg, "", true, ErrorLog.TypeTask.SAVE);

    }

    /**
     * Returns the id of the first entry in ja whose name equals name, ignoring case; entries
     * without a name are skipped. With no match, or if the scan throws, a new organization is
     * created, and -1 is returned if that fails.
     */
    private int serchOrAddCompanyToPipedriveCrm(Context context, String name, JSONArray ja) {
        int id = -1;
        try {
            boolean bCompanyExsist = false;
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = (JSONObject) ja.get(i);
                String c = jo.optString("name");
                if (TextUtils.isEmpty(c))
                    continue;

                if (name.equalsIgnoreCase(c)) {
                    bCompanyExsist = true;
                    id = jo.optInt("id");
                    break;
                }
            }

            if (bCompanyExsist) {
                Log.d("CardData", "serchOrAddCompanyToPipedriveCrm id: " + id);
                return id;
            }

        } catch (Exception e) {
        }

        try {
            id = addCompanyToPipedriveCrm(context, name);
        } catch (Exception e) {
        }

        return id;
    }

    /**
     * Returns data.id from a 201 reply with success=true, and -1 for a null response, success
     * false or missing data; any other status returns -1 unchanged. optInt yields 0 if data has no
     * id.
     */
    private int addCompanyToPipedriveCrm(Context context, String name) throws Exception {
        int id = -1;
        JSONObject creteOrgJson = new JSONObject();
        creteOrgJson.put("name", name);
        String[] resp = Crm.requestToPipedriveCrm(context, 3, "organizations/",
                "", creteOrgJson, true);

        JSONObject jObj, jObj2;

        if (resp == null)
            return -1;
        if ("201".equalsIgnoreCase(resp[0])) {
            jObj2 = new JSONObject(resp[1]);
            if (!jObj2.optBoolean("success"))
                return -1;

            jObj = jObj2.optJSONObject("data");
            if (jObj == null)
                return -1;

            id = jObj.optInt("id");
            Log.d("CardData", String.format("addCompanyToPipedriveCrm added company: %s; id: %d", name, id));
        }

        return id;
    }

    /**
     * Builds one multi-value entry of the form {label, value, primary}, as used in the phone and
     * email arrays; null if building it fails.
     */
    private JSONObject getPipedriveTmpJson(String label, String val, boolean bPrimary) {
        try {
            JSONObject o = new JSONObject();
            o.put("label", label);
            o.put("value", val);
            o.put("primary", bPrimary);
            return o;
        } catch (Exception e) {
        }

        return null;
    }

    // request1 uploads the file to the person (multipart)
    // request2 updates the name and description of the uploaded file
    private boolean pipedriveAttachFiles(Context context, String filePath, String cardNote, String itemId) {
        // With no path there is nothing to upload, so it fails at once.
        if (TextUtils.isEmpty(filePath))
            return false;

        // The same key is sent as a bearer token on both the upload request and the update
        // request.
        String crmSec = Crm.getCrmSecurityKey(context);

        try {
            //request1
            RestClient rc = new RestClient("https://api-proxy.pipedrive.com/files");
            rc.addMultipartFilePart("file", filePath);
            rc.addMultipleParam("person_id", itemId);
            rc.addHeader("Authorization", "Bearer " + crmSec);

            rc.execute(RestClient.POST_MULTIPART_METHOD);
            String response = rc.getResponse();
            int code = rc.getResponseCode();
            Log.d("CardData", String.format("pipedriveAttachFiles send file code: %d; resp: %s", code, response));

            // The follow-up update runs only after a 201 with success=true, because it needs
            // data.id from this reply.
            if (code == 201) {
                JSONObject jsonData = new JSONObject(response);
                //check
                if (jsonData.getBoolean("success")) {
                    JSONObject jData = jsonData.getJSONObject("data");
                    String fileId = jData.getString("id");

                    JSONObject jo = new JSONObject();
                    // The trailing dot in cardNote sits between the note and the value from
                    // Utils.getFileExt; the description removes every dot, so "Visit_1." becomes
                    // "Visit_1".
                    jo.put("name", (cardNote + Utils.getFileExt(filePath)));
                    jo.put("description", cardNote.replace(".", ""));
                    Log.d("CardData", "pipedriveAttachFiles json: " + jo);

                    //request2
                    String url2 = "https://api-proxy.pipedrive.com/files/" + fileId;
                    RestClient rc2 = new RestClient(url2);
                    rc2.addHeader("Authorization", "Bearer " + crmSec);
                    rc2.setJSON(jo);

                    try {
                        rc2.execute(RestClient.PUT_JSON_METHOD);
                        String response2 = rc2.getResponse();
                        int code2 = rc2.getResponseCode();
                        Log.d("CardData", String.format("pipedriveAttachFiles update file code: %d; resp: %s", code2, response2));

                        // Only 200 on the update counts; a file that uploads but fails the update
                        // still returns false.
                        if (code2 == 200)
                            return true;

                    } catch (Exception e) {
                        Log.e("CardData", "pipedriveAttachFiles update file E: " + e.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            Log.e("CardData", "pipedriveAttachFiles E: " + e.getMessage());
        }

        return false;
    }

    // request1 creates the file record for the lead or contact (json)
    // request2 sends the file data via multipart with the ".ASPXAUTH" cookie
    private boolean bpmAttachFiles(Context context, String filePath, String coMentsStr, String id, boolean isLead) {
        Log.d("CardData", "bpmAttachFiles(" + filePath + ", " + coMentsStr + ", " + id + ")", 5);

        // With no path there is nothing to upload, so it fails at once.
        if (TextUtils.isEmpty(filePath))
            return false;

        String sUrl = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(context));
        // The prefix chooses the lead or contact file collection and is reused in the upload URL,
        // so both requests address the same collection.
        String sPrefix = isLead ? "FileLeadCollection" : "ContactFileCollection";
        String authStr = CrmData.getCrmSecurityKey(context);
        JSONObject jo = new JSONObject();

        try {
            jo.put("Name", (coMentsStr + Utils.getFileExt(filePath)));
            jo.put("Notes", "File added from BCR");
            jo.put("TypeId", "529bc2f8-0ee0-df11-971b-001d60e938c6");
            jo.put("Version", "1");
            // The owner key depends on isLead and must match the collection chosen by the prefix.
            jo.put(isLead ? "LeadId" : "ContactId", id);

        } catch (Exception e) {
            Log.e("CardData", "bpmAttachFiles json E: " + e.getMessage());
            return false;
        }

        Log.d("CardData", "bpmAttachFiles jo: " + jo);

        String[] resp = requestToBpmCrm(context, sPrefix, 3, jo.toString(), true);
        if (resp == null) return false;

        String fileID = "";
        // Step 1 succeeds only on 201 with a non-empty body; the new record id is read from d.Id.
        if ("201".equalsIgnoreCase(resp[0])) {
            String body = resp[1];
            if (body.isEmpty()) {
                Log.e("CardData", "bpmAttachFiles (step1) response isEmpty.");
                return false;
            }

            Log.d("CardData", "bpmAttachFiles (step1) resp: " + body);
            try {
                JSONObject joD = new JSONObject(body);
                JSONObject d = joD.optJSONObject("d");
                fileID = d.optString("Id");
            } catch (Exception e) {
                Log.e("CardData", "bpmAttachFiles (step1) id E: " + e.getMessage());
                return false;
            }
        } else {
            Log.e("CardData", "bpmAttachFiles (step1) code: " + resp[0] + "; resp: " + resp[1]);
            return false;
        }

        if (fileID == null || fileID.isEmpty()) {
            Log.e("CardData", "bpmAttachFiles (step2) fileID is empty or null.");
            return false;
        }

        //send file multipart
        sUrl += sPrefix + "(guid'" + fileID + "')/Data";
        RestClient rc;

        int code = 0;
        String response = "";

        try {
            rc = new RestClient(sUrl);
            rc.addMultipartFilePart("FILES", filePath);
            // The file upload is authorized by the ".ASPXAUTH" cookie, unlike the first request.
            rc.addCookies(".ASPXAUTH", authStr);

            rc.execute(RestClient.PUT_MULTIPART_METHOD);
            response = rc.getResponse();
            code = rc.getResponseCode();

        } catch (Exception e) {
            Log.e("CardData", "bpmAttachFiles E: " + e.getMessage());
            return false;
        }

        Log.d("CardData", String.format("bpmAttachFiles send file (step2) code: %d; resp: %s ", code, response));

        // Only 204 counts as success; any other code returns false.
        if (code == 204) {
            Log.d("CardData", "bpmAttachFiles success");
            return true;
        }

        return false;
    }

    /**
     * Returns true only when the contact profile lookup for this email answers 200, that is, a
     * contact with the email exists; false for an empty email, any other status or an exception.
     */
    private boolean hubspotSeekEmailDublicate1(Context context, String email) {
        if (TextUtils.isEmpty(email))
            return false;

        String apiKey, oAuthKey, sUrl;
        apiKey = Crm.getCrmPassword(context);
        oAuthKey = Crm.getCrmSecurityKey(context);
        try {
            String contactLink = "https://api.hubapi.com/" + String.format("contacts/v1/contact/email/%s/profile", email);
            Log.d("CardData", "hubspotSeekEmailDublicate url: " + contactLink);
            sUrl = contactLink;
            // The OAuth key takes priority: when it is empty, the API key is added as a query
            // parameter, otherwise the OAuth key goes in a bearer header.
            if (TextUtils.isEmpty(oAuthKey)) {
                sUrl += ("?hapikey=" + apiKey);
            }

            RestClient rc = new RestClient(sUrl);
            if (!TextUtils.isEmpty(oAuthKey))
                rc.addHeader("Authorization", "Bearer " + oAuthKey);

            rc.execute(RestClient.GET_METHOD);
            String response = rc.getResponse();
            int code = rc.getResponseCode();
            Log.d("CardData", String.format("hubspotSeekEmailDublicate code: %d; resp: %s ", code, response), 5);

            if (code == 200) {
                return true;
            }

        } catch (Exception e) {
            Log.e("CardData", "hubspotSeekEmailDublicate E: " + e.getMessage());
        }


        return false;

    }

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
			restClient.execute(RestClient.POST_JSON_METHOD);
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
                restClient.execute(RestClient.POST_MULTIPART_METHOD);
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
            rest.execute(RestClient.POST_JSON_METHOD);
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
                rest.execute(RestClient.POST_JSON_METHOD);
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


    /**
     * The add calls are used as returning a two-element array: element 0 is the HTTP status as
     * text and element 1 is the response body. The boolean argument controls whether the country
     * is sent. The method returns true only when one of at most two attempts gets 201, and
     * exceptions raised inside the try are caught and logged instead of propagating.
     */
    private boolean sendToInsightlyCrm(Context ctx, String apiKey) throws Exception {
        String[] savedIds = null;
        try {
            boolean needSaveLead = Crm.isLeadNeedSave(ctx);

            savedIds = needSaveLead ? addLeadToInsightlyCrm(ctx, apiKey, true) : addContactToInsightlyCrm(ctx, apiKey, true);
            // A null result ends the save quietly, without an ErrorLog entry.
            if (savedIds == null)
                return false;

            // On 201, the body in savedIds[1] is the JSON that insightlyAttachAllFiles reads for
            // LEAD_ID or CONTACT_ID.
            if ("201".equalsIgnoreCase(savedIds[0])) {
                Log.d("CardData", "sendToInsightlyCrm SUCCESS: " + savedIds[1], 5);
                insightlyAttachAllFiles(ctx, apiKey, savedIds[1], needSaveLead);

                return true;
            } else if ("400".equalsIgnoreCase(savedIds[0])
                    && savedIds[1].contains("COUNTRY' contains an invalid country")) {
                // retry once, this time without the country the CRM rejected
                savedIds = needSaveLead ? addLeadToInsightlyCrm(ctx, apiKey, false) : addContactToInsightlyCrm(ctx, apiKey, false);
                // The result of the second attempt replaces the first, so a failed retry is what
                // gets recorded below.
                if (savedIds == null)
                    return false;
                if ("201".equalsIgnoreCase(savedIds[0])) {
                    Log.d("CardData", "sendToInsightlyCrm; SUCC: " + savedIds[1], 5);
                    insightlyAttachAllFiles(ctx, apiKey, savedIds[1], needSaveLead);

                    return true;
                }
            }

            // Reached for every non-201 result. If the status text is not numeric, parseInt throws
            // and the catch below only logs it.
            ErrorLog.set(Integer.parseInt(savedIds[0]), "", savedIds[1], false, ErrorLog.TypeTask.SAVE);
        } catch (Exception e) {
            // savedIds is still null when the first add call itself threw, so the exception
            // message is logged in place of the response body.
            Log.e("CardData", "sendToInsightlyCrm Error code: " + (savedIds != null ? savedIds[0] : "") +
                    "; message: " + (savedIds != null ? savedIds[1] : e.getMessage()));
        }

        return false;
    }

    /**
     * Runs only if the card's "Attach" field holds a JSON array and the save response contains the
     * matching record id; otherwise nothing is uploaded. Files are sent one after another. An
     * exception, such as malformed JSON, stops the remaining uploads and is only logged.
     */
    private void insightlyAttachAllFiles(Context context, String apiKey, String onSaveResult, boolean isLead) {
        try {
            String filesForAttach = getField("Attach", 0);
            if (!TextUtils.isEmpty(filesForAttach)) {
                long onSaveId = -1;
                JSONObject json = new JSONObject(onSaveResult);
                if (isLead)
                    onSaveId = json.optLong("LEAD_ID", -1);
                else
                    onSaveId = json.optLong("CONTACT_ID", -1);
                json.optBoolean("success", false);

                // -1 is the optLong default, meaning the id key was missing from the save
                // response.
                if (onSaveId != -1) {
                    String id = onSaveId + "";
                    JSONArray filesOnCard = new JSONArray(filesForAttach);
                    if (filesOnCard.length() > 0) {
                        for (int ind = 0; ind < filesOnCard.length(); ind++) {
                            JSONObject obj = filesOnCard.getJSONObject(ind);
                            if (obj == null) {
                                Log.e("CardData", "insightlyAttachAllFiles attach file null json: item " + ind);
                                continue;
                            }
                            String filePath = obj.optString("filePath");
                            String.format("%s_%d.", obj.optString("cardNote"), ind);
                            // The boolean result is not checked, so a failed upload does not stop
                            // the later files.
                            insightlyAttachFiles(context, apiKey, filePath, id, isLead);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("CardData", "insightlyAttachAllFiles E56: " + ex.getMessage());
        }
    }

    /**
     * Builds the upload URL from the record kind and id. For a lead with id 42, the path ends in
     * Leads/42/FileAttachments. Returns true only when the response code is 201; any exception is
     * logged and gives false.
     */
    private boolean insightlyAttachFiles(Context context, String apiKey, String path, String onSaveId, boolean isLead) throws Exception {
        boolean success = false;
        String url = "https://api.insight.ly/v2.2/" + (isLead ? "Leads/" : "Contacts/") + onSaveId + "/FileAttachments";
        Log.d("CardData", "insightlyAttachFiles; url = " + url, 5);

        try {

            RestClient client = new RestClient(url);

            client.addHeader("Content-Type", "application/json;charset=UTF-8");
            // The Basic credential is just the API key, Base64-encoded. NO_WRAP keeps any line
            // break out of the header value.
            client.addHeader("Authorization", "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.NO_WRAP));

            // Sends the file at the given path as the multipart part named "file".
            client.addMultipartFilePart("file", path);

            client.execute(RestClient.POST_MULTIPART_METHOD);
            String response = client.getResponse();

            int responseCode = client.getResponseCode();
            Log.d("CardData", "insightlyAttachFiles resp: " + response + " code: " + responseCode, 5);
            success = responseCode == 201;

        } catch (Exception ex) {
            Log.e("CardData", "insightlyAttachFiles E: " + ex.getMessage());

        }

        return success;

    }

    /**
     * An empty value still adds the element, just with no text, so the tag is present with no
     * content.
     */
    private void addItemToXmlForHighriseCrm(Document doc, Element parentRoot, String rootName, String fieldValue) throws Exception {
        Element item = doc.createElement(rootName);
        if (!TextUtils.isEmpty(fieldValue))
            item.appendChild(doc.createTextNode(fieldValue));
        parentRoot.appendChild(item);
    }

    /**
     * Creates a container holding two child elements. For example, it produces email-address with
     * location Work and address set to the card's email.
     */
    private void addItemExToXmlForHighriseCrm(Document doc, Element root, String rootName, String rootField1, String field1Val, String rootField2, String field2Val) throws Exception {
        Element item = doc.createElement(rootName);
        root.appendChild(item);

        addItemToXmlForHighriseCrm(doc, item, rootField1, field1Val);
        addItemToXmlForHighriseCrm(doc, item, rootField2, field2Val);
    }

    /**
     * Three-child form used for instant messengers, where the third child carries the protocol.
     */
    private void addItemEx2ToXmlForHighriseCrm(Document doc, Element root, String rootName, String rootField1, String field1Val, String rootField2, String field2Val, String rootField3, String field3Val) throws Exception {
        Element item = doc.createElement(rootName);
        root.appendChild(item);

        addItemToXmlForHighriseCrm(doc, item, rootField1, field1Val);
        addItemToXmlForHighriseCrm(doc, item, rootField2, field2Val);
        addItemToXmlForHighriseCrm(doc, item, rootField3, field3Val);
    }

    /**
     * Steps run in this order: array length checks, Highrise login, XML construction, then a POST
     * to people.xml authorised with the session id and the password. Returns true only on 201.
     */
    private boolean sendToHighriseCrm(Context ctx, String login, String password, String accountName) throws Exception {
        String sessId = "";
        String xml = "";

        // Each loop below reads both arrays at the same index. Mismatched lengths would fall out
        // of bounds or skip fields, so any mismatch aborts before logging in.
        if (bcrFieldsForHighriseCrmMain.length != crmFieldsForHighriseCrmMain.length) {
            Log.e("CardData", "sendToHighriseCrm bcrMain.length != crmMain.length");
            return false;
        }
        if (bcrFieldsForHighriseEmailsCrm.length != crmFieldsForHighriseEmailsCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrEmails.length != crmEmails.length");
            return false;
        }
        if (bcrFieldsForHighrisePhonesCrm.length != crmFieldsForHighrisePhonesCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrPhones.length != crmPhones.length");
            return false;
        }
        if (bcrFieldsForHighriseWebCrm.length != crmFieldsForHighriseWebCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrWeb.length != crmWeb.length");
            return false;
        }
        if (bcrFieldsForHighriseMessengersCrm.length != crmFieldsForHighriseMessengersCrm.length) {
            Log.e("CardData", "sendToHighriseCrm  bcrMessengers.length != crmMessengers.length");
            return false;
        }
        if (bcrFieldsForHighriseTwitterCrm.length != crmFieldsForHighriseTwitterCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrTwitter.length != crmTwitter.length");
            return false;
        }

        if (bcrFieldsForHighriseAddressesCrm.length != crmFieldsForHighriseAddressesCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrAddresses.length != crmAddresses.length");
            return false;
        }
        if (bcrFieldsForHighriseCustomCrm.length != crmFieldsForHighriseCustomCrm.length) {
            Log.e("CardData", "sendToHighriseCrm bcrCustom.length != crmCustom.length");
            return false;
        }

        // The returned id is later used as the user name in Basic authorisation. An empty id means
        // login failed, and this method adds no ErrorLog entry of its own.
        sessId = Crm.highriseCrmLogin(ctx, login, password, accountName, false);
        if (TextUtils.isEmpty(sessId))
            return false;
        Log.d("CardData", "sendToHighriseCrm sessId received", 5);

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            // Main fields are appended first as direct children of person, followed by one
            // contact-data element.
            Element root = doc.createElement("person");
            doc.appendChild(root);

            String fieldVal = "";
            for (int ind = 0; ind < bcrFieldsForHighriseCrmMain.length; ind++) {
                fieldVal = getField(bcrFieldsForHighriseCrmMain[ind], 0);

                // custom fields have no own tag, so they are appended to the background text
                if (bcrFieldsForHighriseCrmMain[ind].equalsIgnoreCase("Description")) {
                    // Example: JobDepartment "Sales" and Status "New" add "Department: Sales;
                    // \rStatus: New; \r" after the card's description.
                    for (int inx2 = 0; inx2 < bcrFieldsForHighriseCustomCrm.length; inx2++) {
                        String customFieldVal = getField(bcrFieldsForHighriseCustomCrm[inx2], 0);
                        if (!TextUtils.isEmpty(customFieldVal))
                            fieldVal += crmFieldsForHighriseCustomCrm[inx2] + ": " + customFieldVal + "; \r";
                    }
                }

                // A bare handle such as "jdoe" is prefixed with the linkedin.com/in/ profile path.
                // Values that already contain linkedin.com are sent unchanged.
                if (bcrFieldsForHighriseCrmMain[ind].equalsIgnoreCase("linkedin")
                        && !TextUtils.isEmpty(fieldVal) && !fieldVal.contains("linkedin.com"))
                    fieldVal = "http://www.linkedin.com/in/" + fieldVal;

                if (!TextUtils.isEmpty(fieldVal))
                    addItemToXmlForHighriseCrm(doc, root, crmFieldsForHighriseCrmMain[ind], fieldVal);
            }

            Element emailRoot = null;
            // contact-data is always added, even if no group below contributes anything.
            Element contactData = doc.createElement("contact-data");
            root.appendChild(contactData);
            for (int ind = 0; ind < bcrFieldsForHighriseEmailsCrm.length; ind++) {
                String email = getField(bcrFieldsForHighriseEmailsCrm[ind], 0);
                if (TextUtils.isEmpty(email))
                    continue;

                // The email-addresses container is created only for the first non-empty email, so
                // no empty container is written.
                if (emailRoot == null) {
                    emailRoot = doc.createElement("email-addresses");
                    contactData.appendChild(emailRoot);
                }
                // the field may hold several space separated addresses; only the first one is sent
                if (!Utils.isEmailValid(email)) {
                    String[] spl = email.split(" ");
                    if (spl.length <= 1) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, ctx.getString(R.string.invalid_email_address) + " - " + email, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    if (!Utils.isEmailValid(spl[0])) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, ctx.getString(R.string.invalid_email_address) + " - " + spl[0], "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    email = spl[0];
                }
                addItemExToXmlForHighriseCrm(doc, emailRoot, "email-address", "location", crmFieldsForHighriseEmailsCrm[ind], "address", email);
            }

            Element phoneRoot = null;
            // Adds one phone-number per non-empty card field, using the same label as the
            // location, such as Mobile.
            for (int ind = 0; ind < bcrFieldsForHighrisePhonesCrm.length; ind++) {
                String value = getField(bcrFieldsForHighrisePhonesCrm[ind], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (phoneRoot == null) {
                        phoneRoot = doc.createElement("phone-numbers");
                        contactData.appendChild(phoneRoot);
                    }
                    addItemExToXmlForHighriseCrm(doc, phoneRoot, "phone-number", "location", crmFieldsForHighrisePhonesCrm[ind], "number", value);
                }
            }

            Element tagRoot = null;
            for (int ind = 0; ind < bcrFieldsForHighriseWebCrm.length; ind++) {
                String value = getField(bcrFieldsForHighriseWebCrm[ind], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (tagRoot == null) {
                        tagRoot = doc.createElement("web-addresses");
                        contactData.appendChild(tagRoot);
                    }
                    addItemExToXmlForHighriseCrm(doc, tagRoot, "web-address", "location", crmFieldsForHighriseWebCrm[ind], "url", value);
                }
            }

            // tagRoot is reused for each group, so it is reset here to make the next group create
            // its own container.
            tagRoot = null;
            for (int ind = 0; ind < bcrFieldsForHighriseMessengersCrm.length; ind++) {
                String value = getField(bcrFieldsForHighriseMessengersCrm[ind], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (tagRoot == null) {
                        tagRoot = doc.createElement("instant-messengers");
                        contactData.appendChild(tagRoot);
                    }
                    // The protocol is taken from the card field name, so the Skype value is sent
                    // with protocol Skype.
                    addItemEx2ToXmlForHighriseCrm(doc, tagRoot, "instant-messenger"
                            , "location", crmFieldsForHighriseMessengersCrm[ind]
                            , "address", value
                            , "protocol", bcrFieldsForHighriseMessengersCrm[ind]);
                }
            }

            tagRoot = null;
            for (int ind = 0; ind < bcrFieldsForHighriseTwitterCrm.length; ind++) {
                String value = getField(bcrFieldsForHighriseTwitterCrm[ind], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (tagRoot == null) {
                        tagRoot = doc.createElement("twitter-accounts");
                        contactData.appendChild(tagRoot);
                    }
                    addItemExToXmlForHighriseCrm(doc, tagRoot, "twitter-account", "location", crmFieldsForHighriseTwitterCrm[ind], "username", value);
                }
            }

            Element addressesRoot = null;
            Element addressRoot = null;
            // All non-empty address parts go into a single address element, which is created
            // together with its addresses parent when the first non-empty part is found.
            for (int ind = 0; ind < bcrFieldsForHighriseAddressesCrm.length; ind++) {
                String value = getField(bcrFieldsForHighriseAddressesCrm[ind], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (addressesRoot == null) {
                        addressesRoot = doc.createElement("addresses");
                        contactData.appendChild(addressesRoot);
                        addressRoot = doc.createElement("address");
                        addressesRoot.appendChild(addressRoot);
                    }
                    addItemToXmlForHighriseCrm(doc, addressRoot, crmFieldsForHighriseAddressesCrm[ind], value);
                }
            }

            // The Work location is added only if at least one address part was written.
            if (addressRoot != null)
                addItemToXmlForHighriseCrm(doc, addressRoot, "location", "Work");

            // Serialises the DOM into a string using a default Transformer.
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);

            xml = writer.toString();
            Log.d("CardData", "sendToHighriseCrm XML: " + xml);
        } catch (ParserConfigurationException pce) {
            Log.e("CardData", "sendToHighriseCrm E1: " + pce.getMessage());
        } catch (TransformerException tfe) {
            Log.e("CardData", "sendToHighriseCrm E2: " + tfe.getMessage());
        }

        // The account name selects the API base URL, and people.xml is the resource that creates a
        // person.
        String url = Crm.getHighriseCrmApiUrl(accountName, "people.xml");
        RestClient client = new RestClient(url);

        client.addBaseAuthorization(sessId, password);
        client.addHeader("Content-Type", "application/xml");
        client.setXML(xml);

        try {
            // A failed request returns false without an ErrorLog entry, unlike the non-201 path
            // below.
            client.execute(RestClient.POST_XML_METHOD);
        } catch (Exception ex) {
            Log.e("CardData", "sendToHighriseCrm E: " + ex.getMessage() + "; code: " + client.getResponseCode());
            return false;
        }
        // Removes a leading byte-order mark, if present, before the body is logged or stored. Only
        // the first occurrence is removed.
        String response = client.getResponse().replaceFirst("\uFEFF", "");

        Log.d("CardData", "sendToHighriseCrm resp: " + response + "; code: " + client.getResponseCode());

        // Only 201 counts as success. Any other code is recorded together with the cleaned
        // response body.
        if (client.getResponseCode() == 201) {
            return true;
        } else {
            ErrorLog.set(client.getResponseCode(), "", "", response, false, ErrorLog.TypeTask.SAVE);

            return false;
        }
    }


    /**
     * Builds a Freshsales contact or lead, posts it, then adds a note and any attached files to
     * the created record. Returns true only after a 200 reply with a body. A missing last name, an
     * invalid email, a non-200 reply or any exception yields false.
     */
    private boolean sendToFreshsalesCrm(Context context) {
        String crm_entity_field;
        String middle_name = "";

        String bcrValue;

        // entries with a space are not sent as fields but appended to the note as "<label>:<value>"
        final String[] crmFieldsForFreshsalesCrm = {
                "MiddleName",
                "first_name",
                "last_name",
                "work_number",
                "mobile_number",
                "d Fax",
                "department",
                "job_title",
                "company",
                "d Web",
                "email",
                "address",
                "city",
                "state",
                "zipcode",
                "country",
                "d Skype",
                "twitter",
                "facebook",
                "linkedin",
                "recent_note",
        };


        // When the stored security key is set, it is used directly as the owner id; otherwise the
        // owner is looked up by the CRM user name.
        final String crmUserId = Crm.getCrmSecurityKey(context);
        String owner_id = TextUtils.isEmpty(crmUserId)
                ? Crm.freshsalesGetOwnerId(context, Crm.getCrmUserName(context))
                : crmUserId;

        // is_lead picks the API resource path ("/api/leads" or "/api/contacts") and the JSON
        // wrapper key, and later the targetable type for the note and the attachments.
        boolean is_lead = Crm.isLeadNeedSave(context);

        String crm_entity_method ;
        if(!is_lead){
            crm_entity_method= "contact";

        }else{
            crm_entity_method = "lead";

        }

        JSONObject contact;

        try {
            contact = new JSONObject();

            // Description should be always at the end!
            String description = "";

            // Checks run per field in this order: capture the middle name, merge it into the first
            // name, require the last name, fold in the description, skip empties, divert
            // space-named fields to the note, then map the company or a plain field.
            for(int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                bcrValue = getField(bcrFieldsForStandartCrm[i], 0);
                // keeping names
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")){
                    middle_name = bcrValue;
                    continue;
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")
                        && !TextUtils.isEmpty(middle_name)) {
                    // Example: FirstName "Ann" with MiddleName "Lee" gives "Ann Lee". The trim
                    // removes the leftover space when the first name is empty, leaving just "Lee".
                    bcrValue = String.format("%s %s", bcrValue, middle_name).trim();
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")
                        && TextUtils.isEmpty(bcrValue)) {
                    // The save stops before any network request, because LastName comes before
                    // Company in the array, so no company has been searched for or created yet.
                    ErrorLog.set(0, context.getString(R.string.fill_mandatory_field_msg) +
                            " LastName", "", true, ErrorLog.TypeTask.SAVE);
                    return false;
                }

                // compile description
                if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")){

                    // Description is the last entry, so by now description holds every labelled
                    // value. The card text without URLs is put in front; for example, "met at
                    // expo" plus "Fax:555 Web:site" becomes "met at expo Fax:555 Web:site".
                    description = String.format("%s %s", getField("DescrWithoutUrls", 0).trim(),
                            description).trim();
                    continue;
                }
                // skip empty fields
                if (TextUtils.isEmpty(bcrValue)) {
                    continue;
                }

                crm_entity_field = crmFieldsForFreshsalesCrm[i];
                if(crm_entity_field.contains(" ")){
                    // The label is the text after the space, so "d Fax" with value "555" appends
                    // "Fax:555" to the note instead of sending a fax field.
                    description = String.format("%s %s:%s", description,
                            crm_entity_field.split(" ")[1], bcrValue).trim();
                    continue;
                }
                // Leads get an embedded company object holding the name. Contacts need a sales
                // account id, found by search or else created. A contact is sent without a company
                // link when both calls give an empty or null id.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
                    if(is_lead){
                        contact.put("company", new JSONObject().put("name", bcrValue));
                    } else {
                        String id = freshsalesSearchCompany(context, bcrValue);
                        if (TextUtils.isEmpty(id)) {
                            id = freshsalesAddCompany(context, bcrValue);
                        }
                        if (!TextUtils.isEmpty(id)) {
                            // parseLong throws on a non-numeric id; that lands in the outer catch
                            // and makes the whole save return false.
                            contact.put("sales_account_id", Long.parseLong(id));
                        }
                    }
                } else {
                    if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")) {
                        // For several addresses separated by spaces, the first token that passes
                        // Utils.isEmailValid replaces the value and the rest are dropped.
                        if(bcrValue.contains(" ")) {
                            boolean emailValid = false;
                            String[] emails = bcrValue.split(" ");
                            for(int j = 0; j < emails.length; ++j) {
                                if(Utils.isEmailValid(emails[j])) {
                                    bcrValue = emails[j];
                                    emailValid = true;
                                    break;
                                }
                            }
                            // When no token is valid the save is aborted and NEED_SEND_ERROR is
                            // cleared; the logged text shows the whole original value.
                            if(!emailValid) {
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0, context.getString(R.string.invalid_email_address) +
                                        " - " + bcrValue, "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                        } else if(!Utils.isEmailValid(bcrValue)) {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) +
                                    " - " + bcrValue, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                    contact.put(crm_entity_field, bcrValue);
                }
            } // end for
            // An empty or zero owner id leaves owner_id out of the payload, while a non-numeric
            // one throws into the outer catch.
            if (!TextUtils.isEmpty(owner_id)) {
                long ownerId = Long.parseLong(owner_id);
                if (ownerId != 0L) {
                    contact.put("owner_id", ownerId);
                }
            }
            // Gives the payload the shape {"contact": {...}} or {"lead": {...}}, matching the
            // resource path built from the same name.
            contact = new JSONObject().put(crm_entity_method, contact);

            // Crm.requestToFreshsalesCrm returns an array of status code and body, or null; the
            // code is compared as a string.
            String[] resp = Crm.requestToFreshsalesCrm(context, 3,
                    String.format("/api/%ss", crm_entity_method), "", contact);
            if (resp == null) {
                return false;
            }
            Log.d("CardData", "sendToFreshsalesCrm resp: " + resp[1] + "; code: " + resp[0], 1);

            String result = resp[1];
            String code = resp[0];

            if ("200".equalsIgnoreCase(code)) {
                if (result == null) {
                    ErrorLog.set(200, "", "", false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                // The new record's id is read under the same wrapper key the request used, and it
                // ties the note and the files to that record.
                long contact_id = new JSONObject(resp[1]).getJSONObject(crm_entity_method).getLong("id");
                // save description
                if(!TextUtils.isEmpty(description)) {
                    contact = new JSONObject();
                    contact.put("description", description);
                    contact.put("targetable_type",
                            crm_entity_method.substring(0, 1).toUpperCase()+crm_entity_method.substring(1));
                    contact.put("targetable_id", (contact_id));
                    contact = new JSONObject().put("note", contact);
                    Crm.requestToFreshsalesCrm(context, 3, "/api/notes", "", contact);
                }
                // Attach holds a JSON array of objects with cardNote and filePath. Parse or upload
                // errors are logged or shown as toasts but never change the true result.
                String attachFile = getField("Attach", 0);
                if (!TextUtils.isEmpty(attachFile)) {
                    try {
                        JSONArray jsonArray = new JSONArray(attachFile);
                        if (jsonArray.length() > 0) {
                            String path = "";
                            String file_name = "";
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject attachedFileDesc = jsonArray.getJSONObject(i);
                                if (attachedFileDesc == null) {
                                    Log.e("CardData", "sendToFreshsalesCrm attach file null json: item "+i);
                                } else {
                                    file_name = attachedFileDesc.optString("cardNote");
                                    path = attachedFileDesc.optString("filePath");
                                    // Example: cardNote "front" at index 0 becomes the file name
                                    // "front_0.".
                                    file_name = String.format("%s_%d.", file_name, i);
                                    // Each failed upload shows its own toast, and the loop carries
                                    // on with the remaining files.
                                    if(!freshsalesAttachFiles(context, file_name, path, contact_id, is_lead)){
                                        showToastAttachError(context);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("CardData", "sendToFreshsalesCrm E56: " + ex.getMessage());
                    }
                }
                return true;
            } else {
                // Failure
                if (result == null) {
                    return false;
                }
                // Only the first entry of errors.message is passed to ErrorLog, together with the
                // status code. A reply without that shape logs nothing and still returns false.
                JSONObject jo = new JSONObject(result);
                JSONObject error_o = jo.optJSONObject("errors");
                if (error_o != null) {
                    JSONArray arr = error_o.optJSONArray("message");
                    if (arr != null && arr.length() > 0) {
                        String messsage = arr.getString(0);
                        if (!TextUtils.isEmpty(messsage)) {
                            ErrorLog.set(Utils.strToInt(resp[0], 0), "", messsage, false, ErrorLog.TypeTask.SAVE);
                        }
                    }
                }
                return false;
            }
        } catch (Exception e) {
            // JSON parse failures, a missing id and bad numbers all end here and give false.
            if (!TextUtils.isEmpty(e.getMessage())) {
                Log.e("CardData", "sendToFreshsalesCrm E: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Creates a sales account named company and returns its id as a string. Returns "" when there
     * is no response or no body, and null on a non-200 code or an exception; the caller treats
     * both as "no id".
     */
    private String freshsalesAddCompany(Context context, String company) {
        try {
            JSONObject jo = new JSONObject().put("name", company);
            // The request body has the shape {"sales_account": {"name": company}}, and the id is
            // read back from under the same key.
            jo = new JSONObject().put("sales_account", jo);
            String objectName = "sales_account";
            String[] resp = Crm.requestToFreshsalesCrm(context, 3,
                    String.format("/api/%ss", objectName), "", jo);
            if (resp == null) {
                return "";
            }
            Log.d("CardData", "freshsalesAddCompany resp: " + resp[1] + "; code: " + resp[0], 5);

            String result = resp[1];
            String code = resp[0];

            if ("200".equalsIgnoreCase(code)) {
                if (result == null) {
                    Log.e("CardData", "freshsalesAddCompany NULL Response");
                    return "";
                }
                jo = new JSONObject(resp[1]);
                return jo.getJSONObject(objectName).getLong("id")+"";
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e("CardData", "freshsalesAddCompany E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Looks up a sales account by name and returns the first hit's id as a string. Returns "" when
     * no response or body arrives, and null when nothing matches, the code is not 200 or parsing
     * fails.
     */
    private String freshsalesSearchCompany(Context context, String company) {
        try {
            String[] resp = Crm.requestToFreshsalesCrm(context, 1,
                    String.format("/api/lookup?q=%s&f=name&entities=sales_account",
                            URLEncoder.encode(company,"UTF-8")), "", null);

            if (resp == null) {
                return "";
            }

            Log.d("CardData", "freshsalesSearchCompany resp: " + resp[1] + "; code: " + resp[0], 5);

            String result = resp[1];
            String code = resp[0];

            if ("200".equalsIgnoreCase(code)) {
                if (result == null) {
                    Log.e("CardData", "freshsalesSearchCompany NULL Response");
                    return "";
                }
                JSONObject jo = new JSONObject(resp[1]);
                // Results sit in sales_accounts.sales_accounts. Only the first match is taken,
                // even when several accounts share the name.
                JSONArray jarr = jo.getJSONObject("sales_accounts").
                        getJSONArray("sales_accounts");
                if(jarr != null && jarr.length()>0){
                        long id = jarr.getJSONObject(0).getLong("id");
                        Log.d("CardData", "freshsalesSearchCompany SUCC: "+id, 5);
                        return id+"";
                }
            }
        } catch(Exception e) {
            Log.e("CardData", "freshsalesSearchCompany E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Uploads one file as a multipart document linked to the lead or contact with entity_id.
     * Succeeds only on status 201; any other code, or an exception inside the try, gives false. An
     * exception from Crm.freshsalesGetUrl is not caught here and reaches the caller.
     */
    private boolean freshsalesAttachFiles(Context context, String file_name,
                                           String path, long entity_id, boolean is_lead) throws Exception {
        String targetable_type ;
        String api_url;

        if(is_lead){
            targetable_type = "Lead";
        }else{
            targetable_type = "Contact";
        }

        // The documents endpoint is built from the account base URL and sent through its own
        // RestClient, not through requestToFreshsalesCrm.
        String baseUrl = Crm.freshsalesGetUrl(context, "");
        api_url = String.format("%s/api/documents", baseUrl);

        Log.d("CardData", "freshsalesAttachFiles url: "+api_url, 5);
        try {
            RestClient client = new RestClient(api_url);
            client.addHeader("Content-Type", "multipart/form-data");
            // Authorisation uses the stored CRM key in the "Token token=" form.
            client.addHeader("Authorization", "Token token=" + Crm.getCrmKey(context));
            // The file part is taken from path, while file_name, targetable_id and targetable_type
            // are added as separate form parts.
            client.addMultipartFilePart("file", path);
            client.addMultipleParam("file_name", file_name);
            client.addMultipleParam("targetable_id", ""+entity_id);
            client.addMultipleParam("targetable_type", targetable_type);
            client.execute(RestClient.POST_MULTIPART_METHOD);
            String resp = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "freshsalesAttachFiles resp: " + resp + " code: " + code, 5);
            return (code==201);
        } catch (Exception e) {
            Log.e("CardData", "freshsalesAttachFiles E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds a Base contact or lead from the card and posts it under a "data" wrapper. Returns
     * true on a 200 reply with a body. An invalid email, a failed request or an error reply
     * returns false after logging through ErrorLog.
     */
    private boolean sendToBaseCrm(Context context, String jsonData, String path) throws Exception {
        // Guards the index pairing of the two field arrays; a mismatch would shift values into the
        // wrong CRM fields.
        if(bcrFieldsForBaseCrm.length != crmFieldsForBaseCrm.length) {
            Log.e("CardData", "sendToBaseCrm bcr.length != crm.length");
            return false;
        }

        String objectName;
        String crm_entity_field;
        boolean is_lead = Crm.isLeadNeedSave(context);

        // objectName is also the path segment appended to the API base URL by baseRequest.
        objectName = !is_lead ? "contacts" : "leads";

        String middle_name = "";
        String bcrValue;

        JSONObject contact;
        JSONObject address;

        contact = new JSONObject();
        address = new JSONObject();
        boolean need_address = false;
        String error_code = "";
        String message = "";

        // Each field goes through these steps in order: capture the middle name, link the company
        // (contacts only), merge the name and the title, check the email, skip empties, then place
        // the value in the address or at the top level.
        for(int i = 0; i < bcrFieldsForBaseCrm.length; i++) {
            bcrValue = getField(bcrFieldsForBaseCrm[i], 0);

            // keeping names
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("MiddleName")) {
                middle_name = bcrValue;
                continue;
            } else if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("Company") && !is_lead) {
                // contact->saving: the company is linked by its id
                if(!TextUtils.isEmpty(bcrValue)){
                    // For contacts the company becomes a separate organization record whose id is
                    // stored under contact_id; a -1 result leaves the link out but the save goes
                    // on. Leads instead reach the general path and send the name as
                    // organization_name.
                    int id = baseAddCompany(context, bcrValue);
                    if(id != -1){
                        contact.put("contact_id", id);
                    }
                }
                continue;
            }
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("FirstName") &&
                    !TextUtils.isEmpty(middle_name)) {
                bcrValue = String.format("%s %s", bcrValue, middle_name).trim();
            }
            // Example: JobPosition "Engineer" with JobDepartment "Sales" gives the title "Engineer
            // Sales".
            if(bcrFieldsForBaseCrm[i].equalsIgnoreCase("JobPosition") &&
                    !TextUtils.isEmpty(getField("JobDepartment", 0))) {
                bcrValue = String.format("%s %s", bcrValue,
                        getField("JobDepartment", 0)).trim();
            }
            // skip empty fields
            if(bcrFieldsForBaseCrm[i].equalsIgnoreCase("Email")) {
                // An empty email is skipped here, so the validity check below only sees real
                // input.
                if(TextUtils.isEmpty(bcrValue)) {
                    continue;
                }
                if(bcrValue.contains(" ")) {
                    boolean emailValid = false;
                    String[] emails = bcrValue.split(" ");
                    for(int j = 0; j < emails.length; ++j) {
                        if(Utils.isEmailValid(emails[j])) {
                            bcrValue = emails[j];
                            emailValid = true;
                            break;
                        }
                    }
                    if(!emailValid) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) +
                                " - " + bcrValue, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                } else if(!Utils.isEmailValid(bcrValue)) {
                    NEED_SEND_ERROR = false;
                    ErrorLog.set(0, context.getString(R.string.invalid_email_address) +
                            " - " + bcrValue, "", true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
            if (TextUtils.isEmpty(bcrValue)) {
                continue;
            }

            crm_entity_field = crmFieldsForBaseCrm[i];
            // Address parts go into a nested object; for example, city "Oslo" yields {"address":
            // {"city": "Oslo"}}. need_address keeps an empty address object out of the payload
            // when no part is filled.
            if (crm_entity_field.equalsIgnoreCase("line1") ||
                    crm_entity_field.equalsIgnoreCase("city") ||
                    crm_entity_field.equalsIgnoreCase("postal_code") ||
                    crm_entity_field.equalsIgnoreCase("state") ||
                    crm_entity_field.equalsIgnoreCase("country")) {
                address.put(crm_entity_field, bcrValue);
                need_address = true;
            } else {
                contact.put(crm_entity_field, bcrValue);
            }
        } // end for

        if(need_address) {
            contact.put("address", address);
        }
        // The resulting body has the shape {"data": {...fields, "address": {...}}}.
        contact = new JSONObject().put("data", contact);

        Log.d("CardData", "jsonData: "+contact.toString());

        String[] resp;

        // baseRequest may retry once with a refreshed token. A null result means the request threw
        // or the token could not be renewed, and in the 401 case the error is already logged.
        resp = baseRequest(context, 3, objectName,
                "", contact.toString(),true);
        if (resp == null) {
            return false;
        }
        Log.d("CardData", "sendToBaseCrm resp: " + resp[1] + "; code: " + resp[0]);

        String result = resp[1];
        String code = resp[0];

        // Success needs code "200" and a non-null body; the body itself is only logged.
        if ("200".equalsIgnoreCase(code)) {
            if (result == null) {
                ErrorLog.set(200, "", "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }
            Log.d("CardData", "sendToBaseCrm resp: " + result);
            return true;
        } else {
            // Failure
            if (result == null) {
                ErrorLog.set(Utils.strToInt(resp[0], 0), "", "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }
            try {
                // Only the last entry in errors is read, using its error.details and
                // error.message. Missing pieces throw into the catch and leave both strings empty,
                // and ErrorLog still receives the status code.
                JSONObject jo = new JSONObject(result);
                JSONArray error_array = jo.optJSONArray("errors");
                if (error_array == null) {
                    throw new Exception("");
                }
                JSONObject errors = error_array.optJSONObject(error_array.length()-1);
                JSONObject error_o = errors.optJSONObject("error");
                error_code = error_o.optString("details");
                message = error_o.optString("message");
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    Log.e("CardData", "sendToBaseCrm E:  " + e.getMessage());
                }
            }
            ErrorLog.set(Utils.strToInt(resp[0], 0), message, error_code, false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBaseCrm Error code: "+message+"; message: "+error_code);
            return false;
        }
    }

    /**
     * Returns the id of an organization contact named company. It searches first and creates one
     * if none is found, and returns -1 on empty input or failure.
     */
    private int baseAddCompany(Context context, String company) {
        if(TextUtils.isEmpty(company) ){
            return -1;
        }
        try {
            int id = -1;
            // Lines in name=value form, which baseRequest splits into query parameters.
            String param = String.format("name=%s\nis_organization=true\n", company);
            String[] resp = baseRequest(context, 1,
                    "contacts", param, "", true);

            if(resp!= null && "200".equalsIgnoreCase(resp[0])){
                try{
                    JSONObject jo = new JSONObject(resp[1]);
                    JSONArray jarr = jo.getJSONArray("items");
                    if(jarr.length() > 0){
                        // Takes the first item's data.id; a malformed reply is logged and falls
                        // through to creation.
                        id = jarr.getJSONObject(0).getJSONObject("data").getInt("id");
                    }
                }catch (Exception e){
                    Log.e("CardData", "baseAddCompany E0: " + e.getMessage());
                }
                if(id > -1){
                    return id;
                }
            }

            JSONObject jo = new JSONObject();
            jo.put("name", company);
            jo.put("is_organization", true);
            jo = new JSONObject().put("data", jo);

            Log.d("CardData", "baseAddCompany jo: " + jo.toString(), 5);

            // Creation runs when the search failed, returned no items or could not be parsed; id
            // is still -1 at this point.
            resp = baseRequest(context, 3,
                    "contacts", "", jo.toString(), true);

            if (resp == null) {
                return id;
            }


            if ("200".equalsIgnoreCase(resp[0])) {
                jo = new JSONObject(resp[1]);
                // A 200 reply returns the new record's data.id; any other code returns -1.
                return jo.getJSONObject("data").getInt("id");
            } else {
                return id;
            }
        } catch (Exception e) {
            Log.e("CardData", "baseAddCompany E: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Sends one request to the Base v2 API and returns the status code as a string plus the body.
     * Returns null when the call throws or a 401 cannot be recovered. api_method is appended to
     * the base URL, param adds query parameters and other sets the JSON body.
     */
    private String[] baseRequest(Context context, int request_method,
                                 String api_method, String param, String other, boolean checkAccessToken) {
        String api_url = "https://api.getbase.com/v2/" + api_method;

        Log.d("CardData", "baseRequest url: "+api_method, 3);

        RestClient client = new RestClient(api_url);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.addHeader("Accept", "application/json");
        // The bearer token is read from CrmData.getCrmKey on every call.
        client.addHeader("Authorization", "Bearer " + CrmData.getCrmKey(context));

        // param holds "name=value" pairs separated by new lines
        if(!TextUtils.isEmpty(param)){
            String[] params = param.split("\n");
            if(params != null && params.length >0){
                String[] param_arr;
                for(int i=0; i<params.length; i++){
                    param_arr = params[i].split("=", 2);
                    client.addParam(param_arr[0], param_arr[1]);
                }
            }
        }

        if(!TextUtils.isEmpty(other)){
            client.setJSON(other);
        }

        try {
            client.execute(request_method);

            String result = client.getResponse();
            int code = client.getResponseCode();

            Log.d("CardData", "baseRequest code: " + code + "; resp: " + Utils.subStr(result, 10000, true), 5);

            // A 401 whose body mentions the access token triggers at most one token refresh. The
            // retry passes checkAccessToken as false, so a second 401 ends in the login error and
            // null. A refresh is tried only when the stored password differs from the stored key.
            if(code == 401 && result.contains("Required access token")){
                // try to refresh the access token one more time.
                if(checkAccessToken && !TextUtils.equals(CrmData.getCrmPassword(context),CrmData.getCrmKey(context))) {
                    String key = Crm.baseCrmGetToken(context,
                            CrmData.getCrmUserName(context), CrmData.getCrmPassword(context));
                    if (!TextUtils.isEmpty(key)) {
                        // recursion
                        return baseRequest(context, request_method, api_method,
                                param, other, false);
                    }
                }
                ErrorLog.set(401, context.getString(R.string.update_psw_or_accesstoken), "",
                        true, ErrorLog.TypeTask.LOGIN);
                return null;
            }
            // Any other code, including other 401 replies, is returned for the caller to
            // interpret.
            return new String[]{code+"", result};
        } catch (Exception e) {
            Log.e("CardData", "baseRequest E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Searches the Accounts module for a name that equals companyName, ignoring case, and returns
     * that record's id. Returns null without a session, on a failed or non-200 request, on a body
     * under 100 characters or on an exception. Returns "" when no record matches.
     */
    private String suiteSeekCompanyId(Context context, String companyName, String session) {
        try {
            String url;
            if(TextUtils.isEmpty(session)){
                return null;
            }
            url = Crm.getSuiteCrmApiUrl(CrmData.getCrmUrl(context))
                    + "?method=search_by_module&input_type=json&response_type=json&rest_data="
                    + URLEncoder.encode(String.format("{\"session\":\"%s\",\"search_string\":%s,\"modules\":[\"Accounts\"],\"offset\":0,\"max_results\":100,\"id\":\"\",\"select_fields\":[\"id\",\"name\"],\"unified_search_only\":true,\"deleted\":\"FALSE\"}",
                    session, JSONObject.quote(companyName)), "UTF-8");
            Log.d("CardData", "suiteSeekCompanyId company: "+companyName, 5);
            Log.d("CardData", "suiteSeekCompanyId url: "+url, 5);

            JSONObject jo;
            JSONArray jarr;
            JSONArray prim;
            String name = "";
            String[] resp = Crm.suiteRequest(context, 1, url, "","");
            if(resp == null){
                return null;
            }
            if(!"200".equalsIgnoreCase(resp[0])){
                return null;
            }
            String result = resp[1];
            // A reply shorter than 100 characters is treated as having no search result.
            if(result.length() < 100){
                return null;
            }
            jo = new JSONObject(result);
            jarr = jo.getJSONArray("entry_list");
            for(int i=0; i<jarr.length(); i++) {
                prim = jarr.getJSONObject(i).getJSONArray("records");
                // An entry with no records ends the search at once with "", without looking at
                // later entries.
                if(prim.length() == 0){
                    return "";
                }
                for(int j=0; j<prim.length(); j++) {
                    JSONObject j_acc = prim.getJSONObject(j);
                    // Names and ids are nested objects read through suiteGetValueFromJson, and the
                    // first exact match wins.
                    name = suiteGetValueFromJson(j_acc.optJSONObject("name"));
                    if(!TextUtils.isEmpty(name) &&
                            name.equalsIgnoreCase(companyName)){
                        return suiteGetValueFromJson(j_acc.optJSONObject("id"));
                    }
                }
            }
            return "";
        }catch(Exception e){
            Log.e("CardData", String.format("suiteSeekCompanyId E: %s", e.getMessage()));
        }
        return null;
    }

	private String suiteGetValueFromJson(JSONObject jsonObj)
	{
		try
    {
        if (jsonObj== null) return "";

				String resp = jsonObj.getString("value");

				if (TextUtils.isEmpty(resp)) return "";
				
				return resp;
				
    } catch (Exception ex)
    {
    }
    return "";
	}

	private String suiteGetCompanyId(Context ctx, String name, String sessId)
	{
		try
		{
			if (TextUtils.isEmpty(name)) return "";
			String id = suiteSeekCompanyId(ctx, name, sessId);
			if (!TextUtils.isEmpty(id)) return id;
			return suiteCreateAccount(ctx, name, sessId);
		} catch (Exception ex) {
        Log.e(CardData.class.getSimpleName(),"suiteGetCompanyId E: " + ex.getMessage());
    }
		return "";
	}

	private String suiteCreateAccount(Context ctx, String name, String sessId)
			throws Exception
	{
        Log.d(CardData.class.getSimpleName(), "suiteCreateAccount: " + name, 5);
			if (TextUtils.isEmpty(sessId)) return null;

        JSONObject obj = new JSONObject();
        obj.put("name", name);
				obj.put("assigned_user_id", CrmData.getCrmSecurityKey(ctx));
				obj.put("lead_source", "BCR");
				obj.put("status", "New");

				JSONObject jso2 = new JSONObject();
				jso2.put("session", sessId);
				jso2.put("module", "Accounts");
				jso2.put("name_value_list", obj);

				String jsonStr = jso2.toString();

				String postData = String.format("method=set_entry&input_type=json&response_type=json"+
                "&rest_data=%s", URLEncoder.encode(jsonStr, "UTF-8"));

        String url = Crm.getSuiteCrmApiUrl(CrmData.getCrmUrl(ctx));
        /* the session id is kept out of the log */
        Log.d(CardData.class.getSimpleName(),"suiteCreateAccount name_value_list: " + obj.toString(),
            5);

        String resp[] = Crm.suiteRequest(ctx, 3, url, "", postData);
				if (resp==null) return null;

        try
        {
            if (!"200".equalsIgnoreCase(resp[0])) return null;
            JSONObject jResp = new JSONObject(resp[1]);
            return jResp.getString("id");
        } catch (Exception ex)
        {
            Log.e(CardData.class.getSimpleName(),
                String.format("suiteCreateAccount E: %s", ex.getMessage()));
        }

        return null;
	}

    private boolean sendToSuiteCrm(Context ctx, String name, String pwd, String url, String userKey)
    		throws Exception
  {
      String tabName = "Contacts";
      boolean isCRMLead = false;

      String sessId = Crm.suiteLoginCrm(ctx, name, pwd, url, true);
      if (TextUtils.isEmpty(sessId)) return false;

      Log.d(CardData.class.getSimpleName(), "sendToSuiteCrm session opened", 5);

      isCRMLead = Crm.isLeadNeedSave(ctx);

      JSONObject obj = new JSONObject();

			if (cstmItemsList==null)
      {
          String middlename = "";

          for (int i = 0; i < bcrFieldsForSuiteCrm.length; i++)
          {
              String fdName = bcrFieldsForSuiteCrm[i];

              String fld = getField(fdName, 0);

              if (fdName.equalsIgnoreCase("MiddleName"))
              {
                  middlename = fld;
                  continue;
              }

              if (fdName.equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middlename))
              {
                  fld = String.format("%s %s", fld, middlename).trim();
              }

              if (fdName.equalsIgnoreCase("Company") && !TextUtils.isEmpty(fld))
              {
                  if (isCRMLead)
                      obj.put("account_name", fld);
                  else
                  {
                      String id = suiteGetCompanyId(ctx, fld, sessId);
                      if (!TextUtils.isEmpty(id))
                          obj.put("account_id", id);
                  }
              } else if (!TextUtils.isEmpty(fld))
              {
                  obj.put(crmFieldsForSuiteCrm[i], fld );
              }
          }

          obj.put("assigned_user_id", userKey);

          if (Utils.isCampaign(ctx))
          {
              String tmp2 = Crm.getTmp2Value(ctx, "campaign_id");
              if (!TextUtils.isEmpty(tmp2))
              {
                  obj.put("campaign_id", tmp2);
              }
          }

          obj.put("lead_source", "BCR");
          obj.put("status", "New");
      } else
      {
          /* 0 - leads, !0 - contact */
          isCRMLead = cstmFieldItem == 0;

          JSONObject obCstmVals = getMapFieldValue(ctx,
              getField("DescrWithoutUrls", 0), ",");
          if (!testCstmMandatoryField(ctx, obCstmVals, new String[]{"assigned_user_id"})) return false;
          if (obCstmVals==null)
          {
              ErrorLog.set(0, "",
                  ctx.getString(R.string.err_handle_cstm_field_value), true,
                  ErrorLog.TypeTask.SAVE);
              return false;
          }
          Log.d(CardData.class.getSimpleName(),
              "sendToSuiteCrm getMapFieldValue: " + obCstmVals.toString(), 5);

          for (int i=0; i<cstmItemsList.size(); i++)
          {
              if ((cstmItemsList.get(i) instanceof SettingItemView))
              {
                  JSONObject oFldSet=
                      ((SettingItemView)cstmItemsList.get(i)).succGetFieldSet();
                  if (oFldSet==null)
                  {
                      Log.e(CardData.class.getSimpleName(), "sendToSuiteCrm; set error skip!!!");
                      continue;
                  }

                  if (oFldSet.optBoolean("ignore", false)) continue;

                  String crmFld = oFldSet.optString("crm_field", "");
                  if (TextUtils.isEmpty(crmFld))
                  {
                      Log.e(CardData.class.getSimpleName(), "sendToSuiteCrm crmFld empty!!!");
                      continue;
                  }

                  String value = obCstmVals.optString(crmFld, "");

                  if (value.contains("!#!"))
                  {
                      value = value.replaceAll("!#!", " ");
                  }

                  if ("assigned_user_id".equalsIgnoreCase(crmFld))
                  {
                      value = userKey;
                  }

                  if ( TextUtils.isEmpty(value) ) continue;

                  if ("account_id".equalsIgnoreCase(crmFld))
                  {
                      value = suiteGetCompanyId(ctx, value, sessId);
                      if (TextUtils.isEmpty(value)) continue;
                  }

                  JSONArray jArrSrv = obCstmVals.optJSONArray(crmFld + CST_SERVICE_ARR_SUFFIX);
                  if ( jArrSrv!=null )
                  {
                      JSONObject jItem = jArrSrv.optJSONObject(0);
                      if ( ( jItem!=null ) &&
                           ( "multienum".equalsIgnoreCase(jItem.optString("crm_type")) ) )
                      {
                          //Kommune^Stadt^Satdteil^Strasse^
                          String arrOpt[] = value.split(",");
                          value = "";  String delim = "";
                          for (int l=0; l<arrOpt.length; l++)
                          {
                              if (l>0) delim = ",";
                              value = String.format("%s%s^%s^", value, delim, arrOpt[l]);
                          }
                      }
                  }
                  obj.put(crmFld, value);
              }
          }
      }

      if (!isCRMLead)
          tabName = "Contacts";
      else
          tabName = "Leads";

        JSONObject jso2 = new JSONObject();
        jso2.put("session", sessId);
      jso2.put("module", tabName);
      jso2.put("name_value_list", obj);

        String postData = String.format("method=set_entry&input_type=json&response_type=json&rest_data=%s", URLEncoder.encode(jso2.toString(), "UTF-8"));

        String apiUrl = Crm.getSuiteCrmApiUrl(url);
        /* the session id is kept out of the log */
        Log.d(CardData.class.getSimpleName(),"sendToSuiteCrm name_value_list: " + obj.toString(),
            5);

        String resp[] = Crm.suiteRequest(ctx, 3, apiUrl, "", postData);
        if (resp==null) return false;

      JSONObject jResp=null;
      String atm = "";
        try
        {
            if (!"200".equalsIgnoreCase(resp[0])) return false;
            jResp = new JSONObject(resp[1]);
            String idObj = jResp.getString("id");
            if (TextUtils.isEmpty(idObj)) return false;

            /* Send attachments files ... */
            atm = getField("Attach", 0);
            if ( ( TextUtils.isEmpty(atm) ) ||
                 ( atm.length()==0 ) ||
                 ( atm.equalsIgnoreCase("[]") ) ) return true;

            JSONArray jsArrAtm = new JSONArray(atm);

            if (jsArrAtm.length()>0)
            {
              for (int m=0; m<jsArrAtm.length(); m++)
              {
                JSONObject jItem = jsArrAtm.getJSONObject(m);

                if (jItem==null)
                {
                  Log.e(CardData.class.getSimpleName(),
                      "sendToSuiteCrm attach file null json item: " + m);
                  continue;
                }

                suiteAttachFile(ctx, sessId, userKey, url,
                    jItem.optString("filePath"), String.format("file_%d.", m),
                    idObj, jItem.optString("cardNote"), isCRMLead);
              }
            }
            return true;
        } catch (Exception ex)
        {
          if (jResp==null) return false;

          ErrorLog.set(0,
              jResp.optString("name"),
              jResp.optString("description"),
                  false,
              ErrorLog.TypeTask.SAVE);
        }

        return false;
  }

	private boolean testCstmMandatoryField(Context ctx, JSONObject obCstmVals, String flds[])
	{
        try
        {
            for (int i=0; i<cstmItemsList.size(); i++)
            {
                if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;

                SettingItemView tmp = (SettingItemView)cstmItemsList.get(i);
                String edTxt = tmp.getEditText();

                JSONObject oFldSet = tmp.succGetFieldSet();
                if (oFldSet==null) continue;

						    String value = "";
								String fName = "";
								String fType = oFldSet.optString("type", "");

                if ("enumeration".equalsIgnoreCase(fType))
                {
                    edTxt = oFldSet.optString("defaultValue", "");
                }

                if (!TextUtils.isEmpty(edTxt)) continue;

								if ((oFldSet.optBoolean("ignore", false)) ||
										(!oFldSet.optBoolean("mandatory", false))) continue;

                String crmFld = oFldSet.optString("crm_field");
                String crmType = oFldSet.optString("crm_type");
                if (TextUtils.isEmpty(crmFld)) continue;

								/* Check skip fields */
                boolean skip=false;
								if (flds!=null)
                for (int l=0; l<flds.length; l++)
                {
                   if (crmFld.equalsIgnoreCase(flds[l]))
                   {
                       skip = true;
                       break;
                   }
                }
                if (skip) continue;

						    if (obCstmVals!=null)
						    	value = obCstmVals.optString(crmFld, "");

								if (TextUtils.isEmpty(value))
								{
								    fName = oFldSet.optString("ocrLabel", "");
								    if (TextUtils.isEmpty(fName))
								    {
								        fName = oFldSet.optString("crm_label", "");
								    }

										String err = ctx.getString(R.string.fill_mandatory_fields_msg);
								    if (!TextUtils.isEmpty(fName))
								    {
									    err += String.format("\n[%s]", fName);
								    }

                    ErrorLog.set(0, err, "",
                        true,
                        ErrorLog.TypeTask.SAVE);


									  Log.e(CardData.class.getSimpleName(),
									     "testCstmMandatoryField err: " + err);

									  return false;
								}
            }
        } catch (Exception ex)
        {
            Log.e(CardData.class.getSimpleName(),
                "testCstmMandatoryField E: " + ex.getMessage());
        }

		    return true;
	}

	public JSONObject getMapFieldValue(Context ctx, String descWithoutUrls,
																		 String separator)
  {
    try
    {
      JSONObject obFlds = new JSONObject();

      String crmFldDescription = "";
      SettingItemView itemDescription = null;
      JSONObject oFldSetDesc = null;

      for (int i=0; i<cstmItemsList.size(); i++)
      {
        if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;

        SettingItemView tmp = (SettingItemView)cstmItemsList.get(i);
        String edTxt = tmp.getEditText();
        String layTags = tmp.getLayoutTag();

        if (TextUtils.isEmpty(layTags))
        {
          Log.e(CardData.class.getSimpleName(),
              "getMapFieldValue empty TAG item: " +  i);
          continue;
        }

        JSONObject fieldTag = new JSONObject(layTags);
        if (fieldTag.optBoolean("ignore", false))
        {
          Log.e(CardData.class.getSimpleName(),
              "getMapFieldValue Ignored item: " +  layTags);
          continue;
        }

        String fieldName = fieldTag.optString("field", "");

        String crmFldName = fieldTag.optString("crm_field", "");
        if (TextUtils.isEmpty(crmFldName))
        {
          Log.e(CardData.class.getSimpleName(),
              "getMapFieldValue Err empty CRM Field: " +  layTags);
          continue;
        }

        if ("Description".equalsIgnoreCase(fieldName))
        {
          if (oFldSetDesc==null)
              oFldSetDesc = new JSONObject(fieldTag.toString());
          crmFldDescription = crmFldName;
          itemDescription = tmp;
        }

        String valFld = obFlds.optString(crmFldName, "");

        boolean isEnum = "enumeration".equalsIgnoreCase(fieldTag.optString("type", ""));

        if (TextUtils.isEmpty(edTxt) && isEnum)
        {
          edTxt = "1";
        }

        if ("tp_campaign".equalsIgnoreCase(fieldTag.optString("crm_type", "")))
        {
            edTxt = Crm.getTmp2Value(ctx, "campaign_id");
        }

        if (TextUtils.isEmpty(edTxt)) continue;

        if (isEnum)
        {
          String strIdVal = fieldTag.optString("defaultValue","");

          JSONArray jArr = fieldTag.optJSONArray("options");
          if (jArr==null)
          {
            Log.e(CardData.class.getSimpleName(),
                "getMapFieldValue Err empty OPTIONS Arr: " +  layTags);
            continue;
          }

          String valRepl="";
          boolean val_present=false;
          for (int j=0; j<jArr.length(); j++)
          {
            JSONObject ob = jArr.optJSONObject(j);
            if (ob != null)
            {
              String vOpt = ob.optString("name");
              vOpt = getCustFieldValueFromEnum(vOpt, strIdVal);
              if (!TextUtils.isEmpty(vOpt))
              {
                val_present=true;
                String del = "";
                if (!TextUtils.isEmpty(valRepl)) del = separator;
                valRepl = String.format("%s%s%s", valRepl, del, vOpt);
              }
            }
          }
          if (!val_present)
          {
            Log.e(CardData.class.getSimpleName(),
                "getMapFieldValue Err OPTIONS Arr dnt find val: " +  strIdVal);
            continue;
          }
          edTxt = valRepl;
        }

        if (!TextUtils.isEmpty(valFld))
        {
          String delim = "!#!";
          if (isEnum) delim = ";";
          if ( itemDescription==tmp )
          {
            edTxt = String.format("%s%s%s", edTxt, ";", valFld);
          }
          else
          {
            edTxt = String.format("%s%s%s", valFld, delim, edTxt);
          }
        }

        obFlds.put(crmFldName, edTxt);

        JSONArray jArrSrv = obFlds.optJSONArray(crmFldName + CST_SERVICE_ARR_SUFFIX);
        if ( jArrSrv==null )
        {
            jArrSrv = new JSONArray();
        }
        jArrSrv.put(jArrSrv.length(), new JSONObject(fieldTag.toString()));
        obFlds.put(crmFldName + CST_SERVICE_ARR_SUFFIX, jArrSrv);
      }

      if (!TextUtils.isEmpty(descWithoutUrls))
      {
        if (TextUtils.isEmpty(crmFldDescription))
        {
            Log.e(CardData.class.getSimpleName(),
              "getMapFieldValue dont seek descr ocr field");
        }
        else
        {
            String delim = "", valFld = obFlds.optString(crmFldDescription, "");

            if (TextUtils.isEmpty(valFld))
                valFld = "";
            else
                delim = ";\n";

            obFlds.put(crmFldDescription, String.format("%s%s%s", valFld, delim,
                descWithoutUrls));

            JSONArray jArrSrv = obFlds.optJSONArray(crmFldDescription + CST_SERVICE_ARR_SUFFIX);
            if ( jArrSrv==null )
            {
                jArrSrv = new JSONArray();

                if (oFldSetDesc!=null)
                {
                  jArrSrv.put(jArrSrv.length(), oFldSetDesc);

                  obFlds.put(crmFldDescription + CST_SERVICE_ARR_SUFFIX, jArrSrv);
                }
            }
        }
      }

      return obFlds;
    } catch (Exception ex)
    {
        Log.e(CardData.class.getSimpleName(),
            "getMapFieldValue E: " +  ex.getMessage());
    }

    return null;
  }

  private String getCustFieldValueFromEnum(String label, String jsonEnumVals)
  {
      JSONObject ob=null;
      String retK = "";

      if (TextUtils.isEmpty(jsonEnumVals)) return retK;

      boolean isJSONObj = true;
      try
      {
          ob = new JSONObject(jsonEnumVals);
      } catch (Exception ex)
      {
          isJSONObj = false;
      }

      try
      {
          if (isJSONObj)
            {
                if (ob.getString("label").equalsIgnoreCase(label))
                    retK = ob.getString("value");
            }
            else
            {
                JSONArray jsArrEnum = new JSONArray(jsonEnumVals);
                for (int i = 0; i < jsArrEnum.length(); i++)
                {
                    JSONObject tmp = jsArrEnum.getJSONObject(i);

                    if (tmp.getString("label").equalsIgnoreCase(label))
                    {
                        retK = tmp.getString("value");
                        break;
                    }
                }
            }
      }
      catch(Exception ex)
      {
          Log.e(CardData.class.getSimpleName(),
              "getCustFieldValueFromEnum E: " +  ex.getMessage());
      }

      return retK;
  }

  private String[] suiteRequestSendFile(Context ctx, String url, String data)
  {
      String ret[] = new String[2];

      RestClient client = new RestClient(url);

      client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

      try
      {
          client.setJSON(
              "method=set_note_attachment&input_type=JSON&response_type=JSON&rest_data=" +
                  URLEncoder.encode(data, "UTF-8"));

      client.setUsedSelfSignedCertificat(true);

      client.execute(RestClient.POST_JSON_METHOD);
      String resp = client.getResponse();
      int code = client.getResponseCode();

      Log.d(CardData.class.getSimpleName(), "suiteRequestSendFile code: " + code + "; resp: " + Utils.subStr(resp,10000,true), 5);
      ret[0] = ""+code;
      ret[1] = resp;
      return ret;
      } catch (Exception ex)
      {
          Log.e(CardData.class.getSimpleName(),
              "suiteRequestSendFile E: " + ex.getMessage());
      }

      return null;
  }

  private boolean suiteAttachFile(Context ctx, String sessId, String userKey, String url,
      String absFilePath, String saveNamePrefix, String idObj,
      String attachDescription, boolean isCRMLead)
  	throws Exception
  {
      if (TextUtils.isEmpty(sessId)) return false;
      try
      {
          String strBase64 = Utils.fileToBase64(absFilePath);

					if (TextUtils.isEmpty(strBase64)) return false;

					JSONObject obj = new JSONObject();
					obj.put("assigned_user_id", userKey);
          
					if (isCRMLead)
					{
						obj.put("lead_id", idObj);
					    obj.put("parent_id", idObj);
              obj.put("parent_type", "Leads");
					}
					else
					    obj.put("contact_id", idObj);  //idObj = contacts id
					
					obj.put("name", "BCR file");
          obj.put("description", attachDescription);

          JSONObject jso2 = new JSONObject();
					jso2.put("session", sessId);
          jso2.put("module_name", "Notes");
					jso2.put("name_value_list", obj);

					String jsonStr = jso2.toString();

					String postData = String.format("method=set_entry&input_type=json&response_type=json"+
              "&rest_data=%s", URLEncoder.encode(jsonStr, "UTF-8"));

          url = Crm.getSuiteCrmApiUrl(url);
          /* the session id is kept out of the log */
          Log.d(CardData.class.getSimpleName(),"suiteAttachFile name_value_list: " + obj.toString());

          String resp[] = Crm.suiteRequest(ctx, 3, url, "", postData);

          if (!"200".equalsIgnoreCase(resp[0])) return false;

			JSONObject jResp = new JSONObject(resp[1]);

			String idObjNote = jResp.getString("id");   //note id

			jso2 = new JSONObject();
			JSONObject oNote = new JSONObject();
			oNote.put("id", idObjNote);
			oNote.put("filename", String.format("%s%s", saveNamePrefix, Utils.getFileExt(absFilePath)));
			oNote.put("file", strBase64);
			jso2.put("session", sessId);
			jso2.put("note", oNote);

			jsonStr = jso2.toString();
			String noteStr = oNote.toString();
			Log.d(CardData.class.getSimpleName(), "suiteAttachFile fileData: " +
          ((noteStr.length() > 140) ? noteStr.substring(0, 140) : noteStr), 5);

			resp = suiteRequestSendFile(ctx, url, jsonStr);

                if (!resp[0].equals("200")) return false;
                if (resp[1] == null) return false;

			return true;
      } catch (Exception ex)
      {
          Log.e(CardData.class.getSimpleName(),
              String.format("suiteAttachFile E: %s", ex.getMessage()));
      }

    	return false;
  }

  private String getDescriptionFieldName()
  {
       String crmFldDescription = "";

        try
        {
            for (int i=0; i<cstmItemsList.size(); i++)
            {
                if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;

                SettingItemView item = (SettingItemView)cstmItemsList.get(i);
                String layTags = item.getLayoutTag();

                if (TextUtils.isEmpty(layTags)) continue;

                JSONObject fieldTag = new JSONObject(layTags);
                String fieldName = fieldTag.optString("field", "");
                String crmFldName = fieldTag.optString("crm_field", "");
                if (TextUtils.isEmpty(crmFldName))
                {
                    Log.e(CardData.class.getSimpleName(),
                        "getDescriptionFieldName Error empty CRM Field: " + layTags);
                    continue;
                }

                if ("Description".equalsIgnoreCase(fieldName))
                {
                    crmFldDescription = crmFldName;
                    break;
                }
            }
        } catch (Exception ex)
        {
            Log.e(CardData.class.getSimpleName(),
                "getDescriptionFieldName E: " + ex.getMessage());
        }

        return crmFldDescription;
  }

    /**
     * Returns true only when the record was created (HTTP 201 with success true), even if later
     * attachment steps fail. All other outcomes return false, and most of them record a reason
     * through ErrorLog. It may call itself after a token refresh or after excluding a rejected
     * field.
     */
    private boolean sendToSalesForceCrm(Context context, String usr, String pwd, String token) throws Exception {
        String tkn;
        // The new authorization mode reads a stored key, while the old mode requests a token with
        // the user's credentials and security token.
        if (Utils.isSalesForceNewAuthorize(context)) {
            tkn = Crm.getCrmKey(context);
        } else {
            tkn = Crm.salesForceCrmGetToken(context, usr, pwd, token);
        }
        if (TextUtils.isEmpty(tkn))
            return false;

        Log.hd("CardData", "sendToSFCrm token received");

        JSONObject jo;

        boolean bLead = false;
        // This preference only decides lead or contact on the default path, because the custom
        // path overrides it from cstmFieldItem.
        bLead = Crm.isLeadNeedSave(context);

        String sDescr = "";
        String sDescrCmnt = "";
        String dsr_fld;
        if (cstmItemsList != null) {
            bLead = (cstmFieldItem == 0);
            // Name of the CRM field that takes the description. Its value is held back from the
            // loop so the extra-email note can be appended to it before it is added.
            dsr_fld = getDescriptionFieldName();

            // joAdd maps CRM field names to the card's values, and may also hold per-field
            // metadata arrays that are read further down.
            JSONObject joAdd = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ";");

            if(!testCstmMandatoryField(context, joAdd, null))
                return false;

            if (joAdd == null){
                String err = context.getString(R.string.err_handle_cstm_field_value);
                ErrorLog.set(0, "", err, true, ErrorLog.TypeTask.SAVE);
                return false;
            }

            Log.d("CardData", "sendToSFCrm getMapFieldValue: " + joAdd);

            jo = new JSONObject();

            // Builds the record one mapped field at a time. An item is skipped when it has no
            // field set, is marked ignore, is a campaign-type field, has no CRM field, or ends up
            // with an empty value.
            for(int i = 0; i < cstmItemsList.size(); ++i) {
                if (cstmItemsList.get(i) instanceof SettingItemView) {
                    SettingItemView itm = (SettingItemView) cstmItemsList.get(i);
                    JSONObject joF = itm.succGetFieldSet();
                    if (joF == null) {
                        Log.e("CardData", "sendToSFCrm set error skip!!!");
                        continue;
                    }

                    if (joF.optBoolean("ignore", false))
                        continue;

                    String crm_type = joF.optString("crm_type", "");
                    if ("tp_campaign".equalsIgnoreCase(crm_type))
                        continue;

                    String crmFld = joF.optString("crm_field", "");
                    if (TextUtils.isEmpty(crmFld)) {
                        Log.e("CardData", "sendToSFCrm crmFld empty!!!");
                        continue;
                    }

                    String val = joAdd.optString(crmFld, "");
                    // Replaces the "!#!" marker with a single space wherever it appears in the
                    // value.
                    if (val.contains("!#!"))
                        val = val.replaceAll("!#!", " ");

                    // A non-empty description value is taken out of joAdd and saved in sDescr, so
                    // it is written once at the end with sDescrCmnt appended.
                    if(crmFld.equalsIgnoreCase(dsr_fld) && !TextUtils.isEmpty(val)) {
                        sDescr = val;
                        joAdd.remove(crmFld);
                        continue;
                    }

                    switch (crmFld) {
                        case "Email":
                            if(!Utils.isEmailValid(val)) {
                                String[] arrEmail = Utils.getEmailsArrFromLine(val);
                                if (arrEmail == null) { // ни один email не найден
                                    NEED_SEND_ERROR = false;
                                    String errDescr = context.getString(R.string.invalid_email_address);
                                    ErrorLog.set(0, errDescr + " - " + val, "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                                val = arrEmail[0];
                                if(arrEmail.length > 1) {
                                    sDescrCmnt = context.getString(R.string.additional_email) + " ";
                                    for (int n = 1; n < arrEmail.length; ++n)
                                        sDescrCmnt += arrEmail[n] + "; ";
                                }
                            }
                            break;
                        // Strips the characters !{}():%^- from the value and resolves the
                        // remaining text to an account id through getSalesForceAccountId. The
                        // continue moves on to the next mapped item when nothing resolves.
                        case "AccountId":
                            val = val.replaceAll("[!{}():%^-]", "").trim();
                            if (!TextUtils.isEmpty(val)) val = getSalesForceAccountId(context, val, tkn);
                            if (TextUtils.isEmpty(val)) continue;
                    }

                    if (TextUtils.isEmpty(val)) continue;

                    // вставим параметры поля
                    JSONArray jaServ = joAdd.optJSONArray(crmFld + CST_SERVICE_ARR_SUFFIX);
                    if (jaServ != null) {
                        JSONObject joFld = null;
                        // With several entries, an entry whose "field" matches crmFld wins at
                        // once. Otherwise the entry with the largest length wins, and ties go to
                        // the later one: lengths 40, 80, 80 with no name match select the third
                        // entry.
                        if (jaServ.length() > 1) {
                            int maxLen = 0;
                            for (int j = 0; j < jaServ.length(); ++j) {
                                JSONObject joL = jaServ.optJSONObject(j);
                                if (joL == null) continue;
                                String f = joL.optString("field");
                                int ll = joL.optInt("length", 0);
                                if (ll >= maxLen) {
                                    joFld = joL;
                                    maxLen = ll;
                                }
                                if (crmFld.equalsIgnoreCase(f)) {
                                    joFld = joL;
                                    break;
                                }
                            }
                        } else {
                            joFld = jaServ.optJSONObject(0);
                        }

                        if (joFld != null) {
                            int lll = joFld.optInt("length", 0);
                            // Over-long values keep their first lll-1 characters. For example, a
                            // limit of 5 turns "ABCDEFG" into "ABCD".
                            if (lll > 0 && val.length() > lll) {
                                Log.e("CardData", "sendToSFCrm Warning: cut field: " + crmFld);
                                val = val.substring(0, lll - 1);
                            }
                            String tp = joFld.optString("crm_type");
                            // Boolean fields become true only for "Yes", in any letter case; every
                            // other value becomes false.
                            if ("boolean".equalsIgnoreCase(tp)) {
                                boolean isYes = "Yes".equalsIgnoreCase(val);
                                jo.put(crmFld, isYes);
                                continue;
                            }
                        }
                    }

                    jo.put(crmFld, val);
                }
            }

            // The description is the collected text followed by the extra-email note, trimmed, and
            // it is sent only if something remains.
            sDescr += " " + sDescrCmnt;
            sDescr = sDescr.trim();
            if (!TextUtils.isEmpty(sDescr))
                jo.put(dsr_fld, sDescr);

        } else {
            // The two arrays are read as pairs by index, so a length mismatch stops the send
            // before any request is made.
            if (bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length) {
                Log.e("CardData", "sendToSFCrm bcr.length != crm.length");
                return false;
            }

            ErrorLog.Clear();
            jo = getSalesForceDataJson(context, bLead, tkn);
            if (jo == null) return false;

            if(Utils.isLaunchAuthorize(context)){
                return false;
            }

            // Contacts fetch the token a second time after the record is built, using the same
            // rules as at the start; leads reuse the first token.
            if (!bLead) {
                if (Utils.isSalesForceNewAuthorize(context)) {
                    tkn = Crm.getCrmKey(context);
                } else {
                    tkn = Crm.salesForceCrmGetToken(context, usr, pwd, token);
                }
                if (TextUtils.isEmpty(tkn))
                    return false;
            }

            // On this path the description to extend later with attachment links is whatever
            // getSalesForceDataJson put under "Description".
            sDescr = jo.optString("Description");
            dsr_fld = "Description";
        }

        // Posts to the sobjects collection for lead or contact, under the CRM base URL returned by
        // Crm.getCrmUrl.
        String obj = bLead ? "lead" : "contact";
        String sURL = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context),
                String.format("%ssobjects/%s/", "services/data/v55.0/", obj));

        Log.d("CardData", "sendToSFCrm url: " + sURL + "; jo: " + jo);

        ErrorLog.Clear();
        String[] res = Crm.salesforceRequest(context, tkn, sURL, 3, jo.toString(), true);
        if (res == null)
            return false;

        // res[0] is the status code as text, and it becomes 0 when it cannot be parsed, so it
        // falls into the error branch. res[1] is the response body.
        int resCode = Utils.strToInt(res[0],0);
        String answer = res[1];

        if (resCode == 201) {
            if (TextUtils.isEmpty(answer))
                return false;

            JSONObject job = new JSONObject(answer);
            if (job.getBoolean("success")) {
                if(arrExcludeSalesForceFld != null)
                    Log.d("CardData", "sendToSFCrm with exclude fields");
                // The new record id is used as the parent for the reminder, the campaign
                // membership and the attachments.
                String sId = job.optString("id");
                if (sId == null)
                    return false;

                // напоминание
                if (Utils.isRemainder(context))
                    remindSalesForceCreate(context, tkn, sId);

                if(Utils.isCampaign(context))
                    addContactToCampaign(context, tkn, sId, bLead);

                // add files
                String jsAttachArrStr = getField("Attach", 0);
                if (!TextUtils.isEmpty(jsAttachArrStr)) {
                    try {
                        JSONArray jsa = new JSONArray(jsAttachArrStr);
                        if (jsa.length() > 0) {
                            boolean hasAttached = false;
                            for (int i = 0; i < jsa.length(); ++i) {
                                JSONObject jsAtt = jsa.getJSONObject(i);
                                if (jsAtt == null) {
                                    Log.e("CardData", "sendToSFCrm attach file null json: item" + i);
                                    continue;
                                }
                                String sP = jsAtt.optString("filePath");
                                // The name is the card note, an underscore, the index and a dot;
                                // for example, note "front" at index 0 gives "front_0.", and the
                                // file extension is appended later.
                                String sName = String.format("%s_%d.", jsAtt.optString("cardNote"), i);


                                String crmPath = salesForceAttachFiles(context, tkn, sP, sName, sId, bLead);

                                if (TextUtils.isEmpty(crmPath)) {
                                    Log.e("CardData", "sendToSFCrm attach file Err item: " + i);
                                    // The result URL, or an empty string on failure, is written
                                    // back into the array item so getPartDescrAboutAttach can list
                                    // only the uploads that succeeded.
                                    jsAtt.put("crm_path", "");
                                    showToastAttachError(context);
                                    continue;
                                }
                                jsAtt.put("crm_path", crmPath);
                                hasAttached = true;
                            }

                            // The description is patched only when at least one upload succeeded;
                            // its old text is sDescr and the links are appended after it.
                            if (hasAttached) {
                                // update Notes
                                String sDescrAdd = getPartDescrAboutAttach(jsa);
                                if (!salesforceUpdateDescription(context, tkn, dsr_fld, sId, sDescrAdd, bLead, sDescr))
                                    Log.e("CardData", "sendToSFCrm attach descr update Er");
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("CardData", "sendToSFCrm E56: " + ex.getMessage());
                    }
                }
                return true;
            } else { // error
                JSONObject joE = job.getJSONObject("error");
                String msg = joE.optString("message");
                String code = joE.optString("code");
                ErrorLog.set(resCode, code, msg, false, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToSFCrm Error code: " + code + "; msg: " + msg);
            }
        } else {
            // An expired or bad session under the new authorization mode gets a fresh token, and
            // then the whole send is retried from the start.
            if (Utils.isSalesForceNewAuthorize(context) && resCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (answer.contains("INVALID_SESSION_ID") || answer.contains("INVALID_HEADER_TYPE")) {
                    String newToken = Crm.salesForceCrmGetTokenNew(context, token);
                    if (TextUtils.isEmpty(newToken))
                        return false;

                    return sendToSalesForceCrm(context, usr, pwd, token);
                }
            }

           try {
                // Salesforce error bodies are read as an array whose first element must have
                // non-empty errorCode and message values. Anything else throws, and the catch
                // below records the status code with the exception text.
                JSONArray jarr = new JSONArray(answer);
                JSONObject job = jarr.getJSONObject(0);

                if (job == null)
                    throw new Exception("Error read JObject!");
                String errCode = job.optString("errorCode", "");
                if (TextUtils.isEmpty(errCode)) {
                    throw new Exception("Error read errorCode");
                }
                String msg = job.optString("message", "");
                if (TextUtils.isEmpty(msg)) {
                    throw new Exception("Error read message");
                }

                 if(resCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                     if ("INVALID_FIELD".equalsIgnoreCase(errCode)) { // удалим из верних полей
                         // Takes the rejected field name from the error message using a pattern
                         // for a word in single quotes. Each new name triggers one more full
                         // retry, so the retries stop once a name repeats or the exclusion list is
                         // full.
                         String errFld = Utils.hidePartStr(msg, "(.*\\')(\\w+)\\'.*$", 1, "").trim();
                         if (!TextUtils.isEmpty(errFld)) {
                             if (addFieldToExcludeArrSalesForce(errFld))
                                 return sendToSalesForceCrm(context, usr, pwd, token);
                             ErrorLog.set(resCode, errCode, msg, true, ErrorLog.TypeTask.SAVE);
                             return false;
                         }
                     } else if ("FIELD_INTEGRITY_EXCEPTION".equalsIgnoreCase(errCode) &&
                             !CrmData.isMultiMode()) {
                         String msgTxt = context.getString(R.string.setting_cust_fields);
                         msg = String.format("%s\n\n%s", msgTxt, msg);
                     }
                 }

                // The helper returns the code, the user-facing text and a "true"/"false" flag, in
                // that order, for ErrorLog.
                String[] arr = Utils.getSmartDescriptionError(context, "salesforcecrm", resCode, errCode, msg);
                ErrorLog.set(resCode, arr[0], arr[1], arr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
           } catch(Exception ex) {
                ErrorLog.set(resCode, "", ex.getMessage(), false, ErrorLog.TypeTask.SAVE);
                Log.e("CardData",String.format("sendToSFCrm Error code: %d; message: %s", resCode, ex.getMessage()));
            }
        }

        return false;
    }

    /**
     * Joins consecutive attachments that share a note into one line, and puts ";" plus a carriage
     * return between groups. For example, items (A,p1), (A,p2), (B,p3) give "A: p1, p2;\rB: p3".
     * Items without crm_path are left out, and any exception makes the result an empty string.
     */
    private String getPartDescrAboutAttach(JSONArray jsa) {
        String s = "";
        String note = "";
        try {
            for (int i = 0; i < jsa.length(); ++i) {
                JSONObject jsAtt = jsa.getJSONObject(i);
                if (jsAtt == null)
                    continue;
                String crmPath = jsAtt.optString("crm_path");
                if(TextUtils.isEmpty(crmPath))
                    continue;
                String note1 = jsAtt.optString("cardNote");
                if(note1.equalsIgnoreCase(note)) {
                    s = String.format("%s, %s", s, crmPath);
                    continue;
                }
                String nn = TextUtils.isEmpty(s) ? "" : ";" + "\r";
                s = String.format("%s%s%s: %s", s, nn, note1, crmPath);
                note = note1;
            }
        }
        catch (Exception ex) {
            Log.e("CardData", String.format("getPartDescrAboutAttach E: %s", ex.getMessage()));
            return "";
        }
        return s;
    }

    /**
     * Uploads one file as a base64 Attachment under parentId. It returns a URL built from the CRM
     * base and the new attachment id, or an empty string if there is no token, the file cannot be
     * read, the status is not 201, success is false, or anything throws.
     */
    private String salesForceAttachFiles(Context context, String tkn, String sP, String sName, String parentId, boolean bLead) {
        if (TextUtils.isEmpty(tkn))
            return "";

        String sFile = Utils.fileToBase64(sP);

        if (TextUtils.isEmpty(sFile))
            return "";

        JSONObject jsAttach = new JSONObject();

        try {
            jsAttach.put("ParentId", parentId);
            jsAttach.put("Name", sName + Utils.getFileExt(sP));
            jsAttach.put("body", sFile);

            String sURL = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context),
                    String.format("%s%s/", "services/data/v55.0/sobjects/", "Attachment"));

            Log.d("CardData", "addFileToContactInSFCrm url: " + sURL);

            String[] res = Crm.salesforceRequest(context, tkn, sURL, 3, jsAttach.toString(), true);

            if (res == null)
                return "";

            int resCode = Utils.strToInt(res[0], 0);
            String answer = res[1];

            if (resCode == 201) {
                JSONObject job = new JSONObject(answer);
                if (job.getBoolean("success")) {
                    String sId = job.getString("id");

                    String sURLAtt = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), sId);
                    Log.d("CardData", "addFileToContactInSFCrm attachment url: " + sURLAtt);
                    return sURLAtt;
                }
            }
        }
        catch (Exception ex) {
            Log.e("CardData", String.format("addFileToContactInSFCrm E: %s", ex.getMessage()));
            return "";
        }

        return "";
    }

    /**
     * Overwrites the description field with the old text, a carriage return, and the new text. The
     * request tunnels PATCH through the _HttpMethod parameter, and only HTTP 204 counts as
     * success.
     */
    public boolean salesforceUpdateDescription(Context context, String authTok, String dscFld, String userId, String sNewDescr, boolean bLead, String oldDescr) throws JSONException {

        if(TextUtils.isEmpty(authTok))
            return false;

        String object = bLead ? "lead" : "contact";
        String ulrUpdate = object + "/" + userId;
        ulrUpdate = String.format("%s%s/", "services/data/v55.0/sobjects/", ulrUpdate);
        String sURL = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), ulrUpdate);
        JSONObject jso = new JSONObject();
        jso.put(dscFld, oldDescr + "\r" + sNewDescr);

        Log.d("CardData", "sfUpdateDescription url: " + sURL);
        Log.d("CardData", "sfUpdateDescription new path: " + sNewDescr);

        RestClient client = new RestClient(sURL);
        client.setEnableTLS_1_1(true);
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Authorization", "Bearer " + authTok);
        client.addParam("_HttpMethod", "PATCH");
        client.setJSON(jso);
        try {
            client.execute(RestClient.POST_JSON_METHOD);
        } catch(Exception e){
            Log.e("CardData", "sfUpdateDescription E: " + e.getMessage());
            return false;
        }
        int res = client.getResponseCode();

        Log.d("CardData", "sfUpdateDescription code: " + res);

        return res == HttpURLConnection.HTTP_NO_CONTENT;
    }

    /**
     * Creates a not-started Task linked to the new record, with its reminder set remind_task_value
     * minutes from now. Negative values are treated as zero, so 30 minutes adds 1,800,000 ms.
     * Failures are only logged, and the request result is not checked.
     */
    private void remindSalesForceCreate(Context context, String tkn, String userId) {
        try {
            JSONObject rmndr = new JSONObject();
            rmndr.put("Priority", "Normal");
            rmndr.put("Status", "Not started");
            String rDescr = Crm.getPrefsByKey(context, "remind_descr");
            if(!TextUtils.isEmpty(rDescr))
                rmndr.put("Description", rDescr);
            rmndr.put("WhoId", userId);

            rmndr.put("Subject", context.getString(R.string.remind_subj));
            rmndr.put("IsReminderSet", true);
            Calendar cal = Calendar.getInstance();
            int val = Crm.getIntPrefsByKey(context, "remind_task_value");
            if(val < 0) val = 0;
            cal.setTimeInMillis(cal.getTimeInMillis() + val * 60000L);
            // Both dates come from one UTC string. ReminderDateTime replaces the space with "T",
            // and ActivityDate drops the trailing time part, leaving only the date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            rmndr.put("ReminderDateTime", sdf.format(new Date(cal.getTimeInMillis())).replaceAll("[\\s]",
                    "T"));
            rmndr.put("ActivityDate", sdf.format(new Date(cal.getTimeInMillis()))
                    .replaceAll("(\\s\\S+)$",""));

            String sURL = Crm.getSalesForceCrmApiSaveUrl(
                    Crm.getCrmUrl(context), String.format("%ssobjects/%s/", "services/data/v55.0/", "task"));

            Log.d("CardData","remindSFCreate url: " + sURL +"; jo: " + rmndr);
            Crm.salesforceRequest(context, tkn, sURL, 3, rmndr.toString(), true);
        } catch (Exception ex) {
            Log.e("CardData", String.format("remindSFCreate E: %s", ex.getMessage()));
        }
    }

    /**
     * Adds the lead or contact to the stored campaign with status "Sent". It does nothing without
     * a token or campaign id, and it only logs errors.
     */
    private void addContactToCampaign(Context context, String tkn, String userId, boolean bLead) {
        if(TextUtils.isEmpty(tkn))
            return;

        String sCampID = Crm.getTmp2Value(context, "campaign_id");

        if(TextUtils.isEmpty(sCampID))
            return;

        JSONObject contToCmpn = new JSONObject();
        try {
            contToCmpn.put("CampaignId", sCampID);

            if(bLead) contToCmpn.put("LeadId", userId);
            else contToCmpn.put("ContactId", userId);

            contToCmpn.put("Status", "Sent");

            String sURL = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context),
                    String.format("%s%s/", "services/data/v55.0/sobjects/", "CampaignMember"));

            Log.d("CardData","addContactToCampaign url: "+sURL +"; jo: " + contToCmpn.toString());
            Crm.salesforceRequest(context, tkn, sURL, 3, contToCmpn.toString(), true);
        }
        catch (Exception ex){
            Log.e("CardData",String.format("addContactToCampaign E: %s", ex.getMessage()));
            return;
        }
    }

    /**
     * Returns true only when the name was added. It returns false for an empty name, a duplicate
     * (ignoring case), or a list that already holds more than 10 names, which is what ends the
     * INVALID_FIELD retries.
     */
    private boolean addFieldToExcludeArrSalesForce(String errFld) {
        if(TextUtils.isEmpty(errFld))
            return false;
        if (arrExcludeSalesForceFld == null) {
            arrExcludeSalesForceFld = new String[] {errFld};
            return true;
        } else {
            if (arrExcludeSalesForceFld.length > 10)
                return false;
            for(int i = 0; i < arrExcludeSalesForceFld.length; ++i) {
                if(errFld.equalsIgnoreCase(arrExcludeSalesForceFld[i]))
                    return false;
            }
            String[] arr = new String[arrExcludeSalesForceFld.length + 1];
            System.arraycopy(arrExcludeSalesForceFld, 0, arr, 0, arrExcludeSalesForceFld.length);
            arr[arr.length - 1] = errFld;
            arrExcludeSalesForceFld = new String[arr.length];
            System.arraycopy(arr, 0, arrExcludeSalesForceFld, 0, arr.length);
        }
        return true;
    }

    /**
     * Puts a backslash in front of every listed special character. Backslash comes first in the
     * list, so backslashes added for later characters are not escaped a second time. For example,
     * "a(b" becomes "a\(b". Null or empty input is returned unchanged.
     */
    private String corectionStringForSearch(String name) {
        char[] simb = new char[]{'\\','?','&','|','!','{','}','[',']','(',')','^','~','*',':','"','\'','+','-'};

        if (TextUtils.isEmpty(name))
            return name;

        for(char c: simb) {
            name = corectionStrOnChar(name, c);
        }
        return name;
    }

    /**
     * Escapes the first occurrence of c and recurses on the rest of the string, so the recursion
     * depth equals the number of occurrences.
     */
    private String corectionStrOnChar(String name, char c) {
        int p = name.indexOf(c);
        if(p < 0)
            return name;
        return String.format("%s\\%s%s", name.substring(0, p), c, corectionStrOnChar(name.substring(p + 1, name.length()), c));
    }

    /**
     * Returns the account Id on an exact match, "" when there is no response or no exact name
     * match, and null on a non-200 status or an exception. getSalesForceAccountId relies on the
     * difference: "" leads to account creation, null stops it.
     */
    private String searchSalesForceAccountId(Context context, String company, String sessionId) {
        try {
            String escaped = corectionStringForSearch(company);
            // Builds a SOSL search on account names with the escaped company; the exact-name
            // comparison below uses the company as it is.
            String queryString = "FIND {" + escaped + "} IN Name Fields RETURNING account(id,Name)";
            JSONArray arrayParams = new JSONArray();
            JSONObject param = new JSONObject();
            param.put("value", queryString);
            param.put("key", "q");
            // The query is sent as a single parameter with key "q", marked by isParam.
            arrayParams.put(0, param);
            JSONObject jo = new JSONObject();
            jo.put("isParam", true);
            jo.put("params", arrayParams);

            String crmUrl = Crm.getCrmUrl(context);
            String urlSaveData = Crm.getSalesForceCrmApiSaveUrl(crmUrl, String.format("%ssearch/", "services/data/v55.0/"));
            Log.d("CardData", "searchSFAccountId url: " + urlSaveData + ";  company: " + company);
            String[] str = Crm.salesforceRequest(context, sessionId, urlSaveData, 1, jo.toString(), true);
            if (str == null) return "";
            if ("200".equalsIgnoreCase(str[0])) {
                JSONObject joResp = new JSONObject(str[1]);
                JSONArray array = joResp.optJSONArray("searchRecords");
                if (array.length() == 0) return "";
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = (JSONObject) array.get(i);
                    // Only a case-insensitive full-name match counts, so a search for "Acme" that
                    // only finds "Acme Ltd" returns "" and an account gets created.
                    if (company.equalsIgnoreCase(obj.getString("Name"))) {
                        return obj.optString("Id");
                    }
                }
                return "";
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("searchSFAccountId E: %s", e.getMessage()));
        }
        return null;
    }

    /**
     * Returns the new id only on status 201 with success true. Returns "" when no response came
     * back, and null on any other status, a false success or an exception.
     */
    private String addSalesForceAccount(Context context, String company, String sessionId) {
        try {
            String crmUrl = Crm.getCrmUrl(context);
            String urlAddData = Crm.getSalesForceCrmApiSaveUrl(crmUrl,
                    String.format("%ssobjects/%s/", "services/data/v55.0/", "account"));
            JSONObject jo = new JSONObject().put("name", company);

            Log.d("CardData", "addSFAccount url: " + urlAddData + "; jo: " + jo.toString());
            String[] str = Crm.salesforceRequest(context, sessionId, urlAddData, 3, jo.toString(), true);
            if (str == null) return "";
            if ("201".equalsIgnoreCase(str[0])) {
                JSONObject joResp = new JSONObject(str[1]);
                if (joResp.optBoolean("success")) {
                    return joResp.getString("id");
                }
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("addSalesForceAccount E: %s", e.getMessage()));
        }
        return null;
    }

    /**
     * A blank or whitespace-only company yields "", so no accountid is attached. Trace: search
     * returns "" → a new account is created; search returns null → null, which the caller treats
     * as empty and skips.
     */
    private String getSalesForceAccountId(Context context, String company, String sessionId) {
        if (TextUtils.isEmpty(company.trim())) return "";
        String id = searchSalesForceAccountId(context, company, sessionId);
        if (id == null) return null;
        if (!TextUtils.isEmpty(id)) {
            Log.d("CardData", String.format("getSFAccountId found Id: %s", id));
            return id;
        }
        return addSalesForceAccount(context, company, sessionId);
    }

    /**
     * Returns the Salesforce body, or null when an email cannot be parsed or building the JSON
     * throws. Leads keep Status, Website and the coordinates. Contacts drop those fields, link the
     * company through accountid and use Mailing-prefixed address names.
     */
    private JSONObject getSalesForceDataJson(Context context, boolean isLeadNeedSave, String sessionId) {
        Log.d("CardData", "getSFDataJson");

        boolean isExclude = (arrExcludeSalesForceFld != null);

        JSONObject jsonData = new JSONObject();
        try {
            int maxLen = bcrFieldsForSalesForceCrm.length;
            String middleName = "";
            String position = "";
            String excludeFldsData = "";
            String additionalEmail = "";
            for (int i = 0; i < maxLen; i++) {
                String inputData = getField(bcrFieldsForSalesForceCrm[i], 0);
                // MiddleName is never sent on its own; it is held and appended to FirstName on the
                // next pass. For example, "John" with middle "Paul" becomes "John Paul".
                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("MiddleName")) {
                    middleName = inputData;
                    continue;
                }
                // For leads only, the department is held and added to the title, e.g. "Manager
                // (Sales)". Contacts send it as Department instead.
                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobDepartment") && isLeadNeedSave) {
                    position = inputData;
                    continue;
                }
                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    inputData = String.format("%s %s", inputData, middleName).trim();
                }
                if (isLeadNeedSave && bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobPosition")
                        && !TextUtils.isEmpty(position)) {
                    inputData = String.format("%s (%s)", inputData, position).trim();
                }
                String tmp = crmFieldsForSalesForceCrm[i];
                // Empty card values are skipped entirely, including the Description merging below.
                if (!TextUtils.isEmpty(inputData)) {
                    if (!isLeadNeedSave) {
                        if (tmp.equalsIgnoreCase("Status") || tmp.equalsIgnoreCase("Website")
                                || tmp.equalsIgnoreCase("Latitude") || tmp.equalsIgnoreCase("Longitude")) {
                            continue;
                        }
                        if (tmp.equalsIgnoreCase("Company")) {
                            // Strips the characters ! { } ( ) : % ^ - before the account lookup.
                            // If nothing remains, the contact gets no account link.
                            inputData = inputData.replaceAll("[!{}():%^-]", "").trim();
                            if (TextUtils.isEmpty(inputData)) continue;
                            String id = getSalesForceAccountId(context, inputData, sessionId);
                            if (!TextUtils.isEmpty(id)) {
                                jsonData.put("accountid", id);
                            }
                            continue;
                        }
                        if (tmp.equalsIgnoreCase("Street") || tmp.equalsIgnoreCase("City")
                                || tmp.equalsIgnoreCase("State") || tmp.equalsIgnoreCase("Country")
                                || tmp.equalsIgnoreCase("PostalCode")
                        ) {
                            // e.g. City → MailingCity; this renamed key is also the one checked
                            // against the exclude list.
                            tmp = "Mailing" + tmp;
                        }
                    }
                    // If the value is not one valid address but addresses can be pulled from it,
                    // the first is used and the rest are collected for Description. If none can be
                    // pulled, the whole payload is abandoned with null.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Email")
                            && !Utils.isEmailValid(inputData)) {
                        String[] emails = Utils.getEmailsArrFromLine(inputData);
                        if (emails == null) {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + inputData, "", true, ErrorLog.TypeTask.SAVE);
                            return null;
                        }
                        inputData = emails[0];
                        if (emails.length > 1) {
                            additionalEmail = context.getString(R.string.additional_email) + " ";
                            for (int e = 1; e < emails.length;e++) {
                                additionalEmail += emails[e] + "; ";
                            }
                        }
                    }
                    // Titles longer than 127 characters are cut to their first 126.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Title") && inputData.length() > 127) {
                        inputData = inputData.substring(0, 126);
                    }
                    // The extra emails go before the card's description and the excluded-field
                    // text after it, each joined with \r.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Description")) {
                        if (!TextUtils.isEmpty(additionalEmail))
                            inputData = additionalEmail + "\r" + inputData;
                        if (!TextUtils.isEmpty(excludeFldsData))
                            inputData += "\r" + excludeFldsData;
                    }
                    if (isExclude) {
                        if (foundFieldInExcludeSalesForce(tmp)) {
                            // Excluded values build up as "Name:value\r" lines, in array order.
                            excludeFldsData = String.format("%s%s:%s\r", excludeFldsData, tmp, inputData);
                        } else {
                            jsonData.put(tmp, inputData);
                        }
                    } else {
                        jsonData.put(tmp, inputData);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "Create JSON  error " + e.getMessage());
            ErrorLog.set(0, "Create JSON  error " + e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            jsonData = null;
        }
        return jsonData;
    }

    /**
     * Case-insensitive linear scan. It reads arrExcludeSalesForceFld without a null check, so
     * callers test isExclude first.
     */
    private boolean foundFieldInExcludeSalesForce(String salesForceFld) {
        boolean founded = false;
        for (int i = 0; i < arrExcludeSalesForceFld.length; i++) {
            if (salesForceFld.equalsIgnoreCase(arrExcludeSalesForceFld[i])) {
                founded = true;
                break;
            }
        }
        if (founded)
            Log.d("CardData", "Exclude field: " + salesForceFld);
        return founded;
    }

    /**
     * Sends a lead or a contact depending on Crm.isLeadNeedSave, and returns true once the server
     * answers 201. Each attachment failure only shows a toast and does not change the result. A
     * non-201 status is logged with its numeric code. Exceptions are caught here and turn into
     * false.
     */
    private boolean sendToBpmOnlineCrm(Context context, String userLogin, String endPointCrm, String userPass) throws Exception {
        String[] str = null;
        try {
            boolean isLead = Crm.isLeadNeedSave(context);
            Log.d("CardData", "sendToBpm isLeadSave: " + isLead);
            str = (isLead) ? bpmAddLead(context, endPointCrm, true) :
                    bpmAddContact(context, endPointCrm, true);
            if (str == null) return false;
            if ("201".equalsIgnoreCase(str[0])) {
                JSONObject jsonObjectResult = new JSONObject(str[1]);
                String contactId = jsonObjectResult.optJSONObject("d").optString("Id");
                Log.d("CardData", "sendToBpm contactId: " + contactId);

                // Without an id there is nothing to attach files to, so the save still counts as a
                // success.
                if (TextUtils.isEmpty(contactId)) return true;

                // The Attach field holds a JSON array of objects with filePath and cardNote.
                String jsonAttach = getField("Attach", 0);
                if (!TextUtils.isEmpty(jsonAttach)) {
                    JSONArray array = new JSONArray(jsonAttach);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jobj = array.getJSONObject(i);
                            if (jobj == null) {
                                Log.e("CardData", "sendToBpm attach file null json item: " + i);
                                continue;
                            }
                            String filePath = jobj.optString("filePath");
                            // For example, cardNote "scan" at index 2 gives the note name
                            // "scan_2.".
                            String noteName = String.format("%s_%d.", jobj.optString("cardNote"), i);
                            boolean isAttach = bpmAttachFiles(context, filePath, noteName, contactId, isLead);
                            if (!isAttach) showToastAttachError(context);
                        }
                    }
                }
                return true;
            } else {
                // The status text is parsed as an integer; a non-numeric status throws and is
                // handled by the catch below.
                ErrorLog.set(Integer.parseInt(str[0]), "", str[1], false, ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            if (str != null) {
                Log.e("CardData", "sendToBpm Err code: " + str[0] + "; message: " + str[1]);
            } else {
                Log.e("CardData", "sendToBpm Err: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Builds a LeadCollection record. The four "soc" entries, StreetAddress, ZipCode, Work and
     * Fax, and any unresolved Country, Region or City are gathered into Notes as "Field: value;
     * \r" lines. The last-name check runs only after the lookup requests have already been made.
     */
    private String[] bpmAddLead(Context context, String endPointCrm, boolean isNeedNotice) throws Exception {
        final String[] crm = {"MiddleName", "GivenName", "Contact", "BusinesPhone",
                "MobilePhone", "Fax", "LeadName", "add Department", "FullJobTitle", "Website",
                "Email", "Address", "CityId", "RegionId", "Zip", "CountryId",
                "soc", "soc", "soc", "soc", "Notes"};
        // Guards the index pairing; if the arrays drift apart, nothing is sent.
        if (crm.length != bcrFieldsForBpmCrm.length) {
            Log.e("CardData", "bpmAddLead crm.length != bcr.length");
            return null;
        }
        JSONObject json = new JSONObject();
        String fullName = "";
        String works = "";
        String jPosit = "";

        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            String txt = getField(bcrFieldsForBpmCrm[i], 0).trim();

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("MiddleName")) {
                if (!TextUtils.isEmpty(txt)) fullName = txt;
                continue;
            }
            // first and middle name go into the lead's contact name together with the last name
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("FirstName")) {
                // Trace: middle "Paul" and first "John" give "John Paul"; LastName "Smith" then
                // gives Contact "John Paul Smith".
                fullName = String.format("%s %s", txt, fullName).trim();
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("LastName")) {
                txt = String.format("%s %s", fullName, txt).trim();
            }
            // Social fields have no lead column, so they go into the notes text under their card
            // field name.
            if (crm[i].equalsIgnoreCase("soc")) {
                if (!TextUtils.isEmpty(txt)) works += bcrFieldsForBpmCrm[i] + ": " + txt + "; \r";
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {
                if (!TextUtils.isEmpty(txt)) {
                    // A title with no matching record is kept as text in the notes rather than
                    // dropped.
                    String id = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[i], txt);
                    if (!TextUtils.isEmpty(id)) json.put(crm[i], id);
                    else works += bcrFieldsForBpmCrm[i] + ": " + txt + "; \r";
                }
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company")) {
                String account = bpmSearchOrCreateContragent(context, txt);
                if (!TextUtils.isEmpty(account)) {
                    json.put("QualifiedAccountId", account);
                }
                // Account is always written with the raw company text, even when it is empty or no
                // account id was found.
                json.put("Account", txt);
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                jPosit += txt;
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jPosit)) {
                // e.g. department "Sales" and position "Manager" give FullJobTitle "Sales
                // Manager".
                txt = jPosit + " " + txt;
            }
            if (!TextUtils.isEmpty(txt) && (bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("Work") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax"))) {
                works += bcrFieldsForBpmCrm[i] + ": " + txt + "; \r";
                continue;
            }
            if (crm[i].equalsIgnoreCase("Notes")) {
                // DescrWithoutUrls is last, so every collected extra is already in works by this
                // point.
                txt = String.format("%s %s", txt, works).trim();
            }
            if (!TextUtils.isEmpty(txt)) json.put(crm[i], txt);
        }
        // Fixed lead type id sent with every lead.
        json.put("LeadTypeId", "ec4a62b5-9cf0-4e54-abd6-cf509001b2c5");

        // Checks the card's own LastName, not the combined name, so a card with only a first name
        // is rejected.
        if (TextUtils.isEmpty(getField("LastName", 0))) {
            Log.e("CardData", "Err - empty LastName");
            String errMessage = String.format(context.getString(R.string.prefs_crm_not_filled_msg), context.getString(R.string.LastName));
            NEED_SEND_ERROR = false;
            ErrorLog.set(0, errMessage, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }
        Log.d("CardData", "json: " + json);

        return requestToBpmCrm(context, "LeadCollection/", 3, json.toString(), true);
    }

    /**
     * Any field other than country or region is looked up in CityCollection. The id of the first
     * OData result whose Name contains the title is returned, so a partial match may win.
     * Otherwise the result is "".
     */
    private String bpmGetIdFromTitle(Context context, String crmFld, String title) throws Exception {
        String urlFld = "";
        if (crmFld.equalsIgnoreCase("country")) {
            urlFld = "CountryCollection";
        } else if (crmFld.equalsIgnoreCase("region")) {
            urlFld = "RegionCollection";
        } else {
            urlFld = "CityCollection";
        }
        // Apostrophes are doubled for the OData string literal, e.g. O'Hara → 'O''Hara'; the
        // title is URL-encoded for the split in requestToBpmCrm.
        String filter = "$select=Id, Name&$filter=substringof('" + URLEncoder.encode(title.replace("'", "''"), "UTF-8") + "', Name)";
        String[] str = requestToBpmCrm(context, urlFld, 1, filter, true);
        String resp = str[1];
        if ("200".equalsIgnoreCase(str[0])) {
            Log.d("CardData", "bpmGetIdFromTitle resp: " + resp);
            JSONObject jsonObject = new JSONObject(resp);
            JSONArray array = jsonObject.optJSONObject("d").optJSONArray("results");
            if (array.length() > 0) {
                return array.getJSONObject(0).optString("Id");
            }
        }
        return "";
    }

    /**
     * Builds a ContactCollection record. The "add ..." entries are never sent as fields: fax,
     * company, web and address parts go into Notes instead. Unlike leads, no last-name check is
     * made.
     */
    private String[] bpmAddContact(Context context, String endPointCrm, boolean isNeedNotice) throws Exception {
        final String[] crm = {"MiddleName", "GivenName", "Surname", "Phone",
                "MobilePhone", "add Fax", "add Company", "add Department", "JobTitle", "add Web",
                "Email", "Address", "CityId", "RegionId", "Zip", "CountryId",
                "Skype", "Twitter", "Facebook", "LinkedIn", "Notes"};
        if (crm.length != bcrFieldsForBpmCrm.length) {
            Log.e("CardData", "bpmAddContact crm.length != bcr.length");
            return null;
        }
        JSONObject json = new JSONObject();
        String accessData = "";
        String fax = "";
        String company = "";
        String jobDepartment = "";
        String works = "";
        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            String txt = getField(bcrFieldsForBpmCrm[i], 0).trim();

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax")) {
                if (!TextUtils.isEmpty(txt)) fax += txt;
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company")) {
                if (!TextUtils.isEmpty(txt)) company += txt;
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {
                if (!TextUtils.isEmpty(txt)) {
                    String id = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[i], txt);
                    if (!TextUtils.isEmpty(id)) json.put(crm[i], id);
                    else works += bcrFieldsForBpmCrm[i] + ": " + txt + "; \r";
                }
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                jobDepartment += txt;
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition") && !jobDepartment.isEmpty()) {
                txt = jobDepartment + " " + txt;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Web")) {
                if (!TextUtils.isEmpty(txt)) accessData += txt;
                continue;
            }
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode")) {
                if (!TextUtils.isEmpty(txt)) works += bcrFieldsForBpmCrm[i] + ": " + txt + "; \r";
                continue;
            }
            if (crm[i].equalsIgnoreCase("Notes")) {
                // Each extra is appended as ";\r\nLabel: value" after the card's description, e.g.
                // "notes;\r\nFax: 123".
                if (!TextUtils.isEmpty(fax)) txt = String.format("%s;\r\nFax: %s", txt, fax);
                if (!TextUtils.isEmpty(accessData)) txt = String.format("%s;\r\nWebsite: %s", txt, accessData);
                if (!TextUtils.isEmpty(company)) txt = String.format("%s;\r\nCompany: %s", txt, company);
                if (!TextUtils.isEmpty(works)) txt = String.format("%s;\r\n%s", txt, works);
            }
            if (!TextUtils.isEmpty(txt)) json.put(crm[i], txt);
        }

        Log.d("CardData", "json: " + json.toString());

        return requestToBpmCrm(context, "ContactCollection", 3, json.toString(), true);
    }

    /**
     * Returns {status code as text, response body}, or null when no auth key can be got, the
     * params cannot be parsed, or execute throws. The repeat flag allows exactly one retry after a
     * 401, so recursion is at most two calls deep. The retry reads the security key again from
     * CrmData rather than using the login result directly.
     */
    private String[] requestToBpmCrm(Context c, String partUrl, int methodType, String prm, boolean repeat) {
        String url = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(c));
        try {
            String aspxauth = CrmData.getCrmSecurityKey(c);
            String bpmCsrf = CrmData.getTmp2Field();

            // With no stored auth key, a login is tried first. If that also yields nothing, no
            // request is sent at all.
            if (TextUtils.isEmpty(aspxauth)) {
                aspxauth = Crm.bpmOnlineCrmLogin(c, CrmData.getCrmUserName(c), CrmData.getCrmPassword(c), CrmData.getCrmUrl(c));
                if (TextUtils.isEmpty(aspxauth)) {
                    Log.e("CardData", "requestToBpmCrm ASPXAUTH is empty!");
                    return null;
                }
            }

            Log.d("CardData", "requestToBpmCrm url: " + url + partUrl + ";\nparams: " + prm);

            RestClient client = new RestClient(url + partUrl);
            client.addHeader("Content-Type", "application/json;odata=verbose");
            client.addHeader("Accept", "application/json;odata=verbose");
            client.addCookies(".ASPXAUTH", aspxauth);
            // The CSRF token goes out both as a header and as a cookie, and only when it is
            // non-empty.
            if (!TextUtils.isEmpty(bpmCsrf)) {
                client.addHeader("BPMCSRF", bpmCsrf);
                client.addCookies("BPMCSRF", bpmCsrf);
            }
            // methods 3 and 9 send a JSON body, the others send key=value pairs
            if (methodType == 3 || methodType == 9) {
                // For these methods prm must be valid JSON text. Otherwise JSONObject throws, the
                // outer catch runs, and the method returns null.
                JSONObject json = new JSONObject(prm);
                client.setJSON(json);
            } else {
                // Every pair must read key=value with a non-empty value. "a=" splits to one
                // element, so index 1 throws and the method returns null. Example:
                // "$select=Id&$filter=x" becomes the params $select→Id and $filter→x; the values
                // are URL-decoded.
                if (prm.contains("&")) {
                    String[] parts= prm.split("&");
                    for(String krv : parts) {
                        client.addParam(krv.split("=")[0], URLDecoder.decode(krv.split("=")[1], "UTF-8"));
                    }
                } else {
                    // An empty prm adds no params, so a bare GET of partUrl is sent.
                    if (!TextUtils.isEmpty(prm))
                        client.addParam(prm.split("=")[0], URLDecoder.decode(prm.split("=")[1], "UTF-8"));
                }
            }

            // A transport failure returns null at once, with no retry and no re-login.
            try { client.execute(methodType);
            } catch (Exception e) {
                Log.e("CardData", "requestToBpmCrm E: " + e.getMessage());
                return null;
            }

            String resp = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "requestToBpmCrm code: " + code + "; resp: " + resp);

            // If the re-login also fails, control falls through and the 401 pair is returned to
            // the caller.
            if (code == 401 && repeat) {
                String asp = Crm.bpmOnlineCrmLogin(c, CrmData.getCrmUserName(c), CrmData.getCrmPassword(c), CrmData.getCrmUrl(c));
                if (!TextUtils.isEmpty(asp)) {
                    return requestToBpmCrm(c, partUrl, methodType, prm, false);
                }
            }
            return new String[] {code + "", resp};

        } catch (Exception e) {
            Log.e("CardData", "requestToBpmCrm E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Name must be non-null, because isEmpty is called on it. Returns null for an empty name or
     * when the search request itself fails. Any other miss (non-200, no results, a malformed
     * reply) falls through to bpmCreateContragent.
     */
    private String bpmSearchOrCreateContragent(Context c, String Name) throws Exception {

        if (Name.isEmpty()) {
            Log.e("CardData", "bpmSearchOrCreateContragent title is empty");
            return null;
        }

        try {
            String partUrl = "AccountCollection";
            // Single quotes are doubled to escape them inside the OData string literal, e.g.
            // O'Brien becomes substringof('O''Brien', Name). Because the match is substringof, the
            // first matching account is taken, which may be one whose name only contains Name.
            // The name is URL-encoded, so that an '&' or '=' in it survives the split in
            // requestToBpmCrm.
            String prm = "$select=Id&$filter=substringof('" + URLEncoder.encode(Name.replace("'", "''"), "UTF-8") + "', Name)";

            String[] data = requestToBpmCrm(c, partUrl, 1, prm, true);
            if (data == null) return null;

            String resp = data[1];
            if ("200".equalsIgnoreCase(data[0])) {
                JSONObject json = new JSONObject(resp);
                // A reply without "d" or "results" makes this line throw. The catch below then
                // logs it and a new account is created.
                JSONArray ja = json.optJSONObject("d").optJSONArray("results");
                if (ja.length() > 0) {
                    String id = ja.getJSONObject(0).getString("Id");
                    if (!TextUtils.isEmpty("id")) return id;
                }
            }

            //непонятно как поступать в таких случаях
            Log.d("CardData", "bpmSearchOrCreateContragent Contragent doesn't found. Creating new one.");

        } catch (Exception e) {
            Log.e("CardData", "bpmSearchOrCreateContragent E: " + e.getMessage());
        }

        return bpmCreateContragent(c, Name);
    }

    /**
     * Posts {"Name": Name} as a JSON body using method 3. Returns the new Id from d.Id on 200 or
     * 201, null for an empty name, and "" for every other failure. optString also yields "" when
     * Id is absent.
     */
    private String bpmCreateContragent(Context c, String Name) throws Exception {
        try {
            if (Name.isEmpty()) {
                Log.e("CardData", "bpmCreateContragent title is empty");
                return null;
            }
            String partUrl = "AccountCollection";
            String prm = new JSONObject().put("Name", Name).toString();

            String[] data = requestToBpmCrm(c, partUrl, 3, prm, true);
            if (data == null) return "";

            String resp = data[1];
            if ("201".equalsIgnoreCase(data[0]) || "200".equalsIgnoreCase(data[0])) {
                if (resp == null) return "";
                String id = new JSONObject(resp).optJSONObject("d").optString("Id");
                return id;
            }

        } catch (Exception e) {
            Log.e("CardData", "bpmCreateContragent E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Finds a company whose title equals name, ignoring case, or creates one. Returns its ID as
     * text, or "" when name or the webhook URL is empty or both calls fail. The stored CRM
     * password is used as the webhook key for building the URL.
     */
    private String bitrixGetCompanyId(Context c, String name) {
		if(TextUtils.isEmpty(name))
			return "";
		try {
            String pwd = Crm.getCrmPassword(c);
            String url = Crm.bitrixGetUrlWithWebhook(pwd, false);

			if(TextUtils.isEmpty(url))
				return "";
			RestClient client = null;
			client = new RestClient(url + "/crm.company.list/");
			client.addParam("filter[%25TITLE]", name);
			client.addParam("select[1]", "TITLE");
			client.addParam("select[2]", "ID");
			client.execute(RestClient.GET_METHOD);
			// The list filter can return titles that only partly match, so this loop keeps just an
			// exact case-insensitive match. For example, "Acme" does not select "Acme Ltd".
			if(client.getResponseCode() == 200) {
				try {
					JSONObject json = new JSONObject(client.getResponse());
					JSONArray ar = json.getJSONArray("result");
					if(ar.length() > 0) {
						for(int i = 0; i < ar.length(); i++) {
							JSONObject t = ar.getJSONObject(i);
							String n = t.optString("TITLE");
							if(!TextUtils.isEmpty(n)) {
								if(n.equalsIgnoreCase(name)) {
									String id = t.getString("ID");
									Log.d("CardData", "bitrixGetCompanyId find company: " + name);
									return id;
								}
							}
						}
					}
				} catch(Exception e) {
					Log.e("CardData", "bitrixGetCompanyId E1: " + e.getMessage());
				}
			}
            // create new
            RestClient cr = new RestClient(url + "/crm.company.add/");
            // Reached on no exact match and also when the list call is not 200 or its parse
            // failed. Any lookup failure therefore leads to an add call.
            cr.addParam("fields[TITLE]", name);
            cr.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            Log.d("CardData", "bitrixGetCompanyId try add company: " + name);
            cr.execute(RestClient.POST_METHOD);
            String resp = cr.getResponse();

            Log.d("CardData", "bitrixGetCompanyId resp: " + resp);
            if (cr.getResponseCode() == 200) {
                JSONObject json = new JSONObject(resp);
                // getInt throws if "result" is missing or not a number. The catch then returns "".
                int id = json.getInt("result");
                return "" + id;
            }
		} catch(Exception e) {
            Log.e("CardData", "bitrixGetCompanyId E2: " + e.getMessage());
        }
		
		return "";
	}

    /**
     * Returns true only when the create call answers 200 with a positive numeric "result". A
     * non-empty token is treated as a connection that must be set up again: the saved account info
     * is reset, an error is logged, and preferences are opened unless in multi mode. No request is
     * sent in that case.
     */
    private boolean sendToBitrix24(Context c, String token, String pwd) throws Exception {
        // получаем доступ
        if (!TextUtils.isEmpty(token)) {
            String n = c.getString(R.string.dlg_bitrix_refresh_connect);

            Crm.saveCrmAccountInfo(c, "http://", "", "", "", "", true);

            ErrorLog.set(0, n, "", false, ErrorLog.TypeTask.SAVE);
            if (!CrmData.isMultiMode())
                c.startActivity(new Intent(c, CrmPreferencesActivity.class));
            return false;
        }

        // NEED_FIELDS and BITRIX_FIELDS are parallel arrays, so index i maps a card field to a
        // target field. Both must keep exactly 20 entries, since the loop below is bounded by the
        // literal 20.
        String[] NEED_FIELDS = {"FirstName", "LastName", "MiddleName", "Work", "Mobile", "Fax", "Company", "JobPosition", "Skype", "Web", "Twitter", "Facebook", "Linkedin", "Email",
                "StreetAddress", "City", "Region", "ZipCode", "Country", "DescrWithoutUrls"};

        String[] BITRIX_FIELDS = {"NAME", "LAST_NAME", "SECOND_NAME", "PHONE", "PHONE", "PHONE", "COMPANY_TITLE", "POST", "IM", "WEB", "WEB", "WEB", "LINKEDIN", "EMAIL", "ADDRESS", "ADDRESS_CITY", "ADDRESS_REGION",
                "ADDRESS_POSTAL_CODE", "ADDRESS_COUNTRY", "COMMENTS"};

        String partUrl = Crm.bitrixGetUrlWithWebhook(pwd, false);

        // The error is logged as already shown to the user, so NEED_SEND_ERROR is cleared.
        if (TextUtils.isEmpty(partUrl)) {
            NEED_SEND_ERROR = false;
            ErrorLog.set(0, c.getString(R.string.bitrix_webhook_error), "", true, ErrorLog.TypeTask.SAVE);
            return false;
        }

        boolean isLeadNeedSave = Crm.isLeadNeedSave(c);

        // isLeadNeedSave picks lead versus contact creation. It also decides below whether Company
        // is resolved to COMPANY_ID (contacts) or sent as COMPANY_TITLE (leads).
        String url = !isLeadNeedSave ? "/crm.contact.add/" : "/crm.lead.add/";

        partUrl = partUrl + url;

        RestClient client = new RestClient(partUrl);

        Log.d("CardData", "sendToBitrix24 url: " + Crm.bitrixGetUrlWithWebhook(pwd, true) + url);

        //индексы для телефонов и веб-адресов
        int indx1 = 0, indx2 = 0;
        // Keeps the DescrWithoutUrls value so the later comments update can put the attachment
        // text after it.
        String fileUrls = "";

        for (int i = 0; i < 20; i++) {
            String value = getField(NEED_FIELDS[i], 0);

            if (!TextUtils.isEmpty(value)) {
                // Work, Mobile and Fax share counter indx1, so empty phones leave no gaps. With
                // Work and Fax set and Mobile empty, Work goes to PHONE[0] and Fax to PHONE[1].
                // VALUE_TYPE is the card field name.
                if (BITRIX_FIELDS[i].equalsIgnoreCase("phone")) {
                    client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], indx1, "VALUE"), value);
                    client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], indx1, "VALUE_TYPE"), NEED_FIELDS[i]);
                    indx1++;
                } else if (BITRIX_FIELDS[i].equalsIgnoreCase("web")) {
                    // Web, Twitter and Facebook share indx2 with Linkedin. With Web, Facebook and
                    // Linkedin set, they land in WEB[0], WEB[1] and WEB[2].
                    client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], indx2, "VALUE"), value);
                    if(!TextUtils.isEmpty(NEED_FIELDS[i]))
                        client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], indx2, "VALUE_TYPE"), NEED_FIELDS[i]);
                    indx2++;
                } else if (BITRIX_FIELDS[i].equalsIgnoreCase("LINKEDIN")) {
                    // Linkedin is sent as a WEB entry with VALUE_TYPE "WEB" rather than under its
                    // own key.
                    client.addParam(String.format("fields[%s][%d][%s]", "WEB", indx2, "VALUE"), value);
                    client.addParam(String.format("fields[%s][%d][%s]", "WEB", indx2, "VALUE_TYPE"), "WEB");
                    indx2++;
                } else if (BITRIX_FIELDS[i].equalsIgnoreCase("im")) {
                    // Only Skype maps to IM, so index 0 is always used.
                    client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], 0, "VALUE"), value);
                    client.addParam(String.format("fields[%s][%d][%s]", BITRIX_FIELDS[i], 0, "VALUE_TYPE"), NEED_FIELDS[i]);
                } else if (BITRIX_FIELDS[i].equalsIgnoreCase("email")) {
                    //обрабатываем email
                    if (value.contains(" ")) {
                        String[] emails = value.split(" ");
                        boolean atLeastOneValidEmail = false;
                        for (int j = 0; j < emails.length; j++) {
                            if (Utils.isEmailValid(emails[j])) {
                                client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", j, "VALUE"), emails[j]);
                                atLeastOneValidEmail = true;
                            }
                        }
                        if (!atLeastOneValidEmail) {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, c.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    } else {
                        if (Utils.isEmailValid(value))
                            client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", 0, "VALUE"), value);
                        else {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, c.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                } else if(!isLeadNeedSave && NEED_FIELDS[i].equalsIgnoreCase("company")) {
                    // Only for contacts. A lookup that returns "" just leaves COMPANY_ID out.
                    // Leads reach the else branch and send COMPANY_TITLE instead.
                    String id = bitrixGetCompanyId(c, value.trim());
                    if(!TextUtils.isEmpty(id))
                        client.addParam("fields[COMPANY_ID]", id);
                } else {
                    if (NEED_FIELDS[i].equalsIgnoreCase("DescrWithoutUrls")) {
                        fileUrls = value;
                    }
                    client.addParam(String.format("fields[%s]", BITRIX_FIELDS[i]), value);
                }
            }
        }

        // The title is built as first, middle, last with extra spaces trimmed. For "John", "" and
        // "Smith", the first format gives "John ", trimming gives "John", and the final result is
        // "John Smith". With all three empty the title is "".
        String title = String.format("%s %s", getField(NEED_FIELDS[0], 0), getField(NEED_FIELDS[2], 0));
        title = String.format("%s %s", title.trim(), getField(NEED_FIELDS[1], 0)).trim();
        client.addParam("fields[TITLE]", title);
        client.addParam("fields[STATUS_ID]", "NEW");


        String campStr = Crm.getTmp2Value(c, "campaign_id");

        // SOURCE_ID is "OTHER" in multi mode or when no campaign_id is stored; otherwise the
        // stored campaign value is sent.
        client.addParam("fields[SOURCE_ID]", CrmData.isMultiMode() || TextUtils.isEmpty(campStr) ? "OTHER" : campStr);
        client.addParam("fields[OPENED]", "Y");

        String srcStr = "Business Card Reader";
        client.addParam("fields[SOURCE_DESCRIPTION]", srcStr);

        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // prms is assembled only for the debug log and is never sent. The first pair is written
        // without a leading '&'.
        String prms = "";
        for(NameValuePair f : client.getParams()) {
            String p = f.getName() + "=" + URLEncoder.encode(f.getValue(), "UTF-8");
            if(prms.length() > 1)
                prms += ("&" + p);
            else prms += p;
        }

        Log.d("CardData", "sendToBitrix24 prm: " + prms);

        try {
            // A transport failure logs the exception message and returns false, without the
            // status-code handling below.
            client.execute(RestClient.POST_METHOD);
        } catch (Exception e) {
            Log.e("CardData", "sendToBitrix24 E: " + e.getMessage());
            ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            return false;
        }

        String resp = client.getResponse();
        Log.d("CardData", "sendToBitrix24 resp: " + resp);

        // On 200, "result" holds the new record id. If it is missing, getInt throws, the catch
        // logs it, and the error handling below runs with code 200.
        if(client.getResponseCode() == 200) {
            boolean isFileAttached = false;
            try {
                JSONObject json = new JSONObject(resp);
                int result = json.getInt("result");

                //проверяем присутствие вложеных файлов
                String attachedFiles = getField("Attach", 0);

                // "Attach" is read as a JSON array of objects carrying filePath. Each object gets
                // crm_path set to the uploaded link, or "" on failure.
                if(!TextUtils.isEmpty(attachedFiles)) {
                    //пытаемся получить id цели для вложения файла (один раз при запросе из приложения)

                    int bitrix24FolderId = GlobalVariables.bitrix24FolderIdNumber;

                    // -1 in the global means the folder id is not known, so a lookup is made for
                    // this send.
                    if(bitrix24FolderId == -1) {
                        bitrix24FolderId = bitrixGetFolderIdForAttachFile(pwd);
                    }

                    if(bitrix24FolderId != -1) {
                        //пытаемся привязать файл к записи
                        JSONArray ja = new JSONArray(attachedFiles);
                        if(ja.length() > 0) {
                            for(int k = 0; k < ja.length(); k++) {
                                JSONObject obj = ja.getJSONObject(k);

                                if(obj != null) {
                                    // bitrixAttachFile returns null on failure and "" when the
                                    // file could not be read. isEmpty treats both as failure.
                                    String fp = bitrixAttachFile(c, pwd, obj.optString("filePath"), bitrix24FolderId);

                                    if(!TextUtils.isEmpty(fp)) {
                                        //put uploaded file path to json
                                        obj.put("crm_path", fp);
                                        isFileAttached = true;
                                    } else {
                                        Log.e("CardData", "sendToBitrix24 attach file Err item: " + k);
                                        obj.put("crm_path", "");
                                        showToastAttachError(c);
                                    }
                                } else {
                                    Log.e("CardData", "sendToBitrix24 attach file null json item: " + k);
                                }
                            }
                        }

                        // The record is updated only when at least one upload succeeded. The new
                        // COMMENTS value is fileUrls followed by the attachment text from
                        // getPartDescrAboutAttach. An update failure is only logged and does not
                        // change the return value.
                        if (isFileAttached) {
                            String addInf = !isLeadNeedSave ? "contact" : "lead";
                            url = String.format("/crm.%s.update/", addInf);
                            String descrAboutAttach = getPartDescrAboutAttach(ja);

                            //Редактируем запись добавив нужное нам
                            partUrl = Crm.bitrixGetUrlWithWebhook(pwd, false) + url;
                            client = new RestClient(partUrl);
                            client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                            client.addParam("id", result + "");
                            client.addParam("fields[COMMENTS]", fileUrls + descrAboutAttach);
                            try {
                                client.execute(RestClient.GET_METHOD);
                                resp = client.getResponse();

                                Log.d("CardData", String.format("sendToBitrix24 upd note code: %d; resp: %s ", client.getResponseCode(), resp));
                            } catch (Exception e) {
                                Log.e("CardData", "sendToBitrix24 E74: " + e.getMessage());
                            }
                        } else {
                            // Resetting to -1 forces a fresh folder lookup on the next send after
                            // every upload failed.
                            GlobalVariables.bitrix24FolderIdNumber = -1;
                        }
                    } else {
                        // No usable folder id: the user is warned, and one stored preference flag
                        // is cleared when another is set.
                        showToastAttachError(c);

                        if(Crm.getBoolPrefsByKey(c, "btrnsdpaf")) {
                            Crm.savePrefsByKey(c, "btrnoaer", false);
                        }
                    }
                }

                // Success depends only on the created record's id. Attachment failures do not make
                // the send fail.
                return result > 0;
            } catch (Exception e) {
                Log.e("CardData", "sendToBitrix24 E1: " + e.getMessage());
            }
        }

        // Reached after a non-200 reply, or after a 200 whose body could not be parsed.
        String err = "";

        // 401 and 403 map to fixed messages marked as shown to the user. Other codes take
        // error_description from the JSON body, and a body that is not JSON leaves err empty.
        switch(client.getResponseCode()) {
            case 401:
                err = c.getString(R.string.bitrix_webhook_error);
                NEED_SEND_ERROR = false;
                break;

            case 403:
                err = c.getString(R.string.http_error_404) + pwd;
                NEED_SEND_ERROR = false;
                break;
        }

        if(TextUtils.isEmpty(err)) {
            try {
                JSONObject json = new JSONObject(resp);
                err = json.optString("error_description");
            } catch (Exception e) {
                Log.e("CardData", "sendToBitrix24 Er: " + e.getMessage());
            }
        }

        if (!TextUtils.isEmpty(err)) {
            ErrorLog.set(client.getResponseCode(), err, "", true, ErrorLog.TypeTask.SAVE);
        } else {
            // With no message found, the raw trimmed body is logged and the flag argument is
            // false.
            ErrorLog.set(client.getResponseCode(), resp.trim(), "", false, ErrorLog.TypeTask.SAVE);
        }
        return false;
    }

    //Показывает сообщение об ошыбке
    private void showToastAttachError(Context ctx) {
        // In multi mode the CRM type is put in parentheses into the toast text. Otherwise an empty
        // string fills the format slot.
        String typeStr = CrmData.isMultiMode() ? String.format("(%s)", Crm.getTypeOfCrm(ctx)) : "";
        Utils.showToastOnUiThread(ctx, String.format(ctx.getString(R.string.toastErrorAttachFile), typeStr));
    }

    //Загружаем файл и получаем к нему ссылку
    private String bitrixAttachFile(Context ctx, String pwd, String fileName, int bitrix24FolderId) {
        // Uploads one file and returns its DETAIL_URL, "" when the file reads as empty, or null on
        // a non-200 reply or an exception. The folder id defaults to "1" for values of zero or
        // less, so 0 gives "1" and 57 gives "57".
        try {
            String id = "1";

            if(bitrix24FolderId > 0)
                id = bitrix24FolderId + "";

            //читаем файл и преобразуем его в байтики
            /*
             Входные параметры:
                    id	ID папки, в которую нужно загрузить файл
                    data[NAME]	Необязательное. Имя файла, по умолчанию для имени используется имя загружаемого файла
                    fileContent[0]	Имя файла
                    fileContent[1]	Строка base64-декодированный файл
            */
            String bytes = Utils.fileToBase64(fileName);
            if(TextUtils.isEmpty(bytes)) {
                return "";
            }
            // The last path segment becomes data[NAME], e.g. ".../card.jpg" gives "card.jpg".
            // fileContent[0] is always sent as "BCR".
            Uri uri = Uri.parse(fileName);
            Log.d("CardData", "bitrixAttachFile: " + uri.getLastPathSegment());

            String partUrl = Crm.bitrixGetUrlWithWebhook(pwd, false) + "/disk.folder.uploadfile";
            RestClient client = new RestClient(partUrl);

            client.addParam("id", id);
            client.addParam("fileContent[0]", "BCR");
            client.addParam("fileContent[1]", bytes);
            client.addParam("data[NAME]", uri.getLastPathSegment());
            client.execute(RestClient.POST_METHOD);

            String resp = client.getResponse();
            Log.d("CardData", String.format("bitrixAttachFile code: %d resp: %s", client.getResponseCode(), resp));

            if (client.getResponseCode() == 200) {
                // optString returns "" when DETAIL_URL is absent, which callers also treat as
                // failure.
                return new JSONObject(client.getResponse()).getJSONObject("result").optString("DETAIL_URL");
            }
        } catch (Exception e) {
            Log.e("CardData", "bitrixAttachFile E: " + e.getMessage());
        }

        return null;
    }

    /**
     * Lists storages and returns the ROOT_OBJECT_ID of the first one whose ENTITY_ID equals the
     * user id taken from the webhook key. Returns "" when none matches, the root id is empty, or
     * anything throws.
     */
    private String bitrixGetUserStorageId(String webhookKey) {
        String partUrl = Crm.bitrixGetUrlWithWebhook(webhookKey, false);
        try {
            partUrl += "/disk.storage.getlist";
            RestClient client = new RestClient(partUrl);
            Log.d("CardData", "bitrixGetUserStorageId parthUrl: /disk.storage.getlist");
            client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            client.execute(RestClient.GET_METHOD);
            String resp = client.getResponse();
            Log.d("CardData", String.format("bitrixGetUserStorageId code: %d resp: %s", client.getResponseCode(), resp));

            if (client.getResponseCode() == 200) {
                JSONObject json = new JSONObject(resp);

                int total = json.optInt("total", 0);

                if(total > 0) {
                    JSONArray ar = json.optJSONArray("result");

                    if (ar != null) {
                        String id = Crm.bitrixGetUserIdFromWebhook(webhookKey);
                        // The loop count comes from the reply's "total" field rather than the
                        // array length. An index past the array end throws, and the catch then
                        // returns "".
                        for (int i = 0; i < total; i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            // id first holds the user id used for matching, then is reused for the
                            // root object id of the first match.
                            if (obj.getString("ENTITY_ID").equalsIgnoreCase(id)) {
                                id = obj.optString("ROOT_OBJECT_ID");
                                if (!TextUtils.isEmpty(id)) {
                                    Log.d("CardData", String.format("bitrixGetUserStorageId id: %s", id));
                                    return id;
                                } else
                                    return "";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "bitrixGetUserStorageId E: " + e.getMessage());
        }
        return "";
    }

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
            wr.execute(RestClient.GET_METHOD);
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
            wr.execute(RestClient.GET_METHOD);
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
                wr.execute(RestClient.POST_JSON_METHOD);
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
            wr.execute(RestClient.POST_MULTIPART_METHOD);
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

    // ---------------------------------------- Infusionsoft CRM API -----------------------------------------------------

    private String[] infusionsoftXmlRequest(Context context, String accessToken, int type, String cookie, String crField, String xmlDate) {
        // Returns {status code, body}, or null when no access token is stored, when a token
        // refresh fails, or when the call throws. The type value is passed unchanged to
        // RestClient.execute.
        if (TextUtils.isEmpty(CrmData.getCrmSecurityKey(context))) {
            return null;
        }
        String url = "https://api.infusionsoft.com/crm/xmlrpc/v1";

        // An empty URL slot means no session cookie is stored. getCookieInInfusionsoftCrm fetches
        // and saves one; this call then sends the request.
        if (TextUtils.isEmpty(CrmData.getCrmUrl(context))) {
            Log.e("CardData", "infusionsoftRequest Not cookie !!!");
            getCookieInInfusionsoftCrm(context, accessToken, type, cookie, crField, xmlDate);
        }
        // This branch runs only if the first fetch still left the slot empty. It tries again only
        // when the caller passed no cookie.
        if (TextUtils.isEmpty(CrmData.getCrmUrl(context))) {
            Log.d("CardData", "infusionsoftRequest url + cookie");
            if (TextUtils.isEmpty(cookie)){
                getCookieInInfusionsoftCrm(context, accessToken, type, cookie, crField, xmlDate);
            }
        }

        Log.d("CardData", "infusionsoftRequest url: " + url);
        RestClient client = new RestClient(url);
        client.addParam("access_token", accessToken);
        client.addHeader("Content-Type", "text/xml");
        // The stored cookie is sent only when one exists, so a first call can go out without it.
        if (!TextUtils.isEmpty(CrmData.getCrmUrl(context))){
            client.addHeader("Cookie", CrmData.getCrmUrl(context));
        }

        // the request XML carries the access token, so only its presence is logged
        Log.d("CardData", "infusionsoftRequest xmlDate set: " + !TextUtils.isEmpty(xmlDate));
        client.setXML(xmlDate);
        try {
            client.execute(type);
            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "infusionsoftRequest code: " + code + "; resp: " + response);

            // On 401 the token is refreshed and the same request is resent with the new access
            // token. The nested call can refresh again if it also gets a 401, so this ends only
            // when a refresh fails or another code comes back.
            if (code == 401) {
                String[] refreshResponse = refreshInfusionsoftToken(context);
                if (refreshResponse != null && "200".equalsIgnoreCase(refreshResponse[0])) {
                    return infusionsoftXmlRequest(context, refreshResponse[1], type, cookie, crField, xmlDate);
                } else {
                    return null;
                }
            } else {
                // Every other status, errors included, is returned as is. Callers decide success
                // by checking for "200" and by looking for "fault" in the body.
                return new String[]{"" + code, response};
            }

        } catch (Exception e) {
            Log.e("CardData", "infusionsoftRequest E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Exchanges the stored refresh token for a new token pair at the token endpoint, using Basic
     * client credentials. Returns {"200", new access token}, or null on any other outcome or on an
     * exception.
     */
    private String[] refreshInfusionsoftToken(Context context) throws Exception {
        String url = "https://api.infusionsoft.com/token";
        Log.d("CardData", "refreshInfusionsoftToken url: " + url);

        // The form body is written as newline-separated key=value pairs and split back into
        // parameters below. Here the two lines become the grant_type and refresh_token parameters.
        String date = "grant_type=refresh_token\nrefresh_token=" + CrmData.getCrmPassword(context);

        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addHeader("Authorization", "Basic " + android.util.Base64.encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(), Base64.NO_WRAP));

        if (!TextUtils.isEmpty(date)) {
            String[] spl = date.split("\n");
            if (spl.length > 1) {
                for (String s : spl) {
                    // Each line is split at "=": the part before it becomes the parameter name and
                    // the part after it becomes the value.
                    String[] s1 = s.split("=");
                    client.addParam(s1[0], s1[1]);
                }
            } else {
                String[] s1 = date.split("=");
                client.addParam(s1[0], s1[1]);
            }
        }

        try {
            client.execute(RestClient.POST_METHOD);
            String response = client.getResponse();
            int code = client.getResponseCode();
            // the response holds the new tokens, so only the code is logged
            Log.d("CardData", "refreshInfusionsoftToken code: " + code);

            // The body is parsed before the code is checked, so a body that is not JSON throws
            // here and the method returns null.
            JSONObject json = new JSONObject(response);
            if (code == 200) {
                // The new refresh token goes into the password slot and the new access token into
                // the security-key slot. The URL slot keeps the stored cookie.
                CrmData.saveCrmAccountInfo(context, CrmData.getCrmUrl(context), "", json.getString("refresh_token"), "", json.getString("access_token"), true);
                return new String[]{"" + code, json.getString("access_token")};
            } else if (400 == code) {
                // A 400 that mentions the refresh token clears both tokens and logs an auth
                // failure. Later calls then stop at the empty-key check in infusionsoftXmlRequest.
                if (response.contains("refresh token")) {
                    CrmData.saveCrmSecurityKey(context, null, true);
                    CrmData.saveCrmPsw(context, null, true);
                    ErrorLog.set(0, "", context.getString(R.string.smartErrDescAuthFailure), false, ErrorLog.TypeTask.LOGIN);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "refreshInfusionsoftToken E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Posts DataService.getAppSetting to obtain a session cookie. On a 200 with a body, it takes
     * the "app" cookie and saves it in the URL slot (keeping both tokens); the caller sends its
     * request with it. Always returns null; the result is seen only through CrmData.
     */
    private String getCookieInInfusionsoftCrm(Context context, String accessToken, int type, String cookie, String crField, String xmlDate) {
        String url = "https://api.infusionsoft.com/crm/xmlrpc/v1";
        String xml = "";
        try {
            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            Element methodCall = doc.createElement("methodCall");
            doc.appendChild(methodCall);

            addItemToXmlForInfusionCrm(doc, methodCall, "methodName", "DataService.getAppSetting");

            Element params = doc.createElement("params");
            methodCall.appendChild(params);
            // XML-RPC parameters are positional: the access token comes first, then the table name
            // and the setting name.
            addItemExToXmlForInfusionCrmCredential(doc, params, "string", accessToken);
            addItemExToXmlForInfusionCrmCredential(doc, params, "string", "Contact");
            addItemExToXmlForInfusionCrmCredential(doc, params, "string", "optionphonetypes");

            //  вывод
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            xml = writer.toString();
            Log.d("CardData", "getCookieInInfusionsoftCrm XML built");
        } catch (ParserConfigurationException pce) {
            Log.e("CardData", "getCookieInInfusionsoftCrm E1: " + pce.getMessage());
        } catch (TransformerException tfe) {
            Log.e("CardData", "getCookieInInfusionsoftCrm E2: " + tfe.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CardData", "getCookieInInfusionsoftCrm E3: " + e.getMessage());
        }

        Log.d("CardData", "getCookieInInfusionsoftCrm url: " + url);
        RestClient client = new RestClient(url);
        client.addParam("access_token", accessToken);
        client.addHeader("Content-Type", "text/xml");

        // If building the XML threw, xml is still empty and that empty body is posted anyway.
        client.setXML(xml);
        try {
            client.execute(RestClient.POST_XML_METHOD);
            String response = client.getResponse();
            int code = client.getResponseCode();
            if (code == 200) {
                if (!TextUtils.isEmpty(response)) {
                    String cook = client.getCookies("app");
                    if (!TextUtils.isEmpty(cook)){
                        CrmData.saveCrmAccountInfo(context, cook, "", CrmData.getCrmPassword(context), "", CrmData.getCrmSecurityKey(context), true);
                    }
                }
            }
            Log.d("CardData", "getCookieInInfusionsoftCrm app set: " + !TextUtils.isEmpty(client.getCookies("app")) + "; code: " + code + "; resp: " + response);
            // The response is converted to JSON here only so it can be logged.
            if(response != null) {
                try {
                    JSONObject xmlJSONObj = XML.toJSONObject(response);
                    Log.d("CardData", "getCookieInInfusionsoftCrm xmlJSONObj: " + xmlJSONObj);
                } catch (Exception e) {
                    Log.e("CardData", "getCookieInInfusionsoft E1: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "getCookieInInfusionsoft E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Appends an element named name under params. A null or empty value leaves that element with
     * no text child, so an empty tag is still written.
     */
    public static void addItemToXmlForInfusionCrm(Document doc, Element params, String name, String value) throws Exception {
        Element param = doc.createElement(name);
        if (!TextUtils.isEmpty(value)) {
            param.appendChild(doc.createTextNode(value));
        }
        params.appendChild(param);
    }

    // Send To CRM
    private boolean sendToInfusionsoftCrmDirectly(Context context) {
        // Turns any exception from the send into false, so callers only see a boolean.
        try {
            return sendToInfusionsoftCrm(context);
        } catch (Exception e) {
            Log.e("CardData", "sendToInfusionsoftCrmDirectly E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToInfusionsoftCrm(Context context) throws Exception{
        // Both arrays are read by the same index i, so a length mismatch stops the send before any
        // request is made.
        if (bcrFieldsForInfusionsoftCrm.length != crmFieldsForInfusionsoftCrm.length) {
            Log.e("CardData", "sendToInfusionsoftCrm bcr.length != crm.length");
            return false;
        }
        String department = "";
        String crmTagsDate = "";
        String fields = "";

        for (int i = 0; i < bcrFieldsForInfusionsoftCrm.length; i++) {
            // Only the first value of each field (index 0) is sent.
            String value = getField(bcrFieldsForInfusionsoftCrm[i], 0);
            if (bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("Company")) {
                if (!TextUtils.isEmpty(value)) {
                    // The company name is replaced by the company id found or created in the CRM.
                    // A failed lookup gives "", and the empty-value checks below then drop the
                    // field.
                    value = searchOrAddCompanyInInfusionsoftCrm(context,value);
                }
            }

            // social fields are collected and appended to the description
            if (crmFieldsForInfusionsoftCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(value)) {
                // Social values are not sent as fields of their own. Each is gathered as "skype:
                // name; \r" for merging into the description.
                crmTagsDate += bcrFieldsForInsightlyCrm[i] + ": " + value + "; \r";
                continue;
            }

            if (bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("JobDepartment")) {
                // The department is held back and only merged into the position below.
                department = value;
                continue;
            }
            if (bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)) {
                // For example, position "Manager" with department "Sales" gives "Manager Sales".
                // An empty position trims down to just "Sales", which is still sent.
                value = String.format("%s %s", value, department).trim();
            }
            if (bcrFieldsForInfusionsoftCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(crmTagsDate)) {
                // For example, "Hello" plus "skype: abc; \r" trims to "Hello skype: abc;", because
                // trim also strips the trailing \r.
                value = String.format("%s %s", value, crmTagsDate).trim();
            }

            // A CRM name in the form "Key Kind" produces two lines: "Key=value" and
            // "KeyType=Kind".
            if (crmFieldsForInfusionsoftCrm[i].contains(" ") && !TextUtils.isEmpty(value)) {
                String[] spl = crmFieldsForInfusionsoftCrm[i].split(" ");
                fields += spl[0] + "=" + value + "\n";
                fields += spl[0] + "Type=" + spl[1] + "\n";
            } else if (!TextUtils.isEmpty(value)) {
                fields += crmFieldsForInfusionsoftCrm[i] + "=" + value;
                // Every line except the one at the last index ends in a newline, so the lines stay
                // separate when createRequestInInfusionsoftCrm splits on "\n".
                if (i < bcrFieldsForInfusionsoftCrm.length - 1) {
                    fields += "\n";
                }
            }
        }

        String request = createRequestInInfusionsoftCrm(context, "DataService.add", "Contact", "", fields);
        String[] resp = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", request);
        if (resp != null) {
            try {
                JSONObject jo = XML.toJSONObject(resp[1]);
                Log.d("CardData", "createContactInInfusionsoft jo: " + jo);

                // Success needs status 200, no "fault" in the body, and an i4 id under
                // methodResponse/params/param/value. A missing id throws, which is caught, and the
                // method returns false.
                if (resp[0].equals("200") && !resp[1].contains("fault")) {
                    JSONObject value = jo.getJSONObject("methodResponse")
                            .getJSONObject("params").getJSONObject("param")
                            .getJSONObject("value");
                    // The id is read only to prove it exists; it is not kept.
                    value.getString("i4");
                    return true;
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToInfusionsoftCrm E: " + e.getMessage());
            }
        }
        return false;
    }

    // Builds a DataService request (a query with a search struct, or a lookup by value) and sends it
    private String[]  searchRequestInInfusionsoftCrm(Context context, String method, String search_field,
                                                     String search_value, String search_field_value,
                                                     int numObjectToReturn, String[] fieldsObjectToReturn) throws Exception {
        // Parameter order is the token, then the table name. For query methods the limit, page 0
        // and a struct {search_value: search_field_value} follow; otherwise the value is sent as a
        // string. The array of fields to return always comes last.
        String xml = "";
        String accessToken = CrmData.getCrmSecurityKey(context);
        try {
            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            Element methodCall = doc.createElement("methodCall");
            doc.appendChild(methodCall);

            addItemToXmlForInfusionCrm(doc, methodCall, "methodName", method);

            Element params = doc.createElement("params");
            methodCall.appendChild(params);
            addItemExToXmlForInfusionCrmCredential(doc, params, "string", accessToken);
            addItemExToXmlForInfusionCrmCredential(doc, params, "string", search_field);

            // The match is a case-sensitive contains, so "DataService.query" takes the query
            // branch.
            if (method.contains("query")) {
                addItemExToXmlForInfusionCrmCredential(doc, params, "int", numObjectToReturn + "");
                addItemExToXmlForInfusionCrmCredential(doc, params, "int", "0");

                addSearchValueItemExToXmlForInfusionCrm(doc, params, search_value, search_field_value);
            } else {
                addItemExToXmlForInfusionCrmCredential(doc, params, "string", search_field_value);
            }

            addSearchRetFieldItemExToXmlForInfusionCrm(doc, params, fieldsObjectToReturn);

            //  преобразование
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            xml = writer.toString();
        } catch (Exception | TransformerFactoryConfigurationError e) {
            Log.e("CardData", "searchRequestInInfusionsoft E: " + e.getMessage());
        }
        // If building threw, xml stays empty and is still posted with the stored token.
        return infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", xml);
    }

    private void addSearchValueItemExToXmlForInfusionCrm(Document doc, Element params, String name, String value) throws Exception {
        // Builds <param><value><struct> with a single member, which is the search criterion as a
        // name/value pair.
        Element param = doc.createElement("param");
        params.appendChild(param);

        Element valueField = doc.createElement("value");
        param.appendChild(valueField);

        Element struct = doc.createElement("struct");
        valueField.appendChild(struct);

        addItemExToXmlForInfusionCrm(doc, struct, "string", name, value);
    }

    private void addItemExToXmlForInfusionCrm(Document doc, Element params, String type, String name, String value) throws Exception {
        // Writes one struct member:
        // <member><name>name</name><value><type>value</type></value></member>.
        Element member = doc.createElement("member");
        params.appendChild(member);

        addItemToXmlForInfusionCrm(doc, member, "name", name);

        Element valueField = doc.createElement("value");
        member.appendChild(valueField);

        addItemToXmlForInfusionCrm(doc, valueField, type, value);
    }

    public static void addItemExToXmlForInfusionCrmCredential(Document doc, Element params, String type, String value) throws Exception {
        // Writes one positional parameter: <param><value><type>value</type></value></param>.
        Element param = doc.createElement("param");
        params.appendChild(param);

        Element valueField = doc.createElement("value");
        param.appendChild(valueField);

        addItemToXmlForInfusionCrm(doc, valueField, type, value);
    }

    private void addSearchRetFieldItemExToXmlForInfusionCrm(Document doc, Element params, String[] values) throws Exception {
        // Writes <param><value><array><data> with one string value per entry. An empty array gives
        // an empty data element.
        Element param = doc.createElement("param");
        params.appendChild(param);

        Element valueField = doc.createElement("value");
        param.appendChild(valueField);

        Element array = doc.createElement("array");
        valueField.appendChild(array);

        Element data = doc.createElement("data");
        array.appendChild(data);
        for (int i = 0; i < values.length; i++) {
            Element value = doc.createElement("value");
            data.appendChild(value);
            addItemToXmlForInfusionCrm(doc, value, "string", values[i]);
        }
    }

    private String searchOrAddCompanyInInfusionsoftCrm(Context context, String company) throws Exception{
        // ищем компанию и либо возвращаем её Id либо создаём и возвращаем Id созданной
        String[] response_text = searchRequestInInfusionsoftCrm(context, "DataService.query", "Company", "Company", company, 1000, new String[]{"Id"});
        if (response_text != null) {
            try {
                JSONObject jo = XML.toJSONObject(response_text[1]);
                Log.d("CardData", "searchOrAddCompanyInInfusionsoft search jo: " + jo);

                if (response_text[0].equals("200") && !response_text[1].contains("fault")) {
                    JSONObject search_array = jo.getJSONObject("methodResponse")
                            .getJSONObject("params").getJSONObject("param")
                            .getJSONObject("value").getJSONObject("array");

                    // An empty result array has no "data" key. getJSONObject then throws, data
                    // stays null, and the company is created instead.
                    JSONObject data = null;
                    try {
                        data = search_array.getJSONObject("data");
                    } catch (JSONException e) {
                        Log.e("CardData", "searchOrAddCompanyInInfusionsoft Not Find company E: " + e.getMessage());
                    }
                    if (data == null) {
                        return createCompanyInInfusionsoftCrm(context, company);
                    }
                    // A single match gives "value" as an object. Several matches give a JSON
                    // array, which skips this block, so the method returns "" and the company is
                    // left off the contact.
                    if (data.optJSONArray("value") == null) {
                        JSONObject JO_value = data.getJSONObject("value");
                        if (JO_value != null) {
                            // Only Id was requested, so the struct has exactly one member, and its
                            // i4 is the company id.
                            return JO_value.getJSONObject("struct")
                                    .getJSONObject("member").getJSONObject("value").getString("i4");
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("CardData", "searchOrAddCompanyInInfusionsoft E: " + e.getMessage());
            }
        }
        return "";
    }

    private String createCompanyInInfusionsoftCrm(Context context, String value)throws Exception {
        // Returns the new company id as a string, or "" when no token is stored or the create
        // fails.
        if (TextUtils.isEmpty(CrmData.getCrmSecurityKey(context))) {
            return "";
        }
        Log.d("CardData", "createCompanyInInfusionsoftCrm Company: " + value);

        try {
            // A single "Company=name" line, which createRequestInInfusionsoftCrm handles through
            // its one-line branch.
            String request = createRequestInInfusionsoftCrm(context, "DataService.add", "Company", "", "Company=" + value);
            String[] resp = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", request);
            if (resp != null) {
                try {
                    JSONObject jo = XML.toJSONObject(resp[1]);
                    Log.d("CardData", "createCompanyInInfusionsoft jo: " + jo);

                    if (resp[0].equals("200") && !resp[1].contains("fault")) {
                        JSONObject JO_value = jo.getJSONObject("methodResponse")
                                .getJSONObject("params").getJSONObject("param")
                                .getJSONObject("value");
                        // On success DataService.add returns the new record id as an i4.
                        return JO_value.getString("i4");

                    }
                } catch (Exception e) {
                    Log.e("CardData", "createCompanyInInfusionsoft E0: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "createCompanyInInfusionsoft E:  " + e.getMessage());
        }
        return "";
    }

    private String createRequestInInfusionsoftCrm(Context context, String method, String crField, String  crField_type, String fields) throws Exception {
        // fields is a set of newline-separated key=value lines, and each line becomes a string
        // member of one struct. crField is the table name, and crField_type is an extra string
        // parameter added only when it is non-empty.
        String accessToken = CrmData.getCrmSecurityKey(context);
        String xml = "";
        Log.d("CardData", "createRequestInInfusionsoft crField: " + crField + "; method: " + method);

        try {
            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder =
                    documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            Element methodCall = doc.createElement("methodCall");
            doc.appendChild(methodCall);

            addItemToXmlForInfusionCrm(doc, methodCall, "methodName", method);

            Element params = doc.createElement("params");
            methodCall.appendChild(params);

            addItemExToXmlForInfusionCrmCredential(doc, params, "string", accessToken);
            if (!TextUtils.isEmpty(crField)) {
                addItemExToXmlForInfusionCrmCredential(doc, params, "string", crField);
            }
            if (!TextUtils.isEmpty(crField_type)) {
                addItemExToXmlForInfusionCrmCredential(doc, params, "string", crField_type);
            }

            //   Fields
            Element param = doc.createElement("param");
            params.appendChild(param);

            Element value = doc.createElement("value");
            param.appendChild(value);

            Element struct = doc.createElement("struct");
            value.appendChild(struct);

            if (!TextUtils.isEmpty(fields)) {
                String[] spl1 = fields.split("\n");
                // Each line is split at its first "=", and s2[1] is the value. For example,
                // "FirstName=Ann\nLastName=Lee" produces two members.
                if (spl1.length > 1) {
                    for (String s1 : spl1) {
                        String[] s2 = s1.split("=", 2);
                        addItemExToXmlForInfusionCrm(doc, struct, "string", s2[0], s2[1]);
                    }
                } else {
                    String[] s2 = fields.split("=", 2);
                    addItemExToXmlForInfusionCrm(doc, struct, "string", s2[0], s2[1]);
                }
            }

            //  вывод
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            xml = writer.toString();
        } catch (TransformerFactoryConfigurationError pce) {
            Log.e("CardData", "createRequestInInfusionsoft E0: " + pce.getMessage());
        } catch (Exception e) {
            Log.e("CardData", "createRequestInInfusionsoft E:  " + e.getMessage());
        }
        Log.d("CardData", "createRequestInInfusionsoft xmlDate built: " + !TextUtils.isEmpty(xml));
        // Returns "" when building the XML failed.
        return xml;
    }
}
