package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.fenvidex.businesscardreader.EditScreenTest.app;
import static com.fenvidex.businesscardreader.EditScreenTest.setText;
import static com.fenvidex.businesscardreader.EditScreenTest.started;
import static com.fenvidex.businesscardreader.EditScreenTest.text;
import static org.junit.Assert.assertEquals;
import static com.fenvidex.businesscardreader.LocationTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The edit screen's people enrichment through the provider the remote settings name. */
@RunWith(RobolectricTestRunner.class)
public class EnrichmentTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/** The search first finds nothing, then finds the person; the job title picked on the comparison screen lands in its field. */
	@Test
	public void enrichmentPicksLandInTheFields() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !Crm.getPrefsByKey(app(), "fc_key_type").isEmpty()); // the remote settings name the provider and its key
		main.ShowEditActivity(LocationTest.CARD, MainBaseActivity.RecognitionResultType.TEXT, false, null);
		Activity edit = Robolectric.buildActivity(EditBaseCrmActivity.class, started(main, EditBaseCrmActivity.class)).setup().get();
		setText(edit, R.id.Email, "nobody@example.org");
		setText(edit, R.id.Work, "+1 212-555-0199");
		edit.findViewById(R.id.PeopleEnrichmentBtn).performClick();
		waitFor(() -> edit.getString(R.string.de_nothing_find).equals(ShadowToast.getTextOfLatestToast()));

		setText(edit, R.id.Email, "john.smith@acme.com");
		edit.findViewById(R.id.PeopleEnrichmentBtn).performClick();
		ShadowActivity.IntentForResult[] diff = new ShadowActivity.IntentForResult[1];
		waitFor(() -> {
			ShadowActivity.IntentForResult r = shadowOf(edit).getNextStartedActivityForResult();
			if (r != null && r.requestCode == 3526) diff[0] = r;
			return diff[0] != null;
		});
		Activity pick = Robolectric.buildActivity(FullContDiffActivity.class, diff[0].intent).setup().get();
		LinearLayout list = pick.findViewById(R.id.pickList);
		for (int i = 0; i < list.getChildCount(); i += 2)
			if (((TextView) list.getChildAt(i)).getText().toString().equals(text(edit, R.id.JobPositionTitle))) {
				RadioGroup rg = (RadioGroup) list.getChildAt(i + 1);
				assertEquals("", ((RadioButton) rg.getChildAt(0)).getText().toString()); // the card's own, empty
				((RadioButton) rg.getChildAt(1)).performClick();
			}
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) pick.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertEquals(pick.getString(R.string.ok), ((Button) buttons.getChildAt(1)).getText().toString());
		buttons.getChildAt(1).performClick();
		shadowOf(edit).receiveResult(diff[0].intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("Sales Director", text(edit, R.id.JobPosition));
		assertEquals("Acme Ltd", text(edit, R.id.Company));
	}
}
