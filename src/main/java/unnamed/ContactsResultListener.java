/*
 * Forwards the type-8 device's share outcome from shareWithCloud to the link-mailing wrapper.
 * Success reports the device that answered, and failure reports the device stored here.
 */
package unnamed;

import java.util.HashMap;

class ContactsResultListener implements ChildrenCallback {
    final ContactsShare owner;

    final DeviceCallback listener;

    final MediaDevice session;

    ContactsResultListener(ContactsShare owner, DeviceCallback listener, MediaDevice session) {
        this.owner = owner;
        this.listener = listener;
        this.session = session;
    }

    @Override
    public void onChildren(MediaDevice device, HashMap<String, Object> children, Exception detail) {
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
