package com.fenvidex.businesscardreader.utils;

import android.content.Context;
import android.net.Uri;

import com.fenvidex.businesscardreader.Log;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
	/** Copies a picked image into the cache so it can be read as a file; the given URI if that fails. */
	public static Uri copyUriToCache(Context context, Uri uri) {
		File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return Uri.fromFile(file);
		} catch (Exception e) {
			Log.e("FileUtils", "copyUriToCache E: " + e.getMessage());
			return uri;
		}
	}
}
