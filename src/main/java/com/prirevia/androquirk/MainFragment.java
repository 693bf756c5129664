/*
 * Builds the main editing screen: it inflates the layout, wires its buttons to the hosting
 * BaseFace activity or to the FQCanvas, and shows or hides buttons according to a
 * BaseFace.SystemState. The canvas reports face selection back through onFaceSelected, which
 * switches between the display and edit button sets. onAttach stores the activity before
 * onCreateView runs, and the click handlers, setup_buttons_and_view and set_button_state all reach
 * through that reference. set_button_state also writes the chosen state back into the activity and
 * asks it to rebuild its options menu.
 */
package com.prirevia.androquirk;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.facebook.Session;

public class MainFragment extends Fragment
	implements FQCanvas.OnFaceSelectionListener {

	public FQCanvas fqcanvas;
	private View main_view;
	/**
	 * Read only while the buttons are set up in onCreateView, so it must be true before the view
	 * is created for the upload button to be relabelled.
	 */
	public boolean two_faces = false;
	/**
	 * Set once by running_on_tablet and never cleared; it hides the template button in the display
	 * states and moves the ad into the button box.
	 */
	private boolean running_on_tablet_landscape = false;
	/**
	 * Held between onAttach and onDetach and null outside that window.
	 */
	BaseFace our_activity  = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Androquirk.debug("inflating R.layout.main");
		// Every later findViewById goes through main_view, so reset_canvas, setup_ads and
		// set_button_state need onCreateView to have run first.
		main_view = inflater.inflate(R.layout.main, container, false);
		setup_buttons_and_view();
		// A new view always starts in NO_UPLOAD_YET, and because set_button_state stores its flag
		// in the activity, this also resets the activity's system_state.
		set_button_state(BaseFace.SystemState.NO_UPLOAD_YET);
		return main_view;
	}

	public void running_on_tablet() {
		running_on_tablet_landscape = true;
	}

	public void setup_ads() {
		BaseFace base_face = (BaseFace) getActivity();
		// Reapplies the activity's stored state so the button set matches it before the ad is
		// placed.
		set_button_state(base_face.system_state);
		LinearLayout ad_placer = null;
		// In tablet landscape the ad goes into the button box; otherwise it goes into the main
		// layout.
		if (running_on_tablet_landscape) {
			Androquirk.debug("should put ad in toolbar");
			ad_placer = (LinearLayout) main_view.findViewById(R.id.buttonbox);
		} else {
			Androquirk.debug("should put ad on top");
			ad_placer = (LinearLayout) main_view.findViewById(R.id.mainlayout);
		}
		base_face.setup_ads(ad_placer);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Androquirk.debug("Attaching MainFragment to activity");
		our_activity = (BaseFace) activity;
	}

	@Override
	public void onDetach() {
		Androquirk.debug("Detaching MainFragment from activity");
		our_activity = null;
		super.onDetach();
	}

	public void reset_canvas() {
		// Looks the canvas up again from main_view rather than relying on the field, then clears
		// the user's shift.
		fqcanvas = (FQCanvas) main_view.findViewById(R.id.fqcanvas);
		fqcanvas.reset_user_shift();
	}

	void setup_buttons_and_view() {
		fqcanvas = (FQCanvas) main_view.findViewById(R.id.fqcanvas);
		Button button;
		ImageButton ibutton;

		// Without the canvas no listeners are attached, yet onCreateView still goes on to set the
		// button state.
		if (fqcanvas == null) {
			Androquirk.debug("fqcanvas null!");
			return;
		}

		// choose template button
		button    = (Button) main_view.findViewById(R.id.choosetemplate);
		button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					our_activity.show_overlay_selector_callback(false);
				}
			});

		// surprise me button
		button    = (Button) main_view.findViewById(R.id.random);
		button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					our_activity.show_overlay_selector_callback(true);
				}
			});

		// flip button
		button = (Button) main_view.findViewById(R.id.flip);
		// fliplistener and colorcorrectlistener are field initializers, so they already exist by
		// the time onCreateView reaches this point.
		button.setOnClickListener(fliplistener);

		// merge button
		button = (Button) main_view.findViewById(R.id.colorcorrect);
		button.setOnClickListener(colorcorrectlistener);

		// upload button
		button    = (Button) main_view.findViewById(R.id.upload);
		button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					our_activity.show_upload_dialog_callback();
				}
			});
    
		// fine tune button
		button = (Button) main_view.findViewById(R.id.finetune);
		button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Selects the first face and calls onFaceSelected(0) itself so the buttons
					// switch to the EDIT set.
					fqcanvas.select_face(0);
					onFaceSelected(0);
				}
			});

		// share on facebook button
		ibutton = (ImageButton) main_view.findViewById(R.id.fbook);
		ibutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					our_activity.facebook_share();
				}
			});
		
		if (two_faces == true) {
			((Button) main_view.findViewById(R.id.upload)).setText("new\nface(s)");
		}

		// From here on the canvas reports selection changes to onFaceSelected.
		fqcanvas.setOnFaceSelectionListener(this);

		// transformation buttons
		ImageButton button_scale_up = 
		    (ImageButton) main_view.findViewById(R.id.scale_up);
		ImageButton button_scale_down =
		    (ImageButton) main_view.findViewById(R.id.scale_down);
		ImageButton button_rotate_right =
		    (ImageButton) main_view.findViewById(R.id.rotate_right);
		ImageButton button_rotate_left =
		    (ImageButton) main_view.findViewById(R.id.rotate_left);
		button_rotate_right.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each click shifts the angle by a fixed step of 0.0785 and redraws; the left
					// button subtracts the same step, so one right and one left click cancel out.
					fqcanvas.set_angle(fqcanvas.get_angle() + 0.0785f);;
					fqcanvas.invalidate();
				}
			});
		button_rotate_left.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fqcanvas.set_angle(fqcanvas.get_angle() - 0.0785f);;
					fqcanvas.invalidate();
				}
			});
		button_scale_up.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Scaling is multiplicative: two clicks up give 1.02 × 1.02 = 1.0404 times the
					// scale, and one click down divides by 1.02, undoing one click up apart from
					// float rounding.
					fqcanvas.set_scale(fqcanvas.get_scale() * 1.02f);
					fqcanvas.invalidate();
				}
			});
		button_scale_down.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fqcanvas.set_scale(fqcanvas.get_scale() / 1.02f);
					fqcanvas.invalidate();
				}
			});

		// Needs merge_data to hold at least two entries, the first two being handed to the canvas.
		fqcanvas.set_offsets(our_activity.merge_data[0], our_activity.merge_data[1]);
	}

	/**
	 * Shows or hides the buttons for one state and records that state in the activity when one is
	 * attached.
	 */
	public void set_button_state(BaseFace.SystemState flag) {
		Button button_template = (Button) main_view.findViewById(R.id.choosetemplate);
		Button button_random = (Button) main_view.findViewById(R.id.random);
		Button button_flip = (Button) main_view.findViewById(R.id.flip);
		Button button_colorcorrect = (Button) main_view.findViewById(R.id.colorcorrect);
		Button button_upload = (Button) main_view.findViewById(R.id.upload);
		Button button_finetune = (Button) main_view.findViewById(R.id.finetune);
		ImageButton button_fbook = (ImageButton) main_view.findViewById(R.id.fbook);
		ImageButton button_scale_up = 
		    (ImageButton) main_view.findViewById(R.id.scale_up);
		ImageButton button_scale_down =
		    (ImageButton) main_view.findViewById(R.id.scale_down);
		ImageButton button_rotate_right =
		    (ImageButton) main_view.findViewById(R.id.rotate_right);
		ImageButton button_rotate_left =
		    (ImageButton) main_view.findViewById(R.id.rotate_left);

		// Skipped when detached, so the state is stored only in an attached activity.
		if (our_activity != null)
			our_activity.system_state = flag;

		boolean facebook_available = false;

		// The share button appears only in ONLY_DISPLAY and only when an active Facebook session
		// is open.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
			facebook_available = true;

		// NO_UPLOAD_YET shows upload and, off tablet landscape, template; ONLY_DISPLAY adds
		// surprise-me, fine-tune and possibly share; EDIT shows only flip, merge and the four
		// transform buttons.
		switch(flag) {
		case NO_UPLOAD_YET: 
			if (running_on_tablet_landscape)
				button_template.setVisibility(View.GONE);
			else
				button_template.setVisibility(View.VISIBLE);
			button_random.setVisibility(View.GONE);
			button_flip.setVisibility(View.GONE);
			button_colorcorrect.setVisibility(View.GONE);
			button_upload.setVisibility(View.VISIBLE);
			button_scale_up.setVisibility(View.GONE);
			button_scale_down.setVisibility(View.GONE);
			button_rotate_right.setVisibility(View.GONE);
			button_rotate_left.setVisibility(View.GONE);
			button_finetune.setVisibility(View.GONE);
			button_fbook.setVisibility(View.GONE);
			break;
		case ONLY_DISPLAY:
			if (running_on_tablet_landscape)
				button_template.setVisibility(View.GONE);
			else
				button_template.setVisibility(View.VISIBLE);
			button_random.setVisibility(View.VISIBLE);
			button_flip.setVisibility(View.GONE);
			button_colorcorrect.setVisibility(View.GONE);
			button_upload.setVisibility(View.VISIBLE);
			button_finetune.setVisibility(View.VISIBLE);
			button_scale_up.setVisibility(View.GONE);
			button_scale_down.setVisibility(View.GONE);
			button_rotate_right.setVisibility(View.GONE);
			button_rotate_left.setVisibility(View.GONE);
			if (facebook_available)
				button_fbook.setVisibility(View.VISIBLE);
			else
				button_fbook.setVisibility(View.GONE);
			break;
		case EDIT:
			button_template.setVisibility(View.GONE);
			button_random.setVisibility(View.GONE);
			button_flip.setVisibility(View.VISIBLE);
			button_colorcorrect.setVisibility(View.VISIBLE);
			button_upload.setVisibility(View.GONE);
			button_finetune.setVisibility(View.GONE);
			button_scale_up.setVisibility(View.VISIBLE);
			button_scale_down.setVisibility(View.VISIBLE);
			button_rotate_right.setVisibility(View.VISIBLE);
			button_rotate_left.setVisibility(View.VISIBLE);
			button_fbook.setVisibility(View.GONE);
			break;
		}

		/* Cause the Options Menu to get recreated */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Rebuilds the activity's options menu so it can reflect the new state.
			HoneyCombHelper.invalidateOptionsMenu(our_activity);
		}
	}

	/**
	 * The call sits in a separate class reached only behind the SDK check, so older platforms
	 * never resolve a method they lack.
	 */
	static class HoneyCombHelper {
		static void invalidateOptionsMenu(Activity activity) {
			activity.invalidateOptionsMenu();
		}
	}

	@Override
	public void onFaceSelected(int face_index) {
		// An index of -1 means no face is selected: back to the display set with the canvas
		// offsets refreshed; any other index enters EDIT.
		if (face_index == -1) {
			Androquirk.debug("Unselected face");
			set_button_state(BaseFace.SystemState.ONLY_DISPLAY);
			fqcanvas.update_offsets();
		} else 
			set_button_state(BaseFace.SystemState.EDIT);
	}

	private View.OnClickListener fliplistener = new View.OnClickListener() {
			public void onClick(View v) {
				// Flipping touches only the first face's merge data, then redraws.
				our_activity.merge_data[0].flipped = !our_activity.merge_data[0].flipped;
				fqcanvas.invalidate();
			}
		};

	private View.OnClickListener colorcorrectlistener = new View.OnClickListener() {
			public void onClick(View v) {
				// Canvas offsets are refreshed before the activity merges, as on unselect.
				fqcanvas.update_offsets();
				our_activity.do_merge(true);
			}
		};
}
