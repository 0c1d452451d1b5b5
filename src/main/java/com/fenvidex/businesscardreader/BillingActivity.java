/*
 * Screen that shows the credits left and offers a purchase through the shared Billing object. A
 * purchase that starts closes the screen; a refused one shows a long toast.
 */
package com.fenvidex.businesscardreader;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.businesscardreader.billing.Billing;

/** The app's credit offer: the credits left, and buying more through Billing. */
public class BillingActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing);
		// Credits left is total minus used: with 10 bought and 3 used, the label shows 7.
		Billing billing = Billing.getBillingPtr();
		((TextView) findViewById(R.id.creditsLeft)).setText(
				getString(R.string.billing_credits_left, billing.getTotalCount() - billing.getUsedCount()));
	}

	public void onBuyClick(View v) {
		if (Billing.getBillingPtr().purchase(this)) {
			finish();
		} else {
			Toast.makeText(this, R.string.billing_purchase_failed, Toast.LENGTH_LONG).show();
		}
	}
}
