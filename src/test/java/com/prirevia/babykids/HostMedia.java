package com.prirevia.babykids;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The host's media provider, played by the tests: a scanned file gets a content uri (as a camera
 * intent with a file output asks for), and inserted images are written to files.
 */
public class HostMedia extends ContentProvider {
	static final Map<Uri, File> images = new HashMap<Uri, File>();
	/** While false, an image cannot be opened for writing (as with no SD card). */
	static boolean writable = true;
	/** While false, the store takes no image: insert gives no uri (as with no storage at all). */
	static boolean inserting = true;

	static void install() {
		images.clear();
		writable = true;
		inserting = true;
		Robolectric.setupContentProvider(HostMedia.class, "media");
	}

	public boolean onCreate() {
		return true;
	}

	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if (method.equals("scan_file")) {
			Uri scanned = Uri.parse("content://media/external/file/" + (images.size() + 1));
			images.put(scanned, new File(arg));
			out.putParcelable(Intent.EXTRA_STREAM, scanned);
		}
		return out;
	}

	public Uri insert(Uri uri, ContentValues values) {
		if (!inserting)
			return null;
		Uri image = Uri.withAppendedPath(uri, Integer.toString(images.size() + 1));
		images.put(image, new File(getContext().getCacheDir(), "media_" + images.size() + ".jpg"));
		return image;
	}

	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!writable || !images.containsKey(uri))
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(images.get(uri), ParcelFileDescriptor.parseMode(mode));
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return null;
	}

	public String getType(Uri uri) {
		return "image/jpeg";
	}

	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
