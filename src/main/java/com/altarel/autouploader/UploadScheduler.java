package com.altarel.autouploader;

/**
 * When an uploader runs next: at once after new media or a retry, otherwise after its interval
 * (a failed run waits longer each time, up to an hour).
 */
public class UploadScheduler
{
	private static final long INTERVAL_MS = 15 * 60 * 1000L;
	private static final long MAX_BACKOFF_MS = 60 * 60 * 1000L;

	private long nextRun;
	private long backoff = 30 * 1000L;

	public synchronized long getNextRun()
	{
		return nextRun;
	}

	public synchronized void runNow()
	{
		nextRun = System.currentTimeMillis();
		notifyAll();
	}

	public synchronized void scheduleNext()
	{
		nextRun = System.currentTimeMillis() + INTERVAL_MS;
		backoff = 30 * 1000L;
	}

	public synchronized void scheduleRetry()
	{
		nextRun = System.currentTimeMillis() + backoff;
		backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
	}

	/** Waits until the next run is due or runNow() is called; false if interrupted. */
	public synchronized boolean awaitNextRun()
	{
		try
		{
			long wait;
			while ((wait = nextRun - System.currentTimeMillis()) > 0)
			{
				wait(wait);
			}
			return true;
		}
		catch (InterruptedException e)
		{
			return false;
		}
	}
}
