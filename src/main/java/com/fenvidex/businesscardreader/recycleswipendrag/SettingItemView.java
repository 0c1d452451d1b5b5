package com.fenvidex.businesscardreader.recycleswipendrag;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.businesscardreader.EditBaseActivity;

import org.json.JSONObject;

/**
 * One row of the custom-field form: a title, then an edit text, or in its place a read-only text
 * (setVisibleText), and an icon button. The layout tag is the field's JSON (see RowData). The
 * button's tag is the row itself, and a click goes to the edit screen's clickDropDown unless
 * the screen sets its own listener.
 */
public class SettingItemView extends LinearLayout {
    private final TextView mTitle;
    private final EditText mEditText;
    public final TextView mTextView;
    public final Button mButton;
    private String layoutTag = "";
    private int itemId = -1;

    public SettingItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mTitle = new TextView(context);
        addView(mTitle);
        LinearLayout row = new LinearLayout(context);
        mEditText = new EditText(context);
        row.addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mTextView = new TextView(context);
        mTextView.setVisibility(GONE);
        row.addView(mTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mButton = new Button(context);
        mButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
        mButton.setTag(this);
        mButton.setOnClickListener(v -> {
            if (getContext() instanceof EditBaseActivity)
                ((EditBaseActivity) getContext()).clickDropDown(v);
        });
        row.addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutTag(String tag) {
        layoutTag = tag;
    }

    public String getLayoutTag() {
        return layoutTag;
    }

    /**
     * The layout tag as JSON, or null when it does not parse.
     */
    public JSONObject succGetFieldSet() {
        try {
            return new JSONObject(layoutTag);
        } catch (Exception e) {
            return null;
        }
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setItemId(int id) {
        itemId = id;
    }

    public void setTextEdit(String text) {
        mEditText.setText(text);
    }

    public String getEditText() {
        return mEditText.getText().toString();
    }

    public EditText getEditTextView() {
        return mEditText;
    }

    public void setEditTextTag(String tag) {
        mEditText.setTag(tag);
    }

    public String getEditTextTag() {
        return (String) mEditText.getTag();
    }

    public void setTextView(String text) {
        mTextView.setText(text);
    }

    public void setTextViewTag(String tag) {
        mTextView.setTag(tag);
    }

    /**
     * Shows the read-only text in place of the edit text.
     */
    public void setVisibleText(boolean visible) {
        mTextView.setVisibility(visible ? VISIBLE : GONE);
        mEditText.setVisibility(visible ? GONE : VISIBLE);
    }

    public void setButtonTitle(String title) {
        mButton.setText(title);
    }

    public void setButtonVisible(boolean visible) {
        mButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * false hides the whole row.
     */
    public void hideLayout(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }
}
