package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import android.content.ContentValues;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

/**
 * The inputs of one RequestDispatcher request: the item it is about, the values to send, the kind
 * of URL wanted (action), a mode code and the callback that receives the result.
 */
public class TaskParams {
    public HttpClientBase.RequestType action;
    public int code;
    public Object callback;
    public MediaItem mediaItem;
    public MediaLibraryItem libraryItem;
    public ContentValues values;
    public String cloudId;
    public String deviceId;
    public HashMap<String, Object> params = new HashMap<String, Object>();
    public HashMap<String, Object> extras = new HashMap<String, Object>();
}
