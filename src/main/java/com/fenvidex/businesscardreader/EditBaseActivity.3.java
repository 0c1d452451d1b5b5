/*
 * Backs the card-editing screen. Tapping a field's drop-down control builds a popup of swap
 * candidates from sibling fields plus recognised text, and picking an item fills the field or
 * swaps values between two fields. Saving uploads the files described by parallel arrays one at a
 * time, indexed by amazonCurrentTransferFiles. Each successful upload's URL is written into the
 * matching card field, and a failure offers skip, retry or roll-back. The class also applies a
 * campaign lookup result to the campaign controls, routes audio and camera permission results, and
 * refreshes card data and controls on start and resume.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.io.File;
import java.util.ArrayList;
import org.json.JSONObject;

public class EditBaseActivity extends HandleKeyboardBaseActivity{
	/**
	 * Ordered OCR field names used by the custom-field layout: entries 0 to 3 form one swap group
	 * and the remaining entries form the other.
	 */
	String[] ocrFieldsReplace;
	/**
	 * listPopupWindow holds the current popup items as "text tag" strings; it is reused and
	 * cleared each time a popup opens.
	 */
	ArrayList<String> allRecognizeDataArray, listPopupWindow;

	/**
	 * Text of the field whose popup is open, captured when the popup is built; a swap writes it
	 * into the other field.
	 */
	private String currentEdTxText;
	float textSize;
	PopupWindow popupWindow;

    public static CardData cardData;
    private JSONObject customFields;

    private boolean	isAmazonTransferring;
    /**
     * listTransferImgToS3 accumulates image URLs grouped by note, and predNoteTransferImgToS3
     * holds the note of the last group so a repeated note extends that group.
     */
    private String listTransferImgToS3, predNoteTransferImgToS3;
	/**
	 * Parallel arrays indexed by file number describe each upload: whether it is an image, its
	 * path, its description, its success flag, the card field that receives its URL, and the label
	 * written before the URL.
	 */
	private boolean[] amazonIsImgFile;
	private String[] amazonTransferFilesName;
	private String[] amazonTransferDescription;
	private boolean[] amazonIsSuccTransferFiles;
	private String[] carddataTransferFieldName;
	private String[] carddataTransferNote;
	private int amazonCurrentTransferFiles;
	public amazonTransferResult atr;
	private UploadAmazonListener uploadAmazonListener;
	private GoogleHelper.GoogleHelperCallbackListener ghCallbackListener = null;
	private AudioRec audioRec;
	private View.OnClickListener recordClickListener;
	private View.OnClickListener playClickListener;
	private Button recordButton;
	private Button playButton;
	private JSONObject campaignJSON;
	private boolean isCstmFieldLayout;

	public enum amazonTransferResult {
        UNKN,
        SUCC,
        FAIL
	}

	/**
	 * Result 1 takes the first record of campaignJSON, and any other non-zero successful result
	 * opens the campaign picker. A failed seek or a zero result clears the stored campaign and
	 * unticks the control.
	 */
	private void endSeekCampaign(boolean seek_ok, int seek_res){
		Log.d("EditBaseActivity","endSeekCampaign; "+seek_res);
		String camp_name = "";
		if(seek_ok && seek_res!=0){
			if(seek_res==1){
				boolean camp_rec_found;
				String camp_id;
				try{ JSONObject obj = campaignJSON.getJSONArray("records").getJSONObject(0);
				  String name = obj.getString("name");
				  camp_id = obj.getString("id");
				  // A missing name or id is treated like a parse failure, so the campaign is
				  // stored with flag "F" and an empty id.
				  if(TextUtils.isEmpty(name) || TextUtils.isEmpty(camp_id)) throw new RuntimeException("Empty field!");
				  camp_rec_found = true;
				  camp_name = name;
	            }catch(Exception e){ Log.e("EditBaseActivity","endSeekCampaign; E: "+e.getMessage());
	              camp_rec_found = false;
	              camp_id = "";
	            }

				Crm.setTmp2Value(this, "campaign_save_crm", (camp_rec_found ? "T" : "F"), false);
				Crm.setTmp2Value(this, "campaign_name", camp_name, false);
				Crm.setTmp2Value(this, "campaign_id", camp_id, true);

		        // The custom-field layout redraws its campaign item, while the fixed layout shows
		        // the name directly and unticks the box when no usable record was found.
		        if(isCstmFieldLayout)refreshCustFieldCampaign(); else {
		            CheckBox chBoxCampaign = (CheckBox) findViewById(R.id.chBoxCampaign);
		            ((TextView) findViewById(R.id.tvCampaign)).setText(camp_name);
		            if (!camp_rec_found) chBoxCampaign.setChecked(false);
		        }
		        return;
			}
			dlgSelectCampaign(this,null);
			return;
		}

		clearCampaignData();
        if(isCstmFieldLayout)refreshCustFieldCampaign(); else {
            CheckBox chBoxCampaign = (CheckBox) findViewById(R.id.chBoxCampaign);
            // performClick rather than setChecked is used so that the checkbox's own click
            // handling also runs when it is unticked.
            if (chBoxCampaign.isChecked()) chBoxCampaign.performClick();
            ((TextView) findViewById(R.id.tvCampaign)).setText("");
        }
    }

	private String getCurrentCampaignName(){
		return Crm.getTmp2Value(this, "campaign_name");
	}

	/**
	 * Resets all three stored campaign values; only the final write passes true, as in
	 * endSeekCampaign.
	 */
	private void clearCampaignData(){
		Crm.setTmp2Value(this, "campaign_save_crm","F", false);
		Crm.setTmp2Value(this,"campaign_name", "", false);
		Crm.setTmp2Value(this,"campaign_id", "", true);
		if(isCstmFieldLayout) replaseSivTextName("");
	}

	/**
	 * The reminder-time dialog opens only while the reminder box is ticked; tapping while it is
	 * unticked does nothing.
	 */
	public void remindPeriodClick(View view){
		Log.d("EditBaseActivity","remindPeriodClick;");
		CheckBox chBoxRemind = (CheckBox) findViewById(R.id.chBoxRemind);
		if(chBoxRemind.isChecked()) dlgSelectRemindTime(this,null);
	}

	private void setUpListeners() {
        recordButton.setOnClickListener(recordClickListener);
        playButton.setOnClickListener(playClickListener);
    }

	/**
	 * Ignored while an upload is running. Any exception, for example a missing view, is logged and
	 * leaves no popup open.
	 */
	public void clickDropDown(View view){
		if(isAmazonTransferring) return;
		try {
			listPopupWindow.clear();
			hideKeyBoard(view); 

			LayoutInflater layoutInflater = getLayoutInflater();
			EditText editText = null;
			View vContainer = (View) layoutInflater.inflate(R.layout.popup_window_list, null);
			// true when the separator before the recognised data is not added
			boolean addDynFrSide = false;
			// number of leading popup items that swap values with another field
			int cntForReplace = 0;
			Log.d("EditBaseActivity","clickDropDown");
			//*** Calculating POPUP LIST
			if(!isCstmFieldLayout) {
				// The fixed layout finds the edited field as the first EditText among the tapped
				// view's siblings, and the view's tag selects the swap group.
				LinearLayout parentView = (LinearLayout) view.getParent();
				String tagPopupField = (String) view.getTag();
				for (int i = 0; i < parentView.getChildCount(); i++) {
					View childView = parentView.getChildAt(i);
					if (childView instanceof EditText) {
						editText = (EditText) childView;
						currentEdTxText = editText.getText().toString();
						break;
					}
				}
				// Tag "1" offers the values of Work, Mobile and Fax (indices 5 to 7); any other
				// tag offers FirstName through Company (indices 0 to 4). For example, if the
				// current field holds "alpha" and LastName holds "beta", the list gets "beta
				// <LastName id>" and cntForReplace becomes 1.
				int[] idNameEditText = {R.id.FirstName, R.id.LastName, R.id.MiddleName, R.id.ExtraName,
						R.id.Company, R.id.Work, R.id.Mobile, R.id.Fax};

				int start = tagPopupField.equalsIgnoreCase("1") ? 5 : 0;
				int end = tagPopupField.equalsIgnoreCase("1") ? 8 : 5;

				// Tag "5" gets no swap candidates, so its popup starts directly with recognised
				// text and no separator.
				if(tagPopupField.equalsIgnoreCase("5") ) {
					addDynFrSide = true;
				}

				if(!addDynFrSide) {
					for (int i = start; i < end; ++i) {
						EditText tmpEditText = (EditText) findViewById(idNameEditText[i]);
						String value     = tmpEditText.getText().toString();

						// Empty values and values equal to the current text are skipped, so a
						// field never offers to swap with an identical value.
						if(!TextUtils.isEmpty(value) && value.compareTo(currentEdTxText)!= 0) {
							listPopupWindow.add(value + " " + idNameEditText[i]);
							cntForReplace++;
						}
					}
				}

				if(tagPopupField.equalsIgnoreCase("5")) cntForReplace = 0;

			}else{ //*** if dyn_cstm_fields_layout
				// In the custom layout, an empty tag leaves the not-found flag false and offers
				// group 4 onward. A tag missing from ocrFieldsReplace offers no swap candidates
				// and suppresses the separator. A tag at index 0 to 3 offers only that first
				// group.
				SettingItemView sivObj = (SettingItemView) view.getTag();
    			currentEdTxText = sivObj.getEditText();
    			editText = sivObj.getEditTextView();
    			Log.hd("EditBaseActivity","clickDropDown isCstmFieldLayout: "+currentEdTxText);
    			String tagPopupField = sivObj.getEditTextTag();
    			boolean tagPopupFieldNF = false, fr_val = false;
    			if(!TextUtils.isEmpty(tagPopupField)){
    				tagPopupFieldNF = true;
    				int cntr = 0;
    				while(cntr<ocrFieldsReplace.length){
    					if(ocrFieldsReplace[cntr].equalsIgnoreCase(tagPopupField)){ tagPopupFieldNF = false; fr_val = cntr<4;  break;}
    					cntr++;
    				}
    			}
    			addDynFrSide = tagPopupFieldNF;
    			if(!tagPopupFieldNF){
    				int start = 4;
    				int end = ocrFieldsReplace.length;

					if(fr_val){
						start = 0; end = 4;
					}

    				for (int i = start; i < end; ++i) {
						// Fields absent from the layout return null and are skipped, so a missing
						// OCR item removes only that candidate.
						SettingItemView tmpSIV = getCstmItemLayoutByName("ocr", ocrFieldsReplace[i], false);
						if(tmpSIV != null){
							String value     = tmpSIV.getEditText();
							if(!TextUtils.isEmpty(value) && value.compareTo(currentEdTxText)!= 0) {
								listPopupWindow.add(value + " " + ocrFieldsReplace[i]);
								cntForReplace++;
							}
						}
					}
				}
			}

			//*** Add RECOGNISED data
			if(allRecognizeDataArray != null && allRecognizeDataArray.size() > 0 &&
					(allRecognizeDataArray.size() != 1 ||
							allRecognizeDataArray.get(0).equalsIgnoreCase(currentEdTxText) == false)) {
				//*** Add SEPARATOR (only if it is not first in row)
				if(!addDynFrSide) {
					// The separator carries tag 5678, which the click handler checks so the
					// separator cannot be selected.
					listPopupWindow.add("--------------------- 5678");
				}
				// Recognised entries get tag " 1" and are always appended after the swap items, so
				// swap items occupy positions 0 to cntForReplace-1.
				for (int i = 0; i < allRecognizeDataArray.size(); ++i) {
					if(allRecognizeDataArray.get(i).equalsIgnoreCase(currentEdTxText) == false) {
						listPopupWindow.add(allRecognizeDataArray.get(i) + " 1");
					}
				}
			}

			// An empty list means nothing to offer, so no popup is created.
			if (listPopupWindow.size() == 0) return;
			textSize = editText.getTextSize() / this.getResources().getDisplayMetrics().scaledDensity;
			popupWindow = new PopupWindow(vContainer, editText.getWidth(), editText.getHeight(), true);
			popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			ListView listView = (ListView) vContainer.findViewById(R.id.lv_pop);
			listView.setAdapter(new ListViewAdapter(this, listPopupWindow));
			// Measuring with UNSPECIFIED specs gives the container's natural height, which is then
			// used as a per-row estimate for all items.
			vContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			popupWindow.setOutsideTouchable(true);

			int yPos;
			int[] location = new int[2];
			editText.getLocationOnScreen(location);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			yPos = location[1] + editText.getHeight();

			// The popup flips upward when the space below the field is smaller than min(3 rows,
			// all rows). Example: row 100, 5 items, field bottom at 1800 on a 2000-pixel screen
			// gives space 200 < 300, so it flips. If 500 fits above the field top, the offset is
			// -500 minus the field height; otherwise it is -500+5.
			if((displayMetrics.heightPixels - yPos) < Math.min(vContainer.getMeasuredHeight()*3, vContainer.getMeasuredHeight()*listPopupWindow.size())) {

				if (vContainer.getMeasuredHeight() * listPopupWindow.size() <= location[1] )
					yPos = vContainer.getMeasuredHeight() * listPopupWindow.size() * -1 - editText.getHeight();
				else
					yPos = vContainer.getMeasuredHeight() * listPopupWindow.size() * -1 + 5;

				popupWindow.showAsDropDown(editText,0,yPos);
			} else {
				popupWindow.showAsDropDown(editText);
			}

			// Copied to finals for the listener; a position below the count is a swap item, and
			// anything later only overwrites the current field.
			final int finalEndLoop = cntForReplace;
			final EditText finalEditText = editText;
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(Utils.strToInt(getParsData(listPopupWindow.get(position),false),0) == 5678){
						return;
					}

					if (position < finalEndLoop) {
						replaceTextInTextEdit(position, finalEditText, true);
						popupWindow.dismiss();
					}else {
						replaceTextInTextEdit(position, finalEditText, false);
						popupWindow.dismiss();
					}

				}
			});

		}catch(Exception e){
			Log.e("EditBaseActivity","clickDropDown E:"+e.getMessage());
		}
	}

	/**
	 * Sets the field to the item's text part. When swapping, the item's tag locates the partner
	 * field, by OCR name in the custom layout or by view id in the fixed one, and the partner
	 * receives the text captured when the popup opened.
	 */
	private void replaceTextInTextEdit(int position,EditText textEdit, boolean addDynFrSide){
		String value = listPopupWindow.get(position);

		textEdit.setText(getParsData(value,true));
		if(addDynFrSide){
			if(isCstmFieldLayout) {
				SettingItemView tagSIV = getCstmItemLayoutByName("ocr", getParsData(value,false), false);
				if(tagSIV !=null)
				    tagSIV.setTextEdit(currentEdTxText);
			}else {
				EditText tntEditText = (EditText) findViewById(Integer.parseInt(getParsData(value, false)));
				tntEditText.setText(currentEdTxText);
			}
		}
	}

	// ===========================================================
	//   Amazon S3 Contact Image Transfer material
	// ===========================================================

	private boolean startAmazonTransfer(){
		// Refuses to start while audio is recording or another upload is running, and returns
		// false so the caller can tell nothing started.
		Log.d("EditBaseActivity","startAmazonTransfer "+amazonTransferFilesName[amazonCurrentTransferFiles]);
		if(audioRec.isRecording()){
			Log.e("EditBaseActivity","startAmazonTransfer fail (Record going)");
			return false;
		}
		if(isAmazonTransferring){
			Log.e("EditBaseActivity","startAmazonTransfer fail (Transfering)");
			return false;
		}
        atr = amazonTransferResult.UNKN;
		String prefs_subdir_img =  Crm.getPrefsByKey(this,"subdir_img");
		// Joins the remote directory and the stored file path with a space. Images go under the
		// image directory plus the per-user subdirectory from preferences.
		String finalFileName = String.format("%s %s", (amazonIsImgFile[amazonCurrentTransferFiles] ? 
				GlobalVariables.bucketSubDirImg+prefs_subdir_img : GlobalVariables.bucketSubDir), amazonTransferFilesName[amazonCurrentTransferFiles]);
		try{
			Log.d("EditBaseActivity", "file transfer = " + finalFileName);
			if(uploadAmazonListener==null) uploadAmazonListener = new UploadAmazonListener();

			googleHelper.doTransfer(finalFileName,uploadAmazonListener,ghCallbackListener);

			Log.d("EditBaseActivity","startAmazonTransfer beg succ!");
			// After the transfer is handed off, the UI switches to transferring mode with every
			// button disabled except Cancel and the clear control.
			updateProgressForAmazonTransf(true,"");
			setTransfering(true);
			setButtonsEnable(false);
			((Button) findViewById(R.id.CancelBtn)).setEnabled(true);
			((LinearLayout) findViewById(R.id.lt_clear)).setEnabled(true);
			return true;
		}catch(Exception e){ Log.e("EditBaseActivity","startAmazonTransfer E: "+e.getMessage());	}
		return false;
	}

	/**
	 * Builds a path-style S3 URL from the bucket, the same directory choice as the upload, and the
	 * file's base name; the format leaves a trailing space.
	 */
	private String getAmazonURL(int file_num){
		File f1 = new File(amazonTransferFilesName[file_num]);
		String prefs_subdir_img =  Crm.getPrefsByKey(this,"subdir_img");
		String real_name = (amazonIsImgFile[file_num] ? GlobalVariables.bucketSubDirImg+prefs_subdir_img : GlobalVariables.bucketSubDir);
		real_name += f1.getName();
		String ret_val = String.format("https://s3.amazonaws.com/%s/%s ",GlobalVariables.bucketName, real_name);
		Log.d("EditBaseActivity","getAmazonURL "+ret_val);
		return ret_val;
	}
	private String getAmazonURL(){ return getAmazonURL(amazonCurrentTransferFiles); }

    /**
     * Only the change from transferring to idle processes a result; every other call just stores
     * the flag and refreshes the audio controls.
     */
    private void setTransfering(boolean transfer){
		Log.d("EditBaseActivity","setTransfering: "+transfer);
    	if(isAmazonTransferring && !transfer){
            setButtonsEnable(true);
    		updateProgressForAmazonTransf(false,"");
    		isAmazonTransferring = transfer;
    		if(atr==amazonTransferResult.SUCC){
    			amazonIsSuccTransferFiles[amazonCurrentTransferFiles] = true;
    			String transf_info_to_save;
    			if(amazonIsImgFile[amazonCurrentTransferFiles]){
    				// Image URLs sharing a note join one group, and a new note starts a new group.
    				// Notes "Front", "Front", "Back" give "Front: u1; u2;\r Back: u3". A non-image
    				// file stores only its own line.
    				if(TextUtils.isEmpty(listTransferImgToS3)){
    					listTransferImgToS3  = carddataTransferNote[amazonCurrentTransferFiles]+": "+getAmazonURL();
    					predNoteTransferImgToS3 = carddataTransferNote[amazonCurrentTransferFiles];
    				}else{
    					if(predNoteTransferImgToS3.equalsIgnoreCase(carddataTransferNote[amazonCurrentTransferFiles]))
    						listTransferImgToS3 += "; "+getAmazonURL();
    					else{
    						predNoteTransferImgToS3 = carddataTransferNote[amazonCurrentTransferFiles];
	    					listTransferImgToS3 += ";\r "+carddataTransferNote[amazonCurrentTransferFiles]+
	    								           ": "+getAmazonURL();
    					}
    				}
    				transf_info_to_save = listTransferImgToS3;
    			}else
    				transf_info_to_save = carddataTransferNote[amazonCurrentTransferFiles]+": "+getAmazonURL();
				// Writes the accumulated text into the field named for this file, then continues
				// the save sequence.
				cardData.setField(carddataTransferFieldName[amazonCurrentTransferFiles], transf_info_to_save, 0);
                audioControlUpdate();
				nextSaveTask();
            }else{ Log.d("EditBaseActivity","setTransfering dialog");
    			// Any result other than SUCC, including UNKN, shows the error dialog and does not
    			// continue the sequence.
    			errorAmazonMessage(R.string.error, String.format(this.getString(R.string.amazon_error_dialog_msg),amazonTransferDescription[amazonCurrentTransferFiles]), 
    							   R.string.yes, R.string.no, R.string.button_title_try_again, android.R.drawable.ic_dialog_alert);
                audioControlUpdate();
    		}
    	} else{ isAmazonTransferring = transfer; Log.i("EditBaseActivity","setTransfering end "+isAmazonTransferring);
    		audioControlUpdate();
        }
    }

	/**
	 * 	Show MessageBox that Amazon has error and when initiate new transfer if success
	 */
	public  void errorAmazonMessage(int title, String msg, int yes, int no, int tryagain, int img){
		Log.d("EditBaseActivity","errorAmazonMessage build");
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(title);
    	if(img>0) builder.setIcon(img);
    	builder.setMessage(msg);
    	builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
        		Log.d("EditBaseActivity","errorAmazonMessage press Yes "+id);
        		nextSaveTask();
    		}
		});
    	// Stepping the shared index back by one before nextSaveTask lets the failed file be
    	// reached again if nextSaveTask moves forward one file.
    	builder.setNeutralButton(tryagain,new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			amazonCurrentTransferFiles--;
        		nextSaveTask();	
    		}
		});
    	// Rolls back by deleting every earlier file that uploaded successfully, and does not
    	// continue saving.
    	builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			for(int i = 0; i < amazonCurrentTransferFiles;i++){
    	 			deleteFileOnAmazon(i);
    	 		}
    			Log.d("EditBaseActivity","errorAmazonMessage press No "+id);
    		}
		});

    	// A dialog that cannot be cancelled forces one of the three choices, so the save sequence
    	// is never left hanging by a back press.
    	builder.setCancelable(false);
    	builder.show();
    }

    /**
     * Files that never uploaded are skipped. For the others, the remote key is rebuilt the same
     * way as the URL, and both the card field and the success flag are cleared.
     */
    private void deleteFileOnAmazon(int i){
    	if(!amazonIsSuccTransferFiles[i]) return;
    	Log.d("EditBaseActivity","deleteFileOnAmazon "+amazonTransferFilesName[i]);
    	File file = new File(amazonTransferFilesName[i]);
    	String  prefs_subdir_img =  Crm.getPrefsByKey(this,"subdir_img");
    	AmazonUtil.deleteFile(this, (amazonIsImgFile[i] ? GlobalVariables.bucketSubDirImg+prefs_subdir_img : GlobalVariables.bucketSubDir) + file.getName());
    	cardData.setField(carddataTransferFieldName[i], "", 0);
    	amazonIsSuccTransferFiles[i] = false;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// 1: audio recording request
		if(requestCode == 1){
			Log.d("EditBaseActivity","onRequestPermissionsResult AudioRec");
			// Every requested permission must be granted; the first denial is logged and recording
			// does not start.
			int cnt = 0;
			for (int g_res : grantResults) {
				if(g_res != PackageManager.PERMISSION_GRANTED){
					Log.d("EditBaseActivity","onRequestPermissionsResult AudioRec "+String.format(this.getString(R.string.permissionDenied), permissions[cnt]));
					return;
				}
				cnt++;
			}
			audioRec.startRecord();
		} else
		// 119: camera request
		if(requestCode == 119){
			// The camera check reads the current permission state rather than grantResults, and a
			// denial is shown to the user as a toast.
			if(Utils.isCameraPermissionsGranted(this))	launchTakePhoto(); else {
				String pers = String.format(this.getString(R.string.permissionDenied), Utils.getCameraPermission()[0]);
				Log.d("HandleKeyboardBaseActivity", "onRequestPermissionsResult CAMERA not granted");
				Toast.makeText(this, pers, Toast.LENGTH_LONG ).show();
			}
		}else{ Log.d("EditBaseActivity","onRequestPermissionsResult");
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	private void hideKeyBoard(View v){
		try{ InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		     imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch(Exception e){ Log.e("EditBaseActivity","hideKeyBoard E: "+e.getMessage()); }
	}

	/**
	 * Buttons are disabled before saving. A null view makes the Save button the anchor for hiding
	 * the keyboard.
	 */
	public void saveCrm(View v) {
		Log.d("EditBaseActivity", "saveCrm",5);
		setButtonsEnable(false);
		View saveBtn = (v == null) ? (Button) findViewById(R.id.SaveBtn) : v;
		ErrorLog.Clear();
		hideKeyBoard(saveBtn);

		// Personal builds show the upgrade prompt instead of saving directly.
		if(isPersonalModification()){
			saveWithUpgradeToProVersionMessage(R.string.message_update_to_pro_when_save_title, R.string.message_update_to_pro_when_save_msg,
										   R.string.ok, R.string.upgrade);
		}else
			SaveData();

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("EditBaseActivity","onStart");
		// Custom fields load only when the CRM reports support and a single profile applies,
		// meaning multi-mode is off or exactly one CRM is logged in. A load failure is logged and
		// startup continues.
		boolean def_prof = !CrmData.isMultiMode() || (CrmData.getCountLoggedCrm() == 1);
		if(Crm.isCrmSupportCustomFields(this).equalsIgnoreCase("yes") && def_prof)
			try{
				customFields = loadCustomFieldsJson();
				onUpdateCustomFields();
			}catch(Exception e){ Log.e("EditBaseActivity","onStart; setControlsLimitation E3.5: "+e.getMessage()); }
		// Card values, address and validated fields are refreshed on every start, after any custom
		// fields have loaded.
		cardData.updateAllValues(this);
		UpdateAddress();
		ReUpdateValidatedFields();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("EditBaseActivity","onResume");
		controlsCorect();
		controlRemindLayout();
		prepareCampaignLayout();
		// The location notice is shown only when the card holds a location string.
		if(!cardData.isLocationStrEmpty())
			findViewById(R.id.tv_location_will_save).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.tv_location_will_save).setVisibility(View.GONE);
	}
}
