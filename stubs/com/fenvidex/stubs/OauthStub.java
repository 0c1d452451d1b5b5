package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Zoho's OAuth server (accounts.zoho.com/oauth/v2, reached through the "bcr.hosts"
 * setting): the authorisation page signs the user in at once (a plain stand-in: no login page) and
 * redirects to the redirect_uri with a code; token exchanges the code (same client and redirect) or a
 * refresh token for an access token; token/revoke drops a refresh token and its access tokens.
 */
public class OauthStub {
	/** Refresh tokens issued and not revoked -> client_id. */
	public static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	/** Access tokens issued -> their refresh token. */
	public static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	private static final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> client_id redirect_uri

	public static void register(StubServer http) {
		http.context("/accounts.zoho.com/oauth/v2/", OauthStub::zoho);
	}

	private static String token() {
		return "1000." + UUID.randomUUID().toString().replace("-", "");
	}

	private static void zoho(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod()))
			p.putAll(StubServer.params(new String(StubServer.body(ex), StandardCharsets.UTF_8)));
		if (path.endsWith("/auth")) {
			String code = token();
			codes.put(code, p.get("client_id") + " " + p.get("redirect_uri"));
			ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + code);
			StubServer.send(ex, 302, "text/plain", "");
		} else if (path.endsWith("/token/revoke")) {
			String refresh = String.valueOf(p.get("token"));
			boolean known = refreshTokens.remove(refresh) != null;
			accessTokens.values().removeIf(refresh::equals);
			StubServer.send(ex, 200, "application/json", new JSONObject().put("status", known ? "success" : "error").toString());
		} else if (path.endsWith("/token")) {
			String grant = String.valueOf(p.get("grant_type")), refresh;
			if (grant.equals("authorization_code")) {
				String cr = codes.remove(String.valueOf(p.get("code")));
				if (cr == null || !cr.equals(p.get("client_id") + " " + p.get("redirect_uri"))) {
					StubServer.send(ex, 200, "application/json", new JSONObject().put("error", "invalid_code").toString());
					return;
				}
				refresh = token();
				refreshTokens.put(refresh, String.valueOf(p.get("client_id")));
			} else if (grant.equals("refresh_token") && refreshTokens.containsKey(String.valueOf(p.get("refresh_token"))))
				refresh = p.get("refresh_token");
			else {
				StubServer.send(ex, 200, "application/json", new JSONObject().put("error", "invalid_code").toString());
				return;
			}
			String access = token();
			accessTokens.put(access, refresh);
			JSONObject answer = new JSONObject().put("access_token", access).put("api_domain", "https://www.zohoapis.com")
					.put("token_type", "Bearer").put("expires_in", 3600);
			if (grant.equals("authorization_code"))
				answer.put("refresh_token", refresh);
			StubServer.send(ex, 200, "application/json", answer.toString());
		} else
			StubServer.send(ex, 404, "text/plain", "Not Found");
	}
}
