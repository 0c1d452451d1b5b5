/*
 * Imitates Base CRM v2 under a path prefix: requests need the Bearer token of the shared "base"
 * account, users/self gives a fixed user, GET contacts filters stored contacts by exact name and
 * is_organization, and POST contacts or leads stores the data with a counter id.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Base CRM API v2 (fixed host api.getbase.com): "Authorization: Bearer" the access
 * token CrmStub.accounts "base"[1]; users/self, contacts (search by name and is_organization,
 * create) and leads (create). What is created is kept in CrmStub.records("base") with module
 * "contacts" or "leads", answered as {data: {id, ...}}.
 */
public class BaseStub {
	private static final AtomicInteger ids = new AtomicInteger(1100);

	static {
		CrmStub.accounts.put("base", new String[]{"", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/api.getbase.com/v2/", BaseStub::handle);
	}

	private static void error(HttpExchange ex, int code, String type, String message) throws Exception {
		StubServer.send(ex, code, "application/json", new JSONObject().put("errors", new JSONArray().put(new JSONObject()
				.put("error", new JSONObject().put("code", type).put("message", message).put("details", message)))).toString());
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/api.getbase.com/v2/", "");
		if (!("Bearer " + CrmStub.accounts.get("base")[1]).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			error(ex, 401, "unauthorized", "Required access token is invalid or expired");
			return;
		}
		JSONObject answer;
		if (path.equals("users/self")) {
			answer = new JSONObject().put("data", new JSONObject().put("id", 1).put("name", "Demo"));
		} else if (path.equals("contacts") && "GET".equals(ex.getRequestMethod())) {
			Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
			JSONArray items = new JSONArray();
			for (JSONObject r : CrmStub.records("base"))
				if ("contacts".equals(r.optString("module")) && String.valueOf(q.get("name")).equals(r.optString("name"))
						&& String.valueOf(r.optBoolean("is_organization")).equals(q.get("is_organization")))
					items.put(new JSONObject().put("data", r));
			answer = new JSONObject().put("items", items);
		} else if (path.matches("contacts|leads") && "POST".equals(ex.getRequestMethod())) {
			JSONObject r = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)).optJSONObject("data");
			if (r == null || r.optString(r.optBoolean("is_organization") ? "name" : "last_name").isEmpty()) {
				error(ex, 422, "invalid", "last_name: can't be blank");
				return;
			}
			r.put("module", path).put("id", ids.incrementAndGet());
			CrmStub.records("base").add(r);
			answer = new JSONObject().put("data", r);
		} else {
			error(ex, 404, "not_found", "Resource not found");
			return;
		}
		StubServer.send(ex, 200, "application/json", answer.toString());
	}
}
