/*
 * Decides when the media server is destroyed after it goes idle. Callers report activity through
 * recordEntry, recordPing and the timer resets. A long timeout holds a wake lock and arms a
 * shutdown timer for what remains of a 60-second idle window, while a short timeout arms a
 * 6-second destroy timer. Both timers end in stopServer, which destroys the server only if no ping
 * came in the last 6 seconds and otherwise restarts the destroy timer.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.altarel.IMP.ui.application.App;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

public class ServerTimeoutManager implements Observer {

	private static final String kLogTag = "RP-MediaServer";
	private static final long kTimeoutIntervalInMillis = 60L * 1000L;
	private static final long kPingIntervalInMillis = 6L * 1000L;
	
	private boolean paused = false;
	private boolean timeoutEnabled = false;
	/**
	 * Names of recent clients with their last recorded time; entries older than 60 seconds are
	 * pruned, and during a timeout only names already here are accepted.
	 */
	private Set<NamedValue> entries = null;
	private Timer shutdownTimer = null;
	private Timer destroyTimer = null;
	private long lastActivityTime;
	private long lastPingTime;
	/**
	 * Partial wake lock created in the constructor, acquired only by startLongTimeout and released
	 * by a short timeout, endTimeout or dispose.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	public ServerTimeoutManager() {
		// init class state
		paused = false;
		entries = new HashSet<NamedValue>();
		lastActivityTime = new Date().getTime();
		lastPingTime = new Date().getTime();
		NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.out");
		NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didDisconnect");
		
		PowerManager powerManager = (PowerManager) App.getInstance().getBaseContext().getSystemService(Context.POWER_SERVICE);
    	wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerWakeLock");
	}
	
	private boolean wasPingedRecently() {
		return (new Date().getTime() - lastPingTime) < kPingIntervalInMillis;
	}
	
	private boolean isIdleTimeout() {
		return idleTime() > kTimeoutIntervalInMillis;
	}
	
	private long idleTime() {
		return new Date().getTime() - lastActivityTime;
	}
	
	/**
	 * With 45 seconds idle this gives 15 seconds; it goes negative once idle time passes 60
	 * seconds, and a pause always reports the full 60.
	 */
	private long remainingTime() {
		if (paused) {
			return kTimeoutIntervalInMillis;
		}
		
		return kTimeoutIntervalInMillis - idleTime();
	}
	
	final void onShutdownTimer() {
		// Cleared first because scheduleShutdown only creates a timer when this field is null.
		shutdownTimer = null;
		if (timeoutEnabled) {
			// Stops only when idle time has reached 60 seconds and the manager is not paused;
			// otherwise old entries are pruned and a new timer covers the time left.
			if (!(idleTime() < kTimeoutIntervalInMillis || paused)) {
				stopServer();
			} else {
				AppLog.info(kLogTag, "New timer started with remaining time: " + this.remainingTime() / 1000.0);
				pruneEntries();
				scheduleShutdown();
			}
		}
	}
	
	private synchronized void pruneEntries() {
		if (entries != null) {
			long now = new Date().getTime();
			Iterator<NamedValue> iterator = entries.iterator();
			while (iterator.hasNext()) {
				NamedValue e= iterator.next();
				if ((now - e.getValue()) > kTimeoutIntervalInMillis) {
					iterator.remove();
				}
			}
		}
	}
	
	public void recordPing() {
		lastPingTime = new Date().getTime();	
	}
	
	@SuppressLint("Wakelock")
	@Override
	public void handleNotification(String name, Object data, Object sender) {
		if (name.equals("cloud.user.did.sign.out")) {
			if (!AppConfig.chromecastMode || !ChromeController.getInstance().isRouteAvailable()) {
				MediaServer server = MediaServer.getInstance();
				if (server != null) {
					server.destroy();
				}
			}
		} else if (name.equals("com.altarel.nm.didDisconnect")) {
			// data must be the NetworkInfo that was lost; only losing a local network destroys
			// the server.
			if (MediaServer.isLocalNetwork((NetworkInfo) data)) {
				AppLog.info(kLogTag, "NOTIFICATION_WIFI_DISCONNECTED || NOTIFICATION_USER_DID_SIGN_OUT received");
				MediaServer server = MediaServer.getInstance();
				if (server != null) {
					server.destroy();
				}
			}
		}
	}

	/*
	 * Set timeout enabled method for class
	 */
	public void setTimeoutEnabled(boolean timeoutEnabled) {
		this.timeoutEnabled = timeoutEnabled;
	}

	/*
	 * Util method to see whether we have named entry
	 */
	public synchronized boolean hasEntry(final String name) {
		pruneEntries();
		
		// The probe carries time 0, so this finds a stored name only if NamedValue equality
		// ignores the time.
		NamedValue entry = new NamedValue(name, 0);
		return entries.contains(entry);
	}
	
	/*
	 * Util method to record named entry in the internal set
	 */
	public synchronized boolean recordEntry(final String name, boolean resetTimer) {		
		boolean result = false;
		long now = new Date().getTime();
		NamedValue entry = new NamedValue(name, now);
		
		// If we are not timing out and we want to reset the timer
		// we always refresh the entry
		
		if (!this.timeoutEnabled && resetTimer) {
			if (!entries.contains(entry)) {
				entries.add(entry);
			} else {
				// Remove and re-add so the stored entry gets the new time
				entries.remove(entry);
				entries.add(entry);
			}
		}
		
		// While timing out only entries that are already known are accepted
		
		if (!timeoutEnabled || entries.contains(entry)) {
			// A known entry is refreshed while timing out
			
			if (timeoutEnabled && entries.contains(entry) && resetTimer) {
				entries.remove(entry);
				entries.add(entry);
			}
			
			// While timing out, a known entry is accepted only if idle time is at most 60 seconds:
			// at 30 seconds idle it returns true and resets activity, at 70 it returns false and
			// activity stays old. With the timeout off, every call returns true.
			if (!timeoutEnabled || !isIdleTimeout()) {
				if (resetTimer) {
					lastActivityTime = now;
				}
				result = true;
			}
		}
		
		return result;
	}
	
	/*
	 * Reset timers and last ping times expirations
	 */
	public void resetTimers() {
		lastActivityTime = new Date().getTime();
		lastPingTime = new Date().getTime();
		// Only the shutdown timer is cancelled here; a pending destroy timer keeps running.
		if (shutdownTimer != null) {
			shutdownTimer.cancel();
			shutdownTimer = null;
		}
	}
	
	/*
	 * Set paused flag
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	/*
	 * Cancel destroy timer and reset the timeout expirations
	 */
	public void cancelDestroyTimer() {
		AppLog.debug(kLogTag, "Canceling destroy timer");
		
		lastActivityTime = new Date().getTime();
		lastPingTime = new Date().getTime();
		
		if (MediaServer.getInstance() != null) {
			MediaServer.getInstance().setDying(false);
		}
		
		if (destroyTimer != null) {
			destroyTimer.cancel();
			destroyTimer = null;
		}
	}
	
	public synchronized void dispose() {
		// unregister notifications
		NotificationCenter.getInstance().removeObserver(this, "cloud.user.did.sign.out");
		NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didDisconnect");
		
		// clear entries
		entries.clear();
		// Later hasEntry or recordEntry calls would dereference this null set, so no other call
		// should follow dispose.
		entries = null;
		
		if (wakeLock != null && wakeLock.isHeld()) {
			AppLog.debug("RP-CloudDevice", "Releasing the wake lock");
			wakeLock.release();
			wakeLock = null;
		}	
		
		if (shutdownTimer != null) {
			shutdownTimer.cancel();
			shutdownTimer = null;
		}
		if (destroyTimer != null) {
			destroyTimer.cancel();
			destroyTimer = null;
		}
			
	}
	
	/*
	 * Start the long timeout
	 */
	public void startLongTimeout() {
		AppLog.info(kLogTag, "Starting long timeout " + this.remainingTime() / 1000.0);
		
		timeoutEnabled = true;
		
		if (wakeLock != null) {
			AppLog.debug("RP-CloudDevice", "Acquiring the wake lock");
    		wakeLock.acquire();
		}
		
		pruneEntries();
		scheduleShutdown();
	}
	
	/*
	 * Start the short timeout
	 */
	public void startShortTimeout() {
		AppLog.debug(kLogTag, "Starting short timeout 6000 seconds");
				
		timeoutEnabled = true;
		
		if (wakeLock != null && wakeLock.isHeld()) {
			AppLog.debug("RP-CloudDevice", "Releasing the wake lock");
			wakeLock.release();
		}
			
		// resetTimers has just zeroed the idle time, so tryDestroyServer takes its scheduling
		// branch here: the server is marked dying and a 6-second destroy timer is armed unless one
		// is pending.
		resetTimers();
		tryDestroyServer();
	}
	
	/*
	 * End the time out for class
	 */
	public void endTimeout() {
		timeoutEnabled = false;
		
		if (wakeLock != null && wakeLock.isHeld()) {
			AppLog.debug("RP-CloudDevice", "Releasing the wake lock");
			wakeLock.release();
		}
		
		cancelDestroyTimer();
		resetTimers();
	}
	
	/*
	 * Reset timers and try to destroy server
	 */
	public void resetShortTimeout() {
		resetTimers();
		tryDestroyServer();
	}
	
	final synchronized void stopServer() {
		// A ping within the last 6 seconds postpones destruction by replacing the pending destroy
		// timer with a fresh 6-second one through tryDestroyServer. Without a recent ping, the
		// server is destroyed only while a timeout is active or network sharing is off.
		if (!wasPingedRecently()) {
			MediaServer server = MediaServer.getInstance();
			if (server != null && (timeoutEnabled || !server.getNetworkSharingEnabled())) {
				server.destroy();
			}
		} else {
			if (destroyTimer != null) {
				destroyTimer.cancel();
				destroyTimer = null;
			}
			tryDestroyServer();
		}
	}
	
	private void scheduleShutdown() {
		AppLog.debug(kLogTag, "Starting shutdown timer");
		
		long remaining = remainingTime();
		
		if (remaining > 0) {
			if (shutdownTimer == null) {
				shutdownTimer = new Timer();
				shutdownTimer.schedule(new ShutdownTimerTask(this), remaining);
			}
		} else {
			stopServer();
		}
	}
	
	private void tryDestroyServer() {
        // Destroys at once only when idle for more than 60 seconds and not pinged in the last 6.
        // Otherwise it marks the server dying and arms a single 6-second destroy timer, whose task
        // clears the flag and retries stopServer.
        if (idleTime() > kTimeoutIntervalInMillis && !wasPingedRecently()) {    
            AppLog.debug(kLogTag, "Destroying server");
            stopServer();
        } else {
        	if (MediaServer.getInstance() != null) {
        		MediaServer.getInstance().setDying(true);
        	}
   
        	if (destroyTimer == null) {
        		destroyTimer = new Timer();
        		destroyTimer.schedule(new DestroyTimerTask(this), kPingIntervalInMillis);
        	}
        }
    }
}
