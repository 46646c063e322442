package unnamed;

import java.util.List;

/**
 * Receives the final result of a ReferralSubmitter once the succeeded and failed lists reach the
 * expected count.
 */
public interface ReferralResultCallback
{
    /**
     * @param succeededReferrals the list of successful referrals.
     * @param failedReferrals the list of failed referrals.
     * @param errors the errors reported for failed referrals.
     */
    public void onReferralsFinished(
        List<Referral> succeededReferrals,
        List<Referral> failedReferrals,
        List<Exception> errors);
}
