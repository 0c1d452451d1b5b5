package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import static com.fenvidex.stubs.StubServer.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a bpm'online site at the address the user types: Stubs.http.base() + "/bpm".
 * ServiceModel/AuthService.svc/Login ({UserName, UserPassword}) answers Code 0 with the cookies
 * .ASPXAUTH (the session) and BPMCSRF, or Code 1 for a wrong account; the OData service
 * 0/ServiceModel/EntityDataService.svc/{Name}Collection (cookie .ASPXAUTH and header BPMCSRF of a
 * session of the account as it is now, else 401) stores a POSTed record (201, d.Id) and answers a
 * GET with $filter=substringof('text', Name) from the records it holds (d.results). Records are
 * CrmStub.records("bpm"), module = the collection. A PUT of a file's bytes to
 * {File collection}(guid'Id')/Data (cookie .ASPXAUTH of a session) stores them as Data (base64) of that file record (204).
 */
public class BpmStub {
	/** .ASPXAUTH -> "BPMCSRF user password" of the login. */
	private static final Map<String, String> sessions = new ConcurrentHashMap<>();

	static {
		CrmStub.accounts.put("bpm", new String[]{"demo", "secret"});
	}

	public static void register(StubServer http) {
		http.context("/bpm/", BpmStub::handle);
	}

	private static String cookie(HttpExchange ex, String name) {
		Matcher m = Pattern.compile("(?:^|;\\s*)" + Pattern.quote(name) + "=([^;]*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
		return m.find() ? m.group(1) : "";
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceFirst("^/bpm/", "");
		String account = String.join(" ", CrmStub.accounts.get("bpm"));
		if (path.equals("ServiceModel/AuthService.svc/Login") && "POST".equals(ex.getRequestMethod())) {
			JSONObject in = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
			if (!account.equals(in.optString("UserName") + " " + in.optString("UserPassword"))) {
				json(ex, 200, new JSONObject().put("Code", 1).put("Message", "Invalid username or password specified."));
				return;
			}
			String auth = UUID.randomUUID().toString().replace("-", ""), csrf = UUID.randomUUID().toString();
			sessions.put(auth, csrf + " " + account);
			ex.getResponseHeaders().add("Set-Cookie", ".ASPXAUTH=" + auth + "; path=/; HttpOnly");
			ex.getResponseHeaders().add("Set-Cookie", "BPMCSRF=" + csrf + "; path=/");
			json(ex, 200, new JSONObject().put("Code", 0).put("Message", ""));
			return;
		}
		Matcher file = Pattern.compile("0/ServiceModel/EntityDataService.svc/(\\w+Collection)\\(guid'([^']*)'\\)/Data").matcher(path);
		if (file.matches() && "PUT".equals(ex.getRequestMethod())) {
			String session = sessions.get(cookie(ex, ".ASPXAUTH"));
			if (session == null || !session.endsWith(" " + account)) {
				json(ex, 401, new JSONObject().put("error", new JSONObject().put("message", new JSONObject().put("value", "Unauthorized"))));
				return;
			}
			// the file's bytes come raw, ended by the closing line of the multipart body
			byte[] in = StubServer.body(ex);
			String end = "\r\n--" + String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).replaceFirst(".*boundary=", "") + "--\r\n";
			String data = new String(in, StandardCharsets.ISO_8859_1);
			byte[] bytes = (data.endsWith(end) ? data.substring(0, data.length() - end.length()) : data).getBytes(StandardCharsets.ISO_8859_1);
			for (JSONObject r : CrmStub.records("bpm"))
				if (r.getString("module").equals(file.group(1)) && r.optString("Id").equals(file.group(2))) {
					r.put("Data", java.util.Base64.getEncoder().encodeToString(bytes));
					StubServer.send(ex, 204, "text/plain", "");
					return;
				}
			StubServer.send(ex, 404, "text/plain", "Not Found");
			return;
		}
		Matcher m = Pattern.compile("0/ServiceModel/EntityDataService.svc/(\\w+Collection)/?").matcher(path);
		if (!m.matches()) {
			StubServer.send(ex, 404, "text/plain", "Not Found");
			return;
		}
		if (!(ex.getRequestHeaders().getFirst("BPMCSRF") + " " + account).equals(sessions.get(cookie(ex, ".ASPXAUTH")))) {
			json(ex, 401, new JSONObject().put("error", new JSONObject().put("message", new JSONObject().put("value", "Unauthorized"))));
			return;
		}
		String collection = m.group(1);
		if ("GET".equals(ex.getRequestMethod())) {
			String filter = StubServer.params(ex.getRequestURI().getRawQuery()).getOrDefault("$filter", "");
			Matcher f = Pattern.compile("substringof\\('((?:[^']|'')*)', Name\\)").matcher(filter);
			String part = f.find() ? f.group(1).replace("''", "'") : null;
			JSONArray results = new JSONArray();
			for (JSONObject r : CrmStub.records("bpm"))
				if (r.getString("module").equals(collection) && (part == null || r.optString("Name").contains(part)))
					results.put(r);
			json(ex, 200, new JSONObject().put("d", new JSONObject().put("results", results)));
		} else if ("POST".equals(ex.getRequestMethod())) {
			JSONObject r = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8))
					.put("module", collection).put("Id", UUID.randomUUID().toString());
			CrmStub.records("bpm").add(r);
			json(ex, 201, new JSONObject().put("d", r));
		} else
			json(ex, 405, new JSONObject().put("error", new JSONObject().put("message", new JSONObject().put("value", "Method not allowed"))));
	}
}
