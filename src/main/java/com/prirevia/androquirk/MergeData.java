/*
 * Holds the placement of one face for merging: eye midpoints, a flip flag, overlay eye data,
 * angle, x and y scale, two bounding boxes and two further integers.
 */
package com.prirevia.androquirk;

public class MergeData {
	/**
	 * Starts with unit scale and every other field zero or false.
	 */
	public MergeData() {
		xmideye = 0;
		ymideye = 0;
		flipped = false;
		overlay_xmideye = 0;
		overlay_ymideye = 0;
		overlay_eye_distance = 0.0f;
		xscale = 1.;
		yscale = 1.;
		angle = 0;
		bounding_box_TL_x = 0;
		bounding_box_TL_y = 0;
		bounding_box_BR_x = 0;
		bounding_box_BR_y = 0;
		face_bb_left = 0;
		face_bb_right = 0;
		face_bb_top = 0;
		face_bb_bottom = 0;
		originally_loaded_scale = 0;
		computed_with_width = 0;
	}

	/**
	 * Copies all nineteen fields one by one; each is a primitive, so later changes to the copy
	 * never reach b, and a new field must be added to both constructors.
	 */
	public MergeData(MergeData b) {
		xmideye = b.xmideye;
		ymideye = b.ymideye;
		flipped = b.flipped;
		overlay_xmideye = b.overlay_xmideye;
		overlay_ymideye = b.overlay_ymideye;
		overlay_eye_distance = b.overlay_eye_distance;
		angle = b.angle;
		xscale = b.xscale;
		yscale = b.yscale;
		bounding_box_TL_x = b.bounding_box_TL_x;
		bounding_box_TL_y = b.bounding_box_TL_y; 
		bounding_box_BR_x = b.bounding_box_BR_x;  
		bounding_box_BR_y = b.bounding_box_BR_y;
		face_bb_left = b.face_bb_left;
		face_bb_right = b.face_bb_right;
		face_bb_top = b.face_bb_top;
		face_bb_bottom = b.face_bb_bottom;
		originally_loaded_scale = b.originally_loaded_scale;
		computed_with_width = b.computed_with_width;
	}

	/**
	 * Fields are package-private, so classes in this package read and write them directly.
	 */
	int xmideye, ymideye;
	boolean flipped;
	int overlay_xmideye, overlay_ymideye;
	float overlay_eye_distance;
	double angle;
	double xscale, yscale;

	int bounding_box_TL_x, bounding_box_TL_y, 
		bounding_box_BR_x, bounding_box_BR_y;

	int face_bb_left, face_bb_right, face_bb_top, face_bb_bottom;
	int originally_loaded_scale;
	int computed_with_width;
};
