package com.altarel.IMP.transfermanager.transfer;

import android.os.SystemClock;

/**
 * Follows one transfer's bytes over time: progress against the total, and the speed (bytes per
 * second) over the time it has been working. Idle before start and after pause/cancel; waiting
 * (for a host or a network) does not count as working.
 */
public class TransferMonitor
{
	private final Transfer transfer;
	private long totalBytes;
	private long bytes;
	private long startBytes;
	private long startTime;
	private boolean running;
	private boolean waiting;
	private long waitStart;

	public TransferMonitor(Transfer transfer)
	{
		this.transfer = transfer;
	}

	public synchronized void setTotalBytes(long totalBytes)
	{
		this.totalBytes = totalBytes;
	}

	public synchronized void start()
	{
		bytes = transfer.getBytesTransferred();
		startBytes = bytes;
		startTime = SystemClock.elapsedRealtime();
		if (waiting)
		{
			waitStart = startTime;
		}
		running = true;
	}

	public synchronized void resume()
	{
		start();
	}

	public synchronized void pause()
	{
		running = false;
	}

	public synchronized void cancel()
	{
		running = false;
	}

	public synchronized void setWaiting(boolean waiting)
	{
		if (waiting && !this.waiting)
		{
			waitStart = SystemClock.elapsedRealtime();
		}
		else if (!waiting && this.waiting)
		{
			startTime += SystemClock.elapsedRealtime() - waitStart;
		}
		this.waiting = waiting;
	}

	/** Called as bytes move, with the transfer's byte count so far. */
	public synchronized void update(long bytesTransferred)
	{
		bytes = bytesTransferred;
	}

	public synchronized float getSpeed()
	{
		long now = waiting ? waitStart : SystemClock.elapsedRealtime();
		long elapsed = now - startTime;
		if (!running || elapsed <= 0)
		{
			return 0f;
		}
		return (bytes - startBytes) * 1000f / elapsed;
	}

	public synchronized float getProgress()
	{
		if (totalBytes <= 0)
		{
			return 0f;
		}
		return Math.min(1f, (float) bytes / totalBytes);
	}

	public synchronized boolean isIdle()
	{
		return !running;
	}

	public synchronized boolean isWorking()
	{
		return running && !waiting;
	}
}
