package unnamed;

import java.util.HashMap;

/**
 * Told when a device finished an upload or share request, with what it yielded or the error.
 */
public interface ChildrenCallback extends CloudResponseCallback {
    void onChildren(MediaDevice device, HashMap<String, Object> items, Exception error);
}
