package com.fenvidex.businesscardreader.recycleswipendrag;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RecycleUtils {

    /**
     * The "label" of an enumeration value {"id":..,"label":..}; text that is no JSON object is
     * returned as it is.
     */
    public static String getDefaultEnumValue(String value) {
        if (TextUtils.isEmpty(value))
            return "";
        try {
            return new JSONObject(value).optString("label", "");
        } catch (JSONException e) {
            return value;
        }
    }

    public static boolean getBoolFromJSON(JSONObject jo, String key, boolean def) {
        return jo == null ? def : jo.optBoolean(key, def);
    }
}
