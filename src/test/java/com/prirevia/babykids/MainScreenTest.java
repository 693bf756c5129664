package com.prirevia.babykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.prirevia.androquirk.FQCanvas;
import com.prirevia.androquirk.R;
import com.prirevia.androquirk.ShadowFaceFinder;
import com.prirevia.tools.ServersTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen with the knight template (hole about x 72..168, y 60..180, eyes at y 105) and
 * a face that is green on its left half and red on its right.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static final int GREEN = Color.rgb(0, 200, 0);
	static final int RED = Color.rgb(200, 0, 0);
	static final int SKIN = 0xFFD8A888;
	static final int BACKGROUND = 0xFF8090A0;

	private ActivityController<BabyKids> controller;

	/** BabyKids given a template, then a face, as the selector and the face screen return them. */
	static ActivityController<BabyKids> placeFace() throws Exception {
		ActivityController<BabyKids> controller = Robolectric.buildActivity(BabyKids.class).setup();
		BabyKids main = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.choosetemplate).performClick();
		ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(select.intent, Activity.RESULT_OK, new Intent()
				.putExtra("overlay_category", "02_Little.Heroes").putExtra("overlay_name", "knight"));

		ShadowActivity.IntentForResult upload = shadowOf(main).getNextStartedActivityForResult();
		Bitmap face = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		face.eraseColor(GREEN);
		for (int y = 0; y < 100; y++)
			for (int x = 50; x < 100; x++)
				face.setPixel(x, y, RED);
		File file = new File(main.getCacheDir(), "face.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			face.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		shadowOf(main).receiveResult(upload.intent, Activity.RESULT_OK, new Intent().putExtra("image_male", file.getPath()));
		awaitDisplay(main);
		return controller;
	}

	static void awaitDisplay(BabyKids main) throws InterruptedException {
		ServersTest.await(() -> main.findViewById(R.id.finetune).getVisibility() == View.VISIBLE);
	}

	static FQCanvas canvas(BabyKids main) {
		return (FQCanvas) main.findViewById(R.id.fqcanvas);
	}

	/** A pixel of the picture as it would be saved. */
	static int pixel(BabyKids main, int x, int y) {
		return canvas(main).get_merged_image().getPixel(x, y);
	}

	static boolean near(int expected, int actual) {
		return Color.alpha(actual) == 255 && Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}

	private static void touch(View view, int action, long down_time, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(down_time, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private static void drag(View view, int dx) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down, 150, 200);
		Thread.sleep(150);
		touch(view, MotionEvent.ACTION_MOVE, down, 150 + dx, 200);
		touch(view, MotionEvent.ACTION_UP, down, 150 + dx, 200);
	}

	/** Holds AsyncTask's serial queue, so that work queued after it waits until release. */
	static CountDownLatch holdBackground() {
		final CountDownLatch release = new CountDownLatch(1);
		AsyncTask.execute(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		});
		return release;
	}

	/** Presses the merge button with the background queue held; the latch lets the merge run. */
	private static CountDownLatch startHeldMerge(BabyKids main) {
		CountDownLatch release = holdBackground();
		main.findViewById(R.id.finetune).performClick();
		main.findViewById(R.id.colorcorrect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return release;
	}

	static void tap(View view, int x, int y) {
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down, x, y);
		touch(view, MotionEvent.ACTION_UP, down, x, y);
	}

	@Test
	public void faceShowsUnderTheHoleAndTheTemplateAroundIt() throws Exception {
		BabyKids main = placeFace().get();
		assertTrue(near(GREEN, pixel(main, 100, 110)));
		assertTrue(near(RED, pixel(main, 140, 110)));
		assertTrue(near(BACKGROUND, pixel(main, 20, 20)));
		assertEquals(0, Color.alpha(pixel(main, 120, 170)));
		// no face is found on the host: the user is asked to place it
		assertTrue(ShadowToast.getTextOfLatestToast().contains("fine tune"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.random).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.flip).getVisibility());
	}

	@Test
	public void aFoundFaceIsScaledByItsEyeDistance() throws Exception {
		// eyes 19 pixels apart at (50, 40) in the face; 38 apart in the template: twice the size
		ShadowFaceFinder.face_midpoint = new float[] { 50, 40 };
		ShadowFaceFinder.face_eyes_distance = 19;
		try {
			BabyKids main = placeFace().get();
			assertTrue(near(GREEN, pixel(main, 80, 110)));
			assertTrue(near(GREEN, pixel(main, 110, 170)));
			assertTrue(near(RED, pixel(main, 140, 170)));
		} finally {
			ShadowFaceFinder.face_midpoint = null;
		}
	}

	@Test
	public void dragMovesTheFaceAndTapOutsideFoldsIt() throws Exception {
		BabyKids main = placeFace().get();
		main.findViewById(R.id.finetune).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.flip).getVisibility());

		// 40 pixels right: the face's left edge goes from x 72 to about 110
		drag(canvas(main), 40);
		assertEquals(0, Color.alpha(pixel(main, 100, 110)));
		assertTrue(near(GREEN, pixel(main, 130, 110)));

		tap(canvas(main), 5, 5);
		assertEquals(View.GONE, main.findViewById(R.id.flip).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.finetune).getVisibility());
		assertEquals(0, Color.alpha(pixel(main, 100, 110)));
		assertTrue(near(GREEN, pixel(main, 130, 110)));
	}

	@Test
	public void scaleAndRotateOnlyWhileAFaceIsSelected() throws Exception {
		BabyKids main = placeFace().get();
		main.findViewById(R.id.scale_up).performClick();
		main.findViewById(R.id.rotate_right).performClick();
		assertEquals(1f, canvas(main).get_scale(), 1e-6);
		assertEquals(0f, canvas(main).get_angle(), 1e-6);

		main.findViewById(R.id.finetune).performClick();
		main.findViewById(R.id.scale_up).performClick();
		assertEquals(1.02f, canvas(main).get_scale(), 1e-6);
		main.findViewById(R.id.scale_down).performClick();
		assertEquals(1f, canvas(main).get_scale(), 1e-6);
		main.findViewById(R.id.rotate_right).performClick();
		assertEquals(0.0785f, canvas(main).get_angle(), 1e-6);
		main.findViewById(R.id.rotate_left).performClick();
		assertEquals(0f, canvas(main).get_angle(), 1e-6);
	}

	@Test
	public void flipMirrorsTheFace() throws Exception {
		BabyKids main = placeFace().get();
		main.findViewById(R.id.finetune).performClick();
		main.findViewById(R.id.flip).performClick();
		assertTrue(near(RED, pixel(main, 100, 110)));
		assertTrue(near(GREEN, pixel(main, 140, 110)));
	}

	@Test
	public void mergeButtonMatchesColoursAndKeepsTheFineTuning() throws Exception {
		BabyKids main = placeFace().get();
		main.findViewById(R.id.finetune).performClick();
		drag(canvas(main), 40);
		main.findViewById(R.id.colorcorrect).performClick();
		ServersTest.await(() -> near(SKIN, pixel(main, 130, 110)));
		assertEquals(0, Color.alpha(pixel(main, 100, 110)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.finetune).getVisibility());

		// the merge leaves no face selected: a drag moves nothing
		Bitmap merged = canvas(main).get_merged_image();
		drag(canvas(main), 40);
		assertTrue(merged.sameAs(canvas(main).get_merged_image()));
	}

	@Test
	public void rotationKeepsThePictureAndTheToolbar() throws Exception {
		ActivityController<BabyKids> controller = placeFace();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		BabyKids main = controller.get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.finetune).getVisibility());
		assertTrue(near(GREEN, pixel(main, 100, 110)));
		assertTrue(near(RED, pixel(main, 140, 110)));
	}

	@Test
	public void mergeResultReachesTheRecreatedActivity() throws Exception {
		ActivityController<BabyKids> controller = placeFace();
		// the merge finishes after the re-creation
		CountDownLatch release = startHeldMerge(controller.get());
		controller.recreate();
		BabyKids recreated = controller.get();
		assertEquals(View.GONE, recreated.findViewById(R.id.finetune).getVisibility());

		release.countDown();
		awaitDisplay(recreated);
		assertTrue(near(SKIN, pixel(recreated, 100, 110)));

		// it knows the face: a new template places it without the face screen
		recreated.findViewById(R.id.choosetemplate).performClick();
		ShadowActivity.IntentForResult select = shadowOf(recreated).getNextStartedActivityForResult();
		shadowOf(recreated).receiveResult(select.intent, Activity.RESULT_OK, new Intent()
				.putExtra("overlay_category", "02_Little.Heroes").putExtra("overlay_name", "knight"));
		assertNull(shadowOf(recreated).getNextStartedActivityForResult());
		ServersTest.await(() -> near(GREEN, pixel(recreated, 100, 110)));
	}

	@Test
	public void theAppComesBackAfterItsProcessDiedDuringAMerge() throws Exception {
		ActivityController<BabyKids> controller = placeFace();
		CountDownLatch release = startHeldMerge(controller.get());
		Bundle saved = new Bundle();
		controller.pause().saveInstanceState(saved).stop();

		// a new process has only the saved state, with the merge's fragment in it
		BabyKids restored = Robolectric.buildActivity(BabyKids.class).setup(saved).get();
		assertEquals(View.VISIBLE, restored.findViewById(R.id.choosetemplate).getVisibility());
		release.countDown();
		ServersTest.await(() -> controller.get().getFragmentManager().findFragmentByTag("merge") == null);
	}
}
