/*
 * Declares request codes and a callback that receives an activity result's request code, result
 * code and returned Intent.
 */
package com.prirevia.androquirk;

import android.content.Intent;

/**
 * Interface that receives intents
 */
public interface ReceiveIntentInterface {

	public static final int REQUEST_SELECTTEMPLATE = 1;
    public static final int REQUEST_FACELOGIC = 3;
    public static final int REQUEST_FACEBOOK_AUTHORIZE = 9;

	public void receiveIntent(int requestCode, int resultCode, Intent data) ;

}
