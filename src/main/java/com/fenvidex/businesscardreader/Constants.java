package com.fenvidex.businesscardreader;

public class Constants {
	/** S3 key prefix of the uploaded log archives. */
	public static final String BUCKET_SUB_DIR_LOGS = "logs/";
}
