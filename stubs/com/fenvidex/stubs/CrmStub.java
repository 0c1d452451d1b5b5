/*
 * Keeps each CRM's account and records in static maps that the other stubs share. register routes
 * vtiger and each Sugar-style CRM to its handler, and every operation other than getchallenge and
 * login needs a session created by login.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the CRM servers whose address the user types into the CRM form: the run types
 * Stubs.http.base() + "/vtiger", "/sugar", "/suite" or "/fibre". Each CRM (the first path segment)
 * has the account it was started with (accounts; a run may change them) and keeps what the app
 * posts (records: JSON objects with "module", "id" and the fields posted), answering searches and
 * lists from it.
 * - vtiger webservice.php: getchallenge, login (accessKey = md5(token + access key)), create,
 *   describe (standard fields and the custom fields vtigerCustomFields).
 * - SugarCRM REST v4.1 (Sugar, Suite and Fibre) service/v4_1/rest.php: login (md5 password),
 *   set_entry, set_note_attachment, search_by_module, get_entry_list, get_module_fields.
 */
public class CrmStub {
	/** CRM -> {user, password (vtiger: access key)}. */
	public static final Map<String, String[]> accounts = new ConcurrentHashMap<>();
	/** CRM -> the records it holds, in the order they were stored. */
	private static final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();
	/** vtiger custom fields of Leads and Contacts: {name, label, mandatory "1"/"0"}. */
	public static final List<String[]> vtigerCustomFields = new CopyOnWriteArrayList<>();
	private static final Map<String, String> sessions = new ConcurrentHashMap<>(); // session -> CRM/user
	private static final Map<String, String> challenges = new ConcurrentHashMap<>(); // CRM/user -> token
	private static final AtomicInteger ids = new AtomicInteger(100);

	static {
		for (String crm : new String[]{"vtiger", "sugar", "suite", "fibre"})
			accounts.put(crm, new String[]{"demo", "secret"});
		vtigerCustomFields.add(new String[]{"cf_801", "Met at", "0"});
	}

	public static void register(StubServer http) {
		http.context("/vtiger/", ex -> vtiger(ex));
		for (String crm : new String[]{"sugar", "suite", "fibre"})
			http.context("/" + crm + "/", ex -> sugar(crm, ex));
	}

	/** What a CRM holds, in the order stored, e.g. records("vtiger"); a run may add records (a campaign, ...). */
	public static List<JSONObject> records(String crm) {
		return records.computeIfAbsent(crm, k -> new CopyOnWriteArrayList<>());
	}

	private static JSONObject store(String crm, String module, String id, JSONObject fields) throws Exception {
		JSONObject r = new JSONObject(fields.toString()).put("module", module).put("id", id);
		records(crm).add(r);
		return r;
	}

	private static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}

	/** Query parameters and, for a POST, the form fields of the body. */
	private static Map<String, String> request(HttpExchange ex) throws Exception {
		Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod()))
			p.putAll(StubServer.form(ex));
		return p;
	}

	private static void json(HttpExchange ex, Object answer) throws Exception {
		StubServer.json(ex, 200, answer);
	}

	// ---- vtiger ----

	private static JSONObject vtigerError(String code, String message) throws Exception {
		return new JSONObject().put("success", false).put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static JSONObject vtigerOk(Object result) throws Exception {
		return new JSONObject().put("success", true).put("result", result);
	}

	private static void vtiger(HttpExchange ex) throws Exception {
		if (!ex.getRequestURI().getPath().endsWith("/webservice.php")) {
			StubServer.send(ex, 404, "text/plain", "Not Found");
			return;
		}
		Map<String, String> p = request(ex);
		String op = String.valueOf(p.get("operation")), user = "vtiger/" + p.get("username");
		String[] acc = accounts.get("vtiger");
		switch (op) {
			case "getchallenge":
				// The token is removed at the next login attempt but never checked against the
				// expireTime it reports, and sessions here never expire.
				String token = UUID.randomUUID().toString().replace("-", "").substring(0, 13);
				challenges.put(user, token);
				json(ex, vtigerOk(new JSONObject().put("token", token).put("serverTime", System.currentTimeMillis() / 1000)
						.put("expireTime", System.currentTimeMillis() / 1000 + 300)));
				return;
			case "login":
				String t = challenges.remove(user);
				if (t == null || !acc[0].equals(p.get("username")) || !md5(t + acc[1]).equals(p.get("accessKey"))) {
					json(ex, vtigerError("INVALID_USER_CREDENTIALS", "Invalid username or password"));
					return;
				}
				String session = UUID.randomUUID().toString().replace("-", "");
				sessions.put(session, user);
				json(ex, vtigerOk(new JSONObject().put("sessionName", session).put("userId", "19x1").put("version", "0.22")));
				return;
		}
		if (!String.valueOf(sessions.get(String.valueOf(p.get("sessionName")))).startsWith("vtiger/")) {
			json(ex, vtigerError("INVALID_SESSIONID", "Session Identifier provided is Invalid"));
			return;
		}
		String module = String.valueOf(p.get("elementType"));
		// Only Leads and Contacts are served; vtiger's other modules, such as Accounts, are
		// refused.
		if (!module.equals("Leads") && !module.equals("Contacts")) {
			json(ex, vtigerError("ACCESS_DENIED", "Permission to perform the operation is denied for name"));
			return;
		}
		if (op.equals("describe")) {
			JSONArray fields = new JSONArray();
			List<String[]> all = new ArrayList<>();
			for (String f : (module.equals("Leads") ? "firstname,lastname,company,designation,phone,mobile,fax,email,website,lane,city,state,code,country,description,leadsource,leadstatus,assigned_user_id"
					: "firstname,lastname,title,department,phone,mobile,fax,email,mailingstreet,mailingcity,mailingstate,mailingzip,mailingcountry,description,leadsource,assigned_user_id").split(","))
				all.add(new String[]{f, f, f.equals("lastname") || f.equals("assigned_user_id") ? "1" : "0"});
			all.addAll(vtigerCustomFields);
			// Every field is described with type string, whereas vtiger describes types such as
			// email, phone or picklist.
			for (String[] f : all)
				fields.put(new JSONObject().put("name", f[0]).put("label", f[1]).put("mandatory", "1".equals(f[2]))
						.put("type", new JSONObject().put("name", "string")).put("nullable", !"1".equals(f[2]))
						.put("editable", true).put("default", ""));
			json(ex, vtigerOk(new JSONObject().put("label", module).put("name", module).put("createable", true).put("fields", fields)));
		} else if (op.equals("create")) {
			JSONObject element = new JSONObject(String.valueOf(p.get("element")));
			List<String> missing = new ArrayList<>();
			for (String[] f : vtigerCustomFields)
				if ("1".equals(f[2]) && element.optString(f[0]).isEmpty())
					missing.add(f[0]);
			if (element.optString("lastname").isEmpty())
				missing.add(0, "lastname");
			if (!missing.isEmpty()) {
				json(ex, vtigerError("MANDATORY_FIELDS_MISSING", missing.get(0) + " does not have a value"));
				return;
			}
			String id = (module.equals("Leads") ? "10x" : "12x") + ids.incrementAndGet();
			json(ex, vtigerOk(store("vtiger", module, id, element)));
		} else
			json(ex, vtigerError("UNKNOWN_OPERATION", op + " Operation is not supported"));
	}

	// ---- SugarCRM REST v4.1 ----

	private static JSONObject sugarError(String name, int number, String description) throws Exception {
		return new JSONObject().put("name", name).put("number", number).put("description", description);
	}

	/** {name: {name, value}} as Sugar answers records. */
	private static JSONObject nameValues(JSONObject r, JSONArray select) throws Exception {
		JSONObject out = new JSONObject();
		for (java.util.Iterator<String> it = r.keys(); it.hasNext(); ) {
			String k = it.next();
			if (!k.equals("module") && (select == null || select.length() == 0 || select.toString().contains("\"" + k + "\"")))
				out.put(k, new JSONObject().put("name", k).put("value", r.get(k)));
		}
		return out;
	}

	private static void sugar(String crm, HttpExchange ex) throws Exception {
		if (!ex.getRequestURI().getPath().endsWith("/service/v4_1/rest.php")) {
			StubServer.send(ex, 404, "text/plain", "Not Found");
			return;
		}
		Map<String, String> p = request(ex);
		String method = String.valueOf(p.get("method"));
		JSONObject data = new JSONObject(p.containsKey("rest_data") ? p.get("rest_data") : "{}");
		String[] acc = accounts.get(crm);
		if (method.equals("login")) {
			JSONObject auth = data.optJSONObject("user_auth");
			if (auth == null || !acc[0].equals(auth.optString("user_name")) || !md5(acc[1]).equalsIgnoreCase(auth.optString("password"))) {
				json(ex, sugarError("Invalid Login", 10, "Login attempt failed please check the username and password"));
				return;
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(session, crm + "/" + acc[0]);
			json(ex, new JSONObject().put("id", session).put("module_name", "Users").put("name_value_list",
					new JSONObject().put("user_id", new JSONObject().put("name", "user_id").put("value", "1"))
							.put("user_name", new JSONObject().put("name", "user_name").put("value", acc[0]))));
			return;
		}
		if (!(crm + "/" + acc[0]).equals(sessions.get(data.optString("session")))) {
			json(ex, sugarError("Invalid Session ID", 11, "The session ID is invalid"));
			return;
		}
		String module = data.optString("module_name", data.optString("module"));
		switch (method) {
			case "set_entry": {
				Object nvl = data.opt("name_value_list");
				JSONObject fields = nvl instanceof JSONObject ? (JSONObject) nvl : new JSONObject();
				if (nvl instanceof JSONArray)
					for (int i = 0; i < ((JSONArray) nvl).length(); i++) {
						JSONObject f = ((JSONArray) nvl).getJSONObject(i);
						fields.put(f.getString("name"), f.opt("value"));
					}
				// A new record with a fresh id is always stored, even when name_value_list holds
				// an id, which SugarCRM treats as an update of that record.
				JSONObject r = store(crm, module, UUID.randomUUID().toString(), fields);
				json(ex, new JSONObject().put("id", r.getString("id")).put("entry_list", nameValues(r, null)));
				return;
			}
			case "set_note_attachment": {
				JSONObject note = data.optJSONObject("note");
				for (JSONObject r : records(crm))
					if (note != null && "Notes".equals(r.optString("module")) && r.optString("id").equals(note.optString("id"))) {
						r.put("filename", note.optString("filename")).put("file", note.optString("file"));
						json(ex, new JSONObject().put("id", r.getString("id")));
						return;
					}
				json(ex, sugarError("No Records", 20, "No records were found"));
				return;
			}
			case "search_by_module": {
				String search = data.optString("search_string").toLowerCase();
				JSONArray modules = data.optJSONArray("modules"), list = new JSONArray();
				for (int m = 0; modules != null && m < modules.length(); m++) {
					JSONArray found = new JSONArray();
					for (JSONObject r : records(crm))
						if (modules.getString(m).equals(r.optString("module")) && r.optString("name").toLowerCase().contains(search))
							found.put(nameValues(r, data.optJSONArray("select_fields")));
					list.put(new JSONObject().put("name", modules.getString(m)).put("records", found));
				}
				json(ex, new JSONObject().put("entry_list", list));
				return;
			}
			case "get_entry_list": {
				JSONArray list = new JSONArray();
				// SugarCRM's query and order_by arguments are ignored, so records come in the
				// order they were stored.
				int offset = data.optInt("offset"), max = data.optInt("max_results", 20), total = 0;
				for (JSONObject r : records(crm))
					if (module.equals(r.optString("module")) && total++ >= offset && list.length() < max)
						list.put(new JSONObject().put("id", r.getString("id")).put("module_name", module)
								.put("name_value_list", nameValues(r, data.optJSONArray("select_fields"))));
				json(ex, new JSONObject().put("result_count", list.length()).put("total_count", total)
						.put("next_offset", offset + list.length()).put("entry_list", list).put("relationship_list", new JSONArray()));
				return;
			}
			case "get_module_fields": {
				// Only Leads and Contacts have fields here, whereas SugarCRM describes any module
				// it has.
				if (!module.equals("Leads") && !module.equals("Contacts")) {
					json(ex, sugarError("Module Does Not Exist", 20, "This module is not available on this server"));
					return;
				}
				JSONObject fields = new JSONObject();
				for (String f : ("first_name,last_name,title,department," + (module.equals("Leads") ? "account_name" : "account_id")
						+ ",phone_work,phone_mobile,phone_home,phone_fax,email1,website,primary_address_street,primary_address_city,"
						+ "primary_address_state,primary_address_postalcode,primary_address_country,lead_source,description,assigned_user_id").split(","))
					fields.put(f, new JSONObject().put("name", f).put("type", f.equals("description") ? "text" : "varchar")
							.put("label", f.replace('_', ' ')).put("required", f.equals("last_name") ? 1 : 0)
							.put("options", new JSONObject()).put("len", f.equals("description") ? "" : "100"));
				json(ex, new JSONObject().put("module_name", module).put("table_name", module.toLowerCase()).put("module_fields", fields));
				return;
			}
			default:
				json(ex, sugarError("Invalid Method", 1001, "The method " + method + " is not supported"));
		}
	}
}
