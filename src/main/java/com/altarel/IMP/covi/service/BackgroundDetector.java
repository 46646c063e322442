package com.altarel.IMP.covi.service;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.util.Logger;

import covi.sdk.client.people.model.FaceDetectionResult;

import java.util.Collections;

/**
 * Works through a list of items on its own thread: each item's picture goes to the people service
 * (which files the faces as people), and the item's CoVi status is set so it is not looked at
 * again. An item whose picture cannot be read is counted in CoViManager's rejected items. Reports
 * after each item and when done; stop() ends the run after the current item.
 */
public class BackgroundDetector implements Runnable
{
	private final ItemList items;
	private final ItemSource source;
	private final DetectorListener listener;
	private final DetectionProgress progress;
	private volatile boolean running;
	private volatile boolean stopped;
	private Thread thread;

	public BackgroundDetector(ItemList items, ItemSource source, DetectorListener listener)
	{
		this.items = items;
		this.source = source;
		this.listener = listener;
		this.progress = new DetectionProgress(items.size());
	}

	public synchronized void start()
	{
		if (thread == null)
		{
			running = true;
			thread = new Thread(this, "CoViDetector");
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	public void stop()
	{
		stopped = true;
	}

	public boolean isRunning()
	{
		return running;
	}

	/** Waits up to timeoutMs for the run to end; true when it has. */
	public boolean awaitIdle(long timeoutMs) throws InterruptedException
	{
		Thread t = thread;
		if (t != null)
		{
			t.join(timeoutMs);
		}
		return !running;
	}

	@Override
	public void run()
	{
		try
		{
			while (!stopped && items.hasNext())
			{
				String itemUrl = items.next();
				MediaItem item = source.findItem(itemUrl);
				int faces = 0;
				if (item != null)
				{
					FaceDetectionResult result = null;
					boolean failed = false;
					try
					{
						result = source.detect(item);
					}
					catch (RuntimeException e)
					{
						Logger.error("RP-COVI", "detection failed for " + itemUrl + ": " + e);
						failed = true;
					}
					if (result == null && !failed)
					{
						reject(itemUrl);
					}
					else if (result != null)
					{
						faces = result.getFaceCount();
						item.setProperty(MediaItem.PROPERTY_COVI_STATUS, Integer.valueOf(1));
						MediaLibrary.getInstance().saveEntitiesSafely(Collections.singletonList(item));
					}
				}
				progress.itemDone(faces);
				listener.onProgress(progress);
			}
		}
		finally
		{
			running = false;
			listener.onFinished(progress);
		}
	}

	private void reject(String itemUrl)
	{
		CoViManager manager = CoViManager.getInstance();
		if (manager == null)
		{
			return;
		}
		synchronized (manager.getCorruptedItems())
		{
			CoViManager.RejectedProcessingInfo info = manager.getCorruptedItems().get(itemUrl);
			if (info == null)
			{
				info = new CoViManager.RejectedProcessingInfo();
				manager.getCorruptedItems().put(itemUrl, info);
			}
			info.processingCount++;
			info.lastTimeProcessing = System.currentTimeMillis();
		}
	}
}
