/*
 * Drives one OCR request over a socket, trying stored server addresses in turn until a
 * SocketClientTask can be launched. startSocketRequest resets the address cursor and calls
 * nextSocketRequest, which asks getNextIpForRecogn for the address after the active one and has
 * launchSocketRequest start a task on it. Each launch gets a new recognition id, and the task
 * reports liveness through ISocketLive. A shared ParaIdTime tracks the longest silence for the
 * current id, so a stalled connection can be cancelled and reported as a result with code 0.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class OCRServerManager {
    HashMap hashMapParams;
    Uri imageUri;

    SocketClientTask.ISocketUserDataResult callBack;

    private static final String TAG = "OCRServerManager";
    Context context;
    String codeSocketRequest = "";

    boolean isSocketRequestRunning;
    String paramSocketRequest = "";
    /**
     * Incremented once per launched attempt; callbacks carrying an older id are ignored.
     */
    private int activeRecognId = 0;
    SocketClientTask.ISocketLive iSocketLive;
    SocketClientTask socketClientTask = null;
    /**
     * Checked before choosing an address and before launching one, so setting it stops any further
     * attempts.
     */
    boolean abortedProvccess = false;
    /**
     * The host:port string of the current attempt; empty means the next lookup starts from the
     * first address.
     */
    String activeIpRecogn;
    /**
     * Id and timing record of the current attempt, volatile so updates made on one thread are seen
     * by others.
     */
    private volatile ParaIdTime recognIdTime;
    public OCRServerManager(Context context, HashMap hashMapParams, Uri imageUri, SocketClientTask.ISocketUserDataResult callBack) {
        Log.d(TAG, String.format("create"));
        this.context = context;
        this.hashMapParams = hashMapParams;
        this.imageUri = imageUri;
        this.callBack = callBack;
        recognIdTime = new ParaIdTime(-1, -1);
    }
    public int getActiveRecognId(){
        return activeRecognId;
    }
    public void setAbortedProvccess(boolean abort){
        this.abortedProvccess = abort;
    }
    public ParaIdTime getRecognIdTime(){
        return recognIdTime;
    }
    public boolean startSocketRequest(){
        Log.d(TAG, "startSocketRequest ", 3);
        // A second call while a request is marked running returns true without starting another
        // attempt; the flag is set only after a launch succeeds.
        if(!isSocketRequestRunning) {
            activeIpRecogn = "";
            Utils.corectListIpAddress(context);
            if(!nextSocketRequest()){
                return false;
            }
            isSocketRequestRunning = true;
            Log.d(TAG, "startSocketRequest " + isSocketRequestRunning, 3);
        }
        return true;
    }
    public boolean nextSocketRequest(){ //return true if success
        if(abortedProvccess){
            return false;
        }
        String ip = "";
        // Addresses that cannot be launched, such as ones without a colon or with an unparsable
        // port, are skipped; an empty address means the list is exhausted.
        do {
            ip = getNextIpForRecogn();
            if(TextUtils.isEmpty(ip) || abortedProvccess)
                return false;
        }
        while(!launchSocketRequest(ip));
        return true;
    }
    private boolean launchSocketRequest(String newIp){
        Log.d(TAG, "launchSocketRequest newIp: " + newIp);
        if(abortedProvccess){
            return false;
        }
        activeIpRecogn = newIp;

        int i1 = activeIpRecogn.indexOf(":");
        if(i1 == -1)
            return false;
        String ip = activeIpRecogn.substring(0, i1);
        String str = activeIpRecogn.substring(i1 + 1, activeIpRecogn.length());
        int port = 0;
        try{
            port = Integer.parseInt(str);
        }
        catch (Exception e){
            Log.e(TAG, "launchSocketRequest Error read port: " + str);
            return false;
        }
        // The new id is already current, so this call restarts the timer and clears the recorded
        // gap for the new attempt.
        refreshActiveRecognId(++activeRecognId);
        Utils.showDebugInfo(context, "Connect to " + ip);
        // The shared parameter map is overwritten with this attempt's host, port and id before the
        // task is built from it.
        hashMapParams.put("adr", ip);
        hashMapParams.put("port", "" + port);
        hashMapParams.put("id", "" + activeRecognId);
        socketClientTask = new SocketClientTask(context, hashMapParams, imageUri, callBack, new SocketClientTask.ISocketLive() {
            @Override
            public void refreshActiveRecognId(int id) {
                if(id != activeRecognId)
                    return;

                recognIdTime.setId(id);
                recognIdTime.setTime();
            }

            @Override
            public boolean checkSocketDelay(int id) { //if return false - need cancel recogn socket connection
                if(id != activeRecognId)
                    return false;

                // Longest gap in milliseconds between liveness updates for this id, including the
                // time since the last one.
                long delay = recognIdTime.getMaxDif();
                // Limit in milliseconds: the avb_recogn_delay preference in seconds, with 11
                // passed as the fallback; for example 11 gives 11000, so a 12000 ms gap cancels
                // the task.
                long avbDelay = Utils.strToInt(Crm.getPrefsByKey(context, "avb_recogn_delay"), 11) *  1000L;
                if(delay > avbDelay){
                    Log.d(TAG, String.format("checkSocketDelay need interrupt socket connect id - %d; delay - %d", id, delay), 3);
                    socketClientTask.cancel(true);
                    try {
                        // The timeout is reported as a result with code 0 and an empty response,
                        // through the callback when one is set and otherwise as a local broadcast.
                        if(callBack != null)
                            callBack.onResult(id, 0, "", socketClientTask.getConnectDetail());
                        else {
                            Log.d(TAG, String.format("checkSocketDelay send cancel intent;"), 3);
                            Intent intent = new Intent("com.fenvidex.businesscardreader.socket_req_result");
                            intent.putExtra("req_resp", "");
                            intent.putExtra("req_code", socketClientTask.code);
                            intent.putExtra("req_code_result", 0);
                            intent.putExtra("req_id", id);
                            if(socketClientTask.getConnectDetail() != null)
                                intent.putExtra("req_about_self", socketClientTask.getConnectDetail().toString());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                    catch (Exception e){
                        Log.e(TAG, "checkSocketDelay E: " + e.getMessage());
                    }
                    socketClientTask = null;
                    return false;
                }
                return true;
            }
        });
        // Runs on AsyncTask's thread pool so it is not queued behind other tasks on the default
        // serial executor.
        socketClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    private String getNextIpForRecogn(){
        Log.d(TAG, "getNextIpForRozp active ip: " + activeIpRecogn);
        // With no active address, the first usable entry is returned; otherwise entries are
        // skipped up to and including the active one.
        boolean findIp = TextUtils.isEmpty(activeIpRecogn);
        // In debug mode the first_socket_ip resource comes before the stored list, so the stored
        // entries follow it.
        if(Utils.isDebugMode(context)){
            if(findIp){
                return context.getString(R.string.first_socket_ip);
            }
            else if(activeIpRecogn.equalsIgnoreCase(context.getString(R.string.first_socket_ip)))
                findIp = true;
        }
        // Scans preference keys loc_ip0 to loc_ip4 in order, and the first empty key ends the
        // list. For example, if the active address equals loc_ip1's value, loc_ip2 lacks a colon
        // and loc_ip3 is valid, then loc_ip3 is returned.
        for(int i = 0; i < 5; i++) {
            String ip = Crm.getPrefsByKey(context, "loc_ip" + i);
            if(TextUtils.isEmpty(ip))
                return "";

            if(!findIp){
                if(ip.equalsIgnoreCase(activeIpRecogn))
                    findIp = true;
                continue;
            }
            int i1 = ip.indexOf(":");
            if(i1 != -1) {
                String ipStr = ip.substring(0, i1);
                String str = ip.substring(i1 + 1, ip.length());
                try{
                    int port = Integer.parseInt(str);
                    return ip;
                }
                catch (Exception e){
                    Log.e(TAG, "getNextIpForRozp wrong port: " + ip);
                }
            }
        }
        // Also reached when the active address is not in the list, so no further attempt is made.
        return "";
    }
    /**
     * Ignores ids other than the current attempt's, the same rule the ISocketLive callback
     * applies.
     */
    private void refreshActiveRecognId(int id){
        if(id != activeRecognId)
            return;

        recognIdTime.setId(id);
        recognIdTime.setTime();
    }
}
