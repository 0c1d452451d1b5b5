/*
 * Builds and sends one HTTP request per execute call from state gathered on the instance
 * beforehand: query or form parameters, headers, outgoing cookies, multipart fields with one file
 * path, and a JSON or XML body. execute picks a branch by integer method code; PATCH_JSON goes
 * through OkHttp, while every other branch opens an HttpURLConnection, copies caller headers, adds
 * default User-Agent or Content-Type values where the caller gave none, writes the body if any,
 * and reads the whole reply into a string. Results stay in fields (response, responseCode,
 * errorMessage, received cookies, the header map) for the getters to read afterwards, so the order
 * is configure, execute, then read. Most branches catch failures into errorMessage, but the PATCH
 * branch lets exceptions propagate to the caller. The fields are shared without synchronization.
 */
package com.fenvidex.businesscardreader;

import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Each instance targets one URL at a time. The params, headers, cookies and multipart lists only
 * grow through the add methods and nothing here clears them. Reusing an instance for a second
 * execute therefore resends everything added before, and another mashape header entry is appended
 * when the URL qualifies.
 */
public class RestClient {
    private static final String LOG_TAG = "RestClient";

    /**
     * Multipart framing puts CRLF between delimiter lines, part headers, blank separator lines and
     * values. Both multipart branches build every framing line with this constant.
     */
    private static final String LINE_FEED = "\r\n";

    /**
     * Method codes for execute; each value selects one case of its switch. A value outside 1..10
     * matches no case, so execute only rewrites url and may add the mashape header, sending
     * nothing.
     */
    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;
    public static final int POST_JSON_METHOD = 3;
    public static final int POST_XML_METHOD = 4;
    public static final int DELETE_METHOD = 5;
    public static final int PUT_METHOD = 6;
    public static final int POST_MULTIPART_METHOD = 7;
    public static final int PUT_JSON_METHOD = 8;
    public static final int PATCH_JSON_METHOD = 9;
    public static final int PUT_MULTIPART_METHOD = 10;

    /**
     * Both are set together by addMultipartFilePart. Both multipart branches open this path
     * unconditionally, so it must be set before executing either of them.
     */
    private String multipartMethodFieldName;
    private String multipartMethodUploadFileName;

    /**
     * Depending on the branch, params becomes the URL query for GET, DELETE, PUT_JSON and
     * POST_JSON/XML, the form-encoded body for POST_METHOD and PUT_METHOD, or plain form-data
     * parts for POST_MULTIPART. PATCH_JSON ignores it.
     */
    private ArrayList<NameValuePair> params;
    /**
     * Caller headers are copied onto the request in list order. With duplicate names the later
     * entry wins, because both setRequestProperty and OkHttp's header replace an earlier value of
     * the same name.
     */
    private ArrayList<NameValuePair> headers;
    /**
     * Outgoing cookies are joined into a single Cookie header. They are kept apart from
     * cookieList, which collects cookies received from servers.
     */
    private ArrayList<NameValuePair> cookies;
    /**
     * Extra text fields that only the multipart branches write, each as its own form-data part.
     */
    private ArrayList<NameValuePair> multipleParams;

    private String url;
    /**
     * Reset to 0 at the start of execute. It stays 0 when a JSON or XML precondition returns
     * early, or when the request fails before any status is read.
     */
    private int responseCode;
    /**
     * Set only on failure and never cleared by execute, so after a successful call it can still
     * hold the text of an earlier failure.
     */
    private String errorMessage;
    /**
     * Holds one of four things: the full reply body with every line ending in \n, the error-stream
     * body for non-200 statuses, a short error text when a precondition fails, or null when
     * reading fails.
     */
    private String response;
    /**
     * Filled by getCookies(HttpURLConnection) in the POST_JSON/XML, PUT, POST and GET branches.
     * Other branches leave the map from an earlier call in place.
     */
    private Map<String, List<String>> headerFieldsMap;
    /**
     * Passed to setInstanceFollowRedirects only in the GET, POST and POST_JSON/XML branches; the
     * other HttpURLConnection branches keep the connection default.
     */
    private boolean bAllowRedirect = true;

    /**
     * Received cookies as name=value strings, appended for every Set-Cookie value seen. The list
     * is never cleared, so repeated calls can hold duplicates.
     */
    private List<String> cookieList = new ArrayList<>();

    private String mashapeKey;

    /**
     * Connect timeout in milliseconds. It is applied only when greater than zero, and only by the
     * GET, POST, PUT and POST_JSON/XML branches.
     */
    private int connectTimeout = 0;
    /**
     * Body for PUT_JSON, POST_JSON and PATCH_JSON. When it is null, those branches return early
     * with an error text in response.
     */
    private String jsonData = null;
    /**
     * Body for POST_XML; null or empty makes that branch return early.
     */
    private String xmlData = null;
    private boolean isEnableTLS_1_1 = false;

    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String CONTENT_TYPE_JSON_DEFAULT = "application/json";
    public static final String CONTENT_TYPE_XML_DEFAULT = "application/xml";
    /**
     * Default Content-Type for POST_METHOD, PUT_METHOD and PATCH_JSON when the caller sets none.
     */
    public static final String CONTENT_TYPE_POST_DEFAULT = "application/x-www-form-urlencoded; charset=utf-8";

    public static final String USER_AGENT_HEADER = "User-Agent";
    /**
     * Sent as User-Agent by any branch whose caller headers hold no User-Agent entry, compared
     * ignoring case.
     */
    public static final String USER_AGENT_DEFAULT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.10240 ";

    /**
     * Only stores the URL and creates empty lists; nothing touches the network until execute.
     */
    public RestClient(String url) {
        this.url = url;
        params = new ArrayList<NameValuePair>();
        headers = new ArrayList<NameValuePair>();
        cookies = new ArrayList<NameValuePair>();
        multipleParams = new ArrayList<NameValuePair>();
    }

    public void setEnableTLS_1_1(boolean flag) {
        isEnableTLS_1_1 = flag;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Values are URL-encoded when sent and names are not. A null value makes URLEncoder.encode
     * throw during execute.
     */
    public void addParam(String name, String value) {
        params.add(new NameValuePair(name, value));
    }

    /**
     * Returns the live list, so changes the caller makes to it affect the next execute.
     */
    public ArrayList<NameValuePair> getParams() {
        return params;
    }

    public void addHeader(String name, String value) {
        headers.add(new NameValuePair(name, value));
    }

    /**
     * Returns the live list; entries added through it are applied like addHeader entries.
     */
    public ArrayList<NameValuePair> getHeaders() {
        return headers;
    }

    /**
     * Adds one outgoing cookie pair per call. The branches that send cookies join the pairs with
     * ';' into the Cookie header.
     */
    public void addCookies(String name, String value) {
        cookies.add(new NameValuePair(name, value));
    }

    /**
     * Replaces the target URL; execute passes it through Hosts.url again before use.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Substring search over received cookies that returns the first match in arrival order, or an
     * empty string. The match can also hit the value: with cookieList [lang=en, sid=abc], both
     * "sid" and "abc" return "sid=abc".
     */
    public String getCookies(String partCookieName) {
        for (String s : cookieList) {
            if (s.contains(partCookieName))
                return s;
        }
        return "";
    }

    /**
     * Returns the map captured by the last branch that called getCookies(HttpURLConnection), or
     * null if no such branch has run yet.
     */
    public Map<String, List<String>> getheaderFieldsMap() {
        return headerFieldsMap;
    }

    public void setUsedSelfSignedCertificat(boolean flag) {
    }

    /**
     * Adds an Authorization header carrying the Base64 of "username:password", with NO_WRAP
     * keeping the value on one line since a header value cannot hold line breaks. Example: "a" and
     * "b" give "a:b", so the header value is "Basic YTpi". getBytes() uses the platform default
     * charset.
     */
    public void addBaseAuthorization(String username, String password) {
        addHeader("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(),
                Base64.NO_WRAP));
    }

    /***
     * Set object json
     *
     * @param object - JSON объект
     */
    public void setJSON(JSONObject object) {
        // A null object throws here. The catch leaves jsonData as an empty string, not null, so
        // the JSON branches then send an empty body instead of returning their null-body error.
        try {
            jsonData = object.toString();
        } catch (Exception e) {
            Log.e(LOG_TAG, "setJSON E1: " + e.getMessage());
            jsonData = "";
        }
    }

    /**
     * Body for POST_XML_METHOD. Null or empty text is rejected only later, when execute runs.
     */
    public void setXML(String xml) {
        xmlData = xml;
    }

    /**
     * set JSON data
     *
     * @param json - JSON data
     */
    public void setJSON(String json) {
        // Stored as given, without checking that the text is valid JSON; the branches send it as
        // UTF-8 bytes.
        jsonData = json;
    }

    /***
     * Set ConnectTimeout in ms
     *
     * @param timeout - таймаут но милисекундах
     */
    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    // Leaves the connection's protocol settings unchanged
    private void setDefaultProtocolTLS_1_X(HttpURLConnection connection) {
        try {
            if (url.startsWith("http:")) {
                return;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "setDefaultProtocolTLS_1_X E: " + e.getMessage());
        }
    }// setDefaultProtocolTLS_1_X - END ====================================================================================================================


    /**
     * Adds a text field that both multipart branches write as a separate form-data part.
     */
    public void addMultipleParam(String name, String value) {
        multipleParams.add(new NameValuePair(name, value));
    }

    /**
     * Only one file is kept, so a second call replaces both the field name and the path. The path
     * is opened with FileInputStream during execute, so it must name a readable file at that
     * point.
     */
    public void addMultipartFilePart(String fieldName, String fileName) {
        multipartMethodFieldName = fieldName;
        multipartMethodUploadFileName = fileName;
    }

    public void setAllowRedirect(boolean flag) {
        bAllowRedirect = flag;
    }

    /***
     * Add private key mashape
     *
     * @param m_key - private token generated from mashape.
     */
    public void setMashapeKey(String m_key) {
        mashapeKey = m_key;
    }

    /**
     * Case-insensitive substring test on the URL; Locale.US makes the lower-casing independent of
     * the device locale. A null url throws inside the try and yields false.
     */
    private boolean isMashapeUrl() {
        try {
            return (url.toLowerCase(Locale.US).indexOf("mashape".toLowerCase(Locale.US)) >= 0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "isMashapeUrl E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Runs on every execute. When the URL qualifies, it appends an X-Mashape-Authorization header
     * holding mashapeKey if that is non-empty, or else the built-in default string. addHeader
     * appends, so repeated executes add repeated entries, and the last one applied wins.
     */
    private void mashapeUpdateIfNeed() {
        String key = "YOUR_MASHAPE_KEY";
        if (isMashapeUrl()) {
            if (!TextUtils.isEmpty(mashapeKey)) {
                key = mashapeKey;
            }
            addHeader("X-Mashape-Authorization", key);
        }
    }

    /***
     * @param type - RestClient.<HTTP_METHOD>
     * @throws Exception
     */
    public void execute(int type) throws Exception {
        // err is used only to build the test-mode log line in the GET branch.
        String err = null;

        // Only response and responseCode are reset per call. errorMessage, cookieList and
        // headerFieldsMap carry over from earlier calls.
        response = null;
        responseCode = 0;
        // The stored url is rewritten in place, so getters and later calls see the rewritten
        // value, and the next execute passes it through Hosts.url once more.
        url = Hosts.url(url);

        // Must follow the url rewrite, because the header decision inspects the rewritten url. It
        // must also precede the switch, because every branch copies headers from the list.
        mashapeUpdateIfNeed();

        switch (type) {
            /**
             * PATCH_JSON_METHOD
             */
            case PATCH_JSON_METHOD: {
                OkHttpClient client = new OkHttpClient();

                // Checked before any request is built. responseCode stays 0 and errorMessage is
                // left untouched.
                if (null == jsonData) {
                    this.response = "Error; JSON == null";
                    return;
                }
                // No cookies are read from the response, and no timeout or redirect setting is
                // applied.
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonData);
                Request.Builder builder = new Request.Builder()
                        .url(url)
                        .patch(body);

                // Defaults are added only when no caller header of the same name (ignoring case)
                // exists, so caller values take precedence.
                boolean isSetContentType = true;
                boolean isSetUserAgent = true;
                for (NameValuePair h : headers) {
                    Log.d(LOG_TAG, "Configure_headers:: " + h.getName());
                    builder.header(h.getName(), h.getValue());
                    if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
                        isSetContentType = false;
                    }
                    if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                        isSetUserAgent = false;
                    }
                }
                if (isSetUserAgent) {
                    builder.header(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                }
                if (isSetContentType) {
                    builder.header(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
                }

                // Joins outgoing cookies with ';' and no space; pairs (a,1) and (b,2) give
                // "a=1;b=2". The length test keeps a separator from being written before the first
                // pair.
                if (!cookies.isEmpty()) {
                    String coocStr = "";
                    for (NameValuePair v : cookies) {
                        String cookieS = v.getName() + "=" + v.getValue();
                        if (coocStr.length() > 1) {
                            coocStr = coocStr + ";" + cookieS;
                        } else {
                            coocStr = coocStr + cookieS;
                        }
                    }
                    Log.d(LOG_TAG, "Configure_cookies:: " + coocStr);
                    if (!TextUtils.isEmpty(coocStr)) {
                        builder.header("Cookie", coocStr);
                    }
                }

                Request request = builder.build();
                // Blocks until the reply arrives. A network failure throws out of execute because
                // this branch has no catch. A non-2xx status does not throw; its code and body are
                // stored just like a success.
                Response response = client.newCall(request).execute();

                {
                    responseCode = response.code();
                    // string() reads the whole body into memory and closes it. The local variable
                    // named response shadows the field, hence this.response.
                    this.response = response.body().string();
                }
                break;
            }

            /**
             * PUT BODY JSON data
             */
            case PUT_JSON_METHOD: {
                if (null == jsonData) {
                    this.response = "Error; JSON == null";
                    return;
                }
                // add parameters
                {
                    // Builds the query for the PUT URL: the first pair gets a '?' prefix and later
                    // pairs an '&'. Example: (q,"a b") then (n,"1") give "?q=a+b&n=1", since
                    // URLEncoder turns a space into '+'.
                    String combinedParams = "";
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");

                        if (combinedParams.length() > 1) {
                            combinedParams += "&" + paramString;
                        } else {
                            combinedParams += "?" + paramString;
                        }
                    }

                    HttpURLConnection connection = null;
                    BufferedReader reader = null;
                    try {
                        // The query is appended directly, so url is expected to carry no query of
                        // its own.
                        URL urlPost = new URL(url + combinedParams);
                        connection = (HttpURLConnection) urlPost.openConnection();
                        // All request properties must be set before getOutputStream below, because
                        // HttpURLConnection refuses property changes once connected.
                        connection.setRequestProperty("accept-charset", "UTF-8");
                        connection.setRequestMethod("PUT");

                        if (isEnableTLS_1_1)
                            setDefaultProtocolTLS_1_X(connection);

                        //add headers
                        boolean isSetContentType = true;
                        boolean isSetUserAgent = true;
                        for (NameValuePair h : headers) {
                            connection.setRequestProperty(h.getName(), h.getValue());
                            if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
                                isSetContentType = false;
                            }
                            if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                                isSetUserAgent = false;
                            }
                        }

                        if (!cookies.isEmpty()) {
                            String coocStr = "";
                            for (NameValuePair v : cookies) {
                                String cookieS = v.getName() + "=" + v.getValue();
                                if (coocStr.length() > 1)
                                    coocStr = coocStr + ";" + cookieS;
                                else
                                    coocStr = coocStr + cookieS;
                            }
                            if (!TextUtils.isEmpty(coocStr))
                                connection.setRequestProperty("Cookie", coocStr);
                        }

                        if (isSetUserAgent) {
                            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                        }
                        if (isSetContentType) {
                            connection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_JSON_DEFAULT);
                        }

                        // setDoOutput(true) is required before getOutputStream can be used.
                        // Turning caching off sends the PUT to the server every time.
                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);

                        // Send request
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

                        wr.write(jsonData.getBytes("UTF-8")); //using jsonData as the request body
                        wr.flush();

                        wr.close();

                        // getHeaderFields makes the connection finish sending and read the
                        // response headers. The status line sits under a null key, which the
                        // equalsIgnoreCase test does not match.
                        Map<String, List<String>> headerFields = connection.getHeaderFields();

                        for (String k : headerFields.keySet()) {
                            if ("Set-Cookie".equalsIgnoreCase(k)) {
                                // This local list shadows the outgoing cookies field inside the
                                // loop.
                                List<String> cookies = headerFields.get(k);
                                for (String cookie : cookies) {
                                    // Splits one Set-Cookie value on ';' plus any following
                                    // spaces, and only the first segment, name=value, is kept.
                                    // Example: "sid=abc; Path=/; HttpOnly" adds "sid=abc" to
                                    // cookieList.
                                    String[] arrCookie = cookie.split(";\\s*");
                                    String cookieName = arrCookie[0]; //this the cookie name and value

                                    for (int i = 1; i < arrCookie.length; i++) {
                                        //there can be 3 part of cookie : expires, domain and path
                                        if ("secure".equalsIgnoreCase(arrCookie[i])) {
                                            continue;
                                        }

                                        if (arrCookie[i].indexOf('=') <= 0) continue;

                                        String[] str = arrCookie[i].split("=");
                                        String propertyValue;

                                        if("expires".equalsIgnoreCase(str[0])) {
                                            propertyValue = str[1];

                                        } else if("domain".equalsIgnoreCase(str[0])) {
                                            propertyValue = str[1];

                                        } else if("path".equalsIgnoreCase(str[0])) {
                                            propertyValue = str[1];
                                        }
                                    }
                                    cookieList.add(cookieName);
                                } //end_for
                            }
                        }

                        responseCode = connection.getResponseCode();
                        this.response = null;
                        // Only status 200 reads the normal input stream. For other statuses
                        // getErrorStream is tried first. That call returns null for non-error
                        // statuses such as 201 or 204, the InputStreamReader constructor then
                        // throws NullPointerException, and the catch falls back to getInputStream.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));
                        } else {
                            try {
                                reader = new BufferedReader(new InputStreamReader(
                                        connection.getErrorStream()));
                                Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                            } catch (Exception e) {
                                reader = new BufferedReader(
                                        new InputStreamReader(connection.getInputStream()));
                            }
                        }
                        // Reading line by line drops the original line endings and adds \n after
                        // each line, so a body "a\r\nb" is stored as "a\nb\n".
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader.close();
                        response = sb.toString();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        // response stays null here, because it was cleared before reading or never
                        // set. The status is fetched again where possible, so callers can still
                        // see a code such as 500 even when reading its body failed.
                        try {
                            responseCode = connection.getResponseCode();
                        } catch (Exception e2) {
                        }
                        Log.e(LOG_TAG, "ExecReq E1: " + errorMessage);
                        Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "PUT_JSON_METHOD");
                    } finally {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            errorMessage = e.getLocalizedMessage();
                            Log.e(LOG_TAG, "ExecReq E2: "+errorMessage);
                            Log.d(LOG_TAG, "ExecReq respCode: "+responseCode+"; "+ "PUT_JSON_METHOD");
                        }

                    }
                }
                break;
            }

            /**
             * POST BODY JSON data
             */
            case POST_JSON_METHOD:
            case POST_XML_METHOD: {
                // JSON and XML share this branch. msgPostType only labels log lines, and
                // postContentType becomes the default Content-Type.
                String msgPostType;
                String postContentType;
                if (type == POST_JSON_METHOD) {
                    if (null == jsonData) {
                        this.response = "Error; objectJSON == null";
                        return;
                    }
                    msgPostType = "POST_JSON_METHOD";
                    postContentType = CONTENT_TYPE_JSON_DEFAULT;
                }
                else {
                    // XML is checked with isEmpty, which rejects both null and "", while JSON
                    // above rejects only null.
                    if(!TextUtils.isEmpty(xmlData)) {
                        msgPostType = "POST_XML_METHOD";
                        postContentType = CONTENT_TYPE_XML_DEFAULT;
                    }else{
                        this.response = "Error xmlData is empty";
                        return;
                    }
                }

                // add parameters
                {
                    // Uses the same '?' and '&' query building as PUT_JSON; the JSON or XML body
                    // is written separately below.
                    String combinedParams = "";
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");

                        if (combinedParams.length() > 1) {
                            combinedParams += "&" + paramString;
                        } else {
                            combinedParams += "?" + paramString;
                        }
                    }

                    // The query is logged only when CrmData reports debug mode and the string is
                    // not empty.
                    if (CrmData.isDebugMode()) {
                        if (!TextUtils.isEmpty(combinedParams))
                            Log.hd(LOG_TAG, "exeq POST paran : " + combinedParams);
                    }

                    HttpURLConnection connection = null;
                    BufferedReader reader = null;
                    try {

                        URL urlPost = new URL(url+combinedParams);
                        connection = (HttpURLConnection) urlPost.openConnection();

                        // Only positive values are applied; 0 leaves the connection's own default
                        // in place.
                        if (connectTimeout > 0) {
                            try {
                                connection.setConnectTimeout(connectTimeout);
                            } catch (Exception e) {
                            }
                        }

                        // Applies to this connection only. When the flag is false, a 3xx reply is
                        // returned as it is, and its code lands in responseCode.
                        connection.setInstanceFollowRedirects(bAllowRedirect);

                        connection.setRequestProperty("accept-charset", "UTF-8");
                        connection.setRequestMethod("POST");

                        if (isEnableTLS_1_1)
                            setDefaultProtocolTLS_1_X(connection);

                        //add headers
                        boolean isSetContentType = true;
                        boolean isSetUserAgent = true;
                        for (NameValuePair h : headers) {
                            connection.setRequestProperty(h.getName(), h.getValue());
                            if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
                                isSetContentType = false;
                            }
                            if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                                isSetUserAgent = false;
                            }
                        }
                        if (isSetUserAgent) {
                            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                        }
                        if (isSetContentType) {
                            connection.setRequestProperty(CONTENT_TYPE_HEADER, postContentType);
                        }
                        if (!cookies.isEmpty()) {
                            String coocStr = "";
                            for (NameValuePair v : cookies) {
                                String cookieS = v.getName() + "=" + v.getValue();
                                if (coocStr.length() > 1)
                                    coocStr = coocStr + ";" + cookieS;
                                else
                                    coocStr = coocStr + cookieS;
                            }
                            if (!TextUtils.isEmpty(coocStr))
                                connection.setRequestProperty("Cookie", coocStr);
                        }

                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);

                        // Send request
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        // Picks the body by method code. The checks at the top of the branch
                        // ensure the chosen field is non-null here.
                        wr.write((type == POST_JSON_METHOD) ? jsonData.getBytes("UTF-8") :
                                xmlData.getBytes("UTF-8")); // писать данные в пост из постоянного требуемого поля
                        wr.flush();
                        wr.close();

                        // Reads the response headers, which completes the request, to store
                        // headerFieldsMap and collect Set-Cookie values before the status is read.
                        getCookies(connection);

                        responseCode = connection.getResponseCode();
                        this.response = null;
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));
                        } else {
                            try {
                                reader = new BufferedReader(new InputStreamReader(
                                        connection.getErrorStream()));
                                Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                            } catch (Exception e) {
                                reader = new BufferedReader(
                                        new InputStreamReader(connection.getInputStream()));
                            }
                        }
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader.close();
                        response = sb.toString();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecReq E1: " + errorMessage);
                        // The failure is also passed to ErrorLog along with the status known so
                        // far, which is 0 if none was read.
                        ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                        Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + msgPostType);
                    }
                    finally {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            errorMessage = e.getLocalizedMessage();
                            Log.e(LOG_TAG, "ExecReq E2: " + errorMessage);
                            ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                            Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + msgPostType);
                        }
					}

                }
            }
            break;
            case PUT_MULTIPART_METHOD: {
                // The boundary is a dash prefix followed by the current time in milliseconds. Each
                // part delimiter is "--" plus this boundary, and the closing delimiter also ends
                // with "--".
                String boundary = "--------------" + System.currentTimeMillis();

                {
                    HttpURLConnection connection = null;
                    BufferedReader reader = null;
                    try {
                        URL url = new URL(this.url);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setUseCaches(false);
                        connection.setRequestMethod("PUT");
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        // The Content-Type carries the boundary, and caller Content-Type entries
                        // are skipped below, because the server splits parts by this exact
                        // boundary.
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        // Headers
                        boolean isSetUserAgent = true;
                        for (NameValuePair h : headers) {
                            if (h.getName().equalsIgnoreCase("Content-Type")) {   // Делаем явно вручную
                                continue;                                           // - SKIP /ContentType
                            }
                            if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                                isSetUserAgent = false;
                            }
                            connection.setRequestProperty(h.getName(), h.getValue());
                        }

                        //Cookies
                        if (!cookies.isEmpty()) {
                            String coocStr = "";
                            for (NameValuePair v : cookies) {
                                String cookieS = v.getName() + "=" + v.getValue();
                                if (coocStr.length() > 1)
                                    coocStr = coocStr + ";" + cookieS;
                                else
                                    coocStr = coocStr + cookieS;
                            }
                            if(!TextUtils.isEmpty(coocStr))
                                connection.setRequestProperty("Cookie", coocStr);
                        }

                        // Added only when no caller User-Agent was copied above. Outgoing cookies
                        // are sent in this branch, unlike the POST multipart branch.
                        if (isSetUserAgent) {
                            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                        }

                        // add parameters
                        String combinedParams = "";
                        for (NameValuePair p : params) {
                            String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                            if (combinedParams.length() > 1) {
                                combinedParams += "&" + paramString;
                            } else {
                                combinedParams += paramString;
                            }
                        }

                        OutputStream outputStream = connection.getOutputStream();
                        DataOutputStream wr = new DataOutputStream(outputStream);
                        // Text goes through writer and raw bytes through wr, both onto the same
                        // connection stream. writer must be flushed before each raw write so the
                        // bytes reach the stream in the order they were produced.
                        OutputStreamWriter osw = new OutputStreamWriter(wr, "UTF-8");
                        PrintWriter writer = new PrintWriter(osw, true);
                        wr.writeBytes(combinedParams); // write POST parameters

                        //multipart params
                        for (NameValuePair p : multipleParams) {
                            writer.append("--" + boundary).append(LINE_FEED);
                            writer.append("Content-Disposition: form-data; name=\"" + p.getName() + "\"")
                                    .append(LINE_FEED);
                            writer.append(LINE_FEED);
                            writer.append(p.getValue()).append(LINE_FEED);
                            writer.flush();
                        }

                        //files: raw file content without part headers
                        {
                            String fileName = multipartMethodUploadFileName;
                            File uploadFile = new File(fileName);
                            uploadFile.getName();
                            writer.flush();

                            FileInputStream inputStream = new FileInputStream(uploadFile);
                            try {
                                byte[] buffer = new byte[4096];
                                int bytesRead = -1;
                                // Copies the file in 4096-byte chunks. read returns -1 at end of
                                // file, and each write uses only bytesRead bytes, so a short last
                                // chunk is sent exactly.
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    wr.write(buffer, 0, bytesRead);
                                }
                            } finally {
                                inputStream.close();
                            }
                            wr.flush();

                            writer.append(LINE_FEED);
                        }


                        // The closing delimiter is the boundary with "--" on both sides, which
                        // ends the multipart body.
                        writer.append("--" + boundary + "--").append(LINE_FEED);
                        writer.flush();
                        // Closing writer also closes wr and the connection's output stream beneath
                        // it, completing the request body.
                        writer.close();
                        wr.close();

                        // If the first status read throws IOException, a second attempt is made.
                        // An exception from that attempt goes to the outer catch.
                        try {
                            responseCode = connection.getResponseCode();
                        } catch (IOException e) {
                            responseCode = connection.getResponseCode();
                        }

                        response = null;
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));
                        } else {
                            try {
                                reader = new BufferedReader(new InputStreamReader(
                                        connection.getErrorStream()));
                                Log.d(LOG_TAG, "Open ErrorStream - succ!", 5);
                            } catch (Exception e) {
                                reader = new BufferedReader(
                                        new InputStreamReader(connection.getInputStream()));
                            }
                        }
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader.close();
                        this.response = sb.toString();
                    } catch (Exception e) {
                        ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecReq PM10: " + errorMessage);
                        Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "PUT_MULTIPART_METHOD");
                    } finally {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                            errorMessage = e.getLocalizedMessage();
                            Log.e(LOG_TAG, "ExecReq PM10: " + errorMessage);
                            Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "PUT_MULTIPART_METHOD");
                        }
                    }
                }
            }
            break;
            case POST_MULTIPART_METHOD: {
                String boundary = "--------------" + System.currentTimeMillis();

                {
                    HttpURLConnection connection = null;
                    BufferedReader reader = null;
                    try {
                        URL url = new URL(this.url);
                        // No request method is set. HttpURLConnection turns its default GET into
                        // POST once output is enabled and the output stream is requested.
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setUseCaches(false);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        // Headers
                        boolean isSetUserAgent = true;
                        // Caller Content-Type entries are skipped because the boundary header
                        // above must stay. Outgoing cookies, timeout and redirect settings are not
                        // applied in this branch.
                        for (NameValuePair h : headers) {
                            if (h.getName().equalsIgnoreCase("Content-Type")) {   // Делаем явно вручную
                                continue;                                           // - SKIP /ContentType
                            }
                            if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                                isSetUserAgent = false;
                            }
                            connection.setRequestProperty(h.getName(), h.getValue());
                        }

                        if (isSetUserAgent) {
                            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                        }

                        OutputStream outputStream = connection.getOutputStream();
                        DataOutputStream wr = new DataOutputStream(outputStream);
                        OutputStreamWriter osw = new OutputStreamWriter(wr, "UTF-8");
                        PrintWriter writer = new PrintWriter(osw, true);
                        // add parameters, then the multipart params, each as its own form-data part
                        List<NameValuePair> formParts = new ArrayList<>(params);
                        formParts.addAll(multipleParams);
                        // Example: the pair (note,"hi") with boundary B becomes "--B", CRLF,
                        // "Content-Disposition: form-data; name=\"note\"", CRLF, an empty line,
                        // then "hi" and CRLF.
                        for (NameValuePair p : formParts) {
                            writer.append("--" + boundary).append(LINE_FEED);
                            writer.append("Content-Disposition: form-data; name=\"" + p.getName() + "\"")
                                    .append(LINE_FEED);
                            writer.append(LINE_FEED);
                            writer.append(p.getValue()).append(LINE_FEED);
                            writer.flush();
                        }

                        //files
                        {   //type == POST_MULTIPART_METHOD

                            String fileName = multipartMethodUploadFileName;
                            File uploadFile = new File(fileName);
                            // Only the last path segment goes into the filename; for
                            // "/data/x/card.jpg" the part says filename="card.jpg".
                            String fileNameEnd = uploadFile.getName();
                            writer.append("--" + boundary).append(LINE_FEED);
                            writer.append("Content-Disposition: form-data; name=\"" + multipartMethodFieldName +
                                    "\"; filename=\"" + fileNameEnd + "\"")
                                    .append(LINE_FEED);
                            // The type is guessed from the file extension, with
                            // application/octet-stream used when the guess is null. For card.jpg
                            // the guess is image/jpeg.
                            String fileContentType = URLConnection.guessContentTypeFromName(fileNameEnd);
                            writer.append("Content-Type: " + (fileContentType != null ? fileContentType : "application/octet-stream"))
                                    .append(LINE_FEED);
                            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                            writer.append(LINE_FEED);
                            // Flushed before the raw copy so the part headers come before the file
                            // bytes on the stream.
                            writer.flush();

                            FileInputStream inputStream = new FileInputStream(uploadFile);
                            try {
                                byte[] buffer = new byte[4096];
                                int bytesRead = -1;
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    wr.write(buffer, 0, bytesRead);
                                }
                            } finally {
                                inputStream.close();
                            }
                            wr.flush();

                            // The CRLF after the file bytes ends the file part before the closing
                            // delimiter.
                            writer.append(LINE_FEED);

                        }


                        writer.append("--" + boundary + "--").append(LINE_FEED);
                        writer.flush();
                        writer.close();
                        wr.close();

                        // The status is read only after the body is fully written and closed; this
                        // call waits for the reply.
                        responseCode = connection.getResponseCode();
                        response = null;
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));
                        } else {
                            try {
                                reader = new BufferedReader(new InputStreamReader(
                                        connection.getErrorStream()));
                                Log.d(LOG_TAG, "Open ErrorStream - succ!", 5);
                            } catch (Exception e) {
                                reader = new BufferedReader(
                                        new InputStreamReader(connection.getInputStream()));
                            }
                        }
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader.close();
                        this.response = sb.toString();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecReq PM6: " + errorMessage);
                        ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                        Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "POST_MULTIPART_METHOD");
                    } finally {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            errorMessage = e.getLocalizedMessage();
                            Log.e(LOG_TAG, "ExecReq PM7: " + errorMessage);
                            ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                            Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "POST_MULTIPART_METHOD");
                        }
                    }
                }
            }
            break;
            /**
             * PUT METHOD
             */
            case PUT_METHOD:

                {
                    HttpURLConnection connection = null;
                    BufferedReader reader = null;
                    try {
                        URL url = new URL(this.url);
                        connection = (HttpURLConnection) url.openConnection();
                        // Sends params as a form-encoded body with no leading '?', leaving the URL
                        // unchanged.
                        connection.setRequestMethod("PUT");

                        if (connectTimeout > 0) {
                            try {
                                connection.setConnectTimeout(connectTimeout);
                            } catch (Exception e) {
                            }
                        }

                        if (isEnableTLS_1_1)
                            setDefaultProtocolTLS_1_X(connection);

                        // Headers
                        boolean isSetContentType = true;
                        boolean isSetUserAgent = true;
                        for (NameValuePair h : headers) {
                            connection.setRequestProperty(h.getName(), h.getValue());
                            if (h.getName().equalsIgnoreCase("Content-Type")) {
                                isSetContentType = false;
                            }
                            if (h.getName().equalsIgnoreCase("User-Agent")) {
                                isSetUserAgent = false;
                            }
                        }

                        if (!cookies.isEmpty()) {
                            String coocStr = "";
                            for (NameValuePair v : cookies) {
                                String cookieS = v.getName() + "=" + v.getValue();
                                if (coocStr.length() > 1)
                                    coocStr = coocStr + ";" + cookieS;
                                else
                                    coocStr = coocStr + cookieS;
                            }
                            if (!TextUtils.isEmpty(coocStr))
                                connection.setRequestProperty("Cookie", coocStr);
                        }

                        if (isSetUserAgent) {
                            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                        }
                        if (isSetContentType) {
                            connection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
                        }

                        // add parameters
                        String combinedParams = "";
                        // Example: (a,"x y") then (b,"1") give the body "a=x+y&b=1"; with no
                        // params the body is empty.
                        for (NameValuePair p : params) {
                            String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");

                            if (combinedParams.length() > 1) {
                                combinedParams += "&" + paramString;
                            } else {
                                combinedParams += paramString;
                            }
                        }
                        Log.hd(LOG_TAG, "param: " + combinedParams);

                        connection.setUseCaches(false);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);

                        // Send request
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        // writeBytes writes only the low byte of each char, which keeps URLEncoder
                        // output, being all ASCII, intact.
                        wr.writeBytes(combinedParams); // write POST parameters
                        wr.flush();
                        wr.close();

                        // Reads the response headers to fill headerFieldsMap and cookieList before
                        // the status is read.
                        getCookies(connection);

                        responseCode = connection.getResponseCode();
                        this.response = null;
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));
                        } else {
                            try {
                                reader = new BufferedReader(new InputStreamReader(
                                        connection.getErrorStream()));
                                Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                            } catch (Exception e) {
                                reader = new BufferedReader(
                                        new InputStreamReader(connection.getInputStream()));
                            }
                        }
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader.close();
                        this.response = sb.toString();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecReq E1: " + errorMessage);
                        ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                        Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "PUT_METHOD");
                    } finally {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            errorMessage = e.getLocalizedMessage();
                            Log.e(LOG_TAG, "ExecReq E2: " + errorMessage);
                            ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                            Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "PUT_METHOD");
                        }
                    }
                }
                break;
            /**
             * DELETE METHOD
             */
            case DELETE_METHOD: {
                // add parameters
                String combinedParams = "";
                // Params go into the query string with the same '?' and '&' rule as PUT_JSON;
                // DELETE sends no body.
                if (!params.isEmpty()) {
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");

                        if (combinedParams.length() > 1) {
                            combinedParams += "&" + paramString;
                        } else {
                            combinedParams += "?" + paramString;
                        }
                    }
                }

                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    URL url = new URL(this.url + combinedParams);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("DELETE");

                    if (isEnableTLS_1_1)
                        setDefaultProtocolTLS_1_X(connection);

                    // Headers
                    boolean isSetUserAgent = true;
                    // Only caller headers and the User-Agent default are applied. Outgoing
                    // cookies, connect timeout and the redirect flag are not used in this branch,
                    // and headerFieldsMap is not updated.
                    for (NameValuePair h : headers) {
                        connection.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                            isSetUserAgent = false;
                        }
                    }

                    if (isSetUserAgent) {
                        connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    // With no body to write, this call is what connects and sends the DELETE.
                    responseCode = connection.getResponseCode();
                    this.response = null;
                    // Same status handling as the other branches: 200 reads the input stream,
                    // other codes try the error stream and fall back to the input stream.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        reader = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                    } else {
                        try {
                            reader = new BufferedReader(new InputStreamReader(
                                    connection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception e) {
                            reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    reader.close();
                    this.response = sb.toString();
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecReq E1: " + errorMessage);
                    ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                    Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "DELETE_METHOD");
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecReq EF: " + errorMessage);
                        ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                        Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "DELETE_METHOD");
                    }
                }

                break;
            }
            /**
             * POST FORM DATA
             */
            case POST_METHOD:
                {
                    HttpURLConnection connection2 = null;
                    BufferedReader reader2 = null;
                    try {
                        URL url = new URL(this.url);
                        connection2 = (HttpURLConnection) url.openConnection();
                        connection2.setRequestMethod("POST");
                        // Besides the redirect flag, this branch follows the same steps as
                        // PUT_METHOD: headers, cookies, defaults, form body, cookies read back,
                        // then the body read.
                        connection2.setInstanceFollowRedirects(bAllowRedirect);

                        if (connectTimeout > 0) {
                            try {
                                connection2.setConnectTimeout(connectTimeout);
                            } catch (Exception e) {
                            }
                        }

                        if (isEnableTLS_1_1)
                            setDefaultProtocolTLS_1_X(connection2);

                        // Headers
                        boolean isSetContentType = true;
                        boolean isSetUserAgent = true;
                        for (NameValuePair h : headers) {
                            connection2.setRequestProperty(h.getName(), h.getValue());
                            if (h.getName().equalsIgnoreCase("Content-Type")) {
                                isSetContentType = false;
                            }
                            if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                                isSetUserAgent = false;
                            }
                        }

                        if (!cookies.isEmpty()) {
                            String coocStr = "";
                            for (NameValuePair v : cookies) {
                                String cookieS = v.getName() + "=" + v.getValue();
                                if (coocStr.length() > 1)
                                    coocStr = coocStr + ";" + cookieS;
                                else
                                    coocStr = coocStr + cookieS;
                            }
                            if (!TextUtils.isEmpty(coocStr))
                                connection2.setRequestProperty("Cookie", coocStr);
                        }

                        if (isSetUserAgent) {
                            connection2.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                        }
                        if (isSetContentType) {
                            connection2.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);
                        }

                        // add parameters
                        String combinedParams = "";
                        // Builds the form body without a '?'; pairs (a,"x y") and (b,"1") give
                        // "a=x+y&b=1".
                        for (NameValuePair p : params) {
                            String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");

                            if (combinedParams.length() > 1) {
                                combinedParams += "&" + paramString;
                            } else {
                                combinedParams += paramString;
                            }
                        }
                        Log.hd(LOG_TAG, "param: " + combinedParams);

                        connection2.setUseCaches(false);
                        connection2.setDoInput(true);
                        connection2.setDoOutput(true);

                        // Send request
                        DataOutputStream wr = new DataOutputStream(connection2.getOutputStream());
                        // URLEncoder output is pure ASCII, so writeBytes sends the encoded values
                        // byte for byte.
                        wr.writeBytes(combinedParams); // write POST parameters
                        wr.flush();
                        wr.close();

                        // Must follow the body write: reading headers completes the request, after
                        // which the body stream can no longer be written.
                        getCookies(connection2);

                        responseCode = connection2.getResponseCode();
                        this.response = null;
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            reader2 = new BufferedReader(
                                    new InputStreamReader(connection2.getInputStream()));
                        } else {
                            try {
                                reader2 = new BufferedReader(new InputStreamReader(
                                        connection2.getErrorStream()));
                                Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                            } catch (Exception e) {
                                reader2 = new BufferedReader(
                                        new InputStreamReader(connection2.getInputStream()));
                            }
                        }
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader2.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader2.close();
                        response = sb.toString();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecReq E1: " + errorMessage);
                        ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                        Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "POST_METHOD");
                    } finally {
                        try {
                            connection2.disconnect();
                        } catch (Exception e) {
                            errorMessage = e.getLocalizedMessage();
                            Log.e(LOG_TAG, "ExecReq E2: " + errorMessage);
                            ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                            Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "POST_METHOD");
                        }
                    }
                }
                break;
            /**
             * GET METHOD
             */
            case GET_METHOD:
                // The '?' is added up front, so the length test sees only "?" for the first pair
                // and adds no '&'. Example: (q,"a b") then (n,"1") give "?q=a+b&n=1"; with no
                // params the string stays "" and the URL is used as is.
                String combinedParams = "";
                if (!params.isEmpty()) {
                    combinedParams += "?";
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                        if (combinedParams.length() > 1) {
                            combinedParams += "&" + paramString;
                        } else {
                            combinedParams += paramString;
                        }
                    }
                }

                // In test mode the query is logged, after which err is reset to null.
                if (GlobalVariables.testMode) {
                    err = "GET params: " + combinedParams;
                    Log.d(LOG_TAG, err);
                    err = null;
                }

                HttpURLConnection connection1 = null;
                BufferedReader reader1 = null;
                try {
                    URL url = new URL(this.url + combinedParams);
                    connection1 = (HttpURLConnection) url.openConnection();

                    connection1.setInstanceFollowRedirects(bAllowRedirect);

                    // Only positive values are applied, and this happens before the connection is
                    // opened, as setConnectTimeout requires.
                    if (connectTimeout > 0) {
                        try {
                            connection1.setConnectTimeout(connectTimeout);
                        } catch (Exception e) {
                        }
                    }

                    connection1.setRequestMethod("GET");

                    if (isEnableTLS_1_1)
                        setDefaultProtocolTLS_1_X(connection1);

                    // Headers
                    boolean isSetUserAgent = true;
                    for (NameValuePair h : headers) {
                        connection1.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER)) {
                            isSetUserAgent = false;
                        }
                    }

                    if (isSetUserAgent) {
                        connection1.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);
                    }

                    if (!cookies.isEmpty()) {
                        String coocStr = "";
                        for (NameValuePair v : cookies) {
                            String cookieS = v.getName() + "=" + v.getValue();
                            if (coocStr.length() > 1)
                                coocStr = coocStr + ";" + cookieS;
                            else
                                coocStr = coocStr + cookieS;
                        }
                        if (!TextUtils.isEmpty(coocStr))
                            connection1.setRequestProperty("Cookie", coocStr);
                    }

                    // Reading response headers sends the GET. Every request property, Cookie
                    // included, must be set before this call, because HttpURLConnection rejects
                    // changes once connected.
                    getCookies(connection1);

                    responseCode = connection1.getResponseCode();
                    this.response = null;
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        reader1 = new BufferedReader(
                                new InputStreamReader(connection1.getInputStream()));
                    } else {
                        try {
                            reader1 = new BufferedReader(new InputStreamReader(
                                    connection1.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!");
                        } catch (Exception e) {
                            reader1 = new BufferedReader(
                                    new InputStreamReader(connection1.getInputStream()));
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader1.readLine()) != null) {
                        // Same line joining as the other branches: every line, the last included,
                        // ends in a single \n.
                        sb.append(line).append("\n");
                    }
                    reader1.close();
                    response = sb.toString();
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecReq E1: " + errorMessage);
                    ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                    Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "GET_METHOD");
                } finally {
                    try {
                        connection1.disconnect();
                    } catch (Exception e) {
                        errorMessage = e.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecReq E2: " + errorMessage);
                        ErrorLog.set(responseCode, e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
                        Log.d(LOG_TAG, "ExecReq respCode: " + responseCode + "; " + "GET_METHOD");
                    }
                }
                break;
        }
    }

    /**
     * Stores every response header in headerFieldsMap, then appends the name=value head of each
     * Set-Cookie value to cookieList. getHeaderFields connects and reads the reply if that has not
     * happened yet. Any exception during parsing is logged, and cookies appended before it stay in
     * the list.
     */
    private void getCookies(HttpURLConnection connection) {
        headerFieldsMap = connection.getHeaderFields();
        try {
            if (headerFieldsMap != null) {
                for (String k : headerFieldsMap.keySet()) {
                    // The comparison ignores case, so "set-cookie" keys also match. The null key
                    // of the status line is skipped because equalsIgnoreCase(null) is false.
                    if ("Set-Cookie".equalsIgnoreCase(k)) {
                        List<String> cookies = headerFieldsMap.get(k);
                        for (String cookie : cookies) {
                            // Same split as in the PUT_JSON branch: "sid=abc; Path=/" contributes
                            // "sid=abc".
                            String[] arrCookie = cookie.split(";\\s*");
                            String cookieName = arrCookie[0]; //this the cookie name and value
                            for (int i = 1; i < arrCookie.length; i++) {
                                //there can be 3 part of cookie : expires, domain and path
                                if ("secure".equalsIgnoreCase(arrCookie[i])) {
                                    continue;
                                }
                                // нет = -> не валидные куки
                                if (arrCookie[i].indexOf('=') <= 0) continue;
                                String[] str = arrCookie[i].split("=");
                                String propertyValue;
                                if ("expires".equalsIgnoreCase(str[0])) {
                                    propertyValue = str[1];
                                } else if ("domain".equalsIgnoreCase(str[0])) {
                                    propertyValue = str[1];
                                } else if ("path".equalsIgnoreCase(str[0])) {
                                    propertyValue = str[1];
                                }
                            }
                            // Appended once per Set-Cookie value with no duplicate check, so a
                            // cookie sent again on a later call is added again.
                            cookieList.add(cookieName);
                        } //end_for
                    }
                }

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Read Cookies ER5: " + e.getMessage());
        }
    }

    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "ConvertStreamToString E: " + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "ConvertStreamToString EF: " + e.getMessage());
            }
        }
        return sb.toString();
    }
} //Class END
