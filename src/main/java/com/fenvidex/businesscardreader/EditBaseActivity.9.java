/*
 * Lets an edit screen build a row of attached images and handles several dialogs and listeners
 * around it. An image enters through photoClick (camera) or imgAddClick (picker or file chooser),
 * both gated by canAddImg; the returned Uri goes through processingImgFromActivityResult and
 * uriImgToFile to addImg. addImg puts an ImgInfo in arrListImgLine and a thumbnail view in
 * llContainerImg, linked by the shared imgCount value. Deleting by long press uses that value to
 * remove both. The class also has a reminder-time dialog that writes preferences, an S3 transfer
 * listener that sets atr, a location listener, a share-offer dialog, and boolean hooks for
 * subclasses.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EditBaseActivity extends HandleKeyboardBaseActivity { 
	    /**
	     * Static counter that gives each added image a number; it is shared by all instances and
	     * only ever grows, so numbers stay distinct within the process even after deletions.
	     */
	    static int imgCount = 0;
	    private LocationManager locationManager;
	    /**
	     * Typeface applied to each thumbnail's close label in addImg.
	     */
	    private Typeface face;
	    /**
	     * Result of the latest S3 transfer; only UploadAmazonListener writes it in the shown code.
	     */
	    public amazonTransferResult atr;
	    /**
	     * Attached images in the order they were added; created lazily by addImg, so code that
	     * reads it must allow null.
	     */
	    ArrayList<ImgInfo> arrListImgLine;
	    /**
	     * Plain file Uri of the file the camera was asked to write, kept so the capture can be
	     * read back as a file later.
	     */
	    private Uri curPhotoUri;
	    /**
	     * Set just before the camera starts; while true canAddImg refuses new images, so only one
	     * capture runs at a time.
	     */
	    private boolean photoInProcess;
	    /**
	     * Upper limit on attached images, checked by canAddImg and updateImgLine.
	     */
	    private int maxItemsAvialable;
	    /**
	     * When true, updateImgLine hides the add buttons once the limit is reached exactly.
	     */
	    private boolean bHideButtonAddImg;

	    /**
	     * Links one attached image to its view: position equals the tag stored on the thumbnail's
	     * rootImgLineLayout, which is how deleteArrItem finds the entry for a view.
	     */
	    public class ImgInfo {
	        private int position;
	        private String path;
	        private String compressedPath;

	        public int getPosition() {
	            return position;
	        }

	        public String getPath() {
	            return path;
	        }

	        public String getCompressedPath() {
	            return compressedPath;
	        }

	        ImgInfo(int position, String path, String compressedPath) {
	            this.position = position;
	            this.path = path;
	            this.compressedPath = compressedPath;
	        }
	    }
	    
	    /**
	     * Empty hook that subclasses can override.
	     */
	    protected void setControlsLimitation() {
	    }

	    /**
	     * Shows a non-cancelable dialog with one radio button per entry of remind_times_array and
	     * stores the chosen reminder. The first entry fills the message label and the template
	     * button rb0; the other entries get new buttons that copy rb0's layout params. The cancel
	     * listener comes from the caller.
	     */
	    private void dlgSelectRemindTime(final Context context,
	            DialogInterface.OnClickListener onClickListenerCancel) {
	        Log.d("EditBaseActivity", "dlgSelectRemindTime");
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);

	        builder.setCancelable(false);

	        builder.setTitle(R.string.app_name);

	        final String[] timesArr = context.getResources().getStringArray(
	                R.array.remind_times_array);
	        // Stores the view id of each button by array index, so a checked id can be turned back
	        // into an index if findViewById fails to find it.
	        final int[] rbIdArr = new int[timesArr.length];
	        View viewDlg = LayoutInflater.from(context).inflate(
	                R.layout.remind_select_view, null);

	        TextView tvRemindMessage = (TextView) viewDlg
	                .findViewById(R.id.tvRemindMessage);
	        tvRemindMessage.setText(timesArr[0]);
	        final RadioGroup radioGroup = (RadioGroup) viewDlg
	                .findViewById(R.id.rg_acc);
	        builder.setView(viewDlg);
	        radioGroup
	                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	                    public void onCheckedChanged(RadioGroup group, int checkedId) {
	                        RadioButton rb = (RadioButton) radioGroup
	                                .findViewById(checkedId);
	                        Log.d("EditBaseActivity", "dlgSelectRemindTime onCheckedChanged idx "
	                                + radioGroup.indexOfChild(rb));
	                    }
	                });
	        RadioButton rb = (RadioButton) viewDlg.findViewById(R.id.rb0);
	        rb.setText(timesArr[0]);
	        rbIdArr[0] = rb.getId();

	        if (CrmData.isMultiMode()) {
	            ((TextView) viewDlg.findViewById(R.id.tvRemaindOnly))
	                    .setVisibility(View.VISIBLE);
	        }

	        // The current reminder text on screen is used to pre-select the button whose text
	        // matches, ignoring case.
	        String savedTime = ((TextView) findViewById(R.id.tvRemindTime))
	                .getText().toString();

	        // rb0 is checked first as the default; a later match checked in the loop replaces it,
	        // since a RadioGroup keeps one button checked.
	        rb.setChecked(true);

	        ViewGroup.LayoutParams lp = rb.getLayoutParams();
	        for (int i = 1; i < timesArr.length; i++) {
	            RadioButton rbTmp = new RadioButton(context);
	            rbTmp.setLayoutParams(lp);
	            rbTmp.setGravity(Gravity.CENTER_VERTICAL);
	            rbTmp.setText(timesArr[i]);
	            radioGroup.addView(rbTmp);
	            rbIdArr[i] = rbTmp.getId();
	            if (timesArr[i].equalsIgnoreCase(savedTime)) {
	                rbTmp.setChecked(true);
	            }
	        }
	        // The message label is set to the first array entry above and then replaced here by a
	        // fixed prompt.
	        if (tvRemindMessage != null)
	            tvRemindMessage.setText(R.string.tv_remind_select_time);

	        builder.setNeutralButton(context.getString(R.string.select),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        // Index 0 (the first time) is used if neither lookup below finds the
	                        // checked id.
	                        int idxTime = 0;
	                        int rbId = radioGroup.getCheckedRadioButtonId();

	                        RadioButton rbTmp = (RadioButton) radioGroup
	                                .findViewById(rbId);
	                        // When the group finds the button, its child index is the time index;
	                        // this relies on the buttons being the group's only children, in array
	                        // order. Otherwise rbIdArr is searched.
	                        if (rbTmp == null) {
	                            for (int i = 0; i < rbIdArr.length; i++) {
	                                if (rbIdArr[i] == rbId) {
	                                    idxTime = i;
	                                    break;
	                                }
	                            }
	                        } else
	                            idxTime = radioGroup.indexOfChild(rbTmp);
	                        Log.d("EditBaseActivity",
	                                "click dlg select remind: "
	                                        + getResources()
	                                                .getStringArray(
	                                                        R.array.remind_times_array)[idxTime]);

	                        ((TextView) findViewById(R.id.tvRemindTime))
	                                .setText(timesArr[idxTime]);
	                        // Marks the reminder to be saved to the CRM and not to the calendar,
	                        // then stores the minute value at the same index of
	                        // remind_times_minut_value_array, so that array must be at least as
	                        // long as remind_times_array.
	                        Crm.savePrefsByKey(EditBaseActivity.this,
	                                "remind_task_save_crm", true);
	                        Crm.savePrefsByKey(EditBaseActivity.this,
	                                "remind_task_save_clnd", false);
	                        // save time by minuts
	                        Crm.savePrefsByKey(
	                                EditBaseActivity.this,
	                                "remind_task_value",
	                                getResources().getIntArray(
	                                        R.array.remind_times_minut_value_array)[idxTime]);

	                    }
	                });

	        builder.setNegativeButton(context.getString(R.string.cancel),
	                onClickListenerCancel);

	        builder.show();

	    }

	    /**
	     * Adds one image to the row and returns false on any failure. The thumbnail is decoded at
	     * half of img_line_container_size per side, for example 100 px if the dimension is 200 px.
	     */
	    private boolean addImg(String imPath) {
	        try {
	            int imgSize = (int) (getResources().getDimension(
	                    R.dimen.img_line_container_size) / 2.0f);
	            Bitmap bmp = Utils.compressImageToBitmap(this, imPath, imgSize,
	                    imgSize, true);
	            if (bmp == null) {
	                Log.e("EditBaseActivity", "addImg err: bitmap=null");
	                Toast.makeText(this, getString(R.string.unknown_error),
	                        Toast.LENGTH_SHORT).show();
	                return false;
	            }
	            // The counter rises only after decoding works, so a bitmap that fails to decode
	            // uses no number.
	            imgCount++;

	            if (arrListImgLine == null)
	                arrListImgLine = new ArrayList<ImgInfo>();
	            arrListImgLine.add(new ImgInfo(imgCount, imPath, null));

	            LayoutInflater mInflater = getLayoutInflater();
	            LinearLayout llParent = (LinearLayout) findViewById(R.id.llContainerImg);

	            View viewImgContainer = mInflater.inflate(R.layout.img_container,
	                    llParent, false);

	            LinearLayout ll = (LinearLayout) viewImgContainer
	                    .findViewById(R.id.rootImgLineLayout);
	            // The tag holds the same number as the ImgInfo, which is how clickDestroyImg later
	            // finds the list entry for this view.
	            ll.setTag(imgCount);

	            TextView tvClose = ((TextView) viewImgContainer
	                    .findViewById(R.id.tvClose));
	            tvClose.setTypeface(face);

	            ImageView iv = ((ImageView) viewImgContainer
	                    .findViewById(R.id.ivImg));
	            iv.setImageBitmap(bmp);
	            ((ImageView) viewImgContainer.findViewById(R.id.ivImg))
	                    .setOnLongClickListener(new View.OnLongClickListener() {
	                        public boolean onLongClick(View v) {
	                            clickDestroyImg(v);
	                            return true;
	                        }
	                    });
	            // Inserts before the last two children of llContainerImg, so those two stay at the
	            // end; with two existing children the new view goes to index 0.
	            llParent.addView(viewImgContainer, llParent.getChildCount() - 2);

	            // The scroll waits 300 ms so the new view has been laid out before the row scrolls
	            // to its right end.
	            new Handler().postDelayed(new Runnable() {
	                public void run() {
	                    scrollImagesRight();
	                }
	            }, 300);

	            updateImgLine();
	            return true;
	        } catch (Exception e) {
	            Log.e("EditBaseActivity", "addImg E: " + e.getMessage());
	            return false;
	        }
	    }

	    /**
	     * Returns whether another image may be added. At or over the limit it returns false, and
	     * shows the pro-version offer only when no capture is running and multi mode is off. Under
	     * the limit it returns false only while a capture is running. A null list counts as under
	     * the limit.
	     */
	    private boolean canAddImg() {
	        if (arrListImgLine != null && arrListImgLine.size() >= maxItemsAvialable) {
	            if (photoInProcess)
	                return false;
	            if (!CrmData.isMultiMode()) {
	                Utils.ShowInforamtionAndOffersBuyProAlterDlg(this,
	                        R.string.dlg_title_property_available_pro_vers,
	                        R.string.dlg_msg_property_available_pro_vers);
	            }
	            return false;
	        }
	        return !photoInProcess;
	    }

	    /**
	     * A granted camera permission launches the camera at once; otherwise the permission is
	     * requested with code 119, and the caller must retry after the grant.
	     */
	    public void photoClick(View v) {
	        if (!canAddImg())
	            return;
	        if (Utils.isCameraPermissionsGranted(this)) {
	            launchTakePhoto();
	        } else
	            Utils.checkPermission(this, Utils.getCameraPermission(),
	                    119, true);
	    }

	    /**
	     * Starts the camera app writing to a new file from Utils.createImageXFile. Request code
	     * 112 identifies its result.
	     */
	    private void launchTakePhoto() {
	        try {
	            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

	            File fileImg = Utils.createImageXFile();
	            Log.d("EditBaseActivity", "launchTakePhoto file path: " + fileImg.getPath());
	            curPhotoUri = Uri.fromFile(fileImg);
	            // Parent directories are created before the camera app needs to write into them.
	            fileImg.getParentFile().mkdirs();
	            Uri uri;
	            // From API 24 a file Uri given to another app raises FileUriExposedException, so
	            // the camera gets a FileProvider content Uri; curPhotoUri above keeps the file Uri
	            // for reading the result here.
	            if (Build.VERSION.SDK_INT >= 24) {
	                uri = FileProvider
	                        .getUriForFile(
	                                this,
	                                "com.fenvidex.businesscardreader.capsulecrm.provider",
	                                fileImg);
	            } else
	                uri = Uri.fromFile(fileImg);

	            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
	            // Set before the launch and cleared if the launch throws, so a failed start does
	            // not leave further captures blocked.
	            photoInProcess = true;
	            startActivityForResult(intent, 112);
	        } catch (Exception e) {
	            photoInProcess = false;
	            Log.e("EditBaseActivity", "launchTakePhoto E: " + e.getMessage());
	        }
	    }

	    @SuppressWarnings("unused")
	    private static Uri getOutputMediaFileUri() {
	        return Uri.fromFile(getOutputMediaFile());
	    }

	    /**
	     * Builds a unique jpg path under the BCR folder in the app's external files directory, or
	     * returns null if that folder cannot be created. The name is a timestamp down to
	     * milliseconds, so two calls in the same millisecond give the same path.
	     */
	    private static File getOutputMediaFile() {
	        File mediaStorageDir = new File(BaseBusinessCardReaderApplication
	                .getAppContext().getExternalFilesDir(null), "BCR");
	        if (!mediaStorageDir.exists()) {
	            if (!mediaStorageDir.mkdirs()) {
	                return null;
	            }
	        }

	        String timeStamp = new SimpleDateFormat("yyyyMMddhhmmssSSS", Locale.US)
	                .format(new Date());
	        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
	                + timeStamp + ".jpg");
	        Log.d("EditBaseActivity", "getOutputMediaFile: " + mediaFile.getAbsolutePath());
	        return mediaFile;
	    }

	    /**
	     * Launcher for the system photo picker; launchSelectFile uses it without a null check, so
	     * it must be set before imgAddClick can run on API 30 and above.
	     */
	    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

	    public void imgAddClick(View v) {
	        if (!canAddImg())
	            return;

	        launchSelectFile();
	    }

	    private void launchSelectFile() {
	        boolean bNewMeth = false;
	        if (Build.VERSION.SDK_INT >= 30
	                && ActivityResultContracts.PickVisualMedia
	                        .isPhotoPickerAvailable(this)) {
	            bNewMeth = true;
	            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
	                    .setMediaType(
	                            ActivityResultContracts.PickVisualMedia.ImageOnly
	                                    .INSTANCE).build();

	            pickMedia.launch(request);
	        } else {
	            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	            intent.setType("image/*");
	            intent.addCategory(Intent.CATEGORY_OPENABLE);

	            startActivityForResult(intent, 111);
	        }

	        Log.d("HandleKeyboardBaseActivity", "launchSelectFile new meth: "
	                + bNewMeth);

	    }

	    /**
	     * Asks for confirmation before deleting. On yes, the view's tagged container is found, its
	     * list entry is removed, and then the view is removed, but only if the entry existed.
	     */
	    public void clickDestroyImg(final View v) {
	        Log.d("EditBaseActivity", "clickDestroyImg ");
	        AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
	        aDialog.setTitle(R.string.S3_img_line_dlg_delete_title);
	        aDialog.setMessage(R.string.S3_img_line_dlg_delete_msg);
	        aDialog.setPositiveButton(R.string.yes,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        final LinearLayout ll = (LinearLayout) getImgContainer(v);
	                        if (ll != null) {
	                            int idx = (Integer) ll.getTag();
	                            if (deleteArrItem(idx)) {
	                                ((LinearLayout) findViewById(R.id.llContainerImg))
	                                        .removeView(ll);
	                            } else
	                                Log.e("EditBaseActivity",
	                                        "clickDestroyImg error delete item from Arr");
	                        } else
	                            Log.e("EditBaseActivity", "clickDestroyImg ll = null");

	                        // Runs whether or not the delete worked, so the add buttons always
	                        // match the list size.
	                        updateImgLine();
	                        dialog.dismiss();
	                    }
	                });

	        aDialog.setNegativeButton(R.string.no,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        dialog.dismiss();
	                    }
	                });

	        aDialog.show();
	    }

	    /**
	     * Shows or hides both add buttons. With a limit of 3 and hiding on, three images hide
	     * them; deleting one brings them back. A count above the limit does not hide them, because
	     * the check is for equality.
	     */
	    private void updateImgLine() {
	        if (arrListImgLine != null
	                && arrListImgLine.size() == maxItemsAvialable
	                && bHideButtonAddImg) {
	            ((TextView) findViewById(R.id.tvAddImg)).setVisibility(View.GONE);
	            ((TextView) findViewById(R.id.tvPhoto)).setVisibility(View.GONE);
	        } else {
	            ((TextView) findViewById(R.id.tvAddImg)).setVisibility(View.VISIBLE);
	            ((TextView) findViewById(R.id.tvPhoto)).setVisibility(View.VISIBLE);
	        }
	    }

	    /**
	     * Returns the grandparent of v if the parent is a ViewGroup and the grandparent is a
	     * LinearLayout, otherwise null. Each failing step logs its own message.
	     */
	    private View getImgContainer(View v) {
	        try {
	            ViewParent viewParent = v.getParent();
	            if (viewParent != null) {
	                if (viewParent instanceof ViewGroup) {
	                    ViewParent vp = ((ViewGroup) viewParent).getParent();
	                    if (vp != null) {
	                        if (vp instanceof LinearLayout) {
	                            return (LinearLayout) vp;
	                        } else
	                            Log.e("EditBaseActivity", "parent 3 not LL");
	                    } else
	                        Log.e("EditBaseActivity", "parent 2 = null");
	                } else
	                    Log.e("EditBaseActivity", "parent 4 not ViewGroup");
	            } else
	                Log.e("EditBaseActivity", "parent 1 = null");

	        } catch (Exception e) {
	            Log.e("EditBaseActivity", "getImgContainer E: " + e.getMessage());
	        }
	        return null;
	    }

	    /**
	     * Removes the first entry whose position equals itemId and reports whether one was found;
	     * arrListImgLine must not be null here.
	     */
	    private boolean deleteArrItem(int itemId) {
	        boolean bRet = false;
	        for (int i = 0; i < arrListImgLine.size(); i++) {
	            if (arrListImgLine.get(i).position == itemId) {
	                arrListImgLine.remove(i);
	                bRet = true;
	                break;
	            }
	        }
	        return bRet;
	    }

	    /**
	     * A null Uri, or one that cannot be turned into a file, is dropped without any message to
	     * the user.
	     */
	    private void processingImgFromActivityResult(Uri imageUri) {
	        if (imageUri != null) {
	            Log.d("EditBaseActivity", "processingImgFromActyResult imageUri: " + imageUri);
	            File file = uriImgToFile(imageUri);
	            if (file != null) {
	                Log.d("EditBaseActivity", "processingImgFromActivResult new imageUri: "
	                        + Uri.fromFile(file));
	                addImg(file.getAbsolutePath());
	            }
	        }
	    }

	    public File uriImgToFile(Uri uri) {
	        Log.d("EditBaseActivity", "uriImgToFile;  " + uri);
	        if (uri == null)
	            return null;
	        File res = null;

	        if (uri != null && "content".equals(uri.getScheme())) {
	            try {
	                Cursor cursor = getContentResolver().query(uri,
	                        new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
	                        null, null, null);
	                cursor.moveToFirst();
	                String filePath = cursor.getString(0);
	                cursor.close();
	                if (TextUtils.isEmpty(filePath)) {
	                    return null;
	                } else {
	                    res = new File(filePath);
	                    Log.d("EditBaseActivity", "filePath =  " + filePath, 5);
	                }
	            } catch (Exception e) {
	                Log.e("EditBaseActivity", "uriImgToFile E: " + e.getMessage());
	            }

	        } else if (uri != null) {
	            res = new File(uri.getPath());
	        }
	        return res;
	    }

	    /**
	     * Scrolls the image row fully to the right so the newest thumbnail can be seen.
	     */
	    private void scrollImagesRight() {
	        HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewImgLine);
	        hsv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
	    }

	    /**
	     * Maps S3 upload states onto atr and clears the transfer flag when the upload ends.
	     */
	    private class UploadAmazonListener implements TransferListener {
	        @Override
	        public void onError(int id, Exception e) {
	            Log.e("EditBaseActivity", "Error during upload: " + id + " " + e.getMessage());
	        }

	        @Override
	        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
	            Log.d("EditBaseActivity", "onProgressChanged upload bytes current: " + bytesCurrent
	                    + "; total: " + bytesTotal);
	        }

	        @Override
	        public void onStateChanged(int id, TransferState newState) {
	            // A transfer id of 0 is marked in the log as an interruption.
	            Log.d("EditBaseActivity",
	                    String.format("onStateChanged upload: %s %s", newState,
	                            id == 0 ? "(our interrupt)" : ""));

	            switch (newState) {
	            // Waiting for network, canceled and failed all count as failure and end the
	            // transfer.
	            case WAITING_FOR_NETWORK:
	            case CANCELED:
	            case FAILED:
	                atr = amazonTransferResult.FAIL;
	                setTransfering(false);
	                break;
	            // COMPLETED records success and ends the transfer, then falls into the no-op
	            // cases; the other states leave atr and the transfer flag unchanged.
	            case COMPLETED:
	                atr = amazonTransferResult.SUCC;
	                setTransfering(false);
	            case IN_PROGRESS:
	            case PAUSED:
	            case PENDING_CANCEL:
	            case PENDING_NETWORK_DISCONNECT:
	            case PENDING_PAUSE:
	            case RESUMED_WAITING:
	            case UNKNOWN:
	            case WAITING:
	            default:
	                break;
	            }
	        }
	    }

	    /**
	     * UNKN is not assigned by any shown code; the listener sets only SUCC or FAIL.
	     */
	    public enum amazonTransferResult {
	        UNKN,
	        SUCC,
	        FAIL
	    }

	    /**
	     * Passes every location update to saveLocation and logs any exception so it stays inside
	     * the listener.
	     */
	    public class BCRLocationListener implements LocationListener {
	        @Override
	        public void onLocationChanged(Location location) {
	            try {
	                Log.d("EditBaseActivity", "onLocationChanged location: " + location
	                        + "; Provider: " + location.getProvider());
	                saveLocation(location);
	            } catch (Exception e) {
	                Log.e("EditBaseActivity", "onLocationChanged E: " + e.getMessage());
	            }
	        }

	        @Override
	        public void onProviderEnabled(String provider) {
	            // When a provider is turned on, its last known location is saved right away, but
	            // only if Utils.checkPermission returns true for fine location.
	            if (Utils.checkPermission(EditBaseActivity.this,
	                    new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 0,
	                    false)) {
	                saveLocation(locationManager.getLastKnownLocation(provider));
	            }
	        }

	        @Override
	        public void onProviderDisabled(String provider) {
	        }

	        @Override
	        public void onStatusChanged(String provider, int status, Bundle extras) {
	        }
	    }

	    /**
	     * Every path out of this dialog finishes the activity. If the fb_offer_remind preference
	     * is off, it finishes at once and shows nothing.
	     */
	    private void shareNetworkPostDlg(int addCred) {
	        View view = View.inflate(this, R.layout.chbox, null);
	        CheckBox chbox = ((CheckBox) view.findViewById(R.id.chBox));

	        if (!Crm.getBoolPrefsByKey(this,
	                "fb_offer_remind")) {
	            finish();
	            return;
	        }
	        // This point is reached only when the preference is true, so the don't-remind box
	        // always starts unchecked.
	        chbox.setChecked(!Crm.getBoolPrefsByKey(this,
	                "fb_offer_remind"));
	        chbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,
	                    boolean isChecked) {
	                // Ticking the box stores false, which makes the next call return early without
	                // showing the dialog.
	                Crm.savePrefsByKey(EditBaseActivity.this,
	                        "fb_offer_remind", !isChecked);
	            }
	        });
	        chbox.setText(com.fenvidex.businesscardreader.R.string.title_dont_remind);

	        AlertDialog.Builder builder = new AlertDialog.Builder(
	                EditBaseActivity.this);
	        // The message template takes addCred as its format argument.
	        String txt = String.format(
	                getString(R.string.msg_network_offer_post_dlg), addCred);
	        builder.setTitle(R.string.title_network_offer_post_dlg);
	        builder.setMessage(txt).setView(view).setCancelable(false);

	        builder.setPositiveButton(R.string.share,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        Intent intent = new Intent(EditBaseActivity.this,
	                                SocNetworkOfferActivity.class);
	                        startActivity(intent);
	                        finish();
	                    }
	                });
	        builder.setNegativeButton(com.fenvidex.businesscardreader.R.string.cancel,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        finish();
	                    }
	                });
	        builder.show();
	    }

	    private boolean promoAction() {
	        return false;
	    }

	    /**
	     * Opens TwitterActivity with the credit count and promo id as extras, then finishes this
	     * activity.
	     */
	    private void startSharePostFB(int addCred, String promo_id) {
	        Intent intent = new Intent(EditBaseActivity.this,
	                TwitterActivity.class);
	        intent.putExtra("cred_cnt", addCred);
	        intent.putExtra("promo_id", promo_id);
	        startActivity(intent);
	        finish();
	    }

	    @Override
	    protected void onUpdateAddons() {
	    }

	    /**
	     * Hooks with default answers that subclasses can override to change how a contact is saved
	     * and checked.
	     */
	    protected boolean isSaveLocation() {
	        return true;
	    }

	    protected boolean isSaveInLocalContacts() {
	        return true;
	    }

	    protected boolean isPersonalModification() {
	        return false;
	    }

	    protected boolean isVerifyContactExistInLocalContacts() {
	        return false;
	    }

	    protected boolean isSaveToLocalContact() {
	        return true;
	    }

	    protected boolean ShowAlterMessageWhenContactExistInLocalContacts() {
	        return true;
	    }

	    protected boolean isSaveDataToLocalDbForSycn() {
	        return true;
	    }


}
