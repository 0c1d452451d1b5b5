/*
 * Drives the main capture screen: the user picks a card image by camera, photo picker or gallery,
 * or scans a QR code, and the activity checks credits, compresses the image and sends it off for
 * recognition. Recognition first goes through a socket request held by OCRServerManager; when no
 * server takes it, RecognitionService is the fallback, and its result returns through a
 * PendingIntent to onActivityResult. Socket responses and progress arrive as local broadcasts
 * registered in onStart and removed in onStop, and both routes end in RecognitionDone, which
 * archives the image and calls ShowEditActivity. The flag _isRecognizing drives the visibility of
 * the capture buttons, progress bar, banner and language flags in onUpdate, while the sync flags
 * and isNeedLunch let an asynchronous credit sync resume a capture the user already asked for.
 * onResume also handles the version gate, account selection, banner rotation and one-off dialogs.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenvidex.businesscardreader.abbyy.ocr4.RecognitionService;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.utils.FileUtils;
import com.fenvidex.ui.CircularProgressBar;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainBaseActivity extends BaseActivity {

    private static final String LOG_TAG = "MainBaseActivity";

    static final boolean TEST_MODE2 = false;
    /**
     * Result type handed to ShowEditActivity when test mode in tryLunchEditActivity skips capture
     * and opens the edit screen with an empty result.
     */
    static final RecognitionResultType defaultRecognitionResultType = RecognitionResultType.XML;
    private static final String KEY_IMAGE_URI = "com.fenvidex.businesscardreader.ocr4.IMAGE_URI";
    private static final int MIN_RECOGNITION_SIZE = 10; //минимальный размер строки распознавания, считается ошибкой, если результат короче.

    /**
     * The request codes below are matched in onActivityResult and onRequestPermissionsResult, so
     * they must stay distinct; the permission codes matter most, since onRequestPermissionsResult
     * forwards any other code to the superclass.
     */
    private static final int REQUEST_CAMERA_CODE_PERMISSIONS = 210;
    /**
     * Passed to createPendingResult in launchOldRecogn, so the finish of RecognitionService comes
     * back to onActivityResult under this code.
     */
    private static final int REQUEST_CODE_RECOGNITION_FINISHED = 13;
    private static final int TAKE_PHOTO = 10;
    private static final int SELECT_FILE = 11; // call gallery
    private static final int START_INTRO_ACTIVITY = 140;

    /**
     * Used by the permission check in startQRScan; when a request under this code is granted,
     * onRequestPermissionsResult continues with captureFromCameraAfterTestPermission.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Used for the READ_CONTACTS check in selectAndSaveAccount; a grant under this code resumes
     * selAndSaveAccount.
     */
    private static final int PERMISSION_REQUEST_CODE_CONTACT = 2;

    private static final int ADD_GOOGLE_ACC = 9087;
    private static final int QR_SCAN = 115;

    /**
     * Static, so within one process ShowIntroView starts the intro screen at most once; onResume
     * clears it when the intro path ends with needDestroyApk set.
     */
    static boolean introShowed = false;

    /**
     * The image currently being processed. openCamera sets it before launching the camera,
     * handleSelectedImage sets it for picked files, startRecognition may swap it for the smaller
     * compressed copy, and RecognitionDone may swap it for the renamed archive file.
     */
    private Uri imageUri = null;

    /**
     * Static source choice set by the two button handlers; tryLunchEditActivity uses it to pick
     * camera or picker, and RecognitionDone uses it to decide between renaming and copying the
     * file and what to save as "last_type_scan".
     */
    private static boolean captureImgFromCamera = true;
    /**
     * Highest progress value shown so far for the current run; the progress receiver drops any
     * broadcast that is not strictly higher, and each recognition start resets it to 0 so the
     * previous run's 100 does not block the new one.
     */
    private static int oldProgress;
    private CircularProgressBar waitProgressBar;
    /**
     * Set only in multi mode in onCreate; onUpdate switches the QR button only while this is true,
     * so otherwise it stays gone.
     */
    private boolean isShowQRScanButton = false;

    private BroadcastReceiver _progressReceiver;
    private BroadcastReceiver _socketResponseReceiver;
    ImageButton takePhotoButton;

    /**
     * Created anew by each startSocketRequest, replacing any earlier request; tryLaunchNextRequest
     * sets it to null once no further server is left. While it is non-null, handleSocketResponse
     * drops responses whose id differs from its active id.
     */
    OCRServerManager oCRServerManager;

    /**
     * Sync state: runSync sets isSyncInProcess and clears the other two once a sync actually
     * starts; syncComplet clears isSyncInProcess, sets isSyncComplete and records the outcome in
     * isSyncSuccess. captureFromCameraAfterTestPermission reads all three to decide between
     * launching, waiting and resyncing.
     */
    private boolean isSyncInProcess = false;
    private boolean isSyncSuccess = false;
    private boolean isSyncComplete = false;
    /**
     * Set when the user asks to capture; syncComplet launches the capture only while it is set,
     * and tryLunchEditActivity clears it first so a later sync result does not open the camera a
     * second time.
     */
    private boolean isNeedLunch = false;
    /**
     * True while the intro activity is pending or after it returned with result code 0; onResume
     * then stays away from account selection.
     */
    private boolean afterLunchIntro = false;

    /**
     * vCard text from the launching intent or from a QR scan; onResume passes it to
     * ShowEditActivity while bDataFromVcard is set.
     */
    private String dataFromVcard = "";

    public static boolean bDataFromVcard = false;
    /**
     * onResume sets it to true before finishing on needDestroyApk and to false after opening the
     * edit screen for a vCard; the QR path sets it to true.
     */
    public static boolean bVcardDontDestroyApk = true;

    /**
     * True from a successful recognition launch until a result, failure or stopRecognition; while
     * set, onUpdate hides the capture controls and shows the progress bar, and showReklama hides
     * the banner.
     */
    private boolean _isRecognizing = false;
    /**
     * Code of the socket request last sent; the "122" branch of handleSocketResponse ignores
     * responses unless this still equals "122", and clears it once handled.
     */
    private String _codeRequest = "";

    /**
     * Tells ShowEditActivity how to read the result text: RecognitionService results arrive as
     * XML, socket results as TEXT, and intent or QR data as VCARD.
     */
    protected enum RecognitionResultType {
        XML,
        JSON,
        TEXT,
        VCARD,
    }

    /**
     * Passed to Billing sync in runSync. A finished sync goes to syncComplet; a resync request
     * switches the billing type to "1", after which getCountCredWithoutSync uses the balance check
     * and runSync uses the "122" socket request instead of Billing.
     */
    Billing.GetResultSyncListener getResSync = new Billing.GetResultSyncListener() {

        @Override
        public void isSyncSucc(boolean success) {
            syncComplet(success);
        }

        @Override
        public void needResync() {
            Log.d(LOG_TAG, "needResync");
            CrmData.setBillingType("1");
        }
    };

    /**
     * Order matters: Init may finish the activity, the two views must be found before the first
     * onUpdate because onUpdate dereferences takePhotoButton and waitProgressBar, and pickMedia is
     * registered here because AndroidX requires registerForActivityResult before the activity
     * reaches the STARTED state. Also picks up vCard text from the launching intent, resets saved
     * credentials in multi mode and fetches the messaging token.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_main);

        Init(savedInstanceState);

        waitProgressBar = (CircularProgressBar) findViewById(R.id.waitProgressBar);
        takePhotoButton = (ImageButton)findViewById(R.id.takePhotoButton);
        // Cleared on each creation so the onResume that follows does not finish the new instance
        // at once.
        GlobalVariables.needDestroyApk = false;

        try {
            Intent intent = getIntent();
            intent.getAction();
            String type = intent.getType();

            // Only an intent whose type is "vcard_send" carries vCard text, read from the extra of
            // the same name; an empty extra leaves bDataFromVcard as it was.
            if ((type != null) && type.equalsIgnoreCase("vcard_send")) {
                dataFromVcard = intent.getStringExtra("vcard_send");

                if (!TextUtils.isEmpty(dataFromVcard)) {
                    bDataFromVcard = true;
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onCreate getIntent E: " + ex.getMessage());
        }

        onUpdate();

        onUpdateAddons();
        ShowIntro();

        // если кредо bitrix24 и указан пользователь - надо переподключить CRM.
        if ("bitrix24".equalsIgnoreCase(Crm.getTypeCrmFromSet(this))) {
            // With a saved user name for this CRM type the user must reconnect: the non-cancelable
            // dialog's OK wipes the account info and opens CrmPreferencesActivity.
            if (!TextUtils.isEmpty(Crm.getCrmUserName(this))) {
                bitrixRefreshCRMPreferenceDlg(true);
            }
        }

        // multimode
        if (CrmData.isMultiMode()){
            isShowQRScanButton = true;
            //если есть сохраненные данные по авторизации - то их очистить
            String strWhere = "select count(*) from log where crm_id=1 and login<>''";
            // The query yields one row with one column; params[0] is the row count as text, so
            // anything other than "0" means saved logins exist for crm_id 1.
            String[] params = DBManager.getSingleRow(null, strWhere, 1);

            if ((params != null) && (!params[0].equalsIgnoreCase("0"))) {
                DBManager instance = DBManager.getInstance();
                SQLiteDatabase sqlDb = instance.openDatabase();
                // Wipes the stored login, URL, password and logged flag for those rows, then shows
                // the reconnect dialog with false so its OK only dismisses it.
                sqlDb.execSQL("update log set login='',url='http://',psw='',logged=0 where crm_id=1 and login<>'';");
                DBManager.getInstance().closeDatabase();

                bitrixRefreshCRMPreferenceDlg(false);
            }
        }

        // Sets the initial state here; afterwards onUpdate switches the QR button only while
        // isShowQRScanButton is true.
        if (isShowQRScanButton) {
            findViewById(R.id.qrScanBtn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.qrScanBtn).setVisibility(View.GONE);
        }

        // read fms token for take notification from fms by id
        getFMSToken();

        //  Registers a photo picker activity launcher in single-select mode.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.
            Log.d(LOG_TAG, "pickMedia with gallery ");
            // A null uri means the picker was closed without a choice; nothing starts and the
            // controls keep their state.
            if (uri != null) {
                handleSelectedImage(uri);
            }
        });

    }

    /**
     * Asynchronous: the token is saved under "notif_1d" whenever the task later succeeds. A failed
     * task or any exception, including a failed task that carries no exception object, is only
     * logged.
     */
    private void getFMSToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                Log.e(LOG_TAG, "Fetching FCM token failed E: " + Objects.requireNonNull(task.getException()).getMessage());
                                return;
                            }

                            String token = task.getResult();
                            Crm.savePrefsByKey(getApplication(), "notif_1d", token);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "FCM token E: " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Number of captures allowed without a fresh sync. With billing type "1" it is 1 when
     * Utils.isPositiveBalansToday holds and 0 otherwise; with any other type it is
     * GlobalVariables.countAccessWithoutSync, which syncComplet sets and RecognitionDone
     * decrements. Callers treat any value above 0 as leave to capture now.
     */
    private int getCountCredWithoutSync() {
        int count = 0;

        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            if (Utils.isPositiveBalansToday()) {
                count = 1;
            } else {
                count = 0;
            }
        } else {
            count = GlobalVariables.countAccessWithoutSync;
        }

        return count;
    }

    private void bitrixRefreshCRMPreferenceDlg(final boolean bStartActivity) {
        Log.d(LOG_TAG, "bitrixRefreshCRMPreferenceDlg");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.warning);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(R.string.dlg_bitrix_refresh_connect);

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (!bStartActivity) {
                    return;
                }

                Crm.saveCrmAccountInfo(MainBaseActivity.this, "http://", "", "", "", "", true);

                Intent intent = new Intent(MainBaseActivity.this, CrmPreferencesActivity.class);
                startActivity(intent);
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Opens ScannerActivity for a result under QR_SCAN once the camera permission check passes;
     * otherwise it toasts the first camera permission's name. The outcome is handled in the
     * QR_SCAN branch of onActivityResult.
     */
    public void startQRScan() {
        Log.d(LOG_TAG, "startQRScan");

        if (Utils.checkPermission(this, Utils.getCameraPermission(), PERMISSION_REQUEST_CODE, true)) {
            Intent scanQrCodeIntent = new Intent(this, ScannerActivity.class);
            startActivityForResult(scanQrCodeIntent, QR_SCAN);

            //analytics
            Utils.sendStatistic(mTracker, "Recognize", "Start Scan QR", null, 1);
        } else {
            String permission = Utils.getCameraPermission()[0];

            String message = String.format(getString(R.string.permissionDenied), permission);
            Log.d(LOG_TAG, "startQRScan " + message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both receivers are created and registered on each start and unregistered in onStop, so
     * progress and socket results reach the activity only while it is visible; local broadcasts
     * sent while it is stopped are not delivered here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.d(LOG_TAG, "onStart");
        _progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // handle our received event
                int value = intent.getIntExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_PROGRESS", 0);
                // A missing progress value counts as 0, and a missing message is replaced below.
                String message = intent.getStringExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_MESSAGE");

                // Progress only moves forward: after 55, a late broadcast of 40 or a repeat of 55
                // is dropped.
                if (oldProgress >= value) {
                    return;
                }

                oldProgress = value;

                if (TextUtils.isEmpty(message)) {
                    // With no message, the subtitle shows the in-progress text below 100 and the
                    // done text at 100 or more.
                    message = value < 100 ? getString(R.string.progres_status_recognition) : getString(R.string.progres_status_done);
                }

                waitProgressBar.setProgress(value);
                waitProgressBar.setSubTitle(message);
                waitProgressBar.setTitle(value + "%");

                // Re-applies visibility so the progress bar stays shown while _isRecognizing is
                // set.
                onUpdate();
            }
        };

        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };

        // Регистрируем получатель для нужных нам действий
        LocalBroadcastManager.getInstance(this).registerReceiver(_socketResponseReceiver,
                new IntentFilter("com.fenvidex.businesscardreader.socket_req_result"));

        // Регистрируем получатель для нужных нам действий
        LocalBroadcastManager.getInstance(this).registerReceiver(_progressReceiver,
                new IntentFilter("com.fenvidex.businesscardreader.abbyy.ocr4.action.RECOGNITION_PROGRESS"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop");

        // Отключаем прослушивание событий
        if (_progressReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_progressReceiver);
        }
        if (_socketResponseReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_socketResponseReceiver);
        }
    }

    /**
     * Runs in this order: language flags, a blocking version gate, then log upload. With a known
     * account it finishes on needDestroyApk, opens a pending vCard, replays a scan or syncs, then
     * shows the banner, one of two dialogs and refreshes the controls. Without an account it waits
     * for the intro if one was launched, else starts account selection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");

        refreshLanguageFlags();

        // 178 - current version code, compared with the minimal valid version
        if ((178) < (Crm.getIntPrefsByKey(this, "minvaldvrs1"))) {
            // The minimum stored under "minvaldvrs1" is above the hard-coded version, so the app
            // is blocked.
            String str = String.format("onRes cur ver %d < minValid %d", 178, Crm.getIntPrefsByKey(this, "minvaldvrs1"));
            Log.d(LOG_TAG, str);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.warning);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(R.string.need_upgrade_apk);

            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                        // The only way out of the non-cancelable dialog: OK calls Utils.RateApp
                        // and then finishes the activity.
                        Utils.RateApp(MainBaseActivity.this, "");
                        MainBaseActivity.this.finish();
                }
            });

            alertDialogBuilder.show();
            // Returning here skips the account, sync and banner steps while the version is too
            // old.
            return;
        }

        sendLogsIfNeed();

        if (GoogleHelper.isEmailInitial()) {
            Log.d(LOG_TAG, "onResume EmailInitial - ok");

            if (GlobalVariables.needDestroyApk) {
                Log.d(LOG_TAG, "needDestroyApk");
                bVcardDontDestroyApk = true;
                finish();
                return;
            }

            // A vCard hand-off opens the edit screen and returns early, so no banner or dialog
            // appears over it.
            if (bDataFromVcard) {
                // start Edit with values
                ShowEditActivity(dataFromVcard, RecognitionResultType.VCARD, false, null);
                bVcardDontDestroyApk = false;
                return;
            } else if (GlobalVariables.needScanAgain) {
                GlobalVariables.needScanAgain = false;
                if (Crm.getIntPrefsByKey(this, "last_type_scan") == 0) {
                    findViewById(R.id.takePhotoButton).performClick();
                } else {
                    findViewById(R.id.galleryBtn).performClick();
                }
            } else {
                // Billing type "1" syncs only when a capture is requested, through the "122"
                // socket request in runSync; other types call runSync on each such resume.
                if (!"1".equalsIgnoreCase(CrmData.getBillingType())) {
                    runSync(false);
                }
            }

            showReklama();

            // The GDPR dialog takes precedence; the low-credit dialog is considered only when this
            // call showed no GDPR dialog.
            if (!showDlgSafetyPersonalDataForGDPRCountry()) {
                showDlgAboutFewCreditLeft();
            }

            onUpdate();

            return;
        } else {
            // While the intro is pending or was cancelled, account selection is not started;
            // needDestroyApk then clears introShowed so a new instance can show the intro again.
            if (afterLunchIntro) {
                Log.d(LOG_TAG, "onResume afterLunchIntro reqRepm: " + processingRequestPermission);
                if (GlobalVariables.needDestroyApk) {
                    Log.d(LOG_TAG, "needDestroyApk");
                    introShowed = false;
                    finish();
                }
            } else {
                Log.d(LOG_TAG, "onResume GoogleHelper.isEmail reqRepm: " + processingRequestPermission);
                // No account yet and no intro pending: check the contacts permission and pick an
                // account.
                selectAndSaveAccount();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
        sendLogsIfNeed();

        //stop svc если мы закрываем приложение.
        // в других случаях если из его свернули выключать не надо.
        if (this.isFinishing()) {
            // isFinishing is false when the activity is recreated for a configuration change, so a
            // rotation does not stop a running recognition; only a real close stops it.
            stopRecognition();
        }
    }

    // returns false if the banner image does not fit and was hidden
    private boolean loadReklamaImg(ImageButton imgBut, String fileName) {
        // A banner is kept only when narrower than the shorter screen side and at least six times
        // as wide as it is tall. On a 1080x1920 screen a 1000x150 image passes (900 is not above
        // 1000), a 1000x200 image fails (1200 > 1000), and a 1080-wide image fails the width test.
        // On failure the button is hidden and cleared.
        Log.d(LOG_TAG, "loadReklamaImg");
        Bitmap imgBitmap = BitmapFactory.decodeFile(fileName);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int minSideScr = Math.min(metrics.widthPixels, metrics.heightPixels);
        int imgWidth = imgBitmap.getWidth();

        String str = String.format("loadReklamaImg screen width: %d, img: %d", minSideScr, imgWidth);
        Log.d(LOG_TAG, str);

        if (minSideScr <= imgWidth) {
            imgBut.setVisibility(View.GONE);
            imgBut.setImageDrawable(null);
            return false;
        }

        if ((imgBitmap.getHeight() * 6) > imgWidth) { //соотношение сторон меньше 6 к 1 - мы считаем кривым баннером - не используем.
            imgBut.setVisibility(View.GONE);
            imgBut.setImageDrawable(null);
            return false;
        }

        imgBut.setImageBitmap(imgBitmap);
        return true;
    }

    private void showReklamaAnimat(ImageButton imgBut, String itemID) {
        // Only a visible button is counted and animated; the item id is stored as the view tag so
        // onAdvertisingClick can report the click for the same banner.
        Log.d(LOG_TAG, "showReklamaAnimat");

        if (imgBut.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(itemID)) {
                Utils.sendStatistic(mTracker, "Baner", "Show " + itemID, null, 1);
                //статистика по клику
                imgBut.setTag(itemID);
            }

            Animation myAlpha = AnimationUtils.loadAnimation(this, R.anim.myalpha);
            imgBut.startAnimation(myAlpha);
        }
    }

    //отсылаем статистику и перегоняем пользователя на сайт.
    public void onAdvertisingClick(View v) {
        // Reports the click under the banner id from the view tag when one is set, then opens the
        // URL showReklama saved as "reklama_url_click" if Utils.isUrlValid accepts it.
        String postfix = null;

        if (v.getTag() != null) {
            postfix = v.getTag().toString();
        }

        Log.d(LOG_TAG, "onAdvertisingClick: " + postfix);

        if (!TextUtils.isEmpty(postfix)) {
            Utils.sendStatistic(mTracker, "Baner", "Click " + v.getTag().toString(), null, 1);
        }

        String strURL = Crm.getPrefsByKey(this, "reklama_url_click");

        if (Utils.isUrlValid(strURL)) {
            Utils.runUrl(this, strURL);
        }
    }

    /**
     * Start times in milliseconds: timeOldRecogn for the RecognitionService run, read in
     * onActivityResult; timeAvbRecogn for the current socket request, restarted for each server
     * and used only for logging in handleSocketResponse.
     */
    private static long timeOldRecogn = 0;
    private static long timeAvbRecogn = 0;

    /**
     * Reset by startRecognition; when set, a result code 0 for "012" stops the run instead of
     * trying the next server or the fallback.
     */
    private static boolean isCanceled = false;
    /**
     * Banner file already decoded into the button, letting showReklama skip the disk check and
     * decoding when the rotation lands on the same file; emptied when a load fails.
     */
    private static String fileNameReklama = "";
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    /**
     * Uploads logs through Utils.SendLogsTask only while the "log_pref" preference is non-empty;
     * called on each resume and on destroy.
     */
    private void sendLogsIfNeed(){
        String tmp = Crm.getPrefsByKey(this, "log_pref");

        if (TextUtils.isEmpty(tmp)) {
            return;
        }

        Utils.SendLogsTask task = new Utils.SendLogsTask(this);
        task.execute();
    }

    /// возвр тру если на экране окно с информацией. если нет то покажем еще одно.
    private boolean showDlgSafetyPersonalDataForGDPRCountry() {
        // Returns true only when it shows the dialog. A "gdprey" value of 2 skips it; otherwise it
        // is shown in a GDPR country while GlobalVariables.bShowGDPRDlg is false, and that flag is
        // set first so later resumes skip it.
        int gdprPref = Crm.getIntPrefsByKey(this, "gdprey");
        Log.d(LOG_TAG, "showDlgSafetyPersonalDataForGDPRCountry " + gdprPref);

        if (gdprPref == 2) {
            return false;
        }

        if (Utils.isGDPRCountry(this) && !GlobalVariables.bShowGDPRDlg) {
            GlobalVariables.bShowGDPRDlg = true;
            Utils.showGDPRDlg(this, true);
            return true;
        }

        return false;
    }

    /// показ сообщения и предложение купить кредиты если осталось меньше 10 кредитов.
    private void showDlgAboutFewCreditLeft() {
        // Shown at most once while "canshowdlgltcr" is true, since that is set to false before the
        // dialog appears; corporate users never see it. The variable leftCount holds the used
        // count: with total 150 and 142 used, 8 remain, which is at most 10 with a total above
        // 100, so the offer appears; with a total of 100 the check never passes.
        if (!Crm.getBoolPrefsByKey(this, "canshowdlgltcr")) {
            return;
        }

        if (Crm.isCorporateUser(this)) {
            return;
        }

        long total = Billing.getBillingPtr().getTotalCount();
        long leftCount = Billing.getBillingPtr().getUsedCount();
        String strlog = String.format("showDlgAboutFewCreditLeft t: %d u: %d ", total, leftCount);
        Log.d(LOG_TAG, strlog);

        if ((total > 100) && ((total - leftCount) <= 10)) {
            Crm.savePrefsByKey(this, "canshowdlgltcr", false);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.setTitle(R.string.warning);
            alertDialogBuilder.setMessage(R.string.dlgOfferBuyCredits);

            alertDialogBuilder.setPositiveButton(R.string.buy_now,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(MainBaseActivity.this, BillingActivity.class);
                            startActivity(intent);
                        }
                    });

            alertDialogBuilder.setNegativeButton(R.string.later,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    // shows the next banner from the saved list, starting its download if the file is missing
    private void showReklama() {
        // The banner needs both the server flag "reklama_en" and the user setting, and is hidden
        // while recognizing. Any parsing, parameter or loading problem hides and clears the button
        // rather than leaving an old image.
        boolean bShowReklama;

        boolean bShowReklama_ = Crm.getBoolPrefsByKey(this, "reklama_en");
        boolean bPrefShowBaner = PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_show_baner_key), true);
        ImageButton imgBut = (ImageButton) findViewById(R.id.advertising);

        String logStr = String.format("showReklama bShowReklama: %s; " +
                " bPrefShowBaner: %s; lstShowItem: %d", bShowReklama_, bPrefShowBaner, GlobalVariables.lastReklamaShowItem);

        Log.d(LOG_TAG, logStr);

        bShowReklama = bShowReklama_ && bPrefShowBaner;

        if (_isRecognizing) {
            bShowReklama = false;
        }

        if (bShowReklama) {
            // The preference holds a JSON object with a "banners" array; each entry needs "file"
            // and a valid "url", and may carry "ver", "id" and "download".
            String allReklamaJson = Crm.getPrefsByKey(this, "reklama_file_name");

            if (TextUtils.isEmpty(allReklamaJson)) {
                imgBut.setVisibility(View.GONE);
                imgBut.setImageDrawable(null);
                return;
            }

            String strFileName = "";
            int itemVersion = -1;
            String itemID = "";
            String strURLDown = "";
            try {

                JSONObject json = new JSONObject(allReklamaJson);
                JSONArray ja = json.getJSONArray("banners");

                if (ja == null) {
                    throw new RuntimeException("ja == null");
                }

                // Each call advances the shared index before reading and wraps at the end: with 3
                // banners and index 2, the next call shows index 0. The index lives in
                // GlobalVariables, so rotation carries on across activity instances.
                GlobalVariables.lastReklamaShowItem++;

                if (GlobalVariables.lastReklamaShowItem >= ja.length()) {
                    GlobalVariables.lastReklamaShowItem = 0;
                }

                JSONObject jo = ja.getJSONObject(GlobalVariables.lastReklamaShowItem);

                if (jo == null) {
                    throw new RuntimeException("jo item == null");
                }

                String strUrl = jo.getString("url");
                strFileName = jo.getString("file");
                itemVersion = jo.optInt("ver", -1);
                itemID = jo.optString("id", "");
                strURLDown = jo.optString("download", "");

                if (TextUtils.isEmpty(strFileName) || TextUtils.isEmpty(strUrl) || !Utils.isUrlValid(strUrl)) {
                    throw new RuntimeException("param error!");
                }

                // Saved now so a click opens the URL of the banner on display.
                Crm.savePrefsByKey(this, "reklama_url_click", strUrl);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "showReklama E: " + ex.getMessage());
                imgBut.setVisibility(View.GONE);
                imgBut.setImageDrawable(null);
                return;
            }

            try {
                String srcFile = Utils.getReklamaFilePath(strFileName);
                File imgFile = null;
                boolean strSuccRes = true;
                // The assignment inside the condition sets strSuccRes true when the chosen file is
                // the one already loaded, skipping the disk check and decoding below.
                if (!(strSuccRes = strFileName.equalsIgnoreCase(fileNameReklama))) {
                    imgFile = new File(srcFile);

                    // A missing file starts a download and this call hides the button; the banner
                    // can appear only on a later call, once the file is on disk.
                    if (!imgFile.exists()) {

                        // Without a per-item "download" base, the file is fetched using the
                        // "reklama_back" preference and the "reklama_amazon_sub" prefix plus the
                        // file name; when "reklama_back" is empty, nothing is fetched.
                        if (TextUtils.isEmpty(strURLDown)) {
                            String strURL = Crm.getPrefsByKey(this, "reklama_back");
                            if (TextUtils.isEmpty(strURL)) {
                                imgBut.setVisibility(View.GONE);
                                imgBut.setImageDrawable(null);
                                return;
                            }

                            String strAmazon = Crm.getPrefsByKey(this, "reklama_amazon_sub");
                            strAmazon += strFileName;

                            GoogleHelper.getInstance().loadReklamaFromAmazon(strURL, strAmazon, srcFile, itemVersion, itemID);
                        } else {
                            GoogleHelper.getInstance().downloadBaner(strURLDown + strFileName, srcFile, itemVersion, itemID);
                        }

                        imgBut.setVisibility(View.GONE);
                        imgBut.setImageDrawable(null);
                        return;
                    }
                }

                // Decodes a newly chosen file and remembers its name only when loadReklamaImg
                // accepts it.
                if (!strSuccRes) {
                    strSuccRes = loadReklamaImg(imgBut, srcFile);

                    if (strSuccRes) {
                        fileNameReklama = strFileName;
                    } else {
                        fileNameReklama = "";
                    }
                }

                // The name matched but the button holds no image, so the file is decoded again.
                if ((imgBut.getDrawable() == null) && strSuccRes) {
                    Log.d(LOG_TAG, "showReklama drawable == null");

                    if (!loadReklamaImg(imgBut, srcFile)) {
                        fileNameReklama = "";
                    }
                }

                showReklamaAnimat(imgBut, itemID);
            } catch (Exception ex) {
                imgBut.setVisibility(View.GONE);
                imgBut.setImageDrawable(null);

                Log.e(LOG_TAG, "showReklama E: " + ex.getMessage());
            }

        } else {
            if (imgBut.getVisibility() != View.GONE) {
                imgBut.setImageDrawable(null);
                imgBut.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing in this class; successful recognitions, the vCard intent path, QR scans and
     * test mode all end here with the text, its type, the copyCash flag and the image URI, so what
     * appears depends on the runtime class's override.
     */
    protected void ShowEditActivity(String resultToDisplay, RecognitionResultType resultType, boolean copyCash, Uri imgUri) {

    }
    /**
     * Returns the fixed path BCR/image.jpg under the app's external files directory, creating the
     * folder if needed, or null when it cannot be created; each call names the same file.
     */
    private static File getOutputMediaFile(){

        Context application = BaseBusinessCardReaderApplication.getAppContext();

        File mediaStorageDir = new File(application.getExternalFilesDir(null), "BCR");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        File file = new File(mediaStorageDir.getPath() + File.separator + "image.jpg");

        Log.d(LOG_TAG, "getOutputMediaFile: " + file.getAbsolutePath().toString());

        return file;
    }

    /**
     * Ignored while a recognition runs. The image is first compressed into BCR/image_compr.jpg by
     * Utils.compressImage with the arguments 2600, 2600 and 75; the copy replaces imageUri only
     * when smaller, so a 3 MB photo squeezed to 800 KB uses the copy while one that grows keeps
     * the original. Files under 1024 bytes or a failed compression abort with a toast. Then the
     * socket request is tried, with RecognitionService as the fallback.
     */
    private void startRecognition(){
        if(!_isRecognizing) {
            // Clears a cancel left from an earlier run, which would otherwise stop this run's
            // server retries.
            MainBaseActivity.this.isCanceled = false;
            try{
                // compress image
                File imageFile = new File(Utils.uriImgToPath(this, imageUri));
                long maxSize = 1024;

                if (imageFile.length() < maxSize) {
                    throw new RuntimeException("small pict");
                }

                File mediaStorageDir = new File(this.getExternalFilesDir(null), "BCR");

                // Create the storage directory if it does not exist
                if (!mediaStorageDir.exists()) {
                    if (!mediaStorageDir.mkdirs()) {
                        throw new RuntimeException("!mediaStorageDir.mkdirs()");
                    }
                }

                File file = new File(mediaStorageDir.getPath() + File.separator + "image_compr.jpg");
                Log.d(LOG_TAG, "imagecom: " + file.getAbsolutePath().toString());

                String outPath = file.getAbsolutePath();

                boolean bSucc = Utils.compressImage(imageFile.getAbsolutePath(), outPath, 2600, 2600, 75);

                if (!bSucc) {
                    throw new RuntimeException("dont conpress!");
                }

                if (file.length() < imageFile.length()) {
                    imageUri = Uri.fromFile(file);
                }

                String strLog = String.format("startRecognition size: %d -> %d", imageFile.length(), file.length());
                Log.d(LOG_TAG, strLog);
            }
            catch (Exception ex){
                Log.e(LOG_TAG, "startRecognition compr E:" + ex.getMessage());
                Toast.makeText(this, R.string.toast_cant_recognition, Toast.LENGTH_SHORT).show();
                return;
            }

            //analytics
            Utils.sendStatistic(mTracker, "Recognize", "Start Recognize", null, 1);

            // Progress and flags are set only after the socket request actually starts; a false
            // from either check falls through to RecognitionService.
            if (isAvbRecognizeAccess()){
                if (launchAvbRecogn()){
                    _isRecognizing = true;

                    Log.d(LOG_TAG, "startAvbRozp " + _isRecognizing);

                    oldProgress = 0;
                    waitProgressBar.setProgress(0);
                    waitProgressBar.setTitle("0%");
                    waitProgressBar.setSubTitle(getString(R.string.progres_status_prepare));

                    onUpdate();

                    return;
                }
            }

            Log.d(LOG_TAG, "startRecognition avbRec DENY!");

            //если не прошло распознавание на AvbRec - пробуем старым ибби.
            startOldRecognition();
        }
    }

    /**
     * Logs through Utils.sendLogError on each call, then needs Utils.isValidAbbyAccess and a
     * successful launchOldRecogn before marking the run as started and resetting the progress
     * display.
     */
    private void startOldRecognition(){
        Log.d(LOG_TAG, "startOldRozp");

        Utils.sendLogError(this, "aby_rec_log");

        if (!_isRecognizing) {
            if (!Utils.isValidAbbyAccess(this)) {
                Log.d(LOG_TAG, "startOldRozp HE corp & buy!");

                Toast.makeText(this, R.string.toast_cant_recognition, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!launchOldRecogn()){
                return;
            }

            oldProgress = 0;
            _isRecognizing = true;
            waitProgressBar.setProgress(0);
            waitProgressBar.setTitle("0%");
            waitProgressBar.setSubTitle(getString(R.string.progres_status_prepare));

            onUpdate();
        }
    }

    /**
     * Refused when the "abby_access" preference is false or debug mode is on. The PendingIntent is
     * one-shot and carries imageUri under KEY_IMAGE_URI, so the service's result reaches
     * onActivityResult once under REQUEST_CODE_RECOGNITION_FINISHED. Also the last fallback in
     * handleSocketResponse, where _isRecognizing is already true.
     */
    private boolean launchOldRecogn(){
        boolean abbyAccess = Crm.getBoolPrefsByKey(this, "abby_access");
        int cntSucc = Crm.getIntPrefsByKey(this, "abycntsucc");

        String tmp = String.format("launchAbbyyRozp access:%s debug:%s predSucc:%d"
                        , abbyAccess, CrmData.isDebugMode(), cntSucc);

        Log.d(LOG_TAG, tmp);

        if (!abbyAccess || CrmData.isDebugMode()) {
            String mesSUst = getString(R.string.deny_launch_old_recogn);
            Toast.makeText(this, mesSUst, Toast.LENGTH_SHORT).show();
            return false;
        }

        timeOldRecogn = Calendar.getInstance().getTimeInMillis();

        PendingIntent pi = createPendingResult(REQUEST_CODE_RECOGNITION_FINISHED, new Intent().putExtra(KEY_IMAGE_URI, imageUri), PendingIntent.FLAG_ONE_SHOT);

        Utils.sendStatistic(mTracker, "Recognize", "Start Partner Recognize", null, 1);
        Utils.showDebugInfo(this, "Start Abby rocognize!");
        RecognitionService.start(this.getApplicationContext(), this.imageUri, pi);

        if (isAvbRecognizeAccess()){
            Utils.sendLogError(this, "log_err_avb");
        }

        return true;
    }

    /**
     * Asks the current manager to send the same request to its next server and restarts the timer
     * on success. When none is left the manager is dropped, so later responses are no longer
     * filtered by id; with a null manager the call throws inside the try and returns false.
     */
    public boolean tryLaunchNextRequest() {
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp");

        try {
            if (oCRServerManager.nextSocketRequest()) {
                timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
                return true;
            }

            oCRServerManager = null;
            return false;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "tryLaunchNextRequest E: " + ex.getMessage());
            return false;
        }
    }

    //возвратить true если запуск удачный
    private boolean launchAvbRecogn(){

        // Code "012" is the image recognition request; it carries no key.
        Log.d(LOG_TAG, "launchAvbRozp");
        return startSocketRequest("012", "");
    }

    /**
     * Needs the account email, else toasts and returns false. Each code builds its own parameters:
     * "012" sends the language list and the image, "122" a newline-separated key=value block for
     * the balance, "anu" one for a new user built from selectedEmail. Every request adds "code"
     * and a "timeout" of "5", and a new OCRServerManager replaces any earlier one before sending.
     * Returns whether the first send started.
     */
    private boolean startSocketRequest(String code, String key) {
        Log.d(LOG_TAG, "startSocketRequest " + code);

        String email = GoogleHelper.getEmailAccount();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Stored before sending so the "122" response can be matched against it.
        _codeRequest = code;

        HashMap<String, String> params = new HashMap<>();

        // the image is sent only with the recognition request
        Uri reqImageUri = null;

        // A code outside the three cases adds nothing here and is sent with only "code" and
        // "timeout".
        switch (code) {
            case "012": // recognize image
                // передаём язык распознавания на сервер в параметрах
                String recogLang =
                        PreferenceUtils.getRecognitionLanguages(this, getString(R.string.key_recognition_languages_bcr));
                // Older language names are renamed for the server: "PortugueseStandard,English"
                // becomes "Portuguese,English", and the two Chinese names become ChineseSimplified
                // and ChineseTraditional.
                String oldPortug = "PortugueseStandard";
                String newPortug = "Portuguese";

                if (recogLang.contains(oldPortug)) {
                    recogLang = recogLang.replace(oldPortug, newPortug);
                }

                oldPortug = "ChinesePRC";
                newPortug = "ChineseSimplified";
                if (recogLang.contains(oldPortug)) {
                    recogLang = recogLang.replace(oldPortug, newPortug);
                }

                oldPortug = "ChineseTaiwan";
                newPortug = "ChineseTraditional";

                if (recogLang.contains(oldPortug)) {
                    recogLang = recogLang.replace(oldPortug, newPortug);
                }

                params.put("language", recogLang);
                reqImageUri = this.imageUri;
                break;

            case "122": // balance
                String tmpKey = key;
                // With billing type "1" from runSync this gives
                // "email=<account>\nkey=universal_key\ntype_crm=<crm type>\nbilling=1\n".
                String strParam = String.format("email=%s\nkey=%s\ntype_crm=%s\n" +
                                "billing=%s\n",
                        email, tmpKey, Crm.getTypeCrmFromSet(this), CrmData.getBillingType());

                params.put("param", strParam);
                break;

            case "anu": // add new user
                // selectedEmail is set by the account dialog just before this request.
                Log.d(LOG_TAG, "startSocketRequest email: " + selectedEmail);

                String usName = Utils.getOwnerName(this);

                if (TextUtils.isEmpty(usName)) {
                    usName = "unkn";
                }

                String strDescriptionToNewUser = String.format("Android MainActivity new User");
                String strParam11 = String.format("email=%s\nkey=%s\nname=%s\ndescr=%s\nnew_user=1"
                        , selectedEmail, "universal_key", usName, strDescriptionToNewUser);

                params.put("param", strParam11);
                break;
        }

        params.put("code", code);
        params.put("timeout", "5");
        oCRServerManager = new OCRServerManager(this, params, reqImageUri, null);

        timeAvbRecogn = Calendar.getInstance().getTimeInMillis();

        if (!oCRServerManager.startSocketRequest()) {
            return false;
        }
        return true;
    }

    private boolean isValidLanguageSet(){
        // Accepts any language setting, so the language check in isAvbRecognizeAccess never
        // refuses.
        return true;
    }

    private boolean isAvbRecognizeAccess(){
        // Socket recognition needs the "avb_access" preference set and a non-empty "loc_ip0"
        // preference.
        Log.d(LOG_TAG, "isAvbRecAccess");

        boolean avbAccess = Crm.getBoolPrefsByKey(this, "avb_access");
        String strPort = Crm.getPrefsByKey(this, "loc_ip0");


        if (!avbAccess) {
            return false;
        }

        if (TextUtils.isEmpty(strPort)) {
            return false;
        }

        //ограничение по списку
        if (!isValidLanguageSet()) {
            return false;
        }

        return true;
    }

    private void stopRecognition(){
        // The stop action goes out as a local broadcast limited to this package, then the service
        // is stopped; clearing _isRecognizing lets startRecognition run again.
        Intent intent = new Intent("com.fenvidex.businesscardreader.abbyy.ocr4.action.STOP_RECOGNITION").setPackage(getPackageName());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        RecognitionService.stop(this.getApplicationContext());
        _isRecognizing = false;
    }

    //////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void showLanguageFlags(boolean bShow) {
        if (bShow){
            findViewById(R.id.ll_flags).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.ll_flags).setVisibility(View.GONE);
        }
    }

    /**
     * Shows up to three flags from the comma-separated language setting: the first language goes
     * to flag1, the second to flag2, and the third and any later one to flag3, so with four
     * languages the last one wins. flag2 and flag3 are hidden first so a shorter list leaves no
     * old flag. Each drawable is looked up by the lowercased name, so "English,German" needs
     * drawables named english and german; getIdentifier returns 0 when none exists.
     */
    private void refreshLanguageFlags() {
        ImageButton buttonImg;
        String set;

        set = PreferenceUtils.getRecognitionLanguages(this, getString(R.string.key_recognition_languages_bcr));

        String[] arrlangs = set.split(",");

        int cnt = 0;

        findViewById(R.id.flag2).setVisibility(View.GONE);
        findViewById(R.id.flag3).setVisibility(View.GONE);
        String str = "";

        for (String lang : arrlangs) {
            cnt++;

            if (cnt == 1) {
                buttonImg = (ImageButton) findViewById(R.id.flag1);
            } else if (cnt == 2) {
                buttonImg = (ImageButton) findViewById(R.id.flag2);
            } else {
                buttonImg = (ImageButton) findViewById(R.id.flag3);
            }

            buttonImg.setVisibility(View.VISIBLE);
            buttonImg.setImageResource(getResources().getIdentifier(lang.toLowerCase(), "drawable", getPackageName()));
            str += lang + " ";
        }

        Log.d(LOG_TAG, "refreshLanguageFlags: " + str);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Settings open PreferencesActivity; the menu item is still passed on to the superclass.
        if (id == R.id.action_settings) {
            PreferencesActivity.start(this);

            onUpdate();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private static Uri getOutputMediaFileUri() {
        return Uri.fromFile(getOutputMediaFile());
    }

    /**
     * Recognition is allowed for corporate users, when Utils.getHalyavaCount is above 0, or when
     * Billing agrees; checked in tryLunchEditActivity right before launching.
     */
    private boolean isCanRecognize() {
        boolean bCrpUser = Crm.isCorporateUser(this);
        if (bCrpUser) {
            return true;

        } else {

            int countHalyava = Utils.getHalyavaCount(this);

            if (countHalyava > 0) {
                return true;
            }

            if(Billing.getBillingPtr().isCanRecognize(this) ){
                return true;
            }

            return false;
        }
    }

    /**
     * Records the outcome and sets how many captures may follow without a sync: half the remaining
     * credits by integer division, capped at 5, and 0 below 3 credits or after a failure. With 9
     * credits left that is 4, with 14 it is 5, with 2 it is 0. A capture waiting on this sync
     * starts only when the sync succeeded.
     */
    private void syncComplet(boolean isSync) {
        isSyncSuccess = isSync;
        isSyncComplete = true;
        isSyncInProcess = false;
        int availCredits = 0;

        if (isSyncSuccess) {
            long avaibleCr = Billing.getBillingPtr().getTotalCount() - Billing.getBillingPtr().getUsedCount();
            availCredits = (int) avaibleCr;
        }

        if (availCredits >= 3) {
            GlobalVariables.countAccessWithoutSync = (int) Math.min(Math.round(availCredits / 2), 5);
        } else {
            GlobalVariables.countAccessWithoutSync = 0;
        }

        if (isSyncSuccess && isNeedLunch) {
            tryLunchEditActivity();
        }
    }

    private void tryLunchEditActivity() {
        // Cleared first so a later sync result cannot start a second capture.
        isNeedLunch = false;

        // Test mode skips capture and opens the edit screen with an empty result.
        if (GlobalVariables.testMode) {
            if (isCanRecognize())
                ShowEditActivity("", defaultRecognitionResultType, true, imageUri);
        } else {
            if (isCanRecognize()) {
                _isRecognizing = false;

                // Clears the archive path left by the previous run before a new image is taken.
                Crm.savePrefsByKey(this, "image_uri", "");

                if (captureImgFromCamera) {
                    try {
                        openCamera();
                    }catch (Exception ex){
                        Toast.makeText(this, getString(R.string.sdCardBusyMessage),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    launchImageSelection();
                }
            }
        }
    }

    private void launchImageSelection() {
        boolean isNewMeth;
        // Launch the photo picker and let the user choose only images.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this)) {
            // The system photo picker is used on Android 11 and up when available, and its result
            // arrives in the pickMedia callback; otherwise an ACTION_GET_CONTENT chooser returns
            // through onActivityResult under SELECT_FILE.
            isNewMeth = true;
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build();

            pickMedia.launch(request);
        } else {
            isNewMeth = false;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, SELECT_FILE);
        }

        Log.d(LOG_TAG, "launchImageSelection new meth: " + isNewMeth);
    }

    private void openCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File newfile = Utils.createImageXFile();
            Log.d(LOG_TAG, "openCamera: file path: " + newfile.getPath());

            imageUri = Uri.fromFile(newfile);

            // create folder if need
            newfile.getParentFile().mkdirs();

            final Uri outputFileUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                outputFileUri = FileProvider.getUriForFile(this, "com.fenvidex.businesscardreader.capsulecrm.provider", newfile);
            } else {
                outputFileUri = Uri.fromFile(newfile);
            }

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(cameraIntent, TAKE_PHOTO);
        }
        catch (Exception ex){
            Log.e(LOG_TAG, "openCamera E: " + ex.getMessage());
            Toast.makeText(this, getString(R.string.sdCardBusyMessage),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void selectAndSaveAccount() {
        // Account selection needs READ_CONTACTS; a grant reported to onRequestPermissionsResult
        // under PERMISSION_REQUEST_CODE_CONTACT also leads to selAndSaveAccount.
        Log.d(LOG_TAG, "selectAndSaveAccount " + (googleHelper == null));

        if (Utils.checkPermission(this, new String[]{Manifest.permission.READ_CONTACTS}
                , PERMISSION_REQUEST_CODE_CONTACT, true)) {
            selAndSaveAccount();
        }
    }

    private void selAndSaveAccount(){
        Log.d(LOG_TAG, "selAndSaveAccount " + (googleHelper == null));

        String str[] = GoogleHelper.getAllAccounts(this);

        // The chooser dialog appears when the offerAddGoogleAcc resource is true or when there are
        // no accounts or several; exactly one account is used directly without asking.
        if (getResources().getBoolean(R.bool.offerAddGoogleAcc) || (str == null) || (str.length != 1)) {
            GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
        } else {
            googleHelper.initialGoogleHelper(str[0]);
        }
    }

    /**
     * Only this class's three codes are handled here; any other goes to the superclass. For
     * PERMISSION_REQUEST_CODE and the contacts code every result must be granted, and an empty
     * result array, as from a cancelled request, returns silently. A denied camera request closes
     * the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] allPermissionsGranted) {
        String msgLog = "onRequestPermissionsResult";
        Log.d(LOG_TAG, msgLog);

        if ((requestCode != PERMISSION_REQUEST_CODE)
                && (requestCode != PERMISSION_REQUEST_CODE_CONTACT)
                && (requestCode != REQUEST_CAMERA_CODE_PERMISSIONS)) {

            super.onRequestPermissionsResult(requestCode, permissions, allPermissionsGranted);
            return;
        }

        if (requestCode != REQUEST_CAMERA_CODE_PERMISSIONS) {
            // A cancelled request arrives with no results: nothing was granted.
            if (allPermissionsGranted.length == 0)
                return;
            int i = 0;
            // The first denied permission is named in a toast and stops processing; i keeps the
            // results and permission names aligned.
            for (int permission : allPermissionsGranted) {
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    String message = String.format(getString(R.string.permissionDenied), permissions[i]);
                    Log.d(LOG_TAG, msgLog + " " + message);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                i++;
            }

            // A grant under PERMISSION_REQUEST_CODE proceeds to
            // captureFromCameraAfterTestPermission; the contacts grant resumes account selection.
            if (requestCode == PERMISSION_REQUEST_CODE) {
                captureFromCameraAfterTestPermission();

            } else { //contact permis
                selAndSaveAccount();
            }

        } else //camera
        {
            // The camera state is checked directly instead of from the result arrays; if any
            // camera permission is still missing, the activity finishes.
            if (!isCameraPermissionsGranted()) {

                String message = String.format(getString(R.string.permissionDenied), permissions[0]);
                Log.d(LOG_TAG, msgLog + " " + message);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                finish();

            } else {
                captureFromCameraAfterTestPermission();
            }
        }
    }

    public void qrScanClick(View view) {
        Log.d(LOG_TAG, "qrScanClick ");

        // The first QR scan shows a dialog whose OK stores "free_qr_scan" as 1, so later clicks
        // scan directly.
        if (Crm.getIntPrefsByKey(this, "free_qr_scan") == 1) {
            startQRScan();

        } else {
            showDialogAboutFreeQRScan();
        }
    }

    public void captureImageFromCamera(View view) {
        Log.d(LOG_TAG, "captureImageFromCamera ");
        // The source is stored first because the capture may start only later, after a permission
        // answer or a sync.
        MainBaseActivity.captureImgFromCamera = true;
        captureImg();
    }

    public void captureImageFromGallery(View view) {
        Log.d(LOG_TAG, "captureImageFromGallery");
        MainBaseActivity.captureImgFromCamera = false;
        captureImg();
    }

    private void captureImg(){
        Log.d(LOG_TAG, "captureImg");

        // No account yet: start account selection unless a permission request is already in
        // flight. The camera permission is requested only for the camera source; the gallery goes
        // on without it.
        if (!GoogleHelper.isEmailInitial()) {
            Log.d(LOG_TAG, "GoogleHelper.isEmail: not processingRequestPermission: " + processingRequestPermission);
            if (!processingRequestPermission){
                selectAndSaveAccount();
            }

        } else {
            if (MainBaseActivity.captureImgFromCamera) {
                if (!isCameraPermissionsGranted()) {
                    Log.d(LOG_TAG, "pickImage camera perm is not granted");
                    ActivityCompat.requestPermissions(this, Utils.getCameraPermission(), REQUEST_CAMERA_CODE_PERMISSIONS);
                    return;
                }
            }

            captureFromCameraAfterTestPermission();
        }
    }

    private boolean isCameraPermissionsGranted() {
        for (String permission : Utils.getCameraPermission()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * isNeedLunch is set first so a sync finishing later can start the capture; offline, it is
     * cleared and a dialog explains. Debug mode fakes a successful sync. If a sync has finished,
     * captures without sync remain or the user is corporate, the capture starts when the sync
     * succeeded with lastTimeSyncSucc above 0, credits remain or the user is corporate, else a new
     * sync runs. Otherwise a running sync only gets a toast while isNeedLunch waits for it, or a
     * sync starts.
     */
    private void captureFromCameraAfterTestPermission() {
        Log.d(LOG_TAG, "captureFromCameraAfterTestPermission");

        this.isNeedLunch = true;

        if(!Utils.isOnline(getBaseContext())){
            this.isNeedLunch = false;
            Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
            return;
        }

        // Saves the time of this capture request under "tm_last_rcgn_click".
        Crm.savePrefsByKey(this, "tm_last_rcgn_click", Calendar.getInstance().getTimeInMillis());

        if(Utils.isDebugMode(this)){
            isSyncSuccess = true;
            isSyncComplete = true;
            GlobalVariables.lastTimeSyncSucc = 1;
        }

        if (isSyncComplete || (getCountCredWithoutSync() > 0 || Crm.isCorporateUser(this))) {

            if ((isSyncSuccess && (GlobalVariables.lastTimeSyncSucc > 0))
                    || (getCountCredWithoutSync() > 0) || Crm.isCorporateUser(this)
                    ) {
                tryLunchEditActivity();
            } else {
                runSync(true);
            }
        } else {

            if (isSyncInProcess) {
                Toast.makeText(this, getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
            } else {
                runSync(true);
            }
        }
    }

    /**
     * Syncs only when the user is not corporate, no capture without sync remains, and there is no
     * successful sync with lastTimeSyncSucc above 0. Billing type "1" asks the server with the
     * "122" socket request; other types use Billing sync with getResSync. The flags change only
     * after the request started, so a refused start keeps the previous state. With bShow true the
     * toast appears, except when the "122" request could not start.
     */
    private void runSync(boolean bShow){

        Log.d(LOG_TAG, "runSync allowMsg: " + bShow);

        if(!Crm.isCorporateUser(this) && (getCountCredWithoutSync() <= 0)
        &&(!isSyncSuccess || (GlobalVariables.lastTimeSyncSucc <= 0)))
        {
            if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
                if (!startSocketRequest("122", "universal_key")) {
                    return;
                }

                isSyncComplete = false;
                isSyncInProcess = true;
                isSyncSuccess = false;
            } else {
                if (Billing.getBillingPtr().sync(this, getResSync)) {
                    isSyncComplete = false;
                    isSyncInProcess = true;
                    isSyncSuccess = false;
                }
            }

            if (bShow) {
                Toast.makeText(this, getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onUpdate() {

        // All controls follow _isRecognizing; the banner also stays hidden while its button has no
        // image, and the QR button is touched only when enabled. The soft keyboard is kept hidden
        // on this screen.
        takePhotoButton.setVisibility(_isRecognizing ? View.GONE : View.VISIBLE);
        ImageButton advertising = (ImageButton) findViewById(R.id.advertising);
        advertising.setVisibility((_isRecognizing || advertising.getDrawable() == null) ? View.GONE : View.VISIBLE);
        waitProgressBar.setVisibility(_isRecognizing ? View.VISIBLE : View.GONE);
        findViewById(R.id.galleryBtn).setVisibility(_isRecognizing ? View.GONE : View.VISIBLE);

        if (isShowQRScanButton) {
            findViewById(R.id.qrScanBtn).setVisibility(_isRecognizing ? View.GONE : View.VISIBLE);
        }

        showLanguageFlags(!_isRecognizing);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void languageFlagClick(View v) {
        Log.d(LOG_TAG, "languageFlagClick");

        Intent intent = new Intent(this, PreferencesActivity.class);
        intent.putExtra("tmp1", true);//только чтобы пометить redirect.
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of -1 is RESULT_OK.
        Log.d(LOG_TAG, String.format("onActivityResult requestCode=%d   resultCode=%d (-1 - OK)", requestCode, resultCode));

        switch (requestCode) {
            case TAKE_PHOTO:

                // On success the photo is already at imageUri, set by openCamera, and recognition
                // starts from there.
                if (resultCode == -1) {
                    Log.d(LOG_TAG, "TAKE_PICTURE imageUri: " + imageUri);

                    //analytics
                    Utils.sendStatistic(mTracker, "Recognize", "Take Photo", null, 1);
                    startRecognition();

                } else {
                    Log.e(LOG_TAG, String.format("onActivityResult Error TAKE_PICTURE!"));

                    onUpdate();

                    Toast.makeText(this, R.string.err_processing_photo, Toast.LENGTH_LONG).show();
                }

                break;

            case SELECT_FILE:

                if (resultCode == -1) {
                    if (data == null) {
                        return;
                    }

                    Uri selectUri = data.getData();

                    if (selectUri != null) {
                        Log.d(LOG_TAG, "TAKE_GALLERY_PICTURE imageUri: " + imageUri);
                        //analytics
                        Utils.sendStatistic(mTracker, "Recognize", "Gallery Image", null, 1);

                        // The picked content URI is copied through FileUtils.copyUriToCache before
                        // handleSelectedImage resolves it to a file path.
                        selectUri = FileUtils.copyUriToCache(BaseBusinessCardReaderApplication.getAppContext(), selectUri);
                        handleSelectedImage(selectUri);

                    } else {
                        onUpdate();
                    }
                } else {
                    Log.e(LOG_TAG, String.format("onActivityResult Error SELECT_FILE!"));
                    Toast.makeText(this, R.string.err_processing_photo, Toast.LENGTH_LONG).show();
                }

                break;

            case START_INTRO_ACTIVITY:
                afterLunchIntro = false;
                // Result code 0 (RESULT_CANCELED) keeps afterLunchIntro set, so onResume does not
                // start account selection; any other code clears it and the next onResume does.
                if (resultCode == 0) {
                    afterLunchIntro = true;
                }

                Log.d(LOG_TAG, "onActivityResult START_INTRO_ACTIVITY finish");
                break;

            case REQUEST_CODE_RECOGNITION_FINISHED:
                // The service is stopped and "abycntsucc" is incremented for every result under
                // this code, successful or not.
                RecognitionService.stop(this.getApplicationContext());

                long timeRozpOld = Calendar.getInstance().getTimeInMillis() - timeOldRecogn;
                Log.d(LOG_TAG, "time recgn old: " + timeRozpOld);

                Crm.increaseNumbByKey(this, "abycntsucc", 1);

                Utils.showDebugInfo(this, "Time recognize: " + timeRozpOld);

                String str = "";
                if (resultCode == RESULT_OK) {
                    // A missing result extra becomes null, which RecognitionDone rejects with the
                    // can't-recognize toast.
                    String recognitionResult = data != null && data.hasExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_RESULT") ? data.getStringExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_RESULT").trim() : null;
                    RecognitionDone(recognitionResult, RecognitionResultType.XML);

                    str = "Succ";
                } else {
                    String mess;
                    int messId;
                    _isRecognizing = false;

                    //analytics
                    Utils.sendStatistic(mTracker, "Recognize", "Error Partner Recognize", null, 1);
                    Log.d(LOG_TAG, "onActivityResult recgn old - FAIL");

                    messId = R.string.toast_cant_recognition;

                    // A serialized exception in the result picks the message: one containing
                    // "Unauthorized" shows the authorization error instead of the generic toast.
                    if (data != null) {
                        try {
                            if (data.hasExtra("com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY")) {

                                mess = ((Exception) data.getSerializableExtra("com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY")).getMessage();
                                // Unless GlobalVariables.lastAbbyApp already equals the name
                                // string below, that name and the id string are written into the
                                // JSON of the "part_set1" preference; unreadable JSON is only
                                // logged.
                                if (!GlobalVariables.lastAbbyApp.equalsIgnoreCase("Business Card Reader for XXXXX CRM")) {
                                    try {
                                        String str_ = Crm.getPrefsByKey(this, "part_set1");
                                        JSONObject josn = new JSONObject(str_);

                                        josn.put("name", "Business Card Reader for XXXXX CRM");
                                        josn.put("id", "YOUR_APP_ID");

                                        Crm.savePrefsByKey(this, "part_set1", josn.toString());
                                    } catch (Exception ex) {
                                        Log.e(LOG_TAG, "onAct rech sets E: " + ex.getMessage());
                                    }
                                }

                                if (mess.contains("Unauthorized")) {
                                    messId = R.string.abbyy_autorization_error;
                                }
                            }
                        } catch (Exception ex) {
                            mess = ex.getMessage();
                            Log.e(LOG_TAG, "Cancel E:" + mess);
                        }
                    }

                    onUpdate();

                    Toast.makeText(this, getString(messId), Toast.LENGTH_LONG).show();

                    str = "Failed";
                }

                //analytics
                try {
                    // Every finish under this code is reported with "Succ" or "Failed" as the
                    // label; an analytics failure is only logged.
                    mTracker.send(new HitBuilders.EventBuilder().
                            setCategory("Recogn").
                            setAction("End").
                            setLabel(str)
                            .setValue(1).build());
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "RECOGNITION_FINISHED send analitics E: " + ex.getMessage());
                }

                break;

            case QR_SCAN:
                if (resultCode == RESULT_OK) {
                    String contents = data.getStringExtra("content");
                    String formatName = data.getStringExtra("format");

                    Log.d(LOG_TAG, "QR_SCAN: " + contents);

                    // Only QR_CODE results are accepted; other barcode formats get a toast.
                    if (!"QR_CODE".equalsIgnoreCase(formatName)) {
                        Toast.makeText(this, R.string.dont_qr_format, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!TextUtils.isEmpty(contents)) {
                        // The code content is handled as vCard text with the same flags the vCard
                        // intent sets; besides the edit screen opened now, onResume reopens it
                        // while bDataFromVcard stays true.
                        dataFromVcard = contents;
                        bDataFromVcard = true;
                        bVcardDontDestroyApk = true;
                        ShowEditActivity(contents, RecognitionResultType.VCARD, false, null);

                        //analytics
                        Utils.sendStatistic(mTracker, "Recognize", "Success Scan QR", null, 1);
                    }
                }

                break;
        }
    }

    /**
     * Resolves the URI to a file path with Utils.uriImgToPath and recognizes that file through a
     * file URI; an empty path shows the processing-error toast, and exceptions are only logged.
     */
    private void handleSelectedImage(Uri selectUri) {
        try {
            Log.d(LOG_TAG, "handleSelectedImage imgUri: " + selectUri);
            imageUri = selectUri;
            String path = Utils.uriImgToPath(this, imageUri);

            if (TextUtils.isEmpty(path)) {
                Toast.makeText(MainBaseActivity.this, R.string.err_processing_photo, Toast.LENGTH_LONG).show();
                return;
            }

            File imageFile = new File(path);
            imageUri = Uri.fromFile(imageFile);
            startRecognition();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "handleSelectedImage E: " + ex.getMessage());
        }
    }

    /**
     * Cancelable by the back key, in which case nothing is stored and the next click shows it
     * again.
     */
    public void showDialogAboutFreeQRScan() {
        Log.d(LOG_TAG, "showDialogAboutFreeQRScan");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.warning);
        alertDialogBuilder.setMessage(R.string.dlg_qr_scan_free);

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Crm.savePrefsByKey(MainBaseActivity.this, "free_qr_scan", 1);
                startQRScan();
            }
        });

        alertDialogBuilder.show();
    }

    // result codes: -1 - success, 0 - failed, try another server, other - failed for user
    private void handleSocketResponse(Intent data)
    {
        // Extras: request id, response text, request code, and a result code that defaults to 0.
        // While a manager exists, only the active request's id is handled, so a late answer from a
        // server already given up on is ignored. Elapsed time and the manager's max delay are only
        // logged.
        int id = data.getIntExtra("req_id", -1);
        String sResponse = data.getStringExtra("req_resp");
        String sCode = data.getStringExtra("req_code");
        int sResultCode = data.getIntExtra("req_code_result", 0);

        ParaIdTime tme;
        long max = 0;

        try {
            if (oCRServerManager != null) {
                tme = oCRServerManager.getRecognIdTime();

                max = tme.getMaxDif();
                int actId = oCRServerManager.getActiveRecognId();

                if (id != actId) {
                    String strIg = String.format("handleSocketResponse actId (%d) != (%d) id - ignored", actId, id);
                    Log.d(LOG_TAG, strIg);
                    return;
                }
            }
        }
        catch (Exception ex){ Log.e(LOG_TAG, "handleSocketResponse E1: " + ex.getMessage()); }

        String strlog = String.format("handleSocketResponse code: %s result: %s", sCode, (sResultCode == -1));
        Log.d(LOG_TAG, strlog);

        long curTime = Calendar.getInstance().getTimeInMillis();
        long valTime = (curTime - timeAvbRecogn);

        strlog = String.format("Time rozp avb: %d; max delay: %d", valTime, max);
        Log.d(LOG_TAG, "handleSocketResponse - " + strlog);
        Utils.showDebugInfo(this, strlog);

        switch (sCode) {
            case "anu":
                // The response is newline-separated key=value lines and only "billing" is read;
                // any non-empty value, as in "status=ok\nbilling=1", initializes GoogleHelper with
                // selectedEmail, while the value itself is not stored.
                Log.d(LOG_TAG, "ADD_NEW_USER res: " + sResponse);

                String modeBilling = "";

                if (!TextUtils.isEmpty(sResponse)) {

                    String[] allNum = sResponse.split("\n");
                    String[] elem;

                    if (allNum.length > 0) {

                        for (int i = 0; i < allNum.length; i++) {
                            elem = allNum[i].split("=");

                            switch (elem[0]) {

                                case "billing":
                                    modeBilling = elem[1];
                                    break;
                            }
                        }

                        if (!TextUtils.isEmpty(modeBilling)) {

                            GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);
                        }
                    }
                }

                break;

            case "122": {

                // Ignored unless the balance request is still the one awaited.
                if (!sCode.equalsIgnoreCase(_codeRequest)) {
                    return;
                }

                if (sResultCode == -1) {
                    syncComplet(true);

                    _codeRequest = "";
                } else {
                    String strErr = getString(R.string.deny_launch_old_recogn);

                    // Code 0 means try another server; when none is left, the sync fails with the
                    // generic toast.
                    if (sResultCode == 0) {
                        if (tryLaunchNextRequest()) {
                            return;
                        }

                        Toast.makeText(this, strErr, Toast.LENGTH_SHORT).show();
                        _codeRequest = "";
                        syncComplet(false);
                        return;
                    }

                    // Code 1 with text takes the server's text as the error; any other code keeps
                    // the generic text. syncComplet(false) also resets the captures-without-sync
                    // count to 0.
                    if ((sResultCode == 1) && !TextUtils.isEmpty(sResponse)) {
                        strErr = sResponse;
                    }

                    _codeRequest = "";

                    syncComplet(false);

                    // "013" - unknown balance
                    if ("013".equalsIgnoreCase(strErr)) {
                        // The server answered "013" for an unknown balance, so a new sync starts
                        // with a toast instead of the code being shown.
                        Log.d(LOG_TAG, String.format("handleSocketResponse UNKN BALANCE"));
                        runSync(true);
                    } else if (!TextUtils.isEmpty(strErr)) {
                        Toast.makeText(this, strErr, Toast.LENGTH_SHORT).show();

                    }
                }

                break;
            }

            case "012":

                // For the recognition request, -1 with text goes to RecognitionDone as TEXT, and
                // -1 with empty text ends the run with a toast.
                if (sResultCode == -1) {

                    if (TextUtils.isEmpty(sResponse)) {
                        Log.d(LOG_TAG, "handleSocketResponse - EMPTY RESULT");
                        _isRecognizing = false;

                        onUpdate();
                        Toast.makeText(this, getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();
                    } else {
                        RecognitionDone(sResponse, RecognitionResultType.TEXT);
                    }

                } else if (sResultCode == 0) {
                    //если отменили. не запускаем.
                    if (MainBaseActivity.this.isCanceled) {
                        // A cancelled run stops here without trying more servers or the fallback.
                        String msg = String.format("handleSocketResponse Canceld user - dont continue!");
                        Log.d(LOG_TAG, msg);

                        _isRecognizing = false;

                        onUpdate();

                    } else if (tryLaunchNextRequest()) {
                        // Next server, then RecognitionService, then a failure toast; the first
                        // that starts ends this handler with _isRecognizing still true.
                        return;
                    } else if (launchOldRecogn()) {
                        return;
                    } else {
                        _isRecognizing = false;

                        onUpdate();
                        Toast.makeText(this, getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();

                        break;
                    }
                } else {
                    // Any other code is a client error and ends the run; the server text, if any,
                    // is appended to the toast, and the sync is marked failed, which also zeroes
                    // the captures-without-sync count.
                    String msg = String.format("handleSocketResponse stopAvbRozp STOP Id: (%d) our client error: (%s) - dont continue!", id, sResponse);
                    Log.d(LOG_TAG, msg);

                    _isRecognizing = false;

                    onUpdate();

                    msg = getString(R.string.toast_cant_recognition);

                    if (!TextUtils.isEmpty(sResponse)) {
                        msg += "\n" + sResponse;
                    }

                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    syncComplet(false);
                }
                break;

            default:
                Log.d(LOG_TAG, String.format("handleSocketResponse unhandl code: %s", sCode));

        }
    }

    public void RecognitionDone(String result, RecognitionResultType resultType) {
        // Clears the running state first, rejects short results, then counts the success, archives
        // the image under a name carrying usage counts and hands text and image to
        // ShowEditActivity. Any exception shows the recognition-error toast and opens nothing.
        Log.d(LOG_TAG, "RozpDone res: " + Utils.subStr(result, 10, true));

        try {
            _isRecognizing = false;
            onUpdate();

            // A 9-character result such as "abcdefghi" counts as a failure; 10 characters pass.
            if (TextUtils.isEmpty(result) || (result.length() < MIN_RECOGNITION_SIZE)) {
                Toast.makeText(this, getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();
                return;
            }

            // Counted in GlobalVariables.countRecgnToday only after the length check passes.
            GlobalVariables.countRecgnToday++;

            //analytics
            Utils.sendStatistic(mTracker, "Recognize", "Success Recognize", null, 1);

            String tmpPath = "";
            File imageFile = null;
            // Camera runs save "last_type_scan" as 0 and no path; gallery runs save 1 and the file
            // path under "path_image_uri_fs". onResume uses "last_type_scan" to replay the same
            // source.
            if (MainBaseActivity.captureImgFromCamera) {
                imageFile = new File(Utils.uriImgToPath(this, imageUri));

                Crm.savePrefsByKey(this, "path_image_uri_fs", "");
                Crm.savePrefsByKey(this, "last_type_scan", 0);
            } else {
                imageFile = new File(Utils.uriImgToPath(this, imageUri));
                tmpPath = imageFile.getAbsolutePath().toString();

                Crm.savePrefsByKey(this, "last_type_scan", 1);
            }

            Log.d(LOG_TAG, String.format("%s size: %d ", imageFile.getAbsolutePath(), imageFile.length()));

            Crm.savePrefsByKey(this, "path_image_uri_fs", tmpPath);

            // file name suffix "_u_t": u - used, t - total
            long total = 0, used = 0;
            // One capture without sync is used up only when some remain and Utils.getHalyavaCount
            // is below 1. The decrement hits GlobalVariables.countAccessWithoutSync even when
            // billing type "1" made the count come from the balance check.
            int availCredits = getCountCredWithoutSync();

            if (((availCredits > 0) && (Utils.getHalyavaCount(this) < 1))) {
                GlobalVariables.countAccessWithoutSync--;
            }

            Log.d(LOG_TAG, "RozpDone countAccessWithoutSync: " + GlobalVariables.countAccessWithoutSync);

            // The Billing counts go into the file name; negative values are clamped to 0, and a
            // failure leaves both at 0.
            try {
                used = Billing.getBillingPtr().getUsedCount();
                total = Billing.getBillingPtr().getTotalCount();

                if (used < 0) {
                    used = 0;
                }

                if (total < 0) {
                    total = 0;
                }
            } catch (Exception ex) {
            }

            // A non-empty "part_idpool" value becomes a suffix of the form "_<id>".
            String idAndroid = Crm.getPrefsByKey(this, "part_idpool");

            if (!TextUtils.isEmpty(idAndroid)) {
                idAndroid = "_" + idAndroid;
            }

            // Name pattern in the image's folder: <millis>_<version>[a]_<used>_<total>[_id].jpg,
            // with "a" for every type but TEXT; an XML result with 12 used of 100 and no pool id
            // gives "<millis>_<version>a_12_100.jpg".
            String addStr = (resultType != RecognitionResultType.TEXT) ? "a" : "";
            File newfile = new File(String.format("%s%s%d_%s%s_%d_%d%s.jpg", imageFile.getParent(), File.separator,
                    Calendar.getInstance().getTimeInMillis(), GlobalVariables.version, addStr, used, total, idAndroid));

            // The archive copy is written by compressing; if that fails, a camera image is renamed
            // into place and imageUri follows it, while a gallery image is copied so the picked
            // file stays.
            boolean bCompr = Utils.compressImage(imageFile.getAbsolutePath().toString(), newfile.getPath());

            if (bCompr) {
                String strlog = String.format("new size after compres: %d", newfile.length());
                Log.d(LOG_TAG, strlog);
            } else {
                if (captureImgFromCamera) {
                    if (!imageFile.renameTo(newfile)) {
                        throw new Exception("Rename file error!");
                    }
                    imageUri = Uri.fromFile(newfile);
                } else {
                    Utils.copyFile(imageFile, newfile);
                }
            }

            // The archive copy's path is stored under "image_uri". After a camera-file rename the
            // edit screen is given the renamed file's URI.
            Crm.savePrefsByKey(this, "image_uri", newfile.getPath().toString());
            Log.d(LOG_TAG, "RozpDone path to file " + imageUri);

            ShowEditActivity(result, resultType, false, imageUri);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "RozpDone E: " + ex.getMessage());
            Toast.makeText(this, getString(R.string.toast_recognition_error), Toast.LENGTH_SHORT).show();
        }
    }

    // show intro
    protected void ShowIntro() {
        // The intro is offered only while the "IntroViewShowed" flag in the "Prefs" preferences is
        // false; ShowIntroView adds its own checks.
        Log.d(LOG_TAG, "ShowIntro");

        // first enter
        SharedPreferences settings = getSharedPreferences("Prefs", Context.MODE_PRIVATE);

        // check if intro viewed
        boolean introViewed = settings.getBoolean("IntroViewShowed", false);
        if (!introViewed) {
            Log.d(LOG_TAG, "ShowIntroView");
            ShowIntroView();
        }
    }

    // init this activity
    protected void Init(Bundle savedInstanceState){
        // Finishes the activity when initialize reports failure; onCreate still goes on after this
        // call returns.
        if (!initialize(savedInstanceState)) {
            Log.d(LOG_TAG, "Failed to initialize activity");
            this.finish();
        }
    }

    // start help / intro activity
    protected void ShowIntroView() {
        // check if alredy started only now
        if (introShowed) {
            return;
        }

        if (GoogleHelper.isEmailInitial()) {
            return;
        }

        // Skipped above when already launched in this process or when an account is known. Setting
        // afterLunchIntro before launching keeps onResume from starting account selection under
        // the intro.
        afterLunchIntro = true;

        // set flag started
        introShowed = true;

        // start
        Intent startIntent = new Intent(this, IntroActivity.class);
        startActivityForResult(startIntent, START_INTRO_ACTIVITY);
    }

    private boolean initialize(Bundle initParams){
        // Reports success for any input, so Init does not finish the activity.
        return true;
    }

    /**
     * Handles the account chooser; any button resets the captures-without-sync count and the
     * dialog flag. The neutral button takes the selected account, makes sure a GoogleHelper
     * exists, initializes it, stores selectedEmail and sends the "anu" request; without an email
     * or helper the activity finishes. The negative button finishes the activity, and the positive
     * one opens the add-account screen.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(LOG_TAG, "click dlg select acc " + which);

            GlobalVariables.countAccessWithoutSync = 0;
            GlobalVariables.bGoogleAccSelectShow = false;

            switch (which){
                case DialogInterface.BUTTON_NEUTRAL:
                    Log.d(LOG_TAG, "click select");
                    String email = GoogleHelper.loadSelectedItemGoogleAccDlg(MainBaseActivity.this);
                    Log.d(LOG_TAG, "sel acc: " + email);

                    if(TextUtils.isEmpty(email)){
                        Log.e(LOG_TAG, "click select acc unkn");
                        MainBaseActivity.this.finish();
                        return;
                    }

                    if (googleHelper == null) {
                        Log.d(LOG_TAG, "click googleHelper == null");
                        if (GoogleHelper.getInstance() == null){
                            Log.d(LOG_TAG, "click getInstance == null");
                            new GoogleHelper(MainBaseActivity.this);
                            googleHelper = GoogleHelper.getInstance();
                            if (googleHelper == null){
                                Log.e(LOG_TAG, "click select googleHelper = null");
                                MainBaseActivity.this.finish();
                                return;
                            }
                        }
                        else{
                            googleHelper = GoogleHelper.getInstance();
                        }
                    }

                    googleHelper.initialGoogleHelper(email);

                    selectedEmail = email;

                    startSocketRequest("anu", "universal_key");
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    Log.d(LOG_TAG, "click cancel");
                    MainBaseActivity.this.finish();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Log.d(LOG_TAG, "click add");
                    GoogleHelper.startAddGoogleAccActivity(MainBaseActivity.this);
                    break;
            }
        }
    };

    /**
     * Static account email chosen in the dialog; read by the "anu" request and by its response
     * handler.
     */
    private static String selectedEmail = "";

}
