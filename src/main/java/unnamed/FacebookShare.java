/*
 * Posts links to shared media through the Facebook device. With cloud sign-in, the item is looked
 * up in the library and shared through the type-8 device, and the resulting link is resolved and
 * posted. Without sign-in, the Facebook device fetches the item itself. The upload and from-file
 * routes get a link from the web video or Facebook device, shorten it through the web video device
 * and post it. Every posting path ends in sendPost, whose outcome reaches the caller through
 * FacebookShareListener.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FacebookShare extends ShareBase {
    public FacebookShare(Set<MediaItem> items, String email, String message, int quality, OperationListener listener) {
        // Only the quality-based default recipients are used, and no participants are added.
        super(items, ShareRecipients.create(quality), email, message, "Facebook", listener);
    }

    final void sendPost(URL url, HashMap<String, Object> params, DeviceCallback callback, String message) {
        // Device type 512 is cast to the Facebook device, and the post carries the link and
        // message along with the share parameters.
        final FacebookDevice fd = (FacebookDevice) DeviceManager.getInstance().getDeviceByType(512);
        fd.fetchFriendMediaWithOptions(url, message, params, new FacebookShareListener(this, callback));
    }

    public static List<AccountIdentity> collectFacebookRecipients() {
        final FacebookDevice fd = (FacebookDevice) DeviceManager.getInstance().getDeviceByType(512);
        // The account's fallback name fills both values of the single type-4 identity, and
        // Arrays.asList gives a fixed-size list.
        String info = fd.getManager().getFallbackName();
        return Arrays.asList(new AccountIdentity(info, 4, info));
    }

    private void authenticateAndShare(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        FacebookDevice facebook = (FacebookDevice) DeviceManager.getInstance().getDeviceByType(512);
        facebook.fetchMediaItem(item, params, new FacebookAuthListener(this, callback));
    }

    private void lookupAndShare(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        // Looks the item up by its global persistent id and keeps only distinct results.
        LibraryQuery query = LibraryQuery.forName(item.getGlobalPersistentId());
        query.setDistinct(true);
        MediaLibrary.getInstance().queryCallbackAsync(query, new FacebookLookupListener(this, callback, item, params));
    }

    @Override
    public String getServiceName() {
        return "Facebook";
    }

    @Override
    protected void shareItem(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        // A signed-out user still shares, through authenticateAndShare, instead of failing.
        if (LibraryUtils.isCloudSignedIn()) {
            lookupAndShare(item, params, callback);
        } else {
            authenticateAndShare(item, params, callback);
        }
    }

    @Override
    protected void uploadShare(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        WebVideoDevice wd = (WebVideoDevice) DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE);
        wd.fetchFile(item, null, null, new FacebookUploadListener(this, callback, wd, params));
    }

    @Override
    protected void shareFromFile(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        FacebookDevice fd = (FacebookDevice) DeviceManager.getInstance().getDeviceByType(512);
        fd.fetchFile(item, null, null, new FacebookPostListener(this, callback, fd, params));
    }

    @Override
    protected void shareWithCloud(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        MediaDevice d = DeviceManager.getInstance().getDeviceByType(8);
        FacebookDevice fd = (FacebookDevice) DeviceManager.getInstance().getDeviceByType(512);
        AccountInfo account = fd.getManager();
        ArrayList identities = new ArrayList();
        identities.add(account.getFallbackName());
        ArrayList types = new ArrayList();
        types.add(Integer.valueOf(4));

        // The type-8 device shares with the inherited recipients, message and subject, and
        // FacebookResolveListener turns its reply into a link and posts it.
        d.fetchChildren(item, recipients, message, subject, params, 8,
                new FacebookResolveListener(this, callback, item, account, d, params));
    }

    @Override
    protected void shareLink(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        // Link sharing only hands the item to processItem; the callback is not used.
        processItem(item);
    }

    @Override
    protected void shareLinkCopy(MediaItem item, HashMap<String, Object> params, DeviceCallback callback) {
        processItem(item);
    }
}
