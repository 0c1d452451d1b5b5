/*
 * Provides the shared logic behind the card-editing screens. It can build a custom-field form from
 * stored JSON, and it handles rotating and folding the card image preview, location fixes, the
 * voice-note buttons, and the reminder and campaign controls. The form path parses the field
 * description, picks one set by cstm_field_set_item, creates one SettingItemView per field and
 * keeps those views in itemsList, which replaseSivTextName later scans. Fields such as audioRec,
 * face, ocrFieldsReplace and isAmazonTransferring are shared state that several methods read, so
 * they must be set before those methods run. onDestroy releases the receiver, the voice note and
 * the cached images.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fenvidex.businesscardreader.recycleswipendrag.GroupItem;
import com.fenvidex.businesscardreader.recycleswipendrag.RecycleUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.RowData;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingTextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base activity whose fields are filled by the screens built on it; none of the members here sets
 * audioRec, face, br or ocrFieldsReplace.
 */
public class EditBaseActivity extends HandleKeyboardBaseActivity {
    private LocationManager locationManager;
    /**
     * Unregistered from the LocalBroadcastManager in onDestroy.
     */
    BroadcastReceiver br;
    /**
     * controlsCorect opens the image panel only when this is non-null, even if the setting asks to
     * show the card image.
     */
    Uri imageUri;
    private BCRLocationListener locationListener;
    /**
     * Last known fixes read once per provider in getLocation; later fixes go through
     * BCRLocationListener instead.
     */
    private Location locationGPS, locationNetwork;
    private UploadAmazonListener uploadAmazonListener;
    private Button recordButton;
    private Button playButton;
    private AudioRec audioRec;
    private Typeface face;
    /**
     * While true, audioControlUpdate disables the record, play and save controls.
     */
    private boolean isAmazonTransferring;
    /**
     * When true, prepareCampaignLayout hides the campaign row regardless of CRM settings.
     */
    private boolean            isCstmFieldLayout;
    /**
     * Index into the "data" array of custom-field sets; isLoadCstmFieldLayout forces it to 1 in
     * the multitype case and otherwise keeps whatever value it already holds.
     */
    int cstm_field_set_item;
    /**
     * Field names that get the drop-down icon. If this is null, Arrays.asList throws for every
     * named field, and the inner catch skips those rows.
     */
    String[] ocrFieldsReplace;
    /**
     * Attached to the text of the tp_campaign row.
     */
    private View.OnClickListener customSelectOnClickListener;
    /**
     * Attached to the button of the tp_campaign row.
     */
    private View.OnClickListener customClearOnClickListener;
    RowData itemsData;
    /**
     * Holds GroupItem headers and field JSON strings from RowData; while the form is built, each
     * field string is swapped for its SettingItemView at the same index.
     */
    List<Object> itemsList;
    /**
     * Receives fixes from both the GPS and network providers registered in getLocation.
     */
    public class BCRLocationListener implements LocationListener{
        @Override
        public void onLocationChanged(Location location) {
            try {
                Log.d("EditBaseActivity", "onLocationChanged location: "+location+"; Provider: "+location.getProvider());
                // Every fix is handed to saveLocation; exceptions are only logged so one bad fix
                // cannot break later callbacks.
                saveLocation(location);
            }
            catch (Exception e){
                Log.e("EditBaseActivity", "onLocationChanged E: "+e.getMessage());
            }
        }

        @Override public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override public void onProviderEnabled(String provider) {
            // The last known fix of a newly enabled provider is saved only when the fine-location
            // permission check passes.
            if(Utils.checkPermission(EditBaseActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0, false))
                saveLocation(locationManager.getLastKnownLocation(provider));
        }
        @Override public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Only tests that the stored description is non-empty; it does not parse it, so
     * isLoadCstmFieldLayout can still fail afterwards.
     */
    private boolean isDrawCstmFieldLayout() {
        String strFormat = CrmData.getCustomFieldDataField();
        return !TextUtils.isEmpty( strFormat );
    }

    /**
     * Builds the custom-field form and returns true once the set is found, even if some rows
     * failed. It returns false when the JSON cannot be parsed, "data" is missing, or the chosen
     * set index is out of range. In those cases setContentView has not been called yet, so the
     * current layout stays.
     */
    private boolean isLoadCstmFieldLayout(){
        String fields;
        // Example: with multitype save supported and no lead to save, the second set (index 1) is
        // used.
        if (CrmData.isMultitypeSaveSupport() && ! Crm.isLeadNeedSave(this)) cstm_field_set_item = 1;
        try {
            fields = CrmData.getCustomFieldDataField();
            JSONObject jsonDeserializeField = null;
            JSONObject jsonObjectSets = null;
            JSONArray arCustomFieldsSets;
            try {
                jsonDeserializeField = new JSONObject( fields );
                // org.json throws when "data" is absent or not an array, so that case ends up in
                // the catch below rather than in the null check.
                arCustomFieldsSets = jsonDeserializeField.getJSONArray("data");
                if( arCustomFieldsSets == null ){
                    Log.e("EditBaseActivity", "isLoadCstmFieldLayout CUSTOM FIELD SETS INVALID");
                    return false;
                }
                // Example: with cstm_field_set_item 1, an array of length 1 gives 1 < 2, so the
                // method returns false.
                if( arCustomFieldsSets.length() < (cstm_field_set_item + 1) ){
                    Log.e("EditBaseActivity", "isLoadCstmFieldLayout CUSTOM FIELD SETS INVALID");
                    return false;
                }
                jsonObjectSets = arCustomFieldsSets.getJSONObject(cstm_field_set_item);
            }
            catch (Exception e){
                Log.e("EditBaseActivity", "isLoadCstmFieldLayout invalid cust SETS: " + jsonDeserializeField);
                return false;
            }

            itemsData = new RowData(jsonObjectSets, null, cstm_field_set_item);
            // The layout is swapped only after a valid set exists; from here on, a row failure no
            // longer returns false.
            setContentView(R.layout.activity_cust_field_edit);
            itemsList = itemsData.getItemsEditList( jsonObjectSets.toString() );

            LinearLayout llParent =  findViewById(R.id.MainNameLayout);
            for(int index=0; index<itemsList.size(); index++){
                // Group entries become red title rows and need no JSON parsing.
                if( itemsList.get(index) instanceof GroupItem ){
                    SettingTextView stv = new SettingTextView(this);
                    stv.setTitle(((GroupItem) itemsList.get(index)).getName() );
                    stv.setBColor(Color.RED);
                    llParent.addView( stv );
                    continue;
                }
                // Non-group entries are expected to be JSON strings; a ClassCastException here is
                // not caught by the inner try and ends the whole build with false.
                fields = (String)itemsList.get(index);
                try{
                    JSONObject joRecord = new JSONObject( fields );
                    SettingItemView siw = new SettingItemView( this );
                    siw.setLayoutTag(fields);
                    String ocrLabel =  joRecord.getString("ocrLabel");
                    siw.setTitle( ocrLabel );
                    // Both ids equal the list index, so a view can be matched back to its
                    // itemsList position.
                    siw.setId(index);
                    siw.setItemId(index);
                    String cstm_field_data_value = joRecord.optString("defaultValue", "");
                    siw.setTextEdit( cstm_field_data_value );

                    String field = joRecord.optString( "field", "" );
                    // Rows without a "field" name get no button and no special input type.
                    if( !TextUtils.isEmpty( field ) ) {
                        // Named fields listed in ocrFieldsReplace show the drop-down icon; all
                        // other named fields show the select-list icon.
                        int ddIndex = Arrays.asList( ocrFieldsReplace ).indexOf( field );
                        if( ddIndex > -1 ){
                            siw.setButtonTitle( getString( R.string.iconDropDown ));
                        }
                        else{
                            siw.setButtonTitle( getString( R.string.iconSelectList ));
                        }
                        setInputTypeToEdTx(siw, field);
                    }
                    else{
                        siw.setButtonVisible( false );
                    }
                    String type = joRecord.optString( "type" );

                    // Enumeration rows show a read-only text built by RecycleUtils from
                    // defaultValue and hide the button; the field name becomes the tag of both
                    // views.
                    if( type.equalsIgnoreCase( "enumeration") ){
                        siw.setVisibleText( true );
                        siw.setTextViewTag( field );
                        siw.setEditTextTag( field );
                        String value = RecycleUtils.getDefaultEnumValue( cstm_field_data_value );
                        siw.setTextView( value );
                        siw.setButtonVisible( false );
                    }
                    else{
                        siw.setVisibleText( false );
                        siw.setEditTextTag( field );
                    }
                    // getString throws when crm_type is missing, so that row is skipped by the
                    // catch below and its itemsList entry stays a string.
                    String crm_type = joRecord.getString("crm_type");
                    // Runs after the type handling, so a campaign row always gets the clear button
                    // and visible text, even if it was an enumeration. Its edit-text tag
                    // "tp_campaign" is what replaseSivTextName searches for.
                    if (crm_type.equalsIgnoreCase("tp_campaign")) {
                        siw.setButtonTitle(getString(R.string.iconClose));
                        siw.setButtonVisible(true);
                        siw.setVisibleText(true);
                        siw.setTextViewTag(field);
                        siw.setTextView(getCurrentCampaignName());
                        siw.setEditTextTag( "tp_campaign");
                        siw.mTextView.setOnClickListener( customSelectOnClickListener );
                        siw.mButton.setOnClickListener( customClearOnClickListener );
                    }
                    // "visible" defaults to true; hidden rows are still added below so list
                    // indices and view ids stay aligned.
                    boolean is_visible = RecycleUtils.getBoolFromJSON(joRecord, "visible", true);
                    if(!is_visible){
                        Log.d("EditBaseActivity", "ocrLabel "+ocrLabel);
                        siw.hideLayout(false);
                    }
                    itemsList.set(index, siw);
                    llParent.addView( siw );

                    field.contains("LastName");

                } catch (Exception ex){
                    Log.e("EditBaseActivity", "isLoadCstmFieldLayout E: "+ex.getMessage());
                }
            }// for
        } catch (Exception ex) {
            Log.e("EditBaseActivity", "isLoadCstmFieldLayout create RowData E:"+ex.getMessage());
            return false;
        }
        return true;
    }
    /**
     * Only these four field names change the keyboard; any other name keeps the edit text's
     * existing input type.
     */
    private void setInputTypeToEdTx(SettingItemView siv, String field) {

        switch (field) {
            case "Email":
                siv.getEditTextView().setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "Work":
            case "Fax":
            case "Mobile":
                siv.getEditTextView().setInputType(InputType.TYPE_CLASS_PHONE);
                break;
        }
    }

    /**
     * Updates the first view tagged "tp_campaign" with the campaign name and returns it. Entries
     * that are still strings or groups are skipped. It returns null when no such view exists or
     * when an exception occurs, for example if itemsList was never built.
     */
    private SettingItemView replaseSivTextName(String campaignName){
        SettingItemView siv = null;
        try {
            for (int index=0; index<itemsList.size(); index++) {
                if(!(itemsList.get(index) instanceof SettingItemView))
                    continue;
                siv = (SettingItemView)itemsList.get(index);
                if (siv.getEditTextTag().equalsIgnoreCase("tp_campaign")) {
                    siv.setTextView(campaignName);
                    return siv;
                }
            }
        }
        catch (Exception e){
            Log.e("EditBaseActivity", "replaseSivTextName E: "+e.getMessage());
        }
        return null;
    }

    /**
     * Collects readable lines from the text that follows the "Text:" marker into
     * allRecognizeDataArray, which must already exist. Example: "  Tel:  +1 555-0100 " has more
     * than three word characters, loses the '+', has its doubled spaces collapsed and is trimmed
     * to "Tel: 1 555-0100". A line such as "a-b" has only two word characters and is dropped.
     */
    private void fillAllRecognDataArray(String recognizeData){

        int pos = recognizeData.indexOf("Text:");
        if( pos < 0 )   return;

        // Skips the five characters of "Text:" itself.
        recognizeData = recognizeData.substring( pos+5 );
        String[] lines = recognizeData.split("\\r?\\n");
        if( lines == null )     return;
        for (String line: lines ) {
            // Counts only word characters to decide whether a line carries enough content to keep.
            String line2 = line.replaceAll("[^\\w]", "");
            if( line2.length() > 3){
                // The stored line keeps word characters, '/', '@', '.', ':', '-' and whitespace,
                // so mail addresses, URLs and phone separators survive.
                String line3 = line.replaceAll("[^\\w\\/@\\.\\:\\-\\s]", "");
                line3 = line3.replaceAll("\\s{2,}", " ").trim();
                Log.d("EditBaseActivity", "t - "+line3);
                allRecognizeDataArray.add( line3 );
            }
        }
    }

    ArrayList<String> allRecognizeDataArray;
    /**
     * Handles the preview toolbar buttons by their tag. "1" rotates by 90, "2" by -90 and "3" by
     * 180 degrees. "4" folds the preview and "5" unfolds it. Any other tag re-renders the bitmap
     * with a 0-degree rotation.
     */
    public void rotateClick(View view) {
        Log.d("EditBaseActivity","rotateClickt: "+view.getTag().toString());
        String popTag = view.getTag().toString();
        int rotateAngle;
        switch (popTag) {
            case "1":
                rotateAngle = 90;
                break;
            case "2":
                rotateAngle = -90;
                break;
            case "3":
                rotateAngle = 180;
                break;
            case "4":
                imgCardPreviewShow(false);
                return;
            case "5":
                imgCardPreviewShow(true);
                return;

            default:
                rotateAngle = 0;
        }
            try {
                TouchImageView tiv = findViewById(R.id.ivImg);
                // The cast fails if the image view does not hold a BitmapDrawable; the exception
                // is logged and the image is left unchanged.
                BitmapDrawable drawable = (BitmapDrawable)tiv.getDrawable();
                Bitmap rotateBitmap = Utils.rotateImage(drawable.getBitmap(), rotateAngle);
                tiv.setImageBitmap(rotateBitmap);
            } catch (Exception e) {
                Log.e("EditBaseActivity", "rotateClick E: "+e.getMessage());
                return;
            }
    }

    /**
     * Folds or unfolds the preview panel vertically over 300 ms, with the pivot at the top.
     * Showing makes the panel visible before it grows from scale 0 to 1. Hiding shrinks it from 1
     * to 0 and only then swaps it for the show button, so the collapse stays visible during the
     * animation.
     */
    private void imgCardPreviewShow(final boolean isShow) {
        Log.d("EditBaseActivity","imgCardPreviewShow "+isShow);
        final RelativeLayout relLayout = findViewById(R.id.relLayout);
        final Button butShow =  findViewById(R.id.btnShowPrevCard);

        List<Animator> animatorList = new ArrayList<Animator>();

        // A constant 1-to-1 scaleX animation; only scaleY actually changes.
        animatorList.add(ObjectAnimator.ofFloat(relLayout, "scaleX", 1f, 1f));
        float scL;
        float scR;
        if (isShow) {
            scL = 0;
            scR = 1;
        } else {
            scL = 1;
            scR = 0;
        }
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        relLayout.setPivotY(0f);
        animatorList.add(ObjectAnimator.ofFloat(relLayout, "scaleY", scL, scR));
        animatorSet.playTogether(animatorList);
        if(isShow) {
            relLayout.setVisibility(View.VISIBLE);
            butShow.setVisibility(View.GONE);
        } else {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    relLayout.setVisibility(View.GONE);
                    butShow.setVisibility(View.VISIBLE);
                }
            });
        }
        animatorSet.setTarget(relLayout);
        animatorSet.start();
    }

    /**
     * Syncs the upload notice and image panel with the current settings. The upload message shows
     * only when card images go to S3, and the image line also requires multi mode. The image
     * layout is then toggled only when its visibility disagrees with the show-image setting.
     */
    private void controlsCorect() {

            if (Utils.willUploadCardImageS3( this )) {
                findViewById( R.id.uploadImgMsg ).setVisibility( View.VISIBLE );
                if (CrmData.isMultiMode()) {
                    findViewById( R.id.imgLineLayout ).setVisibility( View.VISIBLE );
                } else {
                    findViewById( R.id.imgLineLayout ).setVisibility( View.GONE );
                }
            } else {
                findViewById( R.id.uploadImgMsg ).setVisibility( View.GONE );
                findViewById( R.id.imgLineLayout ).setVisibility( View.GONE );
            }

        LinearLayout imgLayout = findViewById( R.id.imgLayout );
        boolean isShow  = Utils.isShowCardImage(this);
        // Returns early when the layout already matches the setting. An INVISIBLE layout matches
        // neither case, so it falls through and is corrected.
        if( (imgLayout.getVisibility() == View.VISIBLE && isShow) ||
                (imgLayout.getVisibility() == View.GONE && !isShow) )
            return;

            if (isShow) {
                // With no image captured, the panel is hidden even when the setting asks to show
                // it.
                if (imageUri != null) {
                    Log.d("EditBaseActivity","controlsCorect imageUri: "+imageUri.getPath());
                    try {
                        imgLayout.setVisibility(View.VISIBLE);
                        imgCardPreviewShow(true);
                    } catch (Exception e) {
                        Log.e("EditBaseActivity", "controlsCorect show imageUri E: " + e.getMessage());
                        imgLayout.setVisibility(View.GONE);
                    }
                } else {
                    imgLayout.setVisibility(View.GONE);
                }
            } else {
                imgLayout.setVisibility(View.GONE);
            }
    }

    /**
     * Deletes only the .jpg files directly inside the BCR folder of the app's external files
     * directory; subfolders and other files are kept, and errors are only logged.
     */
    private void clearBcrFolder(){
        try {
            File dir = new File(getExternalFilesDir(null), "BCR");
            if (dir.isDirectory())
            {
                String[] children = dir.list();
                if( children == null )  return;
                for (int i = 0; i < children.length; i++)
                {
                    File file = new File(dir, children[i]);
                    if( file.exists() && file.getName().endsWith(".jpg") )
                        file.delete();
                }
            }
        }
        catch (Exception e){ Log.e("EditBaseActivity", "clearBcrFolder E: "+e.getMessage()); }
    }

    /**
     * Shows the reminder row either in multi mode with a saved Salesforce login, or when the
     * configured CRM type is "salesforcecrm".
     */
    private void controlRemindLayout(){
        boolean is_logged = false;
        boolean isEnotesAdd = false;

        is_logged = CrmData.isMultiMode() &&
                           CrmData.isLoggedSaved("salesforce crm");
        // The CRM type is consulted only when the multi-mode login check fails.
        if( !is_logged )  isEnotesAdd = ((Crm.getTypeCrmFromSet(this)).equalsIgnoreCase("salesforcecrm"));

        LinearLayout remLayout = (LinearLayout)findViewById( R.id.remaindEventLayout );
        if( is_logged || isEnotesAdd ){
            remLayout.setVisibility(View.VISIBLE);
        }
        else
            remLayout.setVisibility(View.GONE);
    }

    /**
     * Resets the reminder to the first choice. The label comes from remind_times_array and the
     * stored minutes from remind_times_minut_value_array at the same index, so the two arrays must
     * stay in step.
     */
    private void fillTVRemindTime(){
        TextView tvRemindTime = (TextView)findViewById(R.id.tvRemindTime);
        tvRemindTime.setText(getResources().getStringArray(R.array.remind_times_array)[0]);
        Crm.savePrefsByKey(this, "remind_task_value", getResources().getIntArray(R.array.remind_times_minut_value_array)[0]);
    }

    /**
     * Runs only in multi mode. GPS and network are registered in separate try blocks, so a
     * permission or provider failure in one still lets the other register.
     */
    private void getLocation(){
        if(!CrmData.isMultiMode())      return;

        Log.d("EditBaseActivity", "getLocation ", 5);
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        if( locationManager != null){
            try {
                locationListener = new BCRLocationListener();
                try {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Updates arrive at most every 60000 ms and only after moving at least 10
                        // m.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                60000, 10, locationListener);
                        locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        Log.i("EditBaseActivity", "onCreate; locationGPS:"+locationGPS+"; Provider - "+locationGPS.getProvider(), 5);
                    }
                } catch (SecurityException secEx) {
                    Log.e("EditBaseActivity", "onCreate; startLoggingLocation; SecEx: " + secEx.getMessage());
                } catch (Exception e) {
                    Log.e("EditBaseActivity", "onCreate; startLoggingLocation; E1: " + e.getMessage());
                }
                try {
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                60000, 10, locationListener);
                        locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        Log.i("EditBaseActivity", "onCreate; locationNetwork:"+locationNetwork+"; Provider - "+locationNetwork.getProvider(), 5);
                    }
                } catch (SecurityException secEx) {
                    Log.e("EditBaseActivity", "onCreate; startLoggingLocation; SecEx2: " + secEx.getMessage());
                } catch (Exception e) {
                    Log.e("EditBaseActivity", "onCreate; startLoggingLocation; E2: " + e.getMessage());
                }
            }catch (Exception E){
                Log.e("EditBaseActivity","onCreate; startLoggingLocation; E3: " +E.getMessage());
            }
        }
    }


    private void transferCallback(String fileName, GoogleHelper.statusOperation status) {
        Log.d("EditBaseActivity", "transferCallback " + fileName + "  status = " + status, 5);
        uploadAmazonListener.onStateChanged(0, TransferState.FAILED);
    }

    /**
     * Shown in the remaining-time text while recording is in progress.
     */
    private int record_rest_sec;
    /**
     * Refreshes the voice-note controls from audioRec. The record icon has a priority: an existing
     * file shows the clear icon, otherwise an active recording shows stop, and otherwise start
     * appears in the record colour. Every button stays disabled while isAmazonTransferring is
     * true.
     */
    private void audioControlUpdate(){
        String iconState;
        int textColor = R.color.btnTextColor;
            recordButton = (Button) findViewById(R.id.recordButton);
            recordButton.setTypeface(face);

            if(audioRec.isAudioFileExist()) {
                iconState = getResources().getString(R.string.iconRecordClear);
            }
            else if(audioRec.isRecording()) {
                iconState = getResources().getString(R.string.iconRecordStop);
            }
            else {
                iconState = getResources().getString(R.string.iconRecordStart);
                textColor = R.color.btnRecordTextColor;
            }
            recordButton.setText(iconState);
            recordButton.setTextColor(getResources().getColor(textColor));
            recordButton.setEnabled(!isAmazonTransferring);

            TextView textView = (TextView)findViewById(R.id.rest_sec);
            // The file-size text is set only when a file exists and nothing is recording or
            // playing; during recording it shows record_rest_sec instead.
            if(audioRec.isAudioFileExist() && !audioRec.isRecording() && !(audioRec.isPlaying()))
                textView.setText(String.format(getResources().getString(R.string.voice_note_file_size),
                        audioRec.getAudioFileName(AudioRec.audioRecFileProp.SIZE)));
            if(audioRec.isRecording()){
                textView.setText(String.format(getResources().getString(R.string.voice_note_average_time),record_rest_sec));
            }
            textView.setVisibility(audioRec.isAudioFileExist() ||
                    audioRec.isRecording() ? View.VISIBLE : View.GONE);

            playButton = (Button) findViewById(R.id.playButton);
            playButton.setTypeface(face);
            // Play is offered only when a finished recording exists.
            playButton.setVisibility(audioRec.isAudioFileExist()&&!audioRec.isRecording() ?
                    View.VISIBLE : View.GONE);
            iconState = audioRec.isPlaying() ? getResources().getString(R.string.iconPlayStop) :
                    getResources().getString(R.string.iconPlayStart);
            playButton.setText(iconState);
            playButton.setEnabled(!isAmazonTransferring);
            Button saveButton = (Button)findViewById(R.id.SaveBtn);
            // Saving is blocked both while recording and while an upload is in progress.
            saveButton.setEnabled(!audioRec.isRecording() && !isAmazonTransferring);
            LinearLayout lt_save = (LinearLayout)findViewById(R.id.lt_save);
            lt_save.setEnabled(!audioRec.isRecording() && !isAmazonTransferring);

            ImageView micImg = (ImageView)findViewById(R.id.microphoneImg);
            if(audioRec.isRecording()){
                micImg.setVisibility(View.VISIBLE);
                Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.myscale);
                micImg.startAnimation(myAnim);
            }
            else {
                // The exit animation plays only if the icon was visible, so an already hidden
                // microphone is not animated.
                if(micImg.getVisibility() == View.VISIBLE){
                    micImg.startAnimation(AnimationUtils.makeOutAnimation(this, true));
                    micImg.setVisibility(View.GONE);
                }
            }
    }

    @Override
    protected void onDestroy() {
        Log.d("EditBaseActivity", "onDestroy", 5);
        super.onDestroy();
        // br must be the receiver registered with the local broadcast manager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        // Any recorded note is deleted and the shared global reference is cleared.
        if(audioRec.isAudioFileExist())
            audioRec.clearAudioFile(true);
        GlobalVariables.audioRec = null;

        // The path stored under "image_uri" is removed first, then the remaining .jpg files in the
        // BCR folder.
        File file = new File(Crm.getPrefsByKey(this, "image_uri"));
        if(file.exists())      file.delete();
        clearBcrFolder();

    }

    // remind время перенапоминания
    public void chBoxRemindClick(View view){
        Log.d("EditBaseActivity","chBoxRemindClick");

        // Checking the box opens the time dialog, bolds the time label and shows the comment
        // field; unchecking reverses the display. Either way, the box state is saved under
        // "remind_task_ch".
        CheckBox chbox = (CheckBox)view;
        if( chbox.isChecked() ){
            dlgSelectRemindTime(this, null);
            ((TextView)findViewById(R.id.tvRemindTime)).setTypeface(null, Typeface.BOLD);
            findViewById(R.id.remaindCommentLayout).setVisibility(View.VISIBLE);
        }
        else {
            ((TextView)findViewById(R.id.tvRemindTime)).setTypeface(null, Typeface.NORMAL);
            findViewById(R.id.remaindCommentLayout).setVisibility(View.GONE);
        }
        Crm.savePrefsByKey( this, "remind_task_ch", chbox.isChecked() );
    }

    /**
     * In multi mode, switches to the first logged-in campaign-capable CRM and stops if none exists
     * or the switch fails. If that CRM is not logged in, checking the box is undone and the
     * preferences screen opens. Otherwise, checking starts a GetCampaignData request and
     * unchecking clears the campaign.
     */
    public void chBoxCampaignClick(View view) {

        Log.d("EditBaseActivity","chBoxCampaignClick;" );
        if( CrmData.isMultiMode() ){
            int crm_id = getCompaignIdInMultyMode();
            if( crm_id == -1 )      return;
            if( !CrmData.setCurrentCrm( crm_id ) )     return;
        }

        // When the CRM is not logged in and the box is being unchecked, control falls through to
        // the clearing branch below.
        if( !CrmData.isLoggedCurrentCrm() ){
            CheckBox chbox = (CheckBox)view;
            if( chbox.isChecked() ) {
                chbox.setChecked(false);
                startActivity( new Intent(this, CrmPreferencesActivity.class ) );
                return;
            }
        }

        if( ((CheckBox)view).isChecked() ){
            GetCampaignData getCamp = new GetCampaignData(EditBaseActivity.this, Crm.getTypeOfCrm(EditBaseActivity.this));
            getCamp.execute();
        }
        else {
            ((TextView)findViewById(R.id.tvCampaign)).setTypeface(null, Typeface.NORMAL);
            ((TextView)findViewById(R.id.tvCampaign)).setText("");
            clearCampaignData();
        }
    }

    /**
     * Shows the campaign row only when campaigns are allowed, no custom-field form is active, and
     * in multi mode a campaign-capable CRM can be selected. The checkbox is ticked only when both
     * the temporary name and id are non-empty, and "campaign_save_crm" records this as "T" or "F".
     */
    private void prepareCampaignLayout() {
        LinearLayout ll = (LinearLayout)findViewById( R.id.campaignLL );
        if( !Crm.isCampaignAllow(this) || isCstmFieldLayout )   {
            ll.setVisibility(View.GONE);
            return;
        }
        ll.setVisibility(View.VISIBLE);

        if( CrmData.isMultiMode() ){
            int crm_id = getCompaignIdInMultyMode();
            if( crm_id == -1 ){
                ll.setVisibility(View.GONE);
                return;
            }
            if( !CrmData.setCurrentCrm( crm_id ) ){
                ll.setVisibility(View.GONE);
                return;
            }
        }
        boolean isCampaignVisible =  (!TextUtils.isEmpty( Crm.getTmp2Value(this, "campaign_name")))  &&
                ( !TextUtils.isEmpty( Crm.getTmp2Value(this, "campaign_id")) );

        Crm.setTmp2Value(this, "campaign_save_crm", isCampaignVisible ? "T":"F", true);

        CheckBox chBoxCompany = (CheckBox)findViewById(R.id.chBoxCampaign);
        chBoxCompany.setChecked(isCampaignVisible);
        if (isCampaignVisible) {
            String capaign_name = Crm.getTmp2Value(this, "campaign_name");
            ((TextView) findViewById(R.id.tvCampaign)).setText(capaign_name);
        }
        else {
            // Clears both values, so a half-filled pair (for example a name with an empty id) does
            // not linger.
            Crm.setTmp2Value(this, "campaign_name", "", false);
            Crm.setTmp2Value(this, "campaign_id", "", true);
        }
    }
    /**
     * Returns the id of the first logged-in CRM, in database order, whose type is one of the three
     * listed. Entries have the form "type#id", so "zohocrm#7" gives 7. The method returns -1
     * outside multi mode, when there is no list or no match, and when strToInt falls back to its
     * -1 default.
     */
    private int getCompaignIdInMultyMode(){

        String[] crms = {"salesforcecrm", "bitrix24", "zohocrm"};

        if( CrmData.isMultiMode() ){
            String[] strTypeAndId = DBManager.getLoggedTypeCRMAndIdArray(true);
            if( strTypeAndId == null )      return -1;

            for(int j=0; j<strTypeAndId.length; j++) {
                String[] split_crm = strTypeAndId[j].split("#");

                for (int i = 0; i < crms.length; i++) {
                    if (split_crm[0].equalsIgnoreCase(crms[i])) {
                        int id = Utils.strToInt(split_crm[1], -1);
                        return id;
                    }
                }
            }
        }
        return -1;
    }
}
