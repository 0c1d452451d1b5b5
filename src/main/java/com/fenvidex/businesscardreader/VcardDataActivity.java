/*
 * An activity that edits thirteen vCard fields (names, work and mobile phones, email, web,
 * company, job title and address) and keeps them in the "Prefs" SharedPreferences. onCreate fills
 * the form from stored values when "vcf_data_saved" is true, otherwise from the device owner's
 * profile name, then from the account email. Save writes every field back and returns RESULT_OK;
 * cancel and back return RESULT_CANCELED without saving. PREFS_VCF and ID are parallel arrays, so
 * key i always belongs to view i, and the save, load and clear loops all depend on that pairing.
 * The activity can also look up .vcf files and contacts matching an account email.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.ui.SmartSeekFile;

public class VcardDataActivity extends BaseActivity {
	
	private static String LOG_TAG = "VcardDataActivity";
	
	/**
	 * Account names; onCreate sets it to a one-element array, so onGoogleAccClick reads acc[0]
	 * unless more entries are added.
	 */
	private String acc[] = null;
	/**
	 * Assigned only in onFindVcdClick when more than one file is found, and read in
	 * onGoogleAccClick when acc has more than one entry.
	 */
	Spinner spinner;
	
	/**
	 * Preference keys, in the same order as the view IDs in ID; adding a field means adding to
	 * both arrays at the same index.
	 */
	String[] PREFS_VCF = new String[] { "vcf_fn", "vcf_ln", "vcf_ph_w", "vcf_ph_m",
			"vcf_email", "vcf_web", "vcf_comp", "vcf_job_title", "vcf_street",
			"vcf_city", "vcf_reg", "vcf_zip", "vcf_country" };
	
	int[] ID = new int[] { R.id.FirstName, R.id.LastName, R.id.Work, R.id.Mobile,
			R.id.Email, R.id.Web, R.id.Company, R.id.JobPosition,
			R.id.StreetAddress, R.id.City, R.id.Region, R.id.ZipCode, R.id.Country };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.vcard_data);
		 
		 Intent intent = getIntent();
		 
		 if (intent != null) {
			 intent.getBooleanExtra("Prefs", false);
		 }
		 
		 if (GoogleHelper.getInstance() != null)
			 GoogleHelper.getInstance().setContext(this);
		 acc = new String[] { GoogleHelper.getEmailAccount() };
		 
		 // saveDataToShPref sets this flag only when at least one field was non-empty, so saving
		 // an all-blank form brings back the profile defaults next time.
		 if (getSharedPreferences("Prefs", 
				 MODE_PRIVATE).getBoolean("vcf_data_saved", false)) {
			 loadDataFromShPref();
		 } else {
			 dataFromProfile();
			 // dataFromProfile sets only the name fields, so the account email is used only when
			 // the Email field is still empty after it.
			 if (TextUtils.isEmpty(((EditText)findViewById(R.id.Email)).getText().toString())) {
				 if (googleHelper != null)
					 ((EditText)findViewById(R.id.Email)).setText(GoogleHelper.getEmailAccount());
			 }
		 }
		 		 
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "onStart"); 
	}
	
	public void onCancelClick(View v) {
		Log.d(LOG_TAG, "onCancelClick");
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onSaveClick(View v) {
		Log.d(LOG_TAG, "onSaveClick");
		saveDataToShPref();
		setResult(RESULT_OK);
		finish();
	}
	
	public void onClearClick(View v) {
		Log.d(LOG_TAG, "onClearClick");
		clearAllFields();
	}
	
	public void onGoogleAccClick(View v) {
		// acc holds the app's account (set in onCreate); with more than one account, the spinner
		// selection wins over acc[0].
		String acc_name = acc[0];
		if (acc.length > 1)
			acc_name = spinner.getSelectedItem().toString();
		Log.d(LOG_TAG, "onGoogleAccClick: " + acc_name);
		// dataAcc only queries and logs contact rows; the form's name fields are then refilled
		// from the profile.
		dataAcc(acc_name);
		dataFromProfile();
	}
	
	public void onFindVcdClick(View v) {
		Log.d(LOG_TAG, "onFindVcdClick");
		
		SmartSeekFile seekerFileV = new SmartSeekFile();
		String fileNames[] = seekerFileV.seek(".vcf");
		
		// A null result from seek means no .vcf file was found; a single result makes no spinner
		// appear, its path is shown instead.
		if (fileNames == null) {
			Toast.makeText(this
				, R.string.toast_vcf_not_found, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// With several files, the spinner replaces the path label and lists them.
		if (fileNames.length > 1) {
			
			spinner = (Spinner) findViewById(R.id.spinnerFoundFiles);
			spinner.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.filePath)).setVisibility(View.GONE);
	
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item, fileNames);
	
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
			spinner.setAdapter(adapter);
			
			spinner.setSelection(0);
			// Opens the dropdown at once so the user can pick a file straight away.
			spinner.performClick();
		} else
			((TextView)findViewById(R.id.filePath)).setText(fileNames[0]);
	}
	
	/**
	 * Reads display_name from the single profile row and splits it on spaces: "Ann Lee Smith"
	 * gives first name "Ann" and last name "Lee", and later parts are dropped. Any exception,
	 * including a failed query, is logged, and the fields keep their values.
	 */
	private void dataFromProfile() {
		Log.d(LOG_TAG, "dataFromProfile");
		
		try{
		String PROJECTION[] = new String[] {
				"display_name",
				"photo_id"};

		Cursor names = getContentResolver().query(android.provider.ContactsContract.Profile.CONTENT_URI, PROJECTION, null, null, null);
		
		int totalCount = names.getCount();
		
		names.moveToFirst();
		int startPosition = names.getPosition();
		
		// The fields are filled only when there is exactly one profile row and the cursor is on
		// it.
		if (totalCount == 1 && startPosition == 0)
		{
			// reads the single profile row, at most two attempts
			for (int attempt = 0; attempt < 2; attempt++)
			{
				String name = names.getString(0);
				long photoId = names.getLong(1);

				Log.d(LOG_TAG, "names name: " + name + "; photoId" + photoId);
				// An empty name goes to the second attempt, which rereads the same row because the
				// cursor is not moved.
				if (TextUtils.isEmpty(name)) 
					continue;
				String splittedName[] = name.split(" ");
				
				String given = splittedName[0];
				String family = "";
				
				if (splittedName.length > 1)
				family = splittedName[1];
				
				Log.d(LOG_TAG, "given " + given + "; family " + family);
				
				((EditText)findViewById(R.id.FirstName)).setText(given);
				((EditText)findViewById(R.id.LastName)).setText(family);
				break;
			}
		}
		names.close();
		} catch(Exception e) {
			Log.e(LOG_TAG, "dataFromProfile E2: " + e.getMessage());
		}
	}
	
	/**
	 * Finds Email rows whose address equals emailAddress, keeping the contact ID of the last row
	 * and the longest non-null display name across rows. It then lists that contact's phone
	 * numbers in the log. A null or empty address skips every query.
	 */
	public void dataAcc(String emailAddress) {
		if (!TextUtils.isEmpty(emailAddress)) {
			
			ContentResolver cr = getContentResolver();
			
			String contactId = null;
			String email = null;
			String name = null;
	
			Cursor emailCur = cr.query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Email.DATA + " = ?", 
					new String[] { emailAddress },
					null);
			while (emailCur.moveToNext()) {

				contactId = emailCur
						.getString(emailCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));

				email = emailCur
						.getString(emailCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

				String tempName = emailCur
						.getString(emailCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));

				// Example: rows named "Ann" then "Ann Smith" leave name as "Ann Smith", because
				// only a strictly longer name replaces the one held.
				if (tempName != null && (name == null || tempName.length() > name.length()))
					name = tempName;

				Log.d(LOG_TAG, "Got contacts ID: " + contactId + " Email: " + email
						+ " Name: " + name);
			}
			emailCur.close();
			
			if (contactId !=null) {
				Cursor cur = cr.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
						new String[] { contactId }, null);
				while (cur.moveToNext()) {
					String phone = cur
							.getString(cur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					Log.d(LOG_TAG, "Got contacts phone: " + phone);
				}
				cur.close();
			}
		}
	}
	
	/**
	 * Stores every field, empty ones included, so a later load restores blanks as well. commit
	 * writes synchronously, so the values are stored before onSaveClick finishes the activity.
	 */
	private void saveDataToShPref() {
		 Log.d(LOG_TAG, "saveDataToShPref");
		 
		 SharedPreferences.Editor editor = getSharedPreferences("Prefs", 
				 MODE_PRIVATE).edit();
		 boolean dataExist = false;
		 for (int i = 0; i < PREFS_VCF.length; i++) {
			 String str = ((EditText)findViewById(ID[i])).getText().toString();
			 editor.putString(PREFS_VCF[i], str);
			 if (!dataExist && !TextUtils.isEmpty(str))
				 dataExist = true;
		 }
		 editor.putBoolean("vcf_data_saved", dataExist);
		 editor.commit();
	}
	
	private void loadDataFromShPref() {
		 Log.d(LOG_TAG, "loadDataFromShPref");
		 
		 // A key that was never stored loads as an empty string.
		 for (int i = 0; i < PREFS_VCF.length; i++) {
			 ((EditText)findViewById(ID[i])).setText(
					 getSharedPreferences("Prefs", 
					 MODE_PRIVATE).getString(PREFS_VCF[i], ""));
		 }
	}
	
	/**
	 * Only the views are cleared; the stored values stay until Save is pressed.
	 */
	private void clearAllFields() {
		Log.d(LOG_TAG, "clearAllFields");
		
		for (int i = 0; i < PREFS_VCF.length; i++) {
			 ((EditText)findViewById(ID[i])).setText("");
		}
	}
}
