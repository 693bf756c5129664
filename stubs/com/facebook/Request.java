// Stand-in for the Facebook SDK's Request (a sign-in service, not rebuilt): only the "me" request
// that this project makes. It answers with the session's user on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		public void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(session.isOpened() ? session.user : null, new Response());
			}
		});
	}
}
