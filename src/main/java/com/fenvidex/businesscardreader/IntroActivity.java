package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The intro on first start (request 140): its button ends it with RESULT_OK, in multi mode going on
 * to the connections list (MultiLogActivity without "Prefs"); back cancels it.
 */
public class IntroActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
	}

	public void onIntroDone(View v) {
		getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("IntroViewShowed", true).commit();
		if (CrmData.isMultiMode())
			startActivity(new Intent(this, MultiLogActivity.class));
		setResult(RESULT_OK);
		finish();
	}
}
