package unnamed;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.altarel.IMP.ui.application.App;

/**
 * The kind of device the app runs on, from the UI mode and the smallest screen width: a TV, a
 * tablet (600 dp and up) or a phone.
 */
public final class DeviceType {
    private static DeviceType instance;

    private final boolean tv;
    private final boolean tablet;

    private DeviceType(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        tv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        tablet = !tv && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static synchronized DeviceType getInstance() {
        if (instance == null) {
            instance = new DeviceType(App.getInstance());
        }
        return instance;
    }

    public boolean isTv() {
        return tv;
    }

    public boolean isTablet() {
        return tablet;
    }

    public boolean isPhone() {
        return !tv && !tablet;
    }
}
