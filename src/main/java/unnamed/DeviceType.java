package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * The trailing comma after CLOUD is legal and adds no constant.
 * DEVICE is this phone, the one getInstance returns; its form factor (TV, tablet or phone) is read
 * from the system configuration.
 */
public enum DeviceType {
    DEVICE,
    CLOUD,
    ;

    public static DeviceType getInstance() {
        return DEVICE;
    }

    public boolean isTv() {
        Configuration config = Resources.getSystem().getConfiguration();
        return (config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public boolean isTablet() {
        return !isTv() && Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isPhone() {
        return !isTv() && !isTablet();
    }
}
