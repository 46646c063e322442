/*
 * Wraps the Helix media scanner to read a duration, codec flags and a snapshot bitmap for a URL.
 * Every scanner call is bracketed by MetadataLock.acquire and a release in a finally block, and a
 * new scanner is built for each call. isEnabled gates every fetch and returns false, so the
 * fetches and getSnapshot return null, getDuration returns 0 and getCodecInfo returns CodecInfo's
 * defaults.
 */
package unnamed;

import android.graphics.Bitmap;

import com.zaldevel.ndkplayer.HXFFMpegCodecInfo;
import com.zaldevel.ndkplayer.HelixMetaInfo;
import com.zaldevel.ndkplayer.HelixRMScanner;
import com.altarel.IMP.ui.application.App;

//------------------------------------------------
// Uses 'Helix MediaScanner' to get media metadata.
//
public class HelixMetadata 
{
	/**
	 * Maps a scanner video codec id to one flag bit: 13 and 8 both give 2, 0 gives 0, and any
	 * unlisted id gives 16384, the same value CodecInfo starts with.
	 */
	private static int toVideoCodecFlag(int codec) 
	{
		int i;
		
		switch (codec) 
		{
		case 7:
			i = 16;
			break;
		case 28:
			i = 1;
			break;
		case 13:
		case 8:
			i = 2;
			break;
		case 93:
			i = 4;
			break;
		case 142:
			i = 8;
			break;
		case 16:
			i = 4096;
			break;
		case 17:
			i = 2048;
			break;
		case 19:
			i = 256;
			break;
		case 18:
			i = 128;
			break;
		case 70:
			i = 32;
			break;
		case 71:
			i = 64;
			break;
		case 73:
			i = 512;
			break;
		case 0:
			i = 0;
			break;
		default:
			i = 16384;
		}

		return i;
	}

	/**
	 * Returns the scanner's sDuration parsed as an int, or 0 when no metadata comes back or the
	 * string is empty; a null or non-numeric string makes parseInt throw NumberFormatException.
	 */
	public static int getDuration(String url) 
	{
		HelixMetaInfo metaInfo = fetchMetaInfo(url);
		int duration;
		if (metaInfo == null) {
			duration = 0;
		}
		else {
			String durationString = metaInfo.sDuration;
			
			if ("".equals(durationString)) {
				duration = 0;
			}
			else {
				duration = Integer.parseInt(durationString);
			}
		}
		
		return duration;
	}

	
	public static boolean isEnabled() {
		return false;
	}

	
	/**
	 * Same scheme as toVideoCodecFlag for audio ids: listed ids give one bit, 0 gives 0, and
	 * anything else gives 16384.
	 */
	private static int toAudioCodecFlag(int codec) 
	{
		int i;
		
		switch (codec) {
		case 86018:
			i = 1;
			break;
		case 86017:
			i = 2;
			break;
		case 86019:
			i = 4;
			break;
		case 86036:
			i = 16;
			break;
		case 0:
			i = 0;
			break;
		default:
			i = 16384;
		}
		
		return i;
	}

	
	public static Bitmap getSnapshot(String url) 
	{
		Bitmap bitmap;
		if (!isEnabled()) {
			bitmap = null;
		}
		else {
			try {
				MetadataLock.getInstance().acquire("getSnapshot");
				HelixRMScanner helixRmScanner = new HelixRMScanner(App.getInstance());
				bitmap = helixRmScanner.GetSnapshot(url);
			}
			finally {
				MetadataLock.getInstance().release();
			}
		}
		
		return bitmap;
	}


	/**
	 * Starts from CodecInfo's defaults and overwrites both fields only when scanner codec info is
	 * found.
	 */
	public static CodecInfo getCodecInfo(String url) 
	{
		CodecInfo codecInfo = new CodecInfo();
		HXFFMpegCodecInfo helixCodecInfo = fetchCodecInfo(url);
		
		if (helixCodecInfo != null) {
			codecInfo.videoCodec = toVideoCodecFlag(helixCodecInfo.videoCodec);
			codecInfo.audioCodec = toAudioCodecFlag(helixCodecInfo.audioCodec);
		}
		
		return codecInfo;
	}

	
	private static HelixMetaInfo fetchMetaInfo(String url) 
	{
		HelixMetaInfo helixMetaInfo;
		
		if (!isEnabled()) {
			helixMetaInfo = null;
		}
		else {
			try {
				MetadataLock.getInstance().acquire("getMetaInfo");
				HelixRMScanner helixRMScanner = new HelixRMScanner(App.getInstance());
				helixMetaInfo = helixRMScanner.GetMetaData(url);
			} 
			finally {
				MetadataLock.getInstance().release();
			}
		}
		
		return helixMetaInfo;
	}

	
	private static HXFFMpegCodecInfo fetchCodecInfo(String url) 
	{
		HXFFMpegCodecInfo codecInfo;
		
		if (!isEnabled()) {
			codecInfo = null;
		}
		else {
			try {
				MetadataLock.getInstance().acquire("getHelixCodecInfo");
				final HelixRMScanner helixRMScanner = new HelixRMScanner(App.getInstance());
				codecInfo = helixRMScanner.getCodecInfo(url);
			} 
			finally {
				MetadataLock.getInstance().release();
			}
		}
		
		return codecInfo;
	}
}
