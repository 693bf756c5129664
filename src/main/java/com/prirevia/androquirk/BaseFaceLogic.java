package com.prirevia.androquirk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.prirevia.tools.log.RemoteLog;
import com.prirevia.tools.share.Register;

public class BaseFaceLogic extends FragmentActivity implements ReceiveIntentInterface  {

	private static final String PREFS_NAME = "FaceLogicData";
	private BaseFaceLogicFragment face_fragment;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Layout without limits, full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Lay out within the entire screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		
	    // Are we reloading ?
	    Androquirk.debug("Parsing argument");
	    Bundle extras = getIntent().getExtras();
	    boolean reload = false;
	    if (extras != null) {
	    	reload = "true".equals(extras.getString("reload")); 
	    }
	    if (savedInstanceState == null) {
	    	// Create fragment that contains the actual logic
	    	face_fragment = new BaseFaceLogicFragment();
	    	face_fragment.reload = reload;
	    	
	    	// Add the fragment to our view
	    	getSupportFragmentManager().beginTransaction()
	    		.add(android.R.id.content, face_fragment, "FaceLogicFragment")
	    		.commit();
	    } else {
	    	face_fragment = (BaseFaceLogicFragment)getSupportFragmentManager().
	    			findFragmentByTag("FaceLogicFragment");
	    }
	}

	@Override
	public void receiveIntent(int requestCode, int resultCode, Intent data) {

		// We finished with the selection.
		// Now we need to forward it to the parent if possible.
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		RemoteLog.safetyNet();
		// Register that the app has resumed
		Register.onResume(this, getString(R.string.app_name), getString(R.string.app_version),
				new Register.RegisterCallback() {
					public void onRegistered(String uuid) {
						RemoteLog.log("onResume");
					}
				});
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		Register.onPause(this);
		RemoteLog.onPause(this);
	}	
	
	/**
	 * Called to set up advertisement, override if you have an advertisement
	 * you want to show.
	 * 
	 * @param ll The layout a banner advertisement can be added to
	 */
	public void setup_ads(LinearLayout ll) {
		
	}
}
