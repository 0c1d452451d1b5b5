package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fenvidex.businesscardreader.billing.Billing;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.StructuredName;

public class Utils {
	private static final String TAG = "Utils";
	/** EU and EEA countries, and the UK: their users get the personal data notice. */
	private static final List<String> GDPR_COUNTRIES = Arrays.asList(("AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT"
			+ " LV LT LU MT NL PL PT RO SK SI ES SE IS LI NO GB").split(" "));

	/** True if all are granted; otherwise asks for them when request is set. */
	public static boolean checkPermission(Activity activity, String[] permissions, int requestCode, boolean request) {
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
				if (request)
					ActivityCompat.requestPermissions(activity, permissions, requestCode);
				return false;
			}
		}
		return true;
	}

	public static String[] getCameraPermission() {
		return new String[]{Manifest.permission.CAMERA};
	}

	/** A debuggable build. */
	public static boolean isDebugMode(Context context) {
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void showDebugInfo(Context context, String msg) {
		Log.d(TAG, "showDebugInfo: " + msg);
		if (isDebugMode(context))
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** The first (fromStart) or last n characters. */
	public static String subStr(String s, int n, boolean fromStart) {
		if (s == null)
			return "";
		if (s.length() <= n)
			return s;
		return fromStart ? s.substring(0, n) : s.substring(s.length() - n);
	}

	public static int strToInt(String s, int defValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * The groups of the first match of regex, with group number group (0-based) replaced by repl,
	 * e.g. ("1.2.3.4:5000", "([^:]+):(\\d+)", 1, "Server 1 port: ") gives "Server 1 port: 5000".
	 */
	public static String hidePartStr(String s, String regex, int group, String repl) {
		Matcher m = Pattern.compile(regex).matcher(s == null ? "" : s);
		if (!m.find())
			return s;
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= m.groupCount(); i++)
			sb.append(i == group ? repl : m.group(i) == null ? "" : m.group(i));
		return sb.toString();
	}

	public static boolean isUrlValid(String url) {
		try {
			return !TextUtils.isEmpty(new URL(url).getHost());
		} catch (Exception e) {
			return false;
		}
	}

	public static void runUrl(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			Log.e(TAG, "runUrl E: " + e.getMessage());
		}
	}

	/** The store page of the package ("" for this app). */
	public static void RateApp(Context context, String packageName) {
		String pkg = TextUtils.isEmpty(packageName) ? context.getPackageName() : packageName;
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			runUrl(context, "https://play.google.com/store/apps/details?id=" + pkg);
		}
	}

	public static void sendStatistic(Tracker tracker, String category, String action, String label, long value) {
		if (tracker == null)
			return;
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label)
				.setValue(value).build());
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static void ShowInforamtionAlterDialog(Context context, int titleId, int msgId) {
		new AlertDialog.Builder(context).setTitle(titleId).setMessage(msgId).setPositiveButton(R.string.ok, null).show();
	}

	/** The token GoogleHelper.tokenDataToShPref saved, back into the helper. */
	public static void loadGoogleHelperSetsFromShPref(Context context) {
		GoogleHelper gh = GoogleHelper.getInstance();
		String mail = Crm.getPrefsByKey(context, "temail");
		if (gh == null || TextUtils.isEmpty(mail))
			return;
		gh.setTokenMail(mail);
		gh.setToken(Crm.getPrefsByKey(context, "ttoken"));
		gh.setExpirationToken(context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong("texp", 0));
	}

	/** The Firebase messaging token (MainBaseActivity stores it). */
	public static String getPushNotifId(Context context) {
		return Crm.getPrefsByKey(context, "notif_1d");
	}

	/** The activity in front, or null. */
	public static Activity getActivity() {
		return BaseBusinessCardReaderApplication.currentActivity;
	}

	public static void clearCognitoDB(Context context) {
		AmazonUtil.getSyncManag(context).wipeData();
	}

	/** A successful credit sync today (billing type "1" may then recognise once offline). */
	public static boolean isPositiveBalansToday() {
		if (GlobalVariables.lastTimeSyncSucc <= 0)
			return false;
		Calendar last = Calendar.getInstance();
		last.setTimeInMillis(GlobalVariables.lastTimeSyncSucc);
		Calendar now = Calendar.getInstance();
		return last.get(Calendar.YEAR) == now.get(Calendar.YEAR) && last.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
	}

	/** Recognitions that ABBYY's cloud may do: corporate or bought ones. */
	public static boolean isValidAbbyAccess(Context context) {
		return Crm.isCorporateUser(context) || Billing.getBillingPtr().getTotalCount() > 0;
	}

	/**
	 * Free recognitions left today: the settings' present ("tHHC", pref_halyava) gives C of them
	 * from hour HH on.
	 */
	public static int getHalyavaCount(Context context) {
		String present = Crm.getPrefsByKey(context, "pref_halyava");
		if (!present.startsWith("t") || present.length() < 4)
			return 0;
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < strToInt(present.substring(1, 3), 24))
			return 0;
		return Math.max(0, strToInt(present.substring(3), 0) - GlobalVariables.countRecgnToday);
	}

	/** The settings' present is stored in pref_halyava; getHalyavaCount reads it. */
	public static void procesingPresent(Context context, boolean fromSets) {
		Log.d(TAG, "procesingPresent " + Crm.getPrefsByKey(context, "pref_halyava") + " left " + getHalyavaCount(context));
	}

	/** The social offer "t:VVV:C" (or "f:000:0"): its code VVV and the credits C it gives. */
	public static void procesingNetWorkOffer(Context context, String offer) {
		String[] p = offer.split(":");
		boolean active = p.length == 3 && "t".equals(p[0]);
		Crm.savePrefsByKey(context, "pref_nw_offer_c", active ? p[1] : "");
		Crm.savePrefsByKey(context, "pref_nw_offer_cnt", active ? strToInt(p[2], 0) : 0);
	}

	/**
	 * The settings' banner section: active, back (S3 bucket), amazon_sub (S3 key prefix) and the
	 * banners list that MainBaseActivity.showReklama reads.
	 */
	public static void procesingReklama(Context context, JSONObject banner) {
		Crm.savePrefsByKey(context, "reklama_en", banner.optBoolean("active", false));
		Crm.savePrefsByKey(context, "reklama_back", banner.optString("back"));
		Crm.savePrefsByKey(context, "reklama_amazon_sub", banner.optString("amazon_sub"));
		Crm.savePrefsByKey(context, "reklama_file_name", banner.toString());
	}

	public static String getReklamaFilePath(String fileName) {
		return new File(BaseBusinessCardReaderApplication.getAppContext().getFilesDir(), "banners/" + fileName).getPath();
	}

	public static boolean isGDPRCountry(Context context) {
		return GDPR_COUNTRIES.contains(context.getResources().getConfiguration().getLocales().get(0).getCountry().toUpperCase(Locale.US));
	}

	/** The personal data notice; accepted (pref gdprey 2) it is not shown again when saveAnswer. */
	public static void showGDPRDlg(final Activity activity, final boolean saveAnswer) {
		new AlertDialog.Builder(activity).setTitle(R.string.warning).setMessage(R.string.gdpr_dlg_msg).setCancelable(false)
				.setPositiveButton(R.string.ok, (d, w) -> {
					if (saveAnswer)
						Crm.savePrefsByKey(activity, "gdprey", 2);
				}).show();
	}

	/** Marks the logs for sending (MainBaseActivity sends them) when the settings ask for them. */
	public static void sendLogError(Context context, String key) {
		if (Crm.getBoolPrefsByKey(context, "deny_send_log") || !Crm.getBoolPrefsByKey(context, key))
			return;
		Crm.savePrefsByKey(context, "log_pref", key);
	}

	/** Uploads the logs marked by sendLogError (pref log_pref) and clears the mark. */
	public static class SendLogsTask extends AsyncTask<Void, Void, Void> {
		private final Context context;

		public SendLogsTask(Context context) {
			this.context = context.getApplicationContext();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String part = Crm.getPrefsByKey(context, "log_pref");
			Crm.savePrefsByKey(context, "log_pref", "");
			if (!TextUtils.isEmpty(part))
				Log.sendLogsToAmazon(context, part);
			return null;
		}
	}

	public static String getOwnerName(Context context) {
		try (Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
				new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null)) {
			return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** The file behind a file: or media content: URI, "" if there is none. */
	public static String uriImgToPath(Context context, Uri uri) {
		if (uri == null)
			return "";
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
			return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** A new file for a camera photo (under the FileProvider's BCR/ folder). */
	public static File createImageXFile() throws IOException {
		File dir = new File(BaseBusinessCardReaderApplication.getAppContext().getExternalFilesDir(null), "BCR");
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("mkdirs " + dir);
		return new File(dir, "img_" + System.currentTimeMillis() + ".jpg");
	}

	public static void copyFile(File src, File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static boolean compressImage(String src, String dst) {
		return compressImage(src, dst, 2600, 2600, 75);
	}

	/** The image scaled down to fit maxW x maxH, saved as JPEG of the given quality. */
	public static boolean compressImage(String src, String dst, int maxW, int maxH, int quality) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, o);
		if (o.outWidth <= 0 || o.outHeight <= 0)
			return false;
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		while (o.outWidth / (o.inSampleSize * 2) >= maxW || o.outHeight / (o.inSampleSize * 2) >= maxH)
			o.inSampleSize *= 2;
		Bitmap bmp = BitmapFactory.decodeFile(src, o);
		if (bmp == null)
			return false;
		float scale = Math.min(1f, Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight()));
		if (scale < 1f)
			bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
		try (FileOutputStream out = new FileOutputStream(dst)) {
			return bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			Log.e(TAG, "compressImage E: " + e.getMessage());
			return false;
		}
	}

	/** Keeps the OCR server list loc_ip0..4 without gaps or repeats. */
	public static void corectListIpAddress(Context context) {
		List<String> ips = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			String ip = Crm.getPrefsByKey(context, "loc_ip" + i);
			if (!TextUtils.isEmpty(ip) && !ips.contains(ip))
				ips.add(ip);
		}
		for (int i = 0; i < 5; i++)
			Crm.savePrefsByKey(context, "loc_ip" + i, i < ips.size() ? ips.get(i) : "");
	}

	/** HTTP GET of url (through Hosts) into the file at path. */
	public static boolean downloadFile(String url, String path) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Hosts.url(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			try (InputStream in = conn.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "downloadFile " + url + " E: " + e.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static String getDataFromRawResource(Context context, int id) {
		try (InputStream in = context.getResources().openRawResource(id)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean saveTxtDataToFile(Context context, String path, String text) {
		try {
			Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "saveTxtDataToFile E: " + e.getMessage());
			return false;
		}
	}

	/** Card images go to S3 (setting s3_card_image, on by default). */
	public static boolean willUploadCardImageS3(Context context) {
		return PreferenceUtils.getBooleanFlag(context, "s3_card_image", true);
	}

	/** Voice notes go to S3 (setting s3_voice_note, on by default). */
	public static boolean willUploadVoiceNoteS3(Context context) {
		return PreferenceUtils.getBooleanFlag(context, "s3_voice_note", true);
	}

	/** The card's image is shown on the edit screen (setting show_card_image, on by default). */
	public static boolean isShowCardImage(Context context) {
		return PreferenceUtils.getBooleanFlag(context, "show_card_image", true);
	}

	/** For the log report: U if the current connection has a user name, K if it is logged in. */
	public static String getAbreavituraCredentional(Context context) {
		String[] cur = CrmData.current();
		return cur == null ? "" : (TextUtils.isEmpty(cur[1]) ? "" : "U") + ("1".equals(cur[2]) ? "K" : "");
	}

	/** Stand-in, not a decoder: the hidden-string decoding is not written here, s is returned unchanged. */
	public static String ds(String s, String key) {
		return s;
	}

	public static void SleepMilSec(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Whitespace (Unicode spaces too) cut from both ends; "" for null. */
	public static String trimAllW(String s) {
		return s == null ? "" : s.replaceAll("^[\\s\\p{Z}]+|[\\s\\p{Z}]+$", "");
	}

	/** Trailing non-word characters cut, e.g. "http://host/" gives "http://host", "Password:" "Password". */
	public static String trimEndingW(String s) {
		return s == null ? "" : s.replaceAll("(?U)\\W+$", "");
	}

	/** Without the scheme and "www.": "https://www.site.com/x" gives "site.com/x". */
	public static String corectWithClearHttp(String s) {
		return s == null ? "" : s.trim().replaceFirst("(?i)^https?://", "").replaceFirst("(?i)^www\\.", "");
	}

	/** The last path segment of a link: "https://twitter.com/john/?s=1" gives "john". */
	public static String getLastValueInHTTP(String s) {
		s = s == null ? "" : s.trim().replaceFirst("[?#].*$", "").replaceAll("/+$", "");
		return s.substring(s.lastIndexOf('/') + 1);
	}

	/** Only the digits and a "+" of a phone number. */
	public static String corectionPhone(String s) {
		return s == null ? "" : s.replaceAll("[^+\\d]", "");
	}

	/** The country's English name for an ISO code ("DE" gives "Germany"); the code if unknown. */
	public static String getCountryByCode(String code) {
		String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
		return TextUtils.isEmpty(name) ? code : name;
	}

	/** A web address with a scheme ("www.site.com" gives "http://www.site.com"); "" if it can't be one. */
	public static String validAndFixURL(String url) {
		url = url == null ? "" : url.trim().replace(" ", "");
		if (!url.matches("(?i)^[a-z][a-z0-9+.-]*://.*"))
			url = "http://" + url;
		try {
			return new URL(url).getHost().contains(".") ? url : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isEmailValid(String s) {
		return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	/** Every e-mail address in the line, null if there is none. */
	public static String[] getEmailsArrFromLine(String line) {
		List<String> list = new ArrayList<>();
		Matcher m = Patterns.EMAIL_ADDRESS.matcher(line == null ? "" : line);
		while (m.find())
			list.add(m.group());
		return list.isEmpty() ? null : list.toArray(new String[0]);
	}

	/** The text after the last dot of a file name ("card.jpg" gives "jpg"). */
	public static String getFileExt(String path) {
		return path == null ? "" : path.substring(path.lastIndexOf('.') + 1);
	}

	/** The file's bytes in Base64 (no line breaks), "" if it can't be read. */
	public static String fileToBase64(String path) {
		try {
			return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(TAG, "fileToBase64 E: " + e.getMessage());
			return "";
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** The XML text parsed; throws on malformed XML. */
	public static Document getDocument(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** The text of the element's first child element named tag, "" if there is none. */
	public static String getXmlValue(Element item, String tag) {
		for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName()))
				return n.getTextContent();
		return "";
	}

	/** GET of url (self-signed certificates allowed when asked), the answer or null. */
	public static String httpGet(String url, boolean selfSigned) {
		RestClient client = new RestClient(url);
		client.setUsedSelfSignedCertificat(selfSigned);
		try {
			client.execute(RestClient.GET_METHOD);
		} catch (Exception e) {
			Log.e(TAG, "httpGet E: " + e.getMessage());
		}
		return client.getResponse();
	}

	/** The formatted address of the first result of a geocoding JSON answer, null if there is none. */
	public static String httpAddressLocation(String url) {
		try {
			JSONObject jo = new JSONObject(httpGet(url, false));
			return jo.getJSONArray("results").getJSONObject(0).optString("formatted_address", null);
		} catch (Exception e) {
			Log.e(TAG, "httpAddressLocation E: " + e.getMessage());
			return null;
		}
	}

	/**
	 * {error, description, "true" when the code has the app's own message}: 401 the failed sign-in,
	 * 404 the not-found text; other codes keep the CRM's texts ("false").
	 */
	public static String[] getSmartDescriptionError(Context context, String crmType, int code, String err, String detail) {
		err = err == null ? "" : err;
		detail = detail == null ? "" : detail;
		if (code == 401)
			return new String[]{context.getString("actpremcrm".equals(crmType) ? R.string.smartErrDescrActPrem401
					: R.string.smartErrDescAuthFailure), TextUtils.isEmpty(detail) ? err : detail, "true"};
		if (code == 404)
			return new String[]{context.getString(R.string.http_error_404) + err, detail, "true"};
		return new String[]{err, detail, "false"};
	}

	public static void showToastOnUiThread(final Context context, final String msg) {
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
	}

	/** The first Google account of the device, "" if there is none. */
	public static String getFirstAccountName(Context context) {
		Account[] acc = AccountManager.get(context).getAccountsByType("com.google");
		return acc.length > 0 ? acc[0].name : "";
	}

	/** The campaign chosen on the edit screen is to be saved with the card. */
	public static boolean isCampaign(Context context) {
		return "T".equals(Crm.getTmp2Value(context, "campaign_save_crm")) && !TextUtils.isEmpty(Crm.getTmp2Value(context, "campaign_id"));
	}

	/** The reminder task is ticked on the edit screen and goes to the CRM. */
	public static boolean isRemainder(Context context) {
		return Crm.getBoolPrefsByKey(context, "remind_task_ch") && Crm.getBoolPrefsByKey(context, "remind_task_save_crm");
	}

	/** A CRM sign-in screen is in front: a save started meanwhile is dropped. */
	public static boolean isLaunchAuthorize(Context context) {
		return getActivity() instanceof OauthWebViewActivity;
	}

	/** {@code key} of a JSON object text (e.g. the Salesforce token answer), "" if absent. */
	public static String getRefreshTokenFromJSON(String json, String key) {
		try {
			return new JSONObject(json).optString(key, "");
		} catch (Exception e) {
			return "";
		}
	}

	/** Salesforce connected by OAuth: its security key holds the token answer with a refresh_token. */
	public static boolean isSalesForceNewAuthorize(Context context) {
		return "salesforcecrm".equalsIgnoreCase(Crm.getTypeOfCrm(context))
				&& !TextUtils.isEmpty(getRefreshTokenFromJSON(Crm.getCrmSecurityKey(context), "refresh_token"));
	}

	/** The Salesforce connection has a key (session or access token). */
	public static boolean isSalesForceLogined(Context context) {
		return !TextUtils.isEmpty(Crm.getCrmKey(context));
	}

	/** The CRM type signs in by OAuth in OauthWebViewActivity (Salesforce has its own switch). */
	public static boolean isOauthAuthorize(Context context, String type) {
		return type != null && !"salesforcecrm".equalsIgnoreCase(type) && OauthWebViewActivity.endpoints(type.toLowerCase(Locale.US), false) != null;
	}

	/** Capsule's API token page of the account typed (name or URL), "" without one. */
	public static String getExtraPasswordUrlForCapsuleCrm(Context context, String url) {
		String host = url == null ? "" : url.trim().replaceFirst("(?i)^https?://", "").replaceFirst("/.*$", "");
		if (TextUtils.isEmpty(host))
			return "";
		return "https://" + (host.contains(".") ? host : host + ".capsulecrm.com") + "/user/api";
	}

	/** HTML text with working links. */
	public static void getConvertToHtmlLink(TextView tv, String html) {
		tv.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/** The OCR servers may be asked: the settings allow it and name a server. */
	public static boolean isSocketRequestAccess(Context context) {
		return Crm.getBoolPrefsByKey(context, "avb_access") && !TextUtils.isEmpty(Crm.getPrefsByKey(context, "loc_ip0"));
	}

	/** The text as the file NAME_TIME.txt in the S3 folder offers/, uploaded as the logs are (GoogleHelper.doTransfer). */
	public static void sendTextToS3(Context context, String name, String text) {
		File file = new File(context.getCacheDir(), name + "_" + System.currentTimeMillis() + ".txt");
		if (saveTxtDataToFile(context, file.getPath(), text) && GoogleHelper.getInstance() != null)
			GoogleHelper.getInstance().doTransfer("offers/ " + file.getPath(), new Log.UploadAmazonListener(), null);
	}

	/**
	 * Workbooks login with several databases (data: their JSON array, id and name): the one picked
	 * goes to GlobalVariables.workbooksDBId and the connection is tried again (retry clicked).
	 */
	public static void workbooksSelectDBAlterDlg(Activity activity, String data, final Button retry) throws JSONException {
		final JSONArray dbs = new JSONArray(data);
		String[] names = new String[dbs.length()];
		for (int i = 0; i < names.length; i++)
			names[i] = dbs.getJSONObject(i).optString("name", dbs.getJSONObject(i).optString("id"));
		new AlertDialog.Builder(activity).setTitle(R.string.select).setItems(names, (d, w) -> {
			GlobalVariables.workbooksDBId = dbs.optJSONObject(w).optInt("id", -1);
			retry.performClick();
		}).setNegativeButton(R.string.cancel, null).show();
	}

	public static boolean isCameraPermissionsGranted(Activity activity) {
		return checkPermission(activity, getCameraPermission(), 0, false);
	}

	public static void enableDisableView(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				enableDisableView(((ViewGroup) view).getChildAt(i), enabled);
	}

	/** The credits the social offer (pref_nw_offer_c) still gives: 0 once used on both networks. */
	public static int getCountNetworkOfferCredits(Context context) {
		String code = Crm.getPrefsByKey(context, "pref_nw_offer_c");
		if (TextUtils.isEmpty(code) || (!TextUtils.isEmpty(Crm.getPrefsByKey(context, "pref_nw_offer_l_F" + code))
				&& !TextUtils.isEmpty(Crm.getPrefsByKey(context, "pref_nw_offer_l_T" + code))))
			return 0;
		return Crm.getIntPrefsByKey(context, "pref_nw_offer_cnt");
	}

	/** Leave without saving? OK finishes the screen. */
	public static void cancelEditMessage(final Activity activity, int titleId, int msgId, int okId, int cancelId, int iconId) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(titleId).setMessage(msgId)
				.setPositiveButton(okId, (d, w) -> activity.finish()).setNegativeButton(cancelId, null);
		if (iconId != 0)
			b.setIcon(iconId);
		b.show();
	}

	/** An information dialog that offers the Pro version (its page) or cancel. */
	public static void ShowInforamtionAndOffersBuyProAlterDlg(final Context context, int titleId, int msgId) {
		new AlertDialog.Builder(context).setTitle(titleId).setMessage(msgId)
				.setPositiveButton(R.string.upgrade, (d, w) -> runUrl(context, "https://vendor.example/products/business-card-reader-crm-pro"))
				.setNegativeButton(R.string.cancel, null).show();
	}

	/** The not cancelable three-button variant: the buttons (positive, negative, neutral) and back key as given. */
	public static void ShowInforamtionAndOffersBuyProAlterDlg(Context context, int titleId, int msgId,
			int btn1, DialogInterface.OnClickListener l1, int btn2, DialogInterface.OnClickListener l2,
			int btn3, DialogInterface.OnClickListener l3, DialogInterface.OnKeyListener keyListener) {
		new AlertDialog.Builder(context).setTitle(titleId).setMessage(msgId).setCancelable(false)
				.setPositiveButton(btn1, l1).setNegativeButton(btn2, l2).setNeutralButton(btn3, l3)
				.setOnKeyListener(keyListener).show();
	}

	/** The bitmap turned by degrees (clockwise). */
	public static Bitmap rotateImage(Bitmap bmp, int degrees) {
		if (degrees % 360 == 0)
			return bmp;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}

	/** The image decoded to fit maxW x maxH and turned upright by its EXIF orientation. */
	public static Bitmap rotateImageIfRequired(Context context, Uri uri, int maxW, int maxH) throws IOException {
		return decodeImage(context, uri, maxW, maxH, true);
	}

	/** A w x h thumbnail (centre) of the image file, upright when rotate; null on failure. */
	public static Bitmap compressImageToBitmap(Context context, String path, int w, int h, boolean rotate) {
		try {
			Bitmap bmp = decodeImage(context, Uri.fromFile(new File(path)), w, h, rotate);
			return bmp == null ? null : ThumbnailUtils.extractThumbnail(bmp, w, h);
		} catch (Exception e) {
			Log.e(TAG, "compressImageToBitmap E: " + e.getMessage());
			return null;
		}
	}

	private static Bitmap decodeImage(Context context, Uri uri, int maxW, int maxH, boolean rotate) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, o);
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		while (o.outWidth / (o.inSampleSize * 2) >= maxW && o.outHeight / (o.inSampleSize * 2) >= maxH)
			o.inSampleSize *= 2;
		Bitmap bmp;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			bmp = BitmapFactory.decodeStream(in, null, o);
		}
		if (bmp == null || !rotate)
			return bmp;
		int orientation;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		return rotateImage(bmp, orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
	}

	private static String vcfPref(SharedPreferences p, String key) {
		String v = p.getString(key, "").trim();
		return v.isEmpty() ? null : v;
	}

	/** The user's own vCard (saved by VcardDataActivity in "Prefs", keys vcf_*) written to file. */
	public static boolean createVCFile(Context context, File file) {
		SharedPreferences p = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		VCard vc = new VCard();
		StructuredName n = new StructuredName();
		n.setGiven(vcfPref(p, "vcf_fn"));
		n.setFamily(vcfPref(p, "vcf_ln"));
		vc.setStructuredName(n);
		vc.setFormattedName((p.getString("vcf_fn", "") + " " + p.getString("vcf_ln", "")).trim());
		if (vcfPref(p, "vcf_ph_w") != null)
			vc.addTelephoneNumber(vcfPref(p, "vcf_ph_w"), TelephoneType.WORK);
		if (vcfPref(p, "vcf_ph_m") != null)
			vc.addTelephoneNumber(vcfPref(p, "vcf_ph_m"), TelephoneType.CELL);
		if (vcfPref(p, "vcf_email") != null)
			vc.addEmail(vcfPref(p, "vcf_email"), EmailType.WORK);
		if (vcfPref(p, "vcf_web") != null)
			vc.addUrl(vcfPref(p, "vcf_web"));
		if (vcfPref(p, "vcf_comp") != null)
			vc.setOrganization(vcfPref(p, "vcf_comp"));
		if (vcfPref(p, "vcf_job_title") != null)
			vc.addTitle(vcfPref(p, "vcf_job_title"));
		Address a = new Address();
		a.setStreetAddress(vcfPref(p, "vcf_street"));
		a.setLocality(vcfPref(p, "vcf_city"));
		a.setRegion(vcfPref(p, "vcf_reg"));
		a.setPostalCode(vcfPref(p, "vcf_zip"));
		a.setCountry(vcfPref(p, "vcf_country"));
		vc.addAddress(a);
		try (java.io.FileOutputStream os = new java.io.FileOutputStream(file)) {
			Ezvcard.write(vc).version(VCardVersion.V3_0).go(os);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "createVCFile E: " + e);
			return false;
		}
	}

	/** The mail that goes with the own vCard, greeting name and signed with the vCard's name. */
	public static String createTextLetter(Context context, String name) {
		SharedPreferences p = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		return context.getString(R.string.vcf_mail_text, TextUtils.isEmpty(name) ? "" : " " + name,
				(p.getString("vcf_fn", "") + " " + p.getString("vcf_ln", "")).trim());
	}

	/** Mails the vCard file (shared from the FileProvider's BCR/ folder) to email. */
	public static void sendVcfMail(Activity activity, String path, String email, String text) {
		try {
			File dst = new File(activity.getExternalFilesDir(null), "BCR/" + new File(path).getName());
			dst.getParentFile().mkdirs();
			copyFile(new File(path), dst);
			Intent i = new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
					.putExtra(Intent.EXTRA_EMAIL, new String[]{email})
					.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.vcf_mail_subject))
					.putExtra(Intent.EXTRA_TEXT, text)
					.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.fenvidex.businesscardreader.capsulecrm.provider", dst))
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(i, activity.getString(R.string.share)));
		} catch (Exception e) {
			Log.e(TAG, "sendVcfMail E: " + e.getMessage());
		}
	}
}
