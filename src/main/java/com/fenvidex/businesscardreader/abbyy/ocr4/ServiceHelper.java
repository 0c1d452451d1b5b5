package com.fenvidex.businesscardreader.abbyy.ocr4;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Hands a service's result back to the activity that created the pending result. */
public class ServiceHelper {
	public static void sendResult(Context context, PendingIntent pendingResult, int resultCode, Intent data) {
		if (pendingResult == null)
			return;
		try {
			pendingResult.send(context, resultCode, data);
		} catch (PendingIntent.CanceledException e) {
			// the activity no longer waits for the result
		}
	}
}
