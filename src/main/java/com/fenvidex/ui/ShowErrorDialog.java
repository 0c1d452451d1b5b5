package com.fenvidex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

/**
 * The app's error dialog: the title (the app's name when empty), the message, then the error and
 * its detail as ErrorLog gave them. run() shows it, so it can also be posted to the UI thread.
 */
public class ShowErrorDialog implements Runnable {
    private final Activity activity;
    private final String title;
    private final String msg;
    private final String err;
    private final String detail;

    public ShowErrorDialog(Activity activity, String title, String msg, String err, String detail) {
        this.activity = activity;
        this.title = title;
        this.msg = msg;
        this.err = err;
        this.detail = detail;
    }

    @Override
    public void run() {
        if (activity.isFinishing())
            return;
        StringBuilder text = new StringBuilder(msg == null ? "" : msg);
        for (String s : new String[]{err, detail}) {
            if (!TextUtils.isEmpty(s))
                text.append("\n\n").append(s);
        }
        new AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(title) ? activity.getApplicationInfo().loadLabel(activity.getPackageManager()) : title)
                .setMessage(text.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
