package com.altarel.util;

/**
 * Keeps a byte stream under a rate: acquire(n) waits until sending n more bytes keeps the average
 * since the start at or below the limit (0 means no limit). The bytes and the time counted so far
 * are kept with a saved transfer, so a restored one continues the same average.
 */
public class RateLimiter
{
	private long bytesPerSecond;
	private long bytes;
	private long time;
	private long lastTick;

	public RateLimiter(long bytesPerSecond)
	{
		this.bytesPerSecond = bytesPerSecond;
	}

	public synchronized void setRate(long bytesPerSecond)
	{
		this.bytesPerSecond = bytesPerSecond;
	}

	public synchronized void restoreState(long bytes, long time)
	{
		this.bytes = bytes;
		this.time = time;
		this.lastTick = 0;
	}

	public synchronized long getBytes()
	{
		return bytes;
	}

	public synchronized long getTime()
	{
		tick();
		return time;
	}

	private void tick()
	{
		long now = System.currentTimeMillis();
		if (lastTick != 0)
		{
			time += now - lastTick;
		}
		lastTick = now;
	}

	/** Stops counting time (a paused transfer); the next acquire starts it again. */
	public synchronized void pause()
	{
		tick();
		lastTick = 0;
	}

	public void acquire(int count) throws InterruptedException
	{
		long waitMs;
		synchronized (this)
		{
			tick();
			bytes += count;
			waitMs = bytesPerSecond <= 0 ? 0 : (bytes * 1000L / bytesPerSecond) - time;
		}
		if (waitMs > 0)
		{
			Thread.sleep(waitMs);
		}
	}
}
