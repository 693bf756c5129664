/*
 * Tests TemplateSelect as BabyKids starts it. startSelector builds a fresh BabyKids, presses a
 * button, checks that request code 1 asks for TemplateSelect, and builds that activity from the
 * captured intent. It waits until the grid is filled or the selector has finished on its own. The
 * fields main and request keep the last start, so a test can hand the selector's result back to
 * BabyKids. The tests cover the category spinner, a tapped or random choice, the promo dialog and
 * a scan resumed after a pause.
 */
package com.prirevia.babykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;
import com.prirevia.androquirk.R;
import com.prirevia.tools.ServersTest;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TemplateSelectTest {
	/**
	 * The BabyKids built by the latest startSelector call; each call replaces it.
	 */
	private BabyKids main;
	/**
	 * The request BabyKids made, kept so its intent can be passed back with receiveResult.
	 */
	private ShadowActivity.IntentForResult request;

	/** Presses a main-screen button and starts the selector it asks for, once its list is loaded. */
	private TemplateSelect startSelector(int button) throws Exception {
		main = Robolectric.buildActivity(BabyKids.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(button).performClick();
		request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TemplateSelect.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(1, request.requestCode);
		// Robolectric only records started activities, so the selector is built here from the
		// recorded intent.
		final TemplateSelect select = Robolectric.buildActivity(TemplateSelect.class, request.intent).setup().get();
		// Either condition ends the wait, because surprise-me finishes with a result without
		// filling the grid.
		ServersTest.await(() -> select.isFinishing()
				|| ((GridView) select.findViewById(R.id.templategrid)).getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		return select;
	}

	private static void chooseCategory(TemplateSelect select, int position) {
		((Spinner) select.findViewById(R.id.catspinner)).setSelection(position);
		// Selecting a spinner item posts its listener call, which runs only when the main looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsCleanedCategoriesAndReturnsTheTappedTemplate() throws Exception {
		TemplateSelect select = startSelector(R.id.choosetemplate);
		Spinner spinner = (Spinner) select.findViewById(R.id.catspinner);
		assertEquals(2, spinner.getAdapter().getCount());
		// Folder names are cleaned for display: the category returned as "02_Little.Heroes" shows
		// as "Little Heroes", with the number prefix dropped and dots turned to spaces.
		assertEquals("Baby: Animals", spinner.getAdapter().getItem(0));
		assertEquals("Little Heroes", spinner.getAdapter().getItem(1));
		LinearLayout layout = (LinearLayout) select.findViewById(R.id.templateselectlayout);
		// The selector's ad banner is the last child of its layout.
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);

		chooseCategory(select, 1);
		GridView grid = (GridView) select.findViewById(R.id.templategrid);
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++)
			assertNotNull(((ImageView) grid.getAdapter().getView(i, null, grid)).getDrawable());

		// Position 1 in the Little Heroes grid is the template "pilot", which comes back with the
		// category's folder name.
		grid.performItemClick(null, 1, 0);
		assertTrue(select.isFinishing());
		Intent result = shadowOf(select).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals("02_Little.Heroes", result.getStringExtra("overlay_category"));
		assertEquals("pilot", result.getStringExtra("overlay_name"));

		// BabyKids keeps the template and asks for a face next
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FaceLogic.class.getName(), next.intent.getComponent().getClassName());
		// Request code 3 asks FaceLogic for the face that goes on the chosen template.
		assertEquals(3, next.requestCode);

		// a new start remembers the category
		TemplateSelect again = startSelector(R.id.choosetemplate);
		// A second selector opens on category 1, the one picked in the first.
		assertEquals(1, ((Spinner) again.findViewById(R.id.catspinner)).getSelectedItemPosition());
	}

	@Test
	public void surpriseMeReturnsATemplateWithoutATap() throws Exception {
		TemplateSelect select = startSelector(R.id.random);
		// Surprise-me finishes before any tap, so the result is already set once startSelector
		// returns.
		assertTrue(select.isFinishing());
		Intent result = shadowOf(select).getResultIntent();
		String category = result.getStringExtra("overlay_category");
		String name = result.getStringExtra("overlay_name");
		// AssetManager.open throws for a missing asset, so this shows the random choice names a
		// template whose original image exists under overlays.
		assertNotNull(RuntimeEnvironment.getApplication().getAssets()
				.open("overlays/" + category + "/" + name + "_original.jpg"));
	}

	@Test
	public void leavingACategoryWithPromoOffersItUnlessInstalled() throws Exception {
		TemplateSelect select = startSelector(R.id.choosetemplate);
		Dialog before = ShadowDialog.getLatestDialog();
		chooseCategory(select, 1);
		Dialog promo = ShadowDialog.getLatestDialog();
		// Selecting category 1 opened a new dialog, the promo, with a market button.
		assertNotSame(before, promo);
		assertTrue(promo.isShowing());
		assertNotNull(promo.findViewById(R.id.promo_market));
		promo.findViewById(R.id.promo_cont).performClick();

		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.prirevia.babyanimals";
		// Once the promoted package counts as installed, selecting the same category again must
		// not open a new promo.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		chooseCategory(select, 0);
		chooseCategory(select, 1);
		// The latest dialog being the same object shows no new dialog was created.
		assertSame(promo, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aScanStoppedByAPauseRunsAgainOnResume() throws Exception {
		// the scan has not run when the screen pauses
		CountDownLatch release = MainScreenTest.holdBackground();
		// The activity is built and paused while the held-back scan has not yet run.
		ActivityController<TemplateSelect> controller = Robolectric.buildActivity(TemplateSelect.class).setup();
		controller.pause();
		// Releasing only after the pause lets the scan proceed with the screen already paused;
		// resume must then run it again.
		release.countDown();
		TemplateSelect select = controller.resume().get();
		ServersTest.await(() -> ((GridView) select.findViewById(R.id.templategrid)).getAdapter() != null);
		// The full category list appears, showing the scan ran again after resume.
		assertEquals(2, ((Spinner) select.findViewById(R.id.catspinner)).getAdapter().getCount());
	}
}
