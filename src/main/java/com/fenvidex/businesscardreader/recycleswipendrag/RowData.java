package com.fenvidex.businesscardreader.recycleswipendrag;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one custom-field set, the set at index setIdx of CrmData.getCustomFieldDataField()'s
 * "data" array. A set is a JSON object whose "fields" array holds one object per field, with the
 * keys ocrLabel, field (the card field, e.g. "LastName"), crm_field, crm_label, crm_type, type
 * ("enumeration" with "options" [{"name",...}] and a defaultValue {"id","label"}), defaultValue,
 * mandatory, length, visible, ignore and an optional group name.
 */
public class RowData {
    private final JSONObject set;
    private final int setIdx;

    /**
     * The edit screen gives no context (null).
     */
    public RowData(JSONObject set, Context context, int setIdx) {
        this.set = set;
        this.setIdx = setIdx;
    }

    /**
     * The rows for the edit form, in order: each field as its JSON text, with a GroupItem before
     * the first field of each new non-empty "group".
     */
    public List<Object> getItemsEditList(String setJson) throws JSONException {
        JSONArray fields = new JSONObject(setJson).getJSONArray("fields");
        List<Object> items = new ArrayList<Object>();
        String group = "";
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String g = field.optString("group", "");
            if (!TextUtils.isEmpty(g) && !g.equals(group))
                items.add(new GroupItem(g));
            group = g;
            items.add(field.toString());
        }
        return items;
    }
}
