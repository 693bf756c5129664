package com.prirevia.babykids;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

// Receives the install referrer broadcast and logs the referrer string.
public class InstallReferrer extends BroadcastReceiver {
    @Override
	public void onReceive(Context context, Intent intent) {
    	// Read referral string
    	Bundle extras = intent.getExtras();
    	String referrer = extras == null ? null : extras.getString("referrer");

    	Log.w("TEST", "Referrer is: " + referrer);
    }
}
