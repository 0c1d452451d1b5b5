package com.fenvidex.businesscardreader;
import android.app.AlertDialog;
import android.content.DialogInterface;
import com.google.android.gms.auth.GoogleAuthUtil;
import java.net.URLEncoder;
import java.util.Arrays;

import android.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/** The app's stored values (SharedPreferences file "Prefs") and the current CRM's settings. */
public class Crm {
	private static final String TAG = "Crm";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	}

	/** The stored value as text, "" if there is none. */
	public static String getPrefsByKey(Context context, String key) {
		Object v = prefs(context).getAll().get(key);
		return v == null ? "" : String.valueOf(v);
	}

	public static int getIntPrefsByKey(Context context, String key) {
		Object v = prefs(context).getAll().get(key);
		return v instanceof Number ? ((Number) v).intValue() : Utils.strToInt(String.valueOf(v), 0);
	}

	public static boolean getBoolPrefsByKey(Context context, String key) {
		Object v = prefs(context).getAll().get(key);
		return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v));
	}

	public static void savePrefsByKey(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void savePrefsByKey(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void savePrefsByKey(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void savePrefsByKey(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static void increaseNumbByKey(Context context, String key, int add) {
		savePrefsByKey(context, key, getIntPrefsByKey(context, key) + add);
	}

	/** The CRM type this app is set up for (a crm.tp value, "multicrm" for several connections). */
	public static String getTypeCrmFromSet(Context context) {
		String type = getPrefsByKey(context, "crm_type_set");
		return TextUtils.isEmpty(type) ? context.getString(R.string.crm_type_set) : type;
	}

	/** The type of the CRM in use: the current connection's in multi mode. */
	public static String getTypeOfCrm(Context context) {
		return CrmData.isMultiMode() ? CrmData.get_crm_type() : getTypeCrmFromSet(context);
	}

	public static String getCrmUserName(Context context) {
		String[] cur = CrmData.current();
		return cur == null ? "" : cur[1];
	}

	public static boolean isCorporateUser(Context context) {
		return getBoolPrefsByKey(context, "corp_user");
	}

	public static boolean isLeadNeedSave(Context context) {
		String[] cur = CrmData.current();
		return cur != null && "1".equals(cur[4]);
	}

	/**
	 * Stores the current connection's account; all also stores the key (a reset when it is empty),
	 * otherwise the stored key is kept.
	 */
	public static void saveCrmAccountInfo(Context context, String url, String user, String psw, String key,
			String secKey, boolean all) {
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		cv.put("login", user);
		cv.put("psw", psw);
		cv.put("sec_key", secKey);
		if (all) {
			// Infusionsoft's key is its access token: CardData stores the session cookie and refreshed tokens without one
			if (TextUtils.isEmpty(key) && "infusioncrm".equalsIgnoreCase(getTypeOfCrm(context)))
				key = secKey;
			cv.put("key", key);
			cv.put("logged", TextUtils.isEmpty(key) ? 0 : 1);
		}
		CrmData.saveLogValues(cv);
	}

	// ---- CRM group A ----

	/** Lead source and status given to every card saved as a lead (fields "LeadSource", "LeadStatus"). */
	public static String getLeadSource() {
		return "BCR";
	}

	public static String getLeadStatus() {
		return "Open - Not Contacted";
	}

	/** The CRMs whose campaigns can be picked; in multi mode EditBaseActivity picks the connection. */
	public static boolean isCampaignAllow(Context ctx) {
		return CrmData.isMultiMode() || Arrays.asList("salesforcecrm", "sugarcrm", "suitecrm", "fibrecrm", "msdynamicscrm",
				"zohocrm", "bitrix24", "workbookscrm").contains(getTypeOfCrm(ctx).toLowerCase());
	}

	private static String trimUrl(String url) {
		return url == null ? "" : url.trim().replaceAll("/+$", "");
	}

	/** A field of a JSON object text, def when the text is no JSON object or lacks the field. */
	private static String jsonField(String json, String name, String def) {
		try {
			return new JSONObject(json).optString(name, def);
		} catch (Exception e) {
			return def;
		}
	}

	private static String md5Hex(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** The text of the first element <name> or <ns:name> of an XML text, "" if there is none. */
	private static String xmlTag(String xml, String name) {
		Matcher m = Pattern.compile("<(\\w+:)?" + name + "(\\s[^>]*)?>([^<]*)<").matcher(xml == null ? "" : xml);
		return m.find() ? m.group(3) : "";
	}

	/** Salesforce: the instance URL kept as the connection's URL, else the login host. */
	private static String salesForceBaseUrl(Context ctx) {
		String url = trimUrl(getCrmUrl(ctx));
		return url.matches("https?://.+") ? url : "https://login.salesforce.com";
	}

	/**
	 * Salesforce login with user name, password and security token (SOAP partner login). The instance
	 * URL is stored as the connection's URL. Returns the session id, "" if refused.
	 */
	public static String salesForceCrmGetToken(Context ctx, String user, String pwd, String secToken) {
		RestClient client = new RestClient("https://login.salesforce.com/services/Soap/u/55.0");
		client.addHeader("Content-Type", "text/xml; charset=UTF-8");
		client.addHeader("SOAPAction", "login");
		client.setXML("<?xml version=\"1.0\" encoding=\"utf-8\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<env:Body><n1:login xmlns:n1=\"urn:partner.soap.sforce.com\"><n1:username>" + TextUtils.htmlEncode(user)
				+ "</n1:username><n1:password>" + TextUtils.htmlEncode(pwd + secToken)
				+ "</n1:password></n1:login></env:Body></env:Envelope>");
		String[] r = sendCrmRequest(ctx, client, RestClient.POST_XML_METHOD, "", null, "salesForceCrmGetToken");
		if (r == null)
			return "";
		String session = xmlTag(r[1], "sessionId"), server = xmlTag(r[1], "serverUrl");
		int i = server.indexOf("/services/");
		if (TextUtils.isEmpty(session) || i < 0) {
			ErrorLog.set(Utils.strToInt(r[0], 0), xmlTag(r[1], "faultcode"), xmlTag(r[1], "faultstring"), false, ErrorLog.TypeTask.LOGIN);
			return "";
		}
		saveCrmAccountInfo(ctx, server.substring(0, i), user, pwd, "", secToken, false);
		return session;
	}

	/**
	 * Salesforce OAuth: a new access token for the refresh token (secKey, or the "refresh_token" of the
	 * OAuth answer kept there). It is stored in the key slot (instance_url as the URL). "" if refused.
	 */
	public static String salesForceCrmGetTokenNew(Context ctx, String secKey) {
		RestClient client = new RestClient(salesForceBaseUrl(ctx) + "/services/oauth2/token");
		client.addParam("grant_type", "refresh_token");
		client.addParam("refresh_token", jsonField(secKey, "refresh_token", secKey));
		client.addParam("format", "json");
		String[] r = sendCrmRequest(ctx, client, RestClient.POST_METHOD, "", null, "salesForceCrmGetTokenNew");
		if (r == null)
			return "";
		String token = jsonField(r[1], "access_token", "");
		if (!"200".equals(r[0]) || TextUtils.isEmpty(token)) {
			ErrorLog.set(Utils.strToInt(r[0], 0), jsonField(r[1], "error", ""), jsonField(r[1], "error_description", ""),
					false, ErrorLog.TypeTask.LOGIN);
			return "";
		}
		saveCrmAccountInfo(ctx, jsonField(r[1], "instance_url", getCrmUrl(ctx)), getCrmUserName(ctx), getCrmPassword(ctx),
				token, getCrmSecurityKey(ctx), true);
		return token;
	}

	/** Salesforce OAuth: revokes the stored refresh token (else the access token), in the background. */
	public static void salesForceCrmRevokeToken(Context ctx) {
		final String url = salesForceBaseUrl(ctx) + "/services/oauth2/revoke";
		String secKey = getCrmSecurityKey(ctx);
		final String token = jsonField(secKey, "refresh_token", TextUtils.isEmpty(secKey) ? getCrmKey(ctx) : secKey);
		final Context app = ctx.getApplicationContext();
		new Thread(() -> {
			RestClient client = new RestClient(url);
			client.addParam("token", token);
			sendCrmRequest(app, client, RestClient.POST_METHOD, "", null, "salesForceCrmRevokeToken");
		}).start();
	}

	/** The instance URL joined with an API path such as services/data/v55.0/sobjects/lead/. */
	public static String getSalesForceCrmApiSaveUrl(String base, String path) {
		return trimUrl(base) + "/" + path;
	}

	/**
	 * A Salesforce REST request with the bearer token. A body {"isParam":true,"params":[{key,value}]}
	 * goes as query parameters, any other body as JSON. Returns {code, body}, null if unreachable.
	 */
	public static String[] salesforceRequest(Context ctx, String token, String url, int method, String body, boolean tls) {
		RestClient client = new RestClient(url);
		client.setEnableTLS_1_1(tls);
		client.addHeader("Authorization", "Bearer " + token);
		client.addHeader("Content-Type", "application/json");
		client.addHeader("accept-charset", "UTF-8");
		JSONArray params = null;
		try {
			JSONObject jo = new JSONObject(body);
			if (jo.optBoolean("isParam"))
				params = jo.getJSONArray("params");
		} catch (Exception e) {
		}
		if (params == null)
			return sendCrmRequest(ctx, client, method, "", body, "salesforceRequest");
		for (int i = 0; i < params.length(); i++) {
			JSONObject p = params.optJSONObject(i);
			if (p != null)
				client.addParam(p.optString("key"), p.optString("value"));
		}
		return sendCrmRequest(ctx, client, method, "", null, "salesforceRequest");
	}

	/**
	 * Zoho CRM v2 REST: path under https://www.zohoapis.com/crm/v2/ (method 7 uploads fileName as
	 * "file"). Access token = security key; with retry a 401 refreshes it once (refresh token = password).
	 */
	public static String[] requestToZoho(Context ctx, int method, String path, String fileName, JSONObject json, boolean retry) {
		RestClient client = new RestClient("https://www.zohoapis.com/crm/v2/" + path);
		client.addHeader("Authorization", "Zoho-oauthtoken " + getCrmSecurityKey(ctx));
		if (method == RestClient.POST_MULTIPART_METHOD)
			client.addMultipartFilePart("file", fileName);
		String[] r = sendCrmRequest(ctx, client, method, "", jsonText(json), "requestToZoho");
		if (retry && r != null && "401".equals(r[0])
				&& !TextUtils.isEmpty(oauthRefreshToken(ctx, "https://accounts.zoho.com/oauth/v2/token")))
			return requestToZoho(ctx, method, path, fileName, json, false);
		return r;
	}

	/**
	 * Dynamics sign-in with the account's user and password (OAuth password grant, resource = the CRM
	 * URL). Returns the access token, "" if refused; save stores it as the security key.
	 */
	public static String getMsdynamicsCrmConstantBaseUrl(Context ctx, String url, String user, String pwd, boolean save) {
		RestClient client = new RestClient("https://login.microsoftonline.com/common/oauth2/token");
		client.addParam("grant_type", "password");
		client.addParam("resource", trimUrl(url));
		client.addParam("username", user);
		client.addParam("password", pwd);
		String[] r = sendCrmRequest(ctx, client, RestClient.POST_METHOD, "", null, "msDynamicsLogin");
		String token = r == null ? "" : jsonField(r[1], "access_token", "");
		if (TextUtils.isEmpty(token) && r != null)
			ErrorLog.set(Utils.strToInt(r[0], 0), jsonField(r[1], "error", ""), jsonField(r[1], "error_description", ""),
					false, ErrorLog.TypeTask.LOGIN);
		if (save)
			saveCrmAccountInfo(ctx, url, user, pwd, "", token, false);
		return token;
	}

	/**
	 * A Dynamics OData request with the bearer token (the security key; signs in first when there is
	 * none, and once more on 401 with retry). Returns {code, body}, null without token or server.
	 */
	public static String[] msDynamicsRequest(Context ctx, String url, int method, String contentType, String body, boolean retry) {
		String token = getCrmSecurityKey(ctx);
		if (TextUtils.isEmpty(token))
			token = getMsdynamicsCrmConstantBaseUrl(ctx, getCrmUrl(ctx), getCrmUserName(ctx), getCrmPassword(ctx), true);
		if (TextUtils.isEmpty(token))
			return null;
		RestClient client = new RestClient(url);
		client.addHeader("Authorization", "Bearer " + token);
		client.addHeader("Accept", "application/json");
		client.addHeader("Content-Type", TextUtils.isEmpty(contentType) ? "application/json; charset=utf-8" : contentType);
		String[] r = sendCrmRequest(ctx, client, method, "", body, "msDynamicsRequest");
		if (retry && r != null && "401".equals(r[0]) && !token.equals(
				getMsdynamicsCrmConstantBaseUrl(ctx, getCrmUrl(ctx), getCrmUserName(ctx), getCrmPassword(ctx), true)))
			return msDynamicsRequest(ctx, url, method, contentType, body, false);
		return r;
	}

	/**
	 * Workbooks login to database dbId ("" = the one of the stored session). Stores the session
	 * {db_id,id,token,session_id} as the key and returns it; "" if refused. When the account has several
	 * databases and none is given, their list (JSON array) is stored as the security key.
	 */
	public static String workbooksCrmLogin(Context ctx, String user, String pwd, String dbId) {
		RestClient client = new RestClient("https://secure.workbooks.com/login.api");
		client.addParam("client", "api");
		client.addParam("api_version", "1");
		client.addParam("username", user);
		client.addParam("password", pwd);
		if (TextUtils.isEmpty(dbId))
			dbId = jsonField(getCrmKey(ctx), "db_id", "");
		if (!TextUtils.isEmpty(dbId))
			client.addParam("logical_database_id", dbId);
		String[] r = sendCrmRequest(ctx, client, RestClient.POST_METHOD, "", null, "workbooksCrmLogin");
		if (r == null)
			return "";
		try {
			JSONObject jo = new JSONObject(r[1]);
			String session = client.getCookies("Workbooks-Session=").replaceFirst("^[^=]*=", "");
			if ("200".equals(r[0]) && jo.has("authenticity_token") && !TextUtils.isEmpty(session)) {
				String key = new JSONObject().put("db_id", jo.getInt("database_id")).put("id", jo.getInt("user_id"))
						.put("token", jo.getString("authenticity_token")).put("session_id", session).toString();
				saveCrmAccountInfo(ctx, getCrmUrl(ctx), user, pwd, key, "", true);
				return key;
			}
			JSONArray dbs = jo.optJSONArray("databases");
			if (dbs != null && dbs.length() > 0)
				saveCrmAccountInfo(ctx, getCrmUrl(ctx), user, pwd, "", dbs.toString(), false);
			ErrorLog.set(Utils.strToInt(r[0], 0), jo.optString("failure_reason"), jo.optString("failure_message"), false,
					ErrorLog.TypeTask.LOGIN);
		} catch (Exception e) {
			Log.e(TAG, "workbooksCrmLogin E: " + e.getMessage());
		}
		return "";
	}

	/** The spreadsheet id in a Google Sheets URL (.../spreadsheets/d/{id}/...), "" if there is none. */
	public static String getGooglesheetIdFromUrl(String url) {
		Matcher m = Pattern.compile("/spreadsheets/d/([\\w-]+)").matcher(url == null ? "" : url);
		return m.find() ? m.group(1) : "";
	}

	/** An OAuth token for the Sheets API of the app's Google account; renew drops the cached one first. */
	public static String getGoogleSheetToken(Context ctx, boolean renew) {
		String scope = "oauth2:https://www.googleapis.com/auth/spreadsheets";
		try {
			String token = GoogleAuthUtil.getToken(ctx, GoogleHelper.getEmailAccount(), scope);
			if (renew) {
				GoogleAuthUtil.clearToken(ctx, token);
				token = GoogleAuthUtil.getToken(ctx, GoogleHelper.getEmailAccount(), scope);
			}
			return token;
		} catch (Exception e) {
			Log.e(TAG, "getGoogleSheetToken E: " + e.getMessage());
			ErrorLog.set(0, ctx.getString(R.string.g_sheet_auth_error), e.getMessage(), false, ErrorLog.TypeTask.LOGIN);
			return "";
		}
	}

	/** The spreadsheet's sheets: {code, body} with sheets[].properties. */
	public static String[] getGoogleSheetProperty(String id, String token) {
		return getGoogleSheetResponse("https://sheets.googleapis.com/v4/spreadsheets/" + id + "?fields=sheets.properties",
				RestClient.GET_METHOD, token, "", null);
	}

	/** A Sheets API request with the bearer token; {code, body}, null if unreachable. */
	public static String[] getGoogleSheetResponse(String url, int method, String token, String contentType, String body) {
		RestClient client = new RestClient(url);
		client.addHeader("Authorization", "Bearer " + token);
		client.addHeader("Content-Type", TextUtils.isEmpty(contentType) ? "application/json; charset=utf-8" : contentType);
		return sendCrmRequest(BaseBusinessCardReaderApplication.getAppContext(), client, method, "", body, "getGoogleSheetResponse");
	}

	/** Puts a Google API error answer {"error":{"code","message","status"}} into ErrorLog; false if resp holds none. */
	public static boolean tryProcessErrorGoogleSheet(String[] resp, ErrorLog.TypeTask type) {
		try {
			JSONObject error = new JSONObject(resp[1]).getJSONObject("error");
			if (TextUtils.isEmpty(error.optString("message")))
				return false;
			ErrorLog.set(Utils.strToInt(resp[0], 0), error.optString("status"), error.optString("message"), true, type);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A Bitrix24 webhook ".../rest/{userId}/{secret}/": groups 1 base, 2 user id, 3 secret; null if invalid. */
	private static Matcher bitrixWebhook(String webhook) {
		Matcher m = Pattern.compile("(https?://\\S+?/rest/(\\d+)/)([^/\\s]+)").matcher(webhook == null ? "" : webhook.trim());
		return m.find() ? m : null;
	}

	/** The webhook's REST base without the trailing slash (the secret masked when forLog), "" if invalid. */
	public static String bitrixGetUrlWithWebhook(String webhook, boolean forLog) {
		Matcher m = bitrixWebhook(webhook);
		return m == null ? "" : m.group(1) + (forLog ? "***" : m.group(3));
	}

	public static String bitrixGetUserIdFromWebhook(String webhook) {
		Matcher m = bitrixWebhook(webhook);
		return m == null ? "" : m.group(2);
	}

	public static String getVtigerCrmApiUrl(String url) {
		return trimUrl(url) + "/webservice.php";
	}

	/**
	 * vtiger webservice login: a challenge, then the MD5 of token + access key. Returns the session
	 * name, or "sessionName userId" when onlySession is false; "" if refused.
	 */
	public static String vtigerCrmLogin(String user, String accessKey, String url, boolean onlySession) {
		Context ctx = BaseBusinessCardReaderApplication.getAppContext();
		String api = getVtigerCrmApiUrl(url);
		try {
			RestClient client = new RestClient(api);
			client.addParam("operation", "getchallenge");
			client.addParam("username", user);
			String[] r = sendCrmRequest(ctx, client, RestClient.GET_METHOD, "", null, "vtigerCrmLogin");
			JSONObject jo = new JSONObject(r[1].replaceFirst("\ufeff", ""));
			if (jo.optBoolean("success")) {
				client = new RestClient(api);
				client.addParam("operation", "login");
				client.addParam("username", user);
				client.addParam("accessKey", md5Hex(jo.getJSONObject("result").getString("token") + accessKey));
				r = sendCrmRequest(ctx, client, RestClient.POST_METHOD, "", null, "vtigerCrmLogin");
				jo = new JSONObject(r[1].replaceFirst("\ufeff", ""));
				if (jo.optBoolean("success")) {
					JSONObject res = jo.getJSONObject("result");
					return res.getString("sessionName") + (onlySession ? "" : " " + res.getString("userId"));
				}
			}
			JSONObject err = jo.optJSONObject("error");
			ErrorLog.set(Utils.strToInt(r[0], 0), err == null ? "" : err.optString("code"), err == null ? "" : err.optString("message"),
					false, ErrorLog.TypeTask.LOGIN);
		} catch (Exception e) {
			Log.e(TAG, "vtigerCrmLogin E: " + e.getMessage());
		}
		return "";
	}

	/** The SugarCRM REST v4.1 endpoint of a Sugar/Suite/Fibre URL. */
	public static String getSuiteCrmApiUrl(String url) {
		return trimUrl(url) + "/service/v4_1/rest.php";
	}

	/** A SugarCRM REST call; body is the form "method=...&input_type=JSON&response_type=JSON&rest_data=...". */
	public static String[] suiteRequest(Context ctx, int method, String url, String contentType, String body) {
		RestClient client = new RestClient(url);
		client.addHeader("Content-Type", TextUtils.isEmpty(contentType) ? "application/x-www-form-urlencoded;charset=UTF-8" : contentType);
		client.setUsedSelfSignedCertificat(true);
		return sendCrmRequest(ctx, client, method, "", body, "suiteRequest");
	}

	/**
	 * SugarCRM login (MD5 of the password). Returns the session id, "" if refused; saveUserId stores
	 * the user's id as the security key (the assigned user of saved records).
	 */
	public static String suiteLoginCrm(Context ctx, String user, String pwd, String url, boolean saveUserId) {
		try {
			JSONObject auth = new JSONObject().put("user_name", user).put("password", md5Hex(pwd));
			String data = new JSONObject().put("user_auth", auth).put("application_name", "BCR")
					.put("name_value_list", new JSONArray()).toString();
			String[] r = suiteRequest(ctx, RestClient.POST_JSON_METHOD, getSuiteCrmApiUrl(url), "",
					"method=login&input_type=JSON&response_type=JSON&rest_data=" + URLEncoder.encode(data, "UTF-8"));
			if (r == null)
				return "";
			JSONObject jo = new JSONObject(r[1]);
			String session = jo.optString("id");
			if ("200".equals(r[0]) && !TextUtils.isEmpty(session)) {
				JSONObject uid = jo.optJSONObject("name_value_list");
				uid = uid == null ? null : uid.optJSONObject("user_id");
				if (saveUserId && uid != null)
					saveCrmAccountInfo(ctx, url, user, pwd, "", uid.optString("value"), false);
				return session;
			}
			ErrorLog.set(Utils.strToInt(r[0], 0), jo.optString("name"), jo.optString("description"), false, ErrorLog.TypeTask.LOGIN);
		} catch (Exception e) {
			Log.e(TAG, "suiteLoginCrm E: " + e.getMessage());
		}
		return "";
	}

	// ---- CRM group B ----

	/**
	 * Runs a CRM request. params are "k:v==k2:v2" pairs (query, or the form of a form post).
	 * Returns {code as text, body}; null when the server can't be reached (ErrorLog er_connect).
	 */
	private static String[] sendCrmRequest(Context ctx, RestClient client, int method, String params, String json, String tag) {
		if (!TextUtils.isEmpty(params))
			for (String p : params.split("==")) {
				int i = p.indexOf(':');
				if (i > 0)
					client.addParam(p.substring(0, i), p.substring(i + 1));
			}
		if (json != null)
			client.setJSON(json);
		if (method == RestClient.POST_METHOD)
			client.addHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
			client.execute(method);
			Log.d(TAG, tag + " code: " + client.getResponseCode(), 5);
			return new String[]{"" + client.getResponseCode(), client.getResponse()};
		} catch (Exception e) {
			Log.e(TAG, tag + " E: " + e.getMessage());
			ErrorLog.set(0, ctx.getString(R.string.er_connect), e.getMessage(), false, ErrorLog.TypeTask.SAVE);
			return null;
		}
	}

	private static String jsonText(JSONObject json) {
		return json == null ? null : json.toString();
	}

	/** A typed account URL without trailing slashes; a bare account name becomes https://name.domain. */
	private static String crmAccountUrl(String url, String domain) {
		url = url == null ? "" : url.trim().replaceAll("/+$", "");
		if (url.contains("://"))
			return url;
		return "https://" + (url.contains(".") || domain.isEmpty() ? url : url + "." + domain);
	}

	/**
	 * OAuth refresh: the refresh token is the connection's password; the new access token is stored
	 * as the security key (and a new refresh token as the password). Returns the access token, "" if
	 * refused.
	 */
	private static String oauthRefreshToken(Context ctx, String url) {
		String refresh = getCrmPassword(ctx);
		if (TextUtils.isEmpty(refresh)) {
			ErrorLog.set(0, ctx.getString(R.string.please_relogin), "", false, ErrorLog.TypeTask.LOGIN);
			return "";
		}
		RestClient client = new RestClient(url);
		client.addParam("grant_type", "refresh_token");
		client.addParam("refresh_token", refresh);
		String[] r = sendCrmRequest(ctx, client, RestClient.POST_METHOD, "", null, "oauthRefreshToken");
		if (r == null)
			return "";
		try {
			if ("200".equals(r[0])) {
				JSONObject jo = new JSONObject(r[1]);
				String token = jo.getString("access_token");
				saveCrmAccountInfo(ctx, getCrmUrl(ctx), getCrmUserName(ctx), jo.optString("refresh_token", refresh),
						getCrmKey(ctx), token, false);
				return token;
			}
		} catch (Exception e) {
			Log.e(TAG, "oauthRefreshToken E: " + e.getMessage());
		}
		ErrorLog.set(Utils.strToInt(r[0], 0), ctx.getString(R.string.please_relogin), "", false, ErrorLog.TypeTask.LOGIN);
		return "";
	}

	/** Pipedrive; a path without a version ("persons") is a v1 path. Bearer security key, else api_token = password. */
	public static String[] requestToPipedriveCrm(Context ctx, int method, String path, String params, JSONObject json, boolean auth) {
		RestClient client = new RestClient("https://api.pipedrive.com/" + (path.matches("v\\d+/.*") ? "" : "v1/") + path);
		if (auth) {
			if (TextUtils.isEmpty(getCrmSecurityKey(ctx)))
				client.addParam("api_token", getCrmPassword(ctx));
			else
				client.addHeader("Authorization", "Bearer " + getCrmSecurityKey(ctx));
		}
		return sendCrmRequest(ctx, client, method, params, jsonText(json), "requestToPipedriveCrm");
	}

	private static final String HUBSPOT_API = "https://api.hubapi.com/";

	/** True while HubSpot knows the stored access token (security key) and it has time left. */
	public static boolean isHubspotTokenValid(Context ctx) {
		String[] r = sendCrmRequest(ctx, new RestClient(HUBSPOT_API + "oauth/v1/access-tokens/" + getCrmSecurityKey(ctx)),
				RestClient.GET_METHOD, "", null, "isHubspotTokenValid");
		try {
			return r != null && "200".equals(r[0]) && new JSONObject(r[1]).optLong("expires_in") > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean refreshHubspotToken(Context ctx) {
		return !TextUtils.isEmpty(oauthRefreshToken(ctx, HUBSPOT_API + "oauth/v1/token"));
	}

	/**
	 * The HubSpot owner id of the account: the token's user with OAuth, else the first owner of the
	 * API key's portal. save stores it in the key slot. "" on failure.
	 */
	public static String hubspotCrmLogin(Context ctx, String apiKey, String token, boolean save) {
		String email = "";
		String[] r;
		try {
			if (!TextUtils.isEmpty(token)) {
				r = sendCrmRequest(ctx, new RestClient(HUBSPOT_API + "oauth/v1/access-tokens/" + token),
						RestClient.GET_METHOD, "", null, "hubspotCrmLogin");
				if (r != null && "200".equals(r[0]))
					email = new JSONObject(r[1]).optString("user");
			}
			RestClient client = new RestClient(HUBSPOT_API + "owners/v2/owners");
			if (TextUtils.isEmpty(token))
				client.addParam("hapikey", apiKey);
			else
				client.addHeader("Authorization", "Bearer " + token);
			if (!TextUtils.isEmpty(email))
				client.addParam("email", email);
			r = sendCrmRequest(ctx, client, RestClient.GET_METHOD, "", null, "hubspotCrmLogin");
			if (r == null)
				return "";
			if ("200".equals(r[0])) {
				JSONArray owners = new JSONArray(r[1]);
				String id = owners.length() > 0 ? owners.getJSONObject(0).optString("ownerId") : "";
				if (save && !TextUtils.isEmpty(id))
					saveCrmAccountInfo(ctx, getCrmUrl(ctx), getCrmUserName(ctx), apiKey, id, token, true);
				return id;
			}
			ErrorLog.set(Utils.strToInt(r[0], 0), "", r[1], false, ErrorLog.TypeTask.LOGIN);
		} catch (Exception e) {
			Log.e(TAG, "hubspotCrmLogin E: " + e.getMessage());
		}
		return "";
	}

	/** Insightly v2.2; Basic auth with the API key alone. */
	public static String[] requestToInsightly(Context ctx, String apiKey, int method, String path, String params, String body) {
		RestClient client = new RestClient("https://api.insight.ly/v2.2/" + path);
		client.addHeader("Authorization", "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.NO_WRAP));
		return sendCrmRequest(ctx, client, method, params, TextUtils.isEmpty(body) ? null : body, "requestToInsightly");
	}

	/** account: a Highrise account name or the account's URL. */
	public static String getHighriseCrmApiUrl(String account, String res) {
		return crmAccountUrl(account, "highrisehq.com") + "/" + res;
	}

	/** The API token of the user (me.xml, Basic login:password); save stores it in the key slot. "" on failure. */
	public static String highriseCrmLogin(Context ctx, String login, String pwd, String account, boolean save) {
		RestClient client = new RestClient(getHighriseCrmApiUrl(account, "me.xml"));
		client.addBaseAuthorization(login, pwd);
		String[] r = sendCrmRequest(ctx, client, RestClient.GET_METHOD, "", null, "highriseCrmLogin");
		if (r == null)
			return "";
		Matcher m = Pattern.compile("<token>([^<]+)</token>").matcher(r[1] == null ? "" : r[1]);
		if ("200".equals(r[0]) && m.find()) {
			if (save)
				saveCrmAccountInfo(ctx, account, login, pwd, m.group(1), getCrmSecurityKey(ctx), true);
			return m.group(1);
		}
		ErrorLog.set(Utils.strToInt(r[0], 0), "", r[1], false, ErrorLog.TypeTask.LOGIN);
		return "";
	}

	/** Capsule: renews the OAuth access token; returns it, "" if refused. */
	public static String capsuleCrmLogin(Context ctx) {
		return oauthRefreshToken(ctx, "https://api.capsulecrm.com/oauth/token");
	}

	public static boolean nimbleRefresh(Context ctx) {
		return !TextUtils.isEmpty(oauthRefreshToken(ctx, "https://api.nimble.com/oauth/token"));
	}

	/** The Freshsales account URL (a bare name is name.freshsales.io) followed by path. */
	public static String freshsalesGetUrl(Context ctx, String path) {
		return crmAccountUrl(getCrmUrl(ctx), "freshsales.io") + path;
	}

	/** Freshsales; auth "Token token=" with the key slot (the password when the key is empty). */
	public static String[] requestToFreshsalesCrm(Context ctx, int method, String path, String params, JSONObject json) {
		RestClient client = new RestClient(freshsalesGetUrl(ctx, path));
		String key = TextUtils.isEmpty(getCrmKey(ctx)) ? getCrmPassword(ctx) : getCrmKey(ctx);
		client.addHeader("Authorization", "Token token=" + key);
		return sendCrmRequest(ctx, client, method, params, jsonText(json), "requestToFreshsalesCrm");
	}

	/** The id of the Freshsales user whose e-mail is user, "" if there is none. */
	public static String freshsalesGetOwnerId(Context ctx, String user) {
		String[] r = requestToFreshsalesCrm(ctx, RestClient.GET_METHOD, "/api/selector/owners", "", null);
		try {
			if (r != null && "200".equals(r[0]) && !TextUtils.isEmpty(user)) {
				JSONArray users = new JSONObject(r[1]).getJSONArray("users");
				for (int i = 0; i < users.length(); i++)
					if (user.trim().equalsIgnoreCase(users.getJSONObject(i).optString("email")))
						return users.getJSONObject(i).optString("id");
			}
		} catch (Exception e) {
			Log.e(TAG, "freshsalesGetOwnerId E: " + e.getMessage());
		}
		return "";
	}

	public static String[] requestToPipelineDealsCrm(Context ctx, String token, int method, String path, String params, JSONObject json) {
		RestClient client = new RestClient("https://api.pipelinedeals.com/api/v3/" + path);
		client.addParam("api_key", token);
		return sendCrmRequest(ctx, client, method, params, jsonText(json), "requestToPipelineDealsCrm");
	}

	/** Solve360; Basic user (e-mail) : API token. */
	public static String[] requestToSolveCrm(Context ctx, String user, String key, int method, String path, String params, JSONObject json) {
		RestClient client = new RestClient("https://secure.solve360.com/" + path);
		client.addBaseAuthorization(user, key);
		return sendCrmRequest(ctx, client, method, params, jsonText(json), "requestToSolveCrm");
	}

	/** amoCRM at the account URL; auth adds USER_LOGIN / USER_HASH (user name / API key). */
	public static String[] requestToAmoCrm(Context ctx, String path, int method, String body, boolean auth) {
		RestClient client = new RestClient(crmAccountUrl(getCrmUrl(ctx), "amocrm.ru") + path);
		if (auth) {
			client.addParam("USER_LOGIN", getCrmUserName(ctx));
			client.addParam("USER_HASH", getCrmPassword(ctx));
		}
		return sendCrmRequest(ctx, client, method, "", TextUtils.isEmpty(body) ? null : body, "requestToAmoCrm");
	}

	/** OroCRM REST api/rest/latest/{type}s with WSSE (user name, API key). */
	public static String[] requestToOroCrm(Context ctx, String url, String user, String apiKey, int method, String type, String params, JSONObject json) {
		RestClient client = new RestClient(crmAccountUrl(url, "") + "/api/rest/latest/" + type + "s");
		try {
			String nonce = UUID.randomUUID().toString();
			String created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((nonce + created + apiKey).getBytes("UTF-8"));
			client.addHeader("Authorization", "WSSE profile=\"UsernameToken\"");
			client.addHeader("X-WSSE", String.format("UsernameToken Username=\"%s\", PasswordDigest=\"%s\", Nonce=\"%s\", Created=\"%s\"",
					user, Base64.encodeToString(digest, Base64.NO_WRAP), Base64.encodeToString(nonce.getBytes("UTF-8"), Base64.NO_WRAP), created));
		} catch (Exception e) {
			Log.e(TAG, "requestToOroCrm E: " + e.getMessage());
			return null;
		}
		return sendCrmRequest(ctx, client, method, params, jsonText(json), "requestToOroCrm");
	}

	/** Apptivo DAO v6: entity, action "a:save", the data as the dataTag parameter, apiKey and accessKey parameters. */
	public static String[] requestToApptivoCrm(Context ctx, String accessKey, String apiKey, int method, String entity, String action, String dataTag, JSONObject json) {
		RestClient client = new RestClient("https://api.apptivo.com/app/dao/v6/" + entity);
		if (json != null)
			client.addParam(dataTag, json.toString());
		client.addParam("apiKey", apiKey);
		client.addParam("accessKey", accessKey);
		return sendCrmRequest(ctx, client, method, action, null, "requestToApptivoCrm");
	}

	/**
	 * Act! 365: its form shows only the password, which holds the account's API link (CardData passes
	 * it as urlApi, "Form link for sending in CRM"); path is called under that link, which carries the access.
	 */
	public static String[] requestToActCrm(Context ctx, String link, int method, String path, String params, JSONObject json) {
		return sendCrmRequest(ctx, new RestClient(crmAccountUrl(link, "") + "/" + path), method, params, jsonText(json), "requestToActCrm");
	}

	/** Act! Premium; descr becomes a note on the created contact. relogin authorizes anew even with a token at hand. */
	public static String[] requestToActPremCrm(Context ctx, String user, String pass, String domain, String db, int method, String path, String descr, JSONObject json, boolean relogin) {
		String[] r = actWebRequest(ctx, user, pass, domain, db, method, path, json, relogin);
		try {
			if (r != null && "201".equals(r[0]) && !TextUtils.isEmpty(descr)) {
				JSONObject note = new JSONObject().put("noteText", descr).put("contacts",
						new JSONArray().put(new JSONObject().put("id", new JSONObject(r[1]).getString("id"))));
				actWebRequest(ctx, user, pass, domain, db, RestClient.POST_JSON_METHOD, "api/notes", note, false);
			}
		} catch (Exception e) {
			Log.e(TAG, "requestToActPremCrm note E: " + e.getMessage());
		}
		return r;
	}

	/** The bearer token of the last Act! authorization and the account it belongs to. */
	private static String actToken = "", actTokenAccount = "";

	/**
	 * Act! web API {url}/act.web.api/: GET authorize (Basic user:password, header Act-Database-Name)
	 * answers the bearer token, kept for the next calls; a 401 with a kept token authorizes once more.
	 */
	private static String[] actWebRequest(Context ctx, String user, String pass, String url, String db, int method, String path, JSONObject json, boolean relogin) {
		String base = crmAccountUrl(url, "") + "/act.web.api/";
		String account = user + "\n" + pass + "\n" + base + "\n" + db;
		if (relogin || TextUtils.isEmpty(actToken) || !account.equals(actTokenAccount)) {
			RestClient auth = new RestClient(base + "authorize");
			auth.addBaseAuthorization(user, pass);
			if (!TextUtils.isEmpty(db))
				auth.addHeader("Act-Database-Name", db);
			String[] t = sendCrmRequest(ctx, auth, RestClient.GET_METHOD, "", null, "actAuthorize");
			if (t == null || !"200".equals(t[0]))
				return t;
			actToken = t[1].replace("\"", "").trim();
			actTokenAccount = account;
			relogin = true;
		}
		RestClient client = new RestClient(base + path);
		client.addHeader("Authorization", "Bearer " + actToken);
		String[] r = sendCrmRequest(ctx, client, method, "", jsonText(json), "actWebRequest");
		if (r != null && "401".equals(r[0]) && !relogin)
			return actWebRequest(ctx, user, pass, url, db, method, path, json, true);
		return r;
	}

	/** OnePageCRM API v3; Basic user id : API key. */
	public static String[] requestToOnePageCrm(Context ctx, String user, String pass, int method, String path, String params, JSONObject json) {
		RestClient client = new RestClient("https://app.onepagecrm.com/api/v3/" + path);
		client.addBaseAuthorization(user, pass);
		return sendCrmRequest(ctx, client, method, params, jsonText(json), "requestToOnePageCrm");
	}

	/** Close.io API v1; Basic API key with an empty password. */
	public static String[] requestToCloseioCrm(Context ctx, String apiKey, int method, String path, String params, JSONObject json) {
		RestClient client = new RestClient("https://api.close.com/api/v1/" + path);
		client.addBaseAuthorization(apiKey, "");
		return sendCrmRequest(ctx, client, method, params, jsonText(json), "requestToCloseioCrm");
	}

	/** Salesflare; auth sends the API key (password) as a bearer token. */
	public static String[] requestToSalesflareCrm(Context ctx, int method, String path, String params, String body, boolean auth) {
		RestClient client = new RestClient("https://api.salesflare.com/" + path);
		if (auth)
			client.addHeader("Authorization", "Bearer " + getCrmPassword(ctx));
		return sendCrmRequest(ctx, client, method, params, body, "requestToSalesflareCrm");
	}

	/** SalesforceIQ API v2; Basic access key (user name) : secret (password). */
	public static String[] requestToSalesforceIQCrm(Context ctx, String accessKey, String refreshKey, int method, String path, String params, JSONObject json) {
		RestClient client = new RestClient("https://api.salesforceiq.com/v2/" + path);
		client.addBaseAuthorization(accessKey, refreshKey);
		return sendCrmRequest(ctx, client, method, params, jsonText(json), "requestToSalesforceIQCrm");
	}


	// ---- CRM group C ----

	/** A typed server address without trailing slashes, https:// when no scheme is given. */
	public static String corectBaseUrl(String url) {
		url = trimUrl(url);
		return url.isEmpty() || url.contains("://") ? url : "https://" + url;
	}

	/** bpm'online OData service of the typed site. */
	public static String getBpmOnlineCrmApiServiceUrl(String url) {
		return corectBaseUrl(url) + "/0/ServiceModel/EntityDataService.svc/";
	}

	/** bpm'online login: the .ASPXAUTH cookie is stored as the security key, the BPMCSRF cookie in tmp2; returns the first. */
	public static String bpmOnlineCrmLogin(Context ctx, String user, String psw, String url) {
		RestClient client = new RestClient(corectBaseUrl(url) + "/ServiceModel/AuthService.svc/Login");
		String[] r = sendCrmRequest(ctx, client, RestClient.POST_JSON_METHOD, "",
				"{\"UserName\":" + JSONObject.quote(user) + ",\"UserPassword\":" + JSONObject.quote(psw) + "}", "bpmOnlineCrmLogin");
		String auth = cookieValue(client.getCookies(".ASPXAUTH="));
		if (r == null || !"200".equals(r[0]) || auth.isEmpty() || !"0".equals(jsonField(r[1], "Code", ""))) {
			ErrorLog.set(r == null ? 0 : Utils.strToInt(r[0], 0), jsonField(r == null ? "" : r[1], "Message", ""), "", false, ErrorLog.TypeTask.LOGIN);
			return "";
		}
		CrmData.saveCrmSecurityKey(ctx, auth, true);
		CrmData.saveLogValue("tmp2", cookieValue(client.getCookies("BPMCSRF=")));
		return auth;
	}

	private static String cookieValue(String cookie) {
		int i = cookie.indexOf('=');
		return i < 0 ? "" : cookie.substring(i + 1);
	}

	/** Zurmo REST login at the typed app root (as CardData's index.php/... requests); "sessionId token" is stored as the security key; returns the session id. */
	public static String zurmoCrmLogin(Context ctx, String url, String user, String psw) {
		RestClient client = new RestClient(corectBaseUrl(url) + "/index.php/zurmo/api/login");
		client.addHeader("ZURMO_AUTH_USERNAME", user);
		client.addHeader("ZURMO_AUTH_PASSWORD", psw);
		client.addHeader("ZURMO_API_REQUEST_TYPE", "REST");
		String[] r = sendCrmRequest(ctx, client, RestClient.POST_METHOD, "", null, "zurmoCrmLogin");
		try {
			JSONObject jo = new JSONObject(r[1]);
			if ("SUCCESS".equals(jo.optString("status"))) {
				JSONObject data = jo.getJSONObject("data");
				CrmData.saveCrmSecurityKey(ctx, data.getString("sessionId") + " " + data.getString("token"), true);
				return data.getString("sessionId");
			}
			ErrorLog.set(Utils.strToInt(r[0], 0), jo.optString("message"), "", false, ErrorLog.TypeTask.LOGIN);
		} catch (Exception e) {
			Log.e(TAG, "zurmoCrmLogin E: " + e.getMessage());
		}
		return "";
	}

	/** Megaplan v3 password grant; the access token is stored as the key (the requests send it as Bearer). */
	public static String megaplanCrmLogin(Context ctx, String url, String user, String psw) {
		return passwordGrant(ctx, corectBaseUrl(url) + "/api/v3/auth/access_token", user, psw, "megaplanCrmLogin");
	}

	/** Base CRM password grant; the access token is stored as the key. */
	public static String baseCrmGetToken(Context ctx, String user, String psw) {
		return passwordGrant(ctx, "https://api.getbase.com/oauth2/token", user, psw, "baseCrmGetToken");
	}

	private static String passwordGrant(Context ctx, String url, String user, String psw, String tag) {
		RestClient client = new RestClient(url);
		client.addParam("grant_type", "password");
		client.addParam("username", user);
		client.addParam("password", psw);
		String[] r = sendCrmRequest(ctx, client, RestClient.POST_METHOD, "", null, tag);
		String token = r != null && "200".equals(r[0]) ? jsonField(r[1], "access_token", "") : "";
		if (token.isEmpty())
			ErrorLog.set(r == null ? 0 : Utils.strToInt(r[0], 0), jsonField(r == null ? "" : r[1], "error", ""),
					jsonField(r == null ? "" : r[1], "error_description", ""), false, ErrorLog.TypeTask.LOGIN);
		else
			saveCrmAccountInfo(ctx, getCrmUrl(ctx), getCrmUserName(ctx), getCrmPassword(ctx), token, getCrmSecurityKey(ctx), true);
		return token;
	}

	// ---- CRM connection ----

	/** The current connection's account (table log, see CrmData). */
	public static String getCrmUrl(Context context) {
		return CrmData.getCrmUrl(context);
	}

	public static String getCrmPassword(Context context) {
		return CrmData.getCrmPassword(context);
	}

	public static String getCrmSecurityKey(Context context) {
		return CrmData.getCrmSecurityKey(context);
	}

	/** The key of the last login (token, session or owner id); "" while the connection is not logged in. */
	public static String getCrmKey(Context context) {
		return CrmData.getCrmKey(context);
	}

	/** crm.provider: "bcr2crm" (the app logs in itself) or "data2crm". */
	public static String getCrmProvider(Context context) {
		String p = CrmData.crmValue("provider");
		return TextUtils.isEmpty(p) ? "bcr2crm" : p;
	}

	public static String getPrefsCrmPswTitle(Context context) {
		return CrmData.formTexts(getTypeOfCrm(context))[0];
	}

	public static void saveCrmPassword(Context context, String psw, boolean commit) {
		CrmData.saveCrmPsw(context, psw, commit);
	}

	public static void saveIsLeadNeedSave(Context context, boolean lead) {
		CrmData.saveLogValue("is_lead", lead ? "1" : "0");
	}

	/** The stored number, -1 if there is none. */
	public static long getLongPrefsByKey(Context context, String key) {
		Object v = prefs(context).getAll().get(key);
		if (v instanceof Number)
			return ((Number) v).longValue();
		try {
			return Long.parseLong(String.valueOf(v));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static JSONObject tmp2() {
		try {
			return new JSONObject(CrmData.getTmp2Field());
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** A value kept with the current connection (JSON in log.tmp2: campaign_save_crm, campaign_name, campaign_id). */
	public static String getTmp2Value(Context context, String key) {
		return tmp2().optString(key, "");
	}

	/** Stores it at once; commit only closes a caller's series of values. */
	public static void setTmp2Value(Context context, String key, String value, boolean commit) {
		try {
			CrmData.saveLogValue("tmp2", tmp2().put(key, value).toString());
		} catch (Exception e) {
			Log.e(TAG, "setTmp2Value E: " + e.getMessage());
		}
	}

	/** A CRM is set up (not the phone-only "personal" edition). */
	public static boolean isSupprtCrm(Context context) {
		String type = getTypeOfCrm(context);
		return !TextUtils.isEmpty(type) && !"personal".equalsIgnoreCase(type);
	}

	/** "yes" for the CRM whose custom fields CardData.getCustomFieldsFromCrm loads (vtiger). */
	public static String isCrmSupportCustomFields(Context context) {
		return "vtigercrm".equalsIgnoreCase(getTypeOfCrm(context)) ? "yes" : "no";
	}

	/** The CRMs with a custom field set (CustomFields.getFields*); "multicrm" stands for the current connection's. */
	public static boolean isCustomFieldSetAllow(String type) {
		if ("multicrm".equalsIgnoreCase(type))
			type = CrmData.get_crm_type();
		return Arrays.asList("sugarcrm", "suitecrm", "fibrecrm", "salesforcecrm", "pipedrivecrm", "hubspotcrm",
				"msdynamicscrm").contains(type == null ? "" : type.toLowerCase());
	}

	/** The CRMs whose save in CardData attaches the card's files itself; the others get S3 links. */
	public static boolean canAttachFileIntoCRM(String type) {
		return Arrays.asList("zohocrm", "msdynamicscrm", "apptivocrm", "pipedrivecrm", "hubspotcrm", "insightlycrm",
				"freshsalescrm", "sugarcrm", "suitecrm", "fibrecrm", "salesforcecrm", "bpmonline", "bitrix24", "megaplancrm")
				.contains(type == null ? "" : type.toLowerCase());
	}

	/** The OAuth connection holds its access token (Salesforce: the OAuth answer with a refresh token). */
	public static boolean isOauthCRMLogged(Context context) {
		if ("salesforcecrm".equalsIgnoreCase(getTypeOfCrm(context)))
			return Utils.isSalesForceNewAuthorize(context);
		return !TextUtils.isEmpty(getCrmSecurityKey(context));
	}

	/** Revokes the connection's OAuth refresh token (the password) at the CRM, in the background; the caller clears the account. */
	public static void oauthCrmRevokeToken(Context context) {
		final String type = getTypeOfCrm(context).toLowerCase();
		if ("salesforcecrm".equals(type)) {
			salesForceCrmRevokeToken(context);
			return;
		}
		final String refresh = getCrmPassword(context);
		final String url = "hubspotcrm".equals(type) ? HUBSPOT_API + "oauth/v1/refresh-tokens/" + refresh
				: "zohocrm".equals(type) ? "https://accounts.zoho.com/oauth/v2/token/revoke"
				: "capsulecrm".equals(type) ? "https://api.capsulecrm.com/oauth/token/revoke" : "";
		if (url.isEmpty() || refresh.isEmpty())
			return;
		final Context app = context.getApplicationContext();
		new Thread(() -> {
			RestClient client = new RestClient(url);
			if (!"hubspotcrm".equals(type))
				client.addParam("token", refresh);
			sendCrmRequest(app, client, "hubspotcrm".equals(type) ? RestClient.DELETE_METHOD : RestClient.POST_METHOD, "", null,
					"oauthCrmRevokeToken");
		}).start();
	}

	/** Asks which Act! the user has: item 0 Act! 365 (actcrm), 1 Act! Premium (actpremcrm); ok runs onOk. */
	public static void showDlgSelectActCrmType(Context context, DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(context).setTitle(R.string.app_name).setCancelable(false)
				.setSingleChoiceItems(new String[]{"Act! 365", "Act! Premium"}, 0, null)
				.setPositiveButton(R.string.ok, onOk).show();
	}

	/**
	 * Logs in to a CRM of the type with the account typed (ver, the form's protocol version, is not
	 * needed by the direct logins). The account is first stored with the current connection without
	 * a key, as the request members read it from there; a successful login stores its key with it
	 * (a key the login member stored itself wins), which marks the connection logged in. A failure
	 * leaves the typed account not logged in; save false (a test) puts the former account back.
	 * Returns the key, "" on failure (ErrorLog set).
	 */
	public static String crmLogin(Context ctx, String type, String user, String psw, String url, String secKey, int ver, boolean save) {
		String[] old = {getCrmUrl(ctx), getCrmUserName(ctx), getCrmPassword(ctx), getCrmKey(ctx), getCrmSecurityKey(ctx)};
		ErrorLog.Clear();
		saveCrmAccountInfo(ctx, url, user, psw, "", secKey, true);
		String key = "";
		try {
			key = loginByType(ctx, type == null ? "" : type.toLowerCase(), user, psw, url, secKey);
		} finally {
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(getCrmKey(ctx)))
				key = getCrmKey(ctx);
			if (!save)
				saveCrmAccountInfo(ctx, old[0], old[1], old[2], old[3], old[4], true);
			else if (!TextUtils.isEmpty(key))
				saveCrmAccountInfo(ctx, getCrmUrl(ctx), getCrmUserName(ctx), getCrmPassword(ctx), key, getCrmSecurityKey(ctx), true);
		}
		if (TextUtils.isEmpty(key) && !ErrorLog.isError())
			ErrorLog.set(0, ctx.getString(R.string.smartErrDescAuthFailure), "", false, ErrorLog.TypeTask.LOGIN);
		return key == null ? "" : key;
	}

	/** keyIfOk when the CRM answered the light login request with 2xx, else "" with the answer in ErrorLog. */
	private static String loginChecked(Context ctx, String[] r, String keyIfOk) {
		if (r != null && r[0].startsWith("2") && !TextUtils.isEmpty(keyIfOk))
			return keyIfOk;
		if (r != null)
			ErrorLog.set(Utils.strToInt(r[0], 0), ctx.getString(R.string.smartErrDescAuthFailure), r[1], false, ErrorLog.TypeTask.LOGIN);
		return "";
	}

	/** The type's login member, or a light authenticated request with the account stored; the key or "". */
	private static String loginByType(Context ctx, String type, String user, String psw, String url, String secKey) {
		final int get = RestClient.GET_METHOD;
		RestClient client;
		switch (type) {
			case "bitrix24":
				if (bitrixGetUrlWithWebhook(psw, false).isEmpty()) {
					ErrorLog.set(0, ctx.getString(R.string.bitrix_webhook_error), "", true, ErrorLog.TypeTask.LOGIN);
					return "";
				}
				return loginChecked(ctx, sendCrmRequest(ctx, new RestClient(bitrixGetUrlWithWebhook(psw, false) + "/profile"), get, "", null,
						"bitrixLogin"), bitrixGetUserIdFromWebhook(psw));
			case "salesforcecrm":
				return Utils.isSalesForceNewAuthorize(ctx) ? salesForceCrmGetTokenNew(ctx, secKey) : salesForceCrmGetToken(ctx, user, psw, secKey);
			case "sugarcrm":
			case "suitecrm":
			case "fibrecrm":
				return suiteLoginCrm(ctx, user, psw, url, true);
			case "vtigercrm":
				return vtigerCrmLogin(user, psw, url, true);
			case "zohocrm":
				String[] r = requestToZoho(ctx, get, "users?type=CurrentUser", null, null, true);
				return loginChecked(ctx, r, getCrmSecurityKey(ctx));
			case "basecrm":
				client = new RestClient("https://api.getbase.com/v2/users/self");
				client.addHeader("Authorization", "Bearer " + psw);
				client.addHeader("Accept", "application/json");
				return loginChecked(ctx, sendCrmRequest(ctx, client, get, "", null, "baseLogin"), psw);
			case "prosperworkscrm":
				client = new RestClient("https://api.prosperworks.com/developer_api/v1/account");
				client.addHeader("X-PW-AccessToken", psw);
				client.addHeader("X-PW-Application", "developer_api");
				client.addHeader("X-PW-UserEmail", user);
				return loginChecked(ctx, sendCrmRequest(ctx, client, get, "", null, "prosperworksLogin"), psw);
			case "infusioncrm":
				// OAuth: OauthWebViewActivity stores the tokens, CardData renews them when it uses them.
				if (TextUtils.isEmpty(secKey))
					ErrorLog.set(0, ctx.getString(R.string.please_relogin), "", true, ErrorLog.TypeTask.LOGIN);
				return secKey;
			case "nimblecrm":
				return nimbleRefresh(ctx) ? getCrmSecurityKey(ctx) : "";
			case "capsulecrm":
				return capsuleCrmLogin(ctx);
			case "hubspotcrm":
				return hubspotCrmLogin(ctx, psw, secKey, true);
			case "highrisecrm":
				return highriseCrmLogin(ctx, user, psw, url, true);
			case "pipedrivecrm":
				return loginChecked(ctx, requestToPipedriveCrm(ctx, get, "users/me", "", null, true), TextUtils.isEmpty(psw) ? secKey : psw);
			case "insightlycrm":
				return loginChecked(ctx, requestToInsightly(ctx, psw, get, "Users/Me", "", ""), psw);
			case "salesforceiqcrm":
				return loginChecked(ctx, requestToSalesforceIQCrm(ctx, user, psw, get, "contacts", "_limit:1", null), psw);
			case "actcrm":
				return loginChecked(ctx, requestToActCrm(ctx, psw, get, "contacts", "$top:1", null), psw);
			case "actpremcrm":
				return loginChecked(ctx, requestToActPremCrm(ctx, user, psw, url, secKey, get, "api/contacts", "", null, true), psw);
			case "salesflarecrm":
				return loginChecked(ctx, requestToSalesflareCrm(ctx, get, "me", "", null, true), psw);
			case "closeiocrm":
				return loginChecked(ctx, requestToCloseioCrm(ctx, psw, get, "me/", "", null), psw);
			case "onepagecrm":
				return loginChecked(ctx, requestToOnePageCrm(ctx, user, psw, get, "contacts.json", "per_page:1", null), psw);
			case "solvecrm":
				return loginChecked(ctx, requestToSolveCrm(ctx, user, psw, get, "contacts/", "limit:1", null), psw);
			case "freshsalescrm":
				return loginChecked(ctx, requestToFreshsalesCrm(ctx, get, "/api/selector/owners", "", null), psw);
			case "pipelinedealscrm":
				return loginChecked(ctx, requestToPipelineDealsCrm(ctx, psw, get, "people.json", "per_page:1", null), psw);
			case "amocrm":
				return loginChecked(ctx, requestToAmoCrm(ctx, "/private/api/v2/json/accounts/current", get, "", true), psw);
			case "orocrm":
				return loginChecked(ctx, requestToOroCrm(ctx, url, user, psw, get, "contact", "limit:1", null), psw);
			case "apptivocrm":
				return loginChecked(ctx, requestToApptivoCrm(ctx, user, psw, get, "contacts", "a:getAll", "", null), psw);
			case "workbookscrm":
				return workbooksCrmLogin(ctx, user, psw, GlobalVariables.workbooksDBId > 0 ? "" + GlobalVariables.workbooksDBId : "");
			case "msdynamicscrm":
				return getMsdynamicsCrmConstantBaseUrl(ctx, url, user, psw, true);
			case "bpmonline":
				return bpmOnlineCrmLogin(ctx, user, psw, url);
			case "zurmocrm":
				return zurmoCrmLogin(ctx, url, user, psw);
			case "megaplancrm":
				return megaplanCrmLogin(ctx, url, user, psw);
			case "googlesheet":
				// The Google account's token; a sheet given by its URL must answer too.
				String token = getGoogleSheetToken(ctx, false), id = getGooglesheetIdFromUrl(url);
				if (TextUtils.isEmpty(token) || id.isEmpty())
					return token;
				String[] p = getGoogleSheetProperty(id, token);
				if (p != null && "200".equals(p[0]))
					return token;
				if (p != null && !tryProcessErrorGoogleSheet(p, ErrorLog.TypeTask.LOGIN))
					ErrorLog.set(Utils.strToInt(p[0], 0), ctx.getString(R.string.g_sheet_auth_error), p[1], false, ErrorLog.TypeTask.LOGIN);
				return "";
			default:
				ErrorLog.set(0, ctx.getString(R.string.crm_not_configured), type, true, ErrorLog.TypeTask.LOGIN);
				return "";
		}
	}
}
