package com.fenvidex.businesscardreader;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/** The intro on first start (request 140): its button ends it with RESULT_OK; back cancels it. */
public class IntroActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
	}

	public void onIntroDone(View v) {
		getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("IntroViewShowed", true).commit();
		setResult(RESULT_OK);
		finish();
	}
}
