/*
 * Forwards the type-8 device's share outcome from shareRecipients to the link-mailing wrapper.
 * Success reports the device that answered, failure reports the stored device, and nothing happens
 * when there is no callback.
 */
package unnamed;

import java.util.HashMap;

class ContactsSendListener implements ChildrenCallback {
    final ContactsShare owner;

    final DeviceCallback listener;

    final MediaDevice session;

    ContactsSendListener(ContactsShare owner, DeviceCallback listener, MediaDevice session) {
        this.owner = owner;
        this.listener = listener;
        this.session = session;
    }

    @Override
    public void onChildren(MediaDevice device, HashMap<String, Object> yieldedItems, Exception detail) {
        if (detail == null) {
            if (listener != null) {
                listener.onComplete(device, null);
            }
        } else {
            if (listener != null) {
                owner.notifyFailure(session, detail, listener);
            }
        }
    }
}
