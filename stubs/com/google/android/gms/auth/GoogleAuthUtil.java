package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Google sign-in (play-services-auth's GoogleAuthUtil), which needs Google Play
 * services and Google's servers. getToken mints an ID token for a Google account on this device:
 * URL-safe Base64 (no padding) of {"email","aud","issued_at","expires_in"}; the tokeninfo
 * replacement reads it back. An account not on the device is refused.
 */
public class GoogleAuthUtil {
	public static final long EXPIRES_IN = 3600;

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		boolean known = false;
		for (Account a : AccountManager.get(context).getAccountsByType("com.google"))
			known |= a.name.equalsIgnoreCase(accountName);
		if (!known)
			throw new GoogleAuthException("BadUsername");
		try {
			String json = new JSONObject().put("email", accountName)
					.put("aud", scope.replaceFirst("^audience:server:client_id:", ""))
					.put("issued_at", System.currentTimeMillis() / 1000).put("expires_in", EXPIRES_IN).toString();
			return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
					Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (org.json.JSONException e) {
			throw new GoogleAuthException(e.getMessage());
		}
	}

	/** Nothing is cached here, so there is nothing to clear. */
	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
	}
}
