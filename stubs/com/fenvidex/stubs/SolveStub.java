/*
 * Serves Solve360 contacts and companies calls behind one fixed Basic credential.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Solve360 API (fixed host secure.solve360.com): Basic auth with the user's e-mail
 * and API token, CrmStub.accounts "solve"; contacts (list, create) and companies (create), kept in
 * CrmStub.records("solve") with module "contacts" or "companies" and answered as {item: {id}}.
 */
public class SolveStub {
	private static final AtomicInteger ids = new AtomicInteger(1500);

	static {
		CrmStub.accounts.put("solve", new String[]{"demo", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/secure.solve360.com/", SolveStub::handle);
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/secure.solve360.com/", "").replaceAll("/+$", "");
		String[] acc = CrmStub.accounts.get("solve");
		String auth = "Basic " + Base64.getEncoder().encodeToString((acc[0] + ":" + acc[1]).getBytes(StandardCharsets.UTF_8));
		if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			StubServer.send(ex, 401, "application/json", "{\"errors\":{\"auth\":\"Invalid user name or API token\"}}");
			return;
		}
		// A GET, the list included, answers only a success status with no records, unlike
		// Solve360, whose list returns the items.
		if (!path.matches("contacts|companies")) {
			StubServer.send(ex, 404, "application/json", "{\"errors\":{\"path\":\"Not found\"}}");
		} else if ("POST".equals(ex.getRequestMethod())) {
			JSONObject r = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
			String need = path.equals("companies") ? "name" : "lastname";
			if (r.optString(need).isEmpty()) {
				StubServer.send(ex, 400, "application/json", "{\"errors\":{\"" + need + "\":\"" + need + " is required\"}}");
				return;
			}
			r.put("module", path).put("id", ids.incrementAndGet());
			CrmStub.records("solve").add(r);
			StubServer.send(ex, 201, "application/json", new JSONObject().put("item", r).put("status", "success").toString());
		} else
			StubServer.send(ex, 200, "application/json", new JSONObject().put("status", "success").toString());
	}
}
