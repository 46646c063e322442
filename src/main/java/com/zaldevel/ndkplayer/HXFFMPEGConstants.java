/*
 * Names integer codec identifiers for audio and video, plus three media-type codes. The codec
 * values are final, but the media-type codes are plain static ints and can be reassigned at run
 * time.
 */
package com.zaldevel.ndkplayer;

public class HXFFMPEGConstants {

	/**
	 * Audio identifiers share one hexadecimal block starting at 0x15001. The numbering skips
	 * values, so gaps such as 0x15005 have no name here.
	 */
	public static final int FFMPEG_AUDIO_CODEC_ID_MP3 = 0x15001 ; 
	public static final int FFMPEG_AUDIO_CODEC_ID_AAC = 0x15002 ; 
	public static final int FFMPEG_AUDIO_CODEC_ID_AC3 = 0x15003 ; 
	public static final int FFMPEG_AUDIO_CODEC_ID_DTS = 0x15004 ; 
	public static final int FFMPEG_AUDIO_CODEC_ID_WMAV1 = 0x15007;
	public static final int FFMPEG_AUDIO_CODEC_ID_WMAV2 = 0x15008;
	public static final int FFMPEG_AUDIO_CODEC_ID_COOK = 0x15014;
	
	/**
	 * Video identifiers are small decimal values in no numeric order. Each value appears only once
	 * across both blocks.
	 */
	public static final int FFMPEG_VIDEO_CODEC_ID_MPEG4 = 13; 
	public static final int FFMPEG_VIDEO_CODEC_ID_H264 = 28; 
	public static final int FFMPEG_VIDEO_CODEC_ID_VP8 = 142; 
	public static final int FFMPEG_VIDEO_CODEC_ID_RV20 = 7; 
	public static final int FFMPEG_VIDEO_CODEC_ID_RV30 = 70; 
	public static final int FFMPEG_VIDEO_CODEC_ID_WMV1 = 18; 
	public static final int FFMPEG_VIDEO_CODEC_ID_WMV2 = 19; 
	public static final int FFMPEG_VIDEO_CODEC_ID_WMV3 = 73; 
	
	public static final int FFMPEG_VIDEO_CODEC_ID_RV40 = 71; 
	public static final int FFMPEG_VIDEO_CODEC_ID_VP6 = 93; 
	public static final int FFMPEG_VIDEO_CODEC_ID_MJPEG = 8; 
	public static final int FFMPEG_VIDEO_CODEC_ID_MSMPEG4V2 = 16; 
	public static final int FFMPEG_VIDEO_CODEC_ID_MSMPEG4V3 = 17; 
	
	/**
	 * A negative value marks an unknown type, distinct from the video and audio codes 0 and 1.
	 */
	public static int AVMEDIA_TYPE_UNKNOWN = -1 ;

	public static int AVMEDIA_TYPE_VIDEO = 0;

	public static int AVMEDIA_TYPE_AUDEO = 1;
}
