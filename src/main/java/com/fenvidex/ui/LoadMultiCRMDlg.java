package com.fenvidex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;

/**
 * Tells the user that the connection needs the multi-CRM (Pro) edition and offers its page; the
 * title is the app's name when empty.
 */
public class LoadMultiCRMDlg {
    /** The Pro edition's page, as EditBaseActivity's upgrade offers name it. */
    private static final String PRO_URL = "https://vendor.example/products/business-card-reader-crm-pro";
    private final Activity activity;
    private final String title;
    private final String msg;

    public LoadMultiCRMDlg(Activity activity, String title, String msg) {
        this.activity = activity;
        this.title = title;
        this.msg = msg;
    }

    public void run() {
        new AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(title) ? activity.getString(R.string.app_name) : title)
                .setMessage(msg)
                .setPositiveButton(R.string.upgrade, (d, w) -> Utils.runUrl(activity, PRO_URL))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
