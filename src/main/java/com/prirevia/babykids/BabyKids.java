/*
 * Adds an AdMob banner to the top of the face layout, and launches the template-selection and
 * upload screens for a result. The banner is built in setup_ads, then paused, resumed and
 * destroyed along with the activity. Each launcher adds a one-shot "reload" extra when the
 * inherited flag is set, then clears that flag.
 */
package com.prirevia.babykids;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.prirevia.androquirk.Androquirk;
import com.prirevia.androquirk.BaseFace;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BabyKids extends BaseFace
{
	/**
	 * Null until setup_ads runs and again after onDestroy, so each lifecycle method checks it
	 * first.
	 */
	AdView ad1 = null;

	/* Add the ad1 view from AdMob */
	@Override
	public void setup_ads(LinearLayout faceLayout)
	{
		ad1 = new AdView(this);
		ad1.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID_MAIN");
		ad1.setAdSize(AdSize.BANNER);
		// Index 0 puts the banner ahead of all existing children.
		faceLayout.addView(ad1, 0);
		
		/* Hide the ads on very small screens */
		if (Androquirk.display_height(this) < 350) {
			ad1.setVisibility(View.GONE);
		} else {
			ad1.setVisibility(View.VISIBLE);
			try {
				ad1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			catch (NoSuchMethodError e) {}
			AdRequest adRequest = new AdRequest.Builder().build();
			ad1.loadAd(adRequest);
		}
	}

	
	/* Pause the ad1 */
	@Override
    public void onPause() {
        if (ad1 != null) {
            ad1.pause();
        }
        super.onPause();
    }
	

	/* Resume the ad1 */
	@Override
    public void onResume() {
        super.onResume();
        if (ad1 != null) {
            ad1.resume();
        }
    }
	

	/* Destroy the ad1 */
	@Override
    public void onDestroy() {
        if (ad1 != null) {
            ad1.destroy();
            // Clearing the field makes any later callback skip the destroyed view.
            ad1 = null;
        }
        super.onDestroy();
    }
	
	
	/* Show overlay selector activity. */
	@Override
	public void show_overlay_selector(boolean skip)
	{
		Intent intent = new Intent(this, TemplateSelect.class);
		if(reload_overlays)
		{
			intent.putExtra("reload", "true");
			reload_overlays = false;
		}
		// A skip request also asks the selector for a random pick.
		if(skip){ intent.putExtra("random", "true"); }
		startActivityForResult(intent, REQUEST_SELECTTEMPLATE);
	}
		
	/* Show the upload menu (always the FaceLogic activity for this app) */
	@Override
	public void show_upload_dialog()
	{
   		Intent intent = new Intent(this, FaceLogic.class);
		if(reload_faces)
		{
			intent.putExtra("reload", "true");
			reload_faces = false;
		}
		Androquirk.debug_memory_use("Before FaceLogic:");
		startActivityForResult(intent, REQUEST_FACELOGIC);
	}

}
