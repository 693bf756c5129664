/*
 * A single test launching BabyKids as the home launcher would. It checks the main screen's
 * starting buttons and the intro dialog. It also checks that the ad banner is added only once the
 * intro is closed as a guest, after which the banner, canvas and toolbar fill the main layout
 * between them.
 */
package com.prirevia.babykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.prirevia.androquirk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsEmptyMainScreenAndIntroThenBanner() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		BabyKids activity = Robolectric.buildActivity(BabyKids.class, launch).setup().get();
		// Idling runs the posted work that opens the intro dialog.
		shadowOf(Looper.getMainLooper()).idle();

		// main screen in NO_UPLOAD_YET: template and upload only
		assertEquals(View.VISIBLE, activity.findViewById(R.id.choosetemplate).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.upload).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.random).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.finetune).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.fbook).getVisibility());

		// the intro: Facebook login or guest
		Dialog intro = ShadowDialog.getLatestDialog();
		assertTrue(intro.isShowing());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.login_button).getVisibility());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.guest).getVisibility());
		assertEquals(View.GONE, intro.findViewById(R.id.letsgo).getVisibility());

		LinearLayout main_layout = (LinearLayout) activity.findViewById(R.id.mainlayout);
		// While the intro is open, the top of the main layout is not a banner yet.
		assertTrue(!(main_layout.getChildAt(0) instanceof AdView));
		intro.findViewById(R.id.guest).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!intro.isShowing());
		assertTrue(main_layout.getChildAt(0) instanceof AdView);

		// the banner is 50 dp high; the canvas and the toolbar share the rest of the window
		View banner = main_layout.getChildAt(0);
		View canvas = activity.findViewById(R.id.fqcanvas);
		View toolbar = activity.findViewById(R.id.buttonbox);
		float density = activity.getResources().getDisplayMetrics().density;
		// A one-pixel tolerance allows for rounding of dp to pixels; at density 1.5 the banner
		// should be 75 pixels high, plus or minus one.
		assertEquals(50 * density, banner.getHeight(), 1);
		assertTrue(canvas.getHeight() > 0);
		// An exact sum means the three views take up the whole layout, with no other child or
		// leftover space.
		assertEquals(main_layout.getHeight(), banner.getHeight() + canvas.getHeight() + toolbar.getHeight());
	}
}
