/*
 * Requests the logged-in user's profile through the Facebook SDK, then sends it along with the
 * given fq_uuid and the session's access token to a registration server as query parameters. The
 * callback's onFacebookLogin runs in every outcome: when no user data arrives, when the server
 * answers, and when the request fails. The caller therefore learns only that the attempt finished,
 * not whether registration succeeded.
 */
package com.prirevia.tools.share;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphLocation;
import com.facebook.model.GraphUser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class FacebookHelpers {
	public static final String TAG = "FacebookHelpers";

	public interface PrireviaCallback {
		public void onFacebookLogin();
	}

	public static void registerWithPrirevia(final Session session, final String fq_uuid, final PrireviaCallback callback) {
		// Read before the async request so the inner callbacks can use it as a final local.
		final String act = session.getAccessToken();
		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				Log.v(TAG,"facebook request finished "+fq_uuid);
				if (user != null) {
					String email = (String)user.getProperty("email");
	        		RequestParams params = new RequestParams();
	        		GraphLocation loc = user.getLocation();
	        		params.put("fq_uuid", fq_uuid);
	        		params.put("fb_fname", user.getFirstName());
	        		params.put("fb_lname", user.getLastName());
	        		params.put("fb_uname", user.getUsername());
	        		params.put("fb_link", user.getLink());
	        		// Both location fields are always sent; a user without a location gets
	        		// "unknown" in each.
	        		if (loc != null)
	        		{
		        		params.put("fb_location_city", loc.getCity());
		        		params.put("fb_location_country", loc.getCountry());
	        		}
	        		else
	        		{
	        			params.put("fb_location_city", "unknown");
		        		params.put("fb_location_country", "unknown");
	        		}
	        		// Birthday, email and token below follow the same rule: a null value is sent
	        		// as "unknown", so the server always gets every key.
	        		String bd = user.getBirthday();
	        		if (bd != null)
	        			params.put("fb_birthday", user.getBirthday());
	        		else
	        			params.put("fb_birthday", "unknown");
	        		if (email != null)
	        			params.put("fb_email", email);
	        		else
	        			params.put("fb_email", "unknown");
	        		if (act != null)
	        			params.put("fb_accesstoken", act);
	        		else
	        			params.put("fb_accesstoken", "unknown");
	        	Log.v(TAG,"registering");
	        	AsyncHttpClient client = new AsyncHttpClient();
	        	// Sent as a GET, so all fields, including the access token, travel in the query
	        	// string.
	        	client.get("https://register.photoapp.example/facebook/", params, new AsyncHttpResponseHandler() {
	    		    @Override
	    		    public void onSuccess(int statusCode, Header[] headers, byte[] byteresponse) {
	    		    	String response = new String(byteresponse);
	    		    	Log.v(TAG, "success: "+response);
	    		    	// The response body is only logged; the callback carries no result.
	    		    	callback.onFacebookLogin();
	    		    }
	                @Override
	                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
	                {
	        		    	String response = errorResponse != null ? new String(errorResponse) : "";
	        		    	Log.v(TAG, "error: "+response);
	        		    	// Same call as on success, so the caller continues the same way
	        		    	// whether or not registration worked.
	        		    	callback.onFacebookLogin();
	                }
	        	});
				}
				else
				{
					Log.v(TAG, "cannot get facebook user data");
					// A null user means the profile request returned no data; registration is
					// skipped.
					callback.onFacebookLogin();
				}
			}});
	}
}
