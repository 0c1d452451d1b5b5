package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import static com.fenvidex.stubs.StubServer.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Google Sheets API v4 (sheets.googleapis.com through the "bcr.hosts" setting):
 * spreadsheets a run creates for a Google account (create), each with its sheets and their rows.
 * The bearer token is the one the sign-in stand-in (GoogleAuthUtil) mints: its e-mail must own the
 * spreadsheet and it must not have expired. GET spreadsheets/{id} (sheets.properties),
 * {id}:batchUpdate (addSheet), {id}/values/{range}:append (rows go to the range's sheet).
 */
public class SheetsStub {
	/** Spreadsheet id -> owner e-mail; a run may hand a spreadsheet to another account. */
	public static final Map<String, String> owners = new ConcurrentHashMap<>();
	/** Spreadsheet id -> sheet title -> rows (JSON arrays of cell values). */
	private static final Map<String, Map<String, List<JSONArray>>> books = new ConcurrentHashMap<>();

	public static void register(StubServer http) {
		http.context("/sheets.googleapis.com/v4/spreadsheets/", SheetsStub::api);
	}

	/** A new spreadsheet of the account with one sheet "Sheet1"; its id. */
	public static String create(String owner) {
		String id = "1" + UUID.randomUUID().toString().replace("-", "");
		owners.put(id, owner);
		books.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put("Sheet1", new CopyOnWriteArrayList<>());
		return id;
	}

	/** The rows of a sheet, null if the spreadsheet has no such sheet. */
	public static List<JSONArray> rows(String id, String sheet) {
		Map<String, List<JSONArray>> b = books.get(id);
		return b == null ? null : b.get(sheet);
	}

	private static void error(HttpExchange ex, int code, String status, String message) throws Exception {
		json(ex, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status)));
	}

	private static void api(HttpExchange ex) throws Exception {
		String email = null;
		try {
			JSONObject t = new JSONObject(new String(Base64.getUrlDecoder().decode(
					String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "")), StandardCharsets.UTF_8));
			if (t.getLong("issued_at") + t.getLong("expires_in") > System.currentTimeMillis() / 1000)
				email = t.getString("email");
		} catch (Exception e) {
			// not a token of the sign-in stand-in
		}
		if (email == null) {
			error(ex, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie or other valid authentication credential.");
			return;
		}
		String rest = ex.getRequestURI().getPath().replaceFirst(".*/v4/spreadsheets/", "");
		String id = rest.replaceFirst("[/:].*", "");
		Map<String, List<JSONArray>> book = books.get(id);
		if (book == null) {
			error(ex, 404, "NOT_FOUND", "Requested entity was not found.");
			return;
		}
		if (!email.equalsIgnoreCase(owners.get(id))) {
			error(ex, 403, "PERMISSION_DENIED", "The caller does not have permission");
			return;
		}
		if ("GET".equals(ex.getRequestMethod()) && rest.equals(id)) {
			JSONArray sheets = new JSONArray();
			for (String title : book.keySet())
				sheets.put(new JSONObject().put("properties", new JSONObject().put("sheetId", Math.abs(title.hashCode())).put("title", title)
						.put("index", sheets.length()).put("sheetType", "GRID")));
			json(ex, 200, new JSONObject().put("sheets", sheets));
			return;
		}
		JSONObject body = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
		if (rest.equals(id + ":batchUpdate")) {
			JSONArray replies = new JSONArray(), requests = body.getJSONArray("requests");
			for (int i = 0; i < requests.length(); i++) {
				JSONObject p = requests.getJSONObject(i).getJSONObject("addSheet").getJSONObject("properties");
				if (book.putIfAbsent(p.getString("title"), new CopyOnWriteArrayList<>()) != null) {
					error(ex, 400, "INVALID_ARGUMENT", "Invalid requests[" + i + "].addSheet: A sheet with the name \"" + p.getString("title") + "\" already exists. Please enter another name.");
					return;
				}
				replies.put(new JSONObject().put("addSheet", new JSONObject().put("properties", p)));
			}
			json(ex, 200, new JSONObject().put("replies", replies));
		} else if (rest.startsWith(id + "/values/") && rest.endsWith(":append")) {
			String range = rest.substring((id + "/values/").length(), rest.length() - ":append".length());
			List<JSONArray> rows = book.get(range.replaceFirst("!.*", ""));
			if (rows == null) {
				error(ex, 400, "INVALID_ARGUMENT", "Unable to parse range: " + range);
				return;
			}
			JSONArray values = body.getJSONArray("values");
			int first = rows.size() + 1;
			for (int i = 0; i < values.length(); i++)
				rows.add(values.getJSONArray(i));
			json(ex, 200, new JSONObject().put("tableRange", range.replaceFirst("!.*", "") + "!A1:U" + (first - 1 > 0 ? first - 1 : 1)));
		} else
			error(ex, 404, "NOT_FOUND", "Requested entity was not found.");
	}
}
