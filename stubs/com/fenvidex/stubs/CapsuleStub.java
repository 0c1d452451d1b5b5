package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Capsule CRM (fixed host api.capsulecrm.com): OAuth (oauth/authorise redirects to the
 * redirect_uri with a code; oauth/token trades a code or a refresh token for tokens, oauth/token/revoke revokes one; NimbleStub uses it too) and
 * api/v2/parties (Bearer access token; create). The tokens belong to the account secret
 * CrmStub.accounts "capsule"[1]: a changed secret refuses them. Parties are kept in
 * CrmStub.records("capsule") with module "parties".
 */
public class CapsuleStub {
	private static final AtomicInteger ids = new AtomicInteger(2100);
	private static final Map<String, String> tokens = new ConcurrentHashMap<>(); // code/access/refresh -> secret

	static {
		CrmStub.accounts.put("capsule", new String[]{"", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/api.capsulecrm.com/", CapsuleStub::handle);
	}

	private static String issue(String crm, String kind) {
		String t = kind + UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, crm + "/" + CrmStub.accounts.get(crm)[1]);
		return t;
	}

	/** The token was issued for the CRM's account as it is now. */
	public static boolean valid(String crm, String t) {
		return t != null && (crm + "/" + CrmStub.accounts.get(crm)[1]).equals(tokens.get(t));
	}

	/**
	 * The OAuth server of a CRM (also Nimble's): oauth/authori[sz]e redirects to the redirect_uri
	 * with a code, oauth/token trades a code or refresh token (used once) for new tokens,
	 * oauth/token/revoke revokes the token sent. False if
	 * the path is none of these.
	 */
	static boolean oauth(String crm, String path, HttpExchange ex) throws Exception {
		Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
		if (path.matches("oauth/authori[sz]e")) {
			ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + issue(crm, "c"));
			StubServer.send(ex, 302, "text/plain", "");
		} else if (path.matches("oauth/token(/revoke)?")) {
			if ("POST".equals(ex.getRequestMethod()))
				p.putAll(StubServer.form(ex));
			if (path.endsWith("/revoke")) {
				StubServer.send(ex, tokens.remove(String.valueOf(p.get("token"))) == null ? 400 : 200, "application/json", "{}");
				return true;
			}
			String grant = "authorization_code".equals(p.get("grant_type")) ? p.get("code") : p.get("refresh_token");
			if (!valid(crm, grant) || tokens.remove(grant) == null) {
				StubServer.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid grant\"}");
				return true;
			}
			StubServer.send(ex, 200, "application/json", new JSONObject().put("access_token", issue(crm, "a"))
					.put("refresh_token", issue(crm, "r")).put("token_type", "bearer").put("expires_in", 604800).toString());
		} else
			return false;
		return true;
	}

	/** The Bearer token of the request is valid, else a 401 with the body given has been answered. */
	static boolean bearer(String crm, HttpExchange ex, String refused) throws Exception {
		if (valid(crm, String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "")))
			return true;
		StubServer.send(ex, 401, "application/json", refused);
		return false;
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/api.capsulecrm.com/", "");
		if (oauth("capsule", path, ex))
			return;
		if (path.equals("api/v2/parties") && "POST".equals(ex.getRequestMethod())) {
			if (!bearer("capsule", ex, "{\"message\":\"authentication failed\"}"))
				return;
			JSONObject r = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)).optJSONObject("party");
			if (r == null || (r.optString("lastName").isEmpty() && r.optString("firstName").isEmpty())) {
				StubServer.send(ex, 422, "application/json", "{\"message\":\"validation failed\",\"errors\":[{\"message\":\"name is required\"}]}");
				return;
			}
			r.put("module", "parties").put("id", ids.incrementAndGet());
			CrmStub.records("capsule").add(r);
			StubServer.send(ex, 201, "application/json", new JSONObject().put("party", r).toString());
		} else
			StubServer.send(ex, 404, "application/json", "{\"message\":\"Not Found\"}");
	}
}
