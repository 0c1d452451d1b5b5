package com.fenvidex.businesscardreader;

import java.io.File;
import java.util.ArrayList;

/** State shared by the app's screens and tasks for the life of the process. */
public class GlobalVariables {
	public static boolean needDestroyApk = false;
	public static boolean needScanAgain = false;
	public static boolean bShowGDPRDlg = false;
	public static boolean bGoogleAccSelectShow = false;
	public static boolean testMode = false;

	/** Recognitions allowed before the next credit sync. */
	public static int countAccessWithoutSync = 0;
	public static int lastReklamaShowItem = -1;
	public static int countRecgnToday = 0;
	/** Time of the last successful credit sync; 0 until one succeeds. */
	public static long lastTimeSyncSucc = 0;

	public static long timeLastDownloadSettingsMsec = 0;
	public static long timeStartDownloadSettingsMsec = 0;
	public static long timeLastDownloadReklMsec = 0;
	public static long timeStartDownloadReklMsec = 0;

	public static String version = "1.1.178";
	/** The ABBYY application the last recognition used. */
	public static String lastAbbyApp = "";
	/** The S3 bucket uploads go to. */
	public static String bucketName = "bcr-uploads";

	/** S3 key prefixes of the card's voice note and images (end with "/", no space: see GoogleHelper.doTransfer). */
	public static String bucketSubDir = "voice/";
	public static String bucketSubDirImg = "images/";
	/** The corporate key's state (JSON corpUsedAll, corpTotalAll, corpExpireOfDay), "" if unknown. */
	public static String keyInfo = "";
	/** The text of the post of the social offer (TwitterActivity), sent with the claim. */
	public static String text = "";
	/** The camera file of the last photo taken from the edit screen. */
	public static File lastPhotoProVerFile = null;
	/** The edit screen's voice recorder, kept across the screen's restarts. */
	public static AudioRec audioRec = null;

	/** CRM caches: amoCRM custom field id, Bitrix24 folder for files (-1 unknown), HubSpot owner asked. */
	public static String amoCrmCustomField = "";
	public static int bitrix24FolderIdNumber = -1;
	public static boolean isHubspotOwnerIdRequest = false;
	/** The Workbooks database the user picked (Utils.workbooksSelectDBAlterDlg), -1 for none. */
	public static int workbooksDBId = -1;

	/** A CRM connection (log row: id, name, logged) or a CRM type (crm row: id, name, lead by default). */
	public static class CrmInfo {
		public int id;
		public String nameConn;
		public boolean logged;

		public CrmInfo(int id, String nameConn, boolean logged) {
			this.id = id;
			this.nameConn = nameConn;
			this.logged = logged;
		}
	}

	/** The enrichment's values for a field (FullContDiffActivity): val[sel] is chosen, 0 keeps the card's. */
	public static ArrayList<FCData> arrayFCD = null;

	public static class FCData {
		public String title;
		public String[] val;
		/** The field's view id, or its custom field name on the custom-field form. */
		public int id;
		public String cstmFieldName = "";
		public int sel = 0;
		public boolean aboutCompany = false;

		public FCData(String title, String[] val, int id) {
			this.title = title;
			this.val = val;
			this.id = id;
		}

		public FCData(String title, String[] val, String cstmFieldName) {
			this.title = title;
			this.val = val;
			this.cstmFieldName = cstmFieldName;
		}
	}
}
