/*
 * Base activity that sends one server request at a time through OCRServerManager and reacts to the
 * results it receives as local broadcasts. The receiver lives from onStart to onStop, and
 * isSocketRequestRunning blocks new requests while one is in flight. Each broadcast is first
 * checked against the manager's active request id. A req_code_result of -1 dispatches on req_code,
 * 0 moves on to the manager's next attempt, and any other value ends the request and may show the
 * server's message. The "pup" code, on success or on the duplicate-payment message, records the
 * offer as used locally and finishes the activity.
 */
package com.fenvidex.businesscardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class NetworkBaseActivity extends ZeroActivity {

    private static String LOG_TAG = "NetworkBaseActivity";

    /**
     * Created fresh for each request in startSocketRequest and set to null when no further attempt
     * is possible.
     */
    OCRServerManager oCRServerManager;
    private boolean isLaunchAuthorizeActiviti = false;
    private BroadcastReceiver _socketResponseReceiver;
    /**
     * Cleared when the request ends, fails or the activity stops; while it is true,
     * startSocketRequest ignores new calls.
     */
    boolean isSocketRequestRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {

        super.onStart();
        Log.d(LOG_TAG, "onStart", 9);

        // A new receiver is created on every start, matching the unregister done in onStop.
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                handleSocketResponse(intent);
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(_socketResponseReceiver,
                new IntentFilter("com.fenvidex.businesscardreader.socket_req_result"));

    }

    @Override
    protected void onStop() {

        super.onStop();
        Log.d(LOG_TAG, "onStop", 9);

        // Unregister the receiver
        if(_socketResponseReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_socketResponseReceiver);
        isSocketRequestRunning = false;   // результат в остановленном состоянии не придет
    }
    
    private void handleSocketResponse(Intent intent) {

        int idRes = intent.getIntExtra("req_id", -1);
        String resp = intent.getStringExtra("req_resp");
        String keyData = intent.getStringExtra("req_code");
        int result = intent.getIntExtra("req_code_result", 0);

        // While a manager exists, a response whose req_id differs from the active id is dropped.
        // If that check throws, the error is logged and the response is still processed.
        if(oCRServerManager != null)
        {
            try {
                // проверяем что это ответ именно на нашь запрос

                oCRServerManager.getRecognIdTime().getMaxDif();
                final int actId = oCRServerManager.getActiveRecognId();

                if(idRes != actId)
                {
                    Log.d(LOG_TAG, String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored",actId, idRes), 5);
                    return;
                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "handleSocketResponse E1: " + e.getMessage());
            }

        }

        Log.d(LOG_TAG, String.format("handleSocketResponse code - %s result - %s", keyData, (result == -1)), 5);

        // Only -1 and non-zero codes end the request here; 0 keeps it running while the next
        // attempt is made.
        if(result == -1) {


            switch (keyData) {

                case "pup":

                    Log.d(LOG_TAG, "key PUT_PURCHASE ", 3);

                    // Lower-cased account email, then a newline, then GlobalVariables.text, sent
                    // under the current offer type after the offer is recorded as used.
                    String gmail = GoogleHelper.getEmailAccount().toLowerCase();
                    String textToSend = gmail + "\n" + GlobalVariables.text;
                    String offerType = Crm.getPrefsByKey(this, "pref_nw_offer_tp_"); // название типа сделки
                    saveLocalDataAboutUsedOffer();
                    Utils.sendTextToS3(this, offerType, textToSend);
                    finish();
                    break;
                default:

                    Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", keyData), 5);
                    break;
            }

            isSocketRequestRunning = false;   // запрос закончен
        }
        else
        if(result == 0)
        {
            if(oCRServerManager != null)
                tryLaunchNextSocketRequest();
        }

        else
        {
            Log.d(LOG_TAG, String.format("getSocketConnectResult STOP -  Id - (%d); our client error - (%s) - dont continue!", idRes, resp), 1);

            isSocketRequestRunning = false;   // запрос закончен

            // A server message equal to error_dublikate_pay, ignoring case, is treated like the
            // offer being used: it is recorded locally and the activity closes.
            String errorPurchased = getString(R.string.error_dublikate_pay);
            if(errorPurchased.equalsIgnoreCase(resp)) {

                Toast.makeText(this, R.string.offer_used, Toast.LENGTH_SHORT).show();
                saveLocalDataAboutUsedOffer();
                finish();
            }
            else
            if(!TextUtils.isEmpty(resp)) {
                // Messages shorter than four characters are not shown; for example, "err" is
                // dropped.
                if(resp.length()>=4)
                    Toast.makeText(this, resp, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saves the available count under a key of "pref_nw_offer_l_" followed by the offer type and
     * hash; with type "A" and hash "h1" the key is "pref_nw_offer_l_Ah1".
     */
    private void saveLocalDataAboutUsedOffer() {

        Log.d(LOG_TAG, "saveLocalDataAboutUsedOffer", 3);

        int avbCount = Crm.getIntPrefsByKey(this, "pref_nw_offer_cnt");
        String hash = Crm.getPrefsByKey(this, "pref_nw_offer_c");
        String offerType = Crm.getPrefsByKey(this, "pref_nw_offer_tp_"); // название типа сделки

        String keyNWHash = "pref_nw_offer_l_" + offerType + hash;

        Crm.savePrefsByKey(this, keyNWHash, "" + avbCount);
    }

    /**
     * Needs oCRServerManager to be non-null. When no further attempt can start, the manager is
     * dropped, the running flag is cleared and a connection error is shown.
     */
    public void tryLaunchNextSocketRequest() {

        Log.d(LOG_TAG, "tryLaunchNextAvbRozp", 3);

        if(!oCRServerManager.nextSocketRequest())                // при попытке вызвать следующий запрос
        {
            oCRServerManager = null;
            isSocketRequestRunning = false;

            Toast.makeText(this, R.string.er_connect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops at once when no account email is known. While another request is running, the call is
     * silently ignored rather than queued.
     */
    public void startSocketRequest(String codeReq, String param) {

        Log.d(LOG_TAG, "startSocketRequest " + codeReq, 3);

        String email = GoogleHelper.getEmailAccount();
        if (TextUtils.isEmpty(email)) {

            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return;
        }

        if(!isSocketRequestRunning) {   // если новый не берем - ждем как закончится предыдущий

            HashMap<String, String> commands = new HashMap<>();
            commands.put("code", codeReq);
            commands.put("timeout", "3");

            // Only "pup" sends a parameter; other codes send just code and timeout.
            switch (codeReq) {
                case "pup":
                    commands.put("param", param);
                    break;
                default:

                    break;

            }

            oCRServerManager = new OCRServerManager(this, commands, null, null);

            // If the manager cannot start, the running flag stays false, so a later call can try
            // again.
            if (!oCRServerManager.startSocketRequest())
            {
                return;
            }

            isSocketRequestRunning = true;
            Log.d(LOG_TAG, "startSocketRequest " + isSocketRequestRunning, 3);
        }
    }
}
