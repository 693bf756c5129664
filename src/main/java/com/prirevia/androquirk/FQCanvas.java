package com.prirevia.androquirk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Interface to lay out merged images together.
 */
public class FQCanvas extends View
{
    /**
     * Used when the view is inflated from a layout. Every touch on the view goes to draglistener,
     * which always consumes the event.
     */
    public FQCanvas(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Androquirk.debug("created FQcanvas");
        
        setOnTouchListener(draglistener);
    }

    /** Take all the space the parent offers; the overlay is fitted into it when drawing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)   
    {   
        // The measure mode is ignored, so the view always claims exactly the sizes in the specs.
        int parentWidth    = MeasureSpec.getSize(widthMeasureSpec);   
        int parentHeight   = MeasureSpec.getSize(heightMeasureSpec); 
           
        Androquirk.debug("Have " + Integer.toString(parentHeight) + " vertical pixels available.");
        setMeasuredDimension(parentWidth, parentHeight);   
    }
    
    /** Callback for when the user selects a face, or unselects it (-1).
     */
    public interface OnFaceSelectionListener
    {
        /**
         * sel_face is 0 or 1 for a face, and -1 when no face is selected.
         */
        public void onFaceSelected(int sel_face);
    }
   
    // Event listener to react to a user having selected a particular person in the image to move around
    public void setOnFaceSelectionListener(OnFaceSelectionListener listener)
    {
        onFaceSelectionListener  = listener;
    }

    /**
     * Index 0 and 1 pair with merge_data 0 and 1. A null bitmap skips that face in drawing and in
     * update_offsets.
     */
    public void set_user_images(Bitmap img1, Bitmap img2)
    {
        user_image[0] = img1;
        user_image[1] = img2;
    }

    /**
     * Nothing is drawn until this is set, and get_merged_image needs it.
     */
    public void set_overlay_image(Bitmap img)
    {
        overlay_image = img;
    }

    /** Works out the scale and offsets that fit the overlay image into width x height,
     * keeping its aspect ratio and centering it.
     */
    public void compute_parameters(int width, int height)
    {
        // Without an overlay, all geometry fields keep their previous values.
        if(overlay_image != null)
        {
            available_width     = width;
            available_height    = height;

            tofit_width  = overlay_image.getWidth();
            tofit_height = overlay_image.getHeight();

            // Example: an 800x600 overlay in a 1080x1920 view gives ratio 1.333 and target
            // 1080x810. That makes offset_vertical 555 and overlay_scale 1.35.
            orig_ratio = (double)tofit_width / tofit_height;

            offset_horizontal = 0;
            offset_vertical   = 0;

            // fit to the width first, fall back to the height if that is too tall
            target_width  = width;
            target_height = (int) (width / orig_ratio);

            // Example: the same overlay in a 1920x1080 view would be 1440 tall when fitted to
            // width. It becomes 1440x1080 with offset_horizontal 240.
            if (target_height > height)
            {
                target_height      = height;
                target_width       = (int) (height * orig_ratio);

                offset_horizontal = (width - target_width) / 2;
            }
            else
            {
                offset_vertical = (height - target_height) / 2;
            }

            // scale: relate the current actual image (overlay_image.getWidth) to what will actually be written (target_width)
            overlay_scale = (float) target_width / overlay_image.getWidth();
        }
    }

    /**
     * Needs overlay_image set. The geometry fields are sized for the screen again afterwards, so
     * tap hit tests keep the screen geometry.
     */
    public Bitmap get_merged_image()
    {
        Bitmap final_image;

        // render at the overlay's original size, not the screen size
        final_image = Bitmap.createBitmap(overlay_image.getWidth(), overlay_image.getHeight(), Bitmap.Config.ARGB_8888);

        // canvas to paint on
        Canvas canvas = new Canvas(final_image);

        // draw user images and overlay
        do_draw_save(canvas);

        // put the screen geometry back, as do_draw computes it
        compute_parameters(getRight() - getLeft(), getBottom() - getTop());

        return final_image;
    }

    // set the merge parameters for both faces
    public void set_offsets(MergeData md1, MergeData md2)
    {
        merge_data[0] = md1;
        merge_data[1] = md2;
    }

    // fold the user's shifts, rotation and scale into the merge data
    public void update_offsets()
    {
        Androquirk.debug("Updating offsets");

        // The drawn result does not change. do_draw_user subtracts the same shifts from the
        // mid-eye point and divides by xscale, so after folding and resetting, center, scale and
        // angle come out identical. merge_data[i] must be set whenever user_image[i] is.
        for(int i = 0; i < 2; i++)
        {
            if(user_image[i] != null)
            {
                merge_data[i].xmideye -= (usr_x[i] + mov_x[i]);
                merge_data[i].ymideye -= (usr_y[i] + mov_y[i]);
                merge_data[i].angle   += usr_angle[i];
                merge_data[i].xscale  /= usr_scale[i];
                merge_data[i].yscale  /= usr_scale[i];
            }
        }

        // get ready for the next round
        reset_user_shift();
    }

    // re-set all user movements to zero; often combined with "update_offsets"
    public void reset_user_shift()
    {
        Androquirk.debug("Resetting user parameters");

        // reset user offsets
        for(int i = 0; i < 2; i++)
        {
            usr_x[i]     = 0;
            usr_y[i]     = 0;
            mov_x[i]     = 0;
            mov_y[i]     = 0;
            // 1 is the neutral scale. The arrays start at 0, so this must run before user images
            // are drawn, or they are scaled to nothing.
            usr_scale[i] = 1;
            usr_angle[i] = 0;
        }
    }

    // scale the currently selected image by sc
    public void set_scale(float sc)
    {
        // Ignored while no face is selected. The value replaces the previous scale rather than
        // multiplying it.
        if(currently_selected_face != -1)
        {
            usr_scale[currently_selected_face] = sc;
        }
    }

    // angle the currently selected image by an
    public void set_angle(float an)
    {
        if(currently_selected_face != -1)
        {
            usr_angle[currently_selected_face] = an;
        }
    }

    public float get_scale()
    {
        // With no selection, the neutral values are returned.
        return (currently_selected_face != -1) ? usr_scale[currently_selected_face] : 1;
    }

    public float get_angle()
    {
        return (currently_selected_face != -1) ? usr_angle[currently_selected_face] : 0;
    }

    /**
     * Does not notify the listener and does not clear pending movement. i must be -1, 0 or 1,
     * since it indexes the per-face arrays.
     */
    public void select_face(int i)
    {
        currently_selected_face = i;

        // redraw
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Geometry is recomputed from the view bounds on every draw.
        do_draw(canvas);
    }

    void draw_image(Canvas canvas, Bitmap image, int x, int y, float xscale, float yscale, int xcenter, int ycenter, double angle, boolean flipx, boolean highlight)
    {
        Matrix trafo = new Matrix();

        // Pre-operations apply to a point before what is already in the matrix, so they act
        // bottom-up. The point is shifted so (xcenter, ycenter) is the origin, then scaled,
        // flipped, rotated and moved back, then shifted by (x - xcenter, y - ycenter). Net effect:
        // the image point (xcenter, ycenter) lands on (x, y).
        trafo.setTranslate(x - xcenter, y - ycenter);

        trafo.preTranslate(xcenter, ycenter);

        // angle is in radians and Matrix wants degrees. Angles up to 0.01 rad are treated as no
        // rotation.
        if(Math.abs(angle) > 0.01)
            trafo.preRotate((float)(180 * angle / Math.PI));
        if(flipx)
            trafo.preScale(-1, 1);

        trafo.preScale(xscale, yscale);

        trafo.preTranslate(-xcenter, -ycenter);

        // A null paint draws the bitmap unfiltered.
        Paint paint = null;

        if (highlight)
        {
            paint = new Paint(Color.WHITE);

            ColorFilter filter = new LightingColorFilter(Color.WHITE, 0x00200000);

            paint.setColorFilter(filter);
        }

        canvas.drawBitmap(image, trafo, paint);
    }

    void do_draw(Canvas canvas)
    {
        if(overlay_image != null)
        {
            // recompute the geometry for the current view size
            compute_parameters(getRight() - getLeft(), getBottom() - getTop());

            // draw user images
            for(int i = 0; i < 2; i++)
            {
                do_draw_user(canvas, i);
            }

            // draw overlay
            do_draw_overlay(canvas);
        }
    }

    void do_draw_save(Canvas canvas)
    {
        if(overlay_image != null)
        {
            // Fitting the overlay to its own size makes overlay_scale 1 and both offsets 0, so the
            // faces land in overlay pixel coordinates.
            compute_parameters(overlay_image.getWidth(), overlay_image.getHeight());

            // draw user images
            for(int i = 0; i < 2; i++)
            {
                do_draw_user(canvas, i);
            }

            // draw overlay
            do_draw_overlay(canvas);
        }
    }

    void do_draw_overlay(Canvas canvas)
    {
        float density = this.getContext().getResources().getDisplayMetrics().density;

        // REPLACE discards the bounding-box clip left by do_draw_user, so the overlay covers the
        // whole fitted area. It is drawn last, on top of both faces.
        canvas.clipRect(offset_horizontal, offset_vertical, offset_horizontal + target_width, offset_vertical + target_height, Region.Op.REPLACE);

        // Centering the overlay's midpoint on the middle of the available area puts it exactly at
        // the offsets from compute_parameters.
        draw_image(canvas, overlay_image, available_width / 2, available_height / 2,
                overlay_scale, overlay_scale, overlay_image.getWidth() / 2, overlay_image.getHeight() / 2, 0, false, false);
    }

    void do_draw_user(Canvas canvas, int i)
    {
        if(overlay_image != null && user_image[i] != null && merge_data[i] != null)
        {
            // size the user image on screen in proportion to its width relative to the overlay
            double  user_overlay_width_ratio = (double)user_image[i].getWidth() / overlay_image.getWidth();

            // scale the user image
            int     user_target_width  = (int) (target_width * user_overlay_width_ratio);
            // Height follows from the width, keeping the user image's aspect ratio.
            int     user_target_height = (int) (user_target_width * (double)user_image[i].getHeight() / user_image[i].getWidth());

            // scaling factors from user image pixels to target pixels
            float user_xscale = (float) user_target_width  / user_image[i].getWidth();
            float user_yscale = (float) user_target_height / user_image[i].getHeight();

            float density = this.getContext().getResources().getDisplayMetrics().density;

            // clip to the overlay area, then to the face's bounding box
                     canvas.clipRect(offset_horizontal, offset_vertical, offset_horizontal + target_width, offset_vertical + target_height, Region.Op.REPLACE);
            // Without an Op this intersects with the previous clip, so the face shows only inside
            // its bounding box. Box corners are in overlay pixels, hence the scale and offset.
            canvas.clipRect(offset_horizontal + merge_data[i].bounding_box_TL_x * overlay_scale, offset_vertical + merge_data[i].bounding_box_TL_y * overlay_scale,
                            offset_horizontal + merge_data[i].bounding_box_BR_x * overlay_scale, offset_vertical + merge_data[i].bounding_box_BR_y * overlay_scale);

            Bitmap  bitmap   = user_image[i];

            // position of the overlay's mid-eye point on screen
            int screen_x   = offset_horizontal + (int)(merge_data[i].overlay_xmideye * overlay_scale);
            int screen_y   = offset_vertical   + (int)(merge_data[i].overlay_ymideye * overlay_scale);

            // scaling factors
            float     scale_x    = (float) (usr_scale[i] * user_xscale / merge_data[i].xscale);
            // Dividing by the merge scale brings the user image to overlay proportions, and
            // usr_scale multiplies on top.
            float     scale_y    = (float) (usr_scale[i] * user_yscale / merge_data[i].yscale);

            // rotate and scale around the face's mid-eye point, shifted by the user's movement
            int       center_x   = (int)(merge_data[i].xmideye - (usr_x[i] + mov_x[i]));
            int       center_y   = (int)(merge_data[i].ymideye - (usr_y[i] + mov_y[i]));

            double    angle      = merge_data[i].angle;

            // The total angle is the merge angle plus the user's rotation, both in radians.
            // Flipped faces are mirrored before rotating.
            draw_image(canvas, bitmap, screen_x, screen_y, scale_x, scale_y, center_x, center_y, usr_angle[i] + angle, merge_data[i].flipped, false);
        }
    }

    // Dimensions
    int target_width;
    int target_height;
    int available_width;
    int available_height;
    int tofit_width;
    int tofit_height;
    double orig_ratio;
    int offset_horizontal;
    int offset_vertical;
    float overlay_scale;

    // Main display
    private int x = 0;
    private int y = 0;
    private int down_x;
    private int down_y;
    /**
     * usr_* hold committed drags per face and mov_* the drag in progress. Both are subtracted from
     * the face's mid-eye point when drawing.
     */
    private int[] usr_x          = new int[2];
    private int[] usr_y          = new int[2];
    private int[] mov_x          = new int[2];
    private int[] mov_y          = new int[2];
    private float[] usr_scale    = new float[2];
    private float[] usr_angle    = new float[2];
    private MergeData[] merge_data = new MergeData[2];

    // Drawing images, both user and overlay
    private Bitmap[] user_image  = new Bitmap[2];
    private Bitmap  overlay_image = null;

    // Selecting faces
    private int currently_selected_face = -1;

    OnFaceSelectionListener onFaceSelectionListener = null;

    // Tap and drag handling
    private View.OnTouchListener draglistener = new View.OnTouchListener()
    {
        private long down_millis = 0;

        @Override
        public boolean onTouch(View v, MotionEvent e)
        {
            // The action is not masked, so only single-pointer DOWN, MOVE and UP are handled.
            // Anything else just updates x and y and is consumed.
            int   action = e.getAction();
            long  now_millis = System.currentTimeMillis();

            // current finger position

            x = (int) e.getX();
            y = (int) e.getY();

            switch(action)
            {
                case MotionEvent.ACTION_DOWN:
                    down_x = x;
                    down_y = y;

                    // note time, so a short press can be told apart from a drag
                    down_millis = now_millis;
                    break;

                case MotionEvent.ACTION_MOVE:

                    if(currently_selected_face != -1)
                    {
                        // rotate the screen movement into the coordinate frame of the face image
                        double angle = merge_data[currently_selected_face].angle + usr_angle[currently_selected_face];

                        // Displacement is measured from the touch-down point, so mov holds the
                        // whole drag so far, not the last step.
                        int move_y = y - down_y;

                        // mirror for flipped faces
                        if(merge_data[currently_selected_face].flipped)
                        {
                            // Mirrored faces use the reflected angle and negated vertical
                            // movement.
                            angle = Math.PI - angle;
                            move_y *= -1;
                        }

                        // move according to the image rotation when painting it
                        mov_x[currently_selected_face] = (int) ((x - down_x) * Math.cos(angle) + move_y  * Math.sin(angle));
                        mov_y[currently_selected_face] = (int) (-(x - down_x) * Math.sin(angle) + move_y * Math.cos(angle));

                        // redraw
                        invalidate();
                    }

                    break;
                case MotionEvent.ACTION_UP:

                    // Becomes false when a tap changed the selection, so the movement is dropped
                    // rather than committed.
                    boolean do_move = true;

                    // a short press is a tap: select or unselect a face
                    if(now_millis - down_millis < 100)
                    {
                        // Faces are tested in order 0, 1 and the first hit wins. Hit tests use the
                        // geometry from the most recent compute_parameters.
                        for(int i = 0; i < 2; i++)
                        {
                            if(merge_data[i] != null)
                            {
                                if(x > offset_horizontal + merge_data[i].bounding_box_TL_x * overlay_scale  && x < offset_horizontal + merge_data[i].bounding_box_BR_x * overlay_scale &&
                                   y > offset_vertical   + merge_data[i].bounding_box_TL_y * overlay_scale  && y < offset_vertical   + merge_data[i].bounding_box_BR_y * overlay_scale)
                                {
                                    // tapping the selected face again resets its movement and unselects it
                                    if(currently_selected_face == i)
                                    {
                                        mov_x[currently_selected_face] = 0;
                                        mov_y[currently_selected_face] = 0;
                                        currently_selected_face = -1;
                                    }
                                    else
                                    {
                                        // select the tapped face
                                        currently_selected_face = i;
                                    }

                                    invalidate();

                                    Androquirk.debug("Selected face " + Integer.toString(i));

                                    if(onFaceSelectionListener != null)
                                    {
                                        // The listener gets the new selection, or -1 when the face
                                        // was unselected.
                                        onFaceSelectionListener.onFaceSelected(currently_selected_face);
                                    }

                                    do_move = false;

                                    break;
                                }
                            }
                        }

                        // a tap outside all faces unselects the selected one
                        if(do_move && currently_selected_face != -1)
                        {
                            mov_x[currently_selected_face] = 0;
                            mov_y[currently_selected_face] = 0;
                            currently_selected_face        = -1;
                            invalidate();

                            Androquirk.debug("Unselected face with tap outside bounding box");

                            if(onFaceSelectionListener != null)
                            {
                                onFaceSelectionListener.onFaceSelected(currently_selected_face);
                            }

                            do_move = false;
                        }
                    }

                    // add move distance to the offset; this makes sure the images stay where they were dropped.
                    if(currently_selected_face != -1)
                    {
                        // A press of 100 ms or longer commits its movement. mov is cleared either
                        // way, so the next drag starts from zero.
                        if(do_move)
                        {
                            usr_x[currently_selected_face] += mov_x[currently_selected_face];
                            usr_y[currently_selected_face] += mov_y[currently_selected_face];
                        }

                        mov_x[currently_selected_face] = 0;
                        mov_y[currently_selected_face] = 0;
                    }

                    break;
            }
            return(true);
        }
    };
}
