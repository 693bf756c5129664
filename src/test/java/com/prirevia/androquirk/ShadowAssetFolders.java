package com.prirevia.androquirk;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix, for every test and the start (robolectric.properties): Robolectric's AssetManager
 * lists each file below a folder of the resource apk with its path, where Android lists the
 * folder's own entries (files and sub-folders). This gives Android's listing.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetFolders extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] below = ShadowArscAssetManager14.nativeList(ptr, path);
		if (below == null)
			return null;
		LinkedHashSet<String> entries = new LinkedHashSet<String>();
		for (String name : below)
			entries.add(name.split("/")[0]);
		return entries.toArray(new String[0]);
	}
}
