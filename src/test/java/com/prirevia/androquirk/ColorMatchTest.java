package com.prirevia.androquirk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorMatchTest {

	@Test
	public void faceOfOneColourTakesTheHoleColourAndKeepsItsAlpha() {
		// template: blue all round, skin-coloured in the hole at (10..29, 10..29)
		Bitmap original = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		original.eraseColor(Color.rgb(0, 0, 255));
		Bitmap holed = original.copy(Bitmap.Config.ARGB_8888, true);
		for (int y = 10; y < 30; y++)
			for (int x = 10; x < 30; x++) {
				original.setPixel(x, y, Color.rgb(200, 150, 120));
				holed.setPixel(x, y, Color.TRANSPARENT);
			}
		Bitmap face = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		face.eraseColor(Color.rgb(50, 80, 200));

		MergeData md = new MergeData();
		md.bounding_box_TL_x = 5;
		md.bounding_box_TL_y = 5;
		md.bounding_box_BR_x = 34;
		md.bounding_box_BR_y = 34;
		md.face_bb_right = 19;
		md.face_bb_bottom = 19;
		Androquirk.colormatch_merge_images(original, holed, face, md);

		int px = face.getPixel(7, 12);
		assertEquals(255, Color.alpha(px));
		assertTrue(Math.abs(Color.red(px) - 200) <= 2);
		assertTrue(Math.abs(Color.green(px) - 150) <= 2);
		assertTrue(Math.abs(Color.blue(px) - 120) <= 2);
	}
}
