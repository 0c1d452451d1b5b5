/*
 * Keeps persons, organizations, custom person fields and files in memory only, and answers less
 * than Pipedrive does in the places noted below.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Pipedrive API (fixed host api.pipedrive.com, reached as /api.pipedrive.com/v1/...):
 * the API token (api_token) or access token (Bearer) is CrmStub.accounts "pipedrive"[1]; users/me,
 * personFields (list, create), organizations/search, organizations and persons (create). What is
 * created is kept in CrmStub.records("pipedrive") with module "persons", "organizations" or
 * "personFields".
 */
public class PipedriveStub {
	private static final AtomicInteger ids = new AtomicInteger(500);
	/** The standard person fields personFields lists before the custom ones (created by POST personFields). */
	static final String PERSON_FIELDS = "name,email,phone,org_id";

	static {
		CrmStub.accounts.put("pipedrive", new String[]{"", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/api.pipedrive.com/v1/", PipedriveStub::handle);
		http.context("/api-proxy.pipedrive.com/files", PipedriveStub::files);
	}

	private static void answer(HttpExchange ex, int code, JSONObject jo) throws Exception {
		StubServer.send(ex, code, "application/json", jo.toString());
	}

	private static JSONObject ok(Object data) throws Exception {
		return new JSONObject().put("success", true).put("data", data);
	}

	private static JSONObject create(String module, JSONObject fields) throws Exception {
		JSONObject r = new JSONObject(fields.toString()).put("module", module).put("id", ids.incrementAndGet());
		CrmStub.records("pipedrive").add(r);
		return r;
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/api.pipedrive.com/v1/", "").replaceAll("/+$", "");
		Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
		String token = CrmStub.accounts.get("pipedrive")[1], auth = ex.getRequestHeaders().getFirst("Authorization");
		if (!token.equals(q.get("api_token")) && !("Bearer " + token).equals(auth)) {
			answer(ex, 401, new JSONObject().put("success", false).put("error", "unauthorized access").put("errorCode", 401));
			return;
		}
		boolean post = "POST".equals(ex.getRequestMethod());
		JSONObject body = post ? new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)) : null;
		switch ((post ? "POST " : "GET ") + path) {
			case "GET users/me":
				// Always answers the same user, id 1 named Demo, for any accepted token, where
				// Pipedrive returns the user the token belongs to.
				answer(ex, 200, ok(new JSONObject().put("id", 1).put("name", "Demo")));
				return;
			case "GET personFields":
			case "GET organizations/search": {
				JSONArray list = new JSONArray();
				String module = path.startsWith("person") ? "personFields" : "organizations", term = String.valueOf(q.get("term"));
				// Starts from just four standard fields, all typed varchar, where Pipedrive lists
				// many more standard person fields, of types such as org.
				for (String k : module.equals("personFields") ? PERSON_FIELDS.split(",") : new String[0])
					list.put(new JSONObject().put("key", k).put("name", k).put("field_type", "varchar").put("mandatory_flag", k.equals("name")));
				for (JSONObject r : CrmStub.records("pipedrive"))
					if (module.equals(r.optString("module")) && (module.equals("personFields") || r.optString("name").equalsIgnoreCase(term)))
						list.put(module.equals("personFields") ? r : new JSONObject().put("item", r));
				answer(ex, 200, ok(module.equals("personFields") ? list : new JSONObject().put("items", list)));
				return;
			}
			case "POST personFields":
				body.put("key", Integer.toHexString(body.hashCode()) + "_bcr");
			case "POST organizations":
			case "POST persons":
				if (body.optString("name").isEmpty()) {
					answer(ex, 400, new JSONObject().put("success", false).put("error", "Name must be given."));
					return;
				}
				answer(ex, 201, ok(create(path, body)));
				return;
			default:
				answer(ex, 404, new JSONObject().put("success", false).put("error", "Unknown method ."));
		}
	}

	/** api-proxy.pipedrive.com/files: POST a file (multipart "file", person_id) kept as module "files"; PUT files/{id} sets its name and description. */
	private static void files(HttpExchange ex) throws Exception {
		if (!("Bearer " + CrmStub.accounts.get("pipedrive")[1]).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			answer(ex, 401, new JSONObject().put("success", false).put("error", "unauthorized access").put("errorCode", 401));
			return;
		}
		String id = ex.getRequestURI().getPath().replaceFirst("^/api-proxy.pipedrive.com/files/?", "");
		JSONObject file = null;
		for (JSONObject r : CrmStub.records("pipedrive"))
			if (r.optString("module").equals("files") && r.optString("id").equals(id))
				file = r;
		if ("POST".equals(ex.getRequestMethod()) && id.isEmpty()) {
			Map<String, String> p = StubServer.multipart(ex);
			if (p.get("file") == null || CrmStub.records("pipedrive").stream().noneMatch(r -> r.optString("module").equals("persons") && r.optString("id").equals(p.get("person_id")))) {
				answer(ex, 400, new JSONObject().put("success", false).put("error", "A file and an existing person must be given."));
				return;
			}
			file = create("files", new JSONObject().put("person_id", Integer.parseInt(p.get("person_id"))).put("name", p.get("file.filename")).put("file", p.get("file")));
			answer(ex, 201, ok(new JSONObject(file.toString()).put("file", JSONObject.NULL)));
		} else if ("PUT".equals(ex.getRequestMethod()) && file != null) {
			JSONObject in = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
			file.put("name", in.optString("name", file.optString("name"))).put("description", in.optString("description"));
			answer(ex, 200, ok(new JSONObject(file.toString()).put("file", JSONObject.NULL)));
		} else
			answer(ex, 404, new JSONObject().put("success", false).put("error", "File not found."));
	}
}
