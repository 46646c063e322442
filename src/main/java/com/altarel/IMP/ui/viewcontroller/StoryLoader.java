package com.altarel.IMP.ui.viewcontroller;

import android.os.Handler;
import android.os.Looper;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.MessageBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads stories as the videos they are shared, saved or cast as. A story's video is the item its
 * theme was rendered to, on a local or cloud device (RealTimesGroup.queryMediaItemForDevice). With
 * upload, the cloud copy is preferred, and a video found only on this phone is queued for upload
 * to the cloud. Loading runs in the background; the callback gets, on the main thread, the videos
 * in story order, the stories that have none, and the first error.
 */
public class StoryLoader
{
	/** The video is shared or cast from where it is. */
	public static final int OUTPUT_STORY = 0;

	/** The video is kept on the phone (the story is saved as a video). */
	public static final int OUTPUT_VIDEO = 1;

	public interface LoadCallback
	{
		public void onLoaded(StoryLoader loader, List<MediaItem> items, List<RealTimesGroup> failed, Throwable ex, boolean isCancelled);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int messageResId;
	private int outputType = OUTPUT_STORY;
	private volatile boolean cancelled;

	public void setMessageResId(int messageResId)
	{
		this.messageResId = messageResId;
	}

	public void setDefaultOutputType(int outputType)
	{
		this.outputType = outputType;
	}

	public void cancel()
	{
		cancelled = true;
	}

	public void loadStory(RealTimesGroup story, boolean upload, LoadCallback callback)
	{
		loadStories(Collections.singletonList(story), upload, callback);
	}

	public void loadStories(final List<RealTimesGroup> stories, final boolean upload, final LoadCallback callback)
	{
		if (messageResId != 0)
			MessageBar.getInstance().showMessage(messageResId);

		new Thread("StoryLoader")
		{
			@Override
			public void run()
			{
				final List<MediaItem> items = new ArrayList<MediaItem>();
				final List<RealTimesGroup> failed = new ArrayList<RealTimesGroup>();
				Throwable error = null;

				for (RealTimesGroup story : stories)
				{
					if (cancelled)
						break;

					try
					{
						MediaItem item = load(story, upload);

						if (item != null)
						{
							items.add(item);
						}
						else
						{
							failed.add(story);

							if (error == null)
								error = new IllegalStateException("No video for story " + story.getTitle());
						}
					}
					catch (Exception ex)
					{
						failed.add(story);

						if (error == null)
							error = ex;
					}
				}

				final Throwable finalError = error;

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (callback != null)
							callback.onLoaded(StoryLoader.this, items, failed, finalError, cancelled);
					}
				});
			}
		}.start();
	}

	/**
	 * The cloud copy when uploading (a local copy is then queued for upload), the local copy when
	 * saving as a video, otherwise whichever is found first.
	 */
	private MediaItem load(RealTimesGroup story, boolean upload) throws Exception
	{
		if (upload)
		{
			MediaItem cloudItem = story.queryMediaItemForDevice(8);

			if (cloudItem != null)
				return cloudItem;

			MediaItem localItem = story.queryMediaItemForDevice(0x8003);

			if (localItem != null)
			{
				CloudDevice cloud = (CloudDevice)DeviceManager.getInstance().getDevice(8);

				if (cloud != null)
					cloud.queueTransfer(localItem);
			}

			return localItem;
		}

		if (outputType == OUTPUT_VIDEO)
			return story.queryMediaItemForDevice(0x8003);

		return story.queryMediaItemForDevice(0x800b);
	}
}
