/*
 * Serializes Helix scanner calls through a one-permit semaphore that every caller reaches through
 * getInstance.
 */
package unnamed;

import java.util.concurrent.Semaphore;

public final class MetadataLock 
{
    private Semaphore semaphore = new Semaphore(1);

    public static MetadataLock getInstance()
    {
      return MetadataLockHolder.INSTANCE;
    }

    /**
     * Synchronized, so a thread blocked waiting for the permit also holds this monitor and later
     * acquirers queue on it; release is not synchronized, so it can still run.
     */
    public synchronized void acquire(String caller) 
    {
      try
      {
        AppLog.verbose("RP-HelixMetadata", "lock acquiring (" + caller + ").");
        semaphore.acquire();
        AppLog.verbose("RP-HelixMetadata", "lock acquired (" + caller + ").");
      }
      catch (InterruptedException e)
      {
        AppLog.error("RP-HelixMetadata", "Interrupted Exception", e);
      }
    }

    public void release()
    {
      semaphore.release();
      AppLog.verbose("RP-HelixMetadata", "lock released.");
    }


}
