package com.zaldevel.ndkplayer;

/**
 * Mutable holder for stream metadata: which tracks exist, their codec identifiers, an AAC ADTS
 * flag, duration in milliseconds and bitrate.
 */
public class HXFFMpegAVMeta {
	/*audio video codec */
	public boolean mHasVideo; 
	public boolean mHasAudio;
	
	public int mVideoCodecId;
	public int mAudioCodecId;
	public boolean mAACAdts;
	
	/*audio video's basic info*/
	public long mDurationMSec;
	public int mBitrate;
	
	/**
	 * Overwrites every field in one call, without checking any value.
	 */
	public void init(boolean hasVideo, boolean hasAudio,
			int videoCodecId, int audioCodecId, boolean aacAdts, long durationMsec,int bitrate) {
		mHasVideo = hasVideo;
		mHasAudio = hasAudio;
		
		mVideoCodecId = videoCodecId;
		mAudioCodecId = audioCodecId;
		
		mAACAdts = aacAdts;
		mDurationMSec = durationMsec;
		mBitrate = bitrate;
	}
}
