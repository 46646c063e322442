package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import android.content.Context;
import android.content.SharedPreferences;

import com.altarel.IMP.ui.application.App;

import java.util.Date;

/**
 * Signs the cloud device's account in and keeps it: sign-up, sign-in, token renewal, pending-account
 * provisioning and sign-out, all through the device's CloudDevice2 session. The signed-in account's
 * login name and token are kept in the app's preferences so a restart reconnects without asking.
 */
public class CloudUserManager {

    private static final String PREFS = "cloud.user";
    private static final String KEY_HANDLE = "handle";
    private static final String KEY_TOKEN = "token";

    private CloudUser currentUser;
    private boolean newUser;

    /** Registers a new account (sign-up) and signs it in; returns the HTTP status. */
    public int signInWithKey(CloudDevice2 session, AccountInfo user, String deviceId) {
        newUser = false;
        if (session == null || user == null) {
            return -1;
        }
        session.performRequest(entry(HttpClientBase.RequestType.CREATE_USER, user, deviceId));
        int status = finish(session);
        newUser = (status == 200 || status == 202);
        return status;
    }

    /**
     * Signs an existing account in: with a password, or through Facebook when the account carries
     * the Facebook id. Without an account it resumes the stored session.
     */
    public int signInWithUser(CloudDevice2 session, AccountInfo user, String deviceId) {
        newUser = false;
        if (session == null) {
            return -1;
        }
        if (user == null) {
            return validateSession(session);
        }
        HttpClientBase.RequestType command = (user.getFacebookId() != null && !user.getFacebookId().isEmpty())
                ? HttpClientBase.RequestType.LOGIN_USER_FACEBOOK : HttpClientBase.RequestType.LOGIN_USER;
        session.performRequest(entry(command, user, deviceId));
        return finish(session);
    }

    private static CloudDeviceEntry entry(HttpClientBase.RequestType command, AccountInfo user, String deviceId) {
        String id = deviceId != null ? deviceId : DeviceInfo.getDeviceId();
        CloudDeviceEntry.Session session = new CloudDeviceEntry.Session(id,
                System.getProperty("http.agent", "Android"), DeviceInfo.getDeviceModelName());
        return new CloudDeviceEntry(command, user, session);
    }

    private int finish(CloudDevice2 session) {
        int status = session.getStatusCode2();
        AccountInfo signedIn = CloudDevice2.getCurrentUser();
        if ((status == 200 || status == 202) && signedIn != null) {
            currentUser = new CloudUser(signedIn);
            save(currentUser);
        } else {
            currentUser = null;
        }
        return status;
    }

    /**
     * Checks the current session with the server, resuming the stored one if none is active.
     * Returns the HTTP status (200 when the account is signed in).
     */
    public int validateSession(CloudDevice2 session) {
        if (CloudDevice2.getCurrentUser() == null) {
            SharedPreferences prefs = prefs();
            String token = prefs != null ? prefs.getString(KEY_TOKEN, null) : null;
            if (token == null) {
                session.setStatusCode(401);
                return 401;
            }
            AccountInfo stored = new AccountInfo();
            stored.setHandle(prefs.getString(KEY_HANDLE, null));
            stored.setFallbackName(prefs.getString(KEY_HANDLE, null));
            stored.setUserToken(token);
            CloudDevice2.setCurrentUser(stored);
        }
        int status = session.checkPendingAccountStatus();
        AccountInfo user = CloudDevice2.getCurrentUser();
        if (status == 200 && user != null) {
            CloudDevice2.setCurrentUser(user);
            CloudDevice2.setCurrentUserId(user.getCloudUserId());
            currentUser = new CloudUser(user);
            save(currentUser);
        } else if (status != 202) {
            currentUser = null;
        }
        return status;
    }

    /** Asks the server to finish a pending account; returns the HTTP status. */
    public int refreshSessionStatus(CloudDevice2 session) {
        int status = session.provisionPendingAccount();
        AccountInfo user = CloudDevice2.getCurrentUser();
        if ((status == 200 || status == 201) && user != null) {
            currentUser = new CloudUser(user);
            save(currentUser);
        }
        return status;
    }

    /** Renews the user's token on the users server. */
    public ResultCode refreshUserToken(CloudUser user, CloudDevice2 session, String server, String path) {
        if (session == null || user == null) {
            return ResultCode.SERVER_RETURNED_ERROR;
        }
        ResultCode result = session.renewToken(user, server, path);
        AccountInfo renewed = CloudDevice2.getCurrentUser();
        if (result == ResultCode.SUCCESS && renewed != null) {
            currentUser = new CloudUser(renewed);
            save(currentUser);
        }
        return result;
    }

    /** A token is stale once more than half of its lifetime has passed. */
    public boolean isTokenStale(CloudUser user) {
        Date issued = user.getTokenIssuedDate();
        Date expires = user.getTokenExpiryDate();
        if (issued == null || expires == null) {
            return false;
        }
        long half = (expires.getTime() - issued.getTime()) / 2;
        return CloudDeviceClient.currentServerTimeMillis() > issued.getTime() + half;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public CloudUser getCurrentUser() {
        return currentUser;
    }

    /** Forgets the signed-in account here and in the stored preferences. */
    public void clearSession(Context context) {
        currentUser = null;
        newUser = false;
        CloudDevice2.setCurrentUser(null);
        CloudDevice2.setCurrentUserId(null);
        clearUserData(context);
    }

    /** Forgets the stored account (sign-out without a session at hand). */
    public static void clearUserData(Context context) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().clear().apply();
            AppUtils.removePreference("email");
            AppUtils.removePreference("uid");
            AppUtils.removePreference("cloud.session.token");
            AppUtils.setBooleanPreference("bSignedIn", false);
        }
    }

    /** Whether an account's session is stored. */
    public static boolean isLoggedIn(Context context) {
        SharedPreferences prefs = prefs();
        return prefs != null && prefs.getString(KEY_TOKEN, null) != null;
    }

    private static void save(AccountInfo user) {
        SharedPreferences prefs = prefs();
        if (prefs != null && user.getUserToken() != null) {
            prefs.edit().putString(KEY_HANDLE, user.getFallbackName())
                    .putString(KEY_TOKEN, user.getUserToken()).apply();
            // the account as the first run (FirstRunController.checkSignedIn) reads it
            AppUtils.setStringPreference("email", user.getFallbackName());
            AppUtils.setStringPreference("uid", user.getCloudUserId());
            AppUtils.setBooleanPreference("bSignedIn", true);
            // the same stored sign-in the named cloud device resumes from (TokenManager.hasLoginDetails/login)
            AppUtils.setStringPreference("cloud.session.token", user.getUserToken());
        }
    }

    private static SharedPreferences prefs() {
        Context context = App.getInstance();
        return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }
}
