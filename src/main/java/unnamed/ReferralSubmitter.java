/*
 * Submits a set of referrals. send collects the Facebook and Twitter account referrals enabled by
 * the flags, plus the given items, and shares them all through the cloud device. The cloud result
 * arrives in ReferralsCallback, which sends the social referrals on and counts email referrals as
 * succeeded. The per-service callbacks fill the package-visible succeeded, failed and errors lists
 * and call checkCompletion. The result callback fires when the recorded count equals the number of
 * collected referrals.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.device.twitter.TwitterDevice;
import java.util.ArrayList;
import java.util.List;

public class ReferralSubmitter
{
    private CloudDevice cloudDevice;
    private FacebookDevice facebookDevice;
    private TwitterDevice twitterDevice;

    /**
     * These lists are package-visible so the send callbacks can append to them; checkCompletion
     * compares their combined size to the expected count.
     */
    List<Referral> succeeded;
    List<Referral> failed;
    List<Exception> errors;

    private ReferralResultCallback callback;

    /**
     * Bit flags: value 2 enables the Facebook referral and value 4 the Twitter one, so e.g. flags
     * 6 enables both.
     */
    private int flags;
    private List<Referral> items;
    private String note;

    public ReferralSubmitter(int flags,
                             List<Referral> items,
                             String note,
                             ReferralResultCallback callback)
    {
        super();

        this.flags = flags;
        this.items = items;
        this.note = note;

        cloudDevice = (CloudDevice)DeviceManager.
            getInstance().getDeviceById("RPCLOUD");

        facebookDevice = (FacebookDevice)DeviceManager.
            getInstance().getDeviceById("FacebookDevice");

        twitterDevice = (TwitterDevice)DeviceManager.
            getInstance().getDeviceById("TwitterDevice");

        succeeded = new ArrayList<Referral>();
        failed = new ArrayList<Referral>();
        errors = new ArrayList<Exception>();

        this.callback = callback;
    }

    public void send()
    {
        List<Referral> referrals = collectReferrals();
        cloudDevice.shareWithRecipients(referrals, new ReferralsCallback(this));
    }

    /**
     * Returns list of all referrals: the Facebook and Twitter ones when enabled, followed by
     * the given items. This is the list that will be uploaded to Cloud.
     */
    final List<Referral> collectReferrals()
    {
        // Social referrals come before the caller's items; countExpected counts one extra result
        // for each enabled service to match.
        List<Referral> referrals = new ArrayList<Referral>();

        if (isFacebookEnabled()) {
            // first, get the Facebook user
            AccountInfo me = facebookDevice.getManager();
            Referral fbItem = new Referral(
                "facebook", me.getFacebookId(),
                me.getGivenName(), me.getFamilyName());

            referrals.add(fbItem);
        }

        if (isTwitterEnabled()) {
            AccountInfo twitterAccInfo = twitterDevice.getManager();
            Referral twItem = new Referral(
                "twitter", twitterAccInfo.getUserId(),
                twitterAccInfo.getGivenName(), twitterAccInfo.getFamilyName());

            referrals.add(twItem);
        }

        referrals.addAll(items);

        return referrals;
    }

    // returns the referral with type set to Facebook or null
    final ContactReferral findFacebookReferral(List<ContactReferral> list) {
        for (ContactReferral r : list) {
            if (r.getType().equals("facebook")) return r;
        }
        return null;
    }

    final ContactReferral findTwitterReferral(List<ContactReferral> list) {
        for (ContactReferral r : list) {
            if (r.getType().equals("twitter")) return r;
        }
        return null;
    }


    // returns only the referrals of type email
    List<ContactReferral> filterEmailReferrals(List<ContactReferral> list) {
        // Only email referrals are counted as succeeded straight after the cloud share; the social
        // types wait for their own send callbacks.
        List<ContactReferral> filtered = new ArrayList<ContactReferral>();
        for (ContactReferral r : list) {
            if (r.getType().equals("email")) filtered.add(r);
        }
        return filtered;
    }

    void sendToFacebook(ContactReferral referral) {
        // Passes the referral URL and the note to the Facebook device; the result arrives in
        // FacebookSendCallback.
        facebookDevice.fetchFriendMedia(
            referral.getReferralUrl(), note,
            new FacebookSendCallback(this, referral));
    }

    final void sendToTwitter(ContactReferral referral) {
        // Looks the Twitter device up again instead of using the field, passes the note through
        // and leaves the third argument null.
        TwitterDevice twitterDevice = (TwitterDevice)DeviceManager.
            getInstance().getDeviceById("TwitterDevice");

        twitterDevice.share(referral.getReferralUrl(), note, null,
                            new TwitterSendCallback(this, referral));
    }

    /**
     * Called after results are recorded. E.g. with two items and both services enabled, the
     * callback fires once succeeded plus failed reaches 4.
     */
    final void checkCompletion() {
        int expected = countExpected();
        int actual = succeeded.size() + failed.size();
        if (expected == actual) {
            callback.onReferralsFinished(succeeded, failed, errors);
        }
    }

    private int countExpected() {
        int count = items.size();
        if (isFacebookEnabled()) count++;
        if (isTwitterEnabled()) count++;
        return count;
    }

    final boolean isFacebookEnabled() { return (flags & 2) != 0; }
    final boolean isTwitterEnabled() { return (flags & 4) != 0; }
}
