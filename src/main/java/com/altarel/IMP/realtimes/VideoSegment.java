/*
 * A segment that plays part of a video source. mSourceStartTime and mSourceDuration locate the
 * clip inside the source, while the inherited mDuration is the length on the timeline. A separate
 * cached start time starts out equal to the source start and changes only through
 * setCachedStartTime. The thumbnail is a frame extracted near the source start, so changing that
 * start invalidates the cached thumbnail URL.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

/**
 * Represents a portion of video used as RealTimes segment.
 */
public class VideoSegment extends Segment
{
	/**
	 * serial version.
	 */
	private static final long	serialVersionUID	= 0L;

	private long				mSourceStartTime;
	/**
	 * Neither getCacheKey nor isSameAs reads this value.
	 */
	private long	mCachedSourceStartTime;

	private long				mSourceDuration;

	public VideoSegment(URL url, int fallbackWidth, int fallbackHeight, long sourceStartTime, long sourceDuration, long duration)
	{
		super(url, fallbackWidth, fallbackHeight, duration);

		mSourceStartTime = sourceStartTime;
		mCachedSourceStartTime = sourceStartTime;
		mSourceDuration = sourceDuration;
	}

	public VideoSegment(MediaItem item, long sourceStartTime, long sourceDuration, long duration)
	{
		super(item, duration);

		mSourceStartTime = sourceStartTime;
		mCachedSourceStartTime = sourceStartTime;
		mSourceDuration = sourceDuration;
	}


	public VideoSegment(VideoSegment right)
	{
		super(right);
		
		mSourceStartTime = right.getSourceStartTime();
		// Takes the other segment's source start, not its cached start, so the copy's cached start
		// is reset.
		mCachedSourceStartTime = right.getSourceStartTime();
		mSourceDuration = right.getSourceDuration();
	}


	@Override
	public String getCacheKey()
	{
		// For example, a source start of 1500 and a duration of 4000 give "<gpid>-1500-4000". A
		// null id becomes the text "null".
		return mMediaItemGPID + "-" + mSourceStartTime + "-" + mDuration;
	}


	@Override
	public long getSourceDuration()
	{
		return mSourceDuration;
	}


	@Override
	public long getSourceStartTime()
	{
		return mSourceStartTime;
	}


	@Override
	public long getCreationTime()
	{
		// Offsets the item's creation timestamp by the clip's start within the source, so clips
		// taken from later in a video report later times.
		return super.getCreationTime() + mSourceStartTime;
	}

	@Override
	public void setCachedStartTime(long cachedStartTime) {
		mCachedSourceStartTime = cachedStartTime;
	}
	@Override
	public long getCachedStartTime() {
		return mCachedSourceStartTime;
	}

	public void setSourceDuration(long duration)
	{
		mSourceDuration = duration;
	}


	public void setSourceStartTime(long time)
	{
		mSourceStartTime = time;
		// The frame thumbnail depends on the start time, so the cached URL must be rebuilt.
		clearCachedUrl();
	}


	@Override
	protected URL createThumbnailUrl()
	{
		// Without a source item, the item's artwork is used instead of an extracted frame.
		if (mediaItem == null) {
			return null;
		}

		if (!mediaItem.hasSourceItem()) {
			return mediaItem.getArtworkUrl();
		}

		// frame thumbnail taken at least 60 units into the source, in milliseconds
		return ImageManager.getInstance().urlForVideoFrame(mediaItem.getSourceItem().getUrl().getPath(),
			Math.max(mSourceStartTime, 60) * 1000,
			2);
	}
	
	@Override
	public int getMediaType()
	{
		return 0;
	}


	@Override
	public boolean isVideo()
	{
		return true;
	}


	@Override
	public boolean isSameAs(Segment rightPtr)
	{
		if(!(rightPtr instanceof VideoSegment))
		{
			return false;
		}

		VideoSegment right = (VideoSegment)rightPtr;

		// Also requires an equal source start and source duration, so two clips from the same item
		// with the same length but different offsets are not the same.
		return super.isSameAs(rightPtr) && mSourceStartTime == right.mSourceStartTime &&
				mSourceDuration == right.mSourceDuration;
	}

}
