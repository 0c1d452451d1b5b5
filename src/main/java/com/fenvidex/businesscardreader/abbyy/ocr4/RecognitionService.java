/*
 * Runs business card recognition on a remote OCR service as a background service: a caller starts
 * it with an image Uri and a PendingIntent, and the result or failure goes back through that
 * PendingIntent via ServiceHelper.sendResult. Each request builds a Client, possibly overriding
 * its credentials from stored JSON, activates an installation once per app install, uploads the
 * image and polls the task status once a second. Progress is broadcast locally as
 * ACTION_RECOGNITION_PROGRESS, and a local ACTION_STOP_RECOGNITION broadcast sets a shared flag
 * that ends the polling loop with a cancel result.
 */
package com.fenvidex.businesscardreader.abbyy.ocr4;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.GlobalVariables;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.PreferenceUtils;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;
import com.fenvidex.businesscardreader.abbyy.ocrsdk.BusCardSettings;
import com.fenvidex.businesscardreader.abbyy.ocrsdk.Client;
import com.fenvidex.businesscardreader.abbyy.ocrsdk.Task;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * As an IntentService, requests are queued and handled one at a time on a single worker thread, so
 * the per-request fields below are overwritten by each new intent.
 */
public class RecognitionService extends IntentService {
	private static final String LOG_TAG = "RecognitionService";

	public static final String ACTION_RECOGNITION_PROGRESS ="com.fenvidex.businesscardreader.abbyy.ocr4.action.RECOGNITION_PROGRESS";
	public static final String EXTRA_RECOGNITION_PROGRESS ="com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_PROGRESS";
	public static final String EXTRA_RECOGNITION_MESSAGE ="com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_MESSAGE";
	public static final String EXTRA_RECOGNITION_RESULT = "com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_RESULT";
	public static final String EXTRA_THROWABLE_CLASS = "com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_CLASS";
	public static final String EXTRA_THROWABLE_PROXY = "com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY";

	private static final String KEY_IMAGE_URI = "com.fenvidex.businesscardreader.abbyy.ocr4.IMAGE_URI";
	private static final String KEY_PENDING_RESULT ="com.fenvidex.businesscardreader.abbyy.ocr4.PENDING_RESULT";
	public static final String ACTION_STOP_RECOGNITION ="com.fenvidex.businesscardreader.abbyy.ocr4.action.STOP_RECOGNITION";

	private Uri _imageUri;
	private PendingIntent _pendingResult;
	/**
	 * Atomic because the stop receiver runs on the main thread while the polling loop reads the
	 * flag on the worker thread.
	 */
	private final AtomicBoolean _needToStop = new AtomicBoolean(false);
	private BroadcastReceiver _receiver;

	public RecognitionService() {
		super("RecognitionService");
		try {
			// With redelivery on, the system restarts the service and redelivers the last intent
			// if the process dies before onHandleIntent returns.
			setIntentRedelivery(true);
		} catch (Exception e) {
			Log.e(LOG_TAG, "RecognitionService E: " + e.getMessage());
		}
	}

	/**
	 * Both extras are required; initialize rejects an intent that lacks either, and the request
	 * then ends with a cancel result.
	 */
	public static void start(Context context, Uri imageUri, PendingIntent pendingResult) {
		try {
			Intent intent = new Intent(context, RecognitionService.class)
			.putExtra(KEY_IMAGE_URI, imageUri)
			.putExtra(KEY_PENDING_RESULT, pendingResult);
			context.startService(intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "start E: " + e.getMessage());
		}
	}

	public static void stop(Context context) {        
		try {
			Intent intent = new Intent(context, RecognitionService.class);
			context.stopService(intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "stop E: " +e.getMessage());
		}
	}

	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate();
		try {
			_receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d(LOG_TAG, "onReceive(" + intent + ")", 5);

					String action = intent.getAction();
					if ( ACTION_STOP_RECOGNITION.equals(action)) {
						stopRecognition();
					} else {
						Log.e(LOG_TAG, "Unknown intent");
					}
				}
			};
			// Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach
			// it; onDestroy unregisters it.
			LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, new IntentFilter(ACTION_STOP_RECOGNITION));
		} catch (Exception e) {
			Log.e(LOG_TAG, "onCreate E: " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		try {
			Log.d(LOG_TAG, "onDestroy");
			super.onDestroy();
			if (_receiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "onDestroy; E: " + e.getMessage());
		}
	}

	@Override
	public void onHandleIntent(Intent intent) {
		try {
			Log.d(LOG_TAG, "onHandleIntent(" + intent + ")");

			if (!initialize(intent)) {
				Log.e(LOG_TAG, "Failed to initialize");
				ServiceHelper.sendResult(this, _pendingResult, Activity.RESULT_CANCELED, null);
				return;
			}

			startRecognition();
		} catch (Exception e) {
			Log.e(LOG_TAG, "onHandleIntent E: " + e.getMessage());
		}
	}

	/**
	 * Sends progress and message as extras for in-app listeners; the values used run from 5 up to
	 * 100.
	 */
	public void onRecognitionProgress(int progress, String message) {
		try {
			Intent intent = new Intent(ACTION_RECOGNITION_PROGRESS)
			.putExtra(EXTRA_RECOGNITION_PROGRESS, progress)
			.putExtra(EXTRA_RECOGNITION_MESSAGE, message)
			.setPackage(getPackageName());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "onRecognitionProgress E: " + e.getMessage());
		}
	}

	private boolean initialize(Intent intent) {
		// Both values stay in fields so that the send helpers later in the run can reach the
		// caller's PendingIntent.
		_imageUri = intent.getParcelableExtra(KEY_IMAGE_URI);
		_pendingResult = intent.getParcelableExtra(KEY_PENDING_RESULT);

		return _imageUri != null && _pendingResult != null;
	}

	private void startRecognition() {
		try {
			// Cleared at the start of each run so that a stop from an earlier request does not
			// cancel this one.
			_needToStop.set(false);

			try {

				Client client = new Client();

				String partnerIDPWD = Crm.getPrefsByKey(BaseBusinessCardReaderApplication.getAppContext(), "part_set1");
				client.applicationId = "YOUR_APPLICATION_ID";
				client.password = "YOUR_APPLICATION_PASSWORD";

				// When the stored JSON is present, setClient tries to replace the defaults; if it
				// fails it returns false, which is ignored here, and the values set just above
				// stay.
				if(!TextUtils.isEmpty(partnerIDPWD)){
					setClient(client, partnerIDPWD);
				} 
				// Recorded before the installation ID is appended further down, so it holds the
				// bare application ID.
				GlobalVariables.lastAbbyApp = client.applicationId;

				Log.d(LOG_TAG, "startRecognition Partn ID: " + GlobalVariables.lastAbbyApp);
				
				SharedPreferences prefs = getSharedPreferences("main_prefs", 0);
				// If the application is just installed, activate new installation using the Android ID
				if (!prefs.contains("installationId")) {
					String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					onRecognitionProgress(5, getResources().getString(R.string.recognize_msg_first_run));
					String installationId = client.activateNewInstallation(androidId);
					onRecognitionProgress(10, getResources().getString(R.string.recognize_msg_initialized));
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("installationId", installationId);
					editor.commit();
				}

				// application ID depends on the installation ID    
				String installationId = prefs.getString("installationId", "");
				// Every request appends the saved installation ID to the application ID set above.
				client.applicationId = client.applicationId + installationId;           

				// Get language from application preferences    
				onRecognitionProgress(15, getResources().getString(R.string.recognize_msg_prepating));
				String languages = PreferenceUtils.getRecognitionLanguages(this, getString(R.string.key_recognition_languages_bcr));

				// Upload the image to the server and start asynchronous image processing    
				onRecognitionProgress(17, getResources().getString(R.string.recognize_msg_uploading));            

				BusCardSettings bcSettings = new BusCardSettings();                 
				bcSettings.setLanguage(languages);
				bcSettings.setOutputFormat(BusCardSettings.OutputFormat.xml);

				// Hands over only the Uri's path component, so the Uri must resolve to a readable
				// file path.
				Task task = client.processBusinessCard(_imageUri.getPath(), bcSettings);

				// Wait for task completion via polling every second    
				int progress = 25;
				// Polls once a second until the server reports the task is no longer active, or
				// until a stop is requested, in which case a cancel result is sent instead. The
				// bar climbs by 5 from 25 to 70, then by 1 up to 84, and then holds there. So the
				// reported value stays below the 85 used for the download step, however long the
				// task runs.
				while (task.isTaskActive() && !_needToStop.get()) {
					Thread.sleep(1000);
					onRecognitionProgress(progress, getResources().getString(R.string.recognize_msg_recognizing));
					if (progress < 70) {
						progress = progress + 5;
					} else if (progress >= 70 && progress < 84){
						progress = progress + 1;
					}
					// Fetches a fresh status by task ID each second; the loop condition then reads
					// the new task.
					task = client.getTaskStatus(task.Id);
				}
				// Checked after the loop, so a stop wins even when the task finished during the
				// same second.
				if (_needToStop.get()) {
					ServiceHelper.sendResult(this, _pendingResult, Activity.RESULT_CANCELED, null);
					return;
				}

				// On success, progress jumps to 85 and then 100 before the result is downloaded;
				// the result string goes back as RESULT_OK.
				if (task.Status == Task.TaskStatus.Completed) {
					onRecognitionProgress(85, getResources().getString(R.string.recognize_msg_downloading));
					Thread.sleep(100);
					onRecognitionProgress(100, getResources().getString(R.string.ready));
					String result = client.getResult(task);
					sendSuccessResult(result);
					return;
				} else if (task.Status == Task.TaskStatus.NotEnoughCredits) {
					// Both failure branches show their message at 100, wait three seconds, then
					// throw; the catch below turns the exception into a failure result.
					onRecognitionProgress(100, getResources().getString(R.string.recognize_msg_not_enough_credits));
					Thread.sleep(3000);
					throw new RuntimeException("Not enough credits to process task. Add more pages to your application's account.");
				} else {
					onRecognitionProgress(100, getResources().getString(R.string.recognize_msg_server_task_failed));
					Thread.sleep(3000);
					throw new RuntimeException("Task failed.");
				}
			} catch (Throwable e) {
				Log.e(LOG_TAG, "Failed to recognize image E: " + e.getMessage());
				sendFailResult(e);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "startRecognition E: " + e.getMessage());
		}
	}

	/**
	 * Expects JSON such as {"ocr":{"name":...,"id":...}}; the password is the id with its first
	 * three characters dropped, so an id "abcdefg" gives "defg". Ids shorter than 5 are rejected.
	 */
	private boolean setClient(Client client, String partnerIDPWD){
		boolean res = false;
		try {
			JSONObject jsonObject = new JSONObject(partnerIDPWD);
			JSONObject ocrJsobObject = jsonObject.getJSONObject("ocr");
			String partnerId = ocrJsobObject.getString("name");
			String idPwd = ocrJsobObject.getString("id");
			if(TextUtils.isEmpty(idPwd) || TextUtils.isEmpty(partnerId)){
				throw new RuntimeException("Empty param!");
			}
			if(idPwd.length() < 5){
				throw new RuntimeException("Id invalid!");
			}
			String pwd = idPwd.substring(3);

			client.applicationId = partnerId;
			client.password = pwd;
			
			res = true;
			
			return res;
		} catch (Exception e) {
			// Logs only a shortened form of the stored string from Utils.subStr rather than the
			// whole value.
			Log.e(LOG_TAG, "setClient E: " + e.getMessage() + " " + Utils.subStr(partnerIDPWD, 10, true));
			return res;
		}
	}
	
	/**
	 * Only raises the flag. The recognition loop above reads it while polling, and a stopped task
	 * ends with a cancel result.
	 */
	void stopRecognition() {
		_needToStop.set(true);
	}

	private void sendSuccessResult(String recognitionResult) {
		try {
			Intent intent = null;
			// A null result still reports RESULT_OK, just with no data intent.
			if (recognitionResult != null) {
				intent = new Intent().putExtra(EXTRA_RECOGNITION_RESULT, recognitionResult);
			}
			ServiceHelper.sendResult(this, _pendingResult, Activity.RESULT_OK, intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "sendSuccessResult E: " + e.getMessage());
		}
	}

	private void sendFailResult(Throwable t) {
		try {
			Intent intent = null;
			if (t != null) {

				// The original Throwable is not attached itself; a plain Exception copying its
				// message and stack trace is sent, and the real class name travels as a separate
				// string extra.
				Exception proxy = new Exception(t.getMessage());

				proxy.setStackTrace(t.getStackTrace());
				intent = new Intent()
				.putExtra(EXTRA_THROWABLE_CLASS, t.getClass().getName())
				.putExtra(EXTRA_THROWABLE_PROXY, proxy);
			}
			
			// Failures use RESULT_CANCELED, the same code as a user stop, so receivers tell them
			// apart by whether the throwable extras are present.
			ServiceHelper.sendResult(this, _pendingResult, Activity.RESULT_CANCELED, intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "sendFailResult E: " + e.getMessage());
		}
	}
}
