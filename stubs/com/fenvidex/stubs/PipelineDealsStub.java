/*
 * Keeps people in memory; a GET lists every stored person in one answer, ignoring paging and
 * filters, where PipelineDeals splits the list into pages with pagination data.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the PipelineDeals API v3 (fixed host api.pipelinedeals.com): the api_key parameter is
 * CrmStub.accounts "pipelinedeals"[1]; people.json lists and creates people ({person: {..., type
 * "Lead"/"Contact"}}), kept in CrmStub.records("pipelinedeals") with module "people".
 */
public class PipelineDealsStub {
	private static final AtomicInteger ids = new AtomicInteger(1300);

	static {
		CrmStub.accounts.put("pipelinedeals", new String[]{"", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/api.pipelinedeals.com/api/v3/", PipelineDealsStub::handle);
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/api.pipelinedeals.com/api/v3/", "");
		if (!CrmStub.accounts.get("pipelinedeals")[1].equals(StubServer.params(ex.getRequestURI().getRawQuery()).get("api_key"))) {
			StubServer.send(ex, 401, "application/json", "[{\"msg\":\"Invalid API key\"}]");
			return;
		}
		if (!path.equals("people.json")) {
			StubServer.send(ex, 404, "application/json", "[{\"msg\":\"Not found\"}]");
		} else if ("POST".equals(ex.getRequestMethod())) {
			JSONObject r = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)).optJSONObject("person");
			if (r == null || r.optString("last_name").isEmpty()) {
				StubServer.send(ex, 422, "application/json", "[{\"msg\":\"Last name can't be blank\"}]");
				return;
			}
			r.put("module", "people").put("id", ids.incrementAndGet());
			CrmStub.records("pipelinedeals").add(r);
			StubServer.send(ex, 200, "application/json", r.toString());
		} else {
			JSONArray entries = new JSONArray();
			for (JSONObject r : CrmStub.records("pipelinedeals"))
				entries.put(r);
			StubServer.send(ex, 200, "application/json", new JSONObject().put("entries", entries).toString());
		}
	}
}
