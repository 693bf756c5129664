// Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt): only the members that
// this project calls. It never signs in by itself; openForTest opens a session as a finished
// sign-in would.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

public class Session {
	private static Session active_session = null;

	private final String access_token;
	final GraphUser user;
	private boolean opened = true;

	private Session(String access_token, GraphUser user) {
		this.access_token = access_token;
		this.user = user;
	}

	/** Opens the active session with this token and user, as a finished sign-in would. */
	public static Session openForTest(String access_token, GraphUser user) {
		active_session = new Session(access_token, user);
		return active_session;
	}

	public static Session getActiveSession() {
		return active_session;
	}

	public boolean isOpened() {
		return opened;
	}

	public String getAccessToken() {
		return access_token;
	}

	/** A sign-in result: the stand-in has no sign-in service, so it opens nothing. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		opened = false;
	}
}
