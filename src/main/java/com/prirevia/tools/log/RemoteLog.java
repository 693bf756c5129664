package com.prirevia.tools.log;

import android.content.Context;
import android.util.Log;

import com.prirevia.tools.share.Register;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;

/**
 * Utility to log messages on a remote server. Requires connection. Behind the scenes it uses
 * AsyncHttpClient (or SyncHttpClient for synchronous flushes).
 */
public class RemoteLog {
	private static String TAG = "RemoteLog";
	
	///
	// A single log entry waiting to be sent to the server
	//
	private static class LogEntry {
		String message;
		long client_millis;
		String exception;
		String file;
		int line;
		String method;
		String stack;
		boolean being_sent_to_server;
	}
	// the safety net's worker thread logs while the main thread flushes
	static List<LogEntry> logdeque = Collections.synchronizedList(new ArrayList<LogEntry>());
	static AsyncHttpClient client = null;
	static boolean is_sync = false;

	static Thread.UncaughtExceptionHandler oldhandler = null;
	  /** Wall time according to client, in milliseconds. */
	public static long currentUTCinMillis() {
		return Calendar.getInstance().getTimeInMillis();
	}
    ///
    // Log functions
    //
    public static void log(String message) {
    	log(message, null, false);
    }
    public static void log(String message, Throwable ex) {
    	log(message, ex, false);
    }
    public static void log(String message, Throwable ex, boolean sync) {
    	LogEntry le = new LogEntry();
    	le.client_millis = currentUTCinMillis();
    	le.message = message;
    	if (ex != null) {
	    	le.exception = ex.toString();
	    	StackTraceElement[] stk = ex.getStackTrace();
	    	String fullstk = "";
	    	for (int i=0; i<stk.length; i++)
	    		fullstk = fullstk + stk[i].toString() + "; ";
	    	le.stack = fullstk;
    	}
    	
    	// record the location of the caller of RemoteLog
		StackTraceElement[] traces = Thread.currentThread().getStackTrace();
    	for (int i=0; i<traces.length; i++)
    		if (traces[i].getClassName().equals("com.prirevia.tools.log.RemoteLog")) {
    			le.file = traces[i+1].getFileName();
    			le.line = traces[i+1].getLineNumber();
    			le.method = traces[i+1].getMethodName();
    		}
    	    		
    	le.being_sent_to_server = false;
    	logdeque.add(le);
    	flush(sync);
    }
    public static void flush(boolean sync) {
		try {
			Register.getUUID();
		} catch (RuntimeException e) {
			// not registered yet; keep the entries for a later flush
			return;
		}
		// start new client if it wasn't started yet, or if the sync mode changed
		if (client == null || sync != is_sync) 
		{
			if (sync)
				client = new SyncHttpClient();
			else
				client = new AsyncHttpClient();
			is_sync = sync;
		}
		Log.v(TAG, "flushing logs "+logdeque.size());
		// walk a copy: in sync mode onSuccess removes the sent entry during the loop
		for (LogEntry le : new ArrayList<LogEntry>(logdeque)) {
			if (!le.being_sent_to_server)
			{
				// convert entry to request params
		    	RequestParams params = new RequestParams();
		    	params.put("fq_uuid", Register.getUUID());
		    	params.put("message", le.message);
		    	params.put("client_millis", le.client_millis);
		    	params.put("loc_file", le.file);
		    	params.put("loc_line", le.line);
		    	params.put("loc_method", le.method);
		    	params.put("exception", le.exception);
		    	params.put("stack", le.stack);
		    	
		    	// fire off actual logging to website
		    	final LogEntry sending = le;
		    	sending.being_sent_to_server = true;
		    	client.get("https://log.photoapp.example/", params, new AsyncHttpResponseHandler() {
		    		@Override
		    		public void onStart() { }
		    	    @Override
		    	    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		    	    	String rcode = new String(response);
		    	    	if (rcode.equals("ok")) {
		    	    		Log.v(TAG, "Removed log entry from stack: "+logdeque.size());
		    	    		logdeque.remove(sending);
		    	    	}
		    	    	else {
		    	    		sending.being_sent_to_server = false;
		    	    		Log.v(TAG, "Server failure in remote log: "+rcode);
		    	    	}
		    	    }   
		    	    @Override
		    	    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
		    	    {
	    	    		sending.being_sent_to_server = false;
		    	    	Log.v(TAG, "Failed logging to remote server");
	    	    		if (errorResponse != null) {
		    	    		String response = new String(errorResponse);
		    	    		Log.v(TAG, response);
	    	    		}
		    	    }
		    	    @Override
		    	    public void onRetry(int retryNo) {
		    	    }
		    	});
			}
		}
    }
    public static void safetyNet() {
    	// install a default handler that logs unhandled exceptions remotely
        if (oldhandler == null) {
        	oldhandler = Thread.getDefaultUncaughtExceptionHandler();
    		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
    
    		    @Override
    		    public void uncaughtException(Thread thread, Throwable ex) {
    		    	handleUncaught(thread, ex, oldhandler);
    		    }});
        }
    }
    public static void onPause(Context context) {    	
		if (oldhandler != null) {
			Thread.setDefaultUncaughtExceptionHandler(oldhandler);
			oldhandler = null;
		}
		if (client != null) {
			client.cancelRequests(context, true);
			client = null;
		}
    }
    private static void handleUncaught(
			final Thread thread, final Throwable ex, final Thread.UncaughtExceptionHandler handler) {
		// log synchronously on a worker thread, then pass the exception on once it is done
        final Thread worker = new Thread() {
			@Override
        	public void run() {
		        	RemoteLog.log("unhandled", ex, true);
        	}
        };
        worker.start();
        
		Thread waiter = new Thread() {
			@Override
        	public void run() {
	        	while (worker != null && worker.isAlive()) {
            		try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
		        handler.uncaughtException(thread, ex);
        	}
        };
        waiter.start();
        
	}
}
