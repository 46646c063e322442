package com.altarel.autouploader;

import android.content.Context;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs up one kind of media (type 1 videos, 2 photos) from its source: each run lists the source's
 * files, skips those already sent, reserves space for each in the account's budget (a file that
 * does not fit waits for a later run), sends it through the UploadSession and records it. It
 * waits while paused, while the network or (for videos set so) the charger is missing.
 *
 * getStatus(): -1 not started, 0 uploading, 1 complete, 2 waiting for space, 3 waiting for power,
 * 4 waiting for Wi-Fi, 5 waiting for a network.
 */
public class Uploader implements Runnable
{
	private static final String TAG = "RP-AutoUpload";
	private static final String UPLOADED_BASE = "auto_backup.uploaded_";
	private static final List<Uploader> uploaders = new ArrayList<Uploader>();

	private final int type;
	private final MediaSource source;
	private final Context context;
	private UploadSettings settings;
	private AutoUploadService.BatteryMonitor batteryMonitor;
	private final UploadScheduler scheduler = new UploadScheduler();
	private UploadProgress progress = new UploadProgress();
	private final List<UploadItem> pending = new ArrayList<UploadItem>();
	private Thread thread;
	private volatile int status = -1;
	private volatile boolean paused;
	private volatile boolean stopping;
	private volatile boolean finished;
	private volatile boolean active;

	public Uploader(int type, MediaSource source, Context context)
	{
		this.type = type;
		this.source = source;
		this.context = context;
		synchronized (uploaders)
		{
			uploaders.add(this);
		}
	}

	public static void resumeAll()
	{
		for (Uploader u : snapshot())
		{
			u.resume();
		}
	}

	public static boolean isAnyActive()
	{
		for (Uploader u : snapshot())
		{
			if (u.active)
			{
				return true;
			}
		}
		return false;
	}

	public static void resetAll()
	{
		for (Uploader u : snapshot())
		{
			u.stop();
		}
		synchronized (uploaders)
		{
			uploaders.clear();
		}
	}

	private static List<Uploader> snapshot()
	{
		synchronized (uploaders)
		{
			return new ArrayList<Uploader>(uploaders);
		}
	}

	public void setSettings(UploadSettings settings)
	{
		this.settings = settings;
	}

	public void applySettings(UploadSettings settings)
	{
		this.settings = settings;
		retry();
	}

	public void setBatteryMonitor(AutoUploadService.BatteryMonitor batteryMonitor)
	{
		this.batteryMonitor = batteryMonitor;
	}

	public synchronized void start()
	{
		if (thread == null)
		{
			stopping = false;
			scheduler.runNow();
			thread = new Thread(this, "AutoUploader-" + type);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	public void stop()
	{
		stopping = true;
		Thread t = thread;
		if (t != null)
		{
			t.interrupt();
		}
	}

	public boolean isStopping()
	{
		return stopping;
	}

	public synchronized void pause()
	{
		paused = true;
	}

	public synchronized void resume()
	{
		paused = false;
		notifyAll();
		scheduler.runNow();
	}

	/** Runs again at once (new media, a network change, more space). */
	public void retry()
	{
		finished = false;
		scheduler.runNow();
	}

	public boolean isFinished()
	{
		return finished;
	}

	public int getStatus()
	{
		return status;
	}

	public UploadProgress getProgress()
	{
		return progress;
	}

	public UploadScheduler getScheduler()
	{
		return scheduler;
	}

	public synchronized int getPendingCount()
	{
		return pending.size();
	}

	public synchronized List<String> getPendingPaths()
	{
		List<String> paths = new ArrayList<String>();
		for (UploadItem item : pending)
		{
			paths.add(item.getPath());
		}
		return paths;
	}

	public synchronized void addRemaining(AutoUploadInterface.UploadItemList list)
	{
		for (UploadItem item : pending)
		{
			list.add(item.getId());
		}
	}

	/** Whether an item of the library is of this uploader's kind and on this phone. */
	public boolean accepts(MediaEntity entity)
	{
		if (!(entity instanceof MediaItem) || settings == null || !settings.enabled)
		{
			return false;
		}
		MediaItem item = (MediaItem) entity;
		return type == 1 ? item.isVideo() : item.isPhoto();
	}

	/** Whether an accepted item has not been backed up yet. */
	public boolean hasNew(MediaEntity entity)
	{
		return accepts(entity) && !isUploaded(((MediaItem) entity).getGlobalPersistentId());
	}

	private boolean isUploaded(String gpid)
	{
		return gpid != null && (progress.isUploaded(gpid) || AppSettings.getStringList(UPLOADED_BASE + type).contains(gpid));
	}

	private void recordUploaded(String gpid)
	{
		List<String> done = AppSettings.getStringList(UPLOADED_BASE + type);
		if (!done.contains(gpid))
		{
			done.add(gpid);
			AppSettings.putStringList(UPLOADED_BASE + type, done);
		}
	}

	/** The status to wait in, or 0 when uploads may go now. */
	private int blockingStatus()
	{
		int network = settings != null ? settings.networkSetting : 1;
		if (context != null && !AutoUploadService.checkNetworkForSetting(context, network))
		{
			return network == 1 ? 4 : 5;
		}
		if (type == 1 && settings != null && settings.powerSetting == 1 && batteryMonitor != null && !batteryMonitor.isPlugged())
		{
			return 3;
		}
		return 0;
	}

	@Override
	public void run()
	{
		while (!stopping)
		{
			if (!scheduler.awaitNextRun())
			{
				break;
			}
			synchronized (this)
			{
				while (paused && !stopping)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
			if (stopping)
			{
				break;
			}
			runOnce();
		}
		active = false;
		thread = null;
	}

	/** One pass over the source; returns the status it ended in. */
	public int runOnce()
	{
		active = true;
		finished = false;
		try
		{
			List<UploadItem> items = new ArrayList<UploadItem>();
			for (UploadItem item : source.list())
			{
				if (item.getId() != null && !isUploaded(item.getId()))
				{
					items.add(item);
					progress.addPending(item.getId());
					BackupTracker tracker = BackupTracker.getInstance();
					if (tracker != null)
					{
						tracker.track(item.getId());
					}
				}
			}
			synchronized (this)
			{
				pending.clear();
				pending.addAll(items);
			}
			boolean skipped = false;
			for (UploadItem item : items)
			{
				if (stopping || paused)
				{
					status = -1;
					return status;
				}
				int blocked = blockingStatus();
				if (blocked != 0)
				{
					status = blocked;
					scheduler.scheduleRetry();
					return status;
				}
				if (!AutoUploadService.reserveSpace(item, this))
				{
					Logger.info(TAG, "over the budget, left for later: " + item.getPath());
					progress.markSkipped(item.getId());
					skipped = true;
					continue;
				}
				status = 0;
				try
				{
					UploadSession.getInstance().upload(item, this);
					recordUploaded(item.getId());
					synchronized (this)
					{
						pending.remove(item);
					}
					AutoUploadService.onItemUploaded(item.getId());
					AutoUploadService.updateBackupDateToNow();
				}
				catch (Exception e)
				{
					Logger.error(TAG, "upload failed: " + item.getPath() + ": " + e.getMessage());
					skipped = true;
				}
				finally
				{
					AutoUploadService.releaseSpace(item);
				}
			}
			status = skipped ? 2 : 1;
			finished = true;
			if (skipped)
			{
				scheduler.scheduleRetry();
			}
			else
			{
				scheduler.scheduleNext();
			}
			return status;
		}
		finally
		{
			active = false;
		}
	}
}
