/*
 * Abstract base for a scene in a RealTimes timeline. A segment is built either from a URL with
 * fallback pixel dimensions or from a media item, whose id and URL it copies. Width and height
 * come from the media item, swapped for 90 and 270 degree rotations, and otherwise from the
 * fallbacks. The thumbnail URL is computed once by the subclass and cached until it is cleared.
 * The media item, cached URL and fallback sizes are transient, so after deserialization they are
 * null or 0 until setMediaItem is called again.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import unnamed.VideoRotation;

import java.io.Serializable;
import java.util.Date;

public abstract class Segment implements Serializable
{
	/**
	 * serial version.
	 */
	private static final long	serialVersionUID	= 0L;
	
	/**
	 * Placeholder URLs for segments that have a null URL.
	 */
	public static URL	placeholderVideoUrl			= new URL("asset://video?p=null");
	/**
	 * hasRealMedia compares the segment's URL against both placeholders, so a segment holding
	 * either one is not treated as real media.
	 */
	public static URL	placeholderImageUrl			= new URL("asset://image?p=null");

	protected long		mDuration;
	protected URL		url;
	private transient URL	cachedUrl;
	/**
	 * Unlike mediaItem, this id is serialized, so it survives a round trip and keeps isSameAs
	 * working afterwards.
	 */
	protected String	mMediaItemGPID				= null;
	private boolean mUserCreated;
	protected transient MediaItem	mediaItem					= null;
	private transient int fallbackWidth;
	private transient int fallbackHeight;
	
	protected Segment(URL url, int fallbackWidth, int fallbackHeight, long duration)
	{
		this.url = url;
		this.fallbackWidth = fallbackWidth;
		this.fallbackHeight = fallbackHeight;
		mDuration = duration;
	}

	/**
	 * Throws NullPointerException when mediaItem is null, because getGpid is called on it.
	 */
	protected Segment(MediaItem mediaItem, long duration)
	{
		this.mediaItem = mediaItem;
		mMediaItemGPID = mediaItem.getGpid();
		url = mediaItem.getUrl();
		mDuration = duration;
	}


	public void setMediaItem(MediaItem mediaItem)
	{
		this.mediaItem = mediaItem;
		// The thumbnail depends on the media item, so the cached URL is dropped and rebuilt on the
		// next getThumbnailUrl call.
		clearCachedUrl();
	}


	/**
	 * Copies references to the media item and URL. cachedUrl is not copied, so the copy builds its
	 * own thumbnail URL on first request.
	 */
	protected Segment(Segment right)
	{
		mDuration = right.getDuration();
		mediaItem = right.getMediaItem();
		mMediaItemGPID = right.getMediaItemGpid();
		mUserCreated = right.isUserCreated();
		url = right.getUrl();
		fallbackWidth = right.fallbackWidth;
		fallbackHeight = right.fallbackHeight;
	}
	
	public void setDuration(long duration)
	{
		mDuration = duration;
	}


	public abstract void setCachedStartTime(long startTime);


	public abstract long getCachedStartTime();


	public abstract int getMediaType();


	public abstract String getCacheKey();


	public abstract long getSourceDuration();


	public abstract long getSourceStartTime();


	/** Start of the scene in its source, in milliseconds. */
	public long getStartTime()
	{
		return getSourceStartTime();
	}

	/** End of the scene in its source, in milliseconds. */
	public long getEndTime()
	{
		// For example, a source start of 2000 ms and a source duration of 3000 ms give an end time
		// of 5000 ms.
		return getSourceStartTime() + getSourceDuration();
	}

	/**
	 * Returns 0 when there is no media item or the item has no creation date.
	 */
	public long getCreationTime()
	{
		if(mediaItem != null)
		{
			Date date = mediaItem.getCreationDate();

			if(date != null)
			{
				return date.getTime();
			}
		}
		return 0;
	}


	public long getDuration()
	{
		return mDuration;
	}


	/**
	 * Without a media item this returns the fallback height, which is 0 for a segment built from a
	 * media item or restored by deserialization. For example, a 1920x1080 item rotated by 90
	 * degrees reports a height of 1920.
	 */
	public int getHeight()
	{
		if (mediaItem == null) {
			return fallbackHeight;
		}

		// items rotated by 90 or 270 degrees swap width and height
		if(mediaItem.getOrientation() == VideoRotation.ROTATED_90 || mediaItem.getOrientation() == VideoRotation.ROTATED_270)
		{
			return mediaItem.getWidth();
		}
		else
		{
			return mediaItem.getHeight();
		}
	}


	public MediaItem getMediaItem()
	{
		return mediaItem;
	}


	public String getMediaItemGpid()
	{
		return mMediaItemGPID;
	}


	public URL getUrl()
	{
		return url;
	}


	public int getWidth()
	{
		if (mediaItem == null) {
			return fallbackWidth;
		}

		if(mediaItem.getOrientation() == VideoRotation.ROTATED_90 || mediaItem.getOrientation() == VideoRotation.ROTATED_270)
		{
			return mediaItem.getHeight();
		}
		else
		{
			return mediaItem.getWidth();
		}
	}


	/**
	 * Requires an attached media item and a URL that is neither placeholder. A deserialized
	 * segment therefore reports false until setMediaItem is called.
	 */
	public boolean hasRealMedia()
	{
		return mediaItem != null && !placeholderImageUrl.equals(url) && !placeholderVideoUrl.equals(url);
	}


	public boolean isUserCreated()
	{
		return mUserCreated;
	}


	public boolean isPhoto()
	{
		return false;
	}


	public boolean isVideo()
	{
		return false;
	}


	/**
	 * Lazily computed. A null result is not cached, so createThumbnailUrl runs again on each call
	 * until it returns a URL.
	 */
	public URL getThumbnailUrl()
	{
		if(cachedUrl == null)
		{
			cachedUrl =  createThumbnailUrl();
		}

		return cachedUrl;
	}


	protected abstract URL createThumbnailUrl();


	public void setUrl(URL url)
	{
		this.url = url;
	}


	public void setUserCreated(boolean userCreated)
	{
		mUserCreated = userCreated;
	}


	protected void clearCachedUrl()
	{
		cachedUrl = null;
	}


	/**
	 * Equal only when both durations and media item ids match, with a null id matching only
	 * another null id. Subclasses add their own checks.
	 */
	public boolean isSameAs(Segment right)
	{
		if(right == null)
		{
			return false;
		}

		if(mDuration != right.mDuration)
		{
			return false;
		}

		if((mMediaItemGPID == null) ? right.mMediaItemGPID != null : !mMediaItemGPID.equals(right.mMediaItemGPID))
		{
			return false;
		}

		return true;
	}
}
