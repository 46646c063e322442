package com.zaldevel.ndkplayer;

/**
 * Mutable holder for one media packet: payload bytes, timestamps, size, stream index and two
 * flags.
 */
public class HXFFMpegAVPacket {
	  long pos;
	  long convergence_duration;
	  int duration;

	  public byte[] mData;
	  
	  public long mPts;
	  public long mDts;
	  
	  public int mSize;
	  public boolean mIsKeyFrame;
	  public boolean mIsTsSegmentFlag;
	  
	  public int mStreamIndex;
	  
	  /**
	   * mSize is set separately and is not derived from mData.length.
	   */
	  public int getSize(){
		  return mSize;
	  }
	  
	  /**
	   * This shorter init leaves mIsKeyFrame and mIsTsSegmentFlag unchanged, so they keep earlier
	   * values or their false default.
	   */
	  public void init(long pts, long dts,
			byte[] buffer, int size, int streamIndex) {
		  this.mSize = size;
		  mPts = pts;
		  mDts = dts;
		  // Stores the caller's array reference, so later writes to that array show through mData.
		  mData = buffer;
		  mStreamIndex = streamIndex;
	  }
	  
	  
	  public void init(long pts, long dts,
			  byte[] buffer, int size, int streamIndex,boolean isKeyFrame,boolean isTsSegmentFlag)
	  {
		  this.mSize = size;
		  mPts = pts;
		  mDts = dts;
		  mData = buffer;
		  mStreamIndex = streamIndex;
		  mIsKeyFrame  = isKeyFrame;
		  
		  mIsTsSegmentFlag = isTsSegmentFlag;
	  }
}
