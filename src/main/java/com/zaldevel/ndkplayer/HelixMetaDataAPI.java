package com.zaldevel.ndkplayer;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads metadata for one media URI. Each call to getMetadataForKeys parses the source again
 * through a new HelixRMScanner.
 */
public class HelixMetaDataAPI {
	/****************************************************************************
	 * 
	 * Constants identifying metadata keys.
	 * 
	 ***************************************************************************/
	public static final int	ASSET_METADATA_KEY_ALBUM		= 1001;		// Title of the album from which this media asset originates 	
	public static final int	ASSET_METADATA_KEY_ALBUMARTIST	= 1002;		//	Album artist
	public static final int	ASSET_METADATA_KEY_ARTIST		= 1003;		//	Primary artist
	public static final int	ASSET_METADATA_KEY_AUTHOR		= 1004;		//	The media asset's author
	public static final int	ASSET_METADATA_KEY_BITRATE		= 1005;		//	Authored bitrate of contained media
	public static final int	ASSET_METADATA_KEY_CD_TRACK_NUMBER	= 1006;		//	Number of the asset relative to its performance as a track on a Compact Disc (CD)
	public static final int	ASSET_METADATA_KEY_COMPILATION	= 1007;			//	Flag indicating if this asset is part of a compilation

	public static final int	ASSET_METADATA_KEY_COMPOSER		= 1008;		//	Composer
	public static final int	ASSET_METADATA_KEY_DATE			= 1009;		//	Media asset creation date
	public static final int	ASSET_METADATA_KEY_DISC_NUMBER	= 1010;		//	Number relative to media collection, for example, if an asset is part of a boxed set, this value is the number (one-based) position relative to the other items 
	public static final int	ASSET_METADATA_KEY_DURATION		= 1011;		//	Playback duration of this media asset
	public static final int	ASSET_METADATA_KEY_GENRE		= 1012;		//	Describing/categorizing the contents of this media asset
	public static final int	ASSET_METADATA_KEY_HAS_AUDIO	= 1013;		//	Indicates there is audio content associated with the asset
	public static final int	ASSET_METADATA_KEY_HAS_VIDEO	= 1014;		//	Indicates there is video content associated with the asset
	public static final int	ASSET_METADATA_KEY_LOCATION		= 1015;		//Location this asset was created
	public static final int	ASSET_METADATA_KEY_MIMETYPE		= 1016;		//	Container format of the media content
	public static final int	ASSET_METADATA_KEY_NUM_TRACKS	= 1017;		//	Number of tracks
	public static final int	ASSET_METADATA_KEY_TITLE		= 1018;		// Media Asset title
	public static final int	ASSET_METADATA_KEY_VIDEO_HEIGHT	= 1019;		//	Video height
	public static final int	ASSET_METADATA_KEY_VIDEO_ROTATION = 1020;	//	Video rotation
	public static final int	ASSET_METADATA_KEY_VIDEO_WIDTH	= 1021;		// Video width
	public static final int	ASSET_METADATA_KEY_WRITER		= 1022;		// Writer
	public static final int	ASSET_METADATA_KEY_YEAR			= 1023;		//	Content creation year	
	public static final int	ASSET_METADATA_KEY_FRAMERATE	= 1024;		//	Frames per second
	
	
	private Uri mUri;
	private Context mContext;

	/**
	 * The string is parsed with Uri.parse, and only mUri.toString() reaches the scanner, so that
	 * string form is what the file parser opens.
	 */
	public HelixMetaDataAPI(Context context, String uri) {
		this.mContext = context;
		this.mUri = Uri.parse(uri);
	}
	public HelixMetaDataAPI(Context context, Uri uri) {
		this.mContext = context;
		this.mUri = uri;
	}
	/**
	 * Obtain metadata for a list of keys.
	 * 
	 * @param keys List of keys for which information will be queried.
	 * @return a Map containing an entry for every supported key (defined above)
	 *         that was present in the input list.
	 */
	public synchronized Map <Integer, Object> getMetadataForKeys(ArrayList<Integer> keys) {
		Map <Integer, Object> metadata = new HashMap<Integer, Object>();
		// A new scanner per call means its per-file metadata cache is never reused between calls.
		// Constructing it also loads the native libraries on first use.
		HelixRMScanner rmScanner = new HelixRMScanner(mContext);
		HelixMetaInfo metaInfo = rmScanner.GetMetaData(mUri.toString());
		if (metaInfo == null) {
			return metadata;
		}
		Iterator<Integer> keysIterator  = keys.iterator(); 
		while(keysIterator.hasNext()){
			// A null element in keys throws NullPointerException when unboxed. Duplicate keys
			// overwrite the same entry. Keys without a case below, such as ALBUMARTIST, BITRATE or
			// VIDEO_WIDTH, are dropped, so the map can have fewer entries than the list.
			switch(keysIterator.next()){
			case ASSET_METADATA_KEY_ALBUM:
				metadata.put(ASSET_METADATA_KEY_ALBUM, metaInfo.sAlbum);
				break;
			case ASSET_METADATA_KEY_ARTIST:
				metadata.put(ASSET_METADATA_KEY_ARTIST, metaInfo.sArtist);
				break;
			case ASSET_METADATA_KEY_AUTHOR:
				metadata.put(ASSET_METADATA_KEY_AUTHOR, metaInfo.sAuthor);
				break;
			case ASSET_METADATA_KEY_DURATION:
				// Duration is a string of whole seconds. The scanner fills only sDuration, so the
				// other mapped keys get null values.
				metadata.put(ASSET_METADATA_KEY_DURATION, metaInfo.sDuration);
				break;
			case ASSET_METADATA_KEY_GENRE:
				metadata.put(ASSET_METADATA_KEY_GENRE, metaInfo.sGenre);
				break;
			case ASSET_METADATA_KEY_TITLE:
				metadata.put(ASSET_METADATA_KEY_TITLE, metaInfo.sTitle);
				break;
			case ASSET_METADATA_KEY_YEAR:
				metadata.put(ASSET_METADATA_KEY_YEAR, metaInfo.sYear);
				break;

				// left over metadata indexes cannot be used 
			default:
				break;
			}
		}
		return metadata;
	}
	
	public enum AudioCodec {
		
		AudioCodec_Unknown,
		AudioCodec_raac,
		AudioCodec_cook,
		AudioCodec_sipr,
		AudioCodec_atrc,
		AudioCodec_MPEG1AL3,
		AudioCodec_ralf,
		AudioCodec_161,
		AudioCodec_162,
		AudioCodec_pcm,
		AudioCodec_wma,
		AudioCodec_aac
	}

	public enum ContainerType {

		Container_Unknown,
		Container_RealMedia,
		Container_WindowsMedia,
		Container_MOV,
		Container_AVI
	}

	public  enum VideoCodec{
		
		VideoCodec_Unknown,
		VideoCodec_RV20,
		VideoCodec_RV30,
		VideoCodec_RV40,
		VideoCodec_WMV1, 
	    VideoCodec_WMV2, 
	    VideoCodec_WMV3, 
	    VideoCodec_WVC1,
	    VideoCodec_MP43,
	    VideoCodec_DIV2,
	    VideoCodec_MJPEG
	}
}
