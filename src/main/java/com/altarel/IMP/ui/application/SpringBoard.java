/*
 * Acts as the entry point for an external SDK caller. On resume it checks the incoming realtimes
 * URI and the SDK version, forwards a valid request to Home, and otherwise finishes with an error
 * result. It stays open while Home runs and waits for the EXT_INVOCATION_END local broadcast,
 * whose resultCode extra becomes its own result. onDestroy guarantees a cancelled result if none
 * was set.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.realtimes.sdksupport.SdkSupportConfig;
import com.altarel.util.Logger;

/**
 * This class performs the 'handshake' with the program invoking us.
 * We use the intent to figure out where to
 * go and return an appropreate intent. 
 *
 */

public class SpringBoard extends Activity {
	
	private static boolean DEBUG = false;
	
	// our state
	private boolean resultSent;

	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DEBUG) {
				Logger.debug("RP-Application", "SpringBoard Received Local Broadcast!");
			}
			
			// 8 is used when the broadcast carries no resultCode extra.
			int resultCode = intent.getIntExtra("resultCode", 8);
			finishWithResult(resultCode, intent);
		}
	};

	private void finishWithResult(int resultCode, Intent data)
	{
		sendResult(resultCode, data);
		finish();		
	}

	// Override Methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (DEBUG) {
			Logger.info("RP-Application", "SpringBoard OnCreate");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (DEBUG) {
			Logger.debug("RP-Application", "SpringBoard OnDestroy!");
		}
		
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(this);
        localBroadcastMgr.unregisterReceiver(this.resultReceiver);

		// make sure a result is always set
		if (!resultSent) {
			sendResult(Activity.RESULT_CANCELED, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Cleared on each resume so onDestroy can tell whether this run produced a result.
		this.resultSent = false;

		if (DEBUG) {
			Logger.debug("RP-Application", "SpringBoard OnResume!");
		}
		
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        localBroadcastMgr.registerReceiver(this.resultReceiver, filter);

		Intent intent = getIntent();
        // Clearing the intent means it is handled once: a later resume sees null and restarts the
        // app instead of replaying the request.
        setIntent(null);
        if (intent != null) {
            handleIntent(intent);
        } else {
            AppConfiguration.reset();
            App.getInstance().start();
        }
	}

	private void handleIntent(Intent intent)
	{
		if (DEBUG) {
			Logger.debug("RP-Application", "SpringBoard HandleIntent start!");
		}
		
		Uri uri = intent.getData();	
		
		// Step 1: Check the uri and version
		
		if (uri == null || !"realtimes".equals(uri.getScheme()) || !uri.getSchemeSpecificPart().equals("//" + "play" +  '/' + "from_sdk")) {
			finishWithResult(2, null);
			return;
		}
		
		String sdkVersion = intent.getStringExtra("SDK_VERSION");
		
		// Versions on the unsupported list finish with result 3; all others are forwarded to Home
		// with the same intent, and this activity stays open for the result broadcast.
		if (!SdkSupportConfig.UNSUPPORTED_VERSIONS.contains(sdkVersion)) {
			
			intent.setClass(this, Home.class);
			startActivity(intent);
			
			if (DEBUG) {
				Logger.debug("RP-Application", "SpringBoard HandleIntent complete!");
			}
		} else {
			finishWithResult(3, null);
		}
	}

	private void sendResult(int resultCode, Intent data) {
		if (DEBUG) {
			Logger.debug("RP-Application", "SpringBoard SendResult! resultCode=" + resultCode + " intent=" + data);
		}
		
		setResult(resultCode, data);
		// Records that a result exists so onDestroy does not replace it with RESULT_CANCELED.
		this.resultSent = true;
	}

}
