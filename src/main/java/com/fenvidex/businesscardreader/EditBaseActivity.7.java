/*
 * Backs the screen where a scanned card is edited before it is sent to one or more CRMs. After a
 * save it records uploaded image and audio URLs for the local contact in the SQLite `urls` table,
 * then shows a final dialog whose buttons set `GlobalVariables` flags to scan again or quit before
 * finishing. For corporate users it may first show a key or credit warning, shown at most once
 * every 180 days. It also reports progress and errors taken from `ErrorLog` and checks the
 * mandatory fields for each CRM type. The static `cardData` and the transfer and multi-CRM result
 * arrays are the state that these steps share.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.fenvidex.ui.ShowErrorDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

public class EditBaseActivity extends HandleKeyboardBaseActivity {
	
	/**
	 * Static, so every instance of this screen sees the same card. `isValidShare` and `vcardClick`
	 * read only index 0 of each field from it.
	 */
	public static CardData cardData;
	/**
	 * These three parallel arrays are indexed by transfer slot. Only the first
	 * `amazonCurrentTransferFiles` entries are read, when URLs are written to the local database.
	 */
	private boolean[] amazonIsImgFile;
	private boolean[] amazonIsSuccTransferFiles;
	private String[] amazonTransferFilesName;
	private int amazonCurrentTransferFiles;
	/**
	 * Paired by index with `arrMultiCrmSaveResultSucc`. The final dialog lists only the names
	 * whose result flag is true.
	 */
	private String[] multiCrmCheckedItemNameForSave;
	boolean[] arrMultiCrmSaveResultSucc;
	/**
	 * Set to true by both final-dialog builders before they show anything.
	 */
	private boolean launchedFinalDlg = false;
	/**
	 * `saveLocation` keeps the latest fix from each provider in its own field.
	 */
	private Location locationGPS;
	private Location locationNetwork;

	/**
	 * When true, `isValidData` skips every mandatory-field check and returns true.
	 */
	private boolean isCstmFieldLayout = false;	
	/**
	 * Each view is a row holding a `CustomEdit` input and a `CustomTitle` label. A label drawn
	 * exactly in `Color.RED` marks the row as mandatory.
	 */
	ArrayList<View> customFiledsViewArray;
	/**
	 * When true, the next message in `updateProgress` opens a `ShowErrorDialog` instead of a
	 * Toast, and the flag is reset to false.
	 */
	private boolean wasSavedDataError = false;
	
	/**
	 * Read only when the contact is also saved to the phone. If it is false, the contact-saved
	 * message is replaced by an error message.
	 */
	boolean islocalCotactSaved = false;
    
	/**
	 * Disables the whole `topLL` tree so the form can't be edited behind the dialog. The dialog is
	 * not cancelable, so it can only close through its buttons or a BACK release.
	 */
	private void finishWithDlg() {
		Log.d("EditBaseActivity", "finishWithDlg");
		
		sendAmazonTraficStatisticToGoogleAnalitic();
		// if loc_db_save_cont_id != -1
		// save to tbl urls imgPath, audioPath and amazon url
			saveImgAndAudioUrlToLocalDB();
			launchedFinalDlg = true;
			
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.topLL);
			Utils.enableDisableView(linearLayout, false);
						
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(R.string.app_name);
	
			builder.setNegativeButton(getString(R.string.scan), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// If the corporate warning was shown, the method returns here and that
					// warning's OK button finishes the screen instead.
					if(showDlgAboutEndedCorpKey()) return;
					GlobalVariables.needScanAgain = true;
					finish();
				}
			});
	
			builder.setPositiveButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The quit flag is set before the key check, so it stays set even when the
					// warning dialog takes over. `promoAction` is tried only when network offer
					// credits are above zero, and when it returns true, `finish` is skipped.
					GlobalVariables.needDestroyApk = true;
					if(showDlgAboutEndedCorpKey()) return;
					if(Utils.getCountNetworkOfferCredits(EditBaseActivity.this)>0) {
						if(promoAction()) return;
					}
					finish();
				}
			});
					
			String msg = getString(R.string.msg_dlg_lead_saved);
			if(CrmData.isMultiMode()) {
				String crmName = "";
				// Example: results {true,false,true} with names {A,B,C} build "A\nC\n", so the
				// message becomes "<saved text>:\nA\nC\n".
				for (int i = 0; i < arrMultiCrmSaveResultSucc.length; i++) {
					if(arrMultiCrmSaveResultSucc[i]) crmName = String.format("%s%s\n", crmName, multiCrmCheckedItemNameForSave[i]);
				}
				msg = String.format("%s:\n%s", msg, crmName, "");
			}
			
			DialogInterface.OnKeyListener dlgOnKeyListener = new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Only a completed BACK release that was not cancelled is handled. ACTION_DOWN
					// returns false so the event goes on to default handling.
					if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						dialog.dismiss();
						if(showDlgAboutEndedCorpKey()) return true;
						finish();
						return true;
					}
					return false;
				}
			};		
			
			// Multi-mode shows Share only when `isValidShare` passes. Single-CRM corporate users
			// get a Share button that just shows a pro-only Toast and finishes.
			if (CrmData.isMultiMode() || Crm.isCorporateUser(this)) { 
				if(CrmData.isMultiMode()) {
					if((isValidShare())) {
						builder.setNeutralButton(getString(R.string.share),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										vcardClick(true);
										Utils.sendStatistic(mTracker, "Share My Info", "Click Share", null, (long) 1);
									}
								});
					}
				}
				else {
					builder.setNeutralButton(getString(R.string.share),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Toast.makeText(EditBaseActivity.this, R.string.dlg_msg_property_available_pro_vers, Toast.LENGTH_LONG).show();
									finish();
								}
							});
				}
				builder.setMessage(msg);
				builder.setOnKeyListener(dlgOnKeyListener);
				Log.d("EditBaseActivity", "alert.show()");
				builder.show();
			} else {
				// Without a corporate or multi setup, a plain dialog is used only when the
				// selected CRM allows custom field sets. Otherwise the `Utils` dialog that also
				// offers Pro is shown.
				if(Crm.isCustomFieldSetAllow(Crm.getTypeCrmFromSet(this))) {
					builder.setMessage(msg);
					builder.setOnKeyListener(dlgOnKeyListener);
					Log.d("EditBaseActivity", "alert.show() without offer Pro");
					builder.show();
				} else {
					Utils.ShowInforamtionAndOffersBuyProAlterDlg(this,
										R.string.app_name,
										R.string.msg_dlg_lead_saved,
										R.string.quit,
										new DialogInterface.OnClickListener() {	
											@Override
											public void onClick(DialogInterface dialog, int which) {
												GlobalVariables.needDestroyApk = true;
												if(showDlgAboutEndedCorpKey()) return;
												if(Utils.getCountNetworkOfferCredits(EditBaseActivity.this)>0) {
													if(promoAction()) return;
												}
												finish();
											}
										},
										R.string.scan,
										new DialogInterface.OnClickListener() {	
											@Override
											public void onClick(DialogInterface dialog, int which) {
												GlobalVariables.needScanAgain = true;
												finish();
											}
										},
										R.string.share,
										new DialogInterface.OnClickListener() {	
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Toast.makeText(EditBaseActivity.this, R.string.dlg_msg_property_available_pro_vers, Toast.LENGTH_LONG).show();
												finish();
											}
										}
							, dlgOnKeyListener);		
				}
			}
	 }

	/**
	 * Returns true only when it actually showed the warning. It returns false for non-corporate
	 * users, for empty or invalid key info, and when the warning is throttled.
	 */
	private boolean showDlgAboutEndedCorpKey() {
		
		if (!CrmData.isCorpUser()) return false;
		
		if (!TextUtils.isEmpty(GlobalVariables.keyInfo)) {
			try {
				JSONObject js = new JSONObject(GlobalVariables.keyInfo);
				/*
					corpUsedAll":29,
					"corpTotalAll":100,
					"corpUsedUser":29,
					"corpExpireOfDay":168,
					"corpUserLimit":0,
				*/
				
				String msg = ""; 
				int usedCount = js.optInt("corpUsedAll", 0);
				int totalCount = js.optInt("corpTotalAll", 0);
				// Example: total 100 and used 29 leave 71, which is under 100, so the credit
				// warning is chosen. A total of 0 skips this branch and falls through to the
				// expiry-day test.
				if(totalCount>0 && (totalCount - usedCount) < 100) {
					msg = getString(R.string.dlg_credit_expire);
				} else {
					// `getInt` throws when the key is missing. The catch below logs it, and the
					// method returns false. A warning is shown only for 1 to 20 remaining days.
					int countOfDays = js.getInt("corpExpireOfDay");
					if(countOfDays<1 || countOfDays>20) return false; 
				}
				
				// `lsdae` holds {"last": millis}. The `1000L` forces long arithmetic because 180
				// days is 15,552,000,000 ms, which is past the int range.
				String lastShowEndKey = Crm.getPrefsByKey(EditBaseActivity.this, "lsdae");
				if(!TextUtils.isEmpty(lastShowEndKey)) {
					JSONObject jsd = new JSONObject(lastShowEndKey);
					long lastStartMSec = jsd.optLong("last", 0);
					long currMSec = Calendar.getInstance().getTimeInMillis();
					long deltMSec = currMSec - lastStartMSec;
					if(deltMSec < 1000L*60*60*24*30*6) return false;
				}

				// The timestamp is saved before the dialog appears, so the next warning is held
				// back 180 days from now.
				JSONObject jsd = new JSONObject();
				jsd.put("last", Calendar.getInstance().getTimeInMillis());
				Crm.savePrefsByKey(EditBaseActivity.this, "lsdae", jsd.toString());
				
				AlertDialog.Builder alert = new AlertDialog.Builder( this );
				alert.setTitle(R.string.warning);
				// An empty message means the expiry-day path was taken, so the generic key-expire
				// text is used.
				msg = TextUtils.isEmpty(msg) ? getString(R.string.dlg_key_expire) : msg;
				alert.setMessage(msg);
				alert.setCancelable(false);
				alert.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				alert.show();
				return true;
			} catch (Exception e) {
				Log.e("EditBaseActivity", "showDlgAboutEndedCorpKey E: " + e.getMessage());
			}
		}
		return false;
	}
	
	/**
	 * A negative stored contact id means no local contact was saved, so nothing is written. The
	 * image path is added only on the insert path.
	 */
	private void saveImgAndAudioUrlToLocalDB() {
		long loc_db_save_cont_id = Crm.getLongPrefsByKey(this, "loc_db_save_cont_id"); 
		if (loc_db_save_cont_id < 0) {
			return;
		}
		
		Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB: " + loc_db_save_cont_id);
		
		String imgPath = Crm.getPrefsByKey(this, "path_image_uri_fs");
		boolean bRequestInsert = Crm.getBoolPrefsByKey(this, "img_loc_path_insert");
		
		boolean bImgExsit = false;
		boolean bAudioExsit = false;
		
		ContentValues vals = new ContentValues();
		
		Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB  bRequestInsert: " + bRequestInsert);
		
		if(bRequestInsert && !TextUtils.isEmpty(imgPath)) {
			vals.put("img", imgPath);
			bImgExsit = true;			
		}
		
		// `put` replaces an earlier value, so when several audio transfers succeed, the last one
		// wins. Any successful transfer sets `bAudioExsit`, image transfers included. A failure at
		// one index is logged and the loop goes on.
		for (int i = 0; i < amazonCurrentTransferFiles; i++) {
			try {
				if(amazonIsSuccTransferFiles[i]) {
					bAudioExsit = true;		
					if(!amazonIsImgFile[i]) {
						vals.put("audio",amazonTransferFilesName[i]);
						vals.put("s3_audio",getAmazonURL(i));
					}
					else {
						vals.put("s3_img",getAmazonURL(i));
					}
				}
			} catch (Exception e) {
				Log.e("EditBaseActivity", "saveImgAndAudioUrlToLocalDB E: " + e.getMessage());
			}
		}
		
		// With no image path and no successful transfer there are no columns to write.
		if (!bImgExsit && !bAudioExsit) {
			return;
		}

		try {
			SQLiteDatabase db = DBManager.getInstance().openDatabase();
			if (db != null) {
				// An insert creates a new row tied to `contact_id`. Otherwise the existing rows
				// for that contact are updated with the same values.
				if(bRequestInsert) {
					vals.put("contact_id", loc_db_save_cont_id);
					long id = db.insert("urls",null , vals); 
					Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB insert rows count: " + id);
				} else {
					String where = "contact_id = ?";
					String[] whereParams = {"" + loc_db_save_cont_id};
					long deleteCnt = db.update("urls", vals, where, whereParams);
					Log.d("EditBaseActivity", "saveImgAndAudioUrlToLocalDB updated rows count: " + deleteCnt);
				}
				
				
				
				DBManager.getInstance().closeDatabase();
			}
		} catch (Exception e) {
			Log.e("EditBaseActivity", "saveImgAndAudioUrlToLocalDB E1: " + e.getMessage());
		}
		
	}
	
	/**
	 * Used when only the contact is saved. Unlike `finishWithDlg`, it does not disable the form,
	 * does not check the corporate key, and leaves the dialog cancelable.
	 */
	private void finishWithDlgOnlySaveContact() {
		Log.d("EditBaseActivity", "finishWithDlgOnlySaveContact");
		sendAmazonTraficStatisticToGoogleAnalitic();
		
		saveImgAndAudioUrlToLocalDB();

		launchedFinalDlg = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);

		builder.setNegativeButton(getString(R.string.scan),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GlobalVariables.needScanAgain = true;
						finish();
					}
				});

		builder.setPositiveButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GlobalVariables.needDestroyApk = true;
						finish();
					}
				});
		
		String msg = getString(R.string.msg_dlg_contact_saved);

		// The error text replaces the success text only when a local phone save was requested and
		// did not succeed.
		if(isSaveInLocalContacts()) {
			if(!islocalCotactSaved) {
				msg = getString(R.string.toast_error_save_to_phone);				
			}
		}
		
		DialogInterface.OnKeyListener dlgOnKeyListener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
					finish();	
					return true;
				}
				return false;
			}
		};		
		
		if (CrmData.isMultiMode() || Crm.isCorporateUser(this)) {
			if(CrmData.isMultiMode()) {
				if((isValidShare())) {
					builder.setNeutralButton(getString(R.string.share),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									vcardClick(true);
								}
							});
				}
			}
			else {
				builder.setNeutralButton(getString(R.string.share),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(EditBaseActivity.this, R.string.dlg_msg_property_available_pro_vers, Toast.LENGTH_LONG).show();
								finish();
							}
						});
			}
			builder.setMessage(msg);
			builder.setOnKeyListener(dlgOnKeyListener);
			Log.d("EditBaseActivity", "alert.show()");
			builder.show();
		} else {
			// This fallback is used for every single-CRM, non-corporate user, with no
			// custom-field-set test as in `finishWithDlg`.
			Utils.ShowInforamtionAndOffersBuyProAlterDlg(this,
								R.string.app_name,
								R.string.msg_dlg_lead_saved,
								R.string.quit,
								new DialogInterface.OnClickListener() {	
									@Override
									public void onClick(DialogInterface dialog, int which) {
										GlobalVariables.needDestroyApk = true;
										finish();
									}
								},
								R.string.scan,
								new DialogInterface.OnClickListener() {	
									@Override
									public void onClick(DialogInterface dialog, int which) {
										GlobalVariables.needScanAgain = true;
										finish();
									}
								},
								R.string.share,
								new DialogInterface.OnClickListener() {	
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Toast.makeText(EditBaseActivity.this, R.string.dlg_msg_property_available_pro_vers, Toast.LENGTH_LONG).show();
										finish();
									}
								}
					, dlgOnKeyListener);		
		}
	}

	private boolean isValidShare() {

		String Email = cardData.getField("Email", 0);
		if (TextUtils.isEmpty(Email)) {
			return false;
		}

		if (!Utils.isEmailValid(Email)) { 
			return false;
		}

		// check for full name
		String FirstName = cardData.getField("FirstName", 0);
		String LastName = cardData.getField("LastName", 0);

		if (TextUtils.isEmpty(FirstName) && TextUtils.isEmpty(LastName)) {
			return false;
		}

		return true;
	}

	// sends the vcard by email as an attachment
	private void vcardClick(boolean shareInfo) {
		Log.d("EditBaseActivity", "vcardClick");
		SharedPreferences preferences = getSharedPreferences("Prefs",
				Context.MODE_PRIVATE);
		// When vCard data was saved before, `generated.vcf` is written in the app's external files
		// directory. It is then mailed to the card's email, with the greeting using FirstName or
		// falling back to LastName. The screen finishes whether or not the file is created.
		if (preferences.getBoolean("vcf_data_saved", false)) {
			File vcfPath = new File(this.getExternalFilesDir(null),
					"generated.vcf");
			boolean result = Utils.createVCFile(this, vcfPath);

			if (!result) {
				Toast.makeText(this, R.string.toast_error_create_vcf,
						Toast.LENGTH_LONG).show();
				finish();
			} else {

				String Email = cardData.getField("Email", 0);

				// get name for letter
				String strName = cardData.getField("FirstName", 0);
				if (TextUtils.isEmpty(strName)) {
					strName = cardData.getField("LastName", 0);
				}

				String text = Utils.createTextLetter(this, strName);

				Utils.sendVcfMail(this, vcfPath.getAbsolutePath().toString(),
						Email, text);
				finish();
			}
		} else {
			// Without saved vCard data, `VcardDataActivity` is opened with request code 3525 only
			// for a share. Otherwise the screen just finishes.
			if (shareInfo) {

				Intent i = new Intent(this, VcardDataActivity.class);
				startActivityForResult(i, 3525);
			} else {
				finish();
			}
		}
	}

	/**
	 * `ErrorLog` is cleared after its text is added, so the same error isn't reported twice.
	 * Unlike `updateProgress`, this leaves the buttons' enabled state unchanged.
	 */
	private void updateProgressForAmazonTransf(boolean showProgress, String msg) {
		if (ErrorLog.isError()) {
			if (!TextUtils.isEmpty(msg))
				msg += "\n";
			msg += ErrorLog.get();
			ErrorLog.Clear();
		}
		if (!TextUtils.isEmpty(msg))
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarEdit);
		pb.setVisibility(showProgress ? View.VISIBLE : View.GONE);

	}
	
	private void updateProgress(boolean showProgress, String msg) {

		String addMsg = "";
		String crashErrMsg = "";
		String addDetail = "";

		if (ErrorLog.isError()) {
			if (!TextUtils.isEmpty(msg)) {
				msg += "\n";
			} else {
				// An unknown error from a LOGIN task with no caller message gets the CRM-create
				// error text as its message.
				if (!ErrorLog.isKnownError() && ErrorLog.getTypeTask() == ErrorLog.TypeTask.LOGIN) {
					addMsg = getString(R.string.prefs_crm_create_error_msg) + "\n";
				}
			}
			msg += addMsg;

			// The raw error and its detail go only to `ShowErrorDialog`. The Toast path shows just
			// `msg`.
			crashErrMsg = ErrorLog.get();
			addDetail = ErrorLog.getDetail();
			ErrorLog.Clear();
		}

		if (!TextUtils.isEmpty(msg)) {
			if (wasSavedDataError) {
				ShowErrorDialog showErrorDialog = new ShowErrorDialog(this, "", msg, crashErrMsg, addDetail);
				showErrorDialog.run();
				wasSavedDataError = false;
			} else
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarEdit);
		pb.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		// Buttons are disabled while the progress bar shows, which blocks repeated actions during
		// a save.
		setButtonsEnable(!showProgress);
	}

	/**
	 * A fix from any provider other than GPS or network is ignored. A null location is logged and
	 * dropped.
	 */
	private void saveLocation(Location location) {
		try {
			if (location != null) {
				if (location.getProvider().equalsIgnoreCase(
						LocationManager.GPS_PROVIDER)) {
					locationGPS = location;
				} else if (location.getProvider().equalsIgnoreCase(
						LocationManager.NETWORK_PROVIDER)) {
					locationNetwork = location;
				}
			} else {
				Log.e("EditBaseActivity",
						"saveLocation -> Location parameter is null!");
			}
		} catch (Exception e) {
			Log.e("EditBaseActivity", "saveLocation E: " + e.getMessage());
		}
	}

	/**
	 * Subclasses override this with the real CRM send. The base version only logs and returns
	 * false.
	 */
	protected boolean sendToCrm() {
		Log.e("EditBaseActivity", "sendToCrm() dont override!!");
		return false;
	}

	/**
	 * Example: {"result":"success"} returns true. {"result":"ERROR"} without "code" or "message"
	 * throws, is logged, and gives false, as does text that isn't JSON.
	 */
	protected boolean checkJsonResult(String responseData) {
		boolean result = false;
		try {
			JSONObject jobj = new JSONObject(responseData);
			String resultStr = jobj.getString("result");

			if (resultStr.equalsIgnoreCase("SUCCESS")) {

				result = true;
			} else {
				String codeStr = jobj.getString("code");
				String messageStr = jobj.getString("message");

				Log.d("EditBaseActivity", "checkJsonResult Err: " + "resultStr="
						+ resultStr + "; " + "codeStr=" + codeStr + "; "
						+ "messageStr=" + messageStr);
				return false;
			}
		} catch (JSONException e) {
			Log.e("EditBaseActivity",
					"checkJsonResult Err parsing responded data. E: "
							+ e.getMessage() + "; resp:" + responseData);
		}
		return result;
	}

	/**
	 * Scrolls `mainScrollView` to the field's bottom edge so the focused field is brought into
	 * view.
	 */
	private void showAndPosositionMandatoryField(EditText et) {
		Toast.makeText(getApplicationContext(),
				getString(R.string.fill_mandatory_fields_msg),
				Toast.LENGTH_SHORT).show();
		et.setFocusableInTouchMode(true);
		et.requestFocus();
		ScrollView sv = (ScrollView) findViewById(R.id.mainScrollView);
		sv.scrollTo(0, et.getBottom());
		Log.d("EditBaseActivity",
				"showAndPosositionMandatoryField isValidData false");
	}

	/**
	 * Stores 1 under `cr_custom_fld` for yes and 2 for no, then resumes the save through
	 * `continueSaveData(view)` in both cases. Cancel is disabled, so one of the two must be
	 * chosen.
	 */
	private void showAskCreateBcrCustomFieldDialog(
			final View view, final int titleId, final String msgString, final int yesText, final int noText) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(titleId);
		alert.setMessage(msgString);

		alert.setPositiveButton(yesText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("EditBaseActivity", "showAskCreateBcrCustomFieldDialog press Yes " + which);
				Crm.savePrefsByKey(EditBaseActivity.this, "cr_custom_fld", 1);
				continueSaveData(view);
			}
		});
		alert.setNegativeButton(noText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("EditBaseActivity", "showAskCreateBcrCustomFieldDialog press No " + which);
				Crm.savePrefsByKey(EditBaseActivity.this, "cr_custom_fld", 2);
				continueSaveData(view);
			}
		});
		alert.setCancelable(false);
		alert.show();
	}
	
	/**
	 * In multi-mode it checks which CRMs are logged in. Otherwise it checks the single selected
	 * CRM type. Only pipedrivecrm and amocrm return true.
	 */
	private boolean isCrmRequaedCreateCustomField() {
		// for pipedrive & amoCrm if custom field not set we show dlg for ask if create prop "Business Card Reader" or not
		boolean isNeedCreateCustomField = false;
		if(CrmData.isMultiMode()) {
			if(CrmData.isLoggedSaved("pipedrivecrm")
					|| CrmData.isLoggedSaved("amocrm")) {
				isNeedCreateCustomField = true;
			}	
		} else {
			if(Crm.getTypeOfCrm(this).equalsIgnoreCase("pipedrivecrm")
					|| Crm.getTypeOfCrm(this).equalsIgnoreCase("amocrm")	
					) {
				isNeedCreateCustomField = true;
			}
		}
		
		return isNeedCreateCustomField;
	}

	/**
	 * Checks run in order and stop at the first empty field, which gets focus. For orocrm,
	 * LastName is checked before FirstName.
	 */
	protected boolean isValidData() {
		
		boolean isValid = true;

		//check for custom fields
		if (isCstmFieldLayout) return true;
		
		if (Crm.getTypeOfCrm(this).equalsIgnoreCase("basecrm") 
				|| Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")
				|| Crm.getTypeOfCrm(this).equalsIgnoreCase("vtigercrm") 
				|| Crm.getTypeOfCrm(this).equalsIgnoreCase("zohocrm")
				|| Crm.getTypeOfCrm(this).equalsIgnoreCase("apptivocrm")
				|| Crm.getTypeOfCrm(this).equalsIgnoreCase("orocrm")) {
			
			EditText fieldLastName = (EditText) findViewById(R.id.LastName);
			String valueLastName = fieldLastName.getText().toString();
			
			if (TextUtils.isEmpty(valueLastName) ) {
				showAndPosositionMandatoryField(fieldLastName);
				return false;
			}
		}
		
		if (Crm.getTypeOfCrm(this).equalsIgnoreCase("orocrm")) {
			
			EditText fieldFirstName = (EditText) findViewById(R.id.FirstName);
			String valueFirstName = fieldFirstName.getText().toString();
			
			if (TextUtils.isEmpty(valueFirstName)) {
				showAndPosositionMandatoryField(fieldFirstName);
				return false;
			}
		}
		
		if (Crm.getTypeOfCrm(this).equalsIgnoreCase("highrisecrm")) {			
			
			EditText fieldFirstName = (EditText) findViewById(R.id.FirstName);
			String valueFirstName = fieldFirstName.getText().toString();
			
			if (TextUtils.isEmpty(valueFirstName)) {
				showAndPosositionMandatoryField(fieldFirstName);
				return false;
			}
		}
		
		//check for custom fields
		if(Crm.isSupprtCrm(this) && Crm.isCrmSupportCustomFields(this).equalsIgnoreCase("yes")) {
			
    		// A custom row counts as mandatory only when its title color equals `Color.RED`
    		// exactly. Rows are checked in list order.
    		if(customFiledsViewArray != null) {    		
	    		for (View view : customFiledsViewArray) {
					EditText et = (EditText) view.findViewById(R.id.CustomEdit);
					String value = et.getText().toString();
	                
	                TextView tv = (TextView)view.findViewById(R.id.CustomTitle);
	                if((tv.getCurrentTextColor() == Color.RED) && TextUtils.isEmpty(value)) {
	                	Toast.makeText(getApplicationContext(), getString(R.string.fill_mandatory_fields_msg),  Toast.LENGTH_SHORT).show();
		            	et.setFocusableInTouchMode(true);
		                et.requestFocus();
		                return false;
	                }
				}
    		}
		}	
		
		return isValid;
	}
	
}
