package com.fenvidex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ABBYY Cloud OCR service (cloud.ocrsdk.com, reached as /cloud.ocrsdk.com/... through
 * the "bcr.hosts" setting): activateNewInstallation, processBusinessCard (the image is recognised by
 * CardRecognizer in the background and the card given as the business-card XML that
 * CardData.setDataFromXML reads), getTaskStatus and the result download. Every call but the download
 * needs HTTP Basic APP_ID(+installation id):PASSWORD, else 401. Each task takes one credit from the
 * account; with none left the task ends as NotEnoughCredits.
 */
public class AbbyyStub {
	public static final String HOST = "/cloud.ocrsdk.com";
	/** The account the service was started with; the settings replacement gives it to the app. */
	public static final String APP_ID = "BCR stub application";
	public static final String PASSWORD = "stub-ocr-password";
	/** Credits left on the account. */
	public static int credits = 100;

	static class Job {
		volatile String status = "Queued";
		volatile String result;
	}

	/** Installation ids issued by activateNewInstallation -> device id; tasks by id. */
	static final Map<String, String> installations = new ConcurrentHashMap<>();
	static final Map<String, Job> tasks = new ConcurrentHashMap<>();
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "abbyy-stub");
		t.setDaemon(true);
		return t;
	});

	public static void register(StubServer http) {
		http.context(HOST + "/", ex -> handle(http, ex));
	}

	private static void handle(StubServer http, HttpExchange ex) throws IOException {
		String call = ex.getRequestURI().getPath().substring(HOST.length() + 1);
		Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
		if (call.equals("result")) { // the download URL needs no authorization
			Job job = tasks.get(String.valueOf(q.get("taskId")));
			if (job == null || job.result == null)
				StubServer.send(ex, 404, "text/plain", "No such result");
			else
				StubServer.send(ex, 200, "text/xml; charset=utf-8", job.result);
			return;
		}
		String user = user(ex);
		boolean activate = call.equals("activateNewInstallation");
		if (user == null || !(activate ? user.equals(APP_ID)
				: user.startsWith(APP_ID) && installations.containsKey(user.substring(APP_ID.length())))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ocrsdk\"");
			error(ex, 401, "Unauthorized");
			return;
		}
		if (activate) {
			String token = UUID.randomUUID().toString().replace("-", "");
			installations.put(token, String.valueOf(q.get("deviceId")));
			StubServer.send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><authToken>" + token + "</authToken></response>");
		} else if (call.equals("processBusinessCard") && ex.getRequestMethod().equals("POST")) {
			byte[] image = StubServer.body(ex);
			if (image.length == 0) {
				error(ex, 400, "No image in the request");
			} else if (!"xml".equals(q.get("exportFormat"))) {
				error(ex, 400, "Unsupported export format: " + q.get("exportFormat"));
			} else {
				String id = UUID.randomUUID().toString();
				Job job = new Job();
				tasks.put(id, job);
				synchronized (AbbyyStub.class) {
					if (credits <= 0)
						job.status = "NotEnoughCredits";
					else
						credits--;
				}
				if (job.status.equals("Queued"))
					worker.submit(() -> recognise(job, image));
				task(http, ex, id, job);
			}
		} else if (call.equals("getTaskStatus")) {
			String id = String.valueOf(q.get("taskId"));
			Job job = tasks.get(id);
			if (job == null)
				error(ex, 400, "Invalid task id");
			else
				task(http, ex, id, job);
		} else {
			error(ex, 404, "Unknown call " + call);
		}
	}

	private static void recognise(Job job, byte[] image) {
		job.status = "InProgress";
		try {
			job.result = xml(CardRecognizer.fields(image));
			job.status = "Completed";
		} catch (Exception e) {
			job.status = "ProcessingFailed";
		}
	}

	/** The application id of the Basic authorization, or null when it or the password is wrong. */
	private static String user(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) return null;
		String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int i = up.indexOf(':');
		return i < 0 || !up.substring(i + 1).equals(PASSWORD) ? null : up.substring(0, i);
	}

	private static void task(StubServer http, HttpExchange ex, String id, Job job) throws IOException {
		String url = job.status.equals("Completed") ? " resultUrl=\"" + esc(http.base() + HOST + "/result?taskId=" + id) + "\"" : "";
		StubServer.send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><task id=\"" + id
				+ "\" status=\"" + job.status + "\"" + url + "/></response>");
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException {
		StubServer.send(ex, code, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><error><message>" + esc(message) + "</message></error>");
	}

	/** Parts that the Name, Job and Address fields carry as fieldComponent children. */
	private static final String[][] PARTS = {
			{"Name", "FirstName", "MiddleName", "LastName", "ExtraName"},
			{"Job", "JobPosition", "JobDepartment"},
			{"Address", "StreetAddress", "City", "Region", "ZipCode", "Country"}};

	/** The card as business-card XML: one field element per value, with its parts as fieldComponents. */
	static String xml(Map<String, List<String>> fields) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<document>\n<businessCard>\n");
		for (Map.Entry<String, List<String>> e : fields.entrySet()) {
			String type = e.getKey();
			if (partOf(type) != null && fields.containsKey(partOf(type))) continue;
			List<String> values = type.equals("Text") ? List.of(String.join("\n", e.getValue())) : e.getValue();
			for (int i = 0; i < values.size(); i++) {
				sb.append("<field type=\"").append(esc(type)).append("\"><value>").append(esc(values.get(i))).append("</value>");
				StringBuilder parts = new StringBuilder();
				for (String[] p : PARTS)
					for (int j = 1; j < p.length && p[0].equals(type) && i == 0; j++)
						if (fields.containsKey(p[j]))
							parts.append("<fieldComponent type=\"").append(p[j]).append("\"><value>")
									.append(esc(String.join(", ", fields.get(p[j])))).append("</value></fieldComponent>");
				if (parts.length() > 0)
					sb.append("<fieldComponents>").append(parts).append("</fieldComponents>");
				sb.append("</field>\n");
			}
		}
		return sb.append("</businessCard>\n</document>\n").toString();
	}

	private static String partOf(String type) {
		for (String[] p : PARTS)
			for (int j = 1; j < p.length; j++)
				if (p[j].equals(type)) return p[0];
		return null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
