/*
 * Asks the media scanner to index one file path: the constructor connects, the connected callback
 * submits the scan, and completion disconnects.
 */
package com.prirevia.androquirk;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

class MyScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	final MediaScannerConnection connection;
	final String to_scan;

	public MyScanner(Context context, String scan_path) {
		to_scan = scan_path;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	public void onMediaScannerConnected() {
		connection.scanFile(to_scan, null);
	}

	public void onScanCompleted(String path, Uri calledback_uri) {
		connection.disconnect();
	}
}
