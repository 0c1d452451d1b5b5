/*
 * Keeps sessions, tokens, codes and records in memory; a session or token stays valid until it is
 * removed from its map, where Salesforce ends it after a timeout.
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Salesforce (reached through the "bcr.hosts" setting): the SOAP partner login at
 * login.salesforce.com (password + security token, account CrmStub.accounts "salesforce" =
 * {user, password, security token}) naming the instance INSTANCE, and the instance's REST API
 * services/data/v55.0: sobjects/{object}/ (create; POST ?_HttpMethod=PATCH to .../{id}/ updates),
 * search/ (SOSL FIND {name} ... RETURNING object) and query/ (SOQL ... FROM object). It keeps what is
 * posted in CrmStub.records("salesforce"), "module" being the object name as posted.
 * OAuth (services/oauth2/ at login.salesforce.com, the sandbox's test.salesforce.com and the
 * instance): authorize (the user signed in and allowed: redirect with a code), token (code or
 * refresh token -> access token valid as a session), revoke.
 */
public class SalesforceStub {
	public static final String INSTANCE = "demo.my.salesforce.com";
	/** Session ids and OAuth access tokens -> user; a run may remove them (expired sessions). */
	public static final Map<String, String> sessions = new ConcurrentHashMap<>();
	private static final AtomicInteger ids = new AtomicInteger(1000);

	static {
		CrmStub.accounts.put("salesforce", new String[]{"demo", "secret", "tok"});
	}

	public static void register(StubServer http) {
		http.context("/login.salesforce.com/services/Soap/", SalesforceStub::login);
		http.context("/" + INSTANCE + "/services/data/v55.0/", SalesforceStub::rest);
		for (String host : new String[]{"login.salesforce.com", "test.salesforce.com", INSTANCE})
			http.context("/" + host + "/services/oauth2/", SalesforceStub::oauth);
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<(\\w+:)?" + name + ">([^<]*)<").matcher(xml);
		return m.find() ? m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&") : "";
	}

	private static void login(HttpExchange ex) throws Exception {
		String xml = new String(StubServer.body(ex), StandardCharsets.UTF_8);
		String[] acc = CrmStub.accounts.get("salesforce");
		String env = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";
		if (!acc[0].equals(tag(xml, "username")) || !(acc[1] + acc[2]).equals(tag(xml, "password"))) {
			StubServer.send(ex, 500, "text/xml; charset=utf-8", env + "<soapenv:Fault><faultcode>INVALID_LOGIN</faultcode><faultstring>INVALID_LOGIN: "
					+ "Invalid username, password, security token; or user locked out.</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
			return;
		}
		String session = "00D" + UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, acc[0]);
		StubServer.send(ex, 200, "text/xml; charset=utf-8", env + "<loginResponse xmlns=\"urn:partner.soap.sforce.com\"><result>"
				+ "<serverUrl>https://" + INSTANCE + "/services/Soap/u/55.0/00D000000000001</serverUrl><sessionId>" + session
				+ "</sessionId><userId>005000000000001AAA</userId></result></loginResponse></soapenv:Body></soapenv:Envelope>");
	}

	private static JSONArray error(String code, String message) throws Exception {
		return new JSONArray().put(new JSONObject().put("errorCode", code).put("message", message));
	}

	private static void rest(HttpExchange ex) throws Exception {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		if (!auth.startsWith("Bearer ") || !sessions.containsKey(auth.substring(7))) {
			json(ex, 401, error("INVALID_SESSION_ID", "Session expired or invalid"));
			return;
		}
		String[] path = ex.getRequestURI().getPath().replaceFirst(".*/services/data/v55.0/", "").split("/");
		Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
		if (path[0].equals("search") || path[0].equals("query")) {
			String text = String.valueOf(q.get("q"));
			// For SOQL only the FROM object counts: the empty second group makes the name test
			// match every record, so WHERE is ignored, and only Id and Name come back whatever is
			// selected.
			Matcher m = Pattern.compile(path[0].equals("search") ? "FIND \\{(.*)\\} IN .* RETURNING (\\w+)" : "FROM (\\w+)()").matcher(text);
			if (!m.find()) {
				json(ex, 400, error("MALFORMED_QUERY", "unexpected token: " + text));
				return;
			}
			String object = path[0].equals("search") ? m.group(2) : m.group(1), name = m.group(path[0].equals("search") ? 1 : 2).replaceAll("\\\\(.)", "$1").toLowerCase();
			JSONArray found = new JSONArray();
			// SOSL here is a case-insensitive substring test on Name alone, where Salesforce
			// matches search terms as words across the searched fields.
			for (JSONObject r : CrmStub.records("salesforce"))
				if (r.optString("module").equalsIgnoreCase(object) && r.optString("Name", r.optString("name")).toLowerCase().contains(name))
					found.put(new JSONObject().put("attributes", new JSONObject().put("type", object)).put("Id", r.getString("id"))
							.put("Name", r.optString("Name", r.optString("name"))));
			json(ex, 200, path[0].equals("search") ? new JSONObject().put("searchRecords", found)
					: new JSONObject().put("totalSize", found.length()).put("done", true).put("records", found));
			return;
		}
		if (path.length == 3 && path[2].equals("describe")) {
			describe(ex, path[1].toLowerCase());
			return;
		}
		if (!path[0].equals("sobjects") || path.length < 2 || !"POST".equals(ex.getRequestMethod())) {
			json(ex, 404, error("NOT_FOUND", "The requested resource does not exist"));
			return;
		}
		JSONObject fields = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
		if (path.length > 2 && "PATCH".equals(q.get("_HttpMethod"))) {
			for (JSONObject r : CrmStub.records("salesforce"))
				if (r.getString("id").equals(path[2])) {
					for (java.util.Iterator<String> it = fields.keys(); it.hasNext(); ) {
						String k = it.next();
						r.put(k, fields.get(k));
					}
					json(ex, 204, null);
					return;
				}
			json(ex, 404, error("NOT_FOUND", "Provided external ID field does not exist or is not accessible: " + path[2]));
			return;
		}
		String object = path[1].toLowerCase();
		if ((object.equals("lead") || object.equals("contact")) && fields.optString("LastName").isEmpty()
				|| object.equals("lead") && fields.optString("Company").isEmpty()) {
			// Names only one missing field, LastName before Company, where Salesforce lists every
			// missing required field.
			json(ex, 400, error("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + (fields.optString("LastName").isEmpty() ? "LastName" : "Company") + "]"));
			return;
		}
		// Any object other than lead, contact and account gets the Task prefix 00T, where each
		// Salesforce object has its own prefix.
		String id = String.format("%s%012dAAA", object.equals("lead") ? "00Q" : object.equals("contact") ? "003" : object.equals("account") ? "001" : "00T", ids.incrementAndGet());
		CrmStub.records("salesforce").add(new JSONObject(fields.toString()).put("module", path[1]).put("id", id));
		json(ex, 201, new JSONObject().put("id", id).put("success", true).put("errors", new JSONArray()));
	}

	/** Custom fields a run declares: {object ("lead" or "contact"), API name, label}. */
	public static final java.util.List<String[]> customFields = new java.util.concurrent.CopyOnWriteArrayList<>();
	static final String LEAD_FIELDS = "FirstName,LastName,Company,Title,Phone,MobilePhone,Fax,Email,Website,Street,City,State,PostalCode,Country,Description,LeadSource,Status";
	static final String CONTACT_FIELDS = "FirstName,LastName,Title,Department,Phone,MobilePhone,Fax,Email,MailingStreet,MailingCity,MailingState,MailingPostalCode,MailingCountry,Description,LeadSource,AccountId";

	/** sobjects/{lead|contact}/describe: the standard fields and the declared ones; required as create checks them. */
	private static void describe(HttpExchange ex, String object) throws Exception {
		// Only lead and contact can be described, with every field a string of length 255, where
		// Salesforce describes each object with its fields' real types.
		if (!object.equals("lead") && !object.equals("contact")) {
			json(ex, 404, error("NOT_FOUND", "The requested resource does not exist"));
			return;
		}
		java.util.List<String[]> all = new java.util.ArrayList<>();
		for (String f : (object.equals("lead") ? LEAD_FIELDS : CONTACT_FIELDS).split(","))
			all.add(new String[]{object, f, f.replaceAll("([a-z])([A-Z])", "$1 $2")});
		all.addAll(customFields);
		JSONArray fields = new JSONArray();
		for (String[] f : all)
			if (f[0].equals(object)) {
				boolean required = f[1].equals("LastName") || object.equals("lead") && f[1].equals("Company");
				fields.put(new JSONObject().put("name", f[1]).put("label", f[2]).put("type", "string").put("createable", true)
						.put("nillable", !required).put("defaultedOnCreate", false).put("length", 255));
			}
		json(ex, 200, new JSONObject().put("name", object).put("fields", fields));
	}

	/** OAuth refresh tokens -> user. */
	public static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private static final Map<String, String> codes = new ConcurrentHashMap<>();

	private static void oauth(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod()))
			p.putAll(StubServer.form(ex));
		String grant = String.valueOf(p.get("grant_type"));
		if (path.endsWith("/authorize")) {
			String code = "aPrx" + UUID.randomUUID().toString().replace("-", "");
			codes.put(code, CrmStub.accounts.get("salesforce")[0]);
			// Redirects at once without a sign-in page, checks no client_id, and returns no state
			// parameter, which an OAuth 2 server sends back with the code.
			ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + code);
			StubServer.send(ex, 302, "text/plain", "");
		} else if (path.endsWith("/revoke")) {
			String t = String.valueOf(p.get("token"));
			if (refreshTokens.remove(t) != null | sessions.remove(t) != null)
				StubServer.send(ex, 200, "text/plain", "");
			else
				json(ex, 400, new JSONObject().put("error", "unsupported_token_type").put("error_description", "this token type is not supported"));
		} else if (path.endsWith("/token")) {
			String user = grant.equals("authorization_code") ? codes.remove(String.valueOf(p.get("code")))
					: grant.equals("refresh_token") ? refreshTokens.get(String.valueOf(p.get("refresh_token"))) : null;
			if (user == null) {
				json(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "expired access/refresh token"));
				return;
			}
			String access = "00D000000000001!" + UUID.randomUUID().toString().replace("-", "");
			sessions.put(access, user);
			JSONObject answer = new JSONObject().put("access_token", access).put("instance_url", "https://" + INSTANCE)
					.put("id", "https://login.salesforce.com/id/00D000000000001/005000000000001AAA").put("token_type", "Bearer")
					.put("issued_at", "" + System.currentTimeMillis());
			if (grant.equals("authorization_code")) {
				String refresh = "5Aep" + UUID.randomUUID().toString().replace("-", "");
				refreshTokens.put(refresh, user);
				answer.put("refresh_token", refresh);
			}
			json(ex, 200, answer);
		} else
			StubServer.send(ex, 404, "text/plain", "Not Found");
	}
}
