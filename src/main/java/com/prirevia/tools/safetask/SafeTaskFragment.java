/*
 * A retained, UI-less fragment that owns one ManagedTask and hands the finished task to whichever
 * activity is attached when the job ends. setRetainInstance keeps the same instance across
 * activity re-creation, so onAttach receives each new activity. ManagedTask's onPostExecute calls
 * jobCompleted, which either calls back at once or sets need_to_callback until the next onAttach.
 * After delivering, the fragment drops its task and removes itself.
 */
package com.prirevia.tools.safetask;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

public class SafeTaskFragment extends Fragment {
	private static final String TAG = "FQ";
	
	public Activity our_activity = null;
	public ManagedTask our_task = null;
    private SafeTaskManager.Callback our_callback = null;
    /**
     * Stops the task from being started again when the retained fragment is re-attached to a
     * re-created activity.
     */
    private boolean task_started = false;
    private boolean need_to_callback = false;
    
    public SafeTaskFragment() {
    }
    public void setTask(ManagedTask tsk) {
        our_task = tsk;
        // Back-link that lets ManagedTask's onPostExecute reach jobCompleted on this fragment.
        our_task.our_safetaskfragment = this;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        our_activity = activity;
        Log.v(TAG, "Attached SafeTaskFragment to activity");
        // restored after the process died, it has no task to run
        if (!task_started && our_task != null) {
        	task_started = true;
        	our_task.execute();  
        }
        // Delivers a result that finished while no activity was attached.
        if (need_to_callback) {
        	need_to_callback = false;
        	doCallback();
        }        
    }	
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setRetainInstance(true);
    }
    public void jobCompleted() {  
    	Log.v(TAG, "Task completed");
        if (our_activity != null)
    		doCallback();
    	else
    		need_to_callback = true;
    }
    private void doCallback() {
        if (our_activity != null) {
    	  // The activity must implement Callback; SafeTaskManager's constructor checks this early.
    	  our_callback = (SafeTaskManager.Callback) our_activity;
    	  our_callback.safeTaskCompleted(this.our_task);
    	  // remove ourselves
    	  our_task = null; 
          // commitAllowingStateLoss is used because the job can finish after the activity has
          // saved its state, where a plain commit throws.
          our_activity.getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }    	
    }
    @Override 
    public void onDetach() {  
      super.onDetach();  
      // With no activity, jobCompleted defers the callback instead of delivering it.
      our_activity = null;
      Log.v(TAG, "Detached SafeTaskFragment from activity");
    }
}
