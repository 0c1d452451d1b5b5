package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A short intro to a new CRM connection (extras connect_namee, connect_id from MultiLogActivity);
 * its button opens the connection's settings with the same extras.
 */
public class IntroActivity2Crm extends ZeroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_action);
        fill();
    }

    protected void fill() {
        show(String.format(getString(R.string.intro_crm_title), CrmData.getFullNameCurrentCrm()),
                getString(R.string.intro_crm_text), getString(R.string.intro_crm_btn));
    }

    protected void show(String title, String text, String button) {
        ((TextView) findViewById(R.id.actionTitle)).setText(title);
        ((TextView) findViewById(R.id.actionText)).setText(text);
        ((Button) findViewById(R.id.actionBtn)).setText(button);
    }

    public void onActionClick(View v) {
        startActivity(new Intent(this, CrmPreferencesActivity.class).putExtras(getIntent()));
        finish();
    }
}
