package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.view.View;

import com.altarel.IMP.device.twitter.TwitterClient;
import com.altarel.IMP.device.twitter.TwitterDevice;

/**
 * The Twitter sign-in a share or invite dialog asks for when its Twitter toggle is turned on: the
 * Twitter device counts as signed in while the Twitter client holds the sign-in's access
 * credentials, and the callback hears whether it ended connected.
 */
class TwitterAuthFlow {
    private final AuthCallback callback;

    /** The toggle is the control that asked. */
    TwitterAuthFlow(View toggle, AuthCallback callback) {
        this.callback = callback;
    }

    void start() {
        TwitterDevice device = (TwitterDevice) DeviceManager.getInstance().getDeviceByType(4096);
        boolean connected = device != null && TwitterClient.getInstance().hasAccessToken();
        if (connected && !device.isConnected()) {
            device.setConnected(true);
        }
        if (callback != null) {
            callback.onResult(connected);
        }
    }
}
