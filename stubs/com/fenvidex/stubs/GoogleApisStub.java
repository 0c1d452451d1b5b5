package com.fenvidex.stubs;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for Google's tokeninfo endpoint (www.googleapis.com/oauth2/v1/tokeninfo): reads back the
 * ID token that the sign-in stand-in (GoogleAuthUtil) minted, and answers its e-mail, issue time
 * and the seconds it has left, or invalid_token.
 */
public class GoogleApisStub {
	public static void register(StubServer http) {
		http.context("/www.googleapis.com/oauth2/v1/tokeninfo", ex -> {
			String token = StubServer.params(ex.getRequestURI().getRawQuery()).get("id_token");
			try {
				JSONObject t = new JSONObject(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
				long left = t.getLong("issued_at") + t.getLong("expires_in") - System.currentTimeMillis() / 1000;
				if (left > 0) {
					StubServer.send(ex, 200, "application/json", new JSONObject().put("issued_to", t.getString("aud"))
							.put("audience", t.getString("aud")).put("email", t.getString("email"))
							.put("issued_at", t.getLong("issued_at")).put("expires_in", left).toString());
					return;
				}
			} catch (Exception e) {
				// not a token of ours: answered below as Google does
			}
			StubServer.send(ex, 400, "application/json",
					"{\"error\":\"invalid_token\",\"error_description\":\"Invalid Value\"}");
		});
	}
}
