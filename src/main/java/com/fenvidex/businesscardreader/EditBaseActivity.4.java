/*
 * An edit screen base for a scanned business card: it copies contact fields between the shared
 * static cardData and the screen, using either a fixed set of EditText views or, in custom-field
 * layout mode, a list of SettingItemView rows. onUpdate fills the views from cardData, and
 * onStorage reads them back after clearing it. Extra CRM fields are inflated on demand and saved
 * through onStorageCustomData. Before a save, prepareDataforAmazonTransfer builds parallel
 * per-file arrays for the card image, voice note and compressed attached images and writes them as
 * JSON into the "Attach" field. nextSaveTask then walks those files with a cursor and calls
 * saveCrm after the last one.
 */
package com.fenvidex.businesscardreader;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fenvidex.businesscardreader.recycleswipendrag.RecycleUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditBaseActivity extends HandleKeyboardBaseActivity{

    /**
     * JSON array with one object per queued file, built at the end of
     * prepareDataforAmazonTransfer; reset to null at the start of every preparation.
     */
    private JSONArray allTransferFilesData;
    /**
     * Parallel arrays sized to amazonCountTransferFiles, so index k of each one describes the same
     * queued file.
     */
    private String[] amazonTransferFilesName;
    private boolean[] amazonIsImgFile;
    private boolean[] amazonIsSuccTransferFiles;

	/**
	 * Same indexing as the arrays above: the note text, the card field name and the description
	 * for each queued file.
	 */
	private String[] carddataTransferNote;
	private String[] carddataTransferFieldName;
	private String[] amazonTransferDescription;

	/**
	 * Static, so every instance shares it; onUpdate and onStorage dereference it without a null
	 * check.
	 */
	public static CardData cardData;

	private Button recordButton, playButton;
	private AudioRec audioRec;

	/**
	 * Read only in custom-field layout mode; it may mix SettingItemView rows with other objects,
	 * which onUpdate skips.
	 */
	List<Object> itemsList;

	private BCRLocationListener locationListener;
	private LocationManager locationManager;
	private Location locationGPS, locationNetwork;

	/**
	 * Both are reset to empty strings each time a transfer is prepared.
	 */
	private String listTransferImgToS3;
	private String predNoteTransferImgToS3;	
	
	/**
	 * Extra images for the card; prepareDataforAmazonTransfer fills each entry's compressedPath,
	 * or sets it to null when compression fails.
	 */
	ArrayList<ImgInfo> arrListImgLine;

	/**
	 * Last known validation settings; ReUpdateValidatedFields compares against them to decide
	 * whether to reload the affected fields.
	 */
	boolean oldWebSiteValidationVaue;
	boolean oldPhoneNumberValidationVaue;

	/**
	 * When false, nextSaveTask saves straight away without stepping through the queued files.
	 */
	boolean isNeedS3Transfer;
	int cstm_field_set_item;

	private boolean isImageFileExists;

	/**
	 * Cursor starts at -1 so that the first nextSaveTask call moves it to index 0.
	 */
	private int amazonCountTransferFiles, amazonCurrentTransferFiles;
	/**
	 * isMenuAvialable mirrors the enabled state set by setButtonsEnable and gates the settings
	 * menu item.
	 */
	private boolean isMenuAvialable,isCstmFieldLayout;

	/**
	 * One extra image: its position, its original path, and the path of its compressed copy, which
	 * is written later by prepareDataforAmazonTransfer.
	 */
	public class ImgInfo
	{
		private int position;
		private String path;
		private String compressedPath;


		ImgInfo(int pos, String orginPath, String comprPath) {
			position=pos;
			path=orginPath;
			compressedPath=comprPath;
		}

		public int getPosition() {
			return position;
		}

		public String getPath() {
			return path;
		}

		public String getCompressedPath() {
			return compressedPath;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// audioRec is used without a null check, so it must already be set before the activity
		// stops.
		if (audioRec.isRecording()) {
			audioRec.stopRecord();
		}
		if (audioRec.isPlaying()) {
			audioRec.stopPlaying();
		}
		// Location updates are removed only when the fine-location permission check passes.
		if (locationManager != null && locationListener !=null && Utils.checkPermission(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 0, false)) {
			locationManager.removeUpdates(locationListener);
		}
		Log.d("EditBaseActivity", "onStop", 5);
		// Custom field values are copied into cardData so edits in the dynamic views are kept
		// after the activity stops.
		onStorageCustomData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Settings opens only while the buttons are enabled; the superclass is still called in
		// every case.
		if (id == R.id.action_settings && isMenuAvialable==true) {
			PreferencesActivity.start(EditBaseActivity.this);
		}
		return super.onOptionsItemSelected(item);
	}

	////////////////////////////////////////////////////////////////////////////
	// Create and manage crm data
	//
	protected void onUpdateLocation() {
		// cardData is static and may not exist yet, so the location is stored only when it does.
		if (cardData != null) {
			cardData.setLocation(locationGPS, locationNetwork);
		}
	}
	protected void onUpdateMandatoryLabels() {
		// For the "vtigercrm" CRM type, last name is marked mandatory with an asterisk and the
		// same colour value used for mandatory custom field titles.
		if(Crm.getTypeOfCrm(this).equalsIgnoreCase("vtigercrm")) {
			TextView textView=(TextView) findViewById(R.id.LastNameTitle);
			textView.setText(getString(R.string.LastName)+"*");
			textView.setTextColor(-65536);
		}
	}


	@Override
	protected void onUpdate() {
		// Custom-field layout: each row whose tag names a card field is refreshed from cardData,
		// and the fixed views below are never touched.
		if(isCstmFieldLayout) {

			for (int i = 0; i < itemsList.size(); i++) {
				if (itemsList.get(i) instanceof SettingItemView) {
					SettingItemView item = (SettingItemView) itemsList.get(i);

					String s_tag = item.getEditTextTag();

					// Rows with no tag and the Description row are left as they are.
					if ( !TextUtils.isEmpty(s_tag) && !"Description".equalsIgnoreCase(s_tag)) {

						// When the card has no value, the row's own text is kept and written back
						// unchanged.
						String s = cardData.getField(s_tag, 0);
						if (TextUtils.isEmpty(s)) {
							s = item.getEditText();
						} else {


							// The row's layout tag is JSON. For an enumeration, the card value is
							// matched case-insensitively against each option's "name".
							String section = item.getLayoutTag();
							try {
								JSONObject layout = new JSONObject(section);

								String layoutType = layout.optString("type");//"type":"enumeration"

								if ("enumeration".equalsIgnoreCase(layoutType)) {
									JSONArray array = layout.optJSONArray("options");
									// With no options array the row is skipped entirely, so
									// setTextEdit is not called for it.
									if (array == null) {
										continue;
									}

									for (int j = 0; j < array.length(); j++) {
										JSONObject obj = array.getJSONObject(j);
										String scardFieldValue = obj.optString("name");
										if (s.equalsIgnoreCase(scardFieldValue)) {
											// store the matched option as the layout's default value
											String temp = obj.toString();
											// The matched option is copied through its string
											// form, so removing "name" leaves the options array
											// unchanged. Example: card value "Hot" and option
											// {"name":"hot","id":3} give defaultValue
											// {"id":3,"label":"Hot"}.
											JSONObject jsonObject = new JSONObject(temp);
											jsonObject.remove("name");
											jsonObject.put("label", s);
											layout.put("defaultValue", jsonObject);
											item.setLayoutTag(layout.toString());

											// After a match, s becomes the JSON text of that
											// default value, not the plain card value. Without a
											// match, s keeps the raw card value.
											s = jsonObject.toString();
											item.setTextView(RecycleUtils.getDefaultEnumValue(s));
											break;
										}
									}
								}
							} catch (Exception e) {
								// A malformed layout tag skips the row and keeps its current text.
								Log.e("EditBaseActivity", String.format("onUpdate; E: %s", e.getMessage()));
								continue;
							}
						}
						item.setTextEdit(s);
					}
				}
			}
			// The return stops the fixed-view code below from running in this mode.
			return;
		}

		EditText firstNameEdit = ((EditText) findViewById(R.id.FirstName));
		firstNameEdit.setText(cardData.getField("FirstName", 0));

		EditText lastNameEdit = ((EditText) findViewById(R.id.LastName));
		lastNameEdit.setText(cardData.getField("LastName", 0));

		EditText middleNameEdit = ((EditText) findViewById(R.id.MiddleName));
		middleNameEdit.setText(cardData.getField("MiddleName", 0));

		EditText extraNameEdit = ((EditText) findViewById(R.id.ExtraName));
		extraNameEdit.setText(cardData.getField("ExtraName", 0));

		EditText workEdit = ((EditText) findViewById(R.id.Work));
		workEdit.setText(cardData.getField("Work", 0));

		EditText mobileEdit = ((EditText) findViewById(R.id.Mobile));
		mobileEdit.setText(cardData.getField("Mobile", 0));

		EditText faxEdit = ((EditText) findViewById(R.id.Fax));
		faxEdit.setText(cardData.getField("Fax", 0));

		EditText emailEdit = ((EditText) findViewById(R.id.Email));
		emailEdit.setText(cardData.getField("Email", 0));

		EditText streetAddressEdit = ((EditText) findViewById(R.id.StreetAddress));
		streetAddressEdit.setText(cardData.getField("StreetAddress", 0));

		EditText cityEdit = ((EditText) findViewById(R.id.City));
		cityEdit.setText(cardData.getField("City", 0));

		EditText regionEdit = ((EditText) findViewById(R.id.Region));
		regionEdit.setText(cardData.getField("Region", 0));

		EditText zipCodeEdit = ((EditText) findViewById(R.id.ZipCode));
		zipCodeEdit.setText(cardData.getField("ZipCode", 0));

		EditText countryEdit = ((EditText) findViewById(R.id.Country));
		countryEdit.setText(cardData.getField("Country", 0));

		EditText companyEdit = ((EditText) findViewById(R.id.Company));
		companyEdit.setText(cardData.getField("Company", 0));

		EditText jobPositionEdit = ((EditText) findViewById(R.id.JobPosition));
		String jobPosition = cardData.getField("JobPosition", 0);
		// JobPosition falls back to the "Job" field when it is empty and "Job" is not.
		if (TextUtils.isEmpty(jobPosition) && !TextUtils.isEmpty(cardData.getField("Job", 0))) {
			jobPosition = cardData.getField("Job", 0);
		}
		jobPositionEdit.setText(jobPosition);

		EditText jobDepartmentEdit = ((EditText) findViewById(R.id.JobDepartment));
		jobDepartmentEdit.setText(cardData.getField("JobDepartment", 0));

		EditText webEdit = ((EditText) findViewById(R.id.Web));
		webEdit.setText(cardData.getField("Web", 0));

		EditText skypeEdit = ((EditText) findViewById(R.id.Skype));
		// Social fields use lower-case keys; onStorage writes them under the same keys, and the
		// two must stay in step.
		skypeEdit.setText(cardData.getField("skype", 0));

		EditText facebookEdit = ((EditText) findViewById(R.id.Facebook));
		facebookEdit.setText(cardData.getField("facebook", 0));

		EditText twitterEdit = ((EditText) findViewById(R.id.Twitter));
		twitterEdit.setText(cardData.getField("twitter", 0));

		EditText linkedInEdit = ((EditText) findViewById(R.id.LinkedIn));
		linkedInEdit.setText(cardData.getField("linkedin", 0));

		EditText noteEdit = ((EditText) findViewById(R.id.Note));
		noteEdit.setText(cardData.getField("Note", 0));

	}

	/**
	 * Phone and web fields are re-read from cardData only when the matching validation setting has
	 * changed since the last call. Flipping the stored flag keeps it equal to the current setting.
	 */
	protected void ReUpdateValidatedFields() {
		if (oldPhoneNumberValidationVaue != cardData.isValidatePhoneNumber(this)) {
			oldPhoneNumberValidationVaue = !oldPhoneNumberValidationVaue;

			EditText workEdit = ((EditText) findViewById(R.id.Work));
			workEdit.setText(cardData.getField("Work", 0));

			EditText mobileEdit = ((EditText) findViewById(R.id.Mobile));
			mobileEdit.setText(cardData.getField("Mobile", 0));

			EditText faxEdit = ((EditText) findViewById(R.id.Fax));
			faxEdit.setText(cardData.getField("Fax", 0));
		}
		if (oldWebSiteValidationVaue != cardData.isValideteWebSite(this)) {
			oldWebSiteValidationVaue = !oldWebSiteValidationVaue;

			EditText edittext = ((EditText) findViewById(R.id.Web));
			edittext.setText(cardData.getField("Web", 0));
		}
	}

	ArrayList<View> customFiledsViewArray;

	/**
	 * Hides the custom-fields container and detaches every inflated row. The list is emptied so
	 * onStorageCustomData stops reading the detached views.
	 */
	protected void ClearCustomFields() {

		LinearLayout customFieldsLayout = (LinearLayout) findViewById(R.id.CustomFieldsLayout);
		if (customFieldsLayout == null) {
			return;
		}
		customFieldsLayout.setVisibility(View.GONE);

		if (customFiledsViewArray != null) {
			for ( View view : customFiledsViewArray) {
				customFieldsLayout.removeView( view );
			}
			customFiledsViewArray.clear();
		}

	}

	private JSONObject customFields;
	/**
	 * Current custom values are stored first, so rebuilding the rows does not lose unsaved edits.
	 */
	protected void onUpdateCustomFields() {
		onStorageCustomData();
		ClearCustomFields();

		if ( customFields != null ) {
			try {
				// A missing "fields" key or a missing per-field key throws JSONException. Rows
				// added before the failure stay in the layout, and the layout stays hidden.
				JSONArray jsonArray = customFields.getJSONArray("fields");
				if ( jsonArray.length() > 0 ) {
					LinearLayout customFieldsLayout = (LinearLayout) findViewById(R.id.CustomFieldsLayout);

					LayoutInflater inflater = getLayoutInflater();
					if (customFiledsViewArray == null) {
						customFiledsViewArray = new ArrayList<View>();
					}
					for (int i = 0 ; i < jsonArray.length() ; i++) {
						String requireSt = "";
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						View view = inflater.inflate(R.layout.field_blank, customFieldsLayout, false);
						customFiledsViewArray.add(view);

						// Each field object must carry "mandatory", "label", "name" and "default";
						// getBoolean and getString throw when one is absent.
						requireSt = jsonObj.getBoolean("mandatory")?"*":"";

						TextView textView = (TextView) view.findViewById(R.id.CustomTitle);
						textView.setText(jsonObj.getString("label") + requireSt);
						if (jsonObj.getBoolean("mandatory")) {
							textView.setTextColor(-65536);
						}

						// The CRM field name is kept in a view inside the row so
						// onStorageCustomData can recover the key for the value.
						textView = (TextView) view.findViewById(R.id.CustomCrmFieldName);
						String crmfieldName = jsonObj.getString("name");
						textView.setText( crmfieldName );

						String defaultValue = jsonObj.getString("default");

						EditText customEditText = (EditText) view.findViewById(R.id.CustomEdit);
						// A value already on the card wins; the CRM default is used only when the
						// card value is empty.
						String curCardData = cardData.getCustomData( crmfieldName );
						if ( !TextUtils.isEmpty(curCardData) ) {
							customEditText.setText(curCardData);
						} else if ( !TextUtils.isEmpty(defaultValue) ) {
							customEditText.setText(defaultValue);
						}

						// Set width
						view.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

						customFieldsLayout.addView(view);
					}
					customFieldsLayout.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				Log.e("EditBaseActivity", "onUpdateCustomFields E: " + e.getMessage());
			}
		}
	}

	/**
	 * cardData is cleared first, so anything not read back from the screen is lost, apart from
	 * AboutCompany, which is reloaded from preferences.
	 */
	private void onStorage() {
		cardData.clear();
		cardData.setField("AboutCompany", Crm.getPrefsByKey(this, "comp_extra_infa"), 0);


		if(isCstmFieldLayout) {

			// In custom mode the rows are handed to cardData as they are, and the method returns
			// before onStorageCustomData runs.
			cardData.setCstmFieldsItemsList(itemsList,cstm_field_set_item);
			return;
		}
		else {
			cardData.setField("FirstName", ((EditText) findViewById(R.id.FirstName)).getText().toString(), 0);
			cardData.setField("LastName", ((EditText) findViewById(R.id.LastName)).getText().toString(), 0);
			cardData.setField("MiddleName", ((EditText) findViewById(R.id.MiddleName)).getText().toString(), 0);
			cardData.setField("ExtraName", ((EditText) findViewById(R.id.ExtraName)).getText().toString(), 0);
			cardData.setField("Work", ((EditText) findViewById(R.id.Work)).getText().toString(), 0);
			cardData.setField("Mobile", ((EditText) findViewById(R.id.Mobile)).getText().toString(), 0);
			cardData.setField("Fax", ((EditText) findViewById(R.id.Fax)).getText().toString(), 0);
			cardData.setField("Email", ((EditText) findViewById(R.id.Email)).getText().toString(), 0);
			cardData.setField("StreetAddress", ((EditText) findViewById(R.id.StreetAddress)).getText().toString(), 0);
			cardData.setField("City", ((EditText) findViewById(R.id.City)).getText().toString(), 0);
			cardData.setField("Region", ((EditText) findViewById(R.id.Region)).getText().toString(), 0);
			cardData.setField("ZipCode", ((EditText) findViewById(R.id.ZipCode)).getText().toString(), 0);
			cardData.setField("Country", ((EditText) findViewById(R.id.Country)).getText().toString(), 0);
			cardData.setField("Company", ((EditText) findViewById(R.id.Company)).getText().toString(), 0);
			cardData.setField("JobPosition", ((EditText) findViewById(R.id.JobPosition)).getText().toString(), 0);
			cardData.setField("JobDepartment", ((EditText) findViewById(R.id.JobDepartment)).getText().toString(), 0);
			cardData.setField("Web", ((EditText) findViewById(R.id.Web)).getText().toString(), 0);

			cardData.setField("skype", ((EditText) findViewById(R.id.Skype)).getText().toString(), 0);
			cardData.setField("facebook", ((EditText) findViewById(R.id.Facebook)).getText().toString(), 0);
			cardData.setField("twitter", ((EditText) findViewById(R.id.Twitter)).getText().toString(), 0);
			cardData.setField("linkedin", ((EditText) findViewById(R.id.LinkedIn)).getText().toString(), 0);

			cardData.setField("Note", ((EditText) findViewById(R.id.Note)).getText().toString(), 0);
		}

		onStorageCustomData();
	}

	private void onStorageCustomData() {


		// Runs only when the CRM reports custom-field support as "yes" and rows have been
		// inflated. All custom data is cleared and then rewritten, so a value emptied on screen is
		// removed from the card.
		if ( Crm.isCrmSupportCustomFields(this).equalsIgnoreCase("yes") && customFiledsViewArray != null) {
			// remove old custom data
			cardData.clearCustomData();

			// set new custom data
			for (View view : customFiledsViewArray) {
				String nameFromField;

					// save value only if it is not empty
					nameFromField = ((TextView) view.findViewById(R.id.CustomCrmFieldName)).getText().toString();
					String fromField = ((EditText) view.findViewById(R.id.CustomEdit)).getText().toString();
					if (TextUtils.isEmpty(fromField)) {
						continue;
					}
					cardData.setCustomData(nameFromField, fromField);
			}
		}
	}

	/**
	 * SaveBtn, CancelBtn, both layouts and the record and play buttons must exist. The enrichment
	 * buttons are optional and are null-checked. The flag also enables or disables the settings
	 * menu item.
	 */
	public void setButtonsEnable( Boolean aEnable ) {
		((Button) findViewById(R.id.SaveBtn)).setEnabled(aEnable);
		((Button) findViewById(R.id.CancelBtn)).setEnabled(aEnable);

		((LinearLayout) findViewById(R.id.lt_clear)).setEnabled(aEnable);
		((LinearLayout) findViewById(R.id.lt_save)).setEnabled(aEnable);

		Button tempButton = (Button) findViewById(R.id.CompanyEnrichmentBtn);
		if (tempButton != null) {
			tempButton.setEnabled(aEnable);
		}
		tempButton = (Button) findViewById(R.id.PeopleEnrichmentBtn);
		if (tempButton != null) {
			tempButton.setEnabled(aEnable);
		}

		recordButton.setEnabled(aEnable);
		playButton.setEnabled(aEnable);
		isMenuAvialable=aEnable;
	}

	/**
	 * Counts the upload slots first, then fills the per-file arrays in the same order: card image,
	 * voice note, then each extra image that compressed. Example: card image on, no voice note,
	 * three extra images of which two compress gives a count of 3. Slot 0 is the card image, and
	 * slots 1 and 2 are the compressed images.
	 */
	private void prepareDataforAmazonTransfer(){

		Log.d("EditBaseActivity", "prepareDataforAmazonTransfer");
		allTransferFilesData=null;
		listTransferImgToS3="";
		predNoteTransferImgToS3="";
		amazonCountTransferFiles =0;
		if(Utils.willUploadCardImageS3(this) && isImageFileExists) amazonCountTransferFiles++;
		// The cursor is reset so that the next run of nextSaveTask starts from the first slot.
		amazonCurrentTransferFiles=-1;
		if(audioRec.isAudioFileExist() && Utils.willUploadVoiceNoteS3(this)) amazonCountTransferFiles++;

		int countTransferImages =0;

		// Images are compressed during counting, so only successful copies take up slots.
		if(Utils.willUploadCardImageS3(this)  && arrListImgLine!=null && arrListImgLine.size()>0) {
			for (int i = 0; i < arrListImgLine.size(); i++) {

				try
				{
					String url = arrListImgLine.get(i).path;
					File file = new File(url);

					// compress the image into the temp directory
					String tmpImgDir=System.getProperty("java.io.tmpdir");
					String newFileName=tmpImgDir + File.separator + file.getName();
					if( Utils.compressImage(url, newFileName) )
					{
						arrListImgLine.get(i).compressedPath = newFileName;
						countTransferImages++;
					}
					else  arrListImgLine.get(i).compressedPath = null;
				}
				catch (Exception e)
				{
					Log.e("EditBaseActivity", "prepareDataforAmazonTransfer E123: " + e.getMessage());
				}

			}
			amazonCountTransferFiles+=countTransferImages;
		}



		// With nothing to send, the per-file arrays are set to null and the Attach field is not
		// written.
		if(amazonCountTransferFiles==0) {
			amazonTransferFilesName=null;
			carddataTransferNote=null;
			carddataTransferFieldName=null;
			amazonTransferDescription=null;
			return;
		}

		amazonIsImgFile=new boolean[amazonCountTransferFiles];
		amazonIsSuccTransferFiles=new boolean[amazonCountTransferFiles];
		for(int k=0;k<amazonCountTransferFiles;k++)
		{
			amazonIsSuccTransferFiles[k]=false;
			amazonIsImgFile[k]=false;
		}


		amazonTransferFilesName=new String[amazonCountTransferFiles];
		carddataTransferNote=new String[amazonCountTransferFiles];
		carddataTransferFieldName=new String[amazonCountTransferFiles];
		amazonTransferDescription=new String[amazonCountTransferFiles];

		int countFiles=0;

		// These conditions match the counting step exactly, so every slot index lines up with the
		// count.
		if(Utils.willUploadCardImageS3(this) && isImageFileExists)
		{
			amazonTransferFilesName[countFiles]=Crm.getPrefsByKey(this, "image_uri");
			carddataTransferNote[countFiles]=getResources().getString(R.string.img_note);
			carddataTransferFieldName[countFiles]="ImgNote";
			amazonTransferDescription[countFiles]=getResources().getString(R.string.amazon_img_file);
			amazonIsImgFile[countFiles]=true;
			countFiles++;
		}
		if(audioRec.isAudioFileExist() && Utils.willUploadVoiceNoteS3(this))
		{
			amazonTransferFilesName[countFiles]=audioRec.getAudioFileName(AudioRec.audioRecFileProp.FULLNAME);
			carddataTransferNote[countFiles]=getResources().getString(R.string.voice_note);
			carddataTransferFieldName[countFiles]="VoiceNote";
			amazonTransferDescription[countFiles]=getResources().getString(R.string.amazon_audio_file);
			countFiles++;
		}

		if(countTransferImages>0) {
			for(int i=0;i<arrListImgLine.size();i++)
			{
				String filePath = arrListImgLine.get(i).compressedPath;
				if(!TextUtils.isEmpty(filePath))
				{
					amazonTransferFilesName[countFiles]=filePath;
					carddataTransferNote[countFiles]=getResources().getString(R.string.attachment_image);
					carddataTransferFieldName[countFiles]="ImgNote";
					amazonTransferDescription[countFiles]=getResources().getString(R.string.amazon_img_file);
					amazonIsImgFile[countFiles]=true;
					countFiles++;
				}
			}
		}

		// Each slot becomes one JSON object holding its path, image flag, note and field type; the
		// description array is not included.
		if(amazonTransferFilesName.length>0)
		{
			try
			{
				JSONArray arrTotalFilesTransferData=new JSONArray();
				for(int h=0;h<amazonTransferFilesName.length;h++)
				{
					JSONObject objTransfers=new JSONObject();
					objTransfers.put("filePath",amazonTransferFilesName[h]);
					objTransfers.put("isImgFile",amazonIsImgFile[h]);
					objTransfers.put("cardNote",carddataTransferNote[h]);
					objTransfers.put("fileType",carddataTransferFieldName[h]);

					arrTotalFilesTransferData.put(arrTotalFilesTransferData.length(),objTransfers);
				}

				allTransferFilesData=arrTotalFilesTransferData;
			}
			catch (Exception e)
			{
				Log.e("EditBaseActivity", "prepareDataforAmazonTransfer E: "+ e.getMessage());
			}
		}



		// The queued-file list is stored on the card as JSON text under "Attach".
		cardData.setField("Attach", ""+allTransferFilesData.toString(),0);

	}



	/**
	 * Called once per finished step. Each call advances the cursor and starts the next file, and
	 * the call after the last file saves. Example with two files: the cursor goes from -1 to 0 and
	 * starts, from 0 to 1 and starts, then from 1 to 2 and calls saveCrm(null).
	 */
	private void nextSaveTask()
	{
		if(!isNeedS3Transfer) {saveCrm(null);return;}
		amazonCurrentTransferFiles++;
		Log.d("EditBaseActivity", String.format("nextSaveTask cur: %d; all: %d",amazonCurrentTransferFiles,amazonCountTransferFiles));


		if (amazonCurrentTransferFiles < amazonCountTransferFiles) {
			startAmazonTransfer();
		}
		else
		{
			saveCrm(null);
		}
	}}
