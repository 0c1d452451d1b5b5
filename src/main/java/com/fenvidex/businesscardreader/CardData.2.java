/*
 * Holds one business card's contact fields as strings and fills them from a MeCard or vCard
 * string, or from XML whose typed "field" elements may also carry a free-text block. Every input
 * path funnels into setData, which maps a case-insensitive field name to one member and applies
 * merge rules for phones, email and web. setDataFromXML depends on order: its field loop must
 * store the "Text" field into Sourse before the free text is scanned for messenger handles and
 * social-network links. Custom name/value pairs live in a separate list that can be copied into a
 * JSONObject, and two private helpers join the name and address parts into single strings.
 */
package com.fenvidex.businesscardreader;

import android.text.TextUtils;
import com.fenvidex.meCard.MeCard;
import com.fenvidex.meCard.MeCardParser;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Business card fields, filled from vCard, MeCard and XML data.
 */
public class CardData {
    
    /**
     * Parallel to socialNetworksShort: entry i in one array names the same network as entry i in
     * the other. The social-network loops and setData's network branches rely on these indexes
     * lining up, and the short names double as setData field names.
     */
    static final private String[] socialNetworks = {
        "facebook.com",
        "twitter.com",
        "linkedin.com"
        
    };
    static final private String[] socialNetworksShort = {
        "facebook",
        "twitter",
        "linkedin"
    };
    
    /**
     * Each entry is both the substring searched for in free text and the setData field name the
     * handle is stored under; setData only checks entry 0.
     */
    static final private String[] instantMessengers = {
        "skype"
    };
    
    /**
     * Stays 0 until setDataFromXML finishes without a parse exception, which sets it to the
     * current epoch milliseconds.
     */
    private long storageDataTime = 0;
    
    
    private String FullName = "";    
    private String FirstName = "";    
    private String LastName = "";
    private String MiddleName = "";
    private String ExtraName = "";
    private String Attach = "";
    
    /**
     * The four phone slots. setData fills them with overflow rules, so a value may land in a
     * different slot from the one its field name suggests.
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
    private String City =  "";
    private String StreetAddress =  "";
    
    private String Email = "";
    private String Web = "";
    private String Note = "";
    private String VoiceNote = "";
    private String ImgNote = "";
    private String AboutCompanyNote = "";
    private String skype = "";
    private String facebook = "";
    private String twitter = "";
    private String linkedin = "";
    
    
    /**
     * Raw free text from the "Text" field; setDataFromXML scans it line by line after its field
     * loop. It keeps its value across calls.
     */
    private String Sourse = "";
    
    /**
     * Pairs are appended without checking for duplicate names, so lookups see the earliest pair
     * with a given name.
     */
    private ArrayList<NameValuePair> customDataArray = new ArrayList<NameValuePair>();
    

	/**
	 * Returns true if at least one field was set. Fields are written only when the source value is
	 * non-empty, so earlier values survive gaps in the card. If the MeCard parser accepts the
	 * string, the MeCard path handles it entirely and vCard parsing never runs.
	 */
	public boolean setDataFromVCard(String vcardstring) {
        
    	if(vcardstring == null)
    		return false;
    	
    	MeCard meCard = MeCardParser.parse(vcardstring);
	    if(meCard != null)
	    	return setdataFromMeCard(meCard);
        
        VCard vCard;
        
        Address addr = null;
        boolean haveData = false;
		try {
			// Only the first card is used. Any exception in this block, including a card with no
			// structured name, returns the flag as it stands and skips email, URL, company, title
			// and address.
			vCard = Ezvcard.parse(vcardstring).first();
			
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


}
