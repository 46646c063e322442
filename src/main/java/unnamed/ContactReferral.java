/*
 * Extends a referral with a note and a referral URL, both set once by the constructor; only the
 * URL is exposed through a getter.
 */
package unnamed;

import com.altarel.util.URL;

public class ContactReferral extends Referral
{
	private String note;
	private URL referralUrl;
	
	public ContactReferral(String type, String id, String firstName, String lastName, String note, URL referralUrl)
	{
		super(type, id, firstName, lastName);
		this.referralUrl = referralUrl;
		this.note= note;
	}
	
	public URL getReferralUrl() {
		return referralUrl;
	}

	
}
