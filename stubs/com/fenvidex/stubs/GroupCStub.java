package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for CRM servers of group C at the address the user types: Stubs.http.base() + "/amo"
 * (amoCRM API v2 private/api/v2/json: accounts/current, contacts/set, fields/set; USER_LOGIN and
 * USER_HASH = API key). Accounts and what they hold are CrmStub.accounts and CrmStub.records.
 */
public class GroupCStub {
	private static final AtomicInteger ids = new AtomicInteger(5000);

	static {
		CrmStub.accounts.put("amo", new String[]{"demo", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/amo/", ex -> amo(ex));
	}

	private static void json(HttpExchange ex, int code, Object answer) throws Exception {
		StubServer.send(ex, code, "application/json; charset=utf-8", answer.toString());
	}

	private static JSONObject hold(String crm, String module, JSONObject fields) throws Exception {
		JSONObject r = new JSONObject(fields.toString()).put("module", module).put("id", "" + ids.incrementAndGet());
		CrmStub.records(crm).add(r);
		return r;
	}

	// ---- amoCRM ----

	private static void amo(HttpExchange ex) throws Exception {
		Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
		String[] acc = CrmStub.accounts.get("amo");
		if (!acc[0].equals(q.get("USER_LOGIN")) || !acc[1].equals(q.get("USER_HASH"))) {
			json(ex, 401, new JSONObject().put("response", new JSONObject().put("error", "Неверный логин или пароль").put("error_code", "110")));
			return;
		}
		String path = ex.getRequestURI().getPath().replaceFirst("^/amo/private/api/v2/json/", "");
		JSONObject in = "POST".equals(ex.getRequestMethod()) ? new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)).getJSONObject("request") : null;
		JSONArray fields = new JSONArray();
		for (JSONObject r : CrmStub.records("amo"))
			if ("fields".equals(r.getString("module")))
				fields.put(new JSONObject().put("id", r.getString("id")).put("name", r.optString("name")));
		if (path.equals("accounts/current"))
			json(ex, 200, new JSONObject().put("response", new JSONObject().put("account", new JSONObject().put("id", 1).put("current_user", 7)
					.put("custom_fields", new JSONObject().put("contacts", fields)))));
		else if ((path.equals("contacts/set") || path.equals("fields/set")) && in != null) {
			String module = path.split("/")[0];
			JSONArray add = in.getJSONObject(module).getJSONArray("add"), ids = new JSONArray();
			for (int i = 0; i < add.length(); i++)
				ids.put(new JSONObject().put("id", hold("amo", module, add.getJSONObject(i)).getString("id")));
			json(ex, 200, new JSONObject().put("response", new JSONObject().put(module, new JSONObject().put("add", ids))));
		} else
			json(ex, 404, new JSONObject().put("response", new JSONObject().put("error", "Not found")));
	}
}
