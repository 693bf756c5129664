/*
 * Provides static helpers for a photo app that places a face into overlay pictures. It loads
 * bitmaps downsampled to the display width and reads overlay images, alpha masks and XML shape
 * data from assets. It detects one face to derive the merge scale and eye position, then passes
 * pixel buffers to a native colour-matching merge. Input images come in through getContent, which
 * copies a content or URL source to a local file for the file-based loadScaledBitmap, and results
 * go out through saveImage or shareImage. Most failures turn into null, empty or false returns,
 * and many are also reported as FlurryAgent events.
 */
package com.prirevia.androquirk;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Androquirk {

	static { System.loadLibrary("placeface"); }

	/**
	 * Pairs a decoded bitmap with the inSampleSize used to decode it, so callers can map
	 * coordinates back to the full-size image; the bitmap can be null when every decode attempt
	 * failed.
	 */
	public static class ScaledBitmap {
		ScaledBitmap(Bitmap bitmap, int sample_size) {
			this.bitmap = bitmap;
			this.sample_size = sample_size;
		}
		public Bitmap bitmap;
		public int sample_size;
	}
	
	/**
	 * Log tag used by debug for every message.
	 */
	public static final String TAG = "Androquirk";
	
	/**
	 * Native merge step; colormatch_merge_images is the Java-side caller that builds the direct
	 * buffers and passes the dimensions it needs.
	 */
	public static native void bridge_colormatch_merge_images(ByteBuffer original_buffer, ByteBuffer result_buffer, 
			                        int original_width, int original_height,
			                        ByteBuffer face_buffer, int face_width, int face_height, MergeData mergedata);

    public static native ByteBuffer alloc_native(long size);
    public static native void free_native(ByteBuffer bb);
	
	public static String SERVER = "http://android.photoapp.example";
	/**
	 * Global switch read by debug and debug_memory_use; while false, nothing is logged.
	 */
	public static boolean report_debug_info = false;
	
	/**
	 * Runs System.gc on every call, even when logging is off, and brackets it with native heap
	 * readings only when report_debug_info is set.
	 */
	public static void debug_memory_use(String description)
    {
    	if (report_debug_info)
    	  debug(description + "  pre-gc = " + Long.toString(Debug.getNativeHeapAllocatedSize()));

    	System.gc();
    	
    	if (report_debug_info)
      	  debug(description + " post-gc = " + Long.toString(Debug.getNativeHeapAllocatedSize()));
    }

	public static void debug(String str)
	{
        if (report_debug_info)
        	Log.v(Androquirk.TAG, str);
	}

	/**
	 * Checks whether a package with the given name is installed
	 * 
	 * @param context context for obtaining installed packages
	 * @param pkgname package name to look for
	 * @return true if the supplied package name is installed, false otherwise
	 */
	public static boolean is_package_installed(Context context, String pkgname)
	{
		// Linear scan of every installed package, stopping at the first exact name match.
		boolean found = false;
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
	    for (int i = 0; i < packs.size(); i++) {
	            PackageInfo p = packs.get(i);
	            if (p.packageName.equals(pkgname)) {
	               	found = true;
	               	break;
	            }
	    }
		return found;
	}
	
	/**
	 * Copies all three bitmaps into direct buffers, runs the native merge, then rewinds the face
	 * buffer and writes it back into the face bitmap. The face bitmap is therefore changed in
	 * place and must be mutable, or Bitmap.copyPixelsFromBuffer throws.
	 */
	public static void colormatch_merge_images(Bitmap original, Bitmap result, Bitmap face, MergeData mergedata)
	{
		debug_memory_use("Before ByteBuffer alloc:");
		ByteBuffer img_result = BitmapToBuffer(result);
		ByteBuffer img_face = BitmapToBuffer(face);
		ByteBuffer img_original = BitmapToBuffer(original);
		debug_memory_use("After ByteBuffer alloc:");
		bridge_colormatch_merge_images(img_original, img_result, 
                               original.getWidth(), original.getHeight(),
                               img_face, face.getWidth(), face.getHeight(), mergedata);
		debug_memory_use("After C++:");
		// copyPixelsToBuffer advanced the positions to the end, so they are reset to 0 before
		// reading back.
		img_result.position(0);
		img_face.position(0);
		face.copyPixelsFromBuffer(img_face);
		debug_memory_use("After ByteBuffer free:");
	}
	
	/**
	 * Sizes the buffer at 4 bytes per pixel, for example 640x480 gives 1228800 bytes, and fills it
	 * with the bitmap's pixels in its native layout.
	 */
	private static ByteBuffer BitmapToBuffer(Bitmap bm)
	{
		int w = bm.getWidth();
		int h = bm.getHeight();
	    debug("Allocating "+Integer.toString(w)+"x"+Integer.toString(h)+"x4 = "+Integer.toString(w*h*4));
		final ByteBuffer bb = ByteBuffer.allocateDirect(w*h*4);
		bm.copyPixelsToBuffer(bb);
		return bb;
	}
	

	
	/**
	 * Returns the app folder on external storage, creating it if needed; the folder name comes
	 * from the folder string resource.
	 */
	public static String create_storage_directory(Context c)
	{
		String path = null;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			File folder = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+c.getString(R.string.folder)+"/files/");
			boolean success = true;
			if (!folder.exists()) {
				success = folder.mkdirs();
			}
			if (success) {
				path = folder.getPath();
			}
		} 
		
		// Callers get an empty string rather than null when storage is not mounted or the folder
		// could not be created, so they must test for emptiness.
		if (path == null) path = new String("");
		
		return path;
	}

	/**
	 * Parses the overlay's XML asset with ShapeReader as the SAX content handler, passing it the
	 * target width and height. It returns the reader's shapes list, or null on any parse,
	 * parser-setup or read error.
	 */
	public static ArrayList<Shape> readShape(Context c, String overlay, String background, int width, int height)	{
		ArrayList<Shape> result = null;

		ShapeReader shapereader = new ShapeReader(width, height);
		// The try-with-resources block closes the asset stream on both the success and the error
		// paths.
		try (InputStream is = c.getAssets().open("overlays/"+overlay+"/"+background+"_original.jpg.xml", AssetManager.ACCESS_STREAMING)) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();

			xr.setContentHandler(shapereader);
			xr.parse(new InputSource(is));
			
			debug("XML shape(s) read from "+overlay+"/"+background+"_original.jpg.xml");
		}
		catch (SAXException e)
		{
			debug("SAXException");
			return result;
		}
		catch (ParserConfigurationException e)
		{
			debug("ParserConfigurationException");
			return result;
		}
		catch (java.io.IOException e)
		{
			debug("IOException");
			return result;
		}
		result = shapereader.shapes;
		
		return result;
	}
	
	/**
	 * Used by loadScaledBitmap as the size limit for both image dimensions, so a portrait image is
	 * also capped by the width.
	 */
	public static int display_width(Context c)
	{
	    WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    return display.getWidth();  // deprecated
	}
	
	public static int display_height(Context c)
	{
	    WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    return display.getHeight();  // deprecated
	}	
	
	/**
	 * Loads the mask asset and builds an alpha version of the original from it. The mask's red
	 * channel decides how much of each original pixel is cut away: black keeps the pixel and white
	 * removes it. Returns null if the mask cannot be read, and rethrows OutOfMemoryError after
	 * reporting it.
	 */
	public static Bitmap mergeAlpha(Context c, Bitmap bitmap_original, String overlay, String background)	{
		Bitmap bitmap_with_alpha = null;
		final String path = "overlays/"+overlay+"/"+background+"_mask.jpg";
		try {
			InputStream is_mask = c.getAssets().open(path, AssetManager.ACCESS_RANDOM);
			final Androquirk.ScaledBitmap sbmask = Androquirk.loadScaledBitmap(c, is_mask, -1);
			is_mask.close();
			final Bitmap immutable_mask = sbmask.bitmap;
			// The decoded mask is immutable, so a mutable ARGB_8888 copy is made for setPixels,
			// and the decoded one is recycled at once to free memory.
			final Bitmap bitmap_mask = immutable_mask.copy(Bitmap.Config.ARGB_8888, true);
			immutable_mask.recycle();
							
			final int width = bitmap_mask.getWidth();
			final int height = bitmap_mask.getHeight();
			int[] black = new int[width*height];
			bitmap_mask.getPixels(black, 0, width, 0, 0, width, height);	
			debug("Alpha value before shift = "+Integer.toHexString(black[1000]));						
			// Shifting 0xAARRGGBB left by 8 moves red into the alpha byte, and the OR sets the
			// colour to white; for example 0xFF808080 becomes 0x80FFFFFF.
			for (int i=0; i!=width*height; ++i)
				black[i] = (black[i] << 8) | 0x00FFFFFF;   // this is not system dependent, it operates on ints!!
			debug("Alpha value after shift = "+Integer.toHexString(black[1000]));

			bitmap_mask.setPixels(black, 0, width, 0, 0, width, height);
			
			bitmap_with_alpha = Bitmap.createBitmap(bitmap_original.getWidth(), bitmap_original.getHeight(), Bitmap.Config.ARGB_8888);
			// drawing the original bitmap

			final Canvas canvas = new Canvas(bitmap_with_alpha);
			final Paint copyP = new Paint();
			// DST_ATOP onto the fully transparent new bitmap yields the source pixels and alpha
			// unchanged, so this step is a plain copy of the original.
			copyP.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_ATOP));
			canvas.drawBitmap(bitmap_original, 0.0f, 0.0f, copyP);

			final Paint alphaP = new Paint();
			alphaP.setAntiAlias(true);
			// DST_OUT scales the copied pixels' alpha by (1 - mask alpha); a mask alpha of 0x80
			// leaves about half the original alpha.
			alphaP.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT));
			canvas.drawBitmap(bitmap_mask, 0.0f, 0.0f, alphaP);
			
			bitmap_mask.recycle();
		}
		catch (java.io.IOException e)
		{
			debug("Failed to load alpha channel "+path);
			bitmap_with_alpha = null;
		}
		catch (OutOfMemoryError e)
		{
			Map<String, String> parameters = new HashMap<String, String>();
	  		parameters.put("location", "MergeAlpha");
	  		parameters.put("heap", Long.toString(Debug.getNativeHeapAllocatedSize()));
	  		parameters.put("path", path);
			FlurryAgent.onEvent("OutOfMemoryError", parameters);
			// propagate the exception to the UI layer
			throw e;
		}

		return bitmap_with_alpha;
	}

	
	/**
	 * Decodes the overlay's original JPEG from assets at the display-limited sample size and
	 * returns a mutable ARGB_8888 copy. Returns null if the asset cannot be opened.
	 */
	public static Bitmap readOverlay(Context c, String overlay, String background)	{
		Bitmap bitmap_original = null;
		final String path = "overlays/"+overlay+"/"+background+"_original.jpg";
		try {
			InputStream is_original = c.getAssets().open(path, AssetManager.ACCESS_RANDOM);
			final Androquirk.ScaledBitmap sboriginal = Androquirk.loadScaledBitmap(c, is_original, -1);
			is_original.close();
			final Bitmap immutable_original = sboriginal.bitmap;
			debug("loaded bitmap is mutable? " + Boolean.toString(immutable_original.isMutable()));
			// A mutable copy is needed because later steps draw or write pixels into the overlay.
			bitmap_original = immutable_original.copy(Bitmap.Config.ARGB_8888, true);
			immutable_original.recycle();
			debug("Loaded "+path);
		}
		catch (java.io.IOException e)
		{
			debug("Failed to load "+path);
		}
		return bitmap_original;
	}
	
	/**
	 * Writes one ARGB pixel, copies it into a native-order byte buffer, shifts the int right by 8
	 * and sets the low byte, writes it back, and logs each stage.
	 */
	private static void TestBitmap()
	{
		Bitmap b = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
		b.setPixel(0, 0, 0xEF234567);
		Log.v("?", "hasAlpha() = "+Boolean.toString(b.hasAlpha()));
		Log.v("?", "pixel before = "+Integer.toHexString(b.getPixel(0,0)));
				byte[] store = new byte[4];
				ByteBuffer buffer = ByteBuffer.wrap(store);
				buffer.order(ByteOrder.nativeOrder());
				b.copyPixelsToBuffer(buffer);

				byte bvalue = buffer.get(1);
				Log.v("?", "bvalue before = "+Integer.toHexString(bvalue));
				
				int value = buffer.getInt(0);
				Log.v("?", "value before = "+Integer.toHexString(value));
				// The right shift is arithmetic, so the high byte keeps its sign bit before the OR
				// sets the low 8 bits.
				value = (value >> 8) | 0xFFFFFF00;
				buffer.putInt(0, value);
				value = buffer.getInt(0);
				Log.v("?", "value after = "+Integer.toHexString(value));
				
				buffer.position(0);
				b.copyPixelsFromBuffer(buffer);
				Log.v("?", "pixel after = "+Integer.toHexString(b.getPixel(0,0)));
	}

	/**
	 * Same round trip as TestBitmap, but through the int[] getPixels and setPixels path, which
	 * always works with ARGB ints whatever the byte order.
	 */
	private static void TestBitmap2()
	{
		Bitmap b = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
		b.setPixel(0, 0, 0xEF234567);
		Log.v("?", "hasAlpha() = "+Boolean.toString(b.hasAlpha()));
		Log.v("?", "pixel before = "+Integer.toHexString(b.getPixel(0,0)));
				int[] store = new int[1];
				b.getPixels(store, 0, 1, 0, 0, 1, 1);

		    	int value1 = store[0];
				Log.v("?", "bvalue before = "+Integer.toHexString(value1));
				
				value1 = 0x3189ABCD;
				store[0] = value1;
				Log.v("?", "bvalue after = "+Integer.toHexString(value1));
				
				b.setPixels(store, 0, 1, 0, 0, 1, 1);
				Log.v("?", "pixel after = "+Integer.toHexString(b.getPixel(0,0)));
	}

	/**
	 * First decodes only the bounds, then picks a power-of-two sample size to bring the larger
	 * side near the display width. It retries up to 8 times, doubling the size after each failure.
	 * The stream is rewound before each decode, so it must support reset to its start.
	 */
	public static ScaledBitmap loadScaledBitmap(Context c, InputStream is, int force_sample_size)
	{
		Bitmap bm = null;
		BitmapFactory.Options options;
		options = new BitmapFactory.Options();

		debug("loadScaledBitmap");

		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		debug("loadScaledBitmap::decodeStream");
		// With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and returns
		// no bitmap.
		BitmapFactory.decodeStream(is, null, options);
		debug("loadScaledBitmap::is.reset");
		int max_size = Androquirk.display_width(c);
		debug("Bitmap real size = "+Integer.toString(options.outWidth)+"x"+Integer.toString(options.outHeight));
		options.inJustDecodeBounds = false;
		int sample_size=1;

		if (options.outHeight > max_size || options.outWidth > max_size) {
			 // The sample size is 2 raised to round(log2(1/scale)). For example, max 480 and a
			 // 2000x1500 image give scale 0.24 and exponent 2.06, so the size is 4 and the result
			 // is 500x375. Rounding can leave the result slightly above the limit.
			 double scale = (double)max_size/Math.max(options.outHeight, options.outWidth);
			 sample_size = (int)Math.pow( 2, (int) Math.round( Math.log( scale ) / Math.log( 0.5 ) ) );
		 }

		int iteration = 0;
		// A forced size skips the computed one, and starting at iteration 2 leaves 6 attempts
		// instead of 8.
		if (force_sample_size>0) {
			iteration = 2;
			sample_size = force_sample_size;
		}

		while (iteration < 8) {
			iteration++;
			options.inSampleSize = sample_size;
			try {
				// The bounds pass read the stream to its end, so every attempt rewinds it first.
				is.reset();
				bm = BitmapFactory.decodeStream(is, null, options);
				// null when the data is no image: this attempt failed
				if (bm != null) {
					debug("Bitmap loaded size = "+Integer.toString(bm.getWidth())+"x"+Integer.toString(bm.getHeight()));
					debug("Memory requirement = "+Integer.toString(bm.getWidth()*bm.getHeight()*4));
				}
			} catch (java.io.IOException e)
			{
				debug("loadScaledBitmap::exception: "+ e.getMessage());
  		  		
				Map<String, String> parameters = new HashMap<String, String>();
  		  		parameters.put("location", "loadScaledBitmap");
  		  		parameters.put("filename", "stream");
  		  		parameters.put("message", e.getMessage());
				FlurryAgent.onEvent("IOException", parameters);
				bm = null;
			} catch (OutOfMemoryError oom)
			{
				debug("OutOfMemoryError at scale "+Integer.toString(sample_size));
				Map<String, String> parameters = new HashMap<String, String>();
  		  		parameters.put("location", "loadScaledBitmap");
  		  		parameters.put("heap", Long.toString(Debug.getNativeHeapAllocatedSize()));
  		  		parameters.put("scale", Integer.toString(sample_size));
  		  		parameters.put("iteration", Integer.toString(iteration));
  		  		parameters.put("max_size", Integer.toString(max_size));
  		  		parameters.put("filename", "stream");
  		  		FlurryAgent.onEvent("OutOfMemoryError", parameters);
				bm = null;
			}
			if (bm != null) {
				debug("Managed to load at scale "+Integer.toString(sample_size));
				break;
			}
			sample_size <<= 1;  // halve the image size and try again
		}

		// Reports the case where every attempt failed; the ScaledBitmap is still returned, with a
		// null bitmap.
		if (bm == null)
		{
			Map<String, String> parameters = new HashMap<String, String>();
  		  	parameters.put("location", "loadScaledBitmap");
  		  	parameters.put("heap", Long.toString(Debug.getNativeHeapAllocatedSize()));
  		  	parameters.put("scale", Integer.toString(sample_size));
  		  	parameters.put("iteration", Integer.toString(iteration));
  		  	parameters.put("max_size", Integer.toString(max_size));
  		  	parameters.put("filename", "stream");
  		  	FlurryAgent.onEvent("SeriouslyOutOfMem", parameters);
		}

		return new ScaledBitmap(bm, sample_size);
	}
	
	/**
	 * Does the same as the stream version but reopens the file for each decode, since a
	 * FileInputStream cannot rewind. It returns null outright if the bounds pass cannot open or
	 * read the file.
	 */
	public static ScaledBitmap loadScaledBitmap(Context c, String filename, int force_sample_size)
	{
		Bitmap bm = null;
		BitmapFactory.Options options;
		options = new BitmapFactory.Options();

		debug("loadScaledBitmap for unbuffered streams");
		
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		try {
			debug("trying to open "+filename);

			InputStream is = new FileInputStream(filename);
			debug("loadScaledBitmap::decodeStream");
			BitmapFactory.decodeStream(is, null, options);
			debug("loadScaledBitmap::is.reset");
			is.close();
			debug("Bitmap real size = "+Integer.toString(options.outWidth)+"x"+Integer.toString(options.outHeight));
		} 
		catch (java.io.IOException e)
		{
			return null;
		}

		int max_size = Androquirk.display_width(c);
		
		options.inJustDecodeBounds = false;
		
		int sample_size=1;

		if (options.outHeight > max_size || options.outWidth > max_size) {
			 double scale = (double)max_size/Math.max(options.outHeight, options.outWidth);
			 sample_size = (int)Math.pow( 2, (int) Math.round( Math.log( scale ) / Math.log( 0.5 ) ) );
		 }
		
		int iteration = 0;
		if (force_sample_size>0) {
			iteration = 2;
			sample_size = force_sample_size;
		}

		// Allows at most 3 attempts, so the sample size grows by at most 4 times the computed
		// value; a forced size sets iteration to 2 and allows a single attempt.
		while (iteration < 3) {
			iteration++;
			options.inSampleSize = sample_size;
			try (InputStream is = new FileInputStream(filename)) {
				bm = BitmapFactory.decodeStream(is, null, options);
				// null when the file is no image: this attempt failed
				if (bm != null) {
					debug("Bitmap loaded size = "+Integer.toString(bm.getWidth())+"x"+Integer.toString(bm.getHeight()));
					debug("Memory requirement = "+Integer.toString(bm.getWidth()*bm.getHeight()*4));
				}
			} catch (java.io.IOException e)
			{
				debug("loadScaledBitmap::exception: "+ e.getMessage());
  		  		
				Map<String, String> parameters = new HashMap<String, String>();
  		  		parameters.put("location", "loadScaledBitmap");
  		  		parameters.put("filename", filename);
  		  		parameters.put("message", e.getMessage());
				FlurryAgent.onEvent("IOException", parameters);
				bm = null;
			} catch (OutOfMemoryError oom)
			{
				debug("OutOfMemoryError at scale "+Integer.toString(sample_size));
				Map<String, String> parameters = new HashMap<String, String>();
  		  		parameters.put("location", "loadScaledBitmap");
  		  		parameters.put("heap", Long.toString(Debug.getNativeHeapAllocatedSize()));
  		  		parameters.put("scale", Integer.toString(sample_size));
  		  		parameters.put("iteration", Integer.toString(iteration));
  		  		parameters.put("max_size", Integer.toString(max_size));
  		  		parameters.put("filename", filename);
  		  		FlurryAgent.onEvent("OutOfMemoryError", parameters);
				bm = null;
			}
			if (bm != null) {
				debug("Managed to load at scale "+Integer.toString(sample_size));
				break;
			}
			sample_size <<= 1;  // halve the image size and try again
		}

		return new ScaledBitmap(bm, sample_size);
	}

    public static String getContent(Context c, Uri data)
    {
    	String return_value = null;
    	
    	File fileDir = null;
    	String state = Environment.getExternalStorageState();

    	if (state.equals(Environment.MEDIA_MOUNTED))
        	fileDir = new File(Environment.getExternalStorageDirectory(), ".OCFL311");
        else {
        	fileDir = c.getCacheDir();
        }
        if (!fileDir.exists())
        {
                fileDir.mkdirs(); 
        }
        
        final String filename = "fqpicasadownload";

        Androquirk.debug("going to write tmp image to " + fileDir + "/" + filename);
        File tmpFile = new File(fileDir, filename);
       
        try{
            InputStream is;
            
            // The scheme decides the reader: content URIs need the resolver, while other schemes
            // go through java.net.URL.
            if(data.toString().startsWith("content://")){
                    is = c.getContentResolver().openInputStream(data);
            }
            else{ 
                    /* Fetch the bitmap from URI */
                    final URL mImageURL = new URL(data.toString());
                    is = mImageURL.openStream();
            }
            
            OutputStream os = new FileOutputStream(tmpFile);
            InputToOutputStream(is, os);
            is.close();
            os.close();
            // Any exception before this line leaves the return value null, so the path is returned
            // only after a full copy and both closes.
            return_value = tmpFile.getAbsolutePath();  // only succeeds when we get here
            
       } catch (Exception ex) {
                    Androquirk.debug(ex.getMessage()); 
       }

        return return_value;
} 
    
    /**
     * Copies in 256-byte chunks until read returns -1 and leaves both streams open for the caller
     * to close.
     */
    public static void InputToOutputStream(InputStream in, OutputStream out) throws IOException {
            int read = 0;
            byte[] buffer = new byte[256];
            while (-1 != (read = in.read(buffer))) {
                    out.write(buffer, 0, read);
            }
    } 

    /**
     * Detects at most one face and derives the merge data from it. The scale is the detected eye
     * distance divided by the overlay's eye distance, and the eye midpoint is stored as whole
     * pixels. Returns false, leaving md and the box untouched, when the detector finds no face.
     */
    public static boolean find_face(Bitmap face, Shape overlay, MergeData md, Rect estimated_bounding_box) {
		boolean result = true;
    	Androquirk.debug("Trying to find a face...");
		/*
		 * Detect a single face and derive the merge scale and eye position from it
		 */
		
		Bitmap bmp = face.copy(Bitmap.Config.RGB_565, true); 
		
		// With maxFaces 1, numberFaces is 0 or 1, so the else branch covers exactly the no-face
		// case.
		int maxFaces = 1;
		FaceDetector.Face[] detectedFaces = new FaceDetector.Face[maxFaces];
        FaceDetector fd = new FaceDetector(face.getWidth(),  face.getHeight(), maxFaces);
        int numberFaces = fd.findFaces(bmp, detectedFaces);
        Androquirk.debug("Found "+Integer.toString(numberFaces) +" faces");
        
        if (numberFaces == 1) {    
        	PointF eye_midpoint = new PointF();
	        FaceDetector.Face f = detectedFaces[0]; 

	        f.getMidPoint(eye_midpoint);
        	float eye_distance = f.eyesDistance();         
        	
        	Androquirk.debug("Midpoint = ("+Float.toString(eye_midpoint.x)+", "+Float.toString(eye_midpoint.y)+")");
            Androquirk.debug("Distance = "+Float.toString(eye_distance));
            Androquirk.debug("Overlay distance = "+Float.toString(md.overlay_eye_distance));
            
            // Example: detected eyes 60 px apart against an overlay distance of 40 give xscale and
            // yscale 1.5.
            md.xscale = (eye_distance / md.overlay_eye_distance);
            md.yscale = md.xscale;
            Androquirk.debug("Scale = "+Double.toString(md.xscale));
            
            md.xmideye = (int)eye_midpoint.x;
            md.ymideye = (int)eye_midpoint.y;

            // The box reaches 4 eye distances from the midpoint and is clamped to the image. For
            // example, midpoint (200,150), distance 30 and a 400x300 image give top 30, bottom
            // 270, left 80 and right 320.
            estimated_bounding_box.top = (int)Math.max (eye_midpoint.y - 4.f*eye_distance, 0.f);
            estimated_bounding_box.bottom = (int)Math.min (eye_midpoint.y + 4.f*eye_distance, face.getHeight()-1);
            estimated_bounding_box.left = (int)Math.max (eye_midpoint.x - 4.f*eye_distance, 0.f);
            estimated_bounding_box.right = (int)Math.min (eye_midpoint.x + 4.f*eye_distance, face.getWidth()-1);
            
	        bmp.recycle();
        } else {
        	bmp.recycle();
        	result = false;
        }

        return result;
    }
    /**
     * Convenience overload that takes the size from the bitmap.
     */
    public static int xx(Bitmap bm, float x)
    {
    	return xx(bm.getWidth(), bm.getHeight(), x);
    }
    
    public static int yy(Bitmap bm, float y)
    {
    	return yy(bm.getWidth(), bm.getHeight(), y);
    }
    
    /**
     * Maps x from a centred unit range to a rounded pixel column: -0.5 gives 0, and x 0.1 with
     * width 200 gives (0.6*200+0.5) = 120.5, truncated to 120.
     */
    public static int xx(int w, int h, float x)
    {
    	return (int) ((x + 0.5)*w + 0.5);
    }
    
    /**
     * Maps y, measured upward from the vertical centre and scaled by the width, to a pixel row.
     * For example, width 200, height 300 and y 0.1 give -20+150+0.5 = 130.5, truncated to 130.
     */
    public static int yy(int w, int h, float y)
    {
    	return (int) (-y*w + h*0.5 + 0.5);
    }
    
	/**
	 * Shows the same fixed save-problem dialog whatever the error, then reports an event named
	 * after the exception type, with the URI, or the text "null" when there is none.
	 */
	public static void shareException(Context c, Uri result, String exception_type, String message)
	{
		new AlertDialog.Builder(c)
        .setTitle(c.getString(R.string.app_name) + " alert!")
        .setMessage("Sorry, problem saving to SD card.")
        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
        .show();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("location", "shareImage");
		if (result != null)
		  parameters.put("uri", result.toString());
		else
		  parameters.put("uri", "null");
		
		parameters.put("message", message);
		FlurryAgent.onEvent(exception_type, parameters);
	}

	/**
	 * Inserts a MediaStore entry, writes the bitmap as a quality-70 JPEG, and offers a share
	 * chooser only when the image was written.
	 */
	public static void shareImage(Context c, Bitmap bitmap) {
		// Stays null if the MediaStore insert throws, so shareException can report the missing
		// URI.
		Uri result = null;
		boolean written = false;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "PlaceFace_Image.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        
        try {
        	result = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        	final OutputStream outstream = c.getContentResolver().openOutputStream(result);
        	final int JPEG_QUALITY = 70;
        	bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outstream);
        	outstream.close();
        	// Set only after the JPEG is fully written and the stream closed; any caught exception
        	// leaves it false and suppresses the chooser.
        	written = true;
        }	
		catch (FileNotFoundException e) {
			shareException(c, result, "FileNotFoundException", e.getMessage());
		} catch (IOException e) {
			shareException(c, result, "IOException", e.getMessage());
		} catch (UnsupportedOperationException e) {
			shareException(c, result, "UnsupportedOperationException", e.getMessage());
		} catch (NullPointerException e) {
			// the insert gave no uri
			shareException(c, result, "NullPointerException", e.getMessage());
		}

	    if (written) {
        	// Sends the MediaStore URI as the stream extra, with subject and body text built from
        	// app string resources.
        	final Intent i = new Intent(android.content.Intent.ACTION_SEND);	
        	i.setType("image/jpg");
        	i.putExtra(Intent.EXTRA_STREAM,result);
        	i.putExtra("sms_body", "PhotoApp");

        	i.putExtra(Intent.EXTRA_SUBJECT, "Cool "+c.getString(R.string.app_name)+" image!");
        	i.putExtra(Intent.EXTRA_TEXT, "Make images like this yourself with "+ c.getString(R.string.app_name) +", available as Android App from http://market.android.com/details?id=" + c.getString(R.string.search_id) + " or on the web at http://photoapp.example");
        	c.startActivity(Intent.createChooser(i, "Share with"));   
        }
    }

	/**
	 * Save the image to the gallery and update the scanner
	 */
	public static void saveImage(Context c, Bitmap bitmap) {
		  // open file to save

		  final String sd = Environment.getExternalStorageDirectory().toString();
		  // The current time in milliseconds makes each saved file name distinct.
		  final java.util.Date date= new java.util.Date();
		  
		  final String dname = sd+"/Pictures/"+ c.getString(R.string.app_name) + "/";
		  final String fname = c.getString(R.string.prefix) + Long.toString(date.getTime())+".jpg";

		  // make sure dir exists
		  final File directory = new File(dname);
		  final File file = new File(dname+fname);

		  try 
		  {
			  // The mkdirs result is not checked; if the folder is missing, the FileOutputStream
			  // below throws FileNotFoundException, which the IOException handler catches.
			  directory.mkdirs();

			  // get handle to file
			  final OutputStream outStream = new FileOutputStream(file);

			  // save bitmap to file
			  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

			  // kill file handle
			  outStream.close();	

			  // Hands the saved file's full path to MyScanner once the file is closed.
			  final MyScanner scanner = new MyScanner(c, dname+fname);

			  Toast.makeText(c, "Image saved in the " + c.getString(R.string.app_name) + " gallery", Toast.LENGTH_LONG).show();

		  }
		  catch (IOException e) {
			  Toast.makeText(c, "Problem saving image: "+e.getMessage(), Toast.LENGTH_LONG).show();

			  Map<String, String> parameters = new HashMap<String, String>();
	  		  parameters.put("location", "saveImage");
	  		  parameters.put("dname", dname);
	  		  parameters.put("fname", fname);
	  		  parameters.put("message", e.getMessage());
			  FlurryAgent.onEvent("IOException", parameters);
		  }
	}
	
	/**
	 * Check if the get request can be made
	 * 
	 * @param url address to request
	 * @return true if the server is reachable, short circuits if false after 3 seconds
	 */
	public static boolean serverAvailable(String url)
	{
		// Stays false unless a response arrives with status 200; any other status or I/O error
		// returns false.
		boolean result = false;
			try {
		    final HttpGet httpGet = new HttpGet(url);
		    
		    final HttpParams httpParameters = new BasicHttpParams();
		    // Set the timeout in milliseconds until a connection is established.
		    // The default value is zero, that means the timeout is not used. 
		    final int timeoutConnection = 3000;
		    // Only the connection timeout is limited to 3 seconds; no socket read timeout is set
		    // here.
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    
		    final HttpClient httpClient = new DefaultHttpClient(httpParameters);
			
			    // Execute the request
			    HttpResponse httpResponse = httpClient.execute(httpGet);        
			    if (httpResponse.getStatusLine().getStatusCode() == 200) result = true;
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (IOException e)
			{
			}

		
		return result;
	}
	
}
