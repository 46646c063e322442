package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Monitors download and upload speed
 */
public class SpeedMonitor implements Runnable
{
	/**
	 * One executor shared by every monitor. shutdownExecutor clears it, and the next use creates a
	 * new one.
	 */
	private static ExecutorService executor;
	private boolean active = false;
	private Future<?> task;
	private int countdown;
	private MovingAverage shortWindow;
	private MovingAverage longWindow;
	private long lastSample;
	private boolean paused = false;
	
	private int samplesPerSecond = 10;
	private int updateInterval = 100;
	private int slowInterval = 500;
	private boolean throttled = false;
	private TransferTask transfer;
	
	public SpeedMonitor(TransferTask transfer)
	{
		this.transfer = transfer;
		throttled = false;
		
		// the short-term window averages over fewer samples than the long-term one
		shortWindow = new MovingAverage(5);
		longWindow = new MovingAverage(15);
		
		getExecutor();
	}
	
	public static void shutdownExecutor()
	{
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
	}
	
	private ExecutorService getExecutor()
	{
		if (executor == null)
		{
			executor = Executors.newCachedThreadPool(new MonitorThreadFactory());
		}
		return executor;
	}
	
	public void startSampling()
	{
        shortWindow.reset();
        longWindow.reset();
		countdown = 0;
		
		active = true;
		paused = false;
		// lastSample survives restarts, so the first sample is measured from the previous run's
		// last value.
		task = getExecutor().submit(this);
	}
	
	public synchronized void setLastSample(long sample)
	{
		this.lastSample = sample;
	}
	
	public synchronized void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}
	
	public void stopSampling()
	{
		active = false;
		
		if (task != null)
		{
			// Interrupting wakes the loop from its sleep; with active false it then ends.
			task.cancel(true);
			task = null;
		}
	}
	
	// map calls for less than every 0.1s to 0.1s, others are rounded up to nearest 0.1s
	public synchronized void adjustInterval(long sizeInBytes)
	{
		// fraction of a second from 0.1 up to 1, growing with the size
		float interval = Math.min((float) sizeInBytes / 1.31072E08F, 1);
		interval = Math.max(interval, 0.1F);
		
		// convert from fraction of a second to milliseconds and round up to nearest
		interval *= 1000;
		int up = ((int) Math.ceil(interval) + 99)/100 * 100;
		
		// Snapping leaves only 100, 200, 500 or 1000 ms. Each divides a second evenly, so
		// samplesPerSecond is exact.
		switch (up)
		{
		case 300:
			up = 200;
			break;
		case 400:
		case 600:
		case 700:
			up = 500;
			break;
		case 800:
		case 900:
			up = 1000;			
		}
		 
		// set it and calculate how many samples per second
		updateInterval = up;
		samplesPerSecond = 1000/updateInterval;
	}
	
	public void pauseUpdates()
	{
		paused = true;
	}
	
	public void resumeUpdates()
	{
		paused = false;
	}
	
	public synchronized void reset()
	{
        shortWindow.reset();
        longWindow.reset();
		countdown = 0;
	}
	
	/** 
	 *  Get the short-term average rate in bytes per second.
	 */
	public float getShortTermRate()
	{
		return shortWindow.getAverage();
	}
	
	/** 
	 *  Get the long-term average rate in bytes per second.
	 */
	public float getLongTermRate()
	{
		return longWindow.getAverage();
	}
	
	public boolean isShortTermStable()
	{
		return shortWindow.isFull();
	}
	
	public boolean isLongTermStable()
	{
		return longWindow.isFull();		
	}

	@Override
	public void run()
	{
		// loop until they disable it or this run is cancelled
		while (active && !Thread.currentThread().isInterrupted())
		{
			if (!paused)
			{
				// While throttled no samples are taken, but progress is still posted.
				if (!throttled)
				{
					synchronized (this)
					{				
						// sample only once per second, even though it runs several times a second
						if (countdown == 0)
						{
							final long currentSample = transfer.getBytesTransferred();
							// A drop in the byte count, as after a reset, counts as 0 rather than
							// a negative rate.
							final long sampleDiff = Math.max(0, currentSample - lastSample);
							lastSample = currentSample;
				
							shortWindow.add(sampleDiff);
							longWindow.add(sampleDiff);
							countdown = samplesPerSecond;
						}
						countdown--;
					}
				}
				
				if (active && !paused)
				{
					transfer.notifyProgress();
				}
			}
			
			// if throttled, sleep longer, then check again
			try
			{
				Thread.sleep(throttled ? slowInterval : updateInterval);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
