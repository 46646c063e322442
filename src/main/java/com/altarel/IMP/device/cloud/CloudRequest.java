package com.altarel.IMP.device.cloud;

import android.content.ContentValues;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;
import java.util.Map;

/**
 * One request for the RequestQueue: what it is about (item or entity), its values and parameters,
 * extra headers, the kind of URL wanted (requestType), a mode (option) and the callback that hears
 * the outcome.
 */
public class CloudRequest {
    public Object callback;
    public MediaItem item;
    public MediaEntity entity;
    public int option;
    public ContentValues values;
    public Map<String, Object> params = new HashMap<String, Object>();
    public Map<String, String> headers = new HashMap<String, String>();
    public HttpClientBase.RequestType requestType;

    /** The id of what the request is about: the item, else the entity, else params "id". */
    String targetId() {
        if (item != null) {
            return item.getPersistentId();
        }
        if (entity != null) {
            return entity.getPersistentId();
        }
        Object id = params.get("id");
        if (id == null) {
            id = params.get("media_id");
        }
        return id != null ? String.valueOf(id) : null;
    }
}
