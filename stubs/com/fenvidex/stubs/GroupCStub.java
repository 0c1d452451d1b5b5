/*
 * Serves several CRM APIs from one class, each with its own check of CrmStub.accounts. The records
 * are stored through hold with ids from one shared counter. For Zurmo and Act! Premium a session
 * maps to the account text as it stood at sign-in, so changing that account's credentials ends its
 * open sessions. Most list requests answer an empty list whatever is held.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import static com.fenvidex.stubs.StubServer.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for CRM servers of group C at the address the user types: Stubs.http.base() + "/amo"
 * (amoCRM API v2 private/api/v2/json: accounts/current, contacts/set, fields/set; USER_LOGIN and
 * USER_HASH = API key); "/oro" (OroCRM api/rest/latest/contacts and leads, WSSE with the API key:
 * PasswordDigest = base64(sha1(nonce + created + key))); "/zurmo" (Zurmo REST at the app's root:
 * index.php/zurmo/api/login, index.php/{contacts,leads}/contact/api/create; a session lasts while
 * the account is unchanged); Apptivo DAO v6 at its fixed host (app/dao/v6/{contacts,leads}: a=getAll,
 * a=save with contactData/leadData; accessKey = user, apiKey = password); "/actprem" (Act! Premium, database "BCR"):
 * act.web.api/authorize (Basic, Act-Database-Name) answers a bearer token, api/contacts, api/notes;
 * "/act/" + password (an Act! 365 API link, the access in it): contacts.
 * At their fixed hosts: OnePageCRM api/v3 (Basic user:key; contacts.json), Close.io api/v1 (Basic
 * key:; me/, lead/), Salesflare (Bearer key; me, contacts), SalesforceIQ v2 (Basic key:secret; contacts).
 * Accounts and what they hold are CrmStub.accounts and CrmStub.records.
 */
public class GroupCStub {
	private static final AtomicInteger ids = new AtomicInteger(5000);
	/** session -> the account it was opened with ("CRM user password"). */
	private static final Map<String, String> sessions = new ConcurrentHashMap<>();

	private static String account(String crm) {
		return crm + " " + String.join(" ", CrmStub.accounts.get(crm));
	}

	/** A new session of crm's current account. */
	private static String session(String crm) {
		String s = UUID.randomUUID().toString().replace("-", "");
		sessions.put(s, account(crm));
		return s;
	}

	private static boolean validSession(String crm, String s) {
		return s != null && account(crm).equals(sessions.get(s));
	}

	static {
		for (String crm : new String[]{"amo", "oro", "zurmo", "apptivo", "act", "actprem", "onepage", "closeio", "salesflare", "salesforceiq"})
			CrmStub.accounts.put(crm, new String[]{"demo", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/amo/", ex -> amo(ex));
		http.context("/oro/", ex -> oro(ex));
		http.context("/zurmo/", ex -> zurmo(ex));
		http.context("/api.apptivo.com/app/dao/v6/", ex -> apptivo(ex));
		http.context("/api.apptivo.com/app/dao/document", ex -> apptivoDocument(ex));
		http.context("/actprem/act.web.api/", ex -> act("actprem", ex));
		http.context("/act/", ex -> act365(ex));
		for (String[] c : new String[][]{{"onepage", "/app.onepagecrm.com/api/v3/"}, {"closeio", "/api.close.com/api/v1/"},
				{"salesflare", "/api.salesflare.com/"}, {"salesforceiq", "/api.salesforceiq.com/v2/"}})
			http.context(c[1], ex -> keyed(c[0], ex, ex.getRequestURI().getPath().substring(c[1].length())));
	}

	private static JSONObject hold(String crm, String module, JSONObject fields) throws Exception {
		JSONObject r = new JSONObject(fields.toString()).put("module", module).put("id", "" + ids.incrementAndGet());
		CrmStub.records(crm).add(r);
		return r;
	}

	// ---- amoCRM ----

	private static void amo(HttpExchange ex) throws Exception {
		Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
		String[] acc = CrmStub.accounts.get("amo");
		if (!acc[0].equals(q.get("USER_LOGIN")) || !acc[1].equals(q.get("USER_HASH"))) {
			json(ex, 401, new JSONObject().put("response", new JSONObject().put("error", "Неверный логин или пароль").put("error_code", "110")));
			return;
		}
		String path = ex.getRequestURI().getPath().replaceFirst("^/amo/private/api/v2/json/", "");
		JSONObject in = "POST".equals(ex.getRequestMethod()) ? new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)).getJSONObject("request") : null;
		JSONArray fields = new JSONArray();
		for (JSONObject r : CrmStub.records("amo"))
			if ("fields".equals(r.getString("module")))
				fields.put(new JSONObject().put("id", r.getString("id")).put("name", r.optString("name")));
		if (path.equals("accounts/current"))
			json(ex, 200, new JSONObject().put("response", new JSONObject().put("account", new JSONObject().put("id", 1).put("current_user", 7)
					.put("custom_fields", new JSONObject().put("contacts", fields)))));
		else if ((path.equals("contacts/set") || path.equals("fields/set")) && in != null) {
			String module = path.split("/")[0];
			JSONArray add = in.getJSONObject(module).getJSONArray("add"), ids = new JSONArray();
			for (int i = 0; i < add.length(); i++)
				ids.put(new JSONObject().put("id", hold("amo", module, add.getJSONObject(i)).getString("id")));
			json(ex, 200, new JSONObject().put("response", new JSONObject().put(module, new JSONObject().put("add", ids))));
		} else
			json(ex, 404, new JSONObject().put("response", new JSONObject().put("error", "Not found")));
	}

	// ---- OroCRM ----

	private static void oro(HttpExchange ex) throws Exception {
		String[] acc = CrmStub.accounts.get("oro");
		Matcher m = Pattern.compile("Username=\"([^\"]*)\", PasswordDigest=\"([^\"]*)\", Nonce=\"([^\"]*)\", Created=\"([^\"]*)\"")
				.matcher(String.valueOf(ex.getRequestHeaders().getFirst("X-WSSE")));
		// Only the digest is checked here; the nonce may be reused and the Created time may be of
		// any age, whereas real WSSE checking refuses both.
		if (!m.find() || !acc[0].equals(m.group(1)) || !m.group(2).equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
				.digest((new String(Base64.getDecoder().decode(m.group(3)), StandardCharsets.UTF_8) + m.group(4) + acc[1]).getBytes(StandardCharsets.UTF_8))))) {
			json(ex, 401, new JSONObject().put("code", 401).put("message", "Invalid WSSE credentials"));
			return;
		}
		String type = ex.getRequestURI().getPath().replaceFirst("^/oro/api/rest/latest/", "");
		if (!type.equals("contacts") && !type.equals("leads"))
			json(ex, 404, new JSONObject().put("code", 404).put("message", "Not Found"));
		else if ("GET".equals(ex.getRequestMethod()))
			json(ex, 200, new JSONArray());
		else {
			JSONObject in = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
			JSONObject f = in.getJSONObject(type.substring(0, type.length() - 1));
			if (f.optString("lastName").isEmpty() || f.optString("firstName").isEmpty())
				json(ex, 400, new JSONObject().put("code", 400).put("message", "Validation Failed").put("errors", new JSONObject()
						.put("children", new JSONObject().put("lastName", new JSONObject().put("errors", new JSONArray().put("This value should not be blank."))))));
			else
				json(ex, 201, new JSONObject().put("id", Integer.parseInt(hold("oro", type, f).getString("id"))));
		}
	}

	// ---- Zurmo ----

	private static JSONObject zurmoAnswer(boolean ok, Object data, String message) throws Exception {
		return new JSONObject().put("status", ok ? "SUCCESS" : "FAILURE").put("data", data == null ? JSONObject.NULL : data)
				.put("message", message == null ? JSONObject.NULL : message).put("errors", JSONObject.NULL);
	}

	private static void zurmo(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/zurmo/index.php/", "");
		String[] acc = CrmStub.accounts.get("zurmo");
		if (path.equals("zurmo/api/login")) {
			if (acc[0].equals(ex.getRequestHeaders().getFirst("ZURMO_AUTH_USERNAME")) && acc[1].equals(ex.getRequestHeaders().getFirst("ZURMO_AUTH_PASSWORD")))
				json(ex, 200, zurmoAnswer(true, new JSONObject().put("sessionId", session("zurmo")).put("token", UUID.randomUUID().toString()), null));
			else
				json(ex, 401, zurmoAnswer(false, null, "Invalid username or password."));
		} else if (!validSession("zurmo", ex.getRequestHeaders().getFirst("ZURMO_SESSION_ID")))
			json(ex, 401, zurmoAnswer(false, null, "Sign in required."));
		else if (path.matches("(contacts|leads)/contact/api/create") && "POST".equals(ex.getRequestMethod())) {
			Map<String, String> p = StubServer.form(ex);
			p.putAll(StubServer.params(ex.getRequestURI().getRawQuery()));
			JSONObject data = new JSONObject();
			for (Map.Entry<String, String> e : p.entrySet())
				if (e.getKey().startsWith("data["))
					data.put(e.getKey().substring(5, e.getKey().length() - 1).replace("][", "."), e.getValue());
			if (data.optString("lastName").isEmpty())
				json(ex, 200, zurmoAnswer(false, null, "Model was not created.").put("errors", new JSONObject().put("lastName", "Last Name cannot be blank.")));
			else
				json(ex, 200, zurmoAnswer(true, hold("zurmo", path.split("/")[0], data), null));
		} else
			json(ex, 404, zurmoAnswer(false, null, "Not found"));
	}

	// ---- Apptivo ----

	private static void apptivo(HttpExchange ex) throws Exception {
		Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
		String[] acc = CrmStub.accounts.get("apptivo");
		String entity = ex.getRequestURI().getPath().replaceFirst("^.*/v6/", ""), one = entity.replaceFirst("s$", "");
		if (!acc[0].equals(p.get("accessKey")) || !acc[1].equals(p.get("apiKey")))
			json(ex, 401, new JSONObject().put("responseCode", "401").put("responseMessage", "Invalid API key or access key"));
		else if (!entity.equals("contacts") && !entity.equals("leads"))
			json(ex, 404, new JSONObject().put("responseMessage", "Not found"));
		else if ("getAll".equals(p.get("a")))
			json(ex, 200, new JSONObject().put("countOfRecords", 0).put("data", new JSONArray()));
		else if ("save".equals(p.get("a")) && p.get(one + "Data") != null) {
			JSONObject r = hold("apptivo", entity, new JSONObject(p.get(one + "Data")));
			json(ex, 200, new JSONObject().put(one, new JSONObject(r.toString()).put(one.equals("lead") ? "id" : "contactId", Integer.parseInt(r.getString("id")))));
		} else
			json(ex, 400, new JSONObject().put("responseMessage", "Unknown action"));
	}

	// ---- Act! ----

	private static void act(String crm, HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/[^/]+/act.web.api/", "");
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")), db = ex.getRequestHeaders().getFirst("Act-Database-Name");
		String[] acc = CrmStub.accounts.get(crm);
		if (path.equals("authorize")) {
			boolean ok = auth.equals("Basic " + Base64.getEncoder().encodeToString((acc[0] + ":" + acc[1]).getBytes(StandardCharsets.UTF_8)))
					&& "BCR".equals(db);
			StubServer.send(ex, ok ? 200 : 401, "application/json", ok ? JSONObject.quote(session(crm)) : "Invalid user name, password or database");
		} else if (!auth.startsWith("Bearer ") || !validSession(crm, auth.substring(7)))
			json(ex, 401, new JSONObject().put("Message", "Authorization has been denied for this request."));
		else if (path.matches("api/(contacts|notes)") && "GET".equals(ex.getRequestMethod()))
			json(ex, 200, new JSONArray());
		else if (path.matches("api/(contacts|notes)"))
			json(ex, 201, hold(crm, path.substring(4), new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8))));
		else
			json(ex, 404, new JSONObject().put("Message", "Not found"));
	}

	/** Act! 365: /act/{link key}/contacts; the key in the link is the account's password. */
	private static void act365(HttpExchange ex) throws Exception {
		String[] p = ex.getRequestURI().getPath().split("/", 4);
		if (p.length < 4 || !p[2].equals(CrmStub.accounts.get("act")[1]))
			json(ex, 401, new JSONObject().put("Message", "Authorization has been denied for this request."));
		else if (!p[3].equals("contacts"))
			json(ex, 404, new JSONObject().put("Message", "Not found"));
		else if ("GET".equals(ex.getRequestMethod()))
			json(ex, 200, new JSONArray());
		else
			json(ex, 201, hold("act", "contacts", new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8))));
	}

	// ---- OnePageCRM, Close.io, Salesflare, SalesforceIQ: an API key on each request ----

	private static void keyed(String crm, HttpExchange ex, String path) throws Exception {
		String[] acc = CrmStub.accounts.get(crm);
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String basic = crm.equals("closeio") ? acc[1] + ":" : acc[0] + ":" + acc[1];
		if (!auth.equals(crm.equals("salesflare") ? "Bearer " + acc[1] : "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)))) {
			json(ex, 401, crm.equals("onepage") ? new JSONObject().put("status", 401).put("message", "Unauthorized").put("error_name", "invalid_auth_data")
					.put("error_message", "Authorization data is invalid").put("errors", new JSONObject())
					: crm.equals("salesforceiq") ? new JSONObject().put("errorMessage", "Unauthorized").put("userMessage", "Invalid API key or secret")
					: new JSONObject().put("statusCode", 401).put("error", "Unauthorized").put("message", "Invalid API key"));
			return;
		}
		String module = path.replaceAll("(\\.json|/)$", "");
		if (!module.matches("contacts|lead|me")) {
			json(ex, 404, new JSONObject().put("message", "Not found"));
		} else if ("GET".equals(ex.getRequestMethod())) {
			// A contact or lead list is always empty in this stub, and me answers a fixed id of 1
			// with the account's first value as e-mail.
			json(ex, 200, module.equals("me") ? new JSONObject().put("id", 1).put("email", acc[0]) : new JSONObject().put("objects", new JSONArray()));
		} else {
			String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
			JSONArray in = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body)), out = new JSONArray();
			for (int i = 0; i < in.length(); i++)
				out.put(hold(crm, module, in.getJSONObject(i)));
			Object answer = crm.equals("salesflare") ? out : crm.equals("onepage")
					? new JSONObject().put("status", 0).put("message", "Created").put("data", new JSONObject().put("contact", out.get(0))) : out.get(0);
			json(ex, crm.equals("onepage") ? 201 : 200, answer);
		}
	}

	/** Apptivo app/dao/document a=uploadDoc (form): a base64 document (encodedDocStr) on a held contact (objectId 2) or lead (4). */
	private static void apptivoDocument(HttpExchange ex) throws Exception {
		Map<String, String> p = StubServer.form(ex);
		String[] acc = CrmStub.accounts.get("apptivo");
		String entity = "2".equals(p.get("objectId")) ? "contacts" : "4".equals(p.get("objectId")) ? "leads" : "";
		if (!acc[0].equals(p.get("accessKey")) || !acc[1].equals(p.get("apiKey")))
			json(ex, 401, new JSONObject().put("responseCode", "401").put("responseMessage", "Invalid API key or access key"));
		else if (!"uploadDoc".equals(p.get("a")) || p.get("encodedDocStr") == null
				|| CrmStub.records("apptivo").stream().noneMatch(r -> r.optString("module").equals(entity) && r.optString("id").equals(p.get("objectRefId"))))
			json(ex, 400, new JSONObject().put("responseMessage", "Invalid document or object"));
		else {
			JSONObject doc = new JSONObject();
			for (String k : new String[]{"docName", "docTitle", "docType", "docSize", "objectId", "objectRefId", "encodedDocStr"})
				doc.put(k, p.get(k));
			json(ex, 200, new JSONObject().put("documentId", Integer.parseInt(hold("apptivo", "documents", doc).getString("id"))));
		}
	}
}
