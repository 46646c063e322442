package unnamed;

/**
 * A Referral parsed from the cloud response. Its URL is what gets shared to Facebook or Twitter.
 */
public class ContactReferral extends Referral
{
	private String note;
	private Url referralUrl;
	
	public ContactReferral(String type, String id, String firstName, String lastName, String note, Url referralUrl)
	{
		super(type, id, firstName, lastName);
		this.referralUrl = referralUrl;
		this.note= note;
	}
	
	public Url getReferralUrl() {
		return referralUrl;
	}

	
}
