/*
 * Static logging facade for the app, plus tools to collect, package and send its logs. The d, i
 * and e calls (and the debug-only hd and he) are filtered by isLog and curLogLevel, may print to
 * logcat, and append a timestamped line to one .log file per day under the app's external files
 * folder. For support, zipFiles writes a device_info.txt report from logPhoneInfo into that folder
 * and archives the folder while isStopedRecording pauses file writes. The archive is then uploaded
 * through GoogleHelper with UploadAmazonListener reporting progress, or attached to an email
 * chooser. clearOldLogs prunes the folder, and all state is static and shared by every caller.
 */
package com.fenvidex.businesscardreader;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fenvidex.businesscardreader.billing.Billing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Log {

    /**
     * Prefix put in front of every logcat tag produced by this class, so a call with tag "Scan"
     * shows as this prefix followed by "Scan".
     */
    public static final String LOG_TAG = "B\u0421R->";

    static final String STORAGE_PATH = "/BCR/Logs/";
    /**
     * Evaluated once when the class loads, from the application context, so that context must
     * already exist before any Log method is first touched. The path ends with a slash, which lets
     * the rest of the class build file names by plain concatenation.
     */
    static final String FULL_STORAGE_PATH =
            BaseBusinessCardReaderApplication.getAppContext().getExternalFilesDir(null).getPath() + STORAGE_PATH;

    /**
     * Set by zipFiles for the duration of archiving so StorageOnSdCard skips writing while the log
     * files are being read into the archive; reset to false when zipFiles ends.
     */
    public static boolean isStopedRecording = false;
    /**
     * Master switch for file output only; when false, logcat output still happens as the level
     * checks allow.
     */
    public static boolean isStorageLogOnSdCard = true;
    public static boolean isLog = true;
    // Сообщения с уровнем выше curLogLevel не пишутся;
    // при isLog = false не пишутся никакие логи
    public static int curLogLevel = 10;

    /**
     * Created lazily by startUploadS3 on the first upload and then reused for every later upload.
     */
    private static UploadAmazonListener uploadAmazonListener = null;

    /**
     * Отладочные сообщения
     * @param tagStr - тег
     * @param msg - сообщение
     * @param logLevel - уровень логирования (пишется, если не больше curLogLevel)
     */
    public static void d(String tagStr, String msg, int logLevel){
        // Level check: with the default curLogLevel of 10, a call with level 10 is written and
        // level 11 is dropped. Logcat output is limited to debug mode, while the file line is
        // written in any mode.
        if(isLog == false || logLevel > curLogLevel) return;
        if(Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) android.util.Log.d(LOG_TAG + tagStr, "[" + getTime() + "] " + msg);
		StorageOnSdCard("d:" + tagStr, msg);
	}
    public static void d(String tagStr, String msg){
        // Overload with no level: only isLog can suppress it, so it bypasses curLogLevel entirely.
        if(isLog == false) return;
        if(Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) android.util.Log.d(LOG_TAG + tagStr, "[" + getTime() + "] " + msg);
        StorageOnSdCard("d:" + tagStr, msg);
    }

    /**
     * Сообщения об ошибках
     * @param tagStr - тег
     * @param msg - сообщение
     * @param logLevel - уровень логирования (пишется, если не больше curLogLevel)
     */
    public static void e(String tagStr, String msg, int logLevel){
        if(isLog == false || logLevel > curLogLevel) return;
        // Unlike d and i, errors reach logcat even outside debug mode.
        android.util.Log.e(LOG_TAG + tagStr, "[" + getTime() + "] " + msg);
        StorageOnSdCard("e:" + tagStr, msg);
    }
    public static void e(String tagStr, String msg){
        if(isLog == false) return;
        android.util.Log.e(LOG_TAG + tagStr, "[" + getTime() + "] " + msg);
        StorageOnSdCard("e:" + tagStr, msg);
    }

    /**
     * Отладочные сообщения
     * Содержат спец-метку с префиксом d_
     * @param tagStr - тег
     * @param msg - сообщение
     */
    public static void hd(String tagStr, String msg){
        // Outside debug mode nothing is logged at all; inside it the message goes through the
        // no-level d, so it is also stored in the day's file with a tag like "d:d_Tag".
        if(Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext()) == false) return;
        d("d_" + tagStr, msg);
    }

    /**
     * Сообщения об ошибках
     * Содержат спец-метку с префиксом d_
     * @param tagStr - тег
     * @param msg - сообщение
     */
    public static void he(String tagStr, String msg){
        // Same gate as hd, routed through the no-level e, so the file line carries the prefix
        // "e:d_".
        if(Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext()) == false) return;
        e("d_" + tagStr, msg);
    }

    /**
     * Информационные сообщения
     * @param tagStr - тег
     * @param msg - сообщение
     * @param logLevel - уровень логирования (пишется, если не больше curLogLevel)
     */
    public static void i(String tagStr, String msg, int logLevel){
        if(isLog == false || logLevel > curLogLevel) return;
        if(Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) android.util.Log.i(LOG_TAG + tagStr, "[" + getTime() + "] " + msg);
		StorageOnSdCard("i:" + tagStr, msg);
	}
    public static void i(String tagStr, String msg){
        if(isLog == false) return;
        if(Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) android.util.Log.i(LOG_TAG + tagStr, "[" + getTime() + "] " + msg);
        StorageOnSdCard("i:" + tagStr, msg);
    }

    /**
     * Used as the daily log file name, so all messages from one calendar day share one file and a
     * new file starts after midnight. A new formatter is built per call, which keeps the method
     * usable from any thread.
     */
    public static String getDate()
    {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        return formatter.format(now.getTime());
    }

    /**
     * Time of day with milliseconds, put in square brackets at the start of each logcat message
     * and file line.
     */
    public static String getTime()
    {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        return formatter.format(now.getTime());
    }

    /**
     * Запись логов во внешнюю память устройтсва
     * @param pref - префикс в файле перед логами
     * @param str - сообщение
     */
    public static void StorageOnSdCard(String pref, String str)
    {
        // Both flags are checked before any file work; isStopedRecording is true only while
        // zipFiles is building an archive.
        if(isStorageLogOnSdCard == false) return;
        if(isStopedRecording == true) return;

        BaseBusinessCardReaderApplication.getAppContext();
        try
        {
            String path = FULL_STORAGE_PATH;
            // Name pattern is the yyyy_MM_dd date plus ".log"; isLogFileExist and clearOldLogs
            // depend on this pattern and on the ".log" extension.
            String filename = path + getDate() + ".log";
            File storage = new File(path);
            File logFile = new File(filename);
            // The folder and file are created on demand, so the first message of the day creates
            // that day's file.
            if (!storage.exists())
                storage.mkdirs();
            if (!logFile.exists())
                logFile.createNewFile();
            // Opened in append mode and closed after each message, so every line is on disk as
            // soon as the call returns, at the cost of opening the file each time.
            FileWriter writer = new FileWriter(logFile, true);
            try {
                // Stored line format is "[time] pref->message", for example "[12:05:03.117]
                // e:Scan->timeout".
                writer.write("[" + getTime() + "] " + pref + "->" + str + "\n");
                writer.flush();
            } finally {
                writer.close();
            }
        }
        catch (IOException e){
            // When the file cannot be written, the message itself is sent to logcat together with
            // the error text.
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] " + pref + "->" + str);
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E2: " + e.getMessage());
        }
    }

    /**
     * Отправка выбранным способом архив с логами и device-info
     * @param context - контекст вызова
     */
    public static void sendLogsByEmail(Context context)
    {
        // The archive name is the ".zip" name from getS3FileName with ".doc" appended, so the file
        // ends in ".zip.doc".
        String s3LogFile = getS3FileName(context, "m") + ".doc";
        String fileToEmail = zipFiles(context, s3LogFile, true);
        // An empty name means zipFiles found no files or failed, and then nothing is uploaded or
        // mailed. The same local archive is used for both the upload and the attachment.
        if(TextUtils.isEmpty(fileToEmail) == false) {
            // зип-файл также заливается на Амазон
            startUploadS3(fileToEmail);
            // теперь отсылаем мыло
            sendMail(fileToEmail, context);
        }
    }

    /**
     * Отсылаем сообщение со списком пожеланий
     * @param context - контекст вызова
     * @param email - адрес получателя
     * @param subject - тема сообщения
     * @param message - сообщение
     */
    public static void sendSuggestionsByEmail(Context context, String email, String subject, String message){
        sendMail(context, email, subject, message);
    }

    /**
     * Составляется имя файла для отправки на s3
     * @param context - Контекст вызова
     * @param partIdS3 - Часть имени
     * @return String - Полное имя файла для загрузки на S3
     */
    public static String getS3FileName(Context context, String partIdS3){
        // The push notification id is passed through Utils.subStr with 8 and becomes the last part
        // of the name.
        String idPush = Utils.getPushNotifId(context);
        idPush = Utils.subStr(idPush, 8, false);

        String typeCrm = Crm.getTypeCrmFromSet(context);

        long millis = Calendar.getInstance().getTimeInMillis();
        // Result has the form millis_version_part_crm_id.zip, for example
        // "1700000000000_<version>_m_multicrm_<id>.zip". The millisecond timestamp first keeps
        // names distinct and in time order.
        return String.format("%d_%s_%s_%s_%s.zip", millis, GlobalVariables.version, partIdS3,
                typeCrm, idPush);
    }

    /**
     * Отсылает архив c логами на s3
     * @param context - контекст вызова
     * @param partId - индекс файле на s3
     */
    public static void sendLogsToAmazon(Context context, String partId) {
        Log.d("Log", "sendLogsToAmazon part: " + partId);

        Crm.getPrefsByKey(context, "part_idpool");
        Crm.getTypeCrmFromSet(context);
        // The name is built from partId, which becomes the third segment between the version and
        // the CRM type.
        String s3FileName = getS3FileName(context, partId);

        // The archive is created inside the log folder itself, so a later zipFiles call includes
        // it until clearOldLogs removes it as a non-.log file.
        String fileToAmazon = zipFiles(context, s3FileName, true);
        if(TextUtils.isEmpty(fileToAmazon)){
            Log.e("Log", "startAmazonTransfer empty zip-file");
            return;
        }

        // далее готовим зип-файл на заливку
        startUploadS3(fileToAmazon);
    }

    /**
     * Начинает заказчу зип-файла с логами на sS3
     * @param s3FileLogName - полный путь к логам
     */
    private static void startUploadS3(String s3FileLogName){
        String bucket;

        try {
            // The destination argument for doTransfer joins the logs sub-directory constant and
            // the local archive path with a single space.
            bucket = String.format("%s %s", Constants.BUCKET_SUB_DIR_LOGS, s3FileLogName);

            if (uploadAmazonListener == null) {
                uploadAmazonListener = new UploadAmazonListener();
            }
            // Returning without an exception only means the transfer was handed over; its outcome
            // arrives later through uploadAmazonListener.
            GoogleHelper.getInstance().doTransfer(bucket, uploadAmazonListener, null);
            Log.d("Log", "\u04413 \u0437\u0430\u0432\u0430\u043d\u0442 succ!");
        } catch (Exception e) {
            Log.e("Log", "\u04413 \u0437\u0430\u0432\u0430\u043d\u0442 E: " + e.getMessage());
        }
    }

    /**
     * Проверяет наличие файлов с логами в папке, создает zip-архив
     * @param context - контекст вызова
     * @param zipFileName - имя zip-файла
     * @return String имя zip-файла
     */
    private static String zipFiles(Context context, String zipFileName, boolean isShowToast){
        // Stays empty unless archiving succeeds, so callers test for an empty string to detect
        // every failure path.
        String zipFile = "";

        try
        {
            // Refreshes device_info.txt first so the archive always holds a current device report
            // next to the logs.
            StorageOnSdCardDeviceInfo(context);
    		String path = FULL_STORAGE_PATH;
    		String[] filesList = null;
    		File log = new File(path);
    		if (log.isDirectory())
    		{
    			// File names from list() are relative, so each one is prefixed with the folder
    			// path before being given to Archive.
    			filesList = log.list();
                // An empty folder returns at once. That return comes before isStopedRecording is
                // set, so file logging is never left paused by it.
                if(filesList.length < 1) return "";
    			for (int i = 0; i < filesList.length; i++)
                    filesList[i] = path + filesList[i];
    		}
    		// filesList stays null when the folder does not exist or is not a directory, and then
    		// the method returns an empty name.
    		if (filesList != null)
    		{
    			String archivePath = path + zipFileName;
    			File storage = new File(path);
    			File logFile = new File(archivePath);
    			if (!storage.exists())
    				storage.mkdirs();
    			// An older archive with the same name is removed so Archive writes a new file at
    			// that path.
    			if (logFile.exists())
    				logFile.delete();
    			Archive logsArchive = new Archive(filesList, archivePath);
                isStopedRecording = true;
                try {
        			try {
                        logsArchive.zip();
                        // The path is recorded only after zip() returns normally, so a partial
                        // archive is never reported as a result.
                        zipFile = archivePath;
                    } catch (IOException e) {
                        android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip E: " + e.getMessage());
                        // Failures are always written to logcat, and shown to the user as a long
                        // Toast only when isShowToast is true.
                        if(isShowToast == true)
                            Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip E: " + e.getMessage());
                        if(isShowToast == true)
                            Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E: " + e.getMessage());
                    if(isShowToast == true)
                        Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                }
    		}
    	}
    	catch (Exception e)
    	{
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E1: " + e.getMessage());
            if(isShowToast == true)
            Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
    	}

        // Unconditional reset, which runs after the successful path and after every caught
        // exception.
        isStopedRecording = false;
        return zipFile;
    }

    /**
     * Отправка выбранным способом архив с логами и device-info
     * @param zipFile - имя локального zip-файла с логами
     * @param context - контекст вызова
     */
    public static void sendMail(String zipFile, Context context)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The mailto selector limits the chooser to email apps while ACTION_SEND still allows an
        // attachment.
        emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        String[] emailId = {"support@company.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailId);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.log_email_subject));
        String pushId = "";
        String msgId = "";
        boolean msgEmpty = true;
        String mailAcount = "";

        // Missing push id or account must not stop the mail, so failures here leave the values
        // empty and the mail is still sent.
        try {
            pushId = Utils.getPushNotifId(context);
            if (TextUtils.isEmpty(pushId) == false) {
                pushId = Utils.subStr(pushId, 8, false);
            }
            mailAcount = GoogleHelper.getEmailAccount();
        } catch (Exception e) {
        }

        msgId = context.getResources().getString(R.string.log_email_message_identy);
        // Only the account and the push id clear msgEmpty; a CRM line alone is added to msgId but
        // is not shown, because msgId is used only when msgEmpty is false.
        if(TextUtils.isEmpty(mailAcount) == false){
            msgId += "BCR account for sync credits : " + mailAcount + "\n";
            msgEmpty = false;
        }
        if(TextUtils.isEmpty(pushId) == false){
            msgId += "ID: " + pushId + "\n";
            msgEmpty = false;
        }
        String typeCrm = Crm.getTypeCrmFromSet(context);
        if(TextUtils.isEmpty(typeCrm) == false){
            msgId += "CRM: " + typeCrm + "\n";
        }

        String msg = context.getResources().getString(R.string.log_email_message);
        // The base message is meant to take the link as a format argument; if formatting throws,
        // the unformatted text is used.
        try{msg = String.format(msg, context.getResources().getString(R.string.aha_idea_link));} catch (Exception e){}
        // When identifying data exists it is appended after twelve blank lines, keeping the user's
        // typing space at the top of the body.
        msg = msgEmpty == true ? msg : String.format("%s\n\n\n\n\n\n\n\n\n\n\n\n%s",
                msg, msgId);
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
		// shared through the app's FileProvider (a file:// URI can't be read by the mail app)
		Uri zipUri = FileProvider.getUriForFile(context, "com.fenvidex.businesscardreader.capsulecrm.provider", new File(zipFile));
		emailIntent.putExtra(Intent.EXTRA_STREAM, zipUri);
		// ClipData plus FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URI.
		emailIntent.setClipData(ClipData.newRawUri("", zipUri));
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.log_send_email_msg)));
	}

    /**
     * Отправка сообщений со списком пожеланий
     * @param context - контекст вызова
     * @param email - адрес получателя
     * @param subject - тема сообщения
     * @param message- сообщение
     */
    public static void sendMail(Context context, String email, String subject, String message)
    {
        // Plain SENDTO with a mailto URI, so only email apps are offered and no attachment is
        // added.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        String[] emailId = {email};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailId);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.log_send_email_msg)));
    }

    public static Boolean isLogFileExist()
    {
        try {
            String path = FULL_STORAGE_PATH;
            // Checks only today's file, so it returns false even when older daily logs are
            // present.
            String filename = path + getDate() + ".log";
            File logFile = new File(filename);
            if(logFile.exists()) return true;
        }
        catch(Exception e){
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E1: " + e.getMessage());
        }
        return false;
    }

    private static String getWiFiMac(Context context){
        String mac = "";

        try {
            // The MAC text comes from the current Wi-Fi connection info; any exception is logged
            // and leaves the empty string.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            mac = wInfo.getMacAddress();
        }
        catch(Exception e)
        {
            Log.e("Log", "getWiFiMac E: " + e.getMessage());
        }
        return mac;
    }

    /**
     * Builds a multi-line "KEY - value" report. Nested try blocks keep optional parts, such as the
     * Play services version, screen size and newer feature flags, from stopping the report. The
     * outer catch keeps whatever was appended before an exception, and that text is still
     * returned.
     */
    public static String logPhoneInfo(Context context) { // Get device information
        StringBuilder returnStr = new StringBuilder();

        try {
            returnStr.append("\nBUILD_VERSION - " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            returnStr.append("\nCRM_TYPE - " + Crm.getTypeCrmFromSet(context));
            returnStr.append("\nOS_NAME - " + System.getProperty("os.name"));
            returnStr.append("\nOS_VERSION - " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")");

            try {
                // Throws when the Play services package is not installed; the line is then just
                // left out.
                int vcode = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
                returnStr.append("\nPLAY_SERVICE_V - " + vcode);
            } catch (Exception e) {
            }
            int version = Build.VERSION.SDK_INT;
            returnStr.append("\nSDK - " + version);
            String release = android.os.Build.VERSION.RELEASE;
            returnStr.append("\nRELEASE - " + release);
            String manufacturer = android.os.Build.MANUFACTURER;
            returnStr.append("\nMANUFACTURER - " + manufacturer);
            String device = android.os.Build.DEVICE;
            returnStr.append("\nDEVICE - " + device);
            String model = android.os.Build.MODEL;
            returnStr.append("\nMODEL - " + model);
            String product = android.os.Build.PRODUCT;
            returnStr.append("\nPRODUCT - " + product);
            String board = android.os.Build.BOARD;
            returnStr.append("\nBOARD - " + board);
            String brand = android.os.Build.BRAND;
            returnStr.append("\nBRAND - " + brand);
            String display = android.os.Build.DISPLAY;
            returnStr.append("\nDISPLAY - " + display);
            String bootloader = android.os.Build.BOOTLOADER;
            returnStr.append("\nBOOTLOADER - " + bootloader);
            String fingerprint = "unknown";
            returnStr.append("\nUNKNOWN - " + fingerprint);

            String host = android.os.Build.HOST;
            returnStr.append("\nHOST - " + host);
            String id = android.os.Build.ID;
            returnStr.append("\nID - " + id);
            String tags = android.os.Build.TAGS;
            returnStr.append("\nTAGS - " + tags);
            String type = android.os.Build.TYPE;
            returnStr.append("\nTYPE - " + type);
            String user = android.os.Build.USER;
            returnStr.append("\nUSER - " + user);
            try {
                Point point = new Point();
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getSize(point);
                int width = point.x;
                int height = point.y;
                returnStr.append("\nSCREEN_RESOLUTION - " + "width: "+width+" height: "+height);
            } catch (Exception e){
                Log.e("Log", "logPhoneInfo Can't get SCREEN RESOLUTION E: " + e.getMessage());
            }

            PackageManager pm = context.getPackageManager();
            // If there is no PackageManager, the report stops here and the remaining lines are not
            // added.
            if(pm == null) return returnStr.toString();
            returnStr.append("\nFEATURE_BLUETOOTH - " + pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
            returnStr.append("\nFEATURE_CAMERA - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
            returnStr.append("\nFEATURE_CAMERA_AUTOFOCUS - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS));
            returnStr.append("\nFEATURE_CAMERA_FLASH - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
            returnStr.append("\nFEATURE_LOCATION - " + pm.hasSystemFeature(PackageManager.FEATURE_LOCATION));
            returnStr.append("\nFEATURE_LOCATION_GPS - " + pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
            returnStr.append("\nFEATURE_LOCATION_NETWORK - " + pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK));
            returnStr.append("\nFEATURE_SENSOR_ACCELEROMETER - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
            returnStr.append("\nFEATURE_TELEPHONY - " + pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
            returnStr.append("\nFEATURE_SENSOR_COMPASS - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS));
            returnStr.append("\nFEATURE_SENSOR_LIGHT - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT));
            returnStr.append("\nFEATURE_SENSOR_PROXIMITY - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY));
            // These lines sit in their own try, so an exception here skips only them and the USB
            // and later features are still reported.
            try {
                returnStr.append("\nFEATURE_CAMERA_FRONT - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
                returnStr.append("\nFEATURE_SENSOR_BAROMETER - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER));
                returnStr.append("\nFEATURE_SENSOR_GYROSCOPE - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE));
                String serial = android.os.Build.SERIAL;
                returnStr.append("\nSERIAL - " + serial);
            } catch (Exception e) {
                Log.e("Log", "logPhoneInfo E: " + e.getMessage());
            }
            returnStr.append("\nFEATURE_USB_HOST - " + pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST));
            returnStr.append("\nFEATURE_USB_ACCESSORY - " + pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY));
            returnStr.append("\nFEATURE_INPUT_METHODS - " + pm.hasSystemFeature(PackageManager.FEATURE_INPUT_METHODS));
            returnStr.append("\nFEATURE_DEVICE_ADMIN - " + pm.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN));
            returnStr.append("\nFEATURE_SENSOR_STEP_COUNTER - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));
            returnStr.append("\nFEATURE_SENSOR_STEP_DETECTOR - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR));
            returnStr.append("\nFEATURE_SENSOR_HEART_RATE - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE));
            returnStr.append("\nFEATURE_GAMEPAD - " + pm.hasSystemFeature(PackageManager.FEATURE_GAMEPAD));
            returnStr.append("\nFEATURE_MANAGED_USERS - " + pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS));
            returnStr.append("\nFEATURE_SENSOR_AMBIENT_TEMPERATURE - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE));
            returnStr.append("\nFEATURE_SENSOR_HEART_RATE_ECG - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE_ECG));
            returnStr.append("\nFEATURE_SENSOR_RELATIVE_HUMIDITY - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY));

            returnStr.append("\nReleaze: 1.1.178");
            returnStr.append("\nBilling - " + CrmData.getBillingType());
            returnStr.append("\nS3ImgTr - " + Utils.willUploadCardImageS3(context));
            returnStr.append("\nS3VoiceTr - " + Utils.willUploadVoiceNoteS3(context));
            returnStr.append("\nUsRcgn - " + String.format("%d_%d", Billing.getBillingPtr().getUsedCount(), Billing.getBillingPtr().getTotalCount()));
            returnStr.append("\nEmail - " + GoogleHelper.getEmailAccount());
            returnStr.append("\nCorpor - " + Crm.isCorporateUser(context));
            returnStr.append("\nPrevImg - " + Utils.isShowCardImage(context));
            returnStr.append("\nLogged - " + CrmData.isLoggedCurrentCrm());
            returnStr.append("\nCrd - " + Utils.getAbreavituraCredentional(context));
            // Multi-CRM users get one "Pro" line per logged name from CrmData; other CRM types get
            // a single lead-saving flag instead.
            if("multicrm".equalsIgnoreCase(Crm.getTypeCrmFromSet(context))) {
                try {
                    String professionals[] = CrmData.getLoggedNameArray(true);
                    for (String item : professionals) {
                        returnStr.append("\nPro - " + item);
                    }
                }
                catch(Exception e){
                    Log.e("Log", "logPhoneInfo E54: " + e.getMessage());
                }
            }else
                returnStr.append("\nLead - " + Crm.isLeadNeedSave(context));
            returnStr.append("\nRateLater - " + context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("rateLater", false));
            // статистика по пользователю - если есть то выводим
            String pushNotifId = Utils.getPushNotifId(context);
            if(TextUtils.isEmpty(pushNotifId) == false){
                returnStr.append("\nNotif: " + pushNotifId);
            }
            int succCnt = Crm.getIntPrefsByKey(context, "countsuccsaved");
            returnStr.append("\nSuccCnt: " + succCnt);
            returnStr.append("\nLanguages: " + PreferenceUtils.getRecognitionLanguages(context, context.getString(R.string.key_recognition_languages_bcr)));
            String identity = AmazonUtil.getIdentityId(context);
            // Greedy regex that removes everything up to and including the last colon that follows
            // a word character, so "region:abc-123" becomes "abc-123".
            identity = identity.replaceAll("(^.*\\w\\:)", "");
            returnStr.append("\nId - " + identity);
            String resultPrc = Crm.getPrefsByKey(context, "prccl34");
            if(TextUtils.isEmpty(resultPrc) == false)
                returnStr.append("\nBuyClick: " + resultPrc);
            // Custom field data is reported only outside multi mode and only when it is not empty.
            if(CrmData.isMultiMode() == false) {
                String customFields = CrmData.getCustomFieldDataField();
                if (TextUtils.isEmpty(customFields) == false) {
                    returnStr.append("\nCustom Fields: " + customFields);
                }
            }
            returnStr.append("\nInst referrer: " + Crm.getPrefsByKey(context, "inst_res_ref"));
            resultPrc = Crm.getPrefsByKey(context, "inst_res_excpt");
            if(TextUtils.isEmpty(resultPrc) == false)
                returnStr.append("\nInst receiver E: " + resultPrc);
            returnStr.append("\n");
        }
        catch(Exception e)
        {
            Log.e("Log", "logPhoneInfo E12: " + e.getMessage());
        }
        // The full report always goes to logcat here, even outside debug mode and regardless of
        // isLog.
        android.util.Log.d(LOG_TAG + "Log", "Device Info: " + returnStr.toString());

        return returnStr.toString();
    }

    public static void StorageOnSdCardDeviceInfo(Context context) {
        storageOnSdCardDeviceInfo(context, "");
    }
    /**
     * An empty name falls back to device_info.txt. The file is opened without append, so each call
     * replaces the previous report. Returns the full path on success, or an empty string if an
     * IOException occurs.
     */
    public static String storageOnSdCardDeviceInfo(Context context, String devInfoFileName) {
        String logFileFullName = "";
        try{
            if(TextUtils.isEmpty(devInfoFileName) == true) {
                // имя файла по-умолчанию
                devInfoFileName = "device_info.txt";
            }
            String filePath = FULL_STORAGE_PATH;
            String filename = filePath + devInfoFileName;
            File storage = new File(filePath);
            File deviceFile = new File(filename);
            if (!storage.exists())
                storage.mkdirs();
            if (!deviceFile.exists())
                deviceFile.createNewFile();
            FileWriter writer = new FileWriter(deviceFile, false);
            try {
                writer.write(logPhoneInfo(context));
                writer.flush();
            } finally {
                writer.close();
            }
            logFileFullName = filename;
        }
        catch(IOException e)
        {
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E3: " + e.getMessage());
        }

        return logFileFullName;
    }

    /**
     * Возвращает расширение файла
     * @param fileName - имя файла
     * @return String - расширение файла
     */
    public static String getFileExt(String fileName) {
        // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name
        // is returned: "a.b.log" gives "log" and "README" gives "README".
        return fileName.substring((fileName.lastIndexOf(".") + 1), fileName.length());
    }

    /**
     * Удаляет старые лог-файлы и все файлы, не являющиеся логами
     * @param daysToStoreLogFiles - время жизни лог-файлов
     */
    public static void clearOldLogs(int daysToStoreLogFiles) {
        // Removes every file older than daysToStoreLogFiles days and every file whose extension is
        // not "log", including device_info.txt and the zip archives.
        try {
            String path = FULL_STORAGE_PATH;
            File directory = new File(path);

            // Get all files in directory
            if (directory.isDirectory()) {
                // One reference time is taken for the whole pass, so all files are measured
                // against the same moment.
                Date lastModified = new Date();
                String[] files = directory.list();
                // list() can return null on an I/O error, in which case nothing is deleted.
                if (files == null) return;

                for (int i = 0; i < files.length; i++) {
                    File file = new File(directory, files[i]);
                    if (file.exists()) {
                        // How many days since the file was last modified
                        int daysSinceAccess = (int) ((lastModified.getTime() - file.lastModified()) / (1000 * 60 * 60 * 24));
                        String ext = getFileExt(files[i]);
                        // Delete if older than specified # of days or not a .log file
                        if(daysSinceAccess > daysToStoreLogFiles || !ext.equalsIgnoreCase("log")){
                            // A failed delete is silently skipped; only successful deletions are
                            // logged.
                            if(file.delete()) {
                                Log.d("Log", "clearOldLogs deleted: " + file.getName());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Log", "clearOldLogs E: " + e.getMessage());
        }
    }

    /**
     * Transfer callbacks for uploads started by startUploadS3. Errors, byte progress and each
     * state change are only written through this class's own d and e, so they reach the daily log
     * file as well.
     */
    public static class UploadAmazonListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            Log.e("Log", "Error during upload: " + id + " " + e.getMessage());
        }

        @Override
        public void onProgressChanged(int id, long current, long total) {
            Log.d("Log", "onProgressChanged upload bytes current: " + current
                    +  "; total: " + total);
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d("Log", String.format("onStateChanged logs %s", newState));
            // No state triggers any action beyond the log line above; completed, failed and
            // waiting uploads are all left as they are.
            switch (newState){
                case COMPLETED:
                    break;
                case FAILED:

                    break;
                case CANCELED:
                case WAITING:
                case WAITING_FOR_NETWORK:
                    break;
            }
        }
    }

}
