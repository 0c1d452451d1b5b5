package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import static com.fenvidex.stubs.StubServer.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Workbooks (secure.workbooks.com through the "bcr.hosts" setting; account
 * CrmStub.accounts "workbooks" = {user, password}, one database DATABASE unless a run names several
 * in databases): login.api (logical_database_id when several) answers the authenticity token and sets
 * the Workbooks-Session cookie, or the databases to choose from; crm/people.api, crm/sales_leads.api,
 * crm/organisations.api, crm/campaigns.api and notes.api create a record (form fields, __method=POST) or list
 * (GET, filter _ff[]/_fc[] on one field); a create answers the new id in affected_objects and in data.
 * Records go to CrmStub.records("workbooks"), "module" being the API name (people, sales_leads,
 * organisations, notes), the fields as posted and the session's database_id.
 */
public class WorkbooksStub {
	public static final int DATABASE = 72;
	/** Session cookie -> authenticity token; a run may clear them (expired sessions). */
	public static final Map<String, String> sessions = new ConcurrentHashMap<>();
	private static final AtomicInteger ids = new AtomicInteger(500);
	/** The account's databases [{id, name}] when it has several; a run may set them. */
	public static volatile JSONArray databases = null;
	private static final Map<String, Integer> sessionDatabases = new ConcurrentHashMap<>();

	static {
		CrmStub.accounts.put("workbooks", new String[]{"demo@example.com", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/secure.workbooks.com/", WorkbooksStub::api);
	}

	private static void api(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst(".*/secure.workbooks.com/", "");
		Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
		if (!"GET".equals(ex.getRequestMethod()))
			p.putAll(StubServer.form(ex));
		if (path.equals("login.api")) {
			String[] acc = CrmStub.accounts.get("workbooks");
			if (!acc[0].equals(p.get("username")) || !acc[1].equals(p.get("password"))) {
				json(ex, 403, new JSONObject().put("success", false).put("failure_reason", "incorrect_credentials")
						.put("failure_message", "The username or password is not correct"));
				return;
			}
			int db = DATABASE;
			if (databases != null) {
				db = -1;
				for (int i = 0; i < databases.length(); i++)
					if (("" + databases.getJSONObject(i).getInt("id")).equals(p.get("logical_database_id")))
						db = databases.getJSONObject(i).getInt("id");
				if (db < 0) {
					json(ex, 401, new JSONObject().put("success", false).put("failure_reason", "no_database_selection_made")
							.put("failure_message", "Please choose a database").put("databases", databases));
					return;
				}
			}
			String session = UUID.randomUUID().toString().replace("-", ""), token = UUID.randomUUID().toString();
			sessions.put(session, token);
			sessionDatabases.put(session, db);
			ex.getResponseHeaders().add("Set-Cookie", "Workbooks-Session=" + session + "; path=/; HttpOnly");
			json(ex, 200, new JSONObject().put("success", true).put("authenticity_token", token).put("database_id", db)
					.put("user_id", 3).put("login_name", acc[0]));
			return;
		}
		String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).replaceFirst(".*Workbooks-Session=([^;]*).*", "$1");
		String token = sessions.get(cookie);
		if (token == null) {
			json(ex, 401, new JSONObject().put("success", false).put("errors", new JSONObject().put("session", new JSONObject().put("base", "Your session has expired"))));
			return;
		}
		String module = path.replaceFirst("^crm/", "").replaceFirst("\\.api$", "");
		if (!module.matches("people|sales_leads|organisations|notes|external_link_notes|campaigns")) {
			json(ex, 404, new JSONObject().put("success", false).put("errors", new JSONObject().put("url", new JSONObject().put("base", "Unknown API " + path))));
			return;
		}
		if ("GET".equals(ex.getRequestMethod())) {
			JSONArray data = new JSONArray();
			for (JSONObject r : CrmStub.records("workbooks"))
				if (r.optString("module").equals(module) && (p.get("_ff[]") == null || r.optString(p.get("_ff[]")).equals(p.get("_fc[]"))))
					data.put(new JSONObject().put("id", r.getInt("id")).put("name", r.optString("name")));
			json(ex, 200, new JSONObject().put("success", true).put("total", data.length()).put("data", data));
			return;
		}
		if (!token.equals(p.get("_authenticity_token"))) {
			json(ex, 200, new JSONObject().put("success", false).put("errors", new JSONObject().put("token", new JSONObject().put("base", "Invalid authenticity token"))));
			return;
		}
		JSONObject rec = new JSONObject();
		for (Map.Entry<String, String> e : p.entrySet())
			if (!e.getKey().matches("client|api_version|lock_version|id|__method|_authenticity_token"))
				rec.put(e.getKey(), e.getValue());
		String name = rec.optString(module.equals("sales_leads") ? "person_lead_party[name]" : "name");
		if (!module.contains("notes") && name.trim().isEmpty()) {
			json(ex, 200, new JSONObject().put("success", false).put("errors", new JSONObject().put("0", new JSONObject().put("name", "can't be blank"))));
			return;
		}
		int id = ids.incrementAndGet();
		CrmStub.records("workbooks").add(rec.put("module", module).put("id", id).put("database_id", sessionDatabases.get(cookie)));
		json(ex, 200, new JSONObject().put("success", true).put("affected_objects", new JSONArray().put(new JSONObject().put("id", id).put("lock_version", 0)))
				.put("data", new JSONObject().put("id", id).put("lock_version", 0)));
	}
}
