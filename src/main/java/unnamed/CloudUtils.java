package unnamed;

import com.altarel.IMP.device.cloud.CloudSignature;

import java.util.Date;

/**
 * The platform name the cloud requests carry and the HTTP date format they use.
 */
public final class CloudUtils {

    private CloudUtils() {
    }

    public static String getPlatformName() {
        return "android";
    }

    public static String formatHttpDate(Date date) {
        return CloudSignature.formatDate(date);
    }
}
