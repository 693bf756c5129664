/*
 * Uploads a local image with extra text for a user to a share server, and fetches a shared image
 * and its extra text back by share id. Both methods are asynchronous and report only through their
 * callbacks. storeImage posts the file as multipart data, and on success the response body is
 * passed on as the share id. readImage chains two POSTs to the same fetch endpoint: first the
 * image bytes, then, only if that succeeded, the extra data. onSuccess fires only after both
 * succeed; a failure of either request ends in onFailure.
 */
package com.prirevia.tools.share;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

public class ShareObject {
	public static final String TAG = "AndroidTools";

	public interface ShareObjectCallback {
		public void onShared(boolean success, String share_uuid);
	};
	public interface FetchObjectCallback {
	    public void onSuccess(byte[] image, String extra_data);
	    public void onFailure();		
	}

	public static String storeImage(final String fq_uuid, final String image_path, final String extra_data, final ShareObjectCallback callback)
	{
		File myFile = new File(image_path);
		// Only logged; a missing file is actually handled by the FileNotFoundException from the
		// put below.
		if (myFile.isFile())
			Log.v(TAG,"file is present");
		else
			Log.v(TAG,"file is NOT present");
	
    	RequestParams params = new RequestParams();
    	try {
        	// This put is first and throws for a missing file, so in that case no request is sent
        	// and the catch reports failure.
        	params.put("shot", myFile);
        	params.put("fq_uuid", fq_uuid);
        	params.put("extra_data", extra_data);
      	
        	AsyncHttpClient client = new AsyncHttpClient();
        	Log.v(TAG,"posting to upload");
        	client.post("https://share.photoapp.example/gallery/upload.php", params, new AsyncHttpResponseHandler() {
	    		@Override
	    		public void onStart() { }
	
	    	    @Override
	    	    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	    	    	String rstring = new String(response);
     	    	    Log.v(TAG, "success: "+rstring);
     	    	    // The response body is handed over as the share id.
     	    	    callback.onShared(true, rstring);
     	    	}
	    	   
	    	    @Override
	    	    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
	    	    {
  	    	    	String response = errorResponse != null ? new String(errorResponse) : "";
   	    	    	Log.v(TAG, "error: "+response);
	    	    	// On failure the second argument holds the error body, not a share id.
	    	    	callback.onShared(false, response);
	    	    }

	    	    @Override
	    	    public void onRetry(int retryNo) {
	    	    }
    	    });
    	} 
    	catch( FileNotFoundException e ) {
    		Log.v(TAG, "file "+image_path+ " not found");
	    	callback.onShared(false, "file "+image_path+ " not found");
    	}
    			
		// The returned string carries no result; the share id arrives only through the callback.
		return "";
	}
	
	public static void readImage(final String share_uuid, final FetchObjectCallback callback) {
		AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
    	params.put("share_uuid", share_uuid);
    	// BinaryHttpResponseHandler accepts only these content types; a response with any other
    	// type goes to onFailure.
    	String[] allowedContentTypes = new String[] { "image/png", "image/jpeg" };
    	client.post("https://share.photoapp.example/gallery/fetch.php",
    	    params, new BinaryHttpResponseHandler(allowedContentTypes) {

    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, final byte[] data) {
    	        Log.v(TAG, "received image");
    	        // second request fetches the extra data stored with the image
            	RequestParams params = new RequestParams();
            	params.put("share_uuid", share_uuid);
            	// This flag is what makes the second request to the same endpoint return the extra
            	// data instead of the image.
            	params.put("fetch_extra_data", "true");
            	AsyncHttpClient client = new AsyncHttpClient();
            	client.post("https://share.photoapp.example/gallery/fetch.php", params, new AsyncHttpResponseHandler() {
    	    		@Override
    	    		public void onStart() { }
    	    	    @Override
    	    	    public void onSuccess(int statusCode, Header[] headers, byte[] byteresponse) {
    	    	    	String response = new String(byteresponse);
    	    	    	Log.v(TAG, "received extra data: "+response);
	    	    	    // The image bytes come from the outer response, captured as a final
	    	    	    // parameter, so both results reach the caller in one call.
	    	    	    callback.onSuccess(data, response);
    	    	    }   
    	    	    @Override
    	    	    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
    	    	    {
    	    	    	String response = errorResponse != null ? new String(errorResponse) : "";
    	    	    	Log.v(TAG, "error for extra_data: "+response);
    	    	    	callback.onFailure();
    	    	    }
    	    	    @Override
    	    	    public void onRetry(int retryNo) {
    	    	    }
    	    	});
    	    }
    	    @Override
    	    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
   	    	    Log.v(TAG, "error fetching image "+statusCode+" "+error.toString());
   	    	    // The extra-data request is never sent when the image fetch fails.
   	    	    callback.onFailure();
    	    }
    	});    	
	}
}
