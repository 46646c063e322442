package unnamed;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.cloud.CloudEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The older layer's build and environment switches, on top of the app's settings store: debug and
 * demo modes, the web video API environments, the cloud environments the debug settings offer, the
 * Chromecast receivers and the analytics accounts. Every environment and host is this machine's
 * cloud server (CloudEnvironment), so that a setting points each of them there.
 */
public final class AppConfig extends AppSettings {

    public static boolean debugMode = false;
    public static boolean debugModeDev = false;
    public static boolean demoMode = false;
    public static boolean preReleaseBuild = false;
    public static boolean isPreReleaseBuild = preReleaseBuild;
    public static boolean chromecastMode = true;
    public static boolean verboseLogging = false;
    public static boolean notAmazonDevice = true;

    /** Names of the web video API environments, parallel to videoApiUrls. */
    public static String[] videoEnvNames = { "Local" };
    /** Base URLs of the web video API: the web-video endpoint of the cloud server. */
    public static String[] videoApiUrls = { webVideoBaseUrl() };

    /**
     * Cloud environments offered by the debug settings, and their labels. An environment is a name
     * that, with "cloud." before it, names the cloud host: here "localhost" and the port of this
     * machine's cloud server (its setting), a *.localhost name being this machine's loopback.
     */
    public static String[] cloudUrlSetting = { "localhost" + CloudEnvironment.getInstance().getHost().substring(CloudEnvironment.getInstance().getHost().lastIndexOf(':')) };
    public static String[] environmentSetting = { "Local" };

    /** Analytics accounts and their tokens (no tokens are configured here). */
    public static String[] mixpanelAccount = { "default" };
    public static String[] mixpanelAccountAlt = { "debug" };
    public static String[] mixpanelToken = { "" };
    public static String[] mixpanelTokenAlt = { "" };

    private static final String WEB_VIDEO_KEY = "web_video_environment";
    private static final String RECEIVER_KEY = "receiver";
    private static final String GUID_ALIASING_KEY = "guid_aliasing_done";
    private static final String KDDI_GUID_KEY = "kddi_guid";
    private static final String EXTERNAL_GUIDS_KEY = "external_guids";
    private static final String DEFAULT_MDN_KEY = "default_mdn";

    private static final String[] RECEIVER_IDS = { "CC1AD845" };
    private static final String[] RECEIVER_NAMES = { "Default Media Receiver" };

    private AppConfig() {
    }

    private static String webVideoBaseUrl() {
        return CloudEnvironment.getInstance().getServerUrl() + "/webvideo/";
    }

    // Web video

    /**
     * The web video API base URL in use: the stored choice, else the first environment.
     */
    public static String getWebVideoEnvironment() {
        return AppUtils.getStringPreference(WEB_VIDEO_KEY, videoApiUrls[0]);
    }

    public static String getWebVideoEnvironmentName() {
        String url = getWebVideoEnvironment();
        for (int i = 0; i < videoApiUrls.length; i++) {
            if (videoApiUrls[i].equals(url)) {
                return videoEnvNames[i];
            }
        }
        return url;
    }

    public static void setWebVideoUrl(String url) {
        AppUtils.setStringPreference(WEB_VIDEO_KEY, url);
    }

    // Chromecast receivers

    public static String[] getReceiverIds() {
        return RECEIVER_IDS;
    }

    public static String[] getReceiverNames() {
        return RECEIVER_NAMES;
    }

    public static String getReceiver() {
        return AppUtils.getStringPreference(RECEIVER_KEY, RECEIVER_IDS[0]);
    }

    public static String getReceiverName() {
        String id = getReceiver();
        for (int i = 0; i < RECEIVER_IDS.length; i++) {
            if (RECEIVER_IDS[i].equals(id)) {
                return RECEIVER_NAMES[i];
            }
        }
        return id;
    }

    /**
     * 1 in Chromecast compatibility mode (the older cast SDK), 0 when Google Play services cast;
     * the settings page's compatibility switch stores the choice.
     */
    public static long getPlayServicesMode() {
        return AppUtils.getBooleanPreference("chromecast_compatibility", false) ? 1 : 0;
    }

    public static boolean isChromecastCompatible() {
        return chromecastMode && getPlayServicesMode() == 1;
    }

    public static boolean isNonAmazonStandard() {
        return notAmazonDevice;
    }

    // Carrier and account state

    public static boolean isVerizonCloud() {
        return false;
    }

    /**
     * Whether the location permission flow applies to a push notification type.
     */
    public static boolean locations(int type) {
        return getBoolean("notification.locations." + type, false);
    }

    /**
     * Records that the options of a push notification type were shown.
     */
    public static void options(int type) {
        putBoolean("notification.locations." + type, true);
    }

    /**
     * Re-reads the switches kept in the settings.
     */
    public static void reload() {
        verboseLogging = getBoolean("verbose_logging", verboseLogging);
        debugModeDev = getBoolean("debug_mode_dev", debugModeDev);
    }

    public static boolean isGuidAliasingDone() {
        return getBoolean(GUID_ALIASING_KEY, false);
    }

    public static void setGuidAliasingDone() {
        putBoolean(GUID_ALIASING_KEY, true);
    }

    public static String getKddiGuid() {
        return getString(KDDI_GUID_KEY, null);
    }

    public static List<String> getExternalGuids() {
        List<String> guids = getStringList(EXTERNAL_GUIDS_KEY);
        return guids != null ? guids : new ArrayList<String>();
    }

    public static String getDefaultMdn() {
        return getString(DEFAULT_MDN_KEY, null);
    }
}
