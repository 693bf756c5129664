/*
 * Lets the user pick a male face and, in two-face mode, a female face from the camera or a content
 * picker, shows the male face, and hands the chosen file paths back to the hosting activity. Each
 * capture button records a CaptureMode and starts an activity for a result. onActivityResult loads
 * the image with Androquirk.loadScaledBitmap and stores the bitmap and path in the slot that mode
 * names. Done stays disabled until a male bitmap exists, and return_result sends both paths to the
 * host's receiveIntent. The host must be a BaseFaceLogic that implements ReceiveIntentInterface,
 * since both casts are made on it.
 */
package com.prirevia.androquirk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.prirevia.tools.log.RemoteLog;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BaseFaceLogicFragment extends Fragment {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
	 * camera result from a picked image.
	 */
	private static final int REQUEST_TAKEPICTURE = 0;
	private static final int REQUEST_PICKIMAGE = 2;
	/**
	 * Static, so the chosen paths are shared by every instance in the process and outlive this
	 * fragment; setup reloads bitmaps from them, and force_reload clears them.
	 */
	private static String male_filename = null;
	private static String female_filename = null;
	/**
	 * Path the camera is told to write to, read back in onActivityResult; it is kept in the saved
	 * state so it survives if the activity is recreated while the camera runs.
	 */
	private String camera_file;
	/**
	 * Set in onAttach and cleared in onDetach; onCreateView and return_result reach the host
	 * through it.
	 */
	private Activity our_activity;
	
	private String upload_error;
	private boolean upload_successful = false;
	private Bitmap male_bitmap = null;
	private Bitmap female_bitmap = null;
	/**
	 * When true, setup hides the explanation view and shows the female texts, picker row and
	 * smaller female buttons.
	 */
	private boolean two_faces = false;
	/**
	 * Set by BaseFaceLogic from the "reload" extra: start without the faces picked before.
	 */
	boolean reload = false;

	/**
	 * Remembers which button started the pending request, so the result fills the male or the
	 * female slot; its ordinal is what gets saved in the instance state.
	 */
	public enum CaptureMode {
		CAMERA_MALE,
		CAMERA_FEMALE,
		GALLERY_MALE,
		GALLERY_FEMALE
	}
	
	/**
	 * When true, a successful camera or gallery result calls return_result at once, and
	 * return_result keeps the bitmaps on screen instead of clearing them.
	 */
	private boolean running_on_tablet_landscape = false;
	private CaptureMode capture_mode = CaptureMode.GALLERY_MALE;
	View main_view;
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Androquirk.debug("Attaching BaseFaceLogicFragment to activity");
		our_activity = activity;
	}

	public void onDetach() {
		Androquirk.debug("Detaching BaseFaceLogicFragment from activity");
		our_activity = null;
		super.onDetach();
	}	
	
	/**
	 * Order matters: a pending reload clears the remembered paths before setup would load bitmaps
	 * from them, and setup must run before the host adds ads to the container.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        main_view = inflater.inflate(R.layout.flogic, container, false);
        if (reload) {
        	// Cleared so a later recreation of the view keeps the faces picked after the reload.
        	reload = false;
        	force_reload();
        }
		setup();
        LinearLayout ad_layout = (LinearLayout)main_view.findViewById(R.id.facelogiclayout);
        // A missing container is only logged; setup_ads then receives null.
        if (ad_layout == null) {
        	Androquirk.debug("We should have been able to find that element");
        }
        ((BaseFaceLogic) our_activity).setup_ads(ad_layout);
        Androquirk.debug("BaseFaceLogicFragment::onCreateView called");
        return main_view;
    }

	/**
	 * Tell the face logic fragment that it is running as a tablet. In this case
	 * we always return immediately on camera/gallery
	 */
	public void running_on_tablet() {
		running_on_tablet_landscape = true;
		set_done_status();
	}
	
	public void onSaveInstanceState(Bundle outState) {
		Androquirk.debug("FaceLogic::onSaveInstanceState");
		if (outState != null) {
			// The mode is stored by ordinal, so reordering the enum changes what a saved state
			// restores.
			outState.putInt("capture_mode", capture_mode.ordinal());
			outState.putString("male_filename", male_filename);
			outState.putString("female_filename", female_filename);
			outState.putString("camera_file", camera_file);
		}
		super.onSaveInstanceState(outState);
	}

	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Androquirk.debug("FaceLogic::onActivityCreated");
		if (savedInstanceState != null) {
			// A missing key gives index 0, CAMERA_MALE, not the field's default of GALLERY_MALE.
			capture_mode = CaptureMode.values()[savedInstanceState.getInt("capture_mode", 0)];
			male_filename = savedInstanceState.getString("male_filename");
			female_filename = savedInstanceState.getString("female_filename");
			camera_file = savedInstanceState.getString("camera_file");			
		}
	}
	
	public void disable_explanation_on_small_screen() {
		// Do away with explanation of detection, if screen is too small
		if (Androquirk.display_height(this.getActivity()) < 500) {
			main_view.findViewById(R.id.rightwrongview).setVisibility(View.GONE);
		}
	}
	
	// Flurry analytics session
	public void onStart() {
		super.onStart();
		// Each session started here is ended in onStop.
		FlurryAgent.onStartSession(getActivity(), 
				getString(R.string.flurry_id));
	}
	
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}		

	/**
	 * Called from onCreateView for every new view, so it rebuilds state from the remembered paths
	 * and rewires the capture buttons and Done on the fresh views.
	 */
	public void setup() {
		if (two_faces) {
			main_view.findViewById(R.id.rightwrongview).setVisibility(View.GONE);
			main_view.findViewById(R.id.maletext).setVisibility(View.VISIBLE);
			main_view.findViewById(R.id.femaletext).setVisibility(View.VISIBLE);
			main_view.findViewById(R.id.lfemale).setVisibility(View.VISIBLE);
			((Button)main_view.findViewById(R.id.camera_female)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			((Button)main_view.findViewById(R.id.gallery_female)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		}

		
		// If we get called with a male/female filename, load 
		// default bitmap(s)
		try {
			if (male_filename != null) {
				male_bitmap = Androquirk.loadScaledBitmap(getActivity(), male_filename, -1).bitmap;
			} 
			if (female_filename != null) {
				female_bitmap = Androquirk.loadScaledBitmap(getActivity(), female_filename, -1).bitmap;				
			}
			set_images();
		} catch (OutOfMemoryError e) {
			Toast.makeText(getActivity(), "Ran out of memory loading face image.", Toast.LENGTH_LONG).show();
		}

		Androquirk.debug_memory_use("Setting up:");
		
		Button camera_male = (Button) main_view.findViewById(R.id.camera_male);
		// Each capture button sets capture_mode before launching, and onActivityResult reads it to
		// pick the slot.
		camera_male.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				capture_mode = CaptureMode.CAMERA_MALE;
				camera_handler();
			}
		});

		Button camera_female = (Button) main_view.findViewById(R.id.camera_female);
		camera_female.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				capture_mode = CaptureMode.CAMERA_FEMALE;
				camera_handler();
			}
		});

		Button gallery_male = (Button) main_view.findViewById(R.id.gallery_male);
		gallery_male.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				capture_mode = CaptureMode.GALLERY_MALE;
				gallery_handler();
			}
		});

		Button gallery_female= (Button) main_view.findViewById(R.id.gallery_female);
		gallery_female.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				capture_mode = CaptureMode.GALLERY_FEMALE;
				gallery_handler();
			}
		});

		disable_explanation_on_small_screen();

		// Default to disabled unless image has been filled.
		Button done = (Button) main_view.findViewById(R.id.flogic_done);
		set_done_status();
		
		// Display and set up done button
		set_images();
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				return_result();
			}
		});
	}
	
	/**
	 * Return the result to the caller. By default this just finishes this activity 
	 * or fragment. This can be overridden to change behavior, e.g. upload 
	 * the result, and then forward results when successful.
	 */
	public void return_result() {
		// Paths, not bitmaps, go back; either extra is null if that face was never chosen, and the
		// default host then sets its result and finishes.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("image_male", male_filename);
		resultIntent.putExtra("image_female", female_filename);
		((ReceiveIntentInterface)our_activity).receiveIntent(ReceiveIntentInterface.REQUEST_FACELOGIC, Activity.RESULT_OK, resultIntent);

		// Let's not keep an image floating around, we can ask.
		Androquirk.debug_memory_use("Exit FaceLogic:");
		
		// Off tablet the bitmaps are dropped and the default head shown, while the paths stay so
		// setup can reload them.
		if (!running_on_tablet_landscape) {
			male_bitmap = null;
			female_bitmap = null;
			set_images();
		}
		
		Androquirk.debug_memory_use("Returning:");
	}


	/**
	 * Clears both bitmaps and both static paths, so the next setup has nothing to reload.
	 */
	private void force_reload() {
		Androquirk.debug("Force reload");
		male_bitmap = null;
		female_bitmap = null;
		male_filename = null;
		female_filename = null;
		set_images();
	}
	
	protected void set_done_status() {
		Button done = (Button) main_view.findViewById(R.id.flogic_done);
		// Only the male bitmap decides; a female face alone leaves Done disabled.
		if (male_bitmap == null) {
			done.setEnabled(false);
		} else {
			done.setEnabled(true);
		}
	}

	protected void camera_handler() {
		// Any value from create_storage_directory other than the empty string lets the capture go
		// ahead; otherwise an alert is shown and no activity starts.
		if (!Androquirk.create_storage_directory(getActivity()).equals("")) {
			Intent camintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			Date date = new Date();
			String dname  = Environment.getExternalStorageDirectory().toString() + 
					"/Pictures/" + getString(R.string.app_name) + "/";
			// The millisecond clock names one file per millisecond: a getTime of 1700 gives the
			// prefix string followed by 1700.jpg inside the app's Pictures folder.
			String fname = getString(R.string.prefix) + Long.toString(date.getTime()) + ".jpg";
			camera_file = dname + fname;
			File directory = new File(dname);
			File file = new File(dname+fname);
			// The folder must exist before the camera tries to write the file into it.
			directory.mkdirs();

			Uri uri = Uri.fromFile(file);
			// With EXTRA_OUTPUT the camera writes the full image to this file rather than putting
			// it in the returned intent, so the result is read from camera_file.
			camintent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			camintent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

			startActivityForResult(camintent, REQUEST_TAKEPICTURE);
		} else {
			// Can't use this app without SD card
			new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.app_name) + " alert!")
			.setMessage("Sorry, this app needs access to an SD card.")
			.setNeutralButton("Ok", 
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
					}})
					.show();
		}
	}

	protected void gallery_handler() {
		// A generic content request for any image type; the result comes back as a uri in the
		// returned intent.
		Intent intent = new Intent (Intent.ACTION_GET_CONTENT);		
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICKIMAGE);
	}

	protected void set_images() {
		// Only the male view is updated; a null bitmap shows the bundled head drawable.
		ImageView maleface = (ImageView) main_view.findViewById(R.id.maleface);
		if (male_bitmap == null) {
			// We need a default face image...
			maleface.setImageDrawable(getResources().getDrawable(R.drawable.head));
		}else {
			maleface.setImageBitmap(male_bitmap);
		}		
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, leaving the earlier picks in place.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case REQUEST_TAKEPICTURE:
				Androquirk.debug_memory_use("Taken picture:");

				// Make the image available in the Android media storage
				Context context = this.getActivity();
				new MyScanner(context, camera_file);	
				
				try {
					Bitmap camera_bitmap = Androquirk.loadScaledBitmap(context, camera_file, -1).bitmap;
					// A null bitmap becomes a NullPointerException so the catch below reports it
					// to analytics and the remote log and shows a toast.
					if (camera_bitmap == null)
						throw new NullPointerException("No image in " + camera_file);
					// Any mode other than CAMERA_MALE fills the female slot.
					if (capture_mode == CaptureMode.CAMERA_MALE) {
						male_bitmap = camera_bitmap;
						male_filename = camera_file;
					} else {
						female_bitmap = camera_bitmap;
						female_filename = camera_file;
					}
					Androquirk.debug_memory_use("Camera handled:");
					set_images();	
					set_done_status();

					// On tablet, we automatically fire off return if it's a snap
					if (running_on_tablet_landscape) {
						return_result();
					}
					
				} catch (OutOfMemoryError e) {
					Toast.makeText(getActivity(), "Ran out of memory loading camera image.", Toast.LENGTH_LONG).show();
				} catch (java.lang.NullPointerException e) {
					Map<String, String> parameters = new HashMap<>();
					parameters.put("location", "onActivityResult::Camera");
					parameters.put("message", e.getMessage());					
					FlurryAgent.onEvent("NullPointerException", parameters);
					RemoteLog.log("caught", e);
					Toast.makeText(getActivity(), "Problem opening camera image.", Toast.LENGTH_LONG).show();
				}
				
				break;
			case REQUEST_PICKIMAGE:
				Androquirk.debug_memory_use("Picked image:");

				Uri selectedImage = data.getData();
				String filePath = null;
				Androquirk.debug(selectedImage.toString());
				
				// The query asks the provider for the DATA column, which holds a file path.
				String[] proj = {MediaStore.Images.Media.DATA};
				if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
					// use the com.google provider, not the com.android provider.
					selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d","com.google.android.gallery3d"));
				}
				@SuppressWarnings("deprecation")
				Cursor cursor = getActivity().managedQuery(selectedImage, proj, null, null, null);
				// A null cursor shows a toast and leaves the current picks unchanged.
				if(cursor != null){
					// a provider may have no path column, or no row; a content uri is copied below anyway
					int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (column_index >= 0 && cursor.moveToFirst())
						filePath = cursor.getString(column_index);
					Androquirk.debug("filePath = "+filePath);	
				} else {
					Toast.makeText(getActivity(), "Sorry, problem opening that image.", Toast.LENGTH_LONG).show();	
					break;
				}
				
				try {
					Bitmap camera_bitmap;

					// For a content uri the queried path is replaced by what Androquirk.getContent
					// returns, and that value is what gets stored; other uris use the queried
					// path.
					if (selectedImage.toString().startsWith("content://")) {
						filePath = Androquirk.getContent(getActivity(), selectedImage);	
						camera_bitmap = Androquirk.loadScaledBitmap(getActivity(),filePath, -1).bitmap;	
					} else {
						camera_bitmap = Androquirk.loadScaledBitmap(getActivity(),filePath, -1).bitmap;
					}

					// Any mode other than GALLERY_MALE fills the female slot.
					if (capture_mode == CaptureMode.GALLERY_MALE) {
						male_bitmap = camera_bitmap;
						male_filename = filePath;
					} else {
						female_bitmap = camera_bitmap;
						female_filename = filePath;
					}
					Androquirk.debug_memory_use("Image picked:");
					set_images();	
					set_done_status();

					// On tablet, we automatically fire off return if it's a snap
					if (running_on_tablet_landscape) {
						return_result();
					}	
					
				} catch (OutOfMemoryError e) {
					Toast.makeText(getActivity(), "Ran out of memory loading gallery image.", Toast.LENGTH_LONG).show();
				}
				
				break;

			}
		}
	}
}
