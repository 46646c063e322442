package unnamed;

import com.altarel.util.NotificationCenter;
import java.util.List;

/**
 * 
 * Maintains the currently available cloud offerings.  Fetches them
 * when signin occurs and notifies interested parties by posting the
 * "cloud.storage.did.change" notification when an offering exceeds
 * the allocated storage.
 * 
 */
class CloudOfferingsManager implements MessageObserver
{
	private List <CloudMetadata> offerings = null;

	private CloudDevice account;

	/**
	 * -1 means no award amount has been fetched yet; getAwardAmount then falls back to the stored
	 * preference.
	 */
	private long cachedAwardAmount = -1;
	
	/**
	 * Construct the manager.
	 * 
	 * @param account The cloud device account.
	 */
	public CloudOfferingsManager(CloudDevice account)
	{
		// Store ref to account.
		this.account = account;

		// Listen for sign in.
		NotificationCenter.getInstance().addObserver(this,
			"cloud.user.did.sign.in");
	}

	/**
	 * Use to request refresh of offerings from server
	 */
	final void refreshOfferings()
	{
		// The list is replaced, not merged, before the quota check reads it.
		offerings = new CloudPlanClient(account.createUsersSession()).initialize();

		// If any of the offerings is over quota, post the storage change notification
		if (isOverQuota())
		{
			// Post note.
			NotificationCenter.getInstance().postNotification("cloud.storage.did.change",
			                                                  null,
			                                                  account);
		}
	}

	/**
	 * Use to request award amount change from server
	 */
	final void checkAwardChange()
	{
		// check if the award amount has changed
		final ReferralRequest ref = new ReferralRequest(account.createMediaSession());

		final long prev = cachedAwardAmount;

		final long awardAmount = ref.initialize();

		// Since the cache starts at -1, the first successful fetch always stores and posts (stored
		// first, so that observers of the notice read the new amount). A
		// result of -1 is treated as no answer and changes nothing.
		if (awardAmount != -1 && prev != awardAmount)
		{
			cachedAwardAmount = awardAmount;
			AppUtils.setLongPreference("award_amount", cachedAwardAmount);
			NotificationCenter.getInstance().postNotification("cloud.offerings.changed", null,
															  account);
		}

	}

	/**
	 * Performs a refresh of the offerings asynchronously.
	 */
	public void refreshAsync()
	{
		// Each call starts its own thread; overlapping calls are not coalesced.
		new Thread(new RefreshTask(this)).start();
	}

	/**
	 * Performed when the account has signed in.   Kicks of an async
	 * request for the offerings and referral award amount.
	 * 
	 * @param name The notification name.
	 * @param data The notification data.
	 * @param sender The sender.
	 */
	@Override
	public void onNotification(String name, Object data, Object sender)
	{
		if ("cloud.user.did.sign.in".equals(name))
		{
			refreshAsync();
		}
	}

	/**
	 * @return the award amount. In case the amount is unavailable, will return the stored
	 *         preference, defaulting to 1073741824 bytes
	 */
	public long getAwardAmount()
	{
		return cachedAwardAmount != -1 ? cachedAwardAmount : AppUtils.getLongPreference("award_amount", 1073741824L);
	}


	///////////////////////////////////////////////////////////////////////////
	// Public helper methods
	// check for over quota state
	public boolean isOverQuota()
	{
		// A null or empty list, as after unregister, is never over quota.
		final List <CloudMetadata> offerings = this.offerings;
		if (offerings != null && offerings.size() > 0)
		{
			long allocatedStorage = CloudDevice2.getAllocatedStorage();
			// Five percent slack over the allocation: with 1000 allocated the limit is 1050
			// (truncated), and only an offering above 1050 counts.
			long maxAllocatedStorage = (long) (allocatedStorage * 1.05);

			for (int i = 0; i < offerings.size(); i++)
			{
				final CloudMetadata cloudMetadata = offerings.get(i);

				if (cloudMetadata.updated > maxAllocatedStorage)
				{
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Tear down the manager.
	 */
	public void unregister()
	{
		offerings = null;
		NotificationCenter.getInstance().removeObserver(this,
			"cloud.user.did.sign.in");
	}

}
