/*
 * Runs ManagedTasks inside SafeTaskFragments registered under a label with the activity's
 * FragmentManager. Because those fragments outlive activity re-creation, a new activity can ask by
 * label whether a task is still pending.
 */
package com.prirevia.tools.safetask;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.util.Log;

public class SafeTaskManager {
	private static final String TAG = "FQ";
	private Activity our_activity = null;
	private FragmentManager our_fragment_manager = null;
	
	public interface Callback {
		public void safeTaskCompleted(ManagedTask tsk);
	}

	public SafeTaskManager(Activity activity) {
		our_activity = activity;
		our_fragment_manager = our_activity.getFragmentManager();
		// the activity must implement Callback
		try
		{
			// Cast only to fail early with ClassCastException; SafeTaskFragment later casts the
			// activity the same way.
			Callback callback = (Callback) activity;
		}catch(ClassCastException e)
		{
		    Log.v(TAG, "Your class must implement SafeTaskManager.Callback.");        
		    throw e;
		}
	}
	
	public boolean isTaskSubmitted(String task_label) {
		// The fragment stays until it removes itself after the callback, so true means running or
		// awaiting delivery.
		Fragment frag = our_fragment_manager.findFragmentByTag(task_label);
		boolean submitted = false;
		if (frag == null)
		{
			Log.v(TAG, "Task "+task_label+" not yet submitted");
			submitted = false;
		}
		else
		{
			Log.v(TAG, "Task "+task_label+" already submitted");
			submitted = true;
		}
		return submitted;
	}

	public void submitTask(ManagedTask tsk, String task_label) {
		tsk.task_label = task_label;
		SafeTaskFragment tfm = new SafeTaskFragment();
		tfm.setTask(tsk);
		// The transaction is scheduled rather than run immediately; the fragment's onAttach then
		// starts the task.
		our_fragment_manager.beginTransaction().add(tfm, task_label).commit();
	}

}
