/*
 * Calls the listener once after roughly timeoutMs passes without a reset. Each started watchdog
 * loops on a shared cached pool, sleeping 100 ms per tick and adding that to elapsedMs. reset sets
 * elapsedMs back to zero, and cancel disarms the watchdog and interrupts its sleep through the
 * future.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Watchdog implements Runnable 
{
	private int timeoutMs;
	private int elapsedMs;
	private boolean armed;
	private TimeoutListener listener;
	
	private static ExecutorService pool;
	private Future<?> future;
	
	private Watchdog(int timeoutMs, TimeoutListener listener)
	{
		this.timeoutMs = timeoutMs;
		elapsedMs = 0;
		armed = true;
		this.listener = listener;
	}
	
	public static Watchdog start(int timeoutMs, TimeoutListener listener)
	{
		// The pool is created on first start and again after shutdownPool.
		if ( pool == null )
		{
			pool = Executors.newCachedThreadPool(new WatchdogThreadFactory());
		}
		
		Watchdog watchdog = new Watchdog(timeoutMs, listener);
		
		watchdog.setFuture(pool.submit(watchdog));
		
		return watchdog;
	}
	
	public static void shutdownPool()
	{
		if ( pool != null )
		{
			pool.shutdownNow();
			pool = null;
		}
	}
	
	public synchronized void reset()
	{
		elapsedMs = 0;
	}
	
	protected void setFuture(Future<?> future)
	{
		this.future = future;
	}
	
	/**
	 * Clearing armed first means a tick already past its sleep will not fire. Cancelling the
	 * future ends a sleep that is in progress.
	 */
	public void cancel()
	{
		synchronized (this)
		{
			armed = false;
		}
		
		if ( future != null )
		{
			future.cancel(true);
			future = null;
		}
	}
	
	public void onTimeout()
	{
		AppLog.debug(TAG, "Timeout occurred after " + timeoutMs + " msec");
		
		if ( listener != null )
		{
			listener.onTimeout();
		}
	}

	@Override
	public void run() 
	{
		final int granularityMs = 100;
		
		while ( armed )
		{
			try
			{
				Thread.sleep(granularityMs);
			}
			catch (InterruptedException ex)
			{
				// An interrupt comes from cancel() or shutdownPool(), so the thread exits
				// here.
				return;
			}

			synchronized (this)
			{
				elapsedMs += granularityMs;
				
				// The watchdog fires on the first tick strictly past the limit. With timeoutMs
				// 250, the third tick reaches 300 and fires; with 200, it also fires on the third
				// tick, because 200 is not greater than 200.
				if ( armed && elapsedMs > timeoutMs )
				{
					armed = false;
					
					onTimeout();
				}
			}
		}

	}
	
	private static final String TAG = "RP-Transfer";
}
