package unnamed;

// used by the sub thread launched to ask cloud for latest offerings details and referral award amount
class RefreshTask implements Runnable
{
	final CloudOfferingsManager owner;

	/**
	 * @param cloudOfferingsManager the manager to refresh
	 */
	RefreshTask(CloudOfferingsManager cloudOfferingsManager)
	{
		owner = cloudOfferingsManager;
	}

	/**
	 * Offerings refresh first, then the award check, both on this worker thread.
	 */
	@Override
	public void run()
	{
		owner.refreshOfferings();
		owner.checkAwardChange();
	}

}
