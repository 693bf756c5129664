package com.prirevia.androquirk;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's face finder, played by the tests (robolectric.properties): finds no face, as on the
 * host, unless a test sets the one face to report.
 */
@Implements(FaceDetector.class)
public class ShadowFaceFinder {
	public static float[] face_midpoint = null;
	public static float face_eyes_distance;

	@Implementation
	protected int fft_detect(Bitmap bitmap) {
		return face_midpoint == null ? 0 : 1;
	}

	@Implementation
	protected void fft_get_face(FaceDetector.Face face, int i) {
		ReflectionHelpers.setField(face, "mMidPointX", face_midpoint[0]);
		ReflectionHelpers.setField(face, "mMidPointY", face_midpoint[1]);
		ReflectionHelpers.setField(face, "mEyesDist", face_eyes_distance);
		ReflectionHelpers.setField(face, "mConfidence", 0.5f);
	}
}
