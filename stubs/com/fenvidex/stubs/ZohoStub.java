/*
 * Imitates Zoho's OAuth flow and CRM v2 record calls, keeping grant codes and tokens in maps and
 * records through CrmStub.records("zoho").
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import static com.fenvidex.stubs.StubServer.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Zoho CRM (reached through the "bcr.hosts" setting): accounts.zoho.com OAuth (the
 * authorisation page grants a code for the account CrmStub.accounts "zoho" = {user}, as after the
 * user's sign-in and consent; token: code or refresh token -> access token; token/revoke) and the
 * API www.zohoapis.com/crm/v2/: users, POST {data:[record]} to Leads, Contacts, Notes, PUT
 * {module}/{id}/Campaigns/{campaign}, GET Campaigns. Records go to CrmStub.records("zoho").
 */
public class ZohoStub {
	/** Valid access tokens and refresh tokens -> user; a run may clear them (a revoked grant). */
	public static final Map<String, String> tokens = new ConcurrentHashMap<>();
	private static final Map<String, String> codes = new ConcurrentHashMap<>();
	private static final AtomicLong ids = new AtomicLong(4876876000000100001L);

	static {
		CrmStub.accounts.put("zoho", new String[]{"demo@example.com", ""});
	}

	public static void register(StubServer http) {
		http.context("/accounts.zoho.com/oauth/v2/", ZohoStub::oauth);
		http.context("/www.zohoapis.com/crm/v2/", ZohoStub::api);
	}

	private static String token() {
		return "1000." + UUID.randomUUID().toString().replace("-", "");
	}

	private static void oauth(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod()))
			p.putAll(StubServer.form(ex));
		if (path.endsWith("/auth")) {
			// No client_id, scope or redirect_uri is checked before the code is granted, unlike
			// Zoho.
			String code = token();
			codes.put(code, CrmStub.accounts.get("zoho")[0]);
			ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + code + "&location=us");
			StubServer.send(ex, 302, "text/plain", "");
		} else if (path.endsWith("/token/revoke")) {
			tokens.remove(String.valueOf(p.get("token")));
			json(ex, 200, new JSONObject().put("status", "success"));
		} else if (path.endsWith("/token")) {
			// Unlike Zoho, the token call checks no client_id, client_secret or redirect_uri; a
			// known code or refresh token alone is enough.
			String user = "authorization_code".equals(p.get("grant_type")) ? codes.remove(String.valueOf(p.get("code")))
					: tokens.get(String.valueOf(p.get("refresh_token")));
			if (user == null) {
				json(ex, 200, new JSONObject().put("error", "invalid_code"));
				return;
			}
			String access = token();
			// Access tokens here never expire despite expires_in 3600, whereas Zoho access tokens
			// stop working after an hour.
			tokens.put(access, user);
			JSONObject answer = new JSONObject().put("access_token", access).put("api_domain", "https://www.zohoapis.com")
					.put("token_type", "Bearer").put("expires_in", 3600);
			if ("authorization_code".equals(p.get("grant_type"))) {
				String refresh = token();
				// Refresh tokens share the tokens map, so api accepts them as access tokens too,
				// which Zoho does not.
				tokens.put(refresh, user);
				answer.put("refresh_token", refresh);
			}
			json(ex, 200, answer);
		} else
			StubServer.send(ex, 404, "text/plain", "Not Found");
	}

	private static JSONObject status(String code, String message, JSONObject details) throws Exception {
		return new JSONObject().put("code", code).put("details", details).put("message", message).put("status", code.equals("SUCCESS") ? "success" : "error");
	}

	private static void api(HttpExchange ex) throws Exception {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String user = tokens.get(auth.replaceFirst("^Zoho-oauthtoken ", ""));
		if (user == null) {
			json(ex, 401, status("INVALID_TOKEN", "invalid oauth token", new JSONObject()));
			return;
		}
		String[] path = ex.getRequestURI().getPath().replaceFirst(".*/crm/v2/", "").split("/");
		String method = ex.getRequestMethod();
		if (path[0].equals("users")) {
			json(ex, 200, new JSONObject().put("users", new JSONArray().put(new JSONObject().put("id", "4876876000000000001")
					.put("email", user).put("full_name", user).put("status", "active"))));
		} else if (method.equals("GET") && path.length == 1) {
			JSONArray data = new JSONArray();
			for (JSONObject r : CrmStub.records("zoho"))
				if (path[0].equalsIgnoreCase(r.optString("module")))
					data.put(new JSONObject(r.toString()).put("id", r.getString("id")));
			if (data.length() == 0)
				StubServer.send(ex, 204, "application/json", "");
			else
				json(ex, 200, new JSONObject().put("data", data).put("info", new JSONObject().put("count", data.length()).put("more_records", false)));
		} else if (method.equals("POST") && path.length == 1) {
			JSONArray data = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)).getJSONArray("data"), out = new JSONArray();
			for (int i = 0; i < data.length(); i++) {
				JSONObject rec = data.getJSONObject(i);
				if (!path[0].equals("Notes") && rec.optString("Last_Name").trim().isEmpty()) {
					json(ex, 400, new JSONObject().put("data", new JSONArray().put(status("MANDATORY_NOT_FOUND", "required field not found",
							new JSONObject().put("api_name", "Last_Name")))));
					return;
				}
				String id = "" + ids.incrementAndGet();
				CrmStub.records("zoho").add(new JSONObject(rec.toString()).put("module", path[0]).put("id", id));
				out.put(status("SUCCESS", "record added", new JSONObject().put("id", id)));
			}
			json(ex, 201, new JSONObject().put("data", out));
		} else if (method.equals("PUT") && path.length == 4 && path[2].equals("Campaigns")) {
			for (JSONObject r : CrmStub.records("zoho"))
				if (r.getString("id").equals(path[1])) {
					r.append("Campaigns", path[3]);
					json(ex, 200, new JSONObject().put("data", new JSONArray().put(status("SUCCESS", "relation updated", new JSONObject().put("id", path[3])))));
					return;
				}
			json(ex, 400, new JSONObject().put("data", new JSONArray().put(status("INVALID_DATA", "the related id given seems to be invalid", new JSONObject()))));
		} else if (method.equals("POST") && path.length == 3 && path[0].equals("Notes") && path[2].equals("Attachments")) {
			// POST Notes/{id}/Attachments: a file (multipart "file") attached to a note
			if (CrmStub.records("zoho").stream().noneMatch(r -> r.optString("id").equals(path[1]) && r.optString("module").equals("Notes"))) {
				json(ex, 400, new JSONObject().put("data", new JSONArray().put(status("INVALID_DATA", "the related id given seems to be invalid", new JSONObject()))));
				return;
			}
			Map<String, String> parts = StubServer.multipart(ex);
			String id = "" + ids.incrementAndGet();
			CrmStub.records("zoho").add(new JSONObject().put("module", "Attachments").put("id", id).put("Parent_Id", path[1])
					.put("File_Name", parts.get("file.filename")).put("file", parts.get("file")));
			json(ex, 200, new JSONObject().put("data", new JSONArray().put(status("SUCCESS", "attachment uploaded", new JSONObject().put("id", id)))));
		} else
			json(ex, 400, status("INVALID_URL_PATTERN", "Please check if the URL trying to access is a correct one", new JSONObject()));
	}
}
