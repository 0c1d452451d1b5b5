/*
 * Keeps records in memory and accepts a request on the two credential headers alone, where the
 * real API also requires X-PW-Application: developer_api.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the ProsperWorks developer API v1 (fixed host api.prosperworks.com): headers
 * X-PW-UserEmail and X-PW-AccessToken are CrmStub.accounts "prosperworks"; account, companies/search
 * (by name), companies, people and leads (create), kept in CrmStub.records("prosperworks") with
 * module "companies", "people" or "leads".
 */
public class ProsperWorksStub {
	private static final AtomicInteger ids = new AtomicInteger(1700);

	static {
		CrmStub.accounts.put("prosperworks", new String[]{"demo", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/api.prosperworks.com/developer_api/v1/", ProsperWorksStub::handle);
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/api.prosperworks.com/developer_api/v1/", "").replaceAll("/+$", "");
		String[] acc = CrmStub.accounts.get("prosperworks");
		if (!acc[0].equals(ex.getRequestHeaders().getFirst("X-PW-UserEmail")) || !acc[1].equals(ex.getRequestHeaders().getFirst("X-PW-AccessToken"))) {
			StubServer.send(ex, 401, "application/json", "{\"success\":false,\"status\":401,\"message\":\"Invalid credentials\"}");
			return;
		}
		Object answer;
		JSONObject body = "POST".equals(ex.getRequestMethod()) ? new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)) : null;
		if (path.equals("account")) {
			// A fixed account, where the real API returns the caller's own.
			answer = new JSONObject().put("id", 1).put("name", "Demo");
		} else if (path.equals("companies/search") && body != null) {
			JSONArray found = new JSONArray();
			for (JSONObject r : CrmStub.records("prosperworks"))
				if ("companies".equals(r.optString("module")) && r.optString("name").equalsIgnoreCase(body.optString("name")))
					found.put(r);
			answer = found;
		} else if (path.matches("companies|people|leads") && body != null) {
			if (body.optString("name").isEmpty()) {
				StubServer.send(ex, 422, "application/json", "{\"success\":false,\"status\":422,\"message\":\"Validation error: Name is required\"}");
				return;
			}
			answer = body.put("module", path).put("id", ids.incrementAndGet());
			CrmStub.records("prosperworks").add(body);
		} else {
			StubServer.send(ex, 404, "application/json", "{\"success\":false,\"status\":404,\"message\":\"Resource not found\"}");
			return;
		}
		StubServer.send(ex, 200, "application/json", answer.toString());
	}
}
