package unnamed;

import com.altarel.IMP.ui.application.App;

/**
 * When the player may start an upload without asking: not on the mobile network.
 */
final class NetworkPolicy {

    private NetworkPolicy() {
    }

    static boolean canUploadWithoutPrompt() {
        return !NetworkUtils.isMobileConnected(App.getInstance());
    }
}
