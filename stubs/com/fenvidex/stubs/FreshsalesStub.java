/*
 * Checks the API key sent as a token header on each request, then answers owner, lookup, create
 * and document calls from CrmStub.records("freshsales"). Records are numbered from a shared
 * counter starting after 900.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a Freshsales account (its URL is typed into the CRM form: Stubs.http.base() +
 * "/freshsales"): "Authorization: Token token=" the API key CrmStub.accounts "freshsales"[1];
 * /api/selector/owners, /api/lookup (sales accounts by name), /api/sales_accounts, /api/contacts,
 * /api/leads and /api/notes. What is created is kept in CrmStub.records("freshsales") with module
 * "sales_account", "contact", "lead" or "note".
 */
public class FreshsalesStub {
	private static final AtomicInteger ids = new AtomicInteger(900);

	static {
		CrmStub.accounts.put("freshsales", new String[]{"demo@example.com", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/freshsales/api/", FreshsalesStub::handle);
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/freshsales/api/", "");
		String[] acc = CrmStub.accounts.get("freshsales");
		if (!("Token token=" + acc[1]).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			StubServer.send(ex, 401, "application/json", "{\"login\":\"failed\",\"message\":\"Incorrect or expired API key\"}");
			return;
		}
		JSONObject answer;
		if (path.equals("selector/owners")) {
			answer = new JSONObject().put("users", new JSONArray().put(new JSONObject().put("id", 1).put("email", acc[0])));
		} else if (path.equals("lookup")) {
			// The lookup here compares only sales account names, without case, and ignores the f
			// and entities parameters that the real lookup takes.
			String q = String.valueOf(StubServer.params(ex.getRequestURI().getRawQuery()).get("q"));
			JSONArray found = new JSONArray();
			for (JSONObject r : CrmStub.records("freshsales"))
				if ("sales_account".equals(r.optString("module")) && q.equalsIgnoreCase(r.optString("name")))
					found.put(r);
			answer = new JSONObject().put("sales_accounts", new JSONObject().put("sales_accounts", found));
		} else if ("POST".equals(ex.getRequestMethod()) && path.matches("(sales_account|contact|lead|note)s")) {
			String module = path.substring(0, path.length() - 1);
			JSONObject r = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)).optJSONObject(module);
			String need = module.equals("sales_account") ? "name" : module.equals("note") ? "targetable_id" : "last_name";
			if (r == null || r.optString(need).isEmpty()) {
				StubServer.send(ex, 400, "application/json", new JSONObject().put("errors", new JSONObject().put("code", 400)
						.put("message", new JSONArray().put(need + " can't be blank"))).toString());
				return;
			}
			r.put("module", module).put("id", ids.incrementAndGet());
			CrmStub.records("freshsales").add(r);
			answer = new JSONObject().put(module, r);
		} else if ("POST".equals(ex.getRequestMethod()) && path.equals("documents")) {
			// documents: a file (multipart "file", file_name, targetable_id, targetable_type) on a held lead or contact
			Map<String, String> p = StubServer.multipart(ex);
			String module = String.valueOf(p.get("targetable_type")).toLowerCase();
			if (p.get("file") == null || CrmStub.records("freshsales").stream().noneMatch(r -> r.optString("module").equals(module) && r.optString("id").equals(p.get("targetable_id")))) {
				StubServer.send(ex, 400, "application/json", "{\"errors\":{\"code\":400,\"message\":[\"targetable can't be blank\"]}}");
				return;
			}
			JSONObject r = new JSONObject().put("module", "document").put("id", ids.incrementAndGet()).put("file_name", p.get("file_name"))
					.put("targetable_type", p.get("targetable_type")).put("targetable_id", Integer.parseInt(p.get("targetable_id")));
			CrmStub.records("freshsales").add(new JSONObject(r.toString()).put("file", p.get("file")));
			StubServer.send(ex, 201, "application/json", new JSONObject().put("document", r).toString());
			return;
		} else {
			StubServer.send(ex, 404, "application/json", "{\"errors\":{\"code\":404,\"message\":[\"Not found\"]}}");
			return;
		}
		StubServer.send(ex, 200, "application/json", answer.toString());
	}
}
