/*
 * Builds a picker for overlays stored as asset folders under "overlays", with one folder per
 * category, and passes the chosen overlay to the host activity as an Intent. LoadListTask scans
 * the assets off the UI thread into categories and overlays. Its onPostExecute calls other_setup,
 * which builds the grid, the category spinner, an optional random pick and the ads. The selected
 * category decides which thumbnails load_overlay_thumbs decodes into overlayImages, which is
 * indexed in step with overlays. The overlay list survives in the instance-state Bundle, while the
 * category position and grid offset go to SharedPreferences stamped with the app's version code.
 */
package com.prirevia.androquirk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * The host activity is cast both to ReceiveIntentInterface and to BaseTemplateSelect, so it must
 * be both for selection and ads to work.
 */
public class BaseTemplateSelectFragment extends Fragment {
	View main_view;
	/**
	 * Display labels for the spinner, built from categories in the same order, so index cp here
	 * matches categories[cp].
	 */
	Vector<String> array_spinner = new Vector<String>();
	ArrayAdapter<String> adapter;
	ImageAdapter image_adapter;
	/**
	 * When true, other_setup picks a random overlay right after the views are built, without
	 * waiting for a tap.
	 */
	boolean pick_random = false;
	/**
	 * True from the moment a LoadListTask is constructed until its onPostExecute has run; the
	 * spinner listener shows no promo meanwhile.
	 */
	boolean reload = false;
	/**
	 * Set true before the spinner listener is attached so the selection event for the initial
	 * position does not open a promo dialog.
	 */
	boolean skip_first_promo = false;
	int selected_category_pos = 0;
	/**
	 * Grid position of the last tapped overlay, reused as the grid's scroll position; reset to 0
	 * whenever the category changes.
	 */
	int remember_offset = 0;
	String categories[] = null;
	/**
	 * Recent random indices into overlays, excluded from the next random draw so picks do not
	 * repeat too soon.
	 */
	ArrayList<Integer> previous_random_picks = new ArrayList<Integer> ();
	Vector<Overlay> overlays = new Vector<Overlay> ();
	/**
	 * Holds one slot per overlay at the same index; a null slot means its thumbnail is not
	 * decoded.
	 */
	public Vector<Bitmap> overlayImages = new Vector<Bitmap> ();
	
    private static final String PREFS_NAME = "TemplateSelectData";
    
    private Activity our_activity = null;
	
  	public void onAttach (Activity activity) {
  		super.onAttach (activity);
  		Androquirk.debug ("Attaching BaseTemplateSelectFragment to activity");
  		our_activity = activity;
  	}
  	
  	public void onDetach () {
  		Androquirk.debug ("BaseTemplateSelectFragment::onDetach");
  		our_activity = null;
  		super.onDetach ();
  	}

	   /**
	    * Stores the category position and grid offset with the current version code; commit writes
	    * synchronously before returning.
	    */
	   public void saveToPrefs () {
		      // Store info as preferences, so it can be recovered after the process is killed
		      // and restored
		      
		      SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		      
		      SharedPreferences.Editor editor = settings.edit();

		      Androquirk.debug ("TemplateSelect::saveToPrefs");
		      
		      // Stays 0 if the package lookup fails, and 0 is then stored as the version.
		      int version = 0;
		      try {
		    	  String pkg = getActivity().getPackageName();
			      version = getActivity().getPackageManager().getPackageInfo (pkg, 0).versionCode;
			  } catch (PackageManager.NameNotFoundException e) { }
			  
		      editor.putInt ("app_version", version);		      
		      editor.putInt ("selected_category_pos", selected_category_pos);
			  editor.putInt ("remember_offset", remember_offset);
		      
		      Androquirk.debug ("store selected_category_pos = " + Integer.toString (selected_category_pos));

		      editor.commit();		      
		   }
		   
		   /**
		    * Adopts the stored values only when the stored version code equals the running one, so
		    * data from another build is ignored; the -1 default means nothing is adopted on first
		    * run.
		    */
		   public void readFromPrefs () {
			      // Recover info from preferences; only trusted when stored by the same app version

			      SharedPreferences settings = getActivity().getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
			      
			      Androquirk.debug ("TemplateSelect::readFromPrefs");
			      			      
			      int version = 0;
			      try {
			    	  String pkg = getActivity().getPackageName();
			          version = getActivity().getPackageManager().getPackageInfo (pkg, 0).versionCode;
			      } catch (PackageManager.NameNotFoundException e) { }
			      
			      if (version == settings.getInt ("app_version", -1)) {
			      	  selected_category_pos = settings.getInt ("selected_category_pos", 0);
			      	  remember_offset = settings.getInt ("remember_offset", 0);
			      }

			      Androquirk.debug ("selected_category_pos = " + Integer.toString (selected_category_pos));			      		      

	      		  // Clearing and resizing leaves every slot null, so every thumbnail is decoded
	      		  // again on demand after this call.
	      		  overlayImages.clear();
	      		  overlayImages.setSize (overlays.size());
	      		  Androquirk.debug ("overlay size = " + Integer.toString (overlays.size()));
		   }

	  /**
	   * Each overlay is flattened into indexed keys such as "name_0", "name_1", and the counts are
	   * stored so onCreateView knows how many keys to read back; bitmaps are not saved.
	   */
	  public void onSaveInstanceState (Bundle savedInstanceState) {
		Androquirk.debug ("BaseTemplateSelectFragment::onSaveInstanceState");

  	    savedInstanceState.putInt ("selected_category_pos", selected_category_pos);
  	    savedInstanceState.putInt ("remember_offset", remember_offset);
  	    savedInstanceState.putStringArray ("categories", categories);

  	    savedInstanceState.putInt ("previous_random_picks_size", previous_random_picks.size());
  	    for (int i = 0; i < previous_random_picks.size(); i++) {
  	    	savedInstanceState.putInt ("previous_random_pick_" + Integer.toString (i), previous_random_picks.get (i));
  	    }

  	    savedInstanceState.putInt ("overlays_size", overlays.size());
  	    for (int i = 0; i < overlays.size(); i++) {
  	      	savedInstanceState.putString ("category_" + Integer.toString (i), overlays.elementAt (i).category);
  	      	savedInstanceState.putString ("name_" + Integer.toString (i), overlays.elementAt (i).name);
  	    	savedInstanceState.putBoolean ("male_" + Integer.toString (i), overlays.elementAt (i).male);
  	    	savedInstanceState.putBoolean ("female_" + Integer.toString (i), overlays.elementAt (i).female);
  	    	savedInstanceState.putString ("promo_url_" + Integer.toString (i), overlays.elementAt (i).promo_url);
  	    }
  	    
  	    super.onSaveInstanceState (savedInstanceState); // important to call through to the base
  	  }
	  
	  // Analytics stuff
	  public void onStart () {
		super.onStart();
	    FlurryAgent.onStartSession (getActivity(), getString (R.string.flurry_id));
	  }

	  public void onStop () {
	    super.onStop();
	    FlurryAgent.onEndSession (getActivity());
	  }
  	
  	public void onCreate (Bundle savedInstanceState) {
  		Androquirk.debug ("BaseTemplateSelectFragment::onCreate");
  		super.onCreate (savedInstanceState);
  	}
  	
  	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  	{
  		Androquirk.debug ("BaseTemplateSelectFragment::onCreateView");
  		
  		// A non-null Bundle restores categories and overlays, which lets the asset scan be skipped
  		// below.
  		if (savedInstanceState != null) {
  		    Androquirk.debug ("Restoring state from savedInstanceState");

  			selected_category_pos = savedInstanceState.getInt ("selected_category_pos");
  			remember_offset = savedInstanceState.getInt ("remember_offset");
  			categories = savedInstanceState.getStringArray ("categories");
  			
  			previous_random_picks.clear();
  			int previous_random_picks_size = savedInstanceState.getInt ("previous_random_picks_size");
  			for (int i = 0; i < previous_random_picks_size; i++) {
  				previous_random_picks.add (savedInstanceState.getInt ("previous_random_pick_" + Integer.toString (i)));
  			}
  			
  			overlays.clear();
  			int overlays_size = savedInstanceState.getInt ("overlays_size");
  			for (int i = 0; i < overlays_size; i++) {
  				Overlay ov = new Overlay();
  				ov.category = savedInstanceState.getString ("category_" + Integer.toString (i));
  				ov.name = savedInstanceState.getString ("name_" + Integer.toString (i));
  			    ov.male = savedInstanceState.getBoolean ("male_" + Integer.toString (i));
  			    ov.female = savedInstanceState.getBoolean ("female_" + Integer.toString (i));
  			    ov.promo_url = savedInstanceState.getString ("promo_url_" + Integer.toString (i));
  				overlays.add (ov);
  			}
	  		// Pads overlayImages with null slots so load_overlay_thumbs and getView can index
	  		// every restored overlay.
	  		overlayImages.setSize (overlays.size());
  		    Androquirk.debug ("overlays = " + Integer.toString (overlays.size()));
  		}
  		
  		main_view = inflater.inflate (R.layout.tselect, container, false);
  		
  	    // categories is null only before a scan has filled it and when none was restored, so this
  	    // is the single place a fresh scan starts at view creation.
  	    if (categories == null) {
  		    Androquirk.debug ("No category info yet, need to run LoadListTask");
  	  	    load_list_task = new LoadListTask();
  	  	    load_list_task.execute ("");
  	    } else {
  		    Androquirk.debug ("No need to run LoadListTask");
  	    	other_setup();
  	    }
  	    
  	    return (main_view);
  	}
  	
  	public void onDestroyView () {
  		Androquirk.debug ("BaseTemplateSelectFragment::onDestroyView");
  		super.onDestroyView();
  	}
  	
   /**
    * Must run on the UI thread after categories and overlays are filled; setupGridView comes
    * before setCategories because the spinner code calls image_adapter.
    */
   public void other_setup() {
		  Androquirk.debug ("Doing BaseTemplateSelectFragment::other_setup");
		       		       
		  overlayImages.setSize (overlays.size());		 		
		  setupGridView();        
	      setCategories();
	            
	      if (pick_random) {
	    	  simulate_random_choice();
	      }

	      setup_ads();
   }
   
   /**
    * Sends a random overlay to the host as if it had been tapped, updating selected_category_pos
    * to that overlay's category.
    */
   public void simulate_random_choice() {
	   Random generator = new Random ();
       int randomIndex;
       
       // Redraws until the index is not among recent picks; with 5 overlays at most 4 picks are
       // kept, so at least one index is always free.
       do {
    	   randomIndex = generator.nextInt (overlays.size());
       } while (previous_random_picks.contains (randomIndex));
       previous_random_picks.add (randomIndex);
       if (previous_random_picks.size() > Math.min (20, overlays.size() - 1)) {
    	   // remove(int) drops by position, so this discards the oldest pick and keeps at most 20,
    	   // and fewer than the overlays, so that the next draw can end.
    	   previous_random_picks.remove (0);
       }
       
       Androquirk.debug ("random_picks.size() = " + Integer.toString (previous_random_picks.size()));
       
       Intent resultIntent = new Intent();
 
    	   resultIntent.putExtra ("overlay_category", overlays.elementAt (randomIndex).category);
    	   
    	   // Scans every category without breaking, so selected_category_pos ends at the last
    	   // category whose folder name matches.
    	   for (int cp = 0; cp < array_spinner.size(); cp++) {
    		   if (categories[cp].equals (overlays.elementAt (randomIndex).category)) {
    			   selected_category_pos = cp;
    		   }
    	   }
    	   
    	   resultIntent.putExtra ("overlay_name", overlays.elementAt (randomIndex).name);
        resultIntent.putExtra ("overlay_male", overlays.elementAt (randomIndex).male);
        resultIntent.putExtra ("overlay_female", overlays.elementAt (randomIndex).female);
        resultIntent.putExtra ("overlay_promo_url", overlays.elementAt (randomIndex).promo_url);
  
       // Saved before handing over the choice, because the host may finish the activity inside
       // receiveIntent.
       saveToPrefs();
       
       ((ReceiveIntentInterface) our_activity).receiveIntent (ReceiveIntentInterface.REQUEST_SELECTTEMPLATE, Activity.RESULT_OK, resultIntent);
       
       // After the host handles the choice, the view is refreshed only if the activity is not
       // finishing: thumbnails for the new category, spinner position, then grid.
       if (our_activity.isFinishing()) {
	       Androquirk.debug ("BaseTemplateSelectFragment: activity is finishing");
       } else {
  	       Androquirk.debug ("BaseTemplateSelectFragment: activity stays alive");

			load_overlay_thumbs (categories[selected_category_pos]);			

			Spinner s = (Spinner) main_view.findViewById (R.id.catspinner);
			s.setSelection (selected_category_pos);

			image_adapter.notifyDataSetChanged();
       }
   }
   
   /**
    * Same flow as simulate_random_choice but always reports the overlay at index 0 and leaves
    * previous_random_picks untouched.
    */
   public void simulate_first_choice() {
       Intent resultIntent = new Intent();
 
    	   resultIntent.putExtra ("overlay_category", overlays.elementAt (0).category);
    	   
    	   for (int cp = 0; cp < array_spinner.size(); cp++) {
    		   if (categories[cp].equals (overlays.elementAt (0).category)) {
    			   selected_category_pos = cp;
    		   }
    	   }
    	   
    	   resultIntent.putExtra ("overlay_name", overlays.elementAt (0).name);
        resultIntent.putExtra ("overlay_male", overlays.elementAt (0).male);
        resultIntent.putExtra ("overlay_female", overlays.elementAt (0).female);
        resultIntent.putExtra ("overlay_promo_url", overlays.elementAt (0).promo_url);
  
       saveToPrefs();
       
       ((ReceiveIntentInterface) our_activity).receiveIntent (ReceiveIntentInterface.REQUEST_SELECTTEMPLATE, Activity.RESULT_OK, resultIntent);
       
       if (our_activity.isFinishing()) {
	       Androquirk.debug ("BaseTemplateSelectFragment: activity is finishing 2");
       } else {
  	       Androquirk.debug ("BaseTemplateSelectFragment: activity stays alive 2");

			load_overlay_thumbs (categories[selected_category_pos]);			

			Spinner s = (Spinner) main_view.findViewById (R.id.catspinner);
			s.setSelection (selected_category_pos);

			image_adapter.notifyDataSetChanged();
       }
   }   
   
   /**
    * Hands the host the layout that is to hold the ads.
    */
   public void setup_ads () {		
	   ((BaseTemplateSelect) our_activity).setup_ads ((LinearLayout) main_view.findViewById (R.id.templateselectlayout));
   }
   
	/**
	 * Cancels a running scan and nulls the field so onResume can tell that a new scan is needed.
	 */
	public void onPause () {
		if (load_list_task != null) {
			load_list_task.cancel (true);
			load_list_task = null;
		}
		
		saveToPrefs();
		// Only references are dropped here; onResume decodes the current category's thumbnails
		// again.
		for (int i = 0; i < overlays.size(); i++) {
			// Drop the thumbnails; they are loaded again when resumed
			
			if (i<overlayImages.size()) {
				if (overlayImages.elementAt (i) != null) {
					overlayImages.setElementAt (null, i);
				}
			}
		}
		
		if (image_adapter != null) {
			image_adapter.notifyDataSetChanged (); // Reload whenever resumed		
		}

  		super.onPause();  		
	}
	
	/**
	 * overlayImages is resized before readFromPrefs runs, and readFromPrefs then clears and
	 * resizes it again to all-null slots.
	 */
	public void onResume () {
	
  		overlayImages.setSize (overlays.size());

  		super.onResume();

  		readFromPrefs();

  		// image_adapter is null until other_setup has run, for example while LoadListTask is still
  		// scanning the assets. A scan that onPause cancelled starts again.
  		if (image_adapter == null && load_list_task == null) {
  			load_list_task = new LoadListTask();
  			load_list_task.execute ("");
  		}
  		if (image_adapter != null) {
  		
  			// A stored position past the spinner's end, such as after the category count shrank,
  			// falls back to 0 and nothing is reloaded here.
  			if (selected_category_pos < array_spinner.size()) {
				String selected_category = categories[selected_category_pos];

				Spinner s = (Spinner) main_view.findViewById (R.id.catspinner);
				s.setSelection (selected_category_pos);

				load_overlay_thumbs (selected_category);			

				image_adapter.notifyDataSetChanged();
			} else {
				selected_category_pos = 0;
			}
		}
  	}
  	
  	/**
  	 * The package name is the text after the last '/', so a URL ending in "/some.pkg" gives
  	 * "some.pkg"; the dialog shows only if that package is not installed.
  	 */
  	public void handle_promo (String promo_url, View v) {
  		String package_name = promo_url.substring (promo_url.lastIndexOf ('/') + 1);
  		Androquirk.debug ("category promotion package name: " + package_name);  		
  		if (!Androquirk.is_package_installed (getActivity(), package_name)) {
  			Androquirk.debug ("Attempting to display " + promo_url);
  			
  			final Dialog dialog = new Dialog (getActivity());
  			dialog.setContentView (R.layout.promodialog);
  			dialog.setTitle ("If you liked this category...");

  			WebView engine = (WebView) dialog.findViewById (R.id.promo_web_engine);
  			engine.loadUrl (promo_url);
  			
  			Button button_promo_market = (Button) dialog.findViewById (R.id.promo_market);
  			button_promo_market.setOnClickListener (new View.OnClickListener() {
  				public void onClick (View v) {
  					dialog.cancel();

  					Intent intent = new Intent(Intent.ACTION_VIEW);
  					intent.setData (Uri.parse ("market://search?q=pub:ExamplePublisher"));
  					startActivity (intent);
  				}
  			});

  			Button button_promo_cont = (Button) dialog.findViewById (R.id.promo_cont);
  			button_promo_cont.setOnClickListener (new View.OnClickListener() {
  				public void onClick (View v) {
  					dialog.cancel();
  				}
  			});
  			
  			// The promo event is logged only when the dialog is actually shown.
  			dialog.show();  			
  			
  			Map<String, String> parameters = new HashMap<String, String>();
  			parameters.put ("url", promo_url);
  			FlurryAgent.onEvent ("InternalCategoryAd", parameters);
  		}
  	}

  	/**
  	 * Requires categories to be non-null and main_view inflated; rebuilds spinner labels and
  	 * attaches the selection listener.
  	 */
  	public void setCategories() {
  		array_spinner.clear();

		for (int c = 0; c < categories.length; c++) {
	  		// The first three characters of each folder name are dropped, then ".." becomes ": "
	  		// and any other "." becomes a space; "XY_Old..Famous.Art" gives "Old: Famous Art".
	  		// Doing ".." first keeps it from turning into two spaces.
	  		String cat = categories[c].substring (3);
	  		cat = cat.replaceAll ("\\.\\.", ": ");
	  		cat = cat.replace (".", " ");
	  		array_spinner.add (cat);
		}

		if (array_spinner.size() == 0)
			Androquirk.debug ("No entries in spinner array");
		
       final Spinner s = (Spinner) main_view.findViewById (R.id.catspinner);
       
       if (s == null)
	       Androquirk.debug ("Cannot find spinner");
        
		adapter = new ArrayAdapter<String> (getActivity(), R.layout.spinnerlayout, array_spinner);
		if (adapter == null)
			Androquirk.debug ("Problem creating adapter");
        s.setAdapter (adapter);
        // Guards against a restored position larger than the current category count before it
        // reaches setSelection.
        if (selected_category_pos >= categories.length) {
        	selected_category_pos = 0;
        }
        s.setSelection (selected_category_pos);

		skip_first_promo = true;
        
        s.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
    	    @Override
            public void onItemSelected (AdapterView<?> parent, View view, int pos, long id) {        	    		    

    	    	// No promo is shown while a scan is in flight or for the first selection event
    	    	// after the listener is attached.
    	    	if (reload || skip_first_promo) {
    			    // don't get this on startup
    	    	} else {
    	    		try {    	    			
    	    		    AssetManager am = getActivity().getAssets();

    	        		// Reads only the first line of the category.url asset as the promo URL; a
    	        		// missing asset lands in the catch below and shows nothing.
    	        		InputStream promo_stream = am.open ("overlays/" + categories[selected_category_pos] + "/category.url");
    	        		BufferedReader r = new BufferedReader (new InputStreamReader (promo_stream), 256);
    	    			String promo_url = r.readLine();
    	    			r.close();
  	        			Androquirk.debug ("Category promo! " + promo_url);    	        		
    	        		handle_promo (promo_url, view);        	        		
    	    		} catch (IOException e) {
    	    			// no promo_url, no problem!
    	    			Androquirk.debug ("No category promo for " + categories[selected_category_pos]);
    	    		}
    	    	}
        		
    	    	skip_first_promo = false;
    	    	
  	    		// The offset is reset because grid positions from one category do not apply to
  	    		// another.
  	    		selected_category_pos = pos;
  				remember_offset = 0;

  				String selected_category = categories[pos];

  				Androquirk.debug (selected_category);

  				// Thumbnails decode synchronously on the UI thread, and the spinner stays disabled
  				// for that time.
  				s.setEnabled (false);
  				load_overlay_thumbs (selected_category);
  				image_adapter.notifyDataSetChanged();
    			s.setEnabled (true);
    	    }
    	    
    	    public void onNothingSelected (AdapterView<?> parent) {
    	    }
    	    
        });
        Androquirk.debug ("...spinner filled");
        
        // With exactly one category the category stripe is hidden, so its thumbnails are loaded
        // here because the spinner is not visible for the user to choose it.
        if (array_spinner.size() == 1) {
        	LinearLayout catstripe_layout = (LinearLayout) main_view.findViewById (R.id.LinearLayout02);
        	catstripe_layout.setVisibility (LinearLayout.GONE);
        	load_overlay_thumbs (categories[0]);
        	image_adapter.notifyDataSetChanged();
        }
  	}
  	  	
  	/**
  	 * Creates the adapter and the click handler; the click handler turns a grid position back into
  	 * an index into overlays.
  	 */
  	public void setupGridView () {
		GridView gridview = (GridView) main_view.findViewById (R.id.templategrid);
		image_adapter = new ImageAdapter (getActivity());
    	gridview.setAdapter (image_adapter);
    	gridview.setOnItemClickListener (new AdapterView.OnItemClickListener() {
    	    @Override
			public void onItemClick (AdapterView parent, View v, int position, long id) {
				remember_offset = position;
    	    	Intent resultIntent = new Intent();
    	    	
    	    	if (selected_category_pos >= categories.length) {
    	    		selected_category_pos = 0;
    	    	}
    	    		
    	    	String selected_category = categories[selected_category_pos];
    	    	
    	    	Integer i;
    	    	
    	    	// find the first overlay of the selected category
    	    	for (i = 0; (i < overlays.size()) && !overlays.elementAt (i).category.equals (selected_category); i++) { }
    	    	
    	    	// The tapped overlay is at i + position because LoadListTask adds all overlays of
    	    	// one category together; with category A holding 3 overlays and B holding 2,
    	    	// position 1 in B gives index 3 + 1 = 4.
    	    	resultIntent.putExtra ("overlay_category", overlays.elementAt (i + position).category);
    	    	resultIntent.putExtra ("overlay_name", overlays.elementAt (i + position).name);
    	    	resultIntent.putExtra ("overlay_male", overlays.elementAt (i + position).male);
    	    	resultIntent.putExtra ("overlay_female", overlays.elementAt (i + position).female);
    	    	resultIntent.putExtra ("overlay_promo_url", overlays.elementAt (i + position).promo_url);
    	    	
    	    	Androquirk.debug ("selected an overlay");
    	    	saveToPrefs();
    	    	((ReceiveIntentInterface) our_activity).receiveIntent (ReceiveIntentInterface.REQUEST_SELECTTEMPLATE, Activity.RESULT_OK, resultIntent);
    		}
    	});
    	
    	// Restores the scroll position from the last tap, which readFromPrefs or the
    	// instance-state Bundle may have brought back.
    	if (remember_offset > 0) {
        	Androquirk.debug ("SET: offset = " + Integer.toString (remember_offset));
    		gridview.setSelection (remember_offset);
    	} else {
        	Androquirk.debug ("SET: offset = top");
    		gridview.setSelection (0);
    	}
    }
  	
	/**
	 * Serves one ImageView per overlay of the selected category, reading bitmaps from
	 * overlayImages; getItem and getItemId return fixed values.
	 */
	public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter (Context c) {
            mContext = c;
        }
       
        /**
         * Counts the overlays whose category equals the selected one; 0 when no categories are
         * loaded or the position is out of range.
         */
        public int getCount() {
    	   int tot = 0;

    	   if (categories != null && categories.length > selected_category_pos) {
    		   String selected_category = categories[selected_category_pos];

    		   for (Integer i = 0; i < overlays.size(); i++) {
    			   if (overlays.elementAt (i).category.equals (selected_category)) {
    				   tot++;
    			   }
    		   }
    	   }
    	   
           return (tot);
        }

        public Object getItem (int position) {        
            return (null);
        }

        public long getItemId (int position) {
            return (0);
        }

        public View getView (int position, View convertView, ViewGroup parent) {                                    	
    	   ImageView imageView;
           if (convertView == null) {
                imageView = new ImageView (mContext);
 
                // The parent width is only logged; the tile size comes from the fixed dip value
                // below.
                int width = parent.getWidth();
                Androquirk.debug ("Parent width = " + Integer.toString (width));
                
                imageView.setScaleType (ImageView.ScaleType.CENTER_CROP);             
                
                // this gives the size we want, convert from dips to pixels:
                float density = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 165, getResources().getDisplayMetrics());
                // Cells are square at 165 dip converted to pixels by screen density, so a density
                // of 2 gives 330 by 330 pixels.
                imageView.setLayoutParams (new AbsListView.LayoutParams ((int) density, (int) density));
            } else {
                imageView = (ImageView) convertView;
            }
            if (selected_category_pos < array_spinner.size()) {    		  		            	            	        	  
   			  String selected_category = categories[selected_category_pos];
   			  
   			  Integer i;
   			  Integer tot = 0;
   			  // Counts matching overlays until the count equals position, so i ends at the overlay
   			  // index for this grid cell.
   			  for (i = 0; i < overlays.size(); i++) {
   				  if (overlays.elementAt (i).category.equals (selected_category)) {
   					  if (tot == position) {
   						  break;
   					  }
   					  tot++;
   				  }
   			  }
   			         		   
   			  // A slot that is still null leaves the cell without an image.
   			  imageView.setImageBitmap (overlayImages.elementAt (i));
            }
           return (imageView);
        }        
    }
    
    /**
     * Decodes thumbnails for every overlay in the given category that has none yet, and recycles
     * the bitmaps of all other categories so only one category's thumbnails stay in memory.
     */
    public void load_overlay_thumbs (String category) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		Androquirk.debug ("loading overlays for " + category);
		
		Androquirk.debug ("overlays total = " + Integer.toString (overlays.size()));
		
		for (int i = 0; i < overlays.size(); i++) {
			if (overlays.elementAt (i).category.equals (category)) {
				// Each thumbnail asset path is the overlay's category folder plus its name and the
				// fixed "_monalisa.jpg" suffix.
				String path = "overlays/" + overlays.elementAt (i).category + "/" + overlays.elementAt (i).name + "_monalisa.jpg";			
				if (overlayImages.elementAt (i) == null) {
			  		Androquirk.debug ("have to load " + path);				
					// The stream is closed by try-with-resources; a failed open is logged and
					// leaves the slot null.
					try (InputStream thumb = getActivity().getAssets().open (path, AssetManager.ACCESS_STREAMING)) {
						Bitmap immutable = BitmapFactory.decodeStream (thumb, null, options);
						overlayImages.setElementAt (immutable, i);
						Androquirk.debug ("stored " + path + " at " + Integer.toString (i));				  
					} catch (IOException e) {
						Androquirk.debug ("failed to load " + path);
  				    }
				} else {
					Androquirk.debug ("already have " + path);
				}
			} else {
				// overlayImages shorter than overlays means the two got out of step, so an
				// analytics event with both sizes is sent instead of indexing past the end.
				if (i + 1 > overlayImages.size()) {
					// report the inconsistent state instead of crashing
	  		  		Map<String, String> parameters = new HashMap<String, String>();
	  		  		parameters.put ("location", "load_overlay_thumbs");
	  		  		if (categories != null) {
	  		  			parameters.put ("categories", "non-null");
	  		  			parameters.put ("categories.length", Integer.toString (categories.length));
	  		  		} else {
	  		  			parameters.put ("categories", "null");
	  		  		}
	  		  		parameters.put ("overlays.size", Integer.toString (overlays.size()));
	  		  		parameters.put ("overlayImages.size", Integer.toString (overlayImages.size()));
	  		  		parameters.put ("i", Integer.toString (i));
	  		  		FlurryAgent.onEvent ("ArrayOutOfBounds", parameters);
				} else if (overlayImages.elementAt (i) != null) {
					// Recycled before its slot is cleared so the bitmap's memory is freed at once.
					overlayImages.elementAt (i).recycle();
					overlayImages.setElementAt (null, i);
				}
			}
		}
    }

	private LoadListTask load_list_task = null;

	/**
	 * Runs the asset scan; the result count is not used by onPostExecute.
	 */
	final class LoadListTask extends AsyncTask<String, Integer, Integer> {
		  
		  public LoadListTask() {
		    	// Set as soon as a scan is created; while reload is true the spinner listener
		    	// shows no promo. onPostExecute clears it once the scan has been handed on.
		    	reload = true;
		  }
		  
		  protected void onPreExecute() {
		  }
		  
	  	/**
	  	 * Runs on the UI thread, so building views in other_setup is allowed here; reload is
	  	 * cleared only afterwards so the spinner's first events show no promo.
	  	 */
	  	protected void onPostExecute (Integer result) {
	    	 other_setup();
	    	 reload = false;
	  	}
		  
	 	@Override
	 	protected Integer doInBackground (String... st) {
	   		// getActivity() is called on the worker thread and must not be null here, so the
	   		// fragment must still be attached when the scan starts.
	   		AssetManager am = getActivity().getAssets();
	   		InputStream promo_stream;
	    	
    		try {
    			// Runs off the UI thread and fills categories and overlays; onPostExecute then
    			// builds the views on the UI thread. A scan started again after a cancelled one
    			// runs after it on the same serial executor, and starts from an empty list.
    			overlays.clear();
    			// Each entry under "overlays" is treated as a category folder.
    			categories = am.list ("overlays");
    			
    			Androquirk.debug ("number of categories = " + Integer.toString (categories.length));
    			
    			for (int c = 0; c < categories.length; c++) {
    				Androquirk.debug ("category " + categories[c]);				
    				
    				// Access the index for this folder and step through its files
    				String[] templates = am.list ("overlays/" + categories[c]);
    				
    				Androquirk.debug ("templates in this category = " + Integer.toString (templates.length));    				
    				for (int t = 0; t < templates.length; t++) {				
    					// Only ".xml" files count as overlays; other files in the folder, such as
    					// thumbnails and ".url" files, are skipped.
    					if (templates[t].endsWith (".xml")) {
    						// strip the 17-character suffix to get the overlay name
    						String basename = templates[t].substring (0, templates[t].length() - 17);
    						
    						Overlay new_overlay = new Overlay();
    						new_overlay.category = categories[c];
    						new_overlay.name = basename;

    		        		// optional promotion link for this overlay
							String promo_url = "overlays/" + categories[c] + "/" + basename + ".url";
    						// The first line of the overlay's ".url" asset becomes its promo URL;
    						// without that asset promo_url stays unset.
    						try {
    			        		promo_stream = am.open (promo_url);
		        				BufferedReader r = new BufferedReader (new InputStreamReader (promo_stream), 256);
    							new_overlay.promo_url = r.readLine();
    							r.close();
    						} catch (IOException e) {
    							// file doesn't exist
    						}
																
							overlays.add (new_overlay);
    					}
    				}
        		}
    		} catch (IOException e) {
    		}

    		// Pads overlayImages with null slots so there is one per overlay before the UI reads
    		// it.
    		overlayImages.setSize (overlays.size());
    		
    		return (overlays.size());

	    }
	}
}
