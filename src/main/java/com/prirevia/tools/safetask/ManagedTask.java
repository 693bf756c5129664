package com.prirevia.tools.safetask;

import android.os.AsyncTask;
import android.util.Log;

/** Use this when you want to execute an async job while being able to recover the result even 
 * in case the activity has been re-created.
 * 
 * Subclasses implement job(), which runs in the background. The task is submitted through
 * SafeTaskManager.submitTask, and the activity receives the finished task in
 * SafeTaskManager.Callback.safeTaskCompleted.
 */

public abstract class ManagedTask {
	private static final String TAG = "FQ";
	public String task_label = null;
	public SafeTaskFragment our_safetaskfragment = null;
	public InternalAsyncTask our_asynctask = null;

	public ManagedTask() {
		Log.v(TAG,"ManagedTask constructor");
		our_asynctask = new InternalAsyncTask();
	}
	public void execute() {
		our_asynctask.execute(0);
	}

	protected abstract void job();
	protected class InternalAsyncTask extends AsyncTask<Integer, Void, Integer> {
	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected void onPostExecute(Integer res) {
	    	our_safetaskfragment.jobCompleted();
	    }

		@Override
		protected Integer doInBackground(Integer... params) {
			job();
			return 0;
		}
	};
}
