package com.prirevia.babykids;

import android.view.View;
import android.widget.LinearLayout;

import com.prirevia.androquirk.Androquirk;
import com.prirevia.androquirk.BaseFaceLogic;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Adds an AdMob banner above the face logic screen and ties it to this activity's pause, resume
 * and destroy.
 */
public class FaceLogic extends BaseFaceLogic
{
	AdView ad2 = null;
	/* Add the AdMob ad view at the top of the layout */
	@Override
	public void setup_ads(LinearLayout faceLogicLayout)
	{
		ad2 = new AdView(this);
		ad2.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID_SECONDARY");
		ad2.setAdSize(AdSize.BANNER);
		faceLogicLayout.addView(ad2, 0);
		/* Hide the ads on very small screens */
		if (Androquirk.display_height(this) < 350) {
			ad2.setVisibility(View.GONE);
		} else {
			ad2.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			ad2.loadAd(adRequest);
		}
	}

	/* Pause the ad2 */
	@Override
	public void onPause() {
        // ad2 is null until setup_ads runs, or again after onDestroy.
        if (ad2 != null) {
            ad2.pause();
        }
        super.onPause();
    }
	
	/* Resume the ad2 */
	@Override
    public void onResume() {
        super.onResume();
        if (ad2 != null) {
            ad2.resume();
        }
    }
	
	/* Destroy the ad2 */
	@Override
    public void onDestroy() {
        if (ad2 != null) {
            ad2.destroy();
            ad2 = null;
        }
        super.onDestroy();
    }
}
