package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

/**
 * One request to an OCR socket server ("host:port" from OCRServerManager).
 * Wire format, both ways UTF-8 text lines ending in "\n", connection closed after the reply:
 * request: "code=..", "id=..", "language=..", "timeout=..", "param-length=P", "image-length=N",
 * an empty line, then P bytes of the param text and N image bytes (N is 0 without an image);
 * reply: first line the result code (-1 done, 0 try another server, other: refused),
 * then the reply text (card text, "key=value" lines or the refusal message) up to the end.
 */
public class SocketClientTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "SocketClientTask";

    public interface ISocketLive {
        void refreshActiveRecognId(int id);
        boolean checkSocketDelay(int id); // false: the request was dropped, stop silently
    }

    public interface ISocketUserDataResult {
        void onResult(int id, int resultCode, String response, JSONObject connectDetail);
    }

    Context context;
    HashMap params;
    Uri imageUri;
    ISocketUserDataResult callBack;
    ISocketLive live;
    String code;
    String host;
    int port;
    int id;
    int resultCode = 0;
    String response = "";

    public SocketClientTask(Context context, HashMap params, Uri imageUri, ISocketUserDataResult callBack, ISocketLive live) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.params = params;
        this.imageUri = imageUri;
        this.callBack = callBack;
        this.live = live;
        code = param("code");
        host = param("adr");
        port = Utils.strToInt(param("port"), 0);
        id = Utils.strToInt(param("id"), 0);
    }

    private String param(String key) {
        Object v = params.get(key);
        return v == null ? "" : v.toString();
    }

    public JSONObject getConnectDetail() {
        try {
            return new JSONObject().put("address", host).put("port", port);
        } catch (Exception e) {
            return null;
        }
    }

    private void progress() {
        if (live != null)
            live.refreshActiveRecognId(id);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Socket socket = new Socket();
        try {
            byte[] image = new byte[0];
            if (imageUri != null) {
                InputStream in = "file".equals(imageUri.getScheme()) ? new FileInputStream(imageUri.getPath())
                        : context.getContentResolver().openInputStream(imageUri);
                try { image = readAll(in, false); } finally { in.close(); }
            }
            byte[] paramBytes = param("param").getBytes("UTF-8");
            String head = "code=" + code + "\nid=" + id + "\nlanguage=" + param("language") + "\ntimeout=" + param("timeout")
                    + "\nparam-length=" + paramBytes.length + "\nimage-length=" + image.length + "\n\n";

            int connTimeout = Utils.strToInt(Crm.getPrefsByKey(context, "avb_conn_timeout"), 10000);
            socket.connect(new InetSocketAddress(host, port), connTimeout);
            progress();
            socket.setSoTimeout(1000);
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes("UTF-8"));
            out.write(paramBytes);
            for (int off = 0; off < image.length; off += 65536) {
                out.write(image, off, Math.min(65536, image.length - off));
                progress();
            }
            out.flush();
            progress();

            byte[] reply = readAll(socket.getInputStream(), true);
            if (reply == null)
                return false; // dropped by the manager or cancelled: it already reported
            String text = new String(reply, "UTF-8");
            int nl = text.indexOf('\n');
            resultCode = Integer.parseInt((nl == -1 ? text : text.substring(0, nl)).trim());
            response = nl == -1 ? "" : text.substring(nl + 1);
        } catch (Exception e) {
            Log.e(TAG, "doInBackground " + host + ":" + port + " E: " + e);
            resultCode = 0;
            response = "";
        } finally {
            try { socket.close(); } catch (Exception ignored) { }
        }
        return !isCancelled();
    }

    // Reads to the end of the stream; from the socket it checks the delay on every read timeout
    // and returns null when the request is to be dropped.
    private byte[] readAll(InputStream in, boolean fromSocket) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        while (true) {
            int n;
            try {
                n = in.read(b);
            } catch (SocketTimeoutException e) {
                if (isCancelled() || (live != null && !live.checkSocketDelay(id)))
                    return null;
                continue;
            }
            if (n == -1)
                return buf.toByteArray();
            buf.write(b, 0, n);
            if (fromSocket)
                progress();
        }
    }

    @Override
    protected void onPostExecute(Boolean deliver) {
        if (deliver == null || !deliver || isCancelled())
            return;
        Log.d(TAG, "result " + code + " id " + id + ": " + resultCode);
        if (callBack != null) {
            callBack.onResult(id, resultCode, response, getConnectDetail());
            return;
        }
        Intent intent = new Intent("com.fenvidex.businesscardreader.socket_req_result");
        intent.putExtra("req_resp", response);
        intent.putExtra("req_code", code);
        intent.putExtra("req_code_result", resultCode);
        intent.putExtra("req_id", id);
        intent.putExtra("req_about_self", getConnectDetail().toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
