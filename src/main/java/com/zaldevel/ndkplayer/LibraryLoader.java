/*
 * Loads the player's native libraries once per process. It picks a name suffix and codec library
 * from the platform SDK level and finds the library directory. If needed, it unpacks the libraries
 * into the files directory first. It then loads each present library in a fixed order. Any SDK
 * level without a case fails with ExceptionInInitializerError.
 */
package com.zaldevel.ndkplayer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/*
 * Handles loading of native libraries
 */
public class LibraryLoader {
	
	private static final String TAG = "HelixLibraryLoader";
	/**
	 * Set only after every load has run, so a failed attempt leaves it false and a later call
	 * tries again.
	 */
	private static boolean isLoaded = false;
	private static String mAppPath;

	private static final int ECLAIR = 5;
	private static final int ECLAIR_MR1 = 6;
	private static final int ECLAIR_0_1 = 7;
	private static final int FROYO = 8;
	private static final int GINGERBREAD = 9;
	private static final int GINGERBREAD_MR1 = 10;
	private static final int HONEYCOMB = 11;
	private static final int HONEYCOMB_MR1 = 12;
	private static final int HONEYCOMB_MR2 = 13;
	private static final int ICE_CREAM_SANDWICH = 14;
	private static final int ICE_CREAM_SANDWICH_MR1 = 15;
	private static final int JELLY_BEAN = 16;
	private static final int JELLY_BEAN_4_2 = 17;
	private static final int JELLY_BEAN_4_3 = 18;
	private static final int KITKAT = 19;

	
	/**
	 * Returns null until loadLibrary has completed.
	 */
	public static String getPath() {
		if(isLoaded)
			return mAppPath;
		return null;
	}
	
	/**
	 * Loads the native library
	 * @param app context used to locate the library directory
	 */
	public static void loadLibrary(Context app) {
		
		if (!isLoaded) {
			
			String OS = null;
			String MediaPlayerLib = null;
			String pluginLib = null;
			String HelixLib = null;
			
			
			// Example: SDK 18 or 19 gives suffix "_jellybean3", codec library libaacdec2.so and
			// the extra plugin library. Only those two levels set pluginLib.
			switch( android.os.Build.VERSION.SDK_INT) {
				case FROYO:
					OS = "_froyo";
					HelixLib = "libaacdec.so";					
					break;
					
				case GINGERBREAD:
				case GINGERBREAD_MR1:
					OS = "_gingerbread";
					HelixLib = "libaacdec.so";
					break;
					
				case HONEYCOMB:
				case HONEYCOMB_MR1:
				case HONEYCOMB_MR2:
					OS = "_honeycomb";
					HelixLib = "libaacdec.so";
					break;
					
				case ICE_CREAM_SANDWICH:
				case ICE_CREAM_SANDWICH_MR1:
					OS = "_ics";
					HelixLib = "libaacdec.so";
					break;
					
				case JELLY_BEAN:
					OS = "_jellybean";
					HelixLib = "libaacdec2.so";
					break;
				
				//need different library for 4.2
				case JELLY_BEAN_4_2:
					OS = "_jellybean2";
					HelixLib = "libaacdec2.so";
					break;
				
				case JELLY_BEAN_4_3:
				case KITKAT:
					OS = "_jellybean3";
					HelixLib = "libaacdec2.so";
					pluginLib = "libhxmedplyeng_j3.so";
					break;
					
				default:
					Log.e(TAG, "Unsupported OS version: " + android.os.Build.VERSION.SDK_INT);
					throw new ExceptionInInitializerError("Unsupported OS version: " + android.os.Build.VERSION.SDK_INT);
			}
			
			MediaPlayerLib = "libhelixmediaplayerjni" + OS + ".so";
			String AppLib = "libhelixplayerndk" + OS + ".so";
			
			
			// The lib folder under the application's data directory, the parent of the files
			// directory.
			mAppPath = app.getFilesDir().getParent()+"/lib";
			
			Log.e(TAG, "mAppPath: " + mAppPath);
			
			// Fall back to the files directory and unpack the libraries there if missing
			if (!new File(mAppPath, MediaPlayerLib).exists()) {
				
            	mAppPath = app.getFilesDir () + "/lib";
            	
            	if (!new File(mAppPath, MediaPlayerLib).exists()) {
            		
            		try {
						// An unpacking failure is rethrown as UnsatisfiedLinkError and isLoaded
						// stays false.
						PackageHelper.unpackNativeLibs(app, mAppPath);
					} catch (IOException e) {
	            		Log.e(TAG, e.getMessage());
						throw new UnsatisfiedLinkError(e.getMessage());
					}
	
            	}
            }

			
			
			// Each library is loaded only if its file exists, in the order app, media player,
			// codec, ffmpeg wrapper, plugin.
			if (new File(mAppPath, AppLib).exists()){
				System.load(new File(mAppPath, AppLib).getAbsolutePath());
			}
			
			
			if (new File(mAppPath, MediaPlayerLib).exists()) {
				System.load(new File(mAppPath, MediaPlayerLib).getAbsolutePath());

			}

			
			if (new File(mAppPath, HelixLib).exists()) {
				System.load(new File(mAppPath, HelixLib).getAbsolutePath());
			}
					
			if (new File(mAppPath, "libffmpegwrapper.so").exists()) {
				System.load(new File(mAppPath, "libffmpegwrapper.so").getAbsolutePath());
			}
				
			if (pluginLib != null && new File(mAppPath, pluginLib).exists()) {
				System.load(new File(mAppPath, pluginLib).getAbsolutePath());
			}
			
			
			isLoaded = true;
		}
	}
}
