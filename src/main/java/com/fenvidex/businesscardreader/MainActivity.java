package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.net.Uri;

/** The launcher: the main screen, which opens the edit screen with each recognition result. */
public class MainActivity extends MainBaseActivity {
	@Override
	protected void ShowEditActivity(String resultToDisplay, RecognitionResultType resultType, boolean copyCash, Uri imgUri) {
		Intent intent = new Intent(this, EditBaseCrmActivity.class);
		intent.putExtra("CARD_" + resultType.name(), resultToDisplay);
		intent.putExtra("imageUri", imgUri);
		// a vCard sent to the app or scanned is handed over once: onResume must not open it again
		bDataFromVcard = false;
		startActivity(intent);
	}
}
