/*
 * Holds a single pending error in static fields shared across the whole process. set writes the
 * error, and get, getDetail, getTypeTask and isKnownError read it until Clear resets it. Once an
 * error is pending, later set calls are ignored unless they are marked as known, so the first
 * unknown error is kept for display.
 */
package com.fenvidex.businesscardreader;

import android.text.TextUtils;

public class ErrorLog {
	public static int error_code = 0;
	public static String error = "";
	public static String error_description = "";
	public static String error_detail = "";
    public static TypeTask typeTask = TypeTask.UNKN;
    public static boolean knownError = false;

	public enum TypeTask {
        UNKN,
        LOGIN,
        SAVE,
        REST_CLIENT;

    }
	public static void Clear() {
		error_code = 0;
		error = "";
		error_description = "";
		error_detail = "";
        typeTask = TypeTask.UNKN;
        knownError = false;
	}
	
	/**
	 * Same as the six-argument set with an empty detail; the pending-error check is repeated
	 * there.
	 */
	public static void set(int error_code, String error, String error_description, boolean aKnownError, TypeTask aTyperask) {
        if (ErrorLog.isError() && !aKnownError)
            return;
        set(error_code, error, error_description, "", aKnownError, aTyperask);
	}

    public static void set(int error_code, String error, String error_description, String aError_detail, boolean aKnownError, TypeTask aTyperask) {
        if (ErrorLog.isError() && !aKnownError)
            // an error is already pending, only a known error replaces it
            return;
        ErrorLog.error_code = error_code;
        ErrorLog.error = error;
        ErrorLog.error_description = error_description;
        ErrorLog.error_detail = aError_detail;
        ErrorLog.typeTask = aTyperask;
        ErrorLog.knownError = aKnownError;
    }
    public static String get() {
        String s = "";
        boolean has_error_descr = false;
        // Labels are added only when both error and description are present. For example, error E,
        // description D and code 5 give "Error: E\nDescription: D\nCode: 5", while error E alone
        // gives just "E".
        has_error_descr = !TextUtils.isEmpty(error) && !TextUtils.isEmpty(error_description);

        if (!TextUtils.isEmpty(error))
            s += (has_error_descr? "Error: " : "") + error +"\n";
        if (!TextUtils.isEmpty(error_description))
            s += (has_error_descr? "Description: " : "") + error_description +"\n";
        if (error_code != 0)
            s += "Code: " + error_code;
        if (!TextUtils.isEmpty(s.trim()))
            Log.d("ErrorLog", "get: "+ s.trim(), 3);
        return s.trim();

    }

    public static String getDetail() {
        return error_detail;
    }

    public static TypeTask getTypeTask() {
        return typeTask;
    }

    public static boolean isKnownError() {
        return knownError;
    }

    /**
     * An error is pending when the code is positive or the error or description is non-empty.
     * error_detail alone, or a code of zero or below, does not count.
     */
    public static boolean isError() {
        boolean has_error = false;
        if (error_code > 0)
            has_error = true;
        else if (!TextUtils.isEmpty(error))
            has_error = true;
        else if (!TextUtils.isEmpty(error_description))
            has_error = true;

        return has_error;
    }

}
