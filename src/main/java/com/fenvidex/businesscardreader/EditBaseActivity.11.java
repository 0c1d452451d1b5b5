/*
 * Saves an edited business card and loads the data that goes with it, using three background tasks
 * that share this activity's fields. SaveContactTask first stores the contact in the local
 * database for sync and then sends it to the CRM. On success it may also write to the device
 * contacts; on failure it removes transferred Amazon files unless they are protected, and it may
 * start CustomFieldsFromCrmTask to reload custom fields. LocationTask looks up country, city and
 * region from the device's IPv4 address and then calls UpdateAddress. Most shared fields are
 * written in onPostExecute on the UI thread, but atr and wasSavedDataError are written in
 * doInBackground.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.billing.Billing;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class EditBaseActivity extends HandleKeyboardBaseActivity {
    /**
     * Static, so every instance shares it. CustomFieldsFromCrmTask dereferences it when the CRM
     * supports custom fields, so it must be set before that task runs.
     */
    public static CardData cardData = null;
    public amazonTransferResult atr;
    /**
     * Set to true once a CRM send fails and never reset in this class.
     */
    private boolean wasSavedDataError = false;
    private JSONObject customFields = null;
    /**
     * When false, a failed CRM send deletes the transferred files with indices 0 to
     * amazonCountTransferFiles - 1; a count of 3 deletes indices 0, 1 and 2.
     */
    private boolean isAmazonTransferFileProtect = false;
    private int amazonCountTransferFiles = 0;
    private String locationRegion;
    private String locationCity;
    private String locationCountry;
    /**
     * Tells LocationTask that a lookup is already running.
     */
    private boolean bUpdatingLocation;
    /**
     * Milliseconds since the epoch of the last lookup that returned JSON; a failed lookup leaves
     * it unchanged.
     */
    private long locationLastUpdateTime;

    public enum amazonTransferResult {
        UNKN, SUCC, FAIL
    }

    /**
     * Fetches custom fields in the background, then reloads the stored JSON into customFields on
     * the UI thread and notifies the activity.
     */
    class CustomFieldsFromCrmTask extends AsyncTask<Void, String, Void> {
        Activity activity;

        public CustomFieldsFromCrmTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateProgress(true, "");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The comparison ignores case, so "YES" also matches; any other value skips the
                // fetch.
                if (Crm.isCrmSupportCustomFields(this.activity).equalsIgnoreCase("yes")) {
                    cardData.getCustomFieldsFromCrm(this.activity);
                }
            } catch (Exception ex) {
                Log.e("EditBaseActivity", "SaveContactTask getCustomFieldsFromCrm E1: " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // When custom fields are not supported, customFields keeps its previous value, but
            // onUpdateCustomFields is called either way.
            if (Crm.isCrmSupportCustomFields(this.activity).equalsIgnoreCase("yes")) {
                customFields = loadCustomFieldsJson();
            }

            onUpdateCustomFields();
            updateProgress(false, "");
        }
    }

    class SaveContactTask extends AsyncTask<Void, String, Void> {
        boolean bErrorSendToCrmApi = false;
        boolean bErrorLocalSave = false;
        boolean bSaveInLocalContacts = false;
        boolean errorCustomField = false;
        Activity activity;

        public SaveContactTask(boolean bSaveInLocalContacts, Activity activity) {
            this.bSaveInLocalContacts = bSaveInLocalContacts;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateProgress(true, "");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                publishProgress(getString(R.string.contact_saving));
                // The local database save runs first, whatever the CRM outcome.
                saveContactToLocalDbForSync();

                // sendToCrm reports success as true, so the flag holds the inverse.
                bErrorSendToCrmApi = !sendToCrm();
                String msg = "";

                if (!bErrorSendToCrmApi) {
                    msg = getString(R.string.contact_saved);

                    atr = amazonTransferResult.UNKN;

                    if (bSaveInLocalContacts) {
                        // Pauses 300 ms before writing to the device contacts, and only after the
                        // CRM send has succeeded.
                        Utils.SleepMilSec(300);
                        // A failed local save shows contact_unsaved_local when a CRM is supported
                        // and contact_unsaved otherwise.
                        bErrorLocalSave = !saveContactToLocalContacts();
                        if (!bErrorLocalSave) {
                            msg = getString(R.string.contact_saved);
                        } else if (Crm.isSupprtCrm(this.activity)) {
                            msg = getString(R.string.contact_unsaved_local);
                        } else {
                            msg = getString(R.string.contact_unsaved);
                        }
                    }
                } else {
                    wasSavedDataError = true;

                    msg = getString(R.string.contact_unsaved_crm);

                    // The connectivity hint is added only when ErrorLog holds no recorded error.
                    if (!ErrorLog.isError()) {
                        msg += "\n" + getString(R.string.contact_unsaved_check_connect);
                    }

                    if (!isAmazonTransferFileProtect) {
                        for (int i = 0; i < amazonCountTransferFiles; i++) {
                            deleteFileOnAmazon(i);
                        }

                        atr = amazonTransferResult.UNKN;
                    }

                    if (Crm.isCrmSupportCustomFields(this.activity).equalsIgnoreCase("yes")) {
                        if (ErrorLog.isError()) {
                            String error = ErrorLog.get();
                            if (Crm.getTypeOfCrm(this.activity).equalsIgnoreCase("vtigercrm")) {
                                // Only a vtigercrm error text containing MANDATORY_FIELDS_MISSING
                                // sets the flag; for any other CRM type it stays false.
                                errorCustomField = (error.indexOf("MANDATORY_FIELDS_MISSING") >= 0);
                            }

                            if (errorCustomField) {
                                // The log entry is consumed, and the refresh prompt replaces the
                                // whole message.
                                ErrorLog.Clear();
                                msg = getString(R.string.need_refresh_custom_fields);
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(msg)) {
                    // The message goes to onProgressUpdate on the UI thread, which keeps the
                    // progress indicator visible with this text.
                    publishProgress(msg);
                }
            } catch (Exception ex) {
                // The flags keep whatever values were assigned before the exception, and
                // onPostExecute acts on them.
                Log.e("EditBaseActivity", "SaveContactTask; Save Local Contacts E1: " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            updateProgress(false, "");

            if (!bErrorLocalSave && !bErrorSendToCrmApi) {
                // A stored count of 4 becomes 5; the billing check may then close the activity
                // through finishWithDlg.
                int n = Crm.getIntPrefsByKey(EditBaseActivity.this, "countsuccsaved");
                Crm.savePrefsByKey(EditBaseActivity.this, "countsuccsaved", ++n);

                boolean b = Billing.getBillingPtr().chechRateRecognizeIterration(this.activity);
                if (b) {
                    finishWithDlg();
                }
            } else {
                Utils.sendStatistic(mTracker, "Send Into Crm", "Error Send", null, 1L);

                if (Crm.isCrmSupportCustomFields(this.activity).equalsIgnoreCase("yes")) {
                    if (errorCustomField) {
                        // Reloads the custom fields so the user can fill in the mandatory ones the
                        // CRM rejected.
                        new CustomFieldsFromCrmTask(this.activity).execute();
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... line) {
            // Only the first string is used; every publishProgress call in this class passes
            // exactly one.
            String value = line[0];
            updateProgress(true, value);
        }
    }

    class LocationTask extends AsyncTask<Void, Void, Void> {
        JSONObject resultJSON = null;
        boolean bIgnore = false;
        Context context;

        LocationTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A lookup that starts while another is running skips the network call, but it still
            // runs onPostExecute.
            if (bUpdatingLocation) {
                bIgnore = true;
            }

            bUpdatingLocation = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (!bIgnore) {
                    resultJSON = getLocationInfo();
                }
            } catch (Exception ex) {
                Log.e("EditBaseActivity", "LocationTask getLocationInfo E1: " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            bUpdatingLocation = false;

            // The fields are cleared before they are filled, so a failed lookup leaves empty
            // strings rather than null.
            locationRegion = locationCity = locationCountry = "";

            if (resultJSON != null) {
                locationLastUpdateTime = (new Date()).getTime();
                // optString gives an empty string for a missing key, and replace strips any
                // literal "null" text.
                locationCountry = resultJSON.optString("country").replace("null", "");
                locationCity = resultJSON.optString("city").replace("null", "");
                locationRegion = resultJSON.optString("region").replace("null", "");

                // A two-letter value is treated as a country code and mapped through
                // Utils.getCountryByCode.
                if (locationCountry.length() == 2) {
                    locationCountry = Utils.getCountryByCode(locationCountry);
                }

                UpdateAddress();
            }
        }

        /**
         * Walks the interfaces in the order the system returns them and gives back the first
         * non-loopback address of the requested family, in upper case. It returns an empty string
         * when nothing matches or the scan throws.
         */
        public String getIpAddress(boolean useIPv4) {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress().toUpperCase();
                            boolean isIPv4 = !addr.isLoopbackAddress() && addr instanceof Inet4Address;
                            if (useIPv4) {
                                if (isIPv4) {
                                    return sAddr;
                                }
                            } else {
                                if (!isIPv4) {
                                    // strip the IPv6 zone suffix
                                    int delim = sAddr.indexOf('%');
                                    // The address was upper-cased before this point, so
                                    // "FE80::1%WLAN0" becomes "FE80::1".
                                    return delim < 0 ? sAddr : sAddr.substring(0, delim);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                Log.e("EditBaseActivity", "getIpAddress E: " + ignored.getMessage());
            }

            return "";
        }

        /**
         * Only the IPv4 address is used and it is placed in the lookup URL path. The method
         * returns null when there is no address, the request throws, the response is empty or the
         * JSON does not parse.
         */
        private JSONObject getLocationInfo() {
            try {
                String ipStr = getIpAddress(true);

                if (!TextUtils.isEmpty(ipStr)) {
                    String str = "https://ipinfo.io/" + ipStr + "/json";

                    Log.d("EditBaseActivity", "getLocationInfo teamLocationUrl: " + str);

                    RestClient restClient = new RestClient(str);

                    try {
                        restClient.execute(1);
                    } catch (Exception ex) {
                        // On a request failure the response code is logged with the message, and
                        // the lookup ends with null.
                        int responseCode = restClient.getResponseCode();
                        Log.e("EditBaseActivity", "getLocationInfo E: " + ex.getMessage() + "; code: " + responseCode);
                        return null;
                    }

                    String response = restClient.getResponse();

                    Log.d("EditBaseActivity", "executeMethod Code: " + restClient.getResponseCode() + "; resp: " + response);

                    if (!TextUtils.isEmpty(response)) {
                        try {
                            // The parsed object is returned as is; onPostExecute reads only its
                            // country, city and region keys.
                            JSONObject jObject = new JSONObject(response);
                            Log.d("EditBaseActivity", "executeMethod: " + jObject.toString());
                            return jObject;
                        } catch (JSONException ex) {
                            Log.e("EditBaseActivity", "executeMethod E2: " + ex.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("EditBaseActivity", "getMyTasks E3: " + ex.getMessage());
            }

            return null;
        }
    }

}
