/*
 * Serves Insightly-style v2.2 endpoints for one account whose API key sits in CrmStub.accounts.
 * Every request must carry exactly the Basic header built from that key. Organisations, contacts
 * and leads posted as JSON are stored in CrmStub.records("insightly") with an id from one shared
 * counter. File attachments go onto a contact or lead that is already stored, and organisation
 * search matches the whole name, ignoring case.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Insightly API v2.2 (fixed host api.insight.ly): Basic auth with the API key
 * CrmStub.accounts "insightly"[1] as user name; Users/Me, organisations/Search, organisations,
 * Contacts and leads. What is created is kept in CrmStub.records("insightly") with module
 * "organisations", "contacts" or "leads", answered with its ORGANISATION_ID, CONTACT_ID or LEAD_ID.
 */
public class InsightlyStub {
	private static final AtomicInteger ids = new AtomicInteger(700);

	static {
		CrmStub.accounts.put("insightly", new String[]{"", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/api.insight.ly/v2.2/", InsightlyStub::handle);
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/api.insight.ly/v2.2/", "").replaceAll("/+$", "").toLowerCase();
		String auth = "Basic " + Base64.getEncoder().encodeToString(CrmStub.accounts.get("insightly")[1].getBytes(StandardCharsets.UTF_8));
		if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			StubServer.send(ex, 401, "application/json", "{\"Message\":\"Authorization has been denied for this request.\"}");
			return;
		}
		if (path.equals("users/me")) {
			StubServer.send(ex, 200, "application/json", new JSONObject().put("USER_ID", 1).put("EMAIL_ADDRESS", "demo@example.com").toString());
		} else if (path.equals("organisations/search")) {
			String name = String.valueOf(StubServer.params(ex.getRequestURI().getRawQuery()).get("organisation_name"));
			JSONArray found = new JSONArray();
			for (JSONObject r : CrmStub.records("insightly"))
				if ("organisations".equals(r.optString("module")) && name.equalsIgnoreCase(r.optString("ORGANISATION_NAME")))
					found.put(r);
			StubServer.send(ex, 200, "application/json", found.toString());
		} else if ("POST".equals(ex.getRequestMethod()) && path.matches("organisations|contacts|leads")) {
			JSONObject r = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
			String need = path.equals("organisations") ? "ORGANISATION_NAME" : "LAST_NAME";
			if (r.optString(need).isEmpty()) {
				StubServer.send(ex, 400, "application/json", "{\"Message\":\"" + need + " is required\"}");
				return;
			}
			r.put("module", path).put(path.equals("organisations") ? "ORGANISATION_ID" : path.equals("leads") ? "LEAD_ID" : "CONTACT_ID", ids.incrementAndGet());
			CrmStub.records("insightly").add(r);
			StubServer.send(ex, 201, "application/json", r.toString());
		} else if ("POST".equals(ex.getRequestMethod()) && path.matches("(contacts|leads)/\\d+/fileattachments")) {
			// {Contacts,Leads}/{id}/FileAttachments: a file (multipart "file") attached to a held contact or lead
			String[] seg = path.split("/");
			String key = seg[0].equals("leads") ? "LEAD_ID" : "CONTACT_ID";
			if (CrmStub.records("insightly").stream().noneMatch(r -> r.optString("module").equals(seg[0]) && r.optString(key).equals(seg[1]))) {
				StubServer.send(ex, 404, "application/json", "{\"Message\":\"Record not found\"}");
				return;
			}
			Map<String, String> parts = StubServer.multipart(ex);
			JSONObject r = new JSONObject().put("module", "fileattachments").put("FILE_ID", ids.incrementAndGet())
					.put("FILE_NAME", parts.get("file.filename")).put(key, Integer.parseInt(seg[1]));
			CrmStub.records("insightly").add(new JSONObject(r.toString()).put("file", parts.get("file")));
			StubServer.send(ex, 201, "application/json", r.toString());
		} else
			StubServer.send(ex, 404, "application/json", "{\"Message\":\"No HTTP resource was found\"}");
	}
}
