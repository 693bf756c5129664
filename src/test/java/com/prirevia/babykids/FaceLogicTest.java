package com.prirevia.babykids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.prirevia.androquirk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaceLogicTest {

	/** The gallery app's provider, as the host would have it: one picture, its row with one column. */
	public static class Gallery extends ContentProvider {
		static File picture;
		static String column;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { column });
			cursor.addRow(new Object[] { picture.getPath() });
			return cursor;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void writeJpeg(OutputStream out, int colour) throws IOException {
		Bitmap face = Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888);
		face.eraseColor(colour);
		face.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	private BabyKids main;
	private ShadowActivity.IntentForResult request;

	/** The face screen as BabyKids opens it with "upload"; after "start over" it asks for a reload. */
	private FaceLogic startFaceLogic(boolean start_over) {
		if (main == null) {
			main = Robolectric.buildActivity(BabyKids.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (start_over)
			shadowOf(main).clickMenuItem(R.id.menu_reset);
		main.findViewById(R.id.upload).performClick();
		request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FaceLogic.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(3, request.requestCode);
		FaceLogic face_logic = Robolectric.buildActivity(FaceLogic.class, request.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return face_logic;
	}

	/** Whether the face view shows the default head (grey) rather than a face (red or green here). */
	private static boolean showsHead(FaceLogic face_logic) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) face_logic.findViewById(R.id.maleface)).getDrawable()).getBitmap();
		int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		return Math.abs(Color.red(centre) - Color.green(centre)) < 20;
	}

	private static String done(FaceLogic face_logic) {
		assertTrue(face_logic.findViewById(R.id.flogic_done).isEnabled());
		face_logic.findViewById(R.id.flogic_done).performClick();
		assertTrue(face_logic.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(face_logic).getResultCode());
		return shadowOf(face_logic).getResultIntent().getStringExtra("image_male");
	}

	private void pickFromGallery(FaceLogic face_logic, String column, boolean image) throws IOException {
		Gallery.picture = new File(face_logic.getCacheDir(), "gallery_face.jpg");
		Gallery.column = column;
		if (image)
			writeJpeg(new FileOutputStream(Gallery.picture), Color.rgb(200, 40, 40));
		else
			Files.write(Gallery.picture.toPath(), "no image".getBytes());
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
		face_logic.findViewById(R.id.gallery_male).performClick();
		Intent pick = shadowOf(face_logic).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(face_logic).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://test.gallery/images/1")));
	}

	@Test
	public void galleryPickShowsTheFaceAndDoneReturnsItsPath() throws Exception {
		FaceLogic face_logic = startFaceLogic(true);
		assertTrue(showsHead(face_logic));
		assertFalse(face_logic.findViewById(R.id.flogic_done).isEnabled());
		LinearLayout layout = (LinearLayout) face_logic.findViewById(R.id.facelogiclayout);
		assertTrue(layout.getChildAt(0) instanceof AdView);

		pickFromGallery(face_logic, MediaStore.Images.Media.DATA, true);
		assertFalse(showsHead(face_logic));
		String path = done(face_logic);
		assertTrue(new File(path).isFile());

		// BabyKids keeps the face and, with no template yet, opens the selector
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(face_logic).getResultIntent());
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TemplateSelect.class.getName(), next.intent.getComponent().getClassName());
	}

	@Test
	public void galleryPickNeedsNoPathColumnAndTakesNoFileThatIsNoImage() throws Exception {
		FaceLogic face_logic = startFaceLogic(true);
		pickFromGallery(face_logic, MediaStore.Images.Media.DISPLAY_NAME, true);
		assertFalse(showsHead(face_logic));

		FaceLogic again = startFaceLogic(true);
		pickFromGallery(again, MediaStore.Images.Media.DATA, false);
		assertTrue(showsHead(again));
		assertFalse(again.findViewById(R.id.flogic_done).isEnabled());
	}

	@Test
	public void cameraShotIsTakenAsTheFace() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HostMedia.install();
		FaceLogic face_logic = startFaceLogic(true);
		face_logic.findViewById(R.id.camera_male).performClick();
		Intent capture = shadowOf(face_logic).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(face_logic.getContentResolver().openOutputStream(output), Color.rgb(40, 200, 40));
		shadowOf(face_logic).receiveResult(capture, Activity.RESULT_OK, null);

		assertFalse(showsHead(face_logic));
		assertEquals(HostMedia.images.get(output).getPath(), done(face_logic));
	}

	@Test
	public void cameraAnsweringWithoutAPictureKeepsTheFaceChosenBefore() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HostMedia.install();
		FaceLogic face_logic = startFaceLogic(true);
		pickFromGallery(face_logic, MediaStore.Images.Media.DATA, true);
		face_logic.findViewById(R.id.camera_male).performClick();
		Intent capture = shadowOf(face_logic).getNextStartedActivityForResult().intent;
		face_logic.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).close();
		shadowOf(face_logic).receiveResult(capture, Activity.RESULT_OK, null);

		assertEquals("Problem opening camera image.", ShadowToast.getTextOfLatestToast());
		assertFalse(showsHead(face_logic));
		// done returns the gallery face's copy
		assertArrayEquals(Files.readAllBytes(Gallery.picture.toPath()), Files.readAllBytes(new File(done(face_logic)).toPath()));
	}

	@Test
	public void cameraWithoutStorageShowsTheAlert() {
		FaceLogic face_logic = startFaceLogic(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		face_logic.findViewById(R.id.camera_male).performClick();
		assertNull(shadowOf(face_logic).getNextStartedActivityForResult());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void reloadDropsTheFacePickedBefore() throws Exception {
		FaceLogic face_logic = startFaceLogic(true);
		pickFromGallery(face_logic, MediaStore.Images.Media.DATA, true);
		done(face_logic);

		// opened again: the face is still there; after "start over" it is not
		assertFalse(showsHead(startFaceLogic(false)));
		FaceLogic reloaded = startFaceLogic(true);
		assertTrue(showsHead(reloaded));
		assertFalse(reloaded.findViewById(R.id.flogic_done).isEnabled());
	}
}
