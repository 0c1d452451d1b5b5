/*
 * Keeps one process-wide helper that picks a Google account on the device, gets a Google ID token
 * for the app's server client id, checks it with Google's tokeninfo endpoint and passes it to
 * AmazonUtil so Cognito sync and S3 uploads can run. doSync and doTransfer call isValidToken: with
 * a valid token they start SyncAsyncTask or TransferAsyncTask directly, otherwise
 * AddTokenAsyncTask runs first and starts the follow-up task from its onPostExecute. The static
 * monitor and inProcessing flag let only one token fetch run at a time, and other tasks block in
 * waitIfNeed until it finishes. It also downloads a remote settings JSON file, throttled by
 * timestamps in GlobalVariables, and writes its sections into preferences; banner downloads are
 * recorded in a SQLite table. The constructor must succeed first, since most public entry points
 * stop when instance is null.
 */
package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleHelper {

	private static final String TAG = "GoogleHelper";

	/**
	 * Assigned only by the constructor after at least one Google account was found; null means
	 * creation failed and getError() holds the reason.
	 */
	private static GoogleHelper instance = null;
	/**
	 * Shared by all callers; set to the first device account at creation and replaced only by
	 * isValidEmailAccount with isSetCurrent true.
	 */
	private static String emailAccount = "";
	/**
	 * Becomes true the first time an account is confirmed with isSetCurrent true; nothing in this
	 * class sets it back to false.
	 */
	private static boolean isEmailInitial = false;

	/**
	 * Email the current token was issued for; isValidToken requires it to equal emailAccount,
	 * ignoring case.
	 */
	public String tokenMail = "";
	public String token = "";
	/**
	 * Expiry of the token in epoch milliseconds; 0 is used throughout to force the next
	 * isValidToken call to fail and a new token to be fetched.
	 */
	private long expirationToken = 0;

	/**
	 * Filled by getTokenInfo and copied into tokenMail and expirationToken only by
	 * AddTokenAsyncTask.onPostExecute after the whole fetch succeeded.
	 */
	private String tmpTokenMail = "";
	private long tmpExpirationToken = 0;
	/**
	 * Tells AddTokenAsyncTask which task to start once a token is in place.
	 */
	private enum nextRunTask { SYNCHRONIZE, TRANSFER, NOTHING_TO_DO };

	/**
	 * Lock for inProcessing; threads that wait on it are woken by notifyAll in
	 * AddTokenAsyncTask.onPostExecute.
	 */
	private final static Object monitor = new Object();
	/**
	 * True from the moment a token fetch starts until its onPostExecute runs, so waitIfNeed also
	 * blocks in the gap between the two.
	 */
	private static boolean inProcessing = false;

	private static String error = "";
	private Context context = null;
	public String tmpTypeUser = "";
	/**
	 * Id of the latest S3 transfer started by any method here; reset to 0 before each start so a
	 * failed start leaves 0.
	 */
	private int amazonTransferId = 0;
	public boolean isNewUser = false;
	/**
	 * Kept as a field because the download callbacks in loadSets read the path after the method
	 * has returned.
	 */
	private String pathDownloadLocalSetsFile = "";
	/**
	 * Set by prepareChCountRecgn and written to the dataset as total and used by SyncAsyncTask
	 * when the operation code starts with 2.
	 */
	private int tmpCountRecgn = 0;
	private int tmpUsedRecgn = 0;
	
	/**
	 * Read by SyncAsyncTask for the B and O operation letters; total values are sent as the sum of
	 * the current and all-time counts.
	 */
	public int tmpBuyCount = 0;
	public int tmpAllBuyCount = 0;
	public int tmpBuyCorpCount = 0;
	public int tmpAllBuyCorpCount = 0;
	
	/**
	 * Used both as an exception message and as log text when a method runs before the constructor
	 * succeeded.
	 */
	public static final String CLASS_DONT_INITIAL = "Google Helper don't initialed!";

	/**
	 * Callers receive a text message and a status; the tasks here only ever send ERROR.
	 */
	public interface GoogleHelperCallbackListener {
		void callback(String msg, statusOperation st);
	}
	
	public enum statusOperation {
		OK,
		ERROR,
		COMPLETE,
		OK_NO_SHOW,
		COMPLETE_NO_SHOW};

	public static boolean isEmailInitial() {
		return isEmailInitial;
	}

	public static GoogleHelper getInstance() {
		return instance;
	}

	public void setContext(Context ctx) {
		context = ctx;
	}

	public static String getError() {
		return error;
	}

	public static String getEmailAccount() {
		return emailAccount;
	}

	public String getTokenMail() {
		return tokenMail;
	}

	public int getAmazonTransferId() {
		return amazonTransferId;
	}

	/**
	 * Throws when the helper is not created, the email is empty, or no Google account on the
	 * device matches it. Otherwise isValidEmailAccount has already made the email current, and if
	 * it changed it has reset the token expiry and the last sync time.
	 */
	public void setEmailAccount(String emlAcc) throws Exception
	{
		if (instance==null)
			throw new Exception(CLASS_DONT_INITIAL);
		if (TextUtils.isEmpty(emlAcc))
			throw new Exception("Email is empty!");
		if (!isValidEmailAccount(emlAcc, true))
			throw new Exception("Email is invalid!");

		Log.d(TAG, "setEmailAccount: " + emlAcc);
	}

	/**
	 * Only the first successful construction registers itself; later instances just replace the
	 * context of the new object. The first device account becomes the default email. If no account
	 * exists, or loadSets throws, instance is set back to null and the message is kept in error.
	 */
	public GoogleHelper(Context ctx) {
		if (instance == null) {
			try {
				Log.d(TAG, "try create");
				String[] arr = getAllAccounts(ctx);
				if (arr != null)
					emailAccount = arr[0];
				else
					throw new Exception(ctx.getString(R.string.google_helper_error));
				context = ctx;
				instance = this;
				Log.d(TAG, "created");
				loadSets();
			} catch (Exception e) {
				context = ctx;
				instance = null;
				error = e.getMessage();
				Log.e(TAG, "create E: " + e.getMessage());
			}
		} else
			context = ctx;
	}

	public void setTokenData(String tok) {
		token = tok;
	}

	/**
	 * Compares ignoring case, so "A@x" and "a@x" count as the same account and change nothing. A
	 * real change zeroes the expiry. A silent fetch starts only when a previous mail existed and
	 * billing type is 0, so the very first call, where tokenMail is empty, never triggers a
	 * network request.
	 */
	public void setTokenMail(String mail) {
		boolean isFirstInit = TextUtils.isEmpty(tokenMail);
		if (!tokenMail.equalsIgnoreCase(mail)) {
			tokenMail = mail;
			expirationToken = 0;
			// Сменили учетку и платники, попробуем проитить токен.
			if (!isFirstInit && "0".equalsIgnoreCase(CrmData.getBillingType())) 
				getTokenInSilentMode();
		}
	}
	
	public void setToken(String tok) {
		token = tok;
	}

	public void setExpirationToken(long expTok) {
		expirationToken = expTok;
	}
	
	//*********************************************************************************
	public  boolean isValidEmailAccount(String emlAcc, boolean isSetCurrent){
		if (instance == null) return false;
		Boolean ret = false;
		String[] arr = GoogleHelper.getAllAccounts(context);
		if (arr!=null)
			for (String stAcc:  arr) {
				if (emlAcc.equalsIgnoreCase(stAcc)){
					ret = true;
					if (isSetCurrent) {
						isEmailInitial = true;
						if (!GoogleHelper.emailAccount.equalsIgnoreCase(emlAcc)){
							GoogleHelper.emailAccount = emlAcc;
							expirationToken = 0;
							GlobalVariables.lastTimeSyncSucc = 0;
						}
					}
					break;
				}
			}
		return ret;
	}

	//*********************************************************************************
	public boolean isValidToken() {
		boolean result = true;
		String error = "";
		try {
			if (instance == null)
				throw new Exception("instance == null");
			if (!tokenMail.equalsIgnoreCase(emailAccount))
				throw new Exception(String.format("tokenMail(%s) <> emailAccount(%s)", tokenMail, emailAccount));
			if (expirationToken == 0 || expirationToken < Calendar.getInstance().getTimeInMillis())
				throw new Exception(String.format("(%s) expirationToken %d < %d currentTime", 
						tokenMail, expirationToken,	Calendar.getInstance().getTimeInMillis()));
		} catch (Exception e) {
			result = false;
			error = String.format("(%s)", e.getMessage() );
			if (CrmData.isCognitoIgnore())
				if (CrmData.isCognitoIgnore())
					setTokenMail(emailAccount);
		}
		Log.d(TAG, String.format("isValidToken: %s  %s", result, error));
		return result;

	}

	//*********************************************************************************
	public static String[] getAllAccounts(Context context) {
		try {
			// get account names
			Account[] accounts = null;
	
			AccountManager accmg = AccountManager.get(context);
	
			accounts = accmg.getAccountsByType("com.google");
	
			if (accounts.length == 0)
				return null;
			String result[] = new String[accounts.length]; 
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < accounts.length; i++) {
				sb.append(accounts[i].name + "\n");
				result[i] = accounts[i].name;
			}
			Log.d(TAG, "getAllAccounts " + sb.toString());
			return result;
		} catch (SecurityException e) {
			Log.e(TAG, String.format("getAllAccounts E: %s ", e.getMessage()));
			return null;
		}
	}	
	
	//*********************************************************************************
	public void getTokenInSilentMode() {
		Log.d(TAG, "getTokenInSilentMode");
		if (instance == null) {
			Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
			Log.e(TAG, "getTokenInSilentMode " + CLASS_DONT_INITIAL);
			return;
		}
		if (!isValidToken())
			new AddTokenAsyncTask(context, nextRunTask.NOTHING_TO_DO, "", null, null).execute();
	}

	//*********************************************************************************
	class AsyncTaskCB extends AsyncTask<Void, Void, Void> {
		Context context;
		boolean isAllOk = false;
		protected GoogleHelperCallbackListener ghCallbackLisener;
		/**
		 * Strips everything up to the outer class and its dollar sign from the class name for
		 * logs, so "class com.a.GoogleHelper$SyncAsyncTask" becomes "SyncAsyncTask".
		 */
		final String patern = ".*\\.\\w+\\$";
		
		/**
		 * A null listener only logs the message; any exception thrown by the listener is caught so
		 * that the rest of onPostExecute still runs.
		 */
		protected void tryCallbackMsg(String msg, statusOperation st) {
			Log.d(TAG, String.format("%s tryCallbackMsg", this.getClass().toString().replaceAll(patern, "")
					));
			if (ghCallbackLisener == null) 
				Log.e(TAG, String.format("%s %s dont initial!\nmsg - %s",
						this.getClass().toString().replaceAll(patern, ""),
						"CallbackListener", msg));
			else
			try {
				ghCallbackLisener.callback(msg, st);
			} catch (Exception e) {
				try {
					Log.e(TAG, String.format("%s tryCallbackMsg error - %s",
							this.getClass().toString().replaceAll(patern, ""),
							e.getMessage()));
				} catch (Exception e2) {}
			}
		}
		
		/**
		 * Blocks the background thread while another token fetch is flagged. The loop checks the
		 * flag again after each wake-up, and an interrupt is only logged, so the thread keeps
		 * waiting until the flag is cleared.
		 */
		protected void waitIfNeed(){
			synchronized (monitor) {
				while (inProcessing) {
					Log.d(TAG, String.format("%s waitIfNeed beg- %d",
							this.getClass().toString().replaceAll(patern, ""),
							Calendar.getInstance().getTimeInMillis()));
					try {
						monitor.wait();
						if (!inProcessing)
							Log.d(TAG, String.format("%s waitIfNeed end- %d",
									this.getClass().toString().replaceAll(patern, ""),
									Calendar.getInstance().getTimeInMillis()));
					} catch (InterruptedException e) {
						Log.e(TAG, String.format("%s waitIfNeed error - %s",
								this.getClass().toString().replaceAll(patern, ""),
								e.getMessage()));
					}
				}
			}
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
	}
	
	//*********************************************************************************
	private synchronized void processingChStatus(boolean inProc) {
		Log.d(TAG, String.format("processingChStatus  %d ", Calendar.getInstance().getTimeInMillis())+ inProc);
		inProcessing = inProc;
	}

	//*********************************************************************************
	class AddTokenAsyncTask extends AsyncTaskCB {
		Object extra;
		nextRunTask nextTask;
		String param = "";
		String mToken;		  
		final int COGNITO_SYNC_SUCC = 1;
		final int COGNITO_SYNC_ERR_OCCUR = 2;
		/**
		 * Set to false when no new token was fetched, so onPostExecute does not overwrite the
		 * stored token with the empty mToken.
		 */
		boolean needSaveTokenToShPref = true;
		
		public AddTokenAsyncTask(Context ctx, nextRunTask _nextTask, String _param, Object _extra, GoogleHelperCallbackListener callbackLis) {
			super();
			context = ctx;
			extra = _extra;
			nextTask = _nextTask;
			param = _param;
			mToken = "";
			ghCallbackLisener = callbackLis;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Activity act = null;
			Log.d(TAG, "AddTokenAsyncTask doInBackgr " + emailAccount);
			// Waits here so that two fetches started close together do not both contact Google.
			waitIfNeed();
			Log.d(TAG, "AddTokenAsyncTask doInBackgr " + String.format("end waiting %d", 
					   Calendar.getInstance().getTimeInMillis()));
			
			// Проверим еще раз на всякий, иногад лишний раз подключение к гугл
			if (isValidToken()) {
				isAllOk = true;
				needSaveTokenToShPref = false;
				return null;
			}
			
			// For billing type 1 no Google token is needed, and the task counts as successful so
			// the follow-up task still starts.
			if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
				isAllOk = true;
				needSaveTokenToShPref = false;
				return null;
			} 
			
			// здесь обработка включена в любом случае. 
			synchronized (monitor) {
				processingChStatus(true);
				act = null;
				// для запроса токена используем текущую активити, если она есть
				Context authContext = context;
				try {
					try
					{
						Log.d(TAG, "AddTokenAsyncTask doInBackgr audience:server:client_id:" + 
								Utils.hidePartStr(context.getResources().getString(R.string.server_client_id),
										"(^\\d+)(\\D.*)(\\w{3}.apps.googleusercontent.com)", 2, "-XX-XX-XX-"), 1);
						// The audience prefix makes GoogleAuthUtil return an ID token addressed to
						// the server client id rather than an OAuth access token.
						String audience = "audience:server:client_id:" + 
								context.getResources().getString(R.string.server_client_id);
						Thread.sleep(300, 1);
						// The current activity is preferred as the auth context so that a consent
						// screen can be launched from it; otherwise the task's context is used.
						act = Utils.getActivity();
						if (act != null) {
							String actNm = act.getClass().getSimpleName();
							Log.d(TAG, "AddTokenAsyncTask doInBackgr curr Act " + actNm);
							authContext = act;
						} else
							Log.e(TAG, "AddTokenAsyncTask doInBackgr curr Act = null");

						// Blocking network call, allowed here because doInBackground runs off the
						// main thread.
						mToken = GoogleAuthUtil.getToken(authContext, emailAccount, audience);
						Log.d(TAG, "AddTokenAsyncTask doInBackgr token: " + mToken.substring(0, 5)	+ "...");
						// Clears the token from Google's local cache so the next getToken call
						// does not return this same value.
						GoogleAuthUtil.clearToken(authContext, mToken);
						// getTokenInfo fills tmpTokenMail and tmpExpirationToken; only a token
						// Google accepts is passed to Amazon.
						if (getTokenInfo(mToken)) {
							try {
								isAllOk = AmazonUtil.addToken(context, mToken, tmpExpirationToken);
								// 1 is COGNITO_SYNC_SUCC, which records a recovery only if an
								// error was recorded earlier.
								procCognitoError(1); // возможно была ошибка - отправим одно событие и пометим нормализацию
								Log.d(TAG, "AddTokenAsyncTask doInBackgr  result = " + isAllOk);
							} catch (Exception e) {
								// A failure here leaves isAllOk false, so onPostExecute takes the
								// error path.
								expirationToken = 0;
								String errStr = e.getMessage();
								Log.e(TAG, "AddTokenAsyncTask doInBackgr addToken error (Amazon) " + errStr);
								// For a unique-constraint failure the local Cognito database is
								// cleared and the credentials provider refreshed, so a later
								// attempt can start clean.
								if (!TextUtils.isEmpty(errStr) && errStr.toLowerCase().contains("unique constraint")) {
									procCognitoError(COGNITO_SYNC_ERR_OCCUR);
									
									Utils.clearCognitoDB(context);
									boolean isRefr = AmazonUtil.refreshCognitoCachingCredentialsProvider(context);
									Log.d(TAG, "AddTokenAsyncTask doInBackgr  try refresh Amazon provider = " + isRefr);
								}
							}
						}
						
					}
					catch(UserRecoverableAuthException userAuthEx)
					{
						Log.e(TAG,"AddTokenAsyncTask doInBackgr UserRecoverableAuthException " + userAuthEx.getMessage());
						try
						{
							((Activity)authContext).startActivityForResult(userAuthEx.getIntent(), 5555);
							return null;
						}
						catch(Exception ex)
						{
							Log.e(TAG,"AddTokenAsyncTask doInBackgr UserRecoverableAuthException Exception ^ 2 )) " + ex.getMessage());
						}
					}
				}
				catch(IOException ioEx)
				{
					Log.e(TAG, "AddTokenAsyncTask doInBackgr IOException " + ioEx.getMessage());
				}
				catch(GoogleAuthException authEx)
				{
					Log.e(TAG, "AddTokenAsyncTask doInBackgr GoogleAuthException  " + authEx.getMessage());
				}
				catch(Exception ex)
				{
					Log.e(TAG, "AddTokenAsyncTask doInBackgr Exception " + ex.getMessage());
				}
			}
			
            return null;
		}
		
		//*********************************************************************************
		private boolean procCognitoError(int err){
			try {
				String stErr = Crm.getPrefsByKey(context, "cogn_errrr");

				JSONObject jo;
				int send_err = 0;
				int send_err_early = 0;
				int send_normal = 0;
				int send_normal_early = 0;
				
				if (TextUtils.isEmpty(stErr)) {
					jo = new JSONObject();
				} else {
					jo = new JSONObject(stErr);
					
					send_err = jo.optInt("send_err", 0);
					send_err_early = jo.optInt("send_err_early", 0);
					send_normal = jo.optInt("send_normal", 0);
					send_normal_early = jo.optInt("send_normal_early", 0);
				}
				
				Log.e(TAG, "sendStatistic jo: " + jo.toString(),5 );
				
				String lab = "";
				
				switch (err) {
					case COGNITO_SYNC_ERR_OCCUR:
						lab = "Occur";
						if (send_err > 0)
							return true;
						if (send_err_early > 0)
							lab = "Occur Repeat";
						
						// обнулим ошибку восстановления если была
						if (send_normal > 0){
							jo.put("send_normal", 0);
							send_normal_early += 1;
							jo.put("send_normal_early", send_normal_early);
						}
						
						jo.put("send_err", 1);
						break;

					case COGNITO_SYNC_SUCC:
						if (TextUtils.isEmpty(stErr))
							return true;	// не надо было восст. еще ничего и не было
						if (send_normal > 0)
							return true;
						
						lab = "Normalised";
						if (send_normal_early > 0)
							lab = "Normalised Repeat";
						
						// обнулим ошибку если была
						if (send_err > 0) {
							jo.put("send_err", 0);
							send_err_early+=1;
							jo.put("send_err_early", send_err_early);
						}
						
						jo.put("send_normal", 1);
						break;
				}	
				sendStatistic(lab);
				Crm.savePrefsByKey(context, "cogn_errrr", jo.toString());
			} catch (Exception e) {
				Log.e(TAG, "sendStatistic E: " + e.getMessage(), 5 );
			}
			return false;
		}
		//*********************************************************************************
		private void sendStatistic(String lab){
			Tracker tr = null;
			if (context instanceof ZeroActivity)
				tr = ((ZeroActivity)context).mTracker;				
			else if (context instanceof BaseBusinessCardReaderApplication)
				tr = ((BaseBusinessCardReaderApplication)context).getDefaultTracker();
			
			if (tr!=null)
				Utils.sendStatistic(tr, "Cognito Sync Errror", lab, null, 1L);
			else
				Log.e(TAG, "sendStatistic E: mTracker == null", 5 );
		}	
	   
		
		//*********************************************************************************
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(TAG, "GetTokenAsyncTask onPostExecute");
			if (!isAllOk) {
				synchronized (monitor) {
					processingChStatus(false);
					monitor.notifyAll();
				}
				loadSets();
				expirationToken = 0;
				if (nextTask != nextRunTask.NOTHING_TO_DO)
					tryCallbackMsg("Google authorization error!", statusOperation.ERROR);
				return;
			}
			if (needSaveTokenToShPref) {
				token = mToken;
				tokenMail = tmpTokenMail;
				expirationToken = tmpExpirationToken;
				tokenDataToShPref();
			}

			synchronized (monitor) {
				processingChStatus(false);
				monitor.notifyAll();
			}
			 loadSets();
			switch (nextTask) {
			 case SYNCHRONIZE:
				 new SyncAsyncTask(context, param, (Dataset.SyncCallback)extra, ghCallbackLisener).execute();
				 break;
			 case TRANSFER:
				 new TransferAsyncTask(context, param, (TransferListener)extra, ghCallbackLisener).execute();
				 break;
			}
			
		}
	}

	//*********************************************************************************
	public void tokenDataToShPref(){
		Log.d(TAG, "tokenDataToShPref tokenMail: " + tokenMail);
	    SharedPreferences pref = context.getSharedPreferences("Prefs", 0);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString("temail", tokenMail);
	    if (isValidToken()) {
	    	editor.putString("ttoken", token);
	    	editor.putLong("texp", expirationToken);
	    }
	    editor.commit();
	}

	//*********************************************************************************
	public static void saveSelectedItemGoogleAccDlg(Context ctx, String name){
		Log.d(TAG, "saveSelectedItemGoogleAccDlg " + name);
	    SharedPreferences pref = ctx.getSharedPreferences("Prefs", 0);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString("google_acc_item", name);
	    editor.commit();
	}
	
	//*********************************************************************************
	public static String loadSelectedItemGoogleAccDlg(Context ctx){
		String name = Crm.getPrefsByKey(ctx, "google_acc_item");
		Log.d(TAG, "loadSelectedItemGoogleAccDlg " + name);
		return name;
	}
	
	//*********************************************************************************
	static public void dlgSelectGoogleAcc(final Context ctx, DialogInterface.OnClickListener onDialogClListener){
		Log.d(TAG, "dlgSelectGoogleAcc show " + GlobalVariables.bGoogleAccSelectShow);
		if (GlobalVariables.bGoogleAccSelectShow)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(false);
		String[] arr = getAllAccounts(ctx);
		boolean showRadioBut = false;
		builder.setTitle(R.string.app_name);
		if (arr==null) {
			String s = ctx.getString(R.string.dlg_msg_create_google_acc);
			builder.setMessage(s);
		} else {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			View view = inflater.inflate(R.layout.google_acc_select_view, null);
			TextView textView = (TextView) view.findViewById(R.id.textView1);
			final RadioGroup rg = (RadioGroup) view.findViewById(R.id.rg_acc); 
			// Устанавливаем новый слушатель нажатий переключателей
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				 @Override
				 public void onCheckedChanged(RadioGroup group, int id) {
					// Saves the text of each newly checked button, which is the account email.
					RadioButton rb_checked = (RadioButton) rg.findViewById(id);
					// запомним название аккаунта
					saveSelectedItemGoogleAccDlg(ctx, rb_checked.getText().toString());
				 }
			});
			RadioButton radioButton = (RadioButton) view.findViewById(R.id.rb0);
			ViewGroup.LayoutParams param = radioButton.getLayoutParams();
			radioButton.setText(arr[0]);
			radioButton.setChecked(true);
			// The first account is checked by default; when a current email is set and is not the
			// first account, the matching extra button is checked instead.
			if (arr.length > 1) {
				// отмечаем текущую учетку, если она не первая в списке
				if (GoogleHelper.isEmailInitial())
					showRadioBut = !arr[0].equalsIgnoreCase(GoogleHelper.getEmailAccount());
				for (int i=1; i < arr.length;i++){
					RadioButton rb = new RadioButton(ctx);
					// Extra buttons copy the layout parameters of the first button so that all
					// rows look the same.
					rb.setLayoutParams(param);
					rb.setGravity(Gravity.CENTER_VERTICAL);
					rb.setText(arr[i]);
					rg.addView(rb);
					if (showRadioBut){
						boolean isChecked = arr[i].equalsIgnoreCase(GoogleHelper.getEmailAccount());
						rb.setChecked(isChecked);
					}
				}
			}
			
			if (textView!=null)
				textView.setText(R.string.dlg_msg_select_or_create_google_acc);
			builder.setView(view);
			builder.setNeutralButton(ctx.getString(R.string.select), onDialogClListener); 
		}
		builder.setPositiveButton(ctx.getString(R.string.new_acc), onDialogClListener); 
		builder.setNegativeButton(ctx.getString(R.string.cancel), onDialogClListener);
		Log.d(TAG, "alert.show()");
		GlobalVariables.bGoogleAccSelectShow = true;
		builder.show();
	}	
	
	//*********************************************************************************
	static public void startAddGoogleAccActivity(Context ctx){
		Log.d(TAG, "startAddGoogleAccActivity ");
		Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
		ctx.startActivity(intent);
		Toast.makeText(ctx, R.string.add_google_account, Toast.LENGTH_LONG).show();	
	}

	//*********************************************************************************
	public void initialGoogleHelper(String email) {
		Log.d(TAG, "initialGoogleHelper " + email);
		// это должно сработать - берем имя учетки по умолчанию
		isValidEmailAccount(email, true);
		setTokenMail(email);
	}
	
	//*********************************************************************************
	public boolean getTokenInfo(String accesstoken) {
		Log.d(TAG, "getTokenInfo");
		tmpExpirationToken = 0;
		tmpTokenMail = "";
		String url_string = "";
		URL url = null;
		
		if (TextUtils.isEmpty(accesstoken)) {
			Log.e(TAG, "getTokenInfo empty token!!!");
			return false;
		}

		url_string = "https://www.googleapis.com/oauth2/v1/tokeninfo?id_token=" + accesstoken;

		try {
			url = new URL(Hosts.url(url_string));
		} catch (Exception e) {
			Log.e(TAG, "getTokenInfo; E: " + e.getMessage());
			return false;
		}

		boolean isRes = false;
		try {
			java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDefaultUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setRequestProperty("Content-Type", "text/xml");
			
			int responceCode = connection.getResponseCode();
			BufferedReader bufRd = null;

			// On non-200 responses the error stream carries Google's error JSON; if it cannot be
			// opened, the normal input stream is read instead.
			if (responceCode != HttpsURLConnection.HTTP_OK) {
				try {
					InputStream errorStream = connection.getErrorStream();
					bufRd = new BufferedReader(new InputStreamReader(errorStream));
				} catch (Exception ex) {
					Log.e(TAG, "getTokenInfo; try open ErrorStream - failed!");
				}
			}
			if (bufRd==null) 
				bufRd = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuilder result = new StringBuilder();
			String line = "";
			while ((line = bufRd.readLine()) != null) {result.append(line);}
			bufRd.close();
			connection.disconnect();
			
			// Logs up to 1000 characters of the response in debug mode and 30 otherwise.
			int iCntS = Utils.isDebugMode(context)?1000:30;
			Log.d(TAG, "getTokenInfo result " + Utils.subStr(result.toString(), iCntS, true));

			
			if (responceCode == HttpsURLConnection.HTTP_OK) {
				JSONObject jo;
				try {
					jo = new JSONObject(result.toString());
					String issued_at = jo.optString("issued_at");
					String expires_in = jo.optString("expires_in");
					tmpTokenMail = jo.optString("email");
					if (!TextUtils.isEmpty(issued_at)) {
						Calendar calendar = Calendar.getInstance();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss", Locale.US);
				        tmpExpirationToken = calendar.getTimeInMillis() + Long.parseLong(expires_in) * 1000;
				        Log.d(TAG, "getTokenInfo OK " + String.format("email: %s issued_at: %s  cur.time: %s  rest(sec.): %s", tmpTokenMail,
				        		sdf.format(tmpExpirationToken),	sdf.format(calendar.getTime()),	expires_in));
				        isRes = true;
					} else
						Log.e(TAG, "getTokenInfo; JSON error: unkn issued_at");
				} catch (Exception e) {
					Log.e(TAG, "getTokenInfo; JSON error: " + e.getMessage());
				}
			} else {
				try {
					JSONObject jo = new JSONObject(result.toString());
					String error = jo.optString("error");
					String error_description = jo.optString("error_description");
					Log.e(TAG, "getTokenInfo; error " + error + " " + error_description);
				} catch (Exception e) {
					Log.e(TAG, "getTokenInfo; JSON2 error: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getTokenInfo; Connect error " + e.getMessage());
			return false;
		}
		return isRes;
	}

	
	public interface DownloadFileListener{
		void callback(boolean isOK);
	}
	
	//*********************************************************************************
	public void loadSets() {
		Log.d(TAG, "loadSets SETS", 5);
		
		// выходим, если с последней загрузки прошло менее 30 минут
		if (System.currentTimeMillis() - GlobalVariables.timeLastDownloadSettingsMsec < 1000 * 60 * 30)
			return;
		
		if (System.currentTimeMillis() - GlobalVariables.timeStartDownloadSettingsMsec < 1000 * 60)
			return;
		
		pathDownloadLocalSetsFile = context.getFilesDir()+"/ip";
		String pathDownloadPartnSetFile = context.getFilesDir()+"/ab";
		String urlSets = String.format("%s%s", "https://sets.example/files/bcr/sets/", context.getString(R.string.setFileName));
		String urlPartnSets = String.format("%s%s", "https://sets.example/files/bcr/sets/", "common_set");
		
		String stPartnSet = Crm.getPrefsByKey(context, "part_set1");
		
		// The shared set is downloaded again only after 6 hours: a dt from 2 hours ago gives 7200
		// s, which is below 21600, so urlPartnSets is cleared. A missing dt defaults to now and
		// also skips. The default partner name throws into the catch, which keeps the URL, so that
		// set is always downloaded again.
		if (!TextUtils.isEmpty(stPartnSet)) {
			try {
				JSONObject jo = new JSONObject(stPartnSet);
				if (jo.optString("name").equalsIgnoreCase("Business Card Reader for XXXXX CRM"))
					throw new RuntimeException("default partner app");
				
				// проверим тайму если прошло более 6 часов, то загрузим
				long curtime = Calendar.getInstance().getTimeInMillis();
				long sec = (curtime-jo.optLong("dt", curtime))/1000;
				Log.d(TAG, "loadSets PARTN SETS = " + jo.optString("name"), 5 );
				if (sec < 6 * 60 * 60) {
					urlPartnSets = "";
					Log.d(TAG, "downloadFileIn Partn SETS < 6 hr!! ", 5 );
				}
				
			} catch (Exception e) {Log.e(TAG, "loadSets Partn read E: " + e.getMessage());}
			
		}
		
		
		if (Looper.myLooper() == Looper.getMainLooper()) {
			GlobalVariables.timeStartDownloadSettingsMsec = System.currentTimeMillis();
			downloadFileInThread(urlSets, pathDownloadLocalSetsFile, new DownloadFileListener() {
				@Override
				public void callback(boolean isOK) {
					Log.d(TAG, "loadSets downloadFileInThread SETS -  " + isOK, 5);
					if (isOK) {
						GlobalVariables.timeLastDownloadSettingsMsec = System.currentTimeMillis();
						saveJSetsFromAmazonFile(pathDownloadLocalSetsFile, 0);
					} else {
						GlobalVariables.timeStartDownloadSettingsMsec = 0;
						loadSetsFromAmazon("bcrsets", 
						context.getString(R.string.setFileName), pathDownloadLocalSetsFile);
					}
				}
			});
			if (!TextUtils.isEmpty(urlPartnSets)) {
				downloadFileInThread(urlPartnSets,  pathDownloadPartnSetFile, new DownloadFileListener() {
					@Override
					public void callback(boolean isOK) {
						Log.d(TAG, "loadSets downloadPartn SET -  " + isOK, 5);
						if (isOK) {
							saveJSetsFromAmazonFile(pathDownloadPartnSetFile, 1); 
						}
					}
				});
			}
		} else {
			GlobalVariables.timeStartDownloadSettingsMsec = System.currentTimeMillis();
			boolean isOk = Utils.downloadFile(urlSets, pathDownloadLocalSetsFile);
			Log.d(TAG, "loadSets downl SETS -  " + isOk, 5);
			 if (isOk) {
				 GlobalVariables.timeLastDownloadSettingsMsec = System.currentTimeMillis();
				 saveJSetsFromAmazonFile(pathDownloadLocalSetsFile, 0);
			 } else {
				 GlobalVariables.timeStartDownloadSettingsMsec = 0;
				 loadSetsFromAmazon("bcrsets", 
				 context.getString(R.string.setFileName), pathDownloadLocalSetsFile);
			 }
			 
			 if (!TextUtils.isEmpty(urlPartnSets)) {
				 isOk = Utils.downloadFile(urlPartnSets, pathDownloadPartnSetFile);
				 Log.d(TAG, "loadSets download Partn SET -  " + isOk, 5);
				 if (isOk) {
					 saveJSetsFromAmazonFile(pathDownloadPartnSetFile, 1); 
				 }
			 }
		}
		
	}

	//*********************************************************************************	
	public void loadReklamaFromAmazon(String buket, String fileName, String downLocalFileName, 
			final int ver, final String baner_id) {
		if (System.currentTimeMillis() - GlobalVariables.timeLastDownloadReklMsec < 1000 * 60 * 30)
			return;
		
		if (System.currentTimeMillis() - GlobalVariables.timeStartDownloadReklMsec < 1000 * 60 * 2)
			return;
		
		GlobalVariables.timeStartDownloadReklMsec = System.currentTimeMillis();
		
		Log.d(TAG, "loadReklFromAmazon " + fileName + " " + downLocalFileName, 5);
		try {
			amazonTransferId = 0;
			File file = new File(downLocalFileName);
			TransferObserver mObserver = AmazonUtil.getTransferUtility(context).download(buket, fileName, file);
			amazonTransferId = mObserver.getId();
			mObserver.setTransferListener(new TransferListener() {
				@Override
				public void onStateChanged(int id, TransferState state) {
					Log.d(TAG, String.format("onСтатусЗм down рекл: %s", state));
		        	switch (state){
		        		case COMPLETED:
		        			GlobalVariables.timeLastDownloadReklMsec = System.currentTimeMillis();
		        			Crm.savePrefsByKey(context, "reklama_downl_cnt", 0);
		        			Log.d(TAG, String.format("onСтатусЗм down рекл: %s verЖ %d idЖ %s", downLocalFileName, ver, baner_id), 5);
		        			if (ver > -1 && !TextUtils.isEmpty(baner_id)) {
		        				updateBanerTable(downLocalFileName, ver, baner_id);
		        			}
		        			break;
		        			
		        		case CANCELED:
		        		case FAILED:		 
		        		case WAITING_FOR_NETWORK:
		        			GlobalVariables.timeStartDownloadReklMsec = 0;
		        			int attempts = Crm.getIntPrefsByKey(context, "reklama_downl_cnt");
		        			if (attempts < 5) {
		        				attempts++;
		        				Crm.savePrefsByKey(context, "reklama_downl_cnt", attempts);
		        			} else
		        				Utils.sendLogError(context, "load_rekl_err");
		        	}
				}
				@Override
				public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
					Log.d(TAG, "onПрогрЗмін down рекл байт: " + bytesCurrent + " з: " + bytesTotal);
				}
				@Override
				public void onError(int id, Exception e) {
					Log.e(TAG, "Error during down рекл: " + id + " E: " + e.getMessage());
				}
			});

		} catch (Exception e) {
			Log.e(TAG, "loadReklamaFromAmazon down E: " + e.getMessage());
		}
	}	
	
	//*********************************************************************************	
	public void updateBanerTable(String filename, int verBaner, String baner_id) {
		SQLiteDatabase sqlDb = null;
		try
		{	
			sqlDb = DBManager.getInstance().openDatabase();
			// здесь при необходимости добавляем нашу таблицу
			DB.addBanerTable(sqlDb);
			baner_id = baner_id.toLowerCase();
			// экранируем кавычки для подстановки в SQL
			String sqlBanerId = baner_id.replace("'", "''");
			String sqlFilename = filename.replace("'", "''");
			// здесь проверим, может быть есть уже такая запись
			String sql = String.format("select _id from baner where ver = %d and baner_id = '%s' and filename = '%s'", 
					verBaner, sqlBanerId, sqlFilename);
			
			String[] arId = DBManager.getSingleRow(null,sql, 1);
			// если нет, то обновляем или добавляем. 
			if (arId==null) {
				// если баннер-версия есть - обновим, если нет - добавим
				sql = String.format("select _id from baner where baner_id = '%s' and filename = '%s'", sqlBanerId, sqlFilename);
				arId = DBManager.getSingleRow(null,sql, 1);
				boolean isUpdate = arId!=null;
				long id = -1;
				if (isUpdate) {
					id = Utils.strToInt(arId[0], -1);
					isUpdate = id > -1;
				}
				
				ContentValues cv = new ContentValues();
				cv.put("ver", verBaner);
				
				// After update, id holds the number of rows changed; after insert, it holds the
				// new row id or -1.
				if (isUpdate)
					id = sqlDb.update("baner", cv, "_id = " + id , null);
				else {
					cv.put("baner_id", baner_id);
					cv.put("filename", filename);
					id = sqlDb.insert("baner", null, cv);
				}
				Log.d(TAG, String.format("updateBanerTable; update - %s rec = %d", isUpdate, id), 5);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "updateBanerTable; E: " +  e.getMessage());
		}
		finally
		{
			DBManager.getInstance().closeDatabase();
		}
	}	
	
	//*********************************************************************************
	public void loadSetsFromAmazon(String buket, String fileName, String downLocalFileName) {
		if (System.currentTimeMillis() - GlobalVariables.timeLastDownloadSettingsMsec < 1000 * 60 * 30)
			return;
		
		if (System.currentTimeMillis() - GlobalVariables.timeStartDownloadSettingsMsec < 1000 * 60)
			return;
		
		if (!isValidToken())
			return;
			
		GlobalVariables.timeStartDownloadSettingsMsec = System.currentTimeMillis();
		
		if (Utils.isDebugMode(context))
			Log.d(TAG, "loadSetsFromAmazon " + fileName +  " " + downLocalFileName);
		try {
			amazonTransferId = 0;
			File file = new File(downLocalFileName);
			TransferObserver mObserver = AmazonUtil.getTransferUtility(context).download(buket, fileName, file);
			amazonTransferId = mObserver.getId();
			Log.d(TAG, "startAmazonTransfer download amazonTransferId = " + amazonTransferId);
			mObserver.setTransferListener(new TransferListener() {

				@Override
				public void onError(int id, Exception e) {
					Log.e(TAG, "Error during download: " + id + " " + e.getMessage(), 1);
				}

				@Override
				public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
					Log.d(TAG, "onProgressChanged download (bytesCurrent): " + bytesCurrent + " (bytesTotal): "  + bytesTotal, 1);
				}

				@Override
				public void onStateChanged(int id, TransferState state) {
					Log.d(TAG, String.format("onStateChanged download: %s", state ));
		        	switch (state){
		        		case COMPLETED:
		        			GlobalVariables.timeLastDownloadSettingsMsec = System.currentTimeMillis();
		        			saveJSetsFromAmazonFile(downLocalFileName, 0);
		        			break;
		        		case CANCELED:
		        		case FAILED:		        			
		        		case WAITING_FOR_NETWORK:
		        			GlobalVariables.timeStartDownloadSettingsMsec = 0;
		        			Log.d(TAG, "startAmazonTransfer download SET error - try load with raw", 5);
		        			
		        			if (!CrmData.isDebugMode()) {
			        			boolean isOk = Utils.saveTxtDataToFile(context,  downLocalFileName, 
			        					Utils.getDataFromRawResource(context, R.raw.sets));
			            		
		        				Log.d(TAG, "startAmazonTransfer download RAW SET - " + isOk, 5);
			        			if (isOk)
			        				saveJSetsFromAmazonFile(downLocalFileName, 0);
		        			}
		        			
		        			break;
		        	}
				}
			});

		} catch (Exception e) {
			Log.e(TAG, "startAmazonTransfer download error " + e.getMessage());
		} 
	}

	//*********************************************************************************
	public void downloadBaner(final String urlFile, final String locFname, final int vers, 
			final String baner_id) {
		Log.d(TAG, "downloadBaner try " + vers + "  " + baner_id, 5);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isOk = Utils.downloadFile(urlFile, locFname);
				if (isOk)
					if (vers>-1 && !TextUtils.isEmpty(baner_id))
						updateBanerTable(locFname, vers, baner_id);
			}
		}).start();
	}

	//*********************************************************************************
	public void downloadFileInThread(final String urlFile, final String locFname, final DownloadFileListener lis) {
		Log.d(TAG, "downloadFileInThread ", 5);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isOk = Utils.downloadFile(urlFile, locFname);
				if (lis!=null)
					lis.callback(isOk);
			}
		}).start();
	}

	//*********************************************************************************
	private void processingSetSections(String st, JSONObject jo) {
		boolean bVal;
		int iVal;
		String stVal;
		JSONObject _jo;
		JSONArray ar;
		try {
			switch (st) {
				case "offers":
					_jo = jo.optJSONObject("present");
					if (_jo!=null)
						processingSetSections("present", _jo);
					
					_jo = jo.optJSONObject("network");
					if (_jo!=null)
						processingSetSections("network", _jo);
					
					break;
				
				case "present":
					bVal = jo.optBoolean("active", false);
					iVal = jo.optInt("time", -1);
					int cnt = jo.optInt("cnt", 0);
					
					// An hour from 0 to 23 and a positive count are required; hour 9 with count 3
					// is stored as "t093", and anything else as "f000".
					boolean isVal = (bVal && iVal > -1 && iVal < 24 && cnt > 0);
					stVal = isVal?String.format("t%02d%d", iVal, cnt):"f000";
					Crm.savePrefsByKey(context, "pref_halyava", stVal);
					Utils.procesingPresent(context, true);
					break;

				case "network":
					bVal = jo.optBoolean("active", false);
					iVal = jo.optInt("ver", -1);
					cnt = jo.optInt("cnt", 0);
					isVal = bVal && iVal > 0 && cnt > 0;
					// Version 5 with count 2 gives "t:005:2"; inactive or incomplete values give
					// "f:000:0".
					stVal = isVal?String.format("t:%03d:%d", iVal, cnt):"f:000:0";
					Utils.procesingNetWorkOffer(context, stVal);
					break;
				
				case "logs":
					bVal = jo.optBoolean("deny_send_log", false);
					Crm.savePrefsByKey(context, "deny_send_log", bVal);
					
					bVal = jo.optBoolean("log_err_avb", true);
					Crm.savePrefsByKey(context, "log_err_avb", bVal);

					bVal = jo.optBoolean("log_err_avb_first", false);
					Crm.savePrefsByKey(context, "log_err_avb_first", bVal);

					bVal = jo.optBoolean("log_err_save_crm", true);
					Crm.savePrefsByKey(context, "log_err_save_crm", bVal);
					break;
					
				case "ocr_server":
					bVal = jo.optBoolean("recogn_access", true);
					Crm.savePrefsByKey(context, "avb_access", bVal);
					
					bVal = jo.optBoolean("abby_recogn_access", false);
					Crm.savePrefsByKey(context, "abby_access", bVal);

					// Numbers are stored as strings, with defaults of 10000 for the timeout and 11
					// for the delay when a key is absent.
					iVal = jo.optInt("timeout_connect", 10000);
					Crm.savePrefsByKey(context, "avb_conn_timeout", ""+iVal);
					
					iVal = jo.optInt("recogn_delay", 11);
					Crm.savePrefsByKey(context, "avb_recogn_delay", ""+iVal);
					
					ar = jo.optJSONArray("hosts");
					if (ar!=null) 
						processingSetArraySections("hosts", ar);
					break;
					
				case "other":
					stVal = jo.optString("subdir_img");
					Crm.savePrefsByKey(context, "subdir_img", stVal);
					break;
					
				case "banner":
					Utils.procesingReklama(context, jo);
					break;
			}
		
		} catch (Exception e) {
			Log.e(TAG, String.format("processingSetSections (%s) E: %s", st, e.getMessage()));
		}
		
	}
	
	//*********************************************************************************
	private void processingSetArraySections(String st, JSONArray jarr) {
		try {
			JSONObject jo;
			switch (st) {
				case "hosts":
					String ip;
					int lastFreeHost = -1;
					for (int i = 0; i < jarr.length(); i++) {
						jo = (JSONObject) jarr.get(i);
						if (jo!=null) {
							ip = jo.optString("ip");
							int ival = jo.optInt("port", -1);
							boolean isOk = !TextUtils.isEmpty(ip) && ival!=-1;
							if (isOk) {
								ip = ip+":"+ival;
								if (Utils.isUrlValid("http://"+ip)) {
									Crm.savePrefsByKey(context, "loc_ip"+(++lastFreeHost), ip);
									Log.d(TAG, "procSetArraySections load ip " + lastFreeHost + "  = " + ip);
								} else
									Log.e(TAG, "procSetArraySections valid ip error - " + ip);
									
							}
						}
					}
					// очистим оставшиеся адреса
					if (lastFreeHost < 4) {
						for (int i = lastFreeHost+1; i < 5; i++)
							Crm.savePrefsByKey(context, "loc_ip"+i, "");
					}
					break;
				// Stores the first entry whose name matches a fixed value as key and version, so
				// key "abc" with ver 2 becomes "abc:2"; the break ends the scan.
				case "enrichment":
					for (int i = 0; i < jarr.length(); i++) {
						jo = (JSONObject) jarr.get(i);
						if (jo!=null) {
							String nm = jo.optString("name");
							String keyType = jo.optString("key_v3");
							if (!TextUtils.isEmpty(nm) && !TextUtils.isEmpty(keyType))
								if (nm.equalsIgnoreCase("daaata.io")) {
									keyType = String.format("%s:%d", keyType, jo.optInt("ver", 0));
									Crm.savePrefsByKey(context, "fc_key_type", keyType);
									break;
								}
						}
					}
					break;
			}
		
		} catch (Exception e) {
			Log.e(TAG, String.format("procSetArraySections (%s) E: %s", st, e.getMessage()));
		}
	}


	//*********************************************************************************
	//transfer
	class TransferAsyncTask extends AsyncTaskCB {
		TransferListener transferListener;
		String fileName;
		String bucketSubDir;
		
		public TransferAsyncTask(Context ctx, String _fileName, TransferListener transferListener,
			GoogleHelperCallbackListener ghCallback) {
				super();
			context = ctx;
			this.fileName = fileName;
			this.transferListener = transferListener;
			ghCallbackLisener = ghCallback;
			// The argument must be "subdir path" separated by the first space; without a space
			// indexOf gives -1 and substring throws. For "u1/ /data/a.jpg" the upload key becomes
			// "u1/a.jpg".
			int ind = _fileName.indexOf(" ");
			bucketSubDir = _fileName.substring(0, ind);
			fileName = _fileName.substring(ind+1, _fileName.length());
		}
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "TransferAsyncTask onPreExecute");
			super.onPreExecute();
		}
		/**
		 * Waits for any running token fetch. A valid token is required only for billing type 0;
		 * other billing types continue without one.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "TransferAsyncTask doInBackground ");
			if (TextUtils.isEmpty(fileName)) {
				Log.e(TAG, "TransferAsyncTask doInBackground FileName is empty!");
				return null;
			}
			waitIfNeed();
		   	AmazonUtil.getS3Client(context);
			Log.d(TAG, "TransferAsyncTask doInBackground " + String.format("end waiting %d",  
								Calendar.getInstance().getTimeInMillis()));
		
			if (!isValidToken() && "0".equalsIgnoreCase(CrmData.getBillingType()))
				return null;
			
			isAllOk = true;
  			
			return null;
		}
		
		/**
		 * The upload starts here on the main thread, and the caller's listener receives its
		 * progress and state; a failure to start reports an error through the callback.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(TAG, "TransferAsyncTask  onPostExecute " + isAllOk);
			if (!isAllOk) {
				tryCallbackMsg("error transfer", statusOperation.ERROR);
				return;
			}
			try {
				amazonTransferId = 0;
				File file = new File(fileName);
				TransferObserver transferObserver;
				// здесь посколько заранее формируется имя файла для аманзона
				transferObserver = AmazonUtil.getTransferUtility(context).upload(
						GlobalVariables.bucketName,
						bucketSubDir + file.getName(), file);
				amazonTransferId = transferObserver.getId();
				Log.d(TAG, "startAmazonTransfer amazonTransferId: " + amazonTransferId);
				transferObserver.setTransferListener(transferListener);

			} catch (Exception e) {
				tryCallbackMsg("error transfer", statusOperation.ERROR);
				Log.e(TAG, "startAmazonTransfer error " + e.getMessage());
			} 
		}
	}
	
	//*********************************************************************************
	class SyncAsyncTask extends AsyncTaskCB {
		CognitoSyncManager client;
		Dataset.SyncCallback syncCallback;
		String typeOperation;
		
		public SyncAsyncTask(Context ctx, String typeOperation, Dataset.SyncCallback scallback, 
				GoogleHelperCallbackListener callbackLis) {
			super();
			context = ctx;
			this.typeOperation = typeOperation;
			syncCallback = scallback;
			ghCallbackLisener = callbackLis;
			// Zeroes the last successful sync time as soon as a sync is created.
			GlobalVariables.lastTimeSyncSucc = 0;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "SyncAsyncTask doInBackground ");
			waitIfNeed();
			try {
			    client = AmazonUtil.getSyncManag(context);
				isAllOk = true;
			} catch (Exception e) {
				Log.e(TAG, "SyncAsyncTask doInBackground getSyncManag " + e.getMessage());
			}
			return null;
		}
		/**
		 * The push id is written only when it is non-empty and differs from the stored one. An
		 * operation string starting with "2" also writes the recognition counts, then one group of
		 * fields for each later letter: "2RB" writes date_rcgn and the buy fields, with total_buy
		 * 3 plus 10 stored as "13". An empty string makes substring throw, which reports an error
		 * and skips the synchronize call.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(TAG, "SyncAsyncTask  onPostExecute =" + isAllOk);
			if (!isAllOk) {
				tryCallbackMsg("Sync error", statusOperation.ERROR);
				return;
			}
			Dataset dataset = client.openOrCreateDataset(Crm.getTypeCrmFromSet(context));
			
			Log.d(TAG, String.format("SyncAsyncTask  onPostExecute (dataset=%s)  typeOperation=%s",
					Crm.getTypeCrmFromSet(context), typeOperation));
			try {
				// сохраним шоб не потерялся!
				String prevPushKey = dataset.get("push_id");
				String pushKey = Utils.getPushNotifId(context);
				if (!TextUtils.isEmpty(pushKey) && !pushKey.equalsIgnoreCase(prevPushKey))
					dataset.put("push_id", pushKey);
			} catch (Exception e) {
				Log.e(TAG, "SyncAsyncTask  push_key sync E " + e.getMessage());
			}
			
			try {
				// посчитаем все что можно послать. 
				if (typeOperation.substring(0,1).equalsIgnoreCase("2")) {
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd HHmmss", Locale.US);
						dataset.put("total", tmpCountRecgn+"");
						dataset.put("used", tmpUsedRecgn+"");
					for (char c: typeOperation.substring(1, typeOperation.length()).toCharArray()) {
						switch (c) {
							case 'R':
								dataset.put("date_rcgn", sdf.format(calendar.getTime()));
								break;
	
							case 'F':
								dataset.put("email", GoogleHelper.getEmailAccount());
								dataset.put("type", GoogleHelper.this.tmpTypeUser);
								break;
							
							case 'B':
								dataset.put("date_buy", sdf.format(calendar.getTime()));
								dataset.put("last_buy", tmpBuyCount + ""); // даже если 0
								dataset.put("total_buy", (tmpBuyCount + tmpAllBuyCount) + "");
								break;
								
							case 'O':
								dataset.put("date_buy_corp", sdf.format(calendar.getTime()));
								dataset.put("last_buy_corp", tmpBuyCorpCount + ""); // даже если 0
								dataset.put("total_buy_corp", (tmpBuyCorpCount + tmpAllBuyCorpCount) + "");
								break;
								
						}
					}
				}
				dataset.synchronize(syncCallback);
			} catch (Exception e) {
				Log.e(TAG, "SyncAsyncTask  onPostExecute error " + e.getMessage());
				tryCallbackMsg("Error setting data", statusOperation.ERROR);
			}
		}
	}

	//*********************************************************************************
	public void prepareChCountRecgn(int total, int used) {
		Log.d(TAG, String.format("tryChCountRecgn total = %d   used = %d", total, used));
		tmpCountRecgn = total;
		tmpUsedRecgn = used;
	}

	//*********************************************************************************
	public void doTransfer(String fileNameSpec, TransferListener transferListener, 
	      GoogleHelperCallbackListener ghLis){
		  Log.hd(TAG, "doTransfer " + fileNameSpec);
		  if (instance == null) {
			  Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
			  Log.e(TAG, "doTransfer " + CLASS_DONT_INITIAL);
			  return;
		  }
		  if (!isValidToken())
		  	new AddTokenAsyncTask(context, nextRunTask.TRANSFER, fileNameSpec, 
		  			transferListener, ghLis).execute();
		  else
			  new TransferAsyncTask(context, fileNameSpec, transferListener, ghLis).execute();
		  }
	
	//*********************************************************************************
	public void doSync(String typeOperation, Dataset.SyncCallback syncCallback, 
	      GoogleHelperCallbackListener ghLis) {
		  Log.d(TAG, "doSync op: " + typeOperation);
		  if (instance == null) {
			  Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
			  Log.e(TAG, "doSync Err " + CLASS_DONT_INITIAL);
			  return;
		  }
			if (!isValidToken())
			  	new AddTokenAsyncTask(context, nextRunTask.SYNCHRONIZE,  typeOperation, 
			  			syncCallback, ghLis).execute();
			  else
				  new SyncAsyncTask(context, typeOperation, syncCallback, ghLis).execute();
		  }
	
	//*********************************************************************************
	public boolean setDataToCognitoDB(String key, String value) {
		Dataset dataset = null;
		try {
		   	CognitoSyncManager cognitoSyncManager = AmazonUtil.getSyncManag(context);
			dataset = cognitoSyncManager.openOrCreateDataset(Crm.getTypeCrmFromSet(context));
			dataset.put(key, value);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "setDataToCognitoDB E:" + e.getMessage());
			return false;
		}
	}

	//*********************************************************************************
	public String getDataFromCognitoDB(String key) {
		Dataset dataset = null;
		String result = "";
		try {
			CognitoSyncManager cognitoSyncManager = AmazonUtil.getSyncManag(context);
			dataset = cognitoSyncManager.openOrCreateDataset(Crm.getTypeCrmFromSet(context));
			result = dataset.get(key);
		} catch (Exception e) {
			Log.e(TAG, "getDataFromCognitoDB E:" + e.getMessage());
			return null;
		}
		return result;
	}

	//*********************************************************************************
	public void saveJSetsFromAmazonFile(String filePath, int typeSet) { 
		Log.d(TAG, "saveJSetsFromAmazonFile " + typeSet);
		File file = null;
		char[] data = null;
		JSONObject jo;
		try {
			// путь к файлу
			file = new File(filePath);
			// сделаем поток ввода
			FileReader fr = new FileReader(file);
			try {
				// создаем массив символов длиной равной длиннне файла
				data = new char[(int) file.length()];
				// читаем
				fr.read(data);
			} finally {
				fr.close();
			}
			// разбираем содержимое файла как JSON
			jo = new JSONObject(String.valueOf(data));
		} catch (Exception e) {
			try {Log.e(TAG, String.format("saveJSetsFromAmazonFile (%s) E: %s", String.valueOf(data), e.getMessage()));} catch (Exception e2) {}
			return;
		} 

		switch (typeSet) {
			case 0:
				procSetsJson(jo);
				break;
			case 1:
				procCommonSetsJson(jo);
				break;

			default:
				Log.e(TAG, "saveJSetsFromAmazonFile Unkn type " + typeSet);
				break;
		}

		try {
			file.delete();
		} catch (Exception e2) {
		}
		
	}	
	
	//*********************************************************************************
	private void procCommonSetsJson(JSONObject jo) {
		if (jo==null) return;
		
		if (Utils.isDebugMode(context)) 
			Log.d(TAG, String.format("procCommonSetsJson jo (%s) ", jo.toString()), 5);
		
		String[] arSets = {"ocr", "enrichment", "spec_offer", "paypro_condition"};
		JSONObject josAll, josNm;
		
		for (int i = 0; i < arSets.length; i++) {
			try {
				// наверное надо массивы поддержать или получить из JSON нужную часть
				josNm = jo.getJSONObject(arSets[i]);
				if (Utils.isDebugMode(context)) 
					Log.d(TAG, String.format("procCommonSetsJson for i (%s) ", josNm.toString()), 5);
				
				switch (arSets[i]) {
					case "ocr":
						if (josNm==null) continue;
						josNm.put("dt", Calendar.getInstance().getTimeInMillis());
						Crm.savePrefsByKey(context, "part_set1", josNm.toString());
						Log.d(TAG, String.format("procCommonSetsJson  <%s>) ", josNm.opt("name")), 5);
						break;

					case "enrichment":
						josAll = josNm.optJSONObject("tc");
						if (josAll == null) continue;
						Crm.savePrefsByKey(context, "tcls_set1", josAll.toString());
						break;

					case "spec_offer":
						if (josNm == null) continue;
						Crm.savePrefsByKey(context, "spec_offer_set", josNm.toString());
						break;
						
					case "paypro_condition":
						if (josNm == null) continue;
						int proc = josNm.optInt("percent", 0);
						Crm.savePrefsByKey(context, "pypproprc", proc);
						break;
						
					default:
						throw new RuntimeException("Unknown set!");
				}
			} catch (Exception e) {
				Log.e(TAG, String.format("procCommonSetsJson set %s!!! E: %s", arSets[i],e.getMessage()));
			}
		}
		try {
			jo.put("dt", Calendar.getInstance().getTimeInMillis());
			Crm.savePrefsByKey(context, "part_set1", jo.toString());
		} catch (Exception e) {
			Log.e(TAG, "procCommonSetsJson" + " !!! E: " + e.getMessage());
		}
	}

	//*********************************************************************************
	private void procSetsJson(JSONObject jo) {
		if (jo==null) return;
		Log.d(TAG, "procSetsJson");
			
		final int minValidVer = jo.optInt("minValidVers", 0);
		Crm.savePrefsByKey(context, "minvaldvrs1", minValidVer);
		
		JSONObject josNm;
		int verSet = jo.optInt("ver", 0);
		int oldVerSet = Crm.getIntPrefsByKey(context, "sets_ver");
		if (oldVerSet > verSet) {
			Log.e(TAG, String.format("procSetsJson cur ver (%d) < pred (%d) ", verSet, oldVerSet), 5);
			return;
		}
		
		String[] arSets = {"ocr_server", "logs", "offers", "banner", "other"};
		String[] arSetsAr = {"enrichment"};
		
		try {
			for (int i = 0; i < arSets.length; i++) {
				josNm = jo.optJSONObject(arSets[i]);
				if (josNm==null) continue;
				processingSetSections(arSets[i], josNm);
			}
			
			for (int i = 0; i < arSetsAr.length; i++) {
				JSONArray josArr = jo.optJSONArray(arSetsAr[i]);
				if (josArr==null) continue;
				processingSetArraySections(arSetsAr[i], josArr);
			}
			
			Crm.savePrefsByKey(context, "sets_ver", verSet);
		} catch (Exception e) {
			Log.e(TAG, "procSetsJson" + " !!! E: " + e.getMessage());
		}
	}
}
