package unnamed;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that keeps at most maxConcurrent downloads running and starts pending ones from its
 * own thread.
 */
public class DownloadManager implements Closeable, Runnable {

	private static DownloadManager instance = null;
	
	private Thread thread;
	private Object lock = new Object();
	private volatile boolean running;
	private ThreadPoolExecutor executor;
	private ArrayList<DownloadTask> pending;
	private ArrayList<DownloadTask> active;
	/**
	 * Cap on active tasks; also the executor's maximum pool size.
	 */
	private int maxConcurrent = 5;
	
	private DownloadManager() {
		
		// Create our lists
		pending = new ArrayList<DownloadTask>();
		active = new ArrayList<DownloadTask>();
		
		// Create the executor for our thread pool
		executor = new DownloadExecutor(this, 0, maxConcurrent, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		// Core size 0 and a SynchronousQueue hand each task straight to a thread, and idle threads
		// exit after 60 seconds.
		executor.setThreadFactory(new DownloadThreadFactory());
		
		// Start our thread
		// (running first: a thread that saw it still false would end before its first task)
		running = true;
		thread = new Thread(this, "DownloadManager");
		thread.start();
	}

	public synchronized static DownloadManager getInstance() {
		if (null == instance) {
			instance = new DownloadManager();
		}
		return instance;
	}
	
	// Thread loop to start new transfers
	@Override
	public void run() {
		while (true) {
			
			DownloadTask next;
			
			// Get the next item to download
			next = takeNext();
			// Null only after close clears running, which ends this thread.
			if (null == next) {
				break;
			}
			
			// Start the task
			synchronized (lock) {
				active.add(next);
			}
			executor.execute(next);
			AppLog.debug("RP-Transfer", "starting download: " + next);
		}
	}
	
	/**
	 * Blocks until a pending task can start or the manager stops.
	 */
	private DownloadTask takeNext() {
		
		DownloadTask result = null;
		
		synchronized (lock) {
			while (running) {
				
				// Pending tasks are scanned in queue order, and the first one able to start is
				// taken.
				if (!pending.isEmpty() && (active.size() < maxConcurrent)) {
					// See if we can run this task (based on network, etc)
					for (DownloadTask task : pending) {
						if (task.canStart()) {
							result = task;
							// Returning right after the removal keeps the for-each iterator from
							// being used after the list changed.
							pending.remove(task);
							return result;
						}
					}
				}
				// canStart depends on network and device state that sends no notification, so the
				// wait times out to recheck.
				try {
					lock.wait(500);
				} catch (InterruptedException E) {
				}
			}
		}
		
		return null;
	}
	
	private void stopAll() {
		synchronized (lock) {
			
			// Stop all pending tasks
			for (DownloadTask task : pending) {
				task.markCompleted();
			}
			
			// Stop all active tasks
			for (DownloadTask task : active) {
				task.markCompleted();
			}
		}
	}
		
	public void enqueue(DownloadTask task) {
		AppLog.debug("RP-Transfer", "queuing download: " + task);
		synchronized (lock) {
			
			// Add the task to our queue
			pending.add(task);
			
			// Notify our thread
			lock.notifyAll();
		}
	}
	
	public void remove(DownloadTask task, boolean succeeded) {
		synchronized (lock) {
			
			// Remove the task from our lists and tell our thread to check for another
			pending.remove(task);
			// Only removing an active task frees a slot, so only that wakes the starter thread.
			if (active.remove(task)) {
				lock.notifyAll();
			}
		}
	}
	
	@Override
	public void close() {
		AppLog.debug("RP-Transfer", "closing Download Manager");
		// Cleared before notifying so takeNext exits instead of waiting again.
		running = false;
		stopAll();
		synchronized (lock) {
			
			// Clear our lists
			pending.clear();
			active.clear();
			
			// Notify our thread
			lock.notifyAll();
		}
		
		// Close the transfer thread, then the executor it hands tasks to
		try {
			thread.interrupt();
			thread.join();
		} catch (InterruptedException E) {}
		thread = null;
		executor.shutdownNow();
		executor = null;
		synchronized(DownloadManager.class) {
			// Lets getInstance build a fresh manager after close.
			instance = null;
		}
	}

}
