package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.cloud.CloudDevice.RenewTokenResponse;
import android.content.Context;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.User;

import java.util.Date;

/**
 * Holds the cloud account's credentials between runs and drives sign-in, sign-up, token renewal
 * and provisioning through the session client. The signed-in user's id and token are stored in the
 * app settings, so the next start signs in without asking.
 */
public class TokenManager implements IdentityProvider {

    private static final String KEY_USER_ID = "cloud.session.user_id";
    private static final String KEY_TOKEN = "cloud.session.token";
    private static final String KEY_LOGIN = "cloud.session.login";
    private static final String KEY_DEVICE = "cloud.session.device.";
    private static final String KEY_VERIFIED = "cloud.session.verified.";

    private User user;
    private boolean ready;
    private ExternalLinkRequest lastClient;

    /**
     * Signs in. Without a user the stored session is resumed: its token is checked by reading the
     * account. Returns the HTTP status (200 signed in, 202 pending, else refused).
     */
    public int login(ExternalLinkRequest client, User user, String deviceId) {
        lastClient = client;
        int status;
        User signingIn = user;
        if (signingIn == null) {
            String token = AppSettings.getString(KEY_TOKEN, null);
            if (token == null) {
                ready = false;
                return 401;
            }
            signingIn = new User();
            signingIn.setUserId(AppSettings.getString(KEY_USER_ID, null));
            signingIn.setTokens(token, null);
            client.applyUser(signingIn, CloudEnvironment.getInstance().getApiHost(), "/v1");
            HttpClientBase.setRpcToken(token);
            client.refreshUser("/v1");
            status = client.getLastStatusCode();
        } else {
            status = client.login(signingIn, deviceId);
        }
        return finish(signingIn, status);
    }

    /** Creates the account and signs it in. */
    public int register(ExternalLinkRequest client, User user, String deviceId) {
        lastClient = client;
        return finish(user, client.register(user, deviceId));
    }

    private int finish(User signedIn, int status) {
        ready = status == 200 || status == 201;
        if (status == 200 || status == 201 || status == 202) {
            user = signedIn;
            if (ready) {
                save(signedIn);
            }
        } else {
            user = null;
        }
        return status;
    }

    private static void save(User user) {
        if (user.getAccessToken() != null) {
            AppSettings.putString(KEY_TOKEN, user.getAccessToken());
        }
        if (user.getUserId() != null) {
            AppSettings.putString(KEY_USER_ID, user.getUserId());
        }
        if (user.getCloudId() != null) {
            AppSettings.putString(KEY_LOGIN, user.getCloudId());
        }
        AppSettings.putBoolean("bSignedIn", true);
    }

    public boolean isReady() {
        return ready;
    }

    public User getUser() {
        return user;
    }

    @Override
    public User getCurrentUser() {
        return user;
    }

    /** Reads the account's plan again. */
    public void refreshPlan() {
        if (lastClient != null) {
            lastClient.refreshPlans("/v1");
        }
    }

    /** Finishes a pending account; returns the HTTP status. */
    public int provision(ExternalLinkRequest client) {
        lastClient = client;
        int status = client.provision();
        if (status == 200 || status == 201) {
            ready = true;
            if (user != null) {
                save(user);
            }
        }
        return status;
    }

    /** Renews the token on the given host; the new token is stored. */
    public RenewTokenResponse renewToken(User user, ExternalLinkRequest client, String host, String path) {
        if (client == null || user == null) {
            return RenewTokenResponse.TOKEN_NOT_FOUND;
        }
        client.applyUser(user, host, path);
        RenewTokenResponse result = client.renewToken();
        if (result == RenewTokenResponse.SUCCESS) {
            save(user);
        }
        return result;
    }

    /** Forgets the stored credentials and the session. */
    public static void clearTokens() {
        AppSettings.remove(KEY_TOKEN);
        AppSettings.remove(KEY_USER_ID);
        AppSettings.putBoolean("bSignedIn", false);
        ExternalLinkRequest.clearSession();
    }

    public static boolean hasLoginDetails(Context context) {
        return AppSettings.getString(KEY_TOKEN, null) != null;
    }

    /** Records when the account's link to an external service was last confirmed. */
    public static void saveVerification(User user, User.ExternaIdentityType type, Date date) {
        AppSettings.putLong(KEY_VERIFIED + type.getShortCode(), date != null ? date.getTime() : 0L);
    }

    public void clearCredentials(Context context) {
        user = null;
        ready = false;
        AppSettings.remove(KEY_LOGIN);
        clearTokens();
    }

    /** Forgets what was stored for a device of the account. */
    public void clearDevice(String deviceId) {
        AppSettings.remove(KEY_DEVICE + deviceId);
    }
}
