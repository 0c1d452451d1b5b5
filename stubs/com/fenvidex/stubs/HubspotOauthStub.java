package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import static com.fenvidex.stubs.StubServer.json;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for HubSpot's OAuth (app.hubspot.com/oauth/authorize and api.hubapi.com/oauth/v1, reached
 * through the "bcr.hosts" setting): the authorisation page signs the user in at once (a plain
 * stand-in: no login page) and redirects to the redirect_uri with a code; token exchanges the code
 * (same client and redirect) or a refresh token for an access token; access-tokens/{token} tells
 * the token's user and time left; DELETE refresh-tokens/{token} revokes a refresh token and its
 * access tokens.
 */
public class HubspotOauthStub {
	public static final String USER = "owner@example.com";
	/** Refresh tokens issued and not revoked -> client_id. */
	public static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	/** Access tokens issued -> their refresh token. */
	public static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	private static final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> client_id redirect_uri

	public static void register(StubServer http) {
		http.context("/app.hubspot.com/oauth/authorize", HubspotOauthStub::authorize);
		http.context("/api.hubapi.com/oauth/v1/", HubspotOauthStub::oauth);
	}

	private static void authorize(HttpExchange ex) throws Exception {
		Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
		String code = UUID.randomUUID().toString();
		codes.put(code, p.get("client_id") + " " + p.get("redirect_uri"));
		ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + code);
		StubServer.send(ex, 302, "text/plain", "");
	}

	private static void oauth(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath(), last = path.substring(path.lastIndexOf('/') + 1);
		if (path.contains("/refresh-tokens/") && "DELETE".equals(ex.getRequestMethod())) {
			boolean known = refreshTokens.remove(last) != null;
			accessTokens.values().removeIf(last::equals);
			StubServer.send(ex, known ? 204 : 404, "application/json", known ? "" : "{\"status\":\"error\",\"message\":\"not found\"}");
		} else if (path.contains("/access-tokens/")) {
			if (accessTokens.containsKey(last))
				json(ex, 200, new JSONObject().put("token", last).put("user", USER).put("hub_id", 62515).put("expires_in", 1800));
			else
				json(ex, 404, new JSONObject().put("status", "error").put("message", "access token not found"));
		} else if (path.endsWith("/token")) {
			Map<String, String> p = StubServer.form(ex);
			String grant = String.valueOf(p.get("grant_type")), refresh = null;
			if (grant.equals("authorization_code")) {
				String cr = codes.remove(String.valueOf(p.get("code")));
				if (cr != null && cr.equals(p.get("client_id") + " " + p.get("redirect_uri"))) {
					refresh = UUID.randomUUID().toString();
					refreshTokens.put(refresh, String.valueOf(p.get("client_id")));
				}
			} else if (grant.equals("refresh_token") && refreshTokens.containsKey(String.valueOf(p.get("refresh_token"))))
				refresh = p.get("refresh_token");
			if (refresh == null) {
				json(ex, 400, new JSONObject().put("status", "BAD_AUTH_CODE").put("message", "missing or unknown auth code"));
				return;
			}
			String access = UUID.randomUUID().toString().replace("-", "");
			accessTokens.put(access, refresh);
			json(ex, 200, new JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 1800));
		} else
			StubServer.send(ex, 404, "text/plain", "Not Found");
	}
}
