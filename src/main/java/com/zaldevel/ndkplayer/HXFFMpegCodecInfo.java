package com.zaldevel.ndkplayer;

public class HXFFMpegCodecInfo {
	public int audioCodec;
	public int videoCodec;
	
	/**
	 * Both fields start at 0, which matches no ID in HXFFMPEGConstants.
	 */
	public HXFFMpegCodecInfo(){
		audioCodec = 0;
		videoCodec = 0;
	}
}
