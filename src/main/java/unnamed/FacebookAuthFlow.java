package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.view.View;

import java.util.HashMap;

/**
 * The Facebook sign-in a share or invite dialog asks for when its Facebook toggle is turned on:
 * the Facebook device connects at the asked permission level (1 unless setAuthMode says
 * otherwise), then the callback hears whether it ended connected.
 */
class FacebookAuthFlow {
    private final AuthCallback callback;
    private int authMode = 1;

    /** The toggle is the control that asked; the device's own login screen is shown. */
    FacebookAuthFlow(View toggle, AuthCallback callback) {
        this.callback = callback;
    }

    void setAuthMode(int authMode) {
        this.authMode = authMode;
    }

    void start() {
        FacebookDevice device = (FacebookDevice) DeviceManager.getInstance().getDeviceByType(512);
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("connection_level", Integer.valueOf(authMode));
        device.fetchDetails(parameters, new DeviceErrorCallback() {
            @Override
            public void onError(MediaDevice device, Exception error) {
                if (callback != null) {
                    callback.onResult(error == null);
                }
            }
        });
    }
}
