/*
 * Answers sign-in, OData and Web API requests from in-memory maps: token hands out a random bearer
 * token tied to the requested resource, and odata and attributes accept only tokens whose resource
 * ends in /dynamics. Created records go to and are listed from CrmStub.records("dynamics"), and
 * the api/data requests that aren't EntityDefinitions are passed on from attributes to odata.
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

/**
 * Stand-in for Microsoft Dynamics CRM: the sign-in at login.microsoftonline.com (through the
 * "bcr.hosts" setting; OAuth password grant for the account CrmStub.accounts "dynamics", the token
 * valid for the resource named) and the organisation the user types as Stubs.http.base() +
 * "/dynamics": OData 2011 xrmservices/2011/organizationdata.svc/{Lead,Contact,Account,Annotation}Set
 * (POST creates, GET with $filter=Name eq '...' lists), and the Web API's api/data/v8.1/campaigns (the
 * held records of module Campaign). Records go to CrmStub.records("dynamics").
 */
public class DynamicsStub {
	/** Access token -> resource (the organisation URL); a run may clear them (expired tokens). */
	public static final Map<String, String> tokens = new ConcurrentHashMap<>();

	static {
		CrmStub.accounts.put("dynamics", new String[]{"demo", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/login.microsoftonline.com/", DynamicsStub::token);
		http.context("/dynamics/", DynamicsStub::odata);
		http.context("/dynamics/api/data/", DynamicsStub::attributes);
	}

	private static void token(HttpExchange ex) throws Exception {
		Map<String, String> p = StubServer.form(ex);
		String[] acc = CrmStub.accounts.get("dynamics");
		// The client id is not checked here, while the real sign-in rejects a password grant that
		// has no client_id.
		if (!ex.getRequestURI().getPath().endsWith("/oauth2/token") || !"password".equals(p.get("grant_type"))) {
			json(ex, 400, new JSONObject().put("error", "unsupported_grant_type").put("error_description", "AADSTS70003: The app requested an unsupported grant type"));
		} else if (!acc[0].equals(p.get("username")) || !acc[1].equals(p.get("password"))) {
			json(ex, 400, new JSONObject().put("error", "invalid_grant")
					.put("error_description", "AADSTS50126: Error validating credentials due to invalid username or password."));
		} else {
			String t = UUID.randomUUID().toString().replace("-", "");
			// Tokens never expire in this stub and stay valid until removed from tokens, whereas
			// real tokens lapse after the expires_in seconds.
			tokens.put(t, String.valueOf(p.get("resource")));
			json(ex, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", "3599").put("resource", p.get("resource")).put("access_token", t));
		}
	}

	private static JSONObject error(String message) throws Exception {
		return new JSONObject().put("error", new JSONObject().put("code", "").put("message", new JSONObject().put("lang", "en-US").put("value", message)));
	}

	private static void odata(HttpExchange ex) throws Exception {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String resource = tokens.get(auth.replaceFirst("^Bearer ", ""));
		if (resource == null || !resource.endsWith("/dynamics")) {
			StubServer.send(ex, 401, "text/html", "<html><body>HTTP Error 401 - Unauthorized: Access is denied</body></html>");
			return;
		}
		if (ex.getRequestURI().getPath().endsWith("/api/data/v8.1/campaigns")) { // Web API: the campaigns held, as the edit screen lists them
			JSONArray value = new JSONArray();
			for (JSONObject r : CrmStub.records("dynamics"))
				if (r.optString("module").equals("Campaign"))
					value.put(new JSONObject().put("campaignid", r.getString("id")).put("name", r.optString("Name")));
			json(ex, 200, new JSONObject().put("value", value));
			return;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("/organizationdata\\.svc/(\\w+)Set$").matcher(ex.getRequestURI().getPath());
		if (!m.find()) {
			json(ex, 404, error("Resource not found for the segment '" + ex.getRequestURI().getPath() + "'."));
			return;
		}
		String entity = m.group(1), base = resource + "/xrmservices/2011/organizationdata.svc/" + entity + "Set";
		if ("GET".equals(ex.getRequestMethod())) {
			// Only the exact text Name eq '...' matches a record here, while the real OData
			// service evaluates general $filter expressions.
			String filter = String.valueOf(StubServer.params(ex.getRequestURI().getRawQuery()).get("$filter"));
			JSONArray results = new JSONArray();
			for (JSONObject r : CrmStub.records("dynamics"))
				if (r.optString("module").equals(entity) && filter.equals("Name eq '" + r.optString("Name").replace("'", "''") + "'"))
					results.put(new JSONObject().put("Name", r.optString("Name")).put(entity + "Id", r.getString("id")));
			json(ex, 200, new JSONObject().put("d", new JSONObject().put("results", results)));
			return;
		}
		JSONObject rec = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
		if ((entity.equals("Lead") || entity.equals("Contact")) && rec.optString("LastName").isEmpty()) {
			json(ex, 400, error("Attribute 'lastname' cannot be NULL"));
			return;
		}
		String id = UUID.randomUUID().toString();
		CrmStub.records("dynamics").add(new JSONObject(rec.toString()).put("module", entity).put("id", id));
		json(ex, 201, new JSONObject().put("d", new JSONObject(rec.toString()).put(entity + "Id", id)
				.put("__metadata", new JSONObject().put("uri", base + "(guid'" + id + "')").put("type", "Microsoft.Crm.Sdk.Data.Services." + entity))));
	}

	/** Custom attributes a run declares: {entity ("lead" or "contact"), SchemaName, label}. */
	public static final java.util.List<String[]> customAttributes = new java.util.concurrent.CopyOnWriteArrayList<>();
	static final String ATTRIBUTES = "FirstName,LastName,JobTitle,Telephone1,MobilePhone,Fax,EMailAddress1,WebSiteUrl,Address1_Line1,Address1_City,Address1_StateOrProvince,Address1_PostalCode,Address1_Country,Description";

	/** Web API api/data/v8.1/EntityDefinitions(LogicalName='lead|contact')/Attributes: the standard and declared ones; LastName required as create checks. */
	private static void attributes(HttpExchange ex) throws Exception {
		if (!ex.getRequestURI().getPath().contains("/EntityDefinitions(")) { // the rest of the Web API (campaigns)
			odata(ex);
			return;
		}
		String resource = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
		if (resource == null || !resource.endsWith("/dynamics")) {
			StubServer.send(ex, 401, "text/html", "<html><body>HTTP Error 401 - Unauthorized: Access is denied</body></html>");
			return;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("/EntityDefinitions\\(LogicalName='(lead|contact)'\\)/Attributes$").matcher(ex.getRequestURI().getPath());
		if (!m.find()) {
			json(ex, 404, error("Resource not found for the segment '" + ex.getRequestURI().getPath() + "'."));
			return;
		}
		java.util.List<String[]> all = new java.util.ArrayList<>();
		for (String a : (ATTRIBUTES + (m.group(1).equals("lead") ? ",CompanyName" : "")).split(","))
			all.add(new String[]{m.group(1), a, a.replaceAll("\\d|_", " ").trim()});
		all.addAll(customAttributes);
		JSONArray value = new JSONArray();
		for (String[] a : all)
			if (a[0].equals(m.group(1)))
				value.put(new JSONObject().put("SchemaName", a[1]).put("AttributeType", "String").put("IsValidForCreate", true)
						.put("RequiredLevel", new JSONObject().put("Value", a[1].equals("LastName") ? "ApplicationRequired" : "None"))
						.put("DisplayName", new JSONObject().put("UserLocalizedLabel", new JSONObject().put("Label", a[2]))));
		json(ex, 200, new JSONObject().put("value", value));
	}
}
