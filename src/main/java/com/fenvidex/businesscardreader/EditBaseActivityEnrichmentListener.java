/*
 * Click listener that forwards every click to the owning EditBaseActivity's onPeopleEnrichment,
 * passing the clicked view.
 */
package com.fenvidex.businesscardreader;

import android.view.View;

class EditBaseActivityEnrichmentListener implements View.OnClickListener {

    final EditBaseActivity enclosingActivity;

    EditBaseActivityEnrichmentListener(
            final EditBaseActivity enclosingActivity) {
        this.enclosingActivity = enclosingActivity;
    }

    @Override
    public void onClick(View v) {
        enclosingActivity.onPeopleEnrichment(v);
    }

}
