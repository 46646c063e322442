/*
 * Builds a poster thumbnail for a media file: the native scanner writes an image into a cache
 * directory on external storage, and that file is decoded into a Bitmap. The constructors choose
 * and create the cache directory once. copyPosterCGImage then fills one shared Thumbnail, sized by
 * setMaximumSize or by default to 640x352. Scale and color modes are only stored and read back,
 * and the time-tolerance setters return false without changing anything.
 */
package com.zaldevel.ndkplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class HelixImageGenerator {
	private static final String TAG="HelixImageGenerator";
	public final int SCALE_TO_FIT = 0;
	public final int SCALE_ASPECT_FIT = 1;
	public final int SCALE_ASPECT_FILL = 2;
	
	public final int RGBA32 = 0;
	public final int RGB565 = 1;

	private final int DEFAULT_WIDTH = 640;
	private final int DEFAULT_HEIGHT = 352;
	private int mScale_mode = SCALE_TO_FIT;
	private int mRGB_mode = RGBA32;
	private final String TEMP_DIRECTORY = Environment.getExternalStorageDirectory()
													.getPath()+"/.helix";
	private String mCacheDirectory;
	private final String TEMP_THUMBNAIL = "cache_image.png";
	private boolean canWrite = false;
	
	private Thumbnail mThumbnail;
	private Uri mUri;
	private Context mConetxt;
	private HelixRMScanner mScanner;
	
    public HelixImageGenerator(Context context,Uri uri) {
    	mConetxt = context;
    	mUri = uri;
    	mScanner = new HelixRMScanner(mConetxt);
    	mThumbnail = new Thumbnail();
    	// Writability is decided once here, so storage that becomes available later is not picked
    	// up by this instance.
    	canWrite = checkCacheDirectory();
	}
    
    public HelixImageGenerator(Context context,String path) {
    	mConetxt = context;
    	mUri = Uri.parse(path);
    	mScanner = new HelixRMScanner(mConetxt);
    	mThumbnail = new Thumbnail();
    	canWrite = checkCacheDirectory();
	}
    
    /*
     * Just for internal use
     * */
    private boolean checkCacheDirectory()
    {
    	// Candidates are tried in order: external storage, then the download cache, then /sdcard.
    	// If none exists, mCacheDirectory stays null and the result is false.
    	boolean result = false;
    	if(Environment.getExternalStorageDirectory().isDirectory())
		{
			result = createCacheDirectory(TEMP_DIRECTORY);
    		// The directory is recorded even when creation failed; canWrite being false keeps it
    		// from being used.
    		mCacheDirectory = TEMP_DIRECTORY;
		}
		else if(Environment.getDownloadCacheDirectory().exists())
		{
			String temp = Environment.getDownloadCacheDirectory()
									.getPath()+"/.helix";
			result = createCacheDirectory(temp);
    		mCacheDirectory = temp;
    	}
    	else if (new File("/sdcard").exists())
    	{
			result = createCacheDirectory("/sdcard/.helix");
    		mCacheDirectory = "/sdcard/.helix";
    	}
		return result;
    }
    
    /*
     * Just for internal use
     * */
    private boolean createCacheDirectory(String path)
    {
    	boolean result = true;
    	File file = new File(path);
    	// mkdir creates only the last segment, so the parent must already exist. A path that
    	// already exists counts as success.
    	if(!file.exists() && !file.mkdir())
    	{
    		result = false;
    		Log.e(TAG,"Cannot create "+path);
    	}
    	return result;
    }
    
    public synchronized Thumbnail copyPosterCGImage()
    {
    	if(canWrite && mUri!=null)
    	{
    		// File URIs become a filesystem path. Other URIs use their full string, so a
    		// schemeless path such as "/sdcard/a.rm" passed to the String constructor is used
    		// unchanged.
    		String path = "file".equals(mUri.getScheme()) ? mUri.getPath() : mUri.toString();
    		if(path != null && new File(path).exists())
    		{
    			// only RealMedia and WMV files get a thumbnail from the native scanner
    			if(path.toLowerCase().endsWith(".rmvb")
    	    			|| path.toLowerCase().endsWith(".rm")
    	    			|| path.toLowerCase().endsWith(".wmv"))
    			{
    				String filename = mCacheDirectory +"/" +TEMP_THUMBNAIL;
    				// The size requested from the scanner is the Thumbnail's current width and
    				// height, for example 640x352 unless setMaximumSize was called.
    				mScanner.GenerateThumbnailFile(path,filename,mThumbnail.width,mThumbnail.height);
    				File file = new File(filename);
    				if(!file.exists())
    					Log.e(TAG,"Cannot create temp file",new FileNotFoundException("Cannot create temp file: "+filename));
    	    		// decodeFile returns null when the file is missing or cannot be decoded, so
    	    		// bitmap can become null.
    	    		Bitmap bitmap = BitmapFactory.decodeFile(filename);
    	    		mThumbnail.bitmap = bitmap;
    			}
    		}
    	}
    	else
    	{
    		// Reached when the cache is not writable or the URI is null, not only when the card is
    		// absent.
    		Log.e(TAG,"Please insert SDCard");
    	}
    	// The same Thumbnail instance is returned on every call. When nothing is generated, its
    	// bitmap keeps its previous value.
    	return mThumbnail;
    }

	public int getCID()
	{
		return mRGB_mode;
	}
	
	public long getRequestedTimeToleranceAfter()
	{
		return 1;
	}
	
	public long getRequestedTimeToleranceBefore()
	{
		return 0;
	}
	
	public int getScaleMode()
	{
		return mScale_mode;
	}
	
	public Thumbnail getThumbnail()
	{
		return mThumbnail;
	}
	
	/**
	 * Only 0 and 1 are accepted. Any other value returns false and leaves the mode unchanged.
	 */
	public boolean setCID(int cid)
	{
		boolean result = true;
		switch(cid)
		{
		case RGBA32:	// rgba
			mRGB_mode = RGBA32;
			break;
		case RGB565:
			mRGB_mode = RGB565;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	/**
	 * Sizes are not validated and the result is always true. They apply to the next
	 * copyPosterCGImage call.
	 */
	public boolean setMaximumSize(int width,int height)
	{
		mThumbnail.width = width;
		mThumbnail.height = height;
		return true;
	}
	
	public boolean setRequestedTimeToleranceAfter(long time)
	{
		return false;
	}
	
	public boolean setRequestedTimeToleranceBefore(long time)
	{
		return false;
	}
	
	public boolean setScaleMode(int scaleMode)
	{
		boolean result = true;
		switch(scaleMode)
		{
		case SCALE_TO_FIT:
			mScale_mode = SCALE_TO_FIT;
			break;
		case SCALE_ASPECT_FIT:
			mScale_mode = SCALE_ASPECT_FIT;
			break;
		case SCALE_ASPECT_FILL:
			mScale_mode = SCALE_ASPECT_FILL;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	/**
	 * It is an inner class, so each instance belongs to a generator and reads that generator's
	 * default size.
	 */
	public class Thumbnail {
		public int width; 
		public int height; 
		public long actualTimeStamp;
		public int retValue;
		public Bitmap bitmap;
		
		public Thumbnail()
		{
			width = DEFAULT_WIDTH;
			height = DEFAULT_HEIGHT;
		}
	}
	
}
