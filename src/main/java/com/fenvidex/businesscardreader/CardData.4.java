/*
 * Holds one scanned business card's fields plus the device location, and turns them into an
 * Android contact or a CRM upload. Location arrives as two optional fixes: getLocation picks one,
 * updateLocationValue turns it into a map link and starts a background lookup, and GetAddressTask
 * stores the result so UpdateAddress can rebuild the location note in locationStr. saveContact
 * reads the card fields, optionally overridden from the custom-item mapping, and writes a raw
 * contact with its data rows and group membership in one batch. sendToCrm dispatches on the
 * configured CRM type to a per-service sender that records and returns whether the upload
 * succeeded. The location fields are state shared with the task's callbacks, so the note is only
 * complete once onPostExecute has run.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    /**
     * Public and static, so every instance shares it; sendToCrm sets it back to true at the start
     * of each dispatch.
     */
    public static boolean NEED_SEND_ERROR = true;

    /**
     * When non-null, saveContact takes values from the custom-item mapping built by
     * getMapFieldValue on top of the fields below; when null the fields are saved as they are.
     */
    private List<Object> cstmItemsList;

    /**
     * Final location text, saved as its own note by saveContact; rebuilt by UpdateAddress and
     * cleared at the start of updateLocationValue.
     */
    private String locationStr = "";
    /**
     * Map link for the chosen fix, padded with spaces; isSaveLocation empties it when location
     * saving is turned off.
     */
    private String locationUrlStr = "";
    /**
     * Address text returned by the background lookup; when non-empty it takes priority over the
     * city, region and country fields in UpdateAddress.
     */
    private String locationFullAddress = "";
    /**
     * True between GetAddressTask's onPreExecute and onPostExecute; updateLocationValue checks it
     * so a second lookup is not started while one is pending.
     */
    private boolean isSeekLocationFullAddress = false;

    /**
     * Written as a note row by saveContact every time, even when empty.
     */
    private String timeStamp = "";

    /**
     * Set together through setAddress and used only as the fallback when no full address is known.
     */
    private String locationRegion = "";
    private String locationCity = "";
    private String locationCountry = "";

    /**
     * Either fix may be null; getLocation chooses between them on each call, so a later
     * setLocation changes the coordinates used next.
     */
    private Location locationGPS = null;
    private Location locationNetwork = null;

    /**
     * Card fields start as empty strings rather than null, so the TextUtils.isEmpty checks in
     * saveContact skip unset values and no row is inserted for them.
     */
    private String FirstName = "";
    private String LastName = "";
    private String MiddleName = "";
    String Work = "", Home = "", Mobile = "", Fax = "";        //ph numbers
    private String Company = "";
    private String JobPosition = "";
    private String JobDepartment = "";
    private String ZipCode = "";
    private String Country = "";
    private String Region = "";
    private String City = "";
    private String StreetAddress = "";
    private String Email = "";
    private String Web = "";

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
            locationStr = String.format(context.getResources().getString(R.string.contact_location_label), (addrString + comma + locationUrlStr).trim());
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
                if (key.contains("_serv\u0456ce"))
                    continue;
                String keyWithService = key + "_serv\u0456ce";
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
}
