/*
 * Serves HubSpot-style contact, property, owner, file and note endpoints on shared records in
 * CrmStub.records("hubspot"). Each request passes if it carries either a Bearer token that
 * HubspotOauthStub has issued or the account's hapikey query parameter. POST bodies are read once
 * and parsed as JSON unless they are multipart. Contacts, files and engagements draw their ids
 * from one counter, and an engagement is refused unless its contact ids and file ids are already
 * stored.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import static com.fenvidex.stubs.StubServer.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for HubSpot's API (fixed host api.hubapi.com, through the "bcr.hosts" setting; its OAuth
 * is HubspotOauthStub): a Bearer access token HubspotOauthStub issued, or hapikey = the API key
 * CrmStub.accounts "hubspot"[1]. owners/v2/owners (?email=), properties/v1/contacts/properties (the
 * standard properties PROPERTIES and those a run declares in customProperties), contacts/v1/contact
 * (create; only known properties, hubspot_owner_id an owner's id), contacts/v1/contact/vid/{vid}/profile
 * (update), filemanager/api/v3/files/upload (multipart) and engagements/v1/engagements (a note on
 * stored contacts with stored files). Kept in CrmStub.records("hubspot") with module "contact",
 * "file" or "engagement".
 */
public class HubspotStub {
	public static final int OWNER_ID = 7001;
	static final String PROPERTIES = "firstname,lastname,phone,mobilephone,fax,jobtitle,company,website,email,address,city,state,zip,country,twitterhandle,message,hubspot_owner_id";
	/** Custom contact properties a run declares: {name, label}. */
	public static final List<String[]> customProperties = new CopyOnWriteArrayList<>();
	private static final AtomicInteger ids = new AtomicInteger(3100);

	static {
		CrmStub.accounts.put("hubspot", new String[]{"", "secret"});
	}

	public static void register(StubServer http) {
		for (String p : new String[]{"owners/", "properties/", "contacts/", "filemanager/", "engagements/"})
			http.context("/api.hubapi.com/" + p, HubspotStub::handle);
	}

	private static JSONObject error(String message) throws Exception {
		return new JSONObject().put("status", "error").put("message", message);
	}

	private static JSONObject find(String module, String idKey, Object id) {
		for (JSONObject r : CrmStub.records("hubspot"))
			if (module.equals(r.optString("module")) && String.valueOf(id).equals(r.optString(idKey)))
				return r;
		return null;
	}

	/** Puts {property, value} items into the record; the first unknown property or owner, null if none. */
	private static String apply(JSONObject r, JSONArray props) throws Exception {
		for (int i = 0; props != null && i < props.length(); i++) {
			String name = props.getJSONObject(i).optString("property"), value = props.getJSONObject(i).optString("value");
			boolean custom = customProperties.stream().anyMatch(c -> c[0].equals(name));
			if (!custom && !("," + PROPERTIES + ",").contains("," + name + ","))
				return "Property \"" + name + "\" does not exist";
			// Only the single owner id OWNER_ID passes here, while HubSpot accepts the id of any
			// owner in the portal.
			if (name.equals("hubspot_owner_id") && !value.equals("" + OWNER_ID))
				return value + " is not a valid owner id";
			r.put(name, value);
		}
		return null;
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/api.hubapi.com/", "");
		Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
		String bearer = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
		if (!HubspotOauthStub.accessTokens.containsKey(bearer) && !CrmStub.accounts.get("hubspot")[1].equals(q.get("hapikey"))) {
			json(ex, 401, error("Authentication credentials not found.").put("category", "INVALID_AUTHENTICATION"));
			return;
		}
		boolean post = "POST".equals(ex.getRequestMethod());
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = post ? StubServer.body(ex) : new byte[0];
		JSONObject in = post && !type.startsWith("multipart/") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
		if (path.equals("owners/v2/owners")) {
			JSONArray owners = new JSONArray();
			// There is only one fixed owner, so any email filter other than its address gives an
			// empty list.
			if (q.get("email") == null || HubspotOauthStub.USER.equalsIgnoreCase(q.get("email")))
				owners.put(new JSONObject().put("ownerId", OWNER_ID).put("email", HubspotOauthStub.USER).put("type", "PERSON"));
			json(ex, 200, owners);
		} else if (path.equals("properties/v1/contacts/properties")) {
			JSONArray list = new JSONArray();
			for (String p : PROPERTIES.split(","))
				list.put(new JSONObject().put("name", p).put("label", p).put("type", "string").put("readOnlyValue", false));
			for (String[] c : customProperties)
				list.put(new JSONObject().put("name", c[0]).put("label", c[1]).put("type", "string").put("readOnlyValue", false));
			json(ex, 200, list);
		} else if (post && path.equals("contacts/v1/contact")) {
			JSONObject r = new JSONObject().put("module", "contact").put("vid", ids.incrementAndGet());
			String bad = apply(r, in.optJSONArray("properties"));
			if (bad != null) {
				json(ex, 400, error("Property values were not valid").put("validationResults",
						new JSONArray().put(new JSONObject().put("isValid", false).put("message", bad))));
				return;
			}
			CrmStub.records("hubspot").add(r);
			json(ex, 200, r);
		} else if (post && path.matches("contacts/v1/contact/vid/\\d+/profile")) {
			JSONObject r = find("contact", "vid", path.split("/")[4]);
			String bad = r == null ? "contact does not exist" : apply(r, in.optJSONArray("properties"));
			json(ex, bad == null ? 204 : r == null ? 404 : 400, bad == null ? null : error(bad));
		} else if (post && path.equals("filemanager/api/v3/files/upload")) {
			JSONObject f = new JSONObject().put("module", "file").put("id", ids.incrementAndGet());
			String b = type.replaceFirst(".*boundary=", "");
			// The body is decoded as ISO-8859-1 so that each byte maps to one char; the size
			// recorded for a file part is then its byte count.
			for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(b))) {
				int at = part.indexOf("\r\n\r\n");
				Matcher m = Pattern.compile("name=\"(\\w+)\"(; filename=\"([^\"]*)\")?").matcher(part);
				if (at < 0 || !m.find())
					continue;
				String content = part.substring(at + 4).replaceFirst("\r\n$", "");
				if (m.group(3) != null)
					f.put("file", m.group(3)).put("size", content.length());
				else
					f.put(m.group(1), content);
			}
			if (!f.has("file")) {
				json(ex, 400, error("no file part"));
				return;
			}
			// The URL uses a fixed hub id and is built from the folderPath form field, so a
			// missing folderPath gives an empty segment.
			f.put("friendly_url", "https://cdn2.hubspot.net/hubfs/62515/" + f.optString("folderPath") + "/" + f.getString("file"));
			CrmStub.records("hubspot").add(f);
			json(ex, 200, new JSONObject().put("objects", new JSONArray().put(f)));
		} else if (post && path.equals("engagements/v1/engagements")) {
			JSONArray contacts = in.getJSONObject("associations").getJSONArray("contactIds"), files = in.optJSONArray("attachments");
			for (int i = 0; i < contacts.length(); i++)
				if (find("contact", "vid", contacts.get(i)) == null) {
					json(ex, 400, error("contact " + contacts.get(i) + " does not exist"));
					return;
				}
			for (int i = 0; files != null && i < files.length(); i++)
				if (find("file", "id", files.getJSONObject(i).get("id")) == null) {
					json(ex, 400, error("file " + files.getJSONObject(i).get("id") + " does not exist"));
					return;
				}
			JSONObject e = new JSONObject(in.toString()).put("module", "engagement").put("id", ids.incrementAndGet());
			e.getJSONObject("engagement").put("id", e.getInt("id"));
			CrmStub.records("hubspot").add(e);
			json(ex, 200, e);
		} else
			json(ex, 404, error("Unknown path " + path));
	}
}
