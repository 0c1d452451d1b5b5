/*
 * Answers Bitrix24 inbound-webhook REST calls from in-memory records. rest checks the user id and
 * secret in the path and merges query and form parameters. It then serves CRM add, update and
 * list, status lists and the profile itself, and passes every disk. method to disk, which keeps
 * folders and files among the same records.
 */
package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import static com.fenvidex.stubs.StubServer.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a Bitrix24 portal the user names by its inbound webhook, typed as
 * Stubs.http.base() + "/bitrix/rest/{user id}/{secret}/" (account CrmStub.accounts "bitrix" =
 * {user id, secret}). REST methods: profile, crm.{lead,contact,company}.add (form fields
 * fields[NAME], fields[PHONE][0][VALUE], ...), crm.{lead,contact}.update, crm.company.list
 * (filter[%TITLE]), crm.status.list (filter[ENTITY_ID]; records of module status). Records go to CrmStub.records("bitrix"), "module" being lead, contact or company.
 * The user's drive: disk.storage.getlist (the user's storage, root folder 1), disk.folder.getchildren
 * (id, filter[NAME]), disk.folder.addsubfolder (id, data[NAME]) and disk.folder.uploadfile (form
 * fields id, data[NAME], fileContent[1] the file in base64); folders and files are held as modules
 * folder and file, with their ID, NAME, PARENT_ID (and a file's DATA and DETAIL_URL).
 */
public class BitrixStub {
	private static final AtomicInteger ids = new AtomicInteger(10);

	static {
		CrmStub.accounts.put("bitrix", new String[]{"1", "k3y9wq2z7x"});
	}

	public static void register(StubServer http) {
		http.context("/bitrix/rest/", BitrixStub::rest);
	}

	private static JSONObject error(String code, String description) throws Exception {
		return new JSONObject().put("error", code).put("error_description", description);
	}

	/** fields[A]=v, fields[B][0][C]=v as {A: v, B: [{C: v}]}. */
	private static JSONObject fields(Map<String, String> p) throws Exception {
		JSONObject out = new JSONObject();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().startsWith("fields[")) continue;
			String[] path = e.getKey().substring(7, e.getKey().length() - 1).split("\\]\\[");
			if (path.length == 1) {
				out.put(path[0], e.getValue());
				continue;
			}
			JSONArray list = out.optJSONArray(path[0]);
			if (list == null) out.put(path[0], list = new JSONArray());
			int i = Integer.parseInt(path[1]);
			JSONObject item = list.optJSONObject(i);
			if (item == null) list.put(i, item = new JSONObject());
			item.put(path[2], e.getValue());
		}
		return out;
	}

	private static void disk(HttpExchange ex, String method, Map<String, String> p, String user) throws Exception {
		if (method.equals("disk.storage.getlist")) {
			// Only the user's own storage is listed, whereas a Bitrix24 portal can also have
			// common and group storages.
			json(ex, 200, new JSONObject().put("result", new JSONArray().put(new JSONObject().put("ID", "1").put("ENTITY_TYPE", "user")
					.put("ENTITY_ID", user).put("ROOT_OBJECT_ID", "1"))).put("total", 1));
			return;
		}
		String parent = String.valueOf(p.get("id"));
		boolean found = parent.equals("1");
		for (JSONObject r : CrmStub.records("bitrix"))
			found |= r.optString("module").equals("folder") && r.optString("ID").equals(parent);
		if (!found) {
			json(ex, 400, error("ERROR_NOT_FOUND", "Could not find entity with id '" + parent + "'"));
		} else if (method.equals("disk.folder.getchildren")) {
			// Only subfolders are answered here, whereas Bitrix24's disk.folder.getchildren also
			// lists the files in a folder.
			JSONArray list = new JSONArray();
			for (JSONObject r : CrmStub.records("bitrix"))
				if (r.optString("module").equals("folder") && r.optString("PARENT_ID").equals(parent) && r.optString("NAME").equals(p.getOrDefault("filter[NAME]", r.optString("NAME"))))
					list.put(new JSONObject().put("ID", r.getString("ID")).put("NAME", r.getString("NAME")).put("TYPE", "folder"));
			json(ex, 200, new JSONObject().put("result", list).put("total", list.length()));
		} else if (!p.containsKey("data[NAME]") || method.equals("disk.folder.uploadfile") && !p.containsKey("fileContent[1]")) {
			json(ex, 400, error("ERROR_ARGUMENT", "Invalid value of parameter { data }"));
		} else if (method.equals("disk.folder.addsubfolder") || method.equals("disk.folder.uploadfile")) {
			boolean file = method.endsWith("uploadfile");
			JSONObject r = new JSONObject().put("module", file ? "file" : "folder").put("ID", "" + ids.incrementAndGet()).put("NAME", p.get("data[NAME]")).put("PARENT_ID", parent);
			if (file)
				r.put("DATA", p.get("fileContent[1]")).put("DETAIL_URL", "http://" + ex.getRequestHeaders().getFirst("Host") + "/bitrix/docs/file/" + r.getString("ID") + "/" + r.getString("NAME"));
			CrmStub.records("bitrix").add(r);
			json(ex, 200, new JSONObject().put("result", new JSONObject(r.toString()).put("TYPE", r.getString("module"))));
		} else
			json(ex, 404, error("ERROR_METHOD_NOT_FOUND", "Method not found!"));
	}

	private static void rest(HttpExchange ex) throws Exception {
		String[] path = ex.getRequestURI().getPath().replaceFirst(".*/bitrix/rest/", "").split("/");
		String[] acc = CrmStub.accounts.get("bitrix");
		if (path.length < 3 || !acc[0].equals(path[0]) || !acc[1].equals(path[1])) {
			json(ex, 401, error("INVALID_CREDENTIALS", "Invalid request credentials"));
			return;
		}
		Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod()))
			p.putAll(StubServer.form(ex));
		String method = path[2].replaceFirst("\\.json$", "");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("crm\\.(lead|contact|company)\\.(add|update|list)").matcher(method);
		if (method.equals("crm.status.list")) { // the portal's status lists (e.g. SOURCE, the lead sources the edit screen offers)
			JSONArray list = new JSONArray();
			for (JSONObject r : CrmStub.records("bitrix"))
				if (r.optString("module").equals("status") && r.optString("ENTITY_ID").equals(p.get("filter[ENTITY_ID]")))
					list.put(new JSONObject().put("ENTITY_ID", r.optString("ENTITY_ID")).put("STATUS_ID", r.optString("STATUS_ID")).put("NAME", r.optString("NAME")));
			json(ex, 200, new JSONObject().put("result", list).put("total", list.length()));
		} else if (method.startsWith("disk.")) {
			disk(ex, method, p, acc[0]);
		} else if (method.equals("profile")) {
			json(ex, 200, new JSONObject().put("result", new JSONObject().put("ID", acc[0]).put("ADMIN", true).put("NAME", "Demo")));
		} else if (!m.matches()) {
			json(ex, 404, error("ERROR_METHOD_NOT_FOUND", "Method not found!"));
		} else if (m.group(2).equals("add")) {
			JSONObject f = fields(p);
			if (f.optString("TITLE").isEmpty() && !m.group(1).equals("contact")) {
				json(ex, 400, error("", "Required fields are missing: TITLE"));
				return;
			}
			int id = ids.incrementAndGet();
			CrmStub.records("bitrix").add(new JSONObject(f.toString()).put("module", m.group(1)).put("id", "" + id));
			json(ex, 200, new JSONObject().put("result", id));
		} else if (m.group(2).equals("update")) {
			for (JSONObject r : CrmStub.records("bitrix"))
				if (r.optString("module").equals(m.group(1)) && r.getString("id").equals(p.get("id"))) {
					JSONObject f = fields(p);
					for (java.util.Iterator<String> it = f.keys(); it.hasNext(); ) {
						String k = it.next();
						r.put(k, f.get(k));
					}
					json(ex, 200, new JSONObject().put("result", true));
					return;
				}
			json(ex, 400, error("", "Not found"));
		} else {
			// Each listed record carries only ID and TITLE, and the select, order and start
			// parameters that Bitrix24 list methods take are ignored.
			String title = String.valueOf(p.getOrDefault("filter[%TITLE]", p.getOrDefault("filter[%25TITLE]", ""))).toLowerCase();
			JSONArray list = new JSONArray();
			for (JSONObject r : CrmStub.records("bitrix"))
				if (r.optString("module").equals(m.group(1)) && r.optString("TITLE").toLowerCase().contains(title))
					list.put(new JSONObject().put("ID", r.getString("id")).put("TITLE", r.optString("TITLE")));
			json(ex, 200, new JSONObject().put("result", list).put("total", list.length()));
		}
	}
}
