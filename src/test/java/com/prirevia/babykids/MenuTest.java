/*
 * Robolectric tests for BabyKids' options menu: save, share, reset, about, exit and Facebook
 * logout. Each test starts from MainScreenTest.placeFace, which gives a screen with a face on a
 * template. It then checks the files written, the intents started, the dialogs shown and the view
 * visibility that follow. Menu state is always read through menu, which rebuilds the menu the way
 * the activity would show it at that moment. LoginFragmentAccess replays a Facebook login round
 * trip against the intro dialog's fragment, and signOut closes any session a test opened.
 */
package com.prirevia.babykids;

import static com.prirevia.babykids.MainScreenTest.GREEN;
import static com.prirevia.babykids.MainScreenTest.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.Session;
import com.facebook.model.GraphLocation;
import com.facebook.model.GraphUser;
import com.google.android.gms.ads.AdView;
import com.prirevia.androquirk.FQCanvas;
import com.prirevia.androquirk.R;
import com.prirevia.stubs.MakerServers;
import com.prirevia.tools.ServersTest;
import com.prirevia.tools.share.Register;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * The active Facebook session is process-wide, so closing it and clearing its token after each
	 * test keeps one test's login from showing logout items or the Facebook button in the next.
	 */
	@After
	public void signOut() {
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
	}

	/** The options menu as the activity prepares it now. */
	private static Menu menu(BabyKids main) {
		// A new RoboMenu each call: create inflates the items and prepare then sets their
		// visibility from the activity's current state, so calling this after each action reads
		// the menu as it looks now.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static boolean shows(BabyKids main, int item) {
		// Menu.findItem returns null for an id not in the menu, so an unknown item fails here with
		// a NullPointerException instead of reading as hidden.
		return menu(main).findItem(item).isVisible();
	}

	@Test
	public void saveWritesTheMergedPictureToTheGallery() throws Exception {
		BabyKids main = MainScreenTest.placeFace().get();
		FQCanvas canvas = MainScreenTest.canvas(main);
		canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(main).clickMenuItem(R.id.menu_save);
		// The save goes to Pictures/BabyKids in external storage; exactly one file there means
		// this save wrote once and the folder held nothing before.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/BabyKids").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith("BabyKids_"));
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		// Pixel (100, 110) is read in the saved picture's own coordinates, so a green face there
		// shows the file holds the merged picture, not a screen capture.
		assertTrue(near(GREEN, picture.getPixel(100, 110)));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("saved"));

		// one tap selects the face: x 190 is in its box on the 320x340 screen (x 108 to 210), not in the picture's (72 to 168)
		MainScreenTest.tap(canvas, 190, 120);
		// The flip control appears only once the face is selected, so this shows the canvas still
		// takes taps in screen coordinates after saving.
		assertEquals(View.VISIBLE, main.findViewById(R.id.flip).getVisibility());
	}

	@Test
	public void shareOffersTheWrittenPictureOrAlertsWhenItCannotBeWritten() throws Exception {
		HostMedia.install();
		BabyKids main = MainScreenTest.placeFace().get();
		shadowOf(main).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// HostMedia.images maps the shared stream Uri to the file behind it, so the test decodes
		// the very picture the chooser would hand on.
		Bitmap picture = BitmapFactory.decodeFile(HostMedia.images.get(stream).getPath());
		assertTrue(near(GREEN, picture.getPixel(100, 110)));

		// With writable false the share writes nothing: no chooser starts and an alert dialog
		// shows instead.
		HostMedia.writable = false;
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(R.id.menu_share);
		assertNull(shadowOf(main).getNextStartedActivity());
		Dialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());

		// Turning inserting off as well gives a second failure path, which must open a new alert
		// of its own rather than leave the earlier one as the latest.
		HostMedia.inserting = false;
		shadowOf(main).clickMenuItem(R.id.menu_share);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNotSame(alert, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void resetStartsOverAboutShowsTheIntroExitFinishes() throws Exception {
		BabyKids main = MainScreenTest.placeFace().get();
		assertTrue(shows(main, R.id.menu_save));
		assertTrue(shows(main, R.id.menu_share));

		// Reset returns to the empty screen: save is hidden, fine-tune controls are gone, and the
		// next template pick carries reload "true" as a string extra.
		shadowOf(main).clickMenuItem(R.id.menu_reset);
		assertFalse(shows(main, R.id.menu_save));
		assertEquals(View.GONE, main.findViewById(R.id.finetune).getVisibility());
		main.findViewById(R.id.choosetemplate).performClick();
		assertEquals("true", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("reload"));

		Dialog intro = ShadowDialog.getLatestDialog();
		// The intro is closed through its guest button first, so the dialog found after the about
		// item can be told apart from it.
		intro.findViewById(R.id.guest).performClick();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		// Idling the main looper runs the posted work that shows the about dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog about = ShadowDialog.getLatestDialog();
		assertNotSame(intro, about);
		assertTrue(about.isShowing());
		// closing it again leaves the one banner
		about.findViewById(R.id.guest).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		LinearLayout main_layout = (LinearLayout) main.findViewById(R.id.mainlayout);
		// Closing a dialog through guest adds the banner (see StartTest), so counting AdView
		// children shows the second close did not add another one.
		int banners = 0;
		for (int i = 0; i < main_layout.getChildCount(); i++)
			if (main_layout.getChildAt(i) instanceof AdView)
				banners++;
		assertEquals(1, banners);

		shadowOf(main).clickMenuItem(R.id.menu_exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void facebookLoginRegistersPostsThePictureAndLogsOut() throws Exception {
		MakerServers.start();
		// Storage must be mounted for the picture posted to Facebook to be written first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<BabyKids> controller = MainScreenTest.placeFace();
		BabyKids main = controller.get();
		// Registration runs in the background; the uuid is empty until the server has answered.
		ServersTest.await(() -> !Register.getUUID().isEmpty());
		String uuid = Register.getUUID();
		LoginFragmentAccess login = new LoginFragmentAccess(controller);

		// a login result opens nothing by itself
		login.result();
		assertEquals(View.GONE, main.findViewById(R.id.fbook).getVisibility());
		assertFalse(shows(main, R.id.menu_facebook_logout));

		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("first_name", "Ann");
		// A session opened with a user whose location is Utrecht; the city must reach the
		// registration sent below.
		Session.openForTest("token-2", new GraphUser(fields, new GraphLocation("Utrecht", "NL")));
		// The current size is the index the next registration will take, so sent below is exactly
		// the entry this login added.
		int registrations = MakerServers.facebook_users.size();
		login.result();
		ServersTest.await(() -> main.findViewById(R.id.fbook).getVisibility() == View.VISIBLE);
		Map<String, String> sent = MakerServers.facebook_users.get(registrations);
		assertEquals(uuid, sent.get("fq_uuid"));
		assertEquals("Utrecht", sent.get("fb_location_city"));
		// After login the intro dialog swaps the login button for its continue button.
		assertEquals(View.VISIBLE, login.view(R.id.letsgo).getVisibility());
		assertEquals(View.GONE, login.view(R.id.login_button).getVisibility());
		assertTrue(shows(main, R.id.menu_facebook_logout));

		int shared = MakerServers.shared.size();
		main.findViewById(R.id.fbook).performClick();
		ServersTest.await(() -> MakerServers.shared.size() == shared + 1);
		// The post is found by uuid because the shared map can also hold posts made by other
		// tests.
		MakerServers.Shared post = MakerServers.shared.values().stream()
				.filter(s -> s.fq_uuid.equals(uuid)).findFirst().get();
		Bitmap picture = BitmapFactory.decodeByteArray(post.shot, 0, post.shot.length);
		assertTrue(near(GREEN, picture.getPixel(100, 110)));
		ServersTest.await(() -> ShadowToast.getTextOfLatestToast().contains("posted"));
		// one login, one registration
		assertEquals(registrations + 1, MakerServers.facebook_users.size());

		shadowOf(main).clickMenuItem(R.id.menu_facebook_logout);
		// Logging out closes the session and hides both the Facebook button and the logout item.
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals(View.GONE, main.findViewById(R.id.fbook).getVisibility());
		assertFalse(shows(main, R.id.menu_facebook_logout));
	}

	/** The intro dialog's fragment, whose login button starts Facebook's login screen. */
	static class LoginFragmentAccess {
		/**
		 * The controller drives pause and resume around the result, and the fragment is what
		 * starts the login.
		 */
		final ActivityController<BabyKids> controller;
		final android.support.v4.app.DialogFragment fragment;

		LoginFragmentAccess(ActivityController<BabyKids> controller) {
			this.controller = controller;
			// The fragment is found by its tag, so it must already have been added by the
			// activity, otherwise the field is null and later calls fail.
			fragment = (android.support.v4.app.DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("LoginFragment");
		}

		/** As Android orders it: the login screen pauses BabyKids, its result comes, then onResume. */
		void result() {
			// Started from the fragment, so the result is routed back through the fragment's own
			// handling, not straight to the activity.
			fragment.startActivityForResult(new Intent("com.facebook.LoginActivity"), 0xface);
			ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
			controller.pause();
			shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
			controller.resume();
			// Work the result posted to the main looper runs before the caller checks the screen.
			shadowOf(Looper.getMainLooper()).idle();
		}

		View view(int id) {
			return fragment.getDialog().findViewById(id);
		}
	}
}
