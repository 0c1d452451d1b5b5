/*
 * Supports a contact-card edit screen: it loads custom-field JSON from an app-private file, fills
 * address fields from a cached location, shows campaign-selection and location-settings dialogs,
 * and handles the results of gallery, camera and comparison screens. The field-comparison flow
 * runs across two methods. deProcessingResult turns a JSON result into entries in the shared
 * GlobalVariables.arrayFCD list and starts FullContDiffActivity with request code 3526.
 * onActivityResult then writes the chosen values back into the form and clears the list. The
 * isCstmFieldLayout flag decides whether each step works on fixed EditText ids or on
 * SettingItemView rows found by name.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import com.fenvidex.businesscardreader.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditBaseActivity extends HandleKeyboardBaseActivity {

	/**
	 * Static, so it is shared by every instance and outlives any one activity; UpdateAddress skips
	 * it when null.
	 */
	public static CardData cardData;

//Location
	private long locationLastUpdateTime;
	/**
	 * An empty locationCountry makes isNeedLocationUpdate ask for a refresh whatever the timestamp
	 * says.
	 */
	private String locationCountry;
	private String locationCity;
	private String locationRegion;

	/**
	 * Reads the whole of "fields.xml" from app-private storage and parses it as one JSON object.
	 * It returns null if the file cannot be opened or read, or if the text is not valid JSON.
	 * Errors are logged, never thrown.
	 */
	private JSONObject loadCustomFieldsJson() {
		JSONObject customFieldsJSON = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(openFileInput("fields.xml")));

			// Read buffered reader into StringBuffer
			StringBuffer sb = new StringBuffer();
			char[] buff = new char[1024];
			int br;
			// read returns -1 at end of stream, so the loop stops there and appends only the chars
			// actually read in each pass.
			while ((br = reader.read(buff)) > 0) {
				sb.append(buff, 0, br);
			}
			// Parse JSON string
			try {
				customFieldsJSON = new JSONObject(sb.toString());
			} catch (JSONException err) {
				Log.e("EditBaseActivity", "loadCustomFieldPrefsJson E: " + err.getMessage());
			}
		} catch (IOException err) {
			Log.e("EditBaseActivity", "loadCustomFieldPrefsJson E1: " + err.getMessage());
		} finally {
			// The finally block runs on every path, so the reader is closed even when reading or
			// parsing failed.
			if (customFieldsJSON == null)
				Log.d("EditBaseActivity", "customFieldsJSON == null");
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException err) {
					Log.e("EditBaseActivity", "loadCustomFieldPrefsJson E2: " + err.getMessage());
				}
			}
		}
		return customFieldsJSON;
	}

	/**
	 * Returns false when the preference has never been set.
	 */
	protected boolean isDetectCountry(Context context) {
		return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_detect_country_key), false);
	}

	/**
	 * Starts a LocationTask only when the cached location is stale. Any exception from starting it
	 * is logged and swallowed.
	 */
	private void getAddress() {
		try {
			if (isNeedLocationUpdate()) {
				new LocationTask(this).execute();
			}
		} catch (Exception e) {
			Log.e("EditBaseActivity", "updateLocationValue GeoIp E: " + e.getMessage());
		}
	}

	/**
	 * Pushes the cached location into cardData first. Then, only if country detection is enabled,
	 * it fills City, Region and Country, but only where the field is empty and the cached value is
	 * not, so text the user typed is never overwritten.
	 */
	private void UpdateAddress() {
		if (cardData != null) {
			cardData.setAddress(this, locationCity, locationRegion, locationCountry);
		}

		if (isDetectCountry(this)) {
			String city = ((EditText) findViewById(R.id.City)).getText().toString();
			String region = ((EditText) findViewById(R.id.Region)).getText().toString();
			String country = ((EditText) findViewById(R.id.Country)).getText().toString();

			if (TextUtils.isEmpty(city) && !TextUtils.isEmpty(locationCity)) {
				((EditText) findViewById(R.id.City)).setText(locationCity);
			}
			if (TextUtils.isEmpty(region) && !TextUtils.isEmpty(locationRegion)) {
				((EditText) findViewById(R.id.Region)).setText(locationRegion);
			}
			if (TextUtils.isEmpty(country) && !TextUtils.isEmpty(locationCountry)) {
				((EditText) findViewById(R.id.Country)).setText(locationCountry);
			}
		}
	}

	/**
	 * Example: last update at 1,000,000 ms and now 1,600,001 ms gives 1,600,000 < 1,600,001, so it
	 * returns true; at exactly 1,600,000 it stays false unless the country is empty.
	 */
	private boolean isNeedLocationUpdate() {
		boolean needUpdate = false;
		// location is refreshed at most every 10 minutes
		if (TextUtils.isEmpty(locationCountry) || (locationLastUpdateTime + 600000L) < new Date().getTime()) {
			needUpdate = true;
		}
		return needUpdate;
	}


//Transfer file to Amazon
	private String amazonTransferFilesName[];
	/**
	 * These arrays are parallel with amazonTransferFilesName: index i describes one file, and all
	 * must hold at least amazonCountTransferFiles entries.
	 */
	private boolean amazonIsSuccTransferFiles[];
	private boolean amazonIsImgFile[];
	private int amazonCountTransferFiles;

	/**
	 * Counts successful transfers split into image and other files, but sends at most one "Image"
	 * and one "Audio" event, each with value 1. Example: three successful images and no others
	 * send a single Image event.
	 */
	private void sendAmazonTraficStatisticToGoogleAnalitic() {
		Log.d("EditBaseActivity", "sendAmazonTraficStatToGA");
		int imgCountSend = 0;
		int amCountSend = 0;
		for (int i = 0; i < amazonCountTransferFiles; i++) {
			if (amazonIsSuccTransferFiles[i]) {
				File f = new File(amazonTransferFilesName[i]);
				f.length();
				if (amazonIsImgFile[i]) {
					imgCountSend++;
				} else {
					amCountSend++;
				}
			}
		}
		if (imgCountSend > 0) {
			Utils.sendStatistic(mTracker, "Transfer File", "Image", null, (long) 1);
		}
		if (amCountSend > 0) {
			Utils.sendStatistic(mTracker, "Transfer File", "Audio", null, (long) 1);
		}

	}


	//----Start CampaignSelectDlg---------------------------------------------------------------
	private JSONObject campaignJSON;
	/**
	 * When true, fields live in SettingItemView rows looked up by name; when false, in fixed
	 * EditText ids. This flag changes behaviour in the campaign dialog, onActivityResult,
	 * deProcessingResult and getParsData.
	 */
	private boolean isCstmFieldLayout;
	/**
	 * Passes the current campaign name to replaseSivTextName so the custom-layout row shows the
	 * new selection.
	 */
	private void refreshCustFieldCampaign() {
		replaseSivTextName(getCurrentCampaignName());
	}

	/**
	 * Builds a single-choice dialog from campaignJSON, which must hold an int "count" and a
	 * "records" array of objects with "name" and "id". Any failed check or JSON error is caught at
	 * the end and logged, and then no dialog is shown.
	 */
	private void dlgSelectCampaign(Context context, DialogInterface.OnClickListener lClick) {
		String predCampaign;
		RadioGroup.OnCheckedChangeListener lCheck;
		Log.d("EditBaseActivity", "dlgSelectCampaign " + campaignJSON.toString(),5);
		try {
			if (campaignJSON == null) throw new RuntimeException("campaignJSON == null");
			int cnt = campaignJSON.getInt("count");
			// With fewer than two campaigns there is nothing to choose between, so the dialog is
			// not built.
			if (cnt < 2) throw new RuntimeException("campaignJSON count = " + cnt);
			JSONArray ja = campaignJSON.getJSONArray("records");
			if (ja.length() != cnt) throw new RuntimeException("ja.length() != " + cnt);
			String[] arrayNames = new String[cnt];
			String[] arrayIds = new String[cnt];
			int[] arrayIdsRb = new int[cnt];
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setCancelable(false);
			b.setTitle(R.string.app_name);
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.remind_select_view, null);
			((TextView) v.findViewById(R.id.tvRemindMessage)).setText(R.string.tv_campaign_select_name_dld);
			JSONObject tmpJSON = ja.getJSONObject(0);
			arrayNames[0] = tmpJSON.getString("name");
			arrayIds[0] = tmpJSON.getString("id");
			RadioGroup rg = (RadioGroup) v.findViewById(R.id.rg_acc);
			b.setView(v);
//--------------------------------------------------
			lCheck = new RadioGroup.OnCheckedChangeListener() {
				// Only logs the index; the choice is read when Select is pressed.
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton rb = (RadioButton) rg.findViewById(checkedId);
					int idx = rg.indexOfChild(rb);
					Log.d("EditBaseActivity", "dlgSelectCampaign onCheckedChanged idx " + idx);
				}
			};
			rg.setOnCheckedChangeListener(lCheck);
//-------------------------------------------------

			RadioButton rb = (RadioButton) v.findViewById(R.id.rb0);
			// The first record reuses the rb0 button from the layout; later records get new
			// buttons copying its layout params.
			rb.setText(arrayNames[0]);
			arrayIdsRb[0] = rb.getId();
			// Captured before any selection so Cancel can tell whether a campaign had been chosen
			// before.
			predCampaign = getCurrentCampaignName();
			// rb0 is checked first so something is always selected. A later case-insensitive name
			// match in the loop checks that button instead, and the group unchecks rb0.
			rb.setChecked(true);
			ViewGroup.LayoutParams params = rb.getLayoutParams();
			for (int i = 1; i < cnt; i++) {
				tmpJSON = ja.getJSONObject(i);
				arrayNames[i] = tmpJSON.getString("name");
				arrayIds[i] = tmpJSON.getString("id");
				rb = new RadioButton(context);
				rb.setLayoutParams(params);
				rb.setGravity(Gravity.CENTER_VERTICAL);
				rb.setText(arrayNames[i]);
				rg.addView(rb);
				// The id is recorded after addView so it is the id the button has once it is
				// inside the group.
				arrayIdsRb[i] = rb.getId();
				if (arrayNames[i].equalsIgnoreCase(predCampaign)) rb.setChecked(true);
			}


//-------------------------------------------------------------------------------------------------
			b.setNeutralButton(context.getString(R.string.select), new DialogInterface.OnClickListener() {
				// Maps the checked button to a record index. This relies on the group's children
				// being the radio buttons in record order. If the view is not found, it searches
				// the recorded ids, and if none match it falls back to record 0.
				public void onClick(DialogInterface dialog, int whichButton) {
					int selId = rg.getCheckedRadioButtonId();
					int idx;
					View rb = rg.findViewById(selId);
					if (null==rb) {
						// fall back to the id list when the view is not found in the group
						for (idx=0; idx<arrayIdsRb.length; idx++) {
							if (arrayIdsRb[idx]==selId) break;
						}
						if (idx==arrayIdsRb.length) idx=0;
					} else {
						idx = rg.indexOfChild(rb);
					}
					Log.d("EditBaseActivity","click dlgSelectCampaign: " + arrayNames[idx]);
					// Stores the save flag, name and id of the chosen campaign. Only the last of
					// the three calls passes true as its final argument.
					Crm.setTmp2Value(EditBaseActivity.this,"campaign_save_crm", "T", false);
					Crm.setTmp2Value(EditBaseActivity.this,"campaign_name", arrayNames[idx], false);
					Crm.setTmp2Value(EditBaseActivity.this,"campaign_id", arrayIds[idx], true);
					if (isCstmFieldLayout) {
						refreshCustFieldCampaign();
					} else {
						((TextView) findViewById(R.id.tvCampaign)).setText(arrayNames[idx]);
					}
				}
			});
			b.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancelling when no campaign was chosen before unchecks the campaign checkbox
					// in the fixed layout, so the box does not claim a campaign that was never
					// picked.
					if (TextUtils.isEmpty(predCampaign) && !isCstmFieldLayout) {
						((CheckBox) findViewById(R.id.chBoxCampaign)).setChecked(false);
					}
				}
			});
			b.show();
		} catch (Exception e) {
			Log.e("EditBaseActivity","dlgSelectCampaign E: " + e.getMessage());
		}
	}
	//----End CampaignSelectDlg---------------------------------------------------------------


	//-----------------------------------------------------------------------------
	private void locationActivateDlg() {
		// The checkbox shows the inverse of "loc_remind": it is checked when reminders are off.
		View v = View.inflate(EditBaseActivity.this, R.layout.chbox, null);
		CheckBox cb = (CheckBox) v.findViewById(R.id.chBox);
		cb.setChecked(!Crm.getBoolPrefsByKey(EditBaseActivity.this, "loc_remind"));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saves the inverse, so ticking "don't remind" stores false.
				Crm.savePrefsByKey(EditBaseActivity.this, "loc_remind", !isChecked);
			}
		});
		cb.setText(R.string.title_dont_remind);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_location_set_dlg);
		builder.setMessage(R.string.msg_location_set_dlg);

		builder.setView(v);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.btn_set_location_set_dlg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				Intent locationSettingsIntent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Opens the system location settings; no result is awaited.
				startActivity(locationSettingsIntent);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {

			}
		});
		builder.show();
	}


	/**
	 * Read in the 112 branch to find the captured photo.
	 */
	private Uri curPhotoUri;
	private boolean photoInProcess;

	/**
	 * Process result code
	 *
	 * @param requestCode requestCode code
	 * @param resultCode  result code
	 * @param data        data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("EditBaseActivity", "onActivityResult reqCode: " + requestCode + ", resCode: " + resultCode);
		// Request 111 handles a gallery pick and 112 a camera photo, as the logs name them.
		// Request 3526 is the comparison screen started by deProcessingResult.
		switch (requestCode) {
			case 111:
				// if no result, just return
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				// processing Picture from Gallery
				if (null == data) {
					return;
				}
				Log.d("EditBaseActivity", "TAKE_GALLERY_PICTURE");
				Uri mImageCaptureUri = data.getData();
				if (mImageCaptureUri != null) {
					FileUtils fu = new FileUtils();
					// The picked Uri is copied into the cache first, and the copy is handed on.
					// The main scroll view then jumps to the bottom.
					processingImgFromActivityResult(fu.copyUriToCache(BaseBusinessCardReaderApplication.getAppContext(), mImageCaptureUri));
					((ScrollView) findViewById(R.id.mainScrollView)).fullScroll(ScrollView.FOCUS_DOWN);
				}
				break;
			case 112:
				// Cleared before the result check so a cancelled capture also ends the in-process
				// state.
				photoInProcess = false;
				// if no result, just return
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				// Tries the path from curPhotoUri first, then GlobalVariables.lastPhotoProVerFile.
				// If both fail, each exception is logged and no image is added.
				String photoImagePth = "";
				try {
					photoImagePth = Utils.uriImgToPath(this, curPhotoUri);
					File f = new File(photoImagePth);
					photoImagePth = f.getAbsolutePath();
				} catch (Exception e) {
					Log.e("EditBaseActivity", "TAKE_PHOTO E: " + e.getMessage());
				}
				if (TextUtils.isEmpty(photoImagePth)) {
					try {
						photoImagePth = GlobalVariables.lastPhotoProVerFile.getAbsolutePath();
					} catch (Exception e) {
						Log.e("EditBaseActivity", "TAKE_PHOTO E2: " + e.getMessage());
					}
				}
				if (TextUtils.isEmpty(photoImagePth)) return;

				Log.d("EditBaseActivity", "TAKE_PHOTO: " + photoImagePth);
				addImg(photoImagePth);
				break;

			case 3525:
				if (resultCode == Activity.RESULT_OK) {
					// Any result other than OK closes the activity.
					vcardClick(false);
				} else {
					finish();
				}
				break;
			case 3526:
				if (resultCode == Activity.RESULT_OK) {
					if ((GlobalVariables.arrayFCD != null) && (GlobalVariables.arrayFCD.size() > 0)) {
						int cnt = 0;
						GlobalVariables.FCData fcdc;
						// Entries with sel 0 are skipped, so the current value kept in slot 0 is
						// left as it is. An index past the end is also skipped: with val length 3
						// and sel 3, 2 < 3 means skip.
						for (int i = 0; i < GlobalVariables.arrayFCD.size(); i++) {
							fcdc = GlobalVariables.arrayFCD.get(i);
							if (fcdc.sel != 0) {
								if (isCstmFieldLayout) {
									if ((TextUtils.isEmpty(fcdc.cstmFieldName)) || ((fcdc.val.length - 1) < fcdc.sel))
										continue;
									SettingItemView sivValue = getCstmItemLayoutByName("ocr", fcdc.cstmFieldName, false);
									if (sivValue==null) continue;
									try {
										sivValue.setTextEdit(fcdc.val[fcdc.sel]);
									} catch (Exception e) {
										Log.e("EditBaseActivity","FL_CNT fill E: " + e.getMessage());
										continue;
									}
								} else {
									if ((fcdc.id == 0) || ((fcdc.val.length - 1) < fcdc.sel)) continue;
									((EditText) findViewById(fcdc.id)).setText(fcdc.val[fcdc.sel]);
								}
								// Counts only the fields actually written.
								cnt++;
							}
						}
						// The about-company text is taken from the "comp_extra_infa" preference,
						// not from the entry list.
						cardData.setField("AboutCompany", Crm.getPrefsByKey(this, "comp_extra_infa"), 0);
						if (cnt > 0)
							getResources().getString(R.string.elementsChanged);
					} else {
						Log.e("EditBaseActivity", "onActivityResult cardData.arrayFCD == null");
						return;
					}
				}
				// Also reached when the comparison is cancelled, so the shared list does not carry
				// over to the next comparison.
				if (GlobalVariables.arrayFCD != null) {
					if (GlobalVariables.arrayFCD.size() > 0) GlobalVariables.arrayFCD.clear();
					GlobalVariables.arrayFCD = null;
				}
				break;
		}
	}

	/**
	 * For each JSON key, collects candidate values, with the field's current value in slot 0 when
	 * the field exists on screen. The values are normalised and de-duplicated. An entry is queued
	 * only if a real choice remains, and FullContDiffActivity starts with 3526 only if at least
	 * one entry was queued. Parse errors are logged and nothing starts.
	 */
	private void deProcessingResult(String jsonPresult) {
		// These four arrays are parallel, so index i must match across all of them. The last
		// entry, about_company, has no screen field (ids 0, empty name).
		String titles[] = new String[]{"firstname", "lastname", "city", "state", "country", "company", "title", "postalCode", "street", "facebook", "twitter", "linkedin", "skype", "webs", "phones", "about_company"};
		String de_ids[] = new String[]{"FirstName", "LastName", "City", "Region", "Country", "Company", "JobPosition", "ZipCode", "StreetAddress", "Facebook", "Twitter", "Linkedin", "skype", "Web", "Work", ""};
		int[] cards = new int[]{R.id.FirstName, R.id.LastName, R.id.City, R.id.Region, R.id.Country, R.id.Company, R.id.JobPosition, R.id.ZipCode, R.id.StreetAddress, R.id.Facebook, R.id.Twitter, R.id.LinkedIn, R.id.Skype, R.id.Web, R.id.Work, 0};
		int[] cardsTitle = new int[]{R.id.FirstNameTitle, R.id.LastNameTitle, R.id.CityTitle, R.id.RegionTitle, R.id.CountryTitle, R.id.CompanyTitle, R.id.JobPositionTitle, R.id.ZipCodeTitle, R.id.StreetAddressTitle, R.id.FacebookTitle, R.id.TwitterTitle, R.id.LinkedInTitle, R.id.SkypeTitle, R.id.WebTitle, R.id.WorkTitle, 0};

		if (GlobalVariables.arrayFCD != null) GlobalVariables.arrayFCD.clear();
		else GlobalVariables.arrayFCD = new ArrayList<>();

		try {
			JSONObject jobject = new JSONObject(jsonPresult);
			JSONArray jnod;
			String[] val;
			String et;
			int shift;
			String title_Val = "";
			GlobalVariables.FCData fcd;

			for (int i = 0; i < titles.length; i++) {
				jnod = jobject.optJSONArray(titles[i]);
				if (jnod != null) {
					// slot 0 holds the current field value when the field exists on screen
					if (cards[i] == 0) shift = 0;
					else shift = 1;
					// Example: a field on screen with two JSON values gives length 3: slot 0 holds
					// the current value and slots 1 and 2 the candidates.
					val = new String[jnod.length() + shift];

					if (cards[i] != 0) {
						if (isCstmFieldLayout) {
							SettingItemView sivValue = getCstmItemLayoutByName("ocr", de_ids[i], false);
							if (sivValue != null) {
								et = sivValue.getEditText();
								String strJSON = sivValue.getLayoutTag();
								try {
									JSONObject lParams = new JSONObject(strJSON);
									title_Val = lParams.optString("ocrLabel", "");
								} catch (Exception e) {
									title_Val = "";
								}
							} else {
								et = "";
								title_Val = "";
							}
						} else {
							et = ((EditText) findViewById(cards[i])).getText().toString().trim();
						}
						val[0] = deGetShortValue(titles[i], et);
					}
					for (int ii = 0; ii < jnod.length(); ii++) {
						et = jnod.optString(ii);
						// Empty JSON strings leave their slot null, and deWithoutDublicate drops
						// them.
						if (TextUtils.isEmpty(et)) continue;
						val[ii + shift] = deGetShortValue(titles[i], et);
					}
					val = deWithoutDublicate(val);
					// Example: field "Acme" with JSON ["Acme"] dedups to length 1 and is dropped,
					// while JSON ["Acme Inc"] gives length 2 and is kept. An empty field counts as
					// the value "", so one JSON value is enough to keep it. about_company is kept
					// even with no values.
					if ((val.length >= 2) || (shift == 0)) {
						String title_tmp;
						// In the custom layout the title is the row's "ocrLabel" from its tag
						// JSON, falling back to the field name.
						if (cardsTitle[i] == 0)
							title_tmp = getString(R.string.de_about_company);
						else if (isCstmFieldLayout) {
							if (!TextUtils.isEmpty(title_Val)) {
								title_tmp = title_Val;
						} else title_tmp = de_ids[i];

						} else {
							title_tmp = ((TextView) findViewById(cardsTitle[i])).getText().toString();
						}
						if (isCstmFieldLayout) {
							// Custom entries are keyed by field name and fixed ones by view id,
							// matching how the 3526 result branch writes values back.
							fcd = new GlobalVariables.FCData(title_tmp, val, de_ids[i]);
						} else {
							fcd = new GlobalVariables.FCData(title_tmp, val, cards[i]);
						}

						if (titles[i].equalsIgnoreCase("about_company")) {
							fcd.aboutCompany = true;
						}
						GlobalVariables.arrayFCD.add(fcd);
					}
				}
			}
			if (GlobalVariables.arrayFCD.size() > 0) {
				Intent in = new Intent(this, FullContDiffActivity.class);
				startActivityForResult(in, 3526);
			}
		} catch (Exception e) {
			Log.e("EditBaseActivity", String.format("deProcessingResult E: %s", e.getMessage()));
		}

	}

	/**
	 * Keeps the first occurrence of each value in order, using an exact, case-sensitive match, and
	 * drops nulls. Example: ["a", null, "b", "a"] becomes ["a", "b"].
	 */
	private String[] deWithoutDublicate(String[] val) {
		Set<String> unique = new HashSet<>();
		String[] result = new String[val.length];
		int ii = 0;
		for (String key : val) {
			if (key != null) {
				if (!unique.contains(key)) {
					unique.add(key);
					result[ii] = key;
					ii++;
				}
			}
		}
		String[] out = new String[ii];
		System.arraycopy(result, 0, out, 0, ii);
		return out;
	}

	/**
	 * Keys not listed are returned unchanged. For twitter, every "@" is removed before the URL
	 * handling.
	 */
	private String deGetShortValue(String titles, String strShort) {
		switch (titles.toLowerCase()) {
			case "facebook":
			case "linkedin":
				strShort = Utils.getLastValueInHTTP(strShort);
				break;
			case "twitter":
				strShort = strShort.replaceAll("@", "");
				strShort = Utils.getLastValueInHTTP(strShort);
				break;
			case "phones":
				strShort = Utils.corectionPhone(strShort);
				break;
			case "webs":
				strShort = Utils.corectWithClearHttp(strShort);
				strShort = Utils.trimEndingW(strShort);
				break;
		}
		return strShort;
	}

	/**
	 * The greedy first group splits at the last whitespace. The fixed layout needs trailing
	 * digits, the custom layout any non-space token. Example: "Sales Q 42" gives "Sales Q" for
	 * true and "42" for false. No match returns "".
	 */
	private String getParsData(String strMessage,boolean nameOrVal) {
		String result = "";
		Pattern pattern = Pattern.compile("(.*)\\s(\\d+)$");
		if (isCstmFieldLayout) {
			pattern = Pattern.compile("(.*)\\s(\\S+)$");
		}
		Matcher matcher = pattern.matcher(strMessage);
		if (matcher.matches()) {
			result = nameOrVal?matcher.group(1):matcher.group(2);
		}
		return result;
	}
}
