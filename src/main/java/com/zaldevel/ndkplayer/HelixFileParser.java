package com.zaldevel.ndkplayer;

import android.content.Context;
import android.util.Log;

/**
 * Wraps a native file-reading session. Constructing it loads the native library and sets the
 * library directory. openFile, readNextPacket, seekTo, getMetaData and closeFile each forward to
 * one native method. Once closeFile has run, readNextPacket returns null without reaching native
 * code.
 */
public class HelixFileParser {
	private static final String TAG = "HelixFileParser";
	
	private Context mContext = null;
	private String mLibPath = null;
	private static int MINI_THUMBNAIL_TARGET_SIZE = 96;
	private String mAppPath;
	private boolean mIsClosed = false ;
	
	public HelixFileParser(Context context){
		mContext = context;
		LibraryLoader.loadLibrary(mContext);
		
		mAppPath = LibraryLoader.getPath();
		// For example, a files directory of /data/x/files gives the library path /data/x/lib.
		String path = mContext.getFilesDir().getParent() + "/lib";
		setFFMpegLibPath(path);
	}
	
	public boolean openFile(String filepath) { 
		if(mLibPath != null) 
			 return OpenFile(filepath, mLibPath); 
		else {
			Log.d(TAG, "exit: mLibPath = null please set library path");
			return false;
		}
	}
	
	/**
	 * Synchronized with closeFile, so on the same object a read cannot overlap a close, and any
	 * read after the close sees mIsClosed.
	 */
	public synchronized HXFFMpegAVPacket readNextPacket() {
		if(mIsClosed)
			return null;
		return ReadNextPacket();
	}
	
	public boolean seekTo(long sMSec) { 
		return SeekTo(sMSec); 
	} 
	
	public synchronized boolean closeFile() { 
		 CloseFile(); 
		 mIsClosed = true ;
		 return true;
	} 
	
	public String getExtraData(int streamIndex) { 
		 return GetExtraData(streamIndex); 
	} 
	
	public int getMpeg4ProfileLevel(int streamIndex) {
		return GetMpeg4ProfileLevel(streamIndex);
	}
	
	public HXFFMpegAVMeta getMetaData() {
		return GetMetaData();
	}
	
	/**
	 * Ignores null by returning -1 and keeping the previous path. Any other value is stored, and 0
	 * is returned.
	 */
	public int setFFMpegLibPath(String path){
		
		if(path != null){
			mLibPath = path ;
			return 0 ;
		}
			
		return -1 ;
	}
	
	private native boolean OpenFile(String filepath , String path);
	private native HXFFMpegAVPacket ReadNextPacket();
	private native boolean SeekTo(long sMSec);
	private native boolean CloseFile();
	private native String GetExtraData(int streamIndex);
	private native int GetMpeg4ProfileLevel(int streamIndex);
	private native HXFFMpegAVMeta GetMetaData();
	
	
	
	
}
