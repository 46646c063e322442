package com.altarel.IMP.device.cloud;

import com.altarel.util.URL;

import java.util.List;

/**
 * Builds the artwork (thumbnail) URL of a cloud media record from what the listing gives:
 * image_base_path with one of image_files, or image_url.
 */
public final class MediaUrlBuilder {

    private MediaUrlBuilder() {
    }

    private static String join(String base, String path) {
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return base + "/" + path;
    }

    /**
     * The last (largest) image file under the base path, else the image URL under it; the owner's
     * id is added for items stored under another account. Null when the record has no image.
     */
    public static URL buildArtworkUrl(String imageBasePath, List<String> imageFiles, String imageUrl, String mediaType,
            String deviceId, String ownerId) {
        String file = (imageFiles != null && !imageFiles.isEmpty()) ? imageFiles.get(imageFiles.size() - 1) : imageUrl;
        if (file == null) {
            return null;
        }
        String url = (imageBasePath != null && !file.contains("://")) ? join(imageBasePath, file) : file;
        if (ownerId != null && !ownerId.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + "owner_id=" + ownerId;
        }
        return new URL(url);
    }

    /**
     * A PC hub's image URL is a path on the hub: it becomes pchub://deviceId/path.
     */
    public static URL buildArtworkUrlFromImageUrl(String imageUrl, String mediaType, String deviceId) {
        if (imageUrl == null) {
            return null;
        }
        if (imageUrl.contains("://")) {
            return new URL(imageUrl);
        }
        return new URL("pchub", deviceId, -1, imageUrl.startsWith("/") ? imageUrl : "/" + imageUrl);
    }
}
