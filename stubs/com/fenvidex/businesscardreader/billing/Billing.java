package com.fenvidex.businesscardreader.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.BillingActivity;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.GlobalVariables;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;

/**
 * Stand-in for the app's billing (recognition credits bought through Google Play, which can't run
 * here). It answers unpaid: a sync succeeds with no credits, isCanRecognize is false and shows the
 * app's own offer (BillingActivity), and a purchase is never completed. Only test code may set
 * testPaidCredits to play a user who has bought credits.
 */
public class Billing {
	public interface GetResultSyncListener {
		void isSyncSucc(boolean success);

		void needResync();
	}

	/** For test code only: the credits a paid user has bought (0: unpaid). */
	public static long testPaidCredits = 0;

	private static Billing billing;
	/** Saved cards before the rate-the-app question. */
	private static final int RATE_AFTER = 5;

	public static synchronized Billing getBillingPtr() {
		if (billing == null) billing = new Billing();
		return billing;
	}

	public long getTotalCount() {
		return testPaidCredits;
	}

	public long getUsedCount() {
		return 0;
	}

	public boolean isCanRecognize(Context context) {
		if (getTotalCount() > getUsedCount())
			return true;
		context.startActivity(new Intent(context, BillingActivity.class));
		return false;
	}

	/** Reports the result later on the main thread, as a sync with the store would. */
	public boolean sync(Context context, final GetResultSyncListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			GlobalVariables.lastTimeSyncSucc = System.currentTimeMillis();
			listener.isSyncSucc(true);
		});
		return true;
	}

	/** The context billing works in: the application's. */
	public static Context getContext() {
		return BaseBusinessCardReaderApplication.getAppContext();
	}

	/**
	 * Once, when RATE_AFTER cards have been saved (pref countsuccsaved), asks the user to rate the
	 * app; either answer closes the screen. True when nothing was shown (the caller goes on).
	 */
	public boolean chechRateRecognizeIterration(final Activity activity) {
		if (Crm.getBoolPrefsByKey(activity, "rate_asked") || Crm.getIntPrefsByKey(activity, "countsuccsaved") < RATE_AFTER)
			return true;
		Crm.savePrefsByKey(activity, "rate_asked", true);
		new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.rate_app_msg).setCancelable(false)
				.setPositiveButton(R.string.rate_app, (d, w) -> {
					Utils.RateApp(activity, "");
					activity.finish();
				}).setNegativeButton(R.string.later, (d, w) -> activity.finish()).show();
		return false;
	}

	/** A purchase needs Google Play: it is never completed here. */
	public boolean purchase(Activity activity) {
		return false;
	}
}
