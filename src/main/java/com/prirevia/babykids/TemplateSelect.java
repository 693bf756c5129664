package com.prirevia.babykids;

import android.view.View;
import android.widget.LinearLayout;

import com.prirevia.androquirk.Androquirk;
import com.prirevia.androquirk.BaseTemplateSelect;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Adds an AdMob banner to the template selector and ties it to this activity's pause, resume and
 * destroy.
 */
public class TemplateSelect extends BaseTemplateSelect
{

	AdView ad2 = null;
	/* Add the AdMob ad view at the end of the template selection layout */
	@Override
	public void setup_ads(LinearLayout template_select)
	{
		ad2 = new AdView(this);
		ad2.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID_SECONDARY");
		ad2.setAdSize(AdSize.BANNER);
		// With no index the banner is appended, so it sits below the templates.
		template_select.addView(ad2);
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
            // Cleared so that later hooks skip the destroyed view.
            ad2 = null;
        }
        super.onDestroy();
    }

}
