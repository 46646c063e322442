/*
 * Signs in against the CloudStandIn server and deletes the account through
 * DeleteAccountAsyncTask's server call. It then checks that the account is gone and that a new
 * sign-in with the same credentials fails. setUp starts the server with one account and tearDown
 * stops it.
 */
package com.altarel.IMP.ui.viewcontroller.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.ExternalLinkRequest;
import com.altarel.IMP.device.cloud.HttpClientBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudStandIn;

/** Job 8: a deleted account can no longer sign in. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountAsyncTaskTest {

    @Before
    public void setUp() {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
    }

    @After
    public void tearDown() {
        CloudStandIn.stop();
    }

    private static int signIn() {
        // The client is built from the API host, a path prefix and 8; login returns the HTTP
        // status code.
        ExternalLinkRequest client = new ExternalLinkRequest(CloudEnvironment.getInstance().getApiHost(), "/v1", 8);
        // login name first, password second, as the sign-in screen builds the user
        return client.login(new User("ann@example.com", "secret", "", "", "ann@example.com", true), null);
    }

    @Test
    public void deletedAccountCannotSignIn() {
        assertEquals(200, signIn());
        // After sign-in the stored token carries the 9-character "RPCToken " prefix; cutting that
        // length leaves only the bare token for the delete call.
        String token = HttpClientBase.getRpcToken().substring("RPCToken ".length());

        // No polling follows, so the test relies on deleteUserFromServer returning only after the
        // server has handled the request.
        new DeleteAccountAsyncTask(null).deleteUserFromServer(CloudEnvironment.getInstance().getServerUrl() + "/v1", token);

        assertNull(CloudStandIn.account("ann@example.com"));
        // Status 200 before and 401 after show that the same credentials are now refused.
        assertEquals(401, signIn());
    }
}
