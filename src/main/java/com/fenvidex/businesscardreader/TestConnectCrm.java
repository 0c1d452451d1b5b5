package com.fenvidex.businesscardreader;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

/** Tests the login of the current CRM connection with its stored credentials, off the UI thread. */
public class TestConnectCrm {
    private static final String TAG = "TestConnectCrm";
    private final Context context;

    public TestConnectCrm(Context context) {
        this.context = context;
    }

    /**
     * Calls the listener back on the UI thread: 1 when Crm.crmLogin gives a key, else 0. The last
     * argument of crmLogin is false: a test stores nothing.
     */
    public void testConnect(final String type, final TestConnectActivity.TestCRMConnectListener listener) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... v) {
                try {
                    String key = Crm.crmLogin(context, type, Crm.getCrmUserName(context), Crm.getCrmPassword(context),
                            Crm.getCrmUrl(context), Crm.getCrmSecurityKey(context), 40, false);
                    return TextUtils.isEmpty(key) ? 0 : 1;
                } catch (Exception e) {
                    Log.e(TAG, "testConnect E: " + e.getMessage());
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                listener.callback(result);
            }
        }.execute();
    }
}
