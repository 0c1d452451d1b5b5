/*
 * A bold, padded title row for a group; setTitle and setBColor only forward to the text and
 * background.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A group title row of the custom-field form.
 */
public class SettingTextView extends TextView {

    public SettingTextView(Context context) {
        super(context);
        // Eight density-independent pixels: at density 2.0 the padding is 16 px on each side.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setTypeface(null, Typeface.BOLD);
    }

    public void setTitle(String title) {
        setText(title);
    }

    public void setBColor(int color) {
        setBackgroundColor(color);
    }
}
