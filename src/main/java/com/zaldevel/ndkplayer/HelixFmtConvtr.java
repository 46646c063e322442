package com.zaldevel.ndkplayer;

import android.content.Context;

/**
 * Loads the native library for a native format converter. Init opens it with the app's lib
 * directory, and Convert and Close run natively.
 */
public class HelixFmtConvtr {
	private final static String TAG = "HelixFmtConvtr";
	/**
	 * Static, so each new instance replaces the context that Init reads.
	 */
	private static Context mContext = null;

	public HelixFmtConvtr(Context context) {
		mContext = context;
		LibraryLoader.loadLibrary(mContext);
	}

	public boolean Init() {
		String filePath = mContext.getApplicationInfo().dataDir + "/lib/";
		return (Open(filePath));
	}

	private native boolean Open(String strFilePath);

	public native boolean Convert(String inFile, String outFile, int sourceType, int targetType);

	public native void Close();
}
