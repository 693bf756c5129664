// Stand-in for AdMob's AdView (an ad service, not rebuilt): an empty view of the banner's height
// that shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private String ad_unit_id;
	private AdRequest last_request;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String id) {
		ad_unit_id = id;
	}

	public void setAdSize(AdSize size) {
		setMinimumHeight((int) (size.height * getResources().getDisplayMetrics().density));
	}

	public void loadAd(AdRequest request) {
		last_request = request;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
