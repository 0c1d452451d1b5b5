/*
 * Keeps tokens, contractors and files in memory only, for as long as the process runs.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Megaplan account at the address the user types: Stubs.http.base() + "/megaplan".
 * api/v3/auth/access_token (password grant) issues a bearer token of the account as it is now; with
 * it, api/v3/contractorHuman and api/v3/contractorCompany store a contractor (data.id),
 * api/v3/contractor?{filter} lists the contractors whose field equals the value of the filter's
 * terms; api/file (multipart files[]) keeps an uploaded file (data[0].id). Answers are
 * {meta: {status, errors: [{message}]}, data}. Records are CrmStub.records("megaplan"), module = the
 * contentType (ContractorHuman, ContractorCompany, File).
 */
public class MegaplanStub {
	private static final AtomicInteger ids = new AtomicInteger(1000100);
	/** token -> the account it was issued for. */
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();

	static {
		CrmStub.accounts.put("megaplan", new String[]{"demo", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/megaplan/api/", MegaplanStub::handle);
	}

	private static void answer(HttpExchange ex, int code, Object data, String error) throws Exception {
		JSONArray errors = error == null ? new JSONArray() : new JSONArray().put(new JSONObject().put("fieldName", JSONObject.NULL).put("message", error));
		StubServer.send(ex, code, "application/json; charset=utf-8", new JSONObject()
				.put("meta", new JSONObject().put("status", code).put("errors", errors)).put("data", data == null ? JSONObject.NULL : data).toString());
	}

	private static void handle(HttpExchange ex) throws Exception {
		String op = ex.getRequestURI().getPath().replaceFirst("^/megaplan/api/", ""), account = String.join(" ", CrmStub.accounts.get("megaplan"));
		if (op.equals("v3/auth/access_token")) {
			Map<String, String> p = StubServer.form(ex);
			if (!"password".equals(p.get("grant_type")) || !account.equals(p.get("username") + " " + p.get("password"))) {
				StubServer.send(ex, 400, "application/json", new JSONObject().put("error", "invalid_grant")
						.put("error_description", "Wrong login or password").toString());
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, account);
			// The token stays accepted for good, since expires_in is never checked here; an OAuth
			// 2 server stops taking a token once that many seconds have passed.
			StubServer.send(ex, 200, "application/json", new JSONObject().put("access_token", token).put("token_type", "bearer")
					.put("expires_in", 86400).toString());
			return;
		}
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		if (!auth.startsWith("Bearer ") || !account.equals(tokens.get(auth.substring(7)))) {
			answer(ex, 401, null, "Unauthorized");
			return;
		}
		if (op.equals("v3/contractor") && "GET".equals(ex.getRequestMethod())) {
			JSONObject q = new JSONObject(URLDecoder.decode(String.valueOf(ex.getRequestURI().getRawQuery()), StandardCharsets.UTF_8));
			JSONArray terms = q.getJSONObject("filter").getJSONObject("config").getJSONObject("termGroup").getJSONArray("terms"), found = new JSONArray();
			for (JSONObject r : CrmStub.records("megaplan")) {
				boolean all = true;
				for (int i = 0; i < terms.length(); i++)
					all &= r.optString(terms.getJSONObject(i).getString("field")).equals(terms.getJSONObject(i).getString("value"));
				if (all)
					found.put(r);
			}
			answer(ex, 200, found, null);
		} else if (op.matches("v3/contractor(Human|Company)") && "POST".equals(ex.getRequestMethod())) {
			JSONObject in = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
			String type = "C" + op.substring(4);
			if (in.optString(type.endsWith("Human") ? "lastName" : "name").isEmpty() && in.optString("firstName").isEmpty()) {
				answer(ex, 400, null, "Name is required");
				return;
			}
			JSONObject r = in.put("contentType", type).put("id", "" + ids.incrementAndGet());
			CrmStub.records("megaplan").add(new JSONObject(r.toString()).put("module", type));
			answer(ex, 200, r, null);
		} else if (op.equals("file") && "POST".equals(ex.getRequestMethod())) {
			String body = new String(StubServer.body(ex), StandardCharsets.ISO_8859_1);
			String boundary = "\r\n--" + String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).replaceFirst("^.*boundary=", "");
			Matcher m = Pattern.compile("name=\"files\\[]\"; filename=\"([^\"]*)\"(\r\n[^\r\n]+)*\r\n\r\n").matcher(body);
			if (!m.find() || body.indexOf(boundary, m.end()) < 0) {
				answer(ex, 400, null, "No file");
				return;
			}
			byte[] data = body.substring(m.end(), body.indexOf(boundary, m.end())).getBytes(StandardCharsets.ISO_8859_1);
			JSONObject f = new JSONObject().put("contentType", "File").put("id", "" + ids.incrementAndGet()).put("name", m.group(1)).put("size", data.length);
			CrmStub.records("megaplan").add(new JSONObject(f.toString()).put("module", "File").put("data", Base64.getEncoder().encodeToString(data)));
			answer(ex, 200, new JSONArray().put(f), null);
		} else
			answer(ex, 404, null, "Not found");
	}
}
