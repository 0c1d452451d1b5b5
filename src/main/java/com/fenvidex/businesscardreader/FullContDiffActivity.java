/*
 * Shows a choice screen built from GlobalVariables.arrayFCD, with one radio group per entry and
 * each group pre-checked at the entry's current sel. OK writes each group's checked index back
 * into sel and stores the text of any about-company choice. Cancel leaves every sel as it was. The
 * groups are paired with the entries by position.
 */
package com.fenvidex.businesscardreader;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The values the enrichment found beside the card's (GlobalVariables.arrayFCD, request 3526): one
 * choice per field, kept in FCData.sel (0: the card's own value). The chosen about-company text is
 * stored in the "comp_extra_infa" preference, where the edit screen takes it from.
 */
public class FullContDiffActivity extends ZeroActivity {
    /**
     * Groups are added in arrayFCD order, so index i here matches arrayFCD.get(i) in onOkClick.
     */
    private final List<RadioGroup> groups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_list);
        setTitle(R.string.de_select_values);
        // With no data there is nothing to choose, so the screen closes without setting a result.
        if (GlobalVariables.arrayFCD == null) {
            finish();
            return;
        }
        LinearLayout list = findViewById(R.id.pickList);
        for (GlobalVariables.FCData d : GlobalVariables.arrayFCD) {
            TextView title = new TextView(this);
            title.setText(d.title);
            list.addView(title);
            RadioGroup rg = new RadioGroup(this);
            for (String v : d.val) {
                RadioButton rb = new RadioButton(this);
                rb.setId(View.generateViewId());
                rb.setText(v);
                rg.addView(rb);
            }
            // A sel that is not below the count of values leaves the group unchecked, for example
            // sel 3 with three values.
            if (d.sel < d.val.length)
                rg.check(rg.getChildAt(d.sel).getId());
            list.addView(rg);
            groups.add(rg);
        }
    }

    public void onOkClick(View v) {
        for (int i = 0; i < groups.size(); i++) {
            GlobalVariables.FCData d = GlobalVariables.arrayFCD.get(i);
            RadioGroup rg = groups.get(i);
            // With nothing checked, the id is -1, findViewById gives null, and indexOfChild gives
            // -1, which max turns into 0, the card's own value.
            d.sel = Math.max(0, rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId())));
            // The length check skips an entry with no values, where sel 0 has nothing to store.
            if (d.aboutCompany && d.sel < d.val.length)
                Crm.savePrefsByKey(this, "comp_extra_infa", d.val[d.sel]);
        }
        setResult(RESULT_OK);
        finish();
    }

    public void onCancelClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
