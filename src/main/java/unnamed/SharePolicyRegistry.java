/*
 * Keeps the process-wide set of share policies. getInstance lazily creates a default registry
 * holding one ShareDurationPolicy with preset entries. syncIfStale asks the cloud device for fresh
 * policies, and SyncCompletionCallback then swaps them in through setInstance, which ignores null,
 * and stamps lastSyncTime.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SharePolicyRegistry
{
	private List<SharePolicy> policies;
	private static SharePolicyRegistry instance;

	/**
	 * Zero until a sync completes, so with a real clock the first syncIfStale call always finds
	 * the data stale.
	 */
	static long lastSyncTime = 0;

	public SharePolicyRegistry()
	{
		this(false);
	}

	public SharePolicyRegistry(boolean deflt)
	{
		policies = new ArrayList<SharePolicy>();
		if (deflt)
			policies.add(new ShareDurationPolicy(deflt));
	}

	public static synchronized SharePolicyRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new SharePolicyRegistry(true);
		}
		return instance;
	}

	static synchronized void setInstance(SharePolicyRegistry reg)
	{
		if (reg != null)
		{
			instance = reg;
		}
	}

	public static synchronized void syncIfStale()
	{
		// now is taken when the request is made but recorded only on completion, so each call made
		// before a sync finishes issues another request.
		final long now = new Date().getTime();
		final long maxAge = 1778065408L; // milliseconds
		final long age = now - lastSyncTime;
		final boolean stale = age > maxAge;
		if (stale)
		{// no setInstance() here. want to conditionally sync it.
			CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDeviceByType(8);
			if (cloudDevice != null)
				cloudDevice.requestCompletion(new SyncCompletionCallback(now));
		}
	}

	public List<SharePolicy> getPolicies()
	{
		return policies;
	}
	
	public ShareDurationPolicy getDurationPolicy()
	{
		for (SharePolicy policy : getPolicies())
		{
			if (policy instanceof ShareDurationPolicy)
				return (ShareDurationPolicy) policy;
		}
		
		// A registry built with deflt false starts empty and reaches this throw until a duration
		// policy is added.
		throw new RuntimeException("Internal Error, the ShareDurationPolicy should be always present.");
	}
}
