/*
 * Hosts a BaseTemplateSelectFragment full screen and configures it from the launching intent's
 * extras: a starting category position, a reload flag that resets the fragment's position, offset,
 * categories and cached lists, and a random-pick flag. The fragment calls receiveIntent once it
 * has a result, which becomes this activity's result before it finishes.
 */
package com.prirevia.androquirk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.prirevia.tools.log.RemoteLog;
import com.prirevia.tools.share.Register;

public class BaseTemplateSelect extends FragmentActivity implements ReceiveIntentInterface  {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Androquirk.debug("Creating BaseTemplateSelect activity");
		
		// Layout without limits, full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
			WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Lay out within the entire screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		Androquirk.debug("Ensure fragment is present");
		// Looking up by tag first means a fragment restored after recreation is reused instead of
		// a second one being added.
		BaseTemplateSelectFragment template_fragment = 
				(BaseTemplateSelectFragment)getSupportFragmentManager().
					findFragmentByTag("TemplateSelectFragment");
		if (template_fragment == null) {
			template_fragment = new BaseTemplateSelectFragment();
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, template_fragment, "TemplateSelectFragment")
				.commit();
		}
	
	    Androquirk.debug("Parsing additional arguments");
	    Bundle extras = getIntent().getExtras();
	    if (extras != null)  {
	    	// Only a negative position is replaced: if the fragment holds -1 and the extra is "3",
	    	// it starts at category 3.
	    	if (template_fragment.selected_category_pos < 0) {
	    		template_fragment.selected_category_pos = Integer.parseInt(extras.getString("selected_category_pos"));
	    	}
		    // Runs after the position step, so a reload wins: with reload "true" the position ends
		    // at 0 whatever the extra gave.
		    String reload = extras.getString("reload");
		    if (reload != null && reload.equals("true")) {
		    	template_fragment.selected_category_pos = 0;
		    	template_fragment.remember_offset = 0;
		    	template_fragment.categories = null;
		    	template_fragment.previous_random_picks.clear();
		    	template_fragment.overlays.clear();
		    	template_fragment.overlayImages.clear();
		    }	
		    
			String random = extras.getString("random"); 
			// Set on every launch that has extras: only the exact string "true" enables it, and an
			// absent extra turns it off.
			if (random != null && random.equals("true")) {
				template_fragment.pick_random = true;
	        } else {
				template_fragment.pick_random = false;
	        }
	    }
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
		// Pairs with Register.onResume in onResume.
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
	
	/**
	 * Ignores the request and result codes and always reports RESULT_OK with the given data.
	 */
	public void receiveIntent(int requestCode, int resultCode, Intent data) {
		// This is called by the template select fragment when it realizes it should
		// forward an intent
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	public void onSaveInstanceState (Bundle outState) {	
		Androquirk.debug("BaseTemplateSelect::onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}	
}
