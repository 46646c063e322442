/*
 * Reads media facts from a file through native code and a file parser. The constructor loads the
 * native libraries first, so the native thumbnail methods can be called afterwards. Metadata and
 * codec queries share a one-entry cache of parsed metadata, keyed by file name. Thumbnails come
 * back from native code as ARGB pixel arrays and are turned into Bitmaps, downsampled for the mini
 * variant.
 */
package com.zaldevel.ndkplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class HelixRMScanner {
		
	private static final String TAG = "HelixRMScanner";
	
	private Context mContext = null;
	private String  mAppPath;
	
	private HXFFMpegAVMeta	mMeta = null;
	private String mFileName	= null;
	
	private static int MINI_THUMBNAIL_TARGET_SIZE = 96;
	

	/**
	 * Must run before any native method on this instance. The library path is null unless loading
	 * finished.
	 */
	public HelixRMScanner(Context context) {

		mContext = context;
		LibraryLoader.loadLibrary(mContext);
		mAppPath = LibraryLoader.getPath();
		Log.i(TAG, "mAppPath = " + mAppPath);
	}

	
	private native HelixThumbnail GetThumbnail(String fileName);
	
	private native int GenerateMiniThumbnailFile(String inputFileName, String outFileName, int videoWidth, int videoHeight);
	
	
	/**
	 * A one-entry cache: a repeated name returns the stored result without reopening the file. If
	 * opening fails, null is returned and the previous cache entry is left in place.
	 */
	private HXFFMpegAVMeta getFFMpegAVmeta(String fileName)
	{
		HXFFMpegAVMeta ret = null;
		
		if ((mFileName != null) && mFileName.equals(fileName) && (mMeta != null)) {
			
			ret = mMeta;
		}
		else
		{
			HelixFileParser parser = new HelixFileParser(mContext);
			
			if (parser.openFile(fileName)){

				// The metadata is read before closeFile, and the name is recorded only on success.
				mMeta = parser.getMetaData();
				mFileName = fileName;
				parser.closeFile();
				
				ret = mMeta;
			}
			else
			{
				Log.e(TAG, "getFFMpegAVmeta() can not open file " + fileName);
			}
			
		}
		
		return ret;
	}
	
	
	public Bitmap GetSnapshot(String fileName){
		Bitmap bitmap =null;
		//	call native to get snapshot
		HelixThumbnail thumbnail = GetThumbnail(fileName);
		Log.i(TAG, "GetSnapshot() HelixThumbnail = " + thumbnail + ", fileName = " + fileName);
		if (thumbnail != null) {
			// createBitmap copies the pixels, so the native buffer is released right afterwards.
			bitmap = Bitmap.createBitmap(thumbnail.Buffer, thumbnail.Width, thumbnail.Height, Bitmap.Config.ARGB_8888);
			thumbnail.Buffer = null;
			System.gc();
		}
		return bitmap;
	}

	public Bitmap GetMiniThumbnail(String fileName){
		Bitmap bitmap =null;
		HelixThumbnail thumbnail = GetThumbnail(fileName);
		if (thumbnail != null){
			// Both sides must exceed 96 to be downsampled; otherwise the full image is kept.
			// Example: 320x240 gives wd = 3 and hd = 2. Each of the 96 output rows takes every 3rd
			// pixel, starting 640 pixels further on each time. The result covers columns 0 to 285
			// and rows 0 to 190.
			if (thumbnail.Width  > MINI_THUMBNAIL_TARGET_SIZE &&
				thumbnail.Height > MINI_THUMBNAIL_TARGET_SIZE) {
				// downscale by sampling every wd-th pixel of every hd-th row
				int buff[] = new int[MINI_THUMBNAIL_TARGET_SIZE * MINI_THUMBNAIL_TARGET_SIZE];
				int wd = thumbnail.Width / MINI_THUMBNAIL_TARGET_SIZE;
				int hd = thumbnail.Height / MINI_THUMBNAIL_TARGET_SIZE;
				int sidx = 0;
				int didx = 0;
				for(int h = MINI_THUMBNAIL_TARGET_SIZE; h > 0; h--) {
					int idx = sidx;
					for (int w = MINI_THUMBNAIL_TARGET_SIZE; w > 0; w--) {
						buff[didx] = thumbnail.Buffer[idx];
						idx += wd;
						didx++;
					}
					sidx += (thumbnail.Width * hd);
				}
				thumbnail.Buffer = null;
				bitmap = Bitmap.createBitmap(buff, MINI_THUMBNAIL_TARGET_SIZE, MINI_THUMBNAIL_TARGET_SIZE, Bitmap.Config.ARGB_8888);
				System.gc();
			}
			else {
				bitmap = Bitmap.createBitmap(thumbnail.Buffer, thumbnail.Width, thumbnail.Height, Bitmap.Config.ARGB_8888);
				thumbnail.Buffer = null;
				System.gc();
			}
		}
		return bitmap;
	}



	/**
	 * Only the duration is filled in, in whole seconds truncated. For example 125900 ms becomes
	 * "125". Returns null when the file can't be parsed.
	 */
	public HelixMetaInfo GetMetaData(String fileName){
		HelixMetaInfo metaInfo = null;
		// get meta data from the file parser
		HXFFMpegAVMeta meta = getFFMpegAVmeta(fileName);
		
		if(meta == null)
		{
			Log.e(TAG, "GetMetaData() can not get metadata ");
		}
		
		else
		{
			metaInfo = new HelixMetaInfo();

			metaInfo.sDuration = String.valueOf(meta.mDurationMSec / 1000L);

		}
		return metaInfo;
	}


	public HXFFMpegCodecInfo getCodecInfo(String fileName) {
		HXFFMpegCodecInfo codecInfo = null;
		
		HXFFMpegAVMeta meta = getFFMpegAVmeta(fileName);
		
		if(meta == null)
		{
			Log.e(TAG, "getCodecInfo() can not get metadata ");
		}
		
		else
		{
			// A codec id is copied only when the stream exists; otherwise that field is left
			// unassigned.
			codecInfo = new HXFFMpegCodecInfo();
			
			
			if (meta.mHasAudio)
			{
				codecInfo.audioCodec = meta.mAudioCodecId;
			}
			
			if (meta.mHasVideo)
			{
				codecInfo.videoCodec = meta.mVideoCodecId;
			}
		}
		
		return codecInfo;
	}

    public int GenerateThumbnailFile(String inputFileName, String outFileName, int videoWidth, int videoHeight)
    {
    	return GenerateMiniThumbnailFile(inputFileName, outFileName, videoWidth, videoHeight);
    }


}
