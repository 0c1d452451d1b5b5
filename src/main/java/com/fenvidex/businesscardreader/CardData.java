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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
	
}
