/*
 * Keeps an anonymous identifier per app name. onResume reads the stored fq_uuid and version from
 * private SharedPreferences named after the app; if no uuid is stored or the stored version
 * differs, it sends memory, screen and build details to the server and saves the response body as
 * the new uuid together with the version. fq_uuid_mem backs getUUID; onPause clears it and cancels
 * any pending request, so getUUID throws between onPause and the next onResume. RemoteLog.flush
 * relies on that throw to keep entries queued.
 */
package com.prirevia.tools.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class Register {
	public static final String TAG = "Register";
	
	/**
	 * Set from preferences before any server reply, so during a registration request getUUID
	 * returns the previously stored value rather than throwing.
	 */
	private static String fq_uuid_mem = null;
	private static AsyncHttpClient client = null;

	public interface RegisterCallback {
		public void onRegistered(String uuid);
	};
	// call this function from onPause in your Activity
	public static void onPause(Context context) {
		if (client != null) {
			client.cancelRequests(context, true);
			client = null;
		}
		// Makes getUUID throw until the next onResume.
		fq_uuid_mem = null;
	};

	// call this function from onResume in your Activity
	// it registers a new anonymous fq_uuid with the server unless one is already stored
	// for this app version
	public static void onResume(final Context context, String app_name, final String app_version, final RegisterCallback callback) {
		
		final SharedPreferences settings = context.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		String fq_uuid = settings.getString("fq_uuid", "");
		String fq_version = settings.getString("fq_version", "");
		Log.v(TAG, "Currently fq_uuid = "+fq_uuid);
		fq_uuid_mem = fq_uuid;
		// A uuid stored under a different version string is replaced by a fresh registration, not
		// reused.
		if (fq_uuid.equals("") || !fq_version.equals(app_version))
		{
			client = new AsyncHttpClient();	        	
	    	RequestParams params = new RequestParams();
	        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
	        Debug.getMemoryInfo(memoryInfo);
	        // Debug.MemoryInfo totals are in kilobytes; dividing by 1024.0 gives megabytes with
	        // two decimals, e.g. 20480 becomes "20.00".
	        params.put("hw_memory_pss", String.format("%.2f",memoryInfo.getTotalPss()/1024.0));
	        params.put("hw_memory_private_dirty", String.format("%.2f",memoryInfo.getTotalPrivateDirty()/1024.0));
	        params.put("hw_memory_shared_dirty", String.format("%.2f",memoryInfo.getTotalSharedDirty()/1024.0));
	        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	        Display d = wm.getDefaultDisplay();
			params.put("hw_width", String.format("%d", d.getWidth()));
			params.put("hw_height", String.format("%d", d.getHeight()));
			params.put("app_name", app_name);
			params.put("app_version", app_version);
			params.put("hw_brand", android.os.Build.BRAND);
			params.put("hw_model", android.os.Build.MODEL);
			params.put("hw_product", android.os.Build.PRODUCT);
			params.put("hw_manufacturer", android.os.Build.MANUFACTURER);
			params.put("hw_fingerprint", android.os.Build.FINGERPRINT);
			client.get("https://register.photoapp.example/login/", params, new AsyncHttpResponseHandler() {
	    		@Override
	    		public void onStart() { }
	    	    @Override
	    	    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	    	    	// The whole response body is taken as the uuid.
	    	    	String fresh_uuid = new String(response);
	    	    	Log.v(TAG, "success: "+fresh_uuid);
	    	    	SharedPreferences.Editor e = settings.edit();
	    	    	e.putString("fq_uuid", fresh_uuid);
	    	    	e.putString("fq_version", app_version);  
	    	        // Both keys are written in one commit, so uuid and version are saved together.
	    	        e.commit();
	    	        fq_uuid_mem = fresh_uuid;
					if (callback != null)
						callback.onRegistered(fresh_uuid);
	    	    }   
	    	    @Override
	    	    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
	    	    {
	    	    	Log.v(TAG, "error: "+errorResponse);
					// Nothing is stored on failure, so the next onResume tries again; the callback
					// gets an empty string instead of a uuid.
					if (callback != null)
						callback.onRegistered("");
	    	    }
	    	    @Override
	    	    public void onRetry(int retryNo) {
	    	    }
	    	});
	        Log.v(TAG, "client started async");
		}
		else 
		{
			Log.v(TAG, "already registered: "+fq_uuid);
			// The callback runs synchronously here, before onResume returns, unlike the network
			// path.
			if (callback != null)
				callback.onRegistered(fq_uuid);
		}
	}

	public static String getUUID() {
		// Throws when onResume has not run yet or onPause ran after it.
		if (fq_uuid_mem == null)
			throw new RuntimeException("Register: not yet registered.");
		else
			return fq_uuid_mem;
	}
		
}
