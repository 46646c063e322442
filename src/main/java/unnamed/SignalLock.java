/*
 * Monitor-based wake-up: waitFor returns on notify, timeout or interrupt, and a notification sent
 * while no thread is waiting is lost.
 */
package unnamed;

public class SignalLock 
{
	protected SignalLock() {}


	public synchronized void notifyWaiters() 
	{
		notifyAll();
	}

	
	public synchronized void waitFor(long timeout) 
	{
		try {
			wait(timeout);
		}
		catch (InterruptedException e) {
			MiscUtils.doNothing();
		}
	}
}
