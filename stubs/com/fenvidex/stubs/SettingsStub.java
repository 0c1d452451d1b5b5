package com.fenvidex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the app's remote settings host (GoogleHelper.loadSets:
 * https://sets.example/files/bcr/sets/NAME, reached as /sets.example/files/bcr/sets/NAME through
 * Hosts.url). Serves the files in stubs/settings/, filled at request time with what this machine
 * runs: ocr_server.hosts names the OCR socket server (Stubs.ocr), common_set's ocr{name,id} carries
 * the credentials AbbyyStub checks (RecognitionService takes name as the application id and drops
 * the first 3 characters of id to get the password), and the enrichment key and the special offer's date.
 */
public class SettingsStub {
	public static final String PATH = "/sets.example/files/bcr/sets/";
	public static final File DIR = new File("stubs/settings");
	/** The daaata.io key (settings enrichment[].key_v3) the enrichment replacement checks. */
	public static final String ENRICHMENT_KEY = "local-enrichment-key";

	public static void register(StubServer http) {
		http.context(PATH, ex -> {
			String name = ex.getRequestURI().getPath().substring(PATH.length());
			File f = new File(DIR, name);
			if (name.isEmpty() || name.contains("/") || !f.isFile()) {
				StubServer.send(ex, 404, "text/plain", "Not found: " + name);
				return;
			}
			JSONObject jo = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			if (name.equals("common_set")) {
				jo.put("name", AbbyyStub.APP_ID); // the partner set's name, read back by loadSets
				jo.put("ocr", new JSONObject().put("name", AbbyyStub.APP_ID).put("id", "xxx" + AbbyyStub.PASSWORD));
				// the special offer runs for the next 30 days
				jo.getJSONObject("spec_offer").put("dt", new SimpleDateFormat("yyMMdd")
						.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)));
			} else {
				JSONArray hosts = new JSONArray();
				if (Stubs.ocr != null)
					hosts.put(new JSONObject().put("ip", "127.0.0.1").put("port", Stubs.ocr.port()));
				jo.getJSONObject("ocr_server").put("hosts", hosts);
				jo.getJSONArray("enrichment").getJSONObject(0).put("key_v3", ENRICHMENT_KEY);
			}
			StubServer.send(ex, 200, "application/json", jo.toString());
		});
		// the banner images the settings' banner section names (stubs/banners/FILE)
		http.context("/sets.example/files/bcr/banners/", ex -> {
			File f = new File("stubs/banners", new File(ex.getRequestURI().getPath()).getName());
			if (f.isFile())
				StubServer.send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
			else
				StubServer.send(ex, 404, "text/plain", "Not found");
		});
	}
}
