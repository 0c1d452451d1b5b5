package com.fenvidex.businesscardreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

/** The current CRM connection, from the tables crm and log, and the app's billing mode. */
public class CrmData {
	private static final String TAG = "CrmData";
	/** The log row of the current connection in multi mode. */
	static int currentLogId = 0;

	private static Context context() {
		return BaseBusinessCardReaderApplication.getAppContext();
	}

	public static boolean isMultiMode() {
		return "multicrm".equalsIgnoreCase(Crm.getTypeCrmFromSet(context()));
	}

	/** "0": credits through Billing; "1": the balance is kept by the app's servers. */
	public static String getBillingType() {
		String type = Crm.getPrefsByKey(context(), "billing_type");
		return type.isEmpty() ? "0" : type;
	}

	public static void setBillingType(String type) {
		Crm.savePrefsByKey(context(), "billing_type", type);
	}

	/** Billing type "1" needs no Cognito identity. */
	public static boolean isCognitoIgnore() {
		return "1".equals(getBillingType());
	}

	public static boolean isDebugMode() {
		return Utils.isDebugMode(context());
	}

	/**
	 * The current connection: crm.tp, log.login, log.logged, log.custom_field, log.is_lead, log._id,
	 * crm._id, crm.name (log fields "" when the CRM has no log row yet); null if there is none.
	 */
	static String[] current() {
		String sql = "select c.tp, l.login, l.logged, l.custom_field, l.is_lead, l._id, c._id, c.name"
				+ " from crm c left join log l on l.crm_id = c._id where ";
		String[] args;
		if (isMultiMode()) {
			sql += "l._id = ?";
			args = new String[]{String.valueOf(currentLogId)};
		} else {
			sql += "c.tp = ? order by l._id limit 1";
			args = new String[]{Crm.getTypeCrmFromSet(context())};
		}
		DBManager manager = DBManager.getInstance();
		try (Cursor c = manager.openDatabase().rawQuery(sql, args)) {
			if (!c.moveToFirst())
				return null;
			String[] row = new String[8];
			for (int i = 0; i < row.length; i++)
				row[i] = c.isNull(i) ? "" : c.getString(i);
			return row;
		} catch (Exception e) {
			Log.e(TAG, "current E: " + e.getMessage());
			return null;
		} finally {
			manager.closeDatabase();
		}
	}

	public static String get_crm_type() {
		String[] cur = current();
		return cur == null ? "" : cur[0];
	}

	public static boolean isLoggedCurrentCrm() {
		String[] cur = current();
		return cur != null && "1".equals(cur[2]);
	}

	public static String getCustomFieldDataField() {
		String[] cur = current();
		return cur == null ? "" : cur[3];
	}

	public static String[] getLoggedNameArray(boolean logged) {
		return DBManager.getLoggedArray(logged);
	}

	/** The first row of a query (values as parameters), null if there is none. */
	private static String[] row(String sql, String... args) {
		DBManager manager = DBManager.getInstance();
		try (Cursor c = manager.openDatabase().rawQuery(sql, args)) {
			if (!c.moveToFirst())
				return null;
			String[] r = new String[c.getColumnCount()];
			for (int i = 0; i < r.length; i++)
				r[i] = c.isNull(i) ? "" : c.getString(i);
			return r;
		} catch (Exception e) {
			Log.e(TAG, "row E: " + e.getMessage());
			return null;
		} finally {
			manager.closeDatabase();
		}
	}

	/** A column of the current connection's log row, "" without one. */
	private static String logValue(String column) {
		String[] cur = current();
		String[] r = cur == null || cur[5].isEmpty() ? null : row("select " + column + " from log where _id = ?", cur[5]);
		return r == null ? "" : r[0];
	}

	/** A column of the current CRM's crm row, "" without one. */
	static String crmValue(String column) {
		String[] cur = current();
		String[] r = cur == null ? null : row("select " + column + " from crm where _id = ?", cur[6]);
		return r == null ? "" : r[0];
	}

	/** Stores a column of the current connection's log row; the row is added when the CRM has none yet. */
	static void saveLogValue(String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value == null ? "" : value);
		saveLogValues(cv);
	}

	/** Stores columns of the current connection's log row; the row is added when the CRM has none yet. */
	static void saveLogValues(ContentValues cv) {
		String[] cur = current();
		if (cur == null)
			return;
		try {
			SQLiteDatabase db = DBManager.getInstance().openDatabase();
			if (TextUtils.isEmpty(cur[5])) {
				cv.put("crm_id", cur[6]);
				cv.put("nameConn", cur[7]);
				db.insert("log", null, cv);
			} else
				db.update("log", cv, "_id = ?", new String[]{cur[5]});
		} catch (Exception e) {
			Log.e(TAG, "saveLogValues E: " + e.getMessage());
		} finally {
			DBManager.getInstance().closeDatabase();
		}
	}

	/** Makes the connection (log row) id the current one in multi mode; false if there is no such row. */
	public static boolean setCurrentCrm(int id) {
		if (row("select _id from log where _id = ?", String.valueOf(id)) == null) {
			Log.e(TAG, "setCurrentCrm no connection " + id);
			return false;
		}
		currentLogId = id;
		return true;
	}

	/**
	 * Single mode: the current CRM is the configured type, and an undecided Act! type (actselcrm)
	 * becomes the one the user chose (pref actcrmtype). Multi mode keeps the chosen connection.
	 */
	public static void setDfaultCurrentCrm() {
		String act = Crm.getPrefsByKey(context(), "actcrmtype");
		if (!isMultiMode() && "actselcrm".equalsIgnoreCase(Crm.getTypeCrmFromSet(context())) && !act.isEmpty())
			Crm.savePrefsByKey(context(), "crm_type_set", act);
	}

	/** crmTypes: the CRMs of table crm (logged = their lead flag); else the connections (log rows), onlyLogged those logged in. */
	public static void fillArray(ArrayList<GlobalVariables.CrmInfo> list, boolean onlyLogged, boolean crmTypes) {
		String sql = crmTypes ? "select _id, name, lead from crm order by name"
				: "select l._id, l.nameConn, l.logged from log l, crm c where l.crm_id = c._id"
						+ (onlyLogged ? " and l.logged = 1" : "") + " order by l._id";
		DBManager manager = DBManager.getInstance();
		try (Cursor c = manager.openDatabase().rawQuery(sql, null)) {
			while (c.moveToNext())
				list.add(new GlobalVariables.CrmInfo(c.getInt(0), c.getString(1), c.getInt(2) == 1));
		} catch (Exception e) {
			Log.e(TAG, "fillArray E: " + e.getMessage());
		} finally {
			manager.closeDatabase();
		}
	}

	public static int getCountLoggedCrm() {
		String[] r = row("select count(*) from log l, crm c where l.crm_id = c._id and l.logged = 1");
		return r == null ? 0 : Utils.strToInt(r[0], 0);
	}

	/** A connection of the CRM type or name (e.g. "pipedrivecrm", "salesforce crm") is logged in. */
	public static boolean isLoggedSaved(String typeOrName) {
		String[] r = row("select count(*) from log l, crm c where l.crm_id = c._id and l.logged = 1"
				+ " and (lower(c.tp) = lower(?) or lower(c.name) = lower(?))", typeOrName, typeOrName);
		return r != null && Utils.strToInt(r[0], 0) > 0;
	}

	public static boolean isCorpUser() {
		return Crm.isCorporateUser(context());
	}

	/** The CRM's name, e.g. "Zoho CRM". */
	public static String getFullNameCurrentCrm() {
		String[] cur = current();
		return cur == null ? "" : cur[7];
	}

	/** The current connection's account: log columns url, login, psw, sec_key, key. */
	public static String getCrmUrl(Context context) {
		String url = logValue("url");
		return TextUtils.isEmpty(url) ? get_crm_default_url() : url;
	}

	public static String getCrmUserName(Context context) {
		return Crm.getCrmUserName(context);
	}

	public static String getCrmPassword(Context context) {
		return logValue("psw");
	}

	public static String getCrmSecurityKey(Context context) {
		return logValue("sec_key");
	}

	public static String getCrmKey(Context context) {
		return logValue("key");
	}

	public static void saveCrmAccountInfo(Context context, String url, String user, String psw, String key, String secKey, boolean all) {
		Crm.saveCrmAccountInfo(context, url, user, psw, key, secKey, all);
	}

	/** Stores the password (null: none); each value is written at once, commit only closes a caller's series. */
	public static void saveCrmPsw(Context context, String psw, boolean commit) {
		saveLogValue("psw", psw);
	}

	public static void saveCrmSecurityKey(Context context, String secKey, boolean commit) {
		saveLogValue("sec_key", secKey);
	}

	/** The connection's extra value (log.tmp2): the bpm'online CSRF token, or the campaign values (Crm.getTmp2Value). */
	public static String getTmp2Field() {
		return logValue("tmp2");
	}

	/** The security key as stored (Salesforce: the OAuth answer with its refresh_token). */
	public static String get_crmSecurityKeyDebug() {
		return logValue("sec_key");
	}

	/** The CRM saves leads or contacts as the user picks (crm.mlt). */
	public static boolean isMultitypeSaveSupport() {
		return "1".equals(crmValue("mlt"));
	}

	public static String get_crm_default_url() {
		return crmValue("def_url");
	}

	/** "yes" when the user types the CRM's URL (crm.custom_url). */
	public static String get_crm_custom_url_support() {
		return "1".equals(crmValue("custom_url")) ? "yes" : "no";
	}

	/** "yes" when the CRM needs a user name (crm.show_login). */
	public static String get_crm_show_login_field() {
		return "1".equals(crmValue("show_login")) ? "yes" : "no";
	}

	/** Where the user finds the password or API key (crm.psw_url). */
	public static String get_prefs_crm_password_additional_info_url() {
		return crmValue("psw_url");
	}

	/** The form's texts for a CRM type: {password title, security key title ("" = no such field), password hint, hint}. */
	static String[] formTexts(String type) {
		switch (type.toLowerCase()) {
			case "bitrix24":
				return new String[]{"Webhook URL", "", "The address of an inbound webhook with access to CRM", ""};
			case "salesforcecrm":
				return new String[]{"Password", "Security token", "", ""};
			case "actpremcrm":
				return new String[]{"Password", "Database", "The name of the Act! database", ""};
			case "actcrm": // Act! 365: the password holds the account's API link (Crm.requestToActCrm)
				return new String[]{"API link", "", "", ""};
			case "vtigercrm":
				return new String[]{"Access key", "", "My Preferences: Access Key", ""};
			case "basecrm":
			case "prosperworkscrm":
				return new String[]{"Access token", "", "", ""};
			case "pipedrivecrm": // the access token authorises the file uploads (EditBaseActivity asks for both)
				return new String[]{"API token", "Access token", "", ""};
			case "solvecrm":
				return new String[]{"API token", "", "", ""};
			case "insightlycrm":
			case "salesforceiqcrm":
			case "salesflarecrm":
			case "closeiocrm":
			case "onepagecrm":
			case "hubspotcrm":
			case "freshsalescrm":
			case "pipelinedealscrm":
			case "amocrm":
			case "orocrm":
			case "apptivocrm":
				return new String[]{"API key", "", "", ""};
			default:
				return new String[]{"Password", "", "", ""};
		}
	}

	public static String get_prefs_crm_secret_key_title() {
		return formTexts(get_crm_type())[1];
	}

	public static String get_crm_use_additionla_security_key() {
		return get_prefs_crm_secret_key_title().isEmpty() ? "no" : "yes";
	}

	public static String get_prefs_crm_password_add_info() {
		return formTexts(get_crm_type())[2];
	}

	public static String get_prefs_crm_add_info() {
		return formTexts(get_crm_type())[3];
	}
}
