/*
 * Runs a connection test that checks each OCR server in turn through OCRServerManager, then the
 * CRM unless CrmData is in multi mode. One line per result is appended to a log TextView. Server
 * results arrive as local broadcasts with request code "tec" and are handled by a receiver
 * registered in onStart. After each result, tryLaunchNextSocketRequest either asks the manager for
 * the next server or hands over to the CRM test, whose listener writes its own line and calls
 * testFinish. isSocketRequestRunning drives the progress bar and the button label through
 * onUpdate. isPositiveResult, which only server results set, decides whether testFinish shows an
 * error dialog.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity that tests the connection to the OCR servers and the CRM
 */

public class TestConnectActivity extends ZeroActivity {
    private static final String TAG = "TestConnectActivity";
    /**
     * Created at most once per instance, in onStart, and unregistered in onDestroy.
     */
    private BroadcastReceiver _socketResponseReceiver;

    ProgressBar waitProgressBar;

    int TEST_DELAY = 5;

    boolean isSocketRequestRunning = false;
    boolean isPositiveResult = false;
    /**
     * Set when the user stops or backs out. tryLaunchNextSocketRequest checks it so that a result
     * arriving after a stop ends the run instead of starting the next server.
     */
    boolean bStopClicked = false;



    /**
     * This is a static counter of server results in the current run, reset in testConnect. It
     * numbers the server labels, so the first result is labeled "Server 1".
     */
    static int numbServer = 0;
    /**
     * Start time of the current server request. It is reset for each next request and used only
     * for the timing text in logs and debug info.
     */
    private static long timeAvbRecogn = 0;
    OCRServerManager  oCRServerManager;
    private TestCRMConnectListener crmConnectListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {        //region Actions
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_connect);
        Log.d(TAG, "onCreate");
        waitProgressBar = (ProgressBar) findViewById(R.id.waitProgressBar);
        // Result code 1 writes an OK line and 0 writes an error line. Any other code finishes the
        // test without writing a line.
        crmConnectListener = new TestCRMConnectListener(){
            @Override
            public void callback(int resultCode) {
                Log.d(TAG,"TestCRMConnectListener: "+resultCode);
                String result="";
                switch (resultCode) {
                    case 1:
                        result = getString(R.string.ok);
                        break;
                    case 0: {
                        result = getString(R.string.error);
                        break;
                    }
                    default:
                        testFinish();
                        return;
                }
                String subjStr = String.format("CRM Test Connect" + " - %s ", result);
                addConnectResult(subjStr);
                testFinish();

            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, String.format("onActivityResult  reqCode=%d resCode=%d",
                requestCode,resultCode));


    }

    public void onSendLogClick(View v) {
        Log.d(TAG,"onSendLogClick");
        Log.sendLogsByEmail(this);
    }
    /**
     * The same button starts a run, or cancels and closes the screen while a run is active.
     */
    public void onMainBtnClick(View v) {
        Log.d(TAG,"onMainBtnClick");
        if (isSocketRequestRunning) {
            bStopClicked = true;
            tryStopReq();
            finish();
        } else {
            testConnect();
        }
    }

    //endregion

    //region Private

    private void testConnect(){
        Log.d(TAG,"testConnect");
        if (!Utils.isOnline(this)) {
            Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
            return;
        }
        // When socket requests are not allowed, only the log is cleared and no run starts.
        if (Utils.isSocketRequestAccess(this)){
            bStopClicked = false;
            isPositiveResult = false;
            numbServer = 0;
            // The request is started before the log is cleared and the OCR header is written, so
            // results are appended below that header.
            startSocketRequest("tec","page_401");
            clearLogTV();
            String module = getString(R.string.prefs_test_connect_ocr_title);
            addConnectResult(module+":\n\n");
        }else {
            clearLogTV();
        }
    }

    private void clearLogTV(){
        TextView tv = (TextView) findViewById(R.id.logTextView);
        tv.setText("");
    }

    /**
     * Marks the run as stopped and asks the manager to abort. It drops the manager reference, so a
     * later broadcast skips the stale-id check. This method does not refresh the button or
     * progress bar itself.
     */
    private void tryStopReq(){
        bStopClicked = true;
        try {
            if (oCRServerManager != null) {
                oCRServerManager.setAbortedProvccess(true);
            }
            oCRServerManager = null;
            isSocketRequestRunning = false;
        } catch (Exception e) {
        }
    }
    @Override
    public void onBackPressed() {
        Log.d(TAG,"onBackPressed");
        tryStopReq();
        finish();
    }

    private void startSocketRequest(String cd, String page) {
        Log.d(TAG,"startSocketRequest " + cd);

        if (TextUtils.isEmpty(GoogleHelper.getEmailAccount())){
            Toast.makeText(this,"Unknown email!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Prevents a second request from starting while one is running. If the manager fails to
        // start, the running flag stays false and the UI is left unchanged.
        if (!isSocketRequestRunning) {
            HashMap<String, String> recognMap = new HashMap<String, String>();
            recognMap.put("code", cd);
            recognMap.put("timeout", "5");
            oCRServerManager = new OCRServerManager(this, recognMap, null, null);
           timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
            boolean isRun = oCRServerManager.startSocketRequest();
            if (!isRun){
                return;
            }
            isSocketRequestRunning = true;
            Log.d(TAG,"startSocketRequest "+isSocketRequestRunning);
            onUpdate();
        }
    }

    /**
     * Each result is appended on its own line, after any text already in the view.
     */
    private void addConnectResult(String strRes){
        TextView tv = (TextView) findViewById(R.id.logTextView);
        String curStr = tv.getText().toString();
        if (TextUtils.isEmpty(curStr))
            tv.setText(strRes+"\n");
        else
            tv.setText(curStr+strRes+"\n");

    }

    //endregion


    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Returning early keeps a repeated onStart from registering a second receiver.
        if (_socketResponseReceiver != null) {
            return;
        }

        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A result whose req_id differs from the manager's active id belongs to an earlier
                // request and is dropped. If the manager is null, or the check throws, the result
                // is still processed.
                int reqId = intent.getIntExtra("req_id", -1);
                long maxDelay=0;
                if (oCRServerManager != null) {
                    try {
                      maxDelay = oCRServerManager.getRecognIdTime().getMaxDif();
                      int actId = oCRServerManager.getActiveRecognId();
                        if (reqId != actId){
                            Log.d(TAG, String.format("onReceive -  actId (%d) != (%d) id - ignored",
                                    actId, reqId));
                            return ;
                        }
                    } catch (Exception e) {
                        Log.e(TAG,"socketConnectResult E1: "+e.getMessage());
                    }
                }

                String strReqCode = intent.getStringExtra("req_code");
                switch (strReqCode) {
                    case "tec": {

                        // The counter is incremented before it is used in the label below, so
                        // results are numbered from 1.
                        numbServer += 1;
                        String sRes = "";
                        long timePost = Calendar.getInstance().getTimeInMillis() - timeAvbRecogn;
                        sRes = String.format("Time rozp avb-%d; max delay - %d",timePost, maxDelay);
                        Log.d(TAG, "onReceive: "+ sRes);
                        Utils.showDebugInfo(TestConnectActivity.this,sRes);
                       // A missing "req_code_result" defaults to 0, which counts as an error
                       // unless it equals RESULT_OK.
                       int reqCode = intent.getIntExtra("req_code_result",0);
                        String resStr = "";
                        if (reqCode == RESULT_OK){
                            resStr = getString(R.string.ok);
                            isPositiveResult = true;
                        } else {
                            resStr = getString(R.string.error);
                        }
                        String serverInfo = "";
                        try {
                            // "req_about_self" is expected to be JSON with "address" and "port".
                            // If reading it fails, serverInfo stays empty and the line is written
                            // without server details.
                            String resultData = intent.getStringExtra("req_about_self");
                            JSONObject jObject = new JSONObject(resultData);
                            serverInfo = String.format("%s:%d", jObject.getString("address"), jObject.getInt("port"));
                        } catch (Exception e) {
                            Log.e(TAG,"socketConnectResult read JO E1: "+e.getMessage());
                        }
                        Log.d(TAG, String.format("getSocketConnectResult %s-%s", serverInfo, resStr));
                        String hideSI = serverInfo;

                        // In debug mode the raw host:port is shown. Otherwise the text goes
                        // through Utils.hidePartStr with a pattern whose group 1 is the part
                        // before the colon, together with a label built from numbServer.
                        if (!Utils.isDebugMode(TestConnectActivity.this))
                            hideSI = Utils.hidePartStr(serverInfo, "([^\\:]+)\\:(\\d+)", 1, "Server " + numbServer + "  port: ");


                        // Produces a line such as "<server text> - <ok text> (120 mSec)", where
                        // 120 is the manager's maximum delay, or 0 when there is no manager.
                        String subjStr = String.format("%s - %s (%d mSec)", hideSI, resStr, maxDelay);

                        addConnectResult(subjStr);
                        // Handling the next step here chains the servers one after another, one
                        // result at a time.
                        tryLaunchNextSocketRequest();
                        break;
                    }
                    default:
                        Log.d(TAG, String.format("onReceive unhundle req: %s", strReqCode));
                }
            }
        };

        // Registered once in onStart and removed in onDestroy, so results arriving while the
        // screen is stopped are still handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(_socketResponseReceiver,
                new IntentFilter("com.fenvidex.businesscardreader.socket_req_result"));


    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_socketResponseReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_socketResponseReceiver);
        }
    }

    /**
     * Applies the same handling as the broadcast receiver to values passed as arguments, but it
     * reads the server details straight from jObject and does not increment numbServer.
     */
    private void socketConnectResult(int reqId,
                                    final int reqCode,
                                    final String strUrl,
                                    JSONObject jObject){
        Log.d(TAG, String.format("getSocketConnectResult id: %d code: %d - %s", reqId, reqCode,
                reqCode == RESULT_OK ? "OK" : "FAIL"));

        long maxDelay=0;
        if (oCRServerManager != null) {
           try {
             maxDelay = oCRServerManager.getRecognIdTime().getMaxDif();
             int actId = oCRServerManager.getActiveRecognId();
               if (reqId != actId){
                   Log.d(TAG, String.format("socketConnectResult actId (%d) != (%d) id - ignored",
                           actId, reqId));
                   return ;
               }
           } catch (Exception e) {
               Log.e(TAG,"socketConnectResult E1: "+e.getMessage());
           }
        }

        String sRes = "";
        long timePost = Calendar.getInstance().getTimeInMillis() - timeAvbRecogn;
        sRes = String.format("Time rozp avb: %d; max delay: %d",timePost, maxDelay);
        Log.d(TAG, "stopAvbRozp - "+ sRes);
        Utils.showDebugInfo(this,sRes);
        String resStr = "";
        if (reqCode == RESULT_OK){
            resStr = getString(R.string.ok);
            isPositiveResult = true;
        } else {
            resStr = getString(R.string.error);
        }
        String serverInfo = "";
        try {
             serverInfo = String.format("%s:%d", jObject.getString("address"), jObject.getInt("port"));
        } catch (Exception e) {
            Log.e(TAG,"socketConnectResult read JSON E1: "+e.getMessage());
        }
        Log.d(TAG, String.format("getSocketConnectResult %s - %s", serverInfo, resStr));
        String hideSI = serverInfo;
        if (!Utils.isDebugMode(this))
            hideSI = Utils.hidePartStr(serverInfo, "([^\\:]+)\\:(\\d+)", 1, "Server " + numbServer + "  port: ");


        String subjStr = String.format("%s  - %s (%d mSec)", hideSI, resStr, maxDelay);

        addConnectResult(subjStr);
        tryLaunchNextSocketRequest();
    }

    /**
     * Advances the test after each server result. It stops if the user has asked to, moves to the
     * next server if the manager has one, and otherwise starts the CRM test or finishes. If the
     * manager is null, the resulting exception is caught and the test finishes.
     */
    public void tryLaunchNextSocketRequest(){
        Log.d(TAG,"tryLaunchNextAvbRozp");
        try {
            if (bStopClicked){
                isSocketRequestRunning = false;
                onUpdate();
                tryStopReq();
                return;
            }

            // A false return means no servers are left. The manager is released before the CRM
            // step.
            if (!oCRServerManager.nextSocketRequest()){
                this.oCRServerManager = null;
                // In multi mode the CRM test is skipped entirely.
                if (CrmData.isMultiMode()){
                    testFinish();
                } else {
                    TestConnectCrm testConnectCrm = new TestConnectCrm(this);
                    testConnectCrm.testConnect(CrmData.get_crm_type(), crmConnectListener);
                }
            } else {

                // The timer restarts so the next server's timing covers only its own request.
                timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
            }
        } catch (Exception e) {
            Log.e(TAG,"tryLaunchNextAvbRozp E:"+e.getMessage());
            this.oCRServerManager = null;
            testFinish();
        }
    }

    /**
     * Clears the running state and refreshes the UI before the result dialog may appear. Because
     * only server results set isPositiveResult, the CRM outcome never affects the dialog.
     */
    private void testFinish(){
        isSocketRequestRunning = false;
        onUpdate();

        // isPositiveResult is reset at the start of each run, so only this run's results count.
        if (!isPositiveResult) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.connect_error_msg);
            alertDialog.setMessage(R.string.dlg_ocr_connect_test_error_msg);
            alertDialog.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setCancelable(true);
            alertDialog.show();
        }
    }

    /**
     * Syncs the progress bar visibility and the button label with isSocketRequestRunning, and
     * keeps the soft keyboard hidden.
     */
    protected void onUpdate() {
        Log.d(TAG,"onUpdate  "+isSocketRequestRunning);
        waitProgressBar.setVisibility(isSocketRequestRunning ? View.VISIBLE : View.GONE);
        Button btn = (Button) findViewById(R.id.mainBtn);
        if (isSocketRequestRunning) {
            btn.setText(R.string.cancel);
        } else {
            btn.setText(R.string.start);
        }

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * The test screen uses this callback to receive the CRM test outcome. Its callback handles 1
     * as success and 0 as failure.
     */
    public interface TestCRMConnectListener {
        void callback(int result);
    }
}
