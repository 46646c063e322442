package unnamed;

import java.util.List;

/**
 * Callback for the result of sending referrals to a list of recipients.
 */

public interface RecipientsCallback {
    /**
     * @param results
     *            the contact referrals, NULL if the request failed.
     * @param error
     *            Reason operation failed. Will be NULL on success.
     */
    public void onResult( List<ContactReferral> results, Exception error );
}
