package unnamed;

/**
 * Smooth out progress updates with a timer thread
 */
public class ProgressThread implements Runnable
{
	private Thread thread;
	private boolean running = false;
	private float progress;
	private TransferTask transfer;

	public ProgressThread(TransferTask transfer)
	{
		this.transfer = transfer;
	}
	
	public void start()
	{
		thread = new Thread(this, "PS");
		running = true;
		thread.start();
	}
	
	public void stop()
	{
		running = false;
		// don't let it post any more events
		if (thread != null)
		{
			try
			{
				// Waits out the current 200 ms sleep, so no progress event follows stop.
				thread.join();
			}
			catch (InterruptedException e)
			{
			}
			thread = null;
		}
	}
	
	public float getProgress()
	{
		return progress;
	}
	
	public boolean isRunning()
	{
		return running;
	}

	public void run()
	{
		progress = 0;
		float interim = 0;
		// Ends on its own after 20 steps, about 4 seconds, and then reports not running.
		while (running && interim < 0.04f)
		{
			final float fraction = transfer.progressFraction;

			if (interim < 0.04f + fraction/2.0f)
			{
				// show whichever is larger, the interim value or the last actual value
				if (fraction < interim)
				{
					progress = interim;
				}
				else
				{
					progress = fraction;
				}
			}
			
			// otherwise update only as long as it grows
			else if (progress < fraction)
			{
				progress = fraction;
			}
			
			transfer.notifyProgress();
			interim += 0.002f;
			
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
			}
		}
		running = false;
	}
}
