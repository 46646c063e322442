package unnamed;

import java.util.List;

/**
 * Handles the cloud submission result. On success, Facebook and Twitter sharing start
 * asynchronously, and email referrals count as succeeded right away. On failure, every collected
 * referral counts as failed.
 */
class ReferralsCallback implements RecipientsCallback {

    final ReferralSubmitter owner;

    ReferralsCallback(ReferralSubmitter owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(List<ContactReferral> referrals, Exception ex) {
        if (ex == null) {
            if (owner.isFacebookEnabled()) {
                // find the recipient for facebook amongst the referrals
                ContactReferral fbReferral = owner.findFacebookReferral(referrals);
                // send this to facebook
                owner.sendToFacebook(fbReferral);
            }

            if (owner.isTwitterEnabled()) {
                // find the recipient for twitter amongst the referrals
                ContactReferral twitterReferral = owner.findTwitterReferral(referrals);
                // send this to twitter
                owner.sendToTwitter(twitterReferral);
            }

            // keep only the email referrals
            List<ContactReferral> emailReferrals = owner.filterEmailReferrals(referrals);

            // add all email recipients to the succeeded list
            owner.succeeded.addAll(emailReferrals);

            // The callback fires here only if no network share is still outstanding. Otherwise the
            // share callbacks complete the count.
            owner.checkCompletion();
        } else {
            owner.failed.addAll(owner.collectReferrals());
            owner.checkCompletion();
        }
    }
}
