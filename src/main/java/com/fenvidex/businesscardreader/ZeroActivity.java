/*
 * A base activity that reports each screen to Firebase Analytics and to the application's Google
 * Analytics tracker, and makes the shared GoogleHelper available in googleHelper. When no helper
 * exists yet, it checks READ_CONTACTS. If the permission has to be requested, a local broadcast
 * receiver is registered; on a grant, onRequestPermissionsResult creates the helper and sends
 * BROADCAST_ACTION, and the receiver calls onResume so googleHelper is picked up. Any denied
 * permission finishes the activity. onStart and onStop report the activity's start and stop to
 * Google Analytics.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ZeroActivity extends AppCompatActivity {
	private static final String LOG_TAG = "ZeroActivity";
	/**
	 * Links the request made in onCreate to its case in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_CONTACT_REQUEST_CODE = 222;

	/**
	 * The same action string is used for the receiver's filter and for the broadcast sent after a
	 * grant.
	 */
	private static final String BROADCAST_ACTION = "aa.contact_request.broadcast";
	/**
	 * Non-null only when a permission request was started, which is how onDestroy knows whether to
	 * unregister it.
	 */
	private BroadcastReceiver br = null;

	public Tracker mTracker;

	public GoogleHelper googleHelper = null;
	/**
	 * Static, so it is shared by every instance; this class only ever sets it to true.
	 */
	public static boolean processingRequestPermission;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.d(LOG_TAG, String.format("onCreate class: %s; crm: %s", getClass().getSimpleName()
				, CrmData.isMultiMode()?"multi":Crm.getTypeOfCrm(this)));

        super.onCreate(savedInstanceState);
		// Obtain the shared Tracker instance.
		BaseBusinessCardReaderApplication application = (BaseBusinessCardReaderApplication) getApplication();


		// A Firebase failure is logged and does not stop the activity from being created.
		try {
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			mFirebaseAnalytics.setCurrentScreen(this, getClass().getSimpleName(), null);
		} catch (Exception exc) {
			Log.e(LOG_TAG, String.format("onCreate analitic E: %s", exc.getMessage()));
		}

        // Depends on getApplication being a BaseBusinessCardReaderApplication, or the cast above
        // throws.
        mTracker = application.getDefaultTracker();
		mTracker.setScreenName(getClass().getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		if (GoogleHelper.getInstance() != null) {
            googleHelper = GoogleHelper.getInstance();
            Utils.loadGoogleHelperSetsFromShPref(ZeroActivity.this);
        }
        else {
        // A false result means the permission is not yet held, so the helper is created later,
        // once the result arrives.
        if (!Utils.checkPermission(this, new String[]{Manifest.permission.READ_CONTACTS}, 
        									PERMISSION_CONTACT_REQUEST_CODE
        									, true))
        {
        	processingRequestPermission = true;
        	

        	br = new BroadcastReceiver() {
					@Override public void onReceive(Context context, Intent intent) 
					{
						Log.d(LOG_TAG, "BroadcastReceiver");
						// Calling onResume directly reruns its helper lookup, which sets
						// googleHelper now that the helper exists.
						ZeroActivity.this.onResume();
					}
				};				
			
				IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
			
				LocalBroadcastManager.getInstance(this).registerReceiver(br, intFilt);
            }
		else
		{
			new GoogleHelper(this);
			
			
			// The constructor is expected to register the shared instance; the null check keeps
			// googleHelper unset if it did not.
			if (GoogleHelper.getInstance() != null) {
                googleHelper = GoogleHelper.getInstance();
				Utils.loadGoogleHelperSetsFromShPref(ZeroActivity.this);
            }
        }
        }

	}
	
	
	 @Override
	public void onRequestPermissionsResult(int requestCode,
	   String[] permissions, int[] grantResults) {
		 Log.d(LOG_TAG, "onRequestPermissionsResult");
		 
	  switch (requestCode) {
	  case PERMISSION_CONTACT_REQUEST_CODE: {
	   // If request is cancelled, the result arrays are empty.
		  boolean permission_garranted = grantResults.length > 0;
		  
		  // An empty result array, which means the request was cancelled, leaves
		  // permission_garranted false, so no helper is created.
		  for (int i=0; i<grantResults.length; i++)
			  if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				  permission_garranted = false;
				  String msg = String.format(getString(R.string.permissionDenied), permissions[i]);
				  Log.d(LOG_TAG, "onRequestPermissionsResult: "+ msg);
				   Toast.makeText(this, msg
		    	    		, Toast.LENGTH_SHORT).show();
				  // The first denied permission finishes the activity, and break leaves the loop,
				  // so the remaining results are not checked.
				  this.finish();
				  break;
			  }
	   
	   if (permission_garranted) {
		   
		   new GoogleHelper(this);
		   
		   if (GoogleHelper.getInstance() != null) {
               googleHelper = GoogleHelper.getInstance();
               Utils.loadGoogleHelperSetsFromShPref(ZeroActivity.this);
               // Wakes the receiver registered in onCreate, whose onResume call picks up the new
               // helper.
               Intent intent = new Intent(BROADCAST_ACTION);
               LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
		   
	   }
	   break;
	  }

	  default: {
		  // Request codes this activity does not own are passed to the superclass.
		  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	  }
	 }
	}
 
  @Override
  protected void onStart() {
	  Log.d(LOG_TAG, "onStart: " + String.valueOf(googleHelper == null));
	  super.onStart(); 
	 // Picks up a helper that was created after onCreate ran.
	 if (googleHelper == null && GoogleHelper.getInstance() != null) 
		 googleHelper = GoogleHelper.getInstance();
    try {
    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
    } catch (Exception exc) {
    	Log.e(LOG_TAG, "onStart E: " + exc.getMessage()); 
    }
    

  }
  
  @Override
  	protected void onStop() {
	  super.onStop();
	  Log.d(LOG_TAG, "onStop: " + String.valueOf(googleHelper == null));
	  GoogleAnalytics.getInstance(this).reportActivityStop(this);
  	}
  
  @Override
	protected void onResume() {
		super.onResume();
		  Log.d(LOG_TAG, "onResume: " + String.valueOf(googleHelper == null));
		 if (googleHelper == null && GoogleHelper.getInstance() != null) 
			 googleHelper = GoogleHelper.getInstance();
	}

	@Override 
    protected void onDestroy() { 
        Log.d(LOG_TAG, "onDestroy"); 
        if (br != null)
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
			super.onDestroy(); 
    } 
	
	 
}
