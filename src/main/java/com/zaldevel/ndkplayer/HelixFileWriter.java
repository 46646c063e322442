package com.zaldevel.ndkplayer;

import android.content.Context;

/**
 * Wraps a native file-writing session. The constructor loads the native library and fixes the
 * library directory as the lib folder beside the files directory. openFile, writePacket and
 * closeFile forward to native methods.
 */
public class HelixFileWriter {
	private static final String TAG = "HelixFileWriter";
	private Context mContext = null;
	private String mLibPath = null;
	
	public HelixFileWriter(Context context){
		mContext = context;
		LibraryLoader.loadLibrary(mContext);
		mLibPath = mContext.getFilesDir().getParent() + "/lib";
	}
	
	public boolean openFile(String filepath, int video_bitrate, int audio_bitrate, 
			int width, int height, int frameRate, int audioSampleRate) { 
			 // The native argument order differs from openFile's: the library path comes first,
			 // and width, height and frame rate come before the bitrates.
			 return OpenFile(mLibPath,filepath, width, height, frameRate, video_bitrate, audio_bitrate, audioSampleRate); 
	}

	/**
	 * Synchronized, so writes on one object reach the native writer one at a time. closeFile is
	 * not synchronized.
	 */
	public synchronized boolean writePacket(HXFFMpegAVPacket newPacket) {
		return WritePacket(newPacket);
	}
	
	public boolean closeFile() { 
		 return CloseFile(); 
	}
	
	private native boolean OpenFile(String libPath, String filepath , int width, int height, int frameRate, 
			int video_bitrate, int audio_bitrate, int audioChannels);
	private native boolean WritePacket(HXFFMpegAVPacket newPacket);
	private native boolean CloseFile();
}
