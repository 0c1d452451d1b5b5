package com.fenvidex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Stand-in for the people enrichment provider the remote settings name (daaata.io:
 * GET /v3/person?key=&email=&phone=&twitter=&domain=): checks the key the settings replacement
 * hands out and answers the person of stubs/enrichment/people.json whose e-mail, phone (digits)
 * or twitter matches, or whose e-mail domain is the asked domain; 404 when none does.
 */
public class EnrichmentStub {
	public static void register(StubServer http) {
		http.context("/api.daaata.io/v3/person", ex -> {
			Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
			if (!SettingsStub.ENRICHMENT_KEY.equals(q.get("key"))) {
				StubServer.send(ex, 401, "application/json", "{\"error\":\"invalid key\"}");
				return;
			}
			JSONArray people = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/enrichment/people.json")), StandardCharsets.UTF_8));
			for (int i = 0; i < people.length(); i++) {
				JSONObject p = people.getJSONObject(i);
				String emails = p.optJSONArray("emails").toString().toLowerCase(), phones = p.optJSONArray("phones").toString();
				if (has(emails, q.get("email")) || has(phones.replaceAll("\\D", ""), digits(q.get("phone")))
						|| has(p.optString("twitter"), q.get("twitter")) || has(emails, q.get("domain") == null ? null : "@" + q.get("domain"))) {
					p.remove("emails");
					StubServer.send(ex, 200, "application/json", p.toString());
					return;
				}
			}
			StubServer.send(ex, 404, "application/json", "{\"error\":\"not found\"}");
		});
	}

	private static boolean has(String in, String v) {
		return v != null && !v.isEmpty() && in.contains(v.toLowerCase());
	}

	private static String digits(String s) {
		return s == null ? null : s.replaceAll("\\D", "");
	}
}
