package com.fenvidex.stubs;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Nimble (fixed hosts): OAuth at api.nimble.com (CapsuleStub.oauth, tokens of the
 * account secret CrmStub.accounts "nimble"[1]) and app.nimble.com/api/v1/contact (Bearer; create
 * {fields: {name: [{value, modifier}]}, record_type}), kept in CrmStub.records("nimble") with module
 * "contact" and the first value of each field.
 */
public class NimbleStub {
	private static final AtomicInteger ids = new AtomicInteger(2300);

	static {
		CrmStub.accounts.put("nimble", new String[]{"", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/api.nimble.com/", ex -> {
			if (!CapsuleStub.oauth("nimble", ex.getRequestURI().getPath().replaceFirst("^/api.nimble.com/", ""), ex))
				StubServer.send(ex, 404, "application/json", "{\"message\":\"Not Found\"}");
		});
		http.context("/app.nimble.com/api/v1/contact", ex -> {
			if (!CapsuleStub.bearer("nimble", ex, "{\"message\":\"Invalid token\",\"code\":401}"))
				return;
			JSONObject in = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)), fields = in.optJSONObject("fields");
			if (fields == null || !fields.has("last name")) {
				StubServer.send(ex, 409, "application/json", "{\"message\":\"Validation error: last name is required\"}");
				return;
			}
			JSONObject r = new JSONObject().put("module", "contact").put("record_type", in.optString("record_type")).put("id", ids.incrementAndGet());
			for (String k : fields.keySet())
				r.put(k, fields.getJSONArray(k).getJSONObject(0).opt("value"));
			CrmStub.records("nimble").add(r);
			StubServer.send(ex, 201, "application/json", r.toString());
		});
	}
}
