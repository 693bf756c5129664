// Stand-in for the Facebook SDK's LoginButton (a sign-in service, not rebuilt): a plain button
// that keeps what it is given; pressing it signs nobody in.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.List;

public class LoginButton extends Button {
	private Fragment fragment;
	private List<String> read_permissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setReadPermissions(List<String> permissions) {
		read_permissions = permissions;
	}
}
