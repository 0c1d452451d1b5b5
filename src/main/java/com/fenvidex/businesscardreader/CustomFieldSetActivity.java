/*
 * Builds one label and one spinner per CRM field of the chosen record type. Each spinner starts
 * from the mapping already stored on the current connection, and OK writes the picks back to the
 * log row's custom_field column. onCreate fills crmFields, stored, setIdx and spinners, and
 * onOkClick reads them by the same index, so spinner i always belongs to CRM field i. A failure
 * while building closes the screen. A failure while saving is logged, and the screen still closes.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvidex.businesscardreader.recycleswipendrag.RecycleUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user maps the CRM's fields (extra allfieldsja, from CustomFields) for one record type (extra
 * cstfieldslditm: 0 lead, 1 contact): a card field, a value typed on the edit screen, one of the
 * CRM's choices, or nothing. The set goes to the connection's custom_field column as
 * {"data": [set0, set1]}, set = {"fields": [...]} (a set with no field is null), which the edit
 * screen (RowData) and CardData.getMapFieldValue read.
 */
public class CustomFieldSetActivity extends ZeroActivity {
    private static final String TAG = "CustomFieldSetActivity";
    /** The card's fields a CRM field can take its value from, with their labels. */
    private static final String[] CARD = {"FirstName", "MiddleName", "LastName", "Company", "JobPosition", "JobDepartment",
            "Work", "Mobile", "Fax", "Email", "Web", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype",
            "twitter", "facebook", "linkedin", "Description"};
    /**
     * Must keep CARD's order and length: choices lists these labels, onOkClick maps position s
     * back to CARD[s-2], and chosen returns LABELS[i] for CARD[i].
     */
    private static final int[] LABELS = {R.string.FirstName, R.string.MiddleName, R.string.LastName, R.string.Company,
            R.string.JobPosition, R.string.JobDepartment, R.string.Work, R.string.Mobile, R.string.Fax, R.string.Email,
            R.string.Web, R.string.street, R.string.City, R.string.state, R.string.ZipCode, R.string.Country, R.string.Skype,
            R.string.Twitter, R.string.Facebook, R.string.Linkedin, R.string.Description};
    /**
     * The CRM field list for setIdx, parallel to spinners.
     */
    private JSONArray crmFields;
    /**
     * The whole custom_field object; onOkClick replaces only entry setIdx of its data array and
     * writes the rest back unchanged.
     */
    private JSONObject stored;
    private int setIdx;
    private final List<Spinner> spinners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_list);
        setTitle(R.string.label_custom_field_set);
        setIdx = getIntent().getIntExtra("cstfieldslditm", 0);
        try {
            JSONArray all = new JSONArray(getIntent().getStringExtra("allfieldsja"));
            // Clamps the index, so a CRM that answers one list also serves the contact set (setIdx
            // 1, length 1 gives list 0); an empty answer gives -1, which throws and closes the
            // screen.
            crmFields = all.getJSONArray(Math.min(setIdx, all.length() - 1));
            try {
                stored = new JSONObject(CrmData.getCustomFieldDataField());
            } catch (Exception e) {
                stored = new JSONObject().put("data", new JSONArray());
            }
            // Null when the set was never saved or was saved as JSON null, so every field then
            // counts as new.
            JSONObject set = stored.getJSONArray("data").optJSONObject(setIdx);
            JSONArray old = set == null ? new JSONArray() : set.getJSONArray("fields");
            LinearLayout list = findViewById(R.id.pickList);
            for (int i = 0; i < crmFields.length(); i++) {
                JSONObject f = crmFields.getJSONObject(i);
                JSONObject row = null;
                // Finds the stored row for this CRM field; with duplicates, the last one wins.
                for (int j = 0; j < old.length(); j++)
                    if (f.getString("crm_field").equals(old.getJSONObject(j).optString("crm_field")))
                        row = old.getJSONObject(j);
                TextView tv = new TextView(this);
                tv.setText(f.getString("crm_label") + (f.optBoolean("mandatory") ? " *" : ""));
                list.addView(tv);
                List<String> choices = choices(f);
                Spinner sp = new Spinner(this);
                sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, choices));
                // A new mandatory field without options starts on the typed value (1), and any
                // other new field on nothing (0). A stored row picks its choice, and never goes
                // below 1: an unknown text (-1) falls to 1.
                sp.setSelection(row == null ? (f.optBoolean("mandatory") && !hasOptions(f) ? 1 : 0)
                        : Math.max(1, choices.indexOf(chosen(row))));
                list.addView(sp);
                spinners.add(sp);
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate E: " + e.getMessage());
            finish();
        }
    }

    /**
     * A missing or empty options array counts as no options, so the field gets the typed and card
     * entries.
     */
    private static boolean hasOptions(JSONObject f) {
        return f.optJSONArray("options") != null && f.optJSONArray("options").length() > 0;
    }

    /** Nothing, then the CRM's choices, or else a typed value and the card's fields. */
    private List<String> choices(JSONObject f) {
        List<String> out = new ArrayList<>();
        out.add(getString(R.string.cf_not_used));
        // Position s stands for option s-1 here; otherwise 1 is a typed value and s of 2 or more
        // is CARD[s-2].
        if (hasOptions(f)) {
            for (int i = 0; i < f.optJSONArray("options").length(); i++)
                out.add(f.optJSONArray("options").optJSONObject(i).optString("label"));
        } else {
            out.add(getString(R.string.cf_typed));
            for (int l : LABELS)
                out.add(getString(l));
        }
        return out;
    }

    /** The choice a stored row stands for. */
    private String chosen(JSONObject row) {
        // onOkClick writes the picked option to defaultValue as a JSON string, from which
        // RecycleUtils.getDefaultEnumValue takes the text matched against the spinner's entries.
        if ("enumeration".equals(row.optString("type")))
            return RecycleUtils.getDefaultEnumValue(row.optString("defaultValue"));
        for (int i = 0; i < CARD.length; i++)
            if (CARD[i].equals(row.optString("field")))
                return getString(LABELS[i]);
        // Field "" (a typed value) and any field not in CARD show as the typed entry.
        return getString(R.string.cf_typed);
    }

    public void onOkClick(View v) {
        try {
            JSONArray rows = new JSONArray();
            for (int i = 0; i < spinners.size(); i++) {
                int s = spinners.get(i).getSelectedItemPosition();
                // Nothing (0) or no selection (-1) leaves the field out of the set.
                if (s <= 0) continue;
                JSONObject f = crmFields.getJSONObject(i);
                // field "" means a value typed on the edit screen; a card field overwrites it
                // below.
                JSONObject row = new JSONObject().put("ocrLabel", f.getString("crm_label")).put("field", "")
                        .put("crm_field", f.getString("crm_field")).put("crm_label", f.getString("crm_label"))
                        .put("crm_type", f.optString("crm_type")).put("mandatory", f.optBoolean("mandatory"))
                        .put("length", f.optInt("length")).put("visible", true);
                if (hasOptions(f)) {
                    // names lists every option for the edit screen, while defaultValue keeps the
                    // picked one's label and value; e.g. s = 3 takes opts[2].
                    JSONArray opts = f.getJSONArray("options"), names = new JSONArray();
                    for (int j = 0; j < opts.length(); j++)
                        names.put(new JSONObject().put("name", opts.getJSONObject(j).getString("label")));
                    JSONObject o = opts.getJSONObject(s - 1);
                    row.put("type", "enumeration").put("options", names).put("defaultValue",
                            new JSONObject().put("label", o.getString("label")).put("value", o.getString("value")).toString());
                } else if (s > 1)
                    row.put("field", CARD[s - 2]);
                rows.put(row);
            }
            JSONArray data = stored.getJSONArray("data");
            // put at an index past the end pads with nulls, so saving only the contact set gives
            // [null, {...}].
            data.put(setIdx, rows.length() == 0 ? JSONObject.NULL : new JSONObject().put("fields", rows));
            // When every set is null, the column is stored as "" instead of {"data": [null,
            // null]}, so readers find no mapping at all.
            boolean any = false;
            for (int i = 0; i < data.length(); i++)
                any |= !data.isNull(i);
            ContentValues cv = new ContentValues();
            cv.put("custom_field", any ? stored.toString() : "");
            // Index 5 of current() is the log row's _id; a null current() throws here, the catch
            // logs it, and nothing is saved.
            String[] logId = {CrmData.current()[5]};
            try {
                DBManager.getInstance().openDatabase().update("log", cv, "_id = ?", logId);
            } finally {
                DBManager.getInstance().closeDatabase();
            }
        } catch (Exception e) {
            Log.e(TAG, "onOkClick E: " + e.getMessage());
        }
        // Outside the try, so the screen closes whether or not the save worked.
        finish();
    }

    public void onCancelClick(View v) {
        finish();
    }
}
