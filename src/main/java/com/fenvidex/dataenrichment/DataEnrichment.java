/*
 * Looks up more details about one contact at several web services. addProvider records each
 * service's configuration, and launchFindData runs one worker thread that asks each service
 * through find, maps its answer with merge along the path tables, and gathers the values through
 * add. A failing service is logged without stopping the rest. Each search posts one callback, with
 * an id from a counter shared by all instances.
 */
package com.fenvidex.dataenrichment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds more about a person at the providers added with addProvider ("daaata" and "fullcontact"
 * take an API key, "truecaller" takes {"auth": token}), from launchFindData's JSON (arrays emails,
 * phones, twitter, company). The answers are merged into one JSON object of string arrays under
 * KEYS and handed to the listener on the UI thread.
 */
public class DataEnrichment {
    private static final String TAG = "DataEnrichment";
    /**
     * These keys are read directly from the answer of a service with no path table; merge maps
     * each key to the top-level key of the same name.
     */
    static final String[] KEYS = {"firstname", "lastname", "city", "state", "country", "company", "title",
            "postalCode", "street", "facebook", "twitter", "linkedin", "skype", "webs", "phones", "about_company"};
    /** Result key and its path in the provider's answer ("a.0.b" steps through objects and arrays); "name" is split into first and last name. */
    private static final String[][] FULLCONTACT = {{"name", "fullName"}, {"title", "title"}, {"company", "organization"},
            {"twitter", "twitter"}, {"linkedin", "linkedin"}, {"facebook", "facebook"}, {"webs", "website"},
            {"city", "details.locations.0.city"}, {"state", "details.locations.0.region"},
            {"country", "details.locations.0.country"}, {"postalCode", "details.locations.0.postalCode"}};
    private static final String[][] TRUECALLER = {{"name", "data.0.name"}, {"title", "data.0.jobTitle"},
            {"company", "data.0.companyName"}, {"city", "data.0.addresses.0.city"},
            {"country", "data.0.addresses.0.countryCode"}, {"postalCode", "data.0.addresses.0.zipCode"},
            {"street", "data.0.addresses.0.street"}};
    /**
     * Static, so ids rise across all instances; the first search gets 1.
     */
    private static int lastId = 0;
    /**
     * Insertion order fixes the order in which services are asked; adding a name again replaces
     * its configuration in place.
     */
    private final Map<String, String> providers = new LinkedHashMap<>();
    /**
     * Bound to the main looper, so the listener runs on the UI thread however the worker ends.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    public DataEnrichment(Context context) {
    }

    public void addProvider(String name, String cfg) {
        providers.put(name, cfg);
    }

    /** Asks every provider in turn on a worker thread; an answer from any of them is a result. */
    public void launchFindData(final String params, final IDataEnrichmentResult listener) {
        final int id = ++lastId;
        new Thread(() -> {
            JSONObject out = new JSONObject();
            String err = null;
            // The params text is parsed again for each service, so invalid JSON turns into one
            // error per service.
            for (Map.Entry<String, String> p : providers.entrySet()) {
                try {
                    merge(out, p.getKey(), find(p.getKey(), p.getValue(), new JSONObject(params)));
                } catch (Exception e) {
                    Log.e(TAG, "launchFindData " + p.getKey() + " E: " + e.getMessage());
                    // Only the last failure is kept, and it is reported only when no service gave
                    // a value.
                    err = p.getKey() + ": " + e.getMessage();
                }
            }
            final String error = err;
            ui.post(() -> {
                // Values win over errors: if one service answers and another fails, onResult is
                // called; with no services added at all, onDontFind is called.
                if (out.length() > 0) listener.onResult(id, out.toString());
                else if (error != null) listener.onError(id, error);
                else listener.onDontFind(id);
            });
        }).start();
    }

    /** The provider's answer, or null when it knows nothing (404) or has nothing to search by. */
    private static JSONObject find(String name, String cfg, JSONObject in) throws Exception {
        // Both are "" when the array is absent or empty, since first falls back to optString's
        // default.
        String email = first(in, "emails"), phone = first(in, "phones");
        RestClient rc;
        int method = RestClient.GET_METHOD;
        switch (name) {
            case "daaata":
                rc = new RestClient("https://api.daaata.io/v3/person");
                rc.addParam("key", cfg);
                for (String[] q : new String[][]{{"email", email}, {"phone", phone}, {"twitter", first(in, "twitter")}, {"domain", first(in, "company")}})
                    if (!TextUtils.isEmpty(q[1])) rc.addParam(q[0], q[1]);
                break;
            case "fullcontact":
                rc = new RestClient("https://api.fullcontact.com/v3/person.enrich");
                rc.addHeader("Authorization", "Bearer " + cfg);
                rc.setJSON(new JSONObject().putOpt("emails", in.optJSONArray("emails")).putOpt("phones", in.optJSONArray("phones")));
                method = RestClient.POST_JSON_METHOD;
                break;
            case "truecaller":
                // This service searches by phone only, so without a phone no request is made and
                // the search counts as nothing found.
                if (TextUtils.isEmpty(phone)) return null;
                rc = new RestClient("https://search5-noneu.truecaller.com/v2/search");
                rc.addParam("q", phone);
                rc.addParam("type", "4");
                rc.addHeader("Authorization", "Bearer " + new JSONObject(cfg).optString("auth"));
                break;
            default:
                return null;
        }
        rc.execute(method);
        // A 404 means the person is unknown and gives no values and no error; any other non-200
        // code is thrown and logged for that service.
        if (rc.getResponseCode() == 404) return null;
        if (rc.getResponseCode() != 200) throw new Exception("HTTP " + rc.getResponseCode());
        return new JSONObject(rc.getResponse());
    }

    private static String first(JSONObject in, String key) {
        JSONArray a = in.optJSONArray(key);
        return a == null ? "" : a.optString(0);
    }

    /** Adds the provider's values to out, each once. */
    private static void merge(JSONObject out, String provider, JSONObject ans) throws Exception {
        if (ans == null) return;
        String[][] map = "fullcontact".equals(provider) ? FULLCONTACT : "truecaller".equals(provider) ? TRUECALLER : null;
        if (map == null) {
            map = new String[KEYS.length][];
            for (int i = 0; i < KEYS.length; i++) map[i] = new String[]{KEYS[i], KEYS[i]};
        }
        for (String[] m : map) {
            Object v = ans;
            for (String step : m[1].split("\\.")) {
                // Example: "details.locations.0.city" takes key details, then locations, then
                // element 0 of that array, then its city; missing keys or plain values yield null.
                v = v instanceof JSONObject ? ((JSONObject) v).opt(step)
                        : v instanceof JSONArray ? ((JSONArray) v).opt(Integer.parseInt(step)) : null;
            }
            // An array keeps its elements; any other value becomes a one-element array of its
            // text, and null becomes "", which the loop then skips.
            JSONArray vals = v instanceof JSONArray ? (JSONArray) v : new JSONArray().put(v == null ? "" : v.toString());
            for (int i = 0; i < vals.length(); i++) {
                String s = vals.optString(i).trim();
                // A JSON null reads as the text "null" and is skipped like an empty value.
                if (s.isEmpty() || s.equals("null")) continue;
                if ("name".equals(m[0])) {
                    // Example: "Ann Marie Lee" gives firstname "Ann" and lastname "Marie Lee"; a
                    // single word gives only a firstname.
                    int sp = s.indexOf(' ');
                    add(out, "firstname", sp < 0 ? s : s.substring(0, sp));
                    if (sp > 0) add(out, "lastname", s.substring(sp + 1).trim());
                } else add(out, m[0], s);
            }
        }
    }

    private static void add(JSONObject out, String key, String val) throws Exception {
        JSONArray a = out.optJSONArray(key);
        if (a == null) out.put(key, a = new JSONArray());
        for (int i = 0; i < a.length(); i++) if (val.equals(a.optString(i))) return;
        a.put(val);
    }
}
