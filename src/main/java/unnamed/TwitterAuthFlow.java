package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.os.Handler;
import android.os.Looper;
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
        final TwitterDevice device = (TwitterDevice) DeviceManager.getInstance().getDeviceByType(4096);
        boolean connected = device != null && TwitterClient.getInstance().hasAccessToken();
        if (connected && !device.isConnected()) {
            device.setConnected(true);
        }
        if (!connected || device.getManager() != null) {
            report(connected);
            return;
        }
        // the device's account (an invitation names it) is the one the credentials sign in
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean result = device.fetchAccount();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        report(result);
                    }
                });
            }
        }).start();
    }

    private void report(boolean connected) {
        if (callback != null) {
            callback.onResult(connected);
        }
    }
}
