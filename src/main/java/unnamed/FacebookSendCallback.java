/*
 * Records the outcome of one Facebook send on the submitter. The referral goes to succeeded, or to
 * failed along with its error, and then the submitter checks whether every expected result has
 * arrived.
 */
package unnamed;

class FacebookSendCallback implements DeviceOperationCallback {

    final ReferralSubmitter owner;
    final ContactReferral referral;

    FacebookSendCallback(ReferralSubmitter owner, ContactReferral referral) {
        this.owner = owner;
        this.referral = referral;
    }

    @Override
    public void onComplete(MediaDevice dev, Exception e)
    {
        if (e == null) {
            owner.succeeded.add(referral);
        } else {
            owner.failed.add(referral);
            owner.errors.add(e);
        }

        owner.checkCompletion();
    }
}
