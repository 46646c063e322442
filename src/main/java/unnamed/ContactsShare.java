/*
 * Shares media items with e-mail contacts. When the user is signed in to the cloud, a copy of the
 * item is looked up, the type-8 device shares it with the recipients, its share link is fetched,
 * and the link is mailed to the e-mail recipients. The upload and from-file routes instead take a
 * link from the web video or Facebook device, shorten it where needed and mail it. The listener
 * classes beside this one carry each asynchronous step and call back into uploadItem, sendShare,
 * shareRecipients and shareWithCloud. Each route ends by reporting to the DeviceCallback, either
 * directly or through notifyFailure.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ContactsShare extends ShareBase {
    /**
     * Recipients are the quality-based defaults followed by one identity per participant, as built
     * by collectRecipients.
     */
    public ContactsShare(Set<MediaItem> items, List<MediaShareParticipant> participants, String email, String message, int quality, OperationListener listener) {
        super(items, collectRecipients(participants, quality), email, message, "Contacts", listener);
    }

    public static List<AccountIdentity> collectParticipants(List<MediaShareParticipant> recipients) {
        List<AccountIdentity> out = new ArrayList<AccountIdentity>();

        // A null list yields an empty result rather than an error.
        if (recipients != null) {
            for (MediaShareParticipant p : recipients) {
                String email = p.getEmail();
                // The e-mail is used as both the identity's first and last value, with the
                // participant's share id type in between.
                out.add(new AccountIdentity(email, p.getShareIdType(), email));
                // As a side effect, this makes sure a participant record exists for this address
                // with the given names; the returned record is not used.
                ParticipantUtils.getOrCreateParticipant(email, p.getFirstName(), p.getLastName());
            }
        }
        return out;
    }

    public static List<AccountIdentity> collectRecipients(List<MediaShareParticipant> participants, int quality) {
        // The list from ShareRecipients.create must be modifiable, since the participants are
        // appended to it after the quality defaults.
        List<AccountIdentity> out = ShareRecipients.create(quality);
        out.addAll(collectParticipants(participants));
        return out;
    }

    void uploadItem(MediaItem item, HashMap<String, Object> params, DeviceCallback callback, MediaDevice device, URL url) {
        // Shortening goes through the web video device, and the given device is passed on so that
        // a later e-mail failure is reported against it.
        final WebVideoDevice wd = (WebVideoDevice) DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE);
        wd.shortenUrl(url, new ContactsCloudListener(this, callback, wd, device, item, params));
    }

    void sendShare(MediaDevice device, URL url, MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        // Without cloud sign-in nothing is mailed, and the callback gets a failure against the
        // given device.
        if (!LibraryUtils.isCloudSignedIn()) {
            String detail = "User not signed-in to cloud!";
            if (callback != null) {
                notifyFailure(device, new Exception(detail), callback);
            }
            return;
        }
        List<String> recipientEmails = new ArrayList<String>();
        if (recipients != null) {
            for (AccountIdentity i : recipients) {
                // Only type-2 identities are mailed. For recipients of types 2, 4 and 2, two
                // addresses are sent.
                if (i.getType() == 2) {
                    recipientEmails.add(i.getEmail());
                }
            }
        }
        // The link is sent as it is, with needShortUrl false, so no further shortening happens.
        // sendToSelf is also false, and the outcome comes back through ContactsEmailListener.
        ShareEmailSender.getInstance().sendShare(
                item.getTitle(),
                url,
                item.getArtworkUrl(),
                recipientEmails,
                LibraryUtils.getCurrentUserDisplayName(),
                LibraryUtils.getCurrentUserName(),
                message,
                false,
                AppUtils.getLocaleTag(),
                false,
                params,
                new ContactsEmailListener(this, callback, device));
    }

    boolean isCloudUrl(URL url) {
        // A null URL never matches, and otherwise only the start of the spec is compared with the
        // fixed prefix.
        return (url != null) && url.getSpec().startsWith("http://videos.int.example");
    }

    private void lookupItem(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        MediaDevice cloud = DeviceManager.getInstance().getDeviceByType(8);
        // The query looks for the item paired with this item's global id on the type-8 device, and
        // ContactsLookupListener picks the next step from the result.
        LibraryQuery q = LibraryQuery.forPairItem(item.getGlobalPersistentId(), cloud.getId());
        MediaLibrary.getInstance().queryCallbackAsync(q, new ContactsLookupListener(this, callback, item, params));
    }

    final void shareRecipients(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        MediaDevice d = DeviceManager.getInstance().getDeviceByType(8);
        // Shares the original item through the type-8 device with the recipients, message and
        // subject held by the base class, then mails the share link once that succeeds.
        d.fetchChildren(item, recipients, message, subject, params, 8, new ContactsSendListener(this, mailLinkAfterShare(d, item, params, callback), d));
    }

    /**
     * Once the cloud has shared the item, its share link is mailed to the type-2 recipients
     * (sendShare); a failed share goes to the callback as it is.
     */
    private DeviceCallback mailLinkAfterShare(final MediaDevice cloud, final MediaItem item, final HashMap<String, Object> params,
            final DeviceCallback callback) {
        return new DeviceCallback() {
            @Override
            public void onComplete(MediaDevice device, Exception exception) {
                if (exception != null) {
                    callback.onComplete(device, exception);
                    return;
                }
                cloud.fetchFile(item, null, null, new FileCallback() {
                    @Override
                    public void onFile(URL url, Exception detail) {
                        // A missing link fails the share even without an exception, using a
                        // generic error.
                        if (url == null) {
                            notifyFailure(cloud, detail != null ? detail : new Exception("No share link"), callback);
                        } else {
                            sendShare(cloud, url, item, params, callback);
                        }
                    }
                });
            }
        };
    }

    @Override
    public String getServiceName() {
        return "Contacts";
    }

    @Override
    protected void shareItem(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        // This device is fetched only so that a sign-in failure can be reported against it.
        MediaDevice me = DeviceManager.getInstance().getDeviceByType(8);
        if (LibraryUtils.isCloudSignedIn()) {
            lookupItem(item, params, callback);
        } else {
            String detail = "User not signed in to cloud";
            if (callback != null) {
                notifyFailure(me, new Exception(detail), callback);
            }
        }
    }

    @Override
    protected void uploadShare(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        final WebVideoDevice wd = (WebVideoDevice) DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE);
        // Fetches the item's link from the web video device, and ContactsUploadListener then
        // shortens and mails it.
        wd.fetchFile(item, null, null, new ContactsUploadListener(this, callback, wd, item, params));
    }

    @Override
    protected void shareFromFile(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        final FacebookDevice fd = (FacebookDevice) DeviceManager.getInstance().getDeviceByType(512);
        // Device type 512 is cast to the Facebook device, and ContactsRetryListener decides
        // whether its link needs shortening before it is mailed.
        fd.fetchFile(item, null, null, new ContactsRetryListener(this, callback, fd, item, params));
    }

    @Override
    protected void shareWithCloud(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        MediaDevice d = DeviceManager.getInstance().getDeviceByType(8);
        // Works the same way as shareRecipients, but is used when the library search found a
        // paired copy of the item.
        d.fetchChildren(item, recipients, message, subject, params, 8, new ContactsResultListener(this, mailLinkAfterShare(d, item, params, callback), d));
    }

    @Override
    protected void shareLink(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        // Link sharing only hands the item to processItem; the callback is not used here.
        processItem(item);
    }

    @Override
    protected void shareLinkCopy(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        processItem(item);
    }
}
