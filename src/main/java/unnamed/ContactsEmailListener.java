/*
 * Turns the per-recipient outcome of a batch e-mail send into one completion or failure report for
 * the share caller.
 */
package unnamed;

import java.util.List;

class ContactsEmailListener implements EmailBatchListener {
    final ContactsShare owner;

    final DeviceCallback listener;

    final MediaDevice session;

    ContactsEmailListener(ContactsShare owner, DeviceCallback listener, MediaDevice session) {
        this.owner = owner;
        this.listener = listener;
        this.session = session;
    }

    @Override
    public void onSendFinished(List<String> successful, List<Exception> failed) {
        // Any failed address fails the whole share with one summary error. For example, two
        // failures give the text "Sending emails failed for 2 emails". A null failure list counts
        // as success.
        if ((failed != null) && (failed.size() > 0)) {
            Exception detail = new Exception("Sending emails failed for " + failed.size() + " emails");
            AppLog.error("RP-Share", detail.getMessage());
            if (listener != null) {
                owner.notifyFailure(session, detail, listener);
            }
        } else if (listener != null) {
            listener.onComplete(session, null);
        }
    }
}
