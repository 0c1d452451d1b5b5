/*
 * Fetches each supported CRM's field definitions over its REST API and reshapes them into one
 * common field entry for the mapping screen. Every getFields* runs its work through safe, which
 * turns any exception into a null answer and an ErrorLog entry. body checks each {code, body}
 * answer, and field and options build the entries. SuiteCRM, Salesforce and Dynamics answer a lead
 * list and a contact list; Pipedrive and HubSpot answer a single list.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;

/**
 * The field lists of the CRMs whose fields the user maps in CustomFieldSetActivity. Each getFields*
 * answers one array per record type the CRM saves, lead first, then contact: arrays of
 * {crm_field, crm_label, crm_type, mandatory, length, options: [{label, value}]}. On failure it
 * answers null, and ErrorLog says why.
 */
public class CustomFields {
    private static final String TAG = "CustomFields";

    /**
     * Lets each fetch be a lambda that throws checked exceptions, so safe catches them in one
     * place.
     */
    private interface Request {
        JSONArray get() throws Exception;
    }

    /**
     * Logs in for a session id, then asks get_module_fields for Leads and for Contacts, with the
     * JSON rest_data URL-encoded into the query string.
     */
    public static JSONArray getFieldsSuite(final Context ctx) {
        return safe(() -> {
            String url = Crm.getCrmUrl(ctx);
            String sess = Crm.suiteLoginCrm(ctx, Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), url, false);
            // A failed login answers null straight away, so safe writes no ErrorLog entry for it.
            if (TextUtils.isEmpty(sess)) return null;
            JSONArray out = new JSONArray();
            for (String module : new String[]{"Leads", "Contacts"}) {
                String rest = new JSONObject().put("session", sess).put("module_name", module).toString();
                JSONObject fields = new JSONObject(body(Crm.suiteRequest(ctx, 1, Crm.getSuiteCrmApiUrl(url)
                        + "?method=get_module_fields&input_type=json&response_type=json&rest_data="
                        + URLEncoder.encode(rest, "UTF-8"), "", ""))).getJSONObject("module_fields");
                JSONArray list = new JSONArray();
                // module_fields is an object keyed by field name; required = 1 makes the field
                // mandatory.
                for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                    JSONObject f = fields.getJSONObject(it.next());
                    JSONArray opts = new JSONArray();
                    JSONObject o = f.optJSONObject("options");
                    // options is an object keyed by option; its values are gathered in key order,
                    // and options() reads each one's value as the label and its name as the value.
                    if (o != null)
                        for (Iterator<String> k = o.keys(); k.hasNext(); )
                            opts.put(o.get(k.next()));
                    list.put(field(f.getString("name"), f.optString("label"), f.optString("type"),
                            f.optInt("required") == 1, f.optInt("len"), options(opts, "value", "name")));
                }
                out.put(list);
            }
            return out;
        });
    }

    public static JSONArray getFieldsSalesforce(final Context ctx) {
        return safe(() -> {
            // With the new authorisation the stored key is the token; otherwise a password login
            // with the security token fetches one.
            String tkn = Utils.isSalesForceNewAuthorize(ctx) ? Crm.getCrmKey(ctx) : Crm.salesForceCrmGetToken(ctx,
                    Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), Crm.getCrmSecurityKey(ctx));
            if (TextUtils.isEmpty(tkn)) return null;
            JSONArray out = new JSONArray();
            for (String obj : new String[]{"lead", "contact"}) {
                String url = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(ctx), "services/data/v55.0/sobjects/" + obj + "/describe");
                JSONArray fields = new JSONObject(body(Crm.salesforceRequest(ctx, tkn, url, 1, "", true))).getJSONArray("fields");
                JSONArray list = new JSONArray();
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject f = fields.getJSONObject(i);
                    // Only fields that can be set on create are listed. A field is mandatory when
                    // it may not be null and gets no default on create; a missing nillable counts
                    // as true, so such a field is optional.
                    if (f.optBoolean("createable"))
                        list.put(field(f.getString("name"), f.optString("label"), f.optString("type"),
                                !f.optBoolean("nillable", true) && !f.optBoolean("defaultedOnCreate"),
                                f.optInt("length"), options(f.optJSONArray("picklistValues"), "label", "value")));
                }
                out.put(list);
            }
            return out;
        });
    }

    public static JSONArray getFieldsPipedrive(final Context ctx) {
        return safe(() -> {
            // Only person fields are asked for, so the answer holds one list, and its lengths are
            // 0.
            JSONArray fields = new JSONObject(body(Crm.requestToPipedriveCrm(ctx, 1, "personFields", "", null, true))).getJSONArray("data");
            JSONArray list = new JSONArray();
            for (int i = 0; i < fields.length(); i++) {
                JSONObject f = fields.getJSONObject(i);
                list.put(field(f.getString("key"), f.optString("name"), f.optString("field_type"),
                        f.optBoolean("mandatory_flag"), 0, options(f.optJSONArray("options"), "label", "id")));
            }
            return new JSONArray().put(list);
        });
    }

    /** The contact properties; the OAuth token (refreshed when stale) or else the API key authorises. */
    public static JSONArray getFieldsHubspot(final Context ctx) {
        return safe(() -> {
            String secret = Crm.getCrmSecurityKey(ctx);
            // A stored secret is taken as an OAuth token; when it is no longer valid it is
            // refreshed and read again.
            if (!TextUtils.isEmpty(secret) && !Crm.isHubspotTokenValid(ctx)) {
                Crm.refreshHubspotToken(ctx);
                secret = Crm.getCrmSecurityKey(ctx);
            }
            String url = "https://api.hubapi.com/properties/v1/contacts/properties";
            // Without a secret the API key goes in the hapikey query parameter instead of an
            // Authorization header.
            RestClient rc = new RestClient(TextUtils.isEmpty(secret) ? url + "?hapikey=" + Crm.getCrmPassword(ctx) : url);
            if (!TextUtils.isEmpty(secret))
                rc.addHeader("Authorization", "Bearer " + secret);
            rc.execute(RestClient.GET_METHOD);
            // RestClient gives code and body apart, so they are packed into the {code, body} pair
            // that body checks.
            JSONArray fields = new JSONArray(body(new String[]{"" + rc.getResponseCode(), rc.getResponse()}));
            JSONArray list = new JSONArray();
            for (int i = 0; i < fields.length(); i++) {
                JSONObject f = fields.getJSONObject(i);
                // Read-only properties are skipped, and no HubSpot field is marked mandatory.
                if (!f.optBoolean("readOnlyValue"))
                    list.put(field(f.getString("name"), f.optString("label"), f.optString("type"), false, 0,
                            options(f.optJSONArray("options"), "label", "value")));
            }
            return new JSONArray().put(list);
        });
    }

    public static JSONArray getFieldsDynamics(final Context ctx) {
        return safe(() -> {
            JSONArray out = new JSONArray();
            for (String entity : new String[]{"lead", "contact"}) {
                // $select limits each attribute to the five properties read below.
                String url = Utils.trimEndingW(Crm.getCrmUrl(ctx)) + "/api/data/v8.1/EntityDefinitions(LogicalName='" + entity
                        + "')/Attributes?$select=SchemaName,AttributeType,RequiredLevel,DisplayName,IsValidForCreate";
                JSONArray fields = new JSONObject(body(Crm.msDynamicsRequest(ctx, url, 1, "", "", true))).getJSONArray("value");
                JSONArray list = new JSONArray();
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject f = fields.getJSONObject(i);
                    if (!f.optBoolean("IsValidForCreate")) continue;
                    String name = f.getString("SchemaName");
                    JSONObject label = f.optJSONObject("DisplayName");
                    // The label comes from DisplayName.UserLocalizedLabel.Label and falls back to
                    // SchemaName when any level is missing.
                    label = label == null ? null : label.optJSONObject("UserLocalizedLabel");
                    JSONObject req = f.optJSONObject("RequiredLevel");
                    // Only ApplicationRequired counts as mandatory; Dynamics fields carry no
                    // options here.
                    list.put(field(name, label == null ? name : label.optString("Label", name), f.optString("AttributeType"),
                            req != null && "ApplicationRequired".equals(req.optString("Value")), 0, new JSONArray()));
                }
                out.put(list);
            }
            return out;
        });
    }

    /**
     * Any exception, including a JSON key missing from an answer, becomes null; ErrorLog.set gets
     * code 0 and the message, after any entry body already made.
     */
    private static JSONArray safe(Request r) {
        try {
            return r.get();
        } catch (Exception e) {
            Log.e(TAG, "getFields E: " + e.getMessage());
            ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.REST_CLIENT);
            return null;
        }
    }

    /** The body of a {code, body} answer; any other code than 200 is logged in ErrorLog and thrown. */
    private static String body(String[] resp) throws Exception {
        if (resp == null)
            throw new Exception("no answer");
        // A code that doesn't parse becomes 0 and so fails like any other non-200 answer.
        int code = Utils.strToInt(resp[0], 0);
        if (code != 200) {
            ErrorLog.set(code, resp[1], "", false, ErrorLog.TypeTask.REST_CLIENT);
            throw new Exception("HTTP " + code);
        }
        return resp[1];
    }

    private static JSONObject field(String name, String label, String type, boolean mandatory, int length, JSONArray options)
            throws Exception {
        // An empty label falls back to the field's name, so every row shows some text.
        return new JSONObject().put("crm_field", name).put("crm_label", TextUtils.isEmpty(label) ? name : label)
                .put("crm_type", type).put("mandatory", mandatory).put("length", length).put("options", options);
    }

    /** The CRM's choices as [{label, value}], from its objects' labelKey and valueKey. */
    private static JSONArray options(JSONArray src, String labelKey, String valueKey) throws Exception {
        // A null source gives an empty array, and a missing key gives "".
        JSONArray out = new JSONArray();
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject o = src.getJSONObject(i);
            out.put(new JSONObject().put("label", o.optString(labelKey)).put("value", o.optString(valueKey)));
        }
        return out;
    }
}
