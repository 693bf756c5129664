package com.prirevia.babykids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.prirevia.stubs.MakerServers;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does and writes what the screen shows to target/*.png. Run by
 * the README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		MakerServers.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		BabyKids activity = Robolectric.buildActivity(BabyKids.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		write(activity.getWindow().getDecorView(), "target/screen-main.png");
		Dialog intro = ShadowDialog.getLatestDialog();
		write(intro.getWindow().getDecorView(), "target/screen-intro.png");
		intro.findViewById(com.prirevia.androquirk.R.id.guest).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		write(activity.getWindow().getDecorView(), "target/screen-guest.png");
		System.out.println("Wrote target/screen-main.png, target/screen-intro.png and target/screen-guest.png");
	}

	private static void write(View view, String path) throws IOException {
		Bitmap shot = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(path)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
