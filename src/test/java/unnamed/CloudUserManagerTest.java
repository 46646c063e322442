/*
 * Exercises CloudUserManager with a CloudDevice2 session against the cloud server that
 * CloudStandIn starts: a wrong then right password, token renewal, session validation, sign-out
 * and clearing stored login details. Each test begins with a fresh server holding one free
 * account. tearDown clears the session in the application context before stopping the server, so
 * no token or user carries over to the next test. Results are checked as HTTP status codes from
 * the manager and session, plus the RPC token that CloudDeviceClient holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.device.cloud.CloudEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudStandIn;

/** Job 1: sign in, renew the token, the storage figures, sign out, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudUserManagerTest {

    private CloudDevice2 session;
    private CloudUserManager users;

    @Before
    public void setUp() {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        // Points the session at the environment's server URL with the /v1 prefix, the same pair
        // later passed to refreshUserToken.
        session = new CloudDevice2(CloudEnvironment.getInstance().getServerUrl(), "/v1", 8);
        users = new CloudUserManager();
    }

    @After
    public void tearDown() {
        users.clearSession(org.robolectric.RuntimeEnvironment.getApplication());
        CloudStandIn.stop();
    }

    private static CloudUser credentials(String password) {
        // Credentials for the single account created in setUp; only the password varies between
        // calls.
        return new CloudUser("ann@example.com", password, "", "", "ann@example.com", true);
    }

    @Test
    public void wrongPasswordIsRefusedAndRightOneSignsIn() {
        // A 401 must leave no current user and record an error on the session.
        assertEquals(401, users.signInWithUser(session, credentials("wrong"), null));
        assertNull(users.getCurrentUser());
        assertNotNull(session.getLastError());

        assertEquals(200, users.signInWithUser(session, credentials("secret"), null));
        CloudUser user = users.getCurrentUser();
        assertNotNull(user);
        assertTrue(CloudDeviceClient.getRpcToken().startsWith("RPCToken "));
        // The storage figures are the server's for this account's plan.
        assertEquals(CloudStandIn.account("ann@example.com").optLong("allocated_storage"), CloudDevice2.getAllocatedStorage());
    }

    @Test
    public void tokenIsRenewedAndSignOutEndsTheSession() {
        assertEquals(200, users.signInWithUser(session, credentials("secret"), null));
        // Kept so the renewal can be shown to replace it with a different token.
        String token = CloudDeviceClient.getRpcToken();

        assertEquals(ResultCode.SUCCESS, users.refreshUserToken(users.getCurrentUser(), session,
                CloudEnvironment.getInstance().getServerUrl(), "/v1"));
        assertNotEquals(token, CloudDeviceClient.getRpcToken());
        assertEquals(200, users.validateSession(session));

        // Logs out on the server through the session itself rather than through the manager.
        assertEquals(200, session.sendLogOutRequest());
        // the server refuses the ended token; the session reports an error and holds no user
        assertNotEquals(200, users.validateSession(session));
        assertNull(users.getCurrentUser());
    }

    @Test
    public void signOutLeavesNoStoredSessionToResume() {
        assertEquals(200, users.signInWithUser(session, credentials("secret"), null));
        // Both checks pass null, so the only step between them that can change the answer is
        // clearSession.
        assertTrue(com.altarel.IMP.device.cloud.TokenManager.hasLoginDetails(null));

        users.clearSession(org.robolectric.RuntimeEnvironment.getApplication());
        assertFalse(com.altarel.IMP.device.cloud.TokenManager.hasLoginDetails(null));
    }
}
