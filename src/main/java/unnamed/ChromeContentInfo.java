/*
 * Describes one item being cast as a device-type bit mask, a source device id, a content id, a
 * rotation and a stream format, and converts it to and from a JSON object keyed
 * "source_device_type", "source_device_id", "content_id", "orientation" and "format". of builds an
 * instance from a MediaItem, and fromJson rebuilds one by mapping type names back to mask bits.
 * resolveItem turns an instance back into a MediaItem by querying the library or the local finder,
 * and caches the first hit. Equality and hashing use only the content id, the mask and the source
 * device id, so orientation and format never affect them.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChromeContentInfo {
    private VideoRotation orientation;
    private StreamFormat format;
    private String sourceDeviceId;
    private String contentId;
    private int deviceTypeMask;
    /**
     * Set by the first resolveItem call that finds something and never cleared, so later calls
     * return the same item without querying again.
     */
    private MediaItem cachedItem;

    /**
     * The constructor is private, so every instance comes from of or fromJson.
     */
    private ChromeContentInfo(final int deviceTypeMask, final String s, final String contentId, final VideoRotation orientation, final StreamFormat format) {
        this.cachedItem = null;
        this.deviceTypeMask = deviceTypeMask;
        this.sourceDeviceId = s;
        this.contentId = contentId;
        this.orientation = orientation;
        this.format = format;
    }

    /**
     * formatCode is a StreamFormat code.
     */
    public static ChromeContentInfo of(final MediaItem mediaItem, final int formatCode) {
        // The mask is taken straight from getDeviceKind, and both ids go through the same helpers
        // that matchesItem uses, so an instance built here matches its own item.
        final VideoRotation orientation = mediaItem.getOrientation();
        return new ChromeContentInfo(mediaItem.getDeviceKind(), getSourceDeviceId(mediaItem), getSourceContentId(mediaItem), orientation, StreamFormat.fromCode(formatCode));
    }

    public static ChromeContentInfo fromJson(final JSONObject jsonObject) throws JSONException {
        // Always null; it only serves as the fallback result for a null object or a failed parse.
        final ChromeContentInfo empty = null;
        ChromeContentInfo result = null;
        try {
            result = empty;
            if (jsonObject != null) {
                // getString throws when a key is absent, and the catch below turns that into a
                // null result, so all three of these keys are required.
                final String deviceType = jsonObject.getString("source_device_type");
                int mask = 0;
                String deviceId = jsonObject.getString("source_device_id");
                final String contentId = jsonObject.getString("content_id");
                // Each mask set in this chain is a bit that toJson tests: cloud 8, pc 4, realweb
                // 1024 (0x400), facebook 512 (0x200), nimbus 32 (0x20). An unknown type leaves the
                // mask at 0, and cloud also replaces whatever device id the JSON carried.
                if ("cloud".equals(deviceType)) {
                    mask = 8;
                    deviceId = "RPCLOUD";
                }
                else if ("mobile".equals(deviceType)) {
                    // A mobile source that is this device gets the local bits 3; any other mobile
                    // gets 16. toJson writes "mobile" for both.
                    if (deviceId != null && deviceId.equals(DeviceInfo.getDeviceId())) {
                        mask = 3;
                    }
                    else {
                        mask = 16;
                    }
                }
                else if ("pc".equals(deviceType)) {
                    mask = 4;
                }
                else if ("realweb".equals(deviceType)) {
                    mask = 1024;
                }
                else if ("facebook".equals(deviceType)) {
                    mask = 512;
                }
                else if ("nimbus".equals(deviceType)) {
                    mask = 32;
                }
                VideoRotation orientation;
                // A missing, non-integer or unrecognized orientation falls back to UNDEFINED
                // rather than failing the whole parse.
                try {
                    orientation = VideoRotation.UNDEFINED;
                    if (jsonObject.has("orientation")) {
                        orientation = VideoRotation.fromCode(jsonObject.getInt("orientation"));
                    }
                }
                catch (Exception ex) {
                    orientation = VideoRotation.UNDEFINED;
                }
                // A missing "format" key leaves the format UNKNOWN; a present one is looked up by
                // name.
                StreamFormat streamFormat = StreamFormat.UNKNOWN;
                if (jsonObject.has("format")) {
                    streamFormat = StreamFormat.fromName(jsonObject.getString("format"));
                }
                result = new ChromeContentInfo(mask, deviceId, contentId, orientation, streamFormat);
            }
        }
        catch (Exception ex) {
            AppLog.error("RP-ChromeCast", ex.getMessage());
            result = empty;
        }
        return result;
    }

    private static String getSourceContentId(final MediaItem mediaItem) {
        // Items carrying the 0x200 or 0x400 bits are identified by their external content id; all
        // others use their own content id.
        if ((mediaItem.getDeviceKind() & 0x200) != 0x0 || (mediaItem.getDeviceKind() & 0x400) != 0x0) {
            return mediaItem.getExternalContentId();
        }
        return mediaItem.getContentId();
    }

    private static String getSourceDeviceId(final MediaItem mediaItem) {
        // Local items (bits 0x3) record this device's id rather than the id stored on the item.
        if ((mediaItem.getDeviceKind() & 0x3) != 0x0) {
            return DeviceInfo.getDeviceId();
        }
        return mediaItem.getDeviceId();
    }

    public JSONObject toJson() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("source_device_id", this.sourceDeviceId);
            jsonObject.put("content_id", this.contentId);
            // The first bit that matches wins, so mobile bits outrank the rest. A mask of 0 writes
            // no "source_device_type", and fromJson would then fail on that missing key and return
            // null.
            if ((this.deviceTypeMask & 0x3) != 0x0 || (this.deviceTypeMask & 0x10) != 0x0) {
                jsonObject.put("source_device_type", "mobile");
            }
            else if ((this.deviceTypeMask & 0x8) != 0x0) {
                jsonObject.put("source_device_type", "cloud");
            }
            else if ((this.deviceTypeMask & 0x4) != 0x0) {
                jsonObject.put("source_device_type", "pc");
            }
            else if ((this.deviceTypeMask & 0x400) != 0x0) {
                jsonObject.put("source_device_type", "realweb");
            }
            else if ((this.deviceTypeMask & 0x200) != 0x0) {
                jsonObject.put("source_device_type", "facebook");
            }
            else if ((this.deviceTypeMask & 0x20) != 0x0) {
                jsonObject.put("source_device_type", "nimbus");
            }
            // Written as the integer code, which fromJson reads back with getInt.
            jsonObject.put("orientation", this.orientation.getCode());
            jsonObject.put("format", this.format);
            return jsonObject;
        }
        catch (Exception ex) {
            // Callers receive null rather than an exception when serialization fails.
            AppLog.warning("RP-ChromeCast", "Error serializing ChromeContentInfo to json", ex);
            return null;
        }
    }

    public boolean matchesItem(final MediaItem mediaItem) {
        // Uses the same external-or-regular id choice as of. A null content id or a null item
        // never matches.
        return this.contentId != null && mediaItem != null && this.contentId.equals(getSourceContentId(mediaItem));
    }

    /**
     * Chooses the lookup by source: 0x200/0x400 sources by name, items from this device through
     * the local finder, and everything else by the content-id and device-id pair. Only the first
     * result is kept.
     */
    public MediaItem resolveItem() {
        MediaItem cachedItem;
        if (this.cachedItem != null) {
            cachedItem = this.cachedItem;
        }
        else {
            List<MediaItem> mediaItems;
            if ((this.deviceTypeMask & 0x200) != 0x0 || (this.deviceTypeMask & 0x400) != 0x0) {
                mediaItems = MediaLibrary.getInstance().queryEntities(LibraryQuery.forName(this.contentId));
            }
            else if (this.sourceDeviceId != null && this.sourceDeviceId.equals(DeviceInfo.getDeviceId())) {
                mediaItems = new ArrayList<MediaItem>();
                // The finder's result is added even if it is null. In that case the cached item
                // stays null and the next call looks it up again.
                mediaItems.add(MediaItemFinder.getInstance().findMediaItem(this.contentId));
            }
            else {
                mediaItems = MediaLibrary.getInstance().queryEntities(LibraryQuery.forPair(this.contentId, this.sourceDeviceId));
            }
            if (mediaItems != null && !mediaItems.isEmpty()) {
                this.cachedItem = mediaItems.get(0);
                cachedItem = this.cachedItem;
            }
            else {
                cachedItem = null;
            }
        }
        return cachedItem;
    }

    @Override
    public boolean equals(final Object o) {
        // The content id is compared first and returns early; the mask and the source device id
        // decide the rest.
        boolean equals = true;
        if (this == o) {
            equals = true;
        }
        else if (o == null) {
            equals = false;
        }
        else if (this.getClass() != o.getClass()) {
            equals = false;
        }
        else {
            final ChromeContentInfo chromeContentInfo = (ChromeContentInfo)o;
            if (this.contentId == null) {
                if (chromeContentInfo.contentId != null) {
                    return false;
                }
            }
            else if (!this.contentId.equals(chromeContentInfo.contentId)) {
                return false;
            }
            if (this.deviceTypeMask != chromeContentInfo.deviceTypeMask) {
                equals = false;
            }
            else if (this.sourceDeviceId == null) {
                if (chromeContentInfo.sourceDeviceId != null) {
                    equals = false;
                }
            }
            else if (!this.sourceDeviceId.equals(chromeContentInfo.sourceDeviceId)) {
                equals = false;
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Computes ((hash(contentId) + 31) * 31 + mask) * 31 + hash(sourceDeviceId) over the same
        // fields equals uses. For example, a null content id, mask 4 and a null device id give
        // (961 + 4) * 31 = 29915.
        int hashCode = 0;
        if (this.contentId != null) {
            hashCode = this.contentId.hashCode();
        }
        hashCode += 31;
        return (hashCode * 31 + this.deviceTypeMask) * 31 + (this.sourceDeviceId != null ? this.sourceDeviceId.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Leaves out the format and the cached item.
        return "ChromeContentInfo [deviceTypeMask=" + this.deviceTypeMask + ", sourceDeviceId=" + this.sourceDeviceId + ", contentId=" + this.contentId + ", orientation=" + this.orientation.name() + "]";
    }
}
