package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.URL;

import org.json.JSONException;

/**
 * Opens a share link: asks the cloud for the item behind it, signing with the link's key
 * ("Share <key>").
 */
public class ShareRequest extends ExternalLinkRequest {

    /** Receives the item (or album) a share opens. */
    public interface ResolveCallback {
        void onResolved(MediaEntity entity, Exception error);
    }

    /** Receives the media id a share link opens. */
    public interface UrlCallback {
        void onUrlResolved(String url, Exception error);
    }

    public ShareRequest(String host, String path, int type) {
        super(host, path, type);
    }

    /**
     * The item (asItem) or its id behind a share link, or null when the link opens nothing.
     */
    public Object resolve(URL shareUrl, CloudDevice device, boolean asItem) {
        String key = shareUrl.getLastPathComponent();
        String answer = send("GET", "/media_info/share/auth", null, null, "Share " + key);
        if (answer == null || getLastStatusCode() != 200) {
            if (getLastError() == null) {
                setLastError(CloudErrorFactory.create(1, getLastStatusCode(), answer));
            }
            return null;
        }
        try {
            if (!asItem) {
                return new org.json.JSONObject(answer).optString("id", null);
            }
            String listing = "{\"total\":1,\"start\":0,\"count\":1,\"results\":[" + answer + "]}";
            ParseResult result = new JSONtoValuesStream(device, null, 1, 1)
                    .parseEntity(new org.apache.http.entity.StringEntity(listing, "UTF-8"));
            return result.items.isEmpty() ? null : result.items.get(0);
        } catch (JSONException e) {
            setLastError(e);
            return null;
        }
    }
}
