/*
 * Checks the cloud account device against the cloud service CloudStandIn runs. setUp starts the
 * service with one account, initialises event tracking and the device manager, starts the manager,
 * and takes the device it returns for 8 as a CloudDevice. tearDown signs out and then stops the
 * service. The tests sign in through CloudSignIn.connect and await album creation and the storage
 * flag update on latches. A last test gets a partner token from the service's authorize and token
 * endpoints and logs in with ExternalLinkRequest.
 */
package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.ui.viewcontroller.UIUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

/** Job 1 through the account device the sign-in screen uses: refused and accepted sign-in, the account id and quota. */
@RunWith(RobolectricTestRunner.class)
public class CloudDeviceTest {

    /**
     * The device the sign-in writes into. The cast in setUp throws if the manager returns another
     * type for 8.
     */
    private CloudDevice device;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        EventTracker.initialize(app);
        DeviceManager.initialize(app);
        // The manager is started before getDevice so that its device list is filled.
        DeviceManager.getInstance().start();
        device = (CloudDevice) DeviceManager.getInstance().getDevice(8);
    }

    @After
    public void tearDown() {
        // Signs out while the service is still running, then stops it.
        CloudSignIn.signOut();
        CloudStandIn.stop();
    }

    /** Runs connect with the action and returns the error its callback hears (null on success). */
    private Exception connect(String action, String password) throws InterruptedException {
        // Only the action and the password vary; every call uses the one account created in setUp.
        return CloudSignIn.connect(action, "ann@example.com", password);
    }

    @Test
    public void wrongPasswordIsRefusedAndRightOneSignsIn() throws Exception {
        // A wrong password makes the callback report an error and leaves no user signed in.
        assertNotNull(connect("dev.co.login", "wrong"));
        assertFalse(UIUtils.isUserSignedIn());

        assertNull(connect("dev.co.login", "secret"));
        assertTrue(UIUtils.isUserSignedIn());
        // After sign-in, the user id and storage limit must equal the id and allocated_storage
        // fields of the account record.
        assertEquals(CloudStandIn.account("ann@example.com").optString("id"), UIUtils.getUserId());
        assertEquals(CloudStandIn.account("ann@example.com").optLong("allocated_storage"), device.getStorageLimit());
    }

    @Test
    public void creatingAnAlbumWithNoItemsAnswersTheCaller() throws Exception {
        com.altarel.IMP.medialibrary.MediaLibrary.initialize(RuntimeEnvironment.getApplication()); // Home opens the library at start
        assertNull(connect("dev.co.login", "secret"));
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // It starts as a sentinel exception, so if no callback arrives, assertNull fails.
        final Exception[] result = { new Exception("no answer") };
        device.createAlbum("Trip", null, new java.util.ArrayList<com.altarel.IMP.medialibrary.MediaEntity>(), null, null, false,
                (d, e) -> { result[0] = e; done.countDown(); });
        // The latch waits up to 10 s; the assertion fails if no answer comes in that time.
        assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        assertNull(result[0]);
    }

    @Test
    public void theStorageFlagGoesToThePhoneTheSignInRegistered() throws Exception {
        assertNull(connect("dev.co.login", "secret"));
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final Exception[] result = { new Exception("no answer") };
        device.updateStorageFlag(true, new com.altarel.IMP.device.cloud.externalstorage.ExternalManager.ActionCallback() {
            @Override
            public void onResult(com.altarel.IMP.device.cloud.externalstorage.ExternalManager.ExternalAction action, Exception e) {
                result[0] = e;
                done.countDown();
            }
        });
        // If the callback never arrives, the sentinel remains and the assertNull below fails.
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(result[0]);
    }

    /** Signs in on the cloud with a partner (Verizon) token; returns the HTTP status. */
    private static int partnerSignIn(String token) {
        // The user carries only an access token (the second token is null) and the partner user
        // device.
        com.altarel.IMP.device.User user = new com.altarel.IMP.device.User();
        user.setTokens(token, null);
        user.setUserDevice(com.altarel.IMP.device.User.UserDevice.Verizon);
        // Logs in on the API host under "/v1" and returns the HTTP status code from login.
        return new ExternalLinkRequest(CloudEnvironment.getInstance().getApiHost(), "/v1", 8).login(user, "phone");
    }

    @Test
    public void onlyATokenThePartnerSignInHandedOutSignsIn() throws Exception {
        // the partner's sign-in page approves and hands a code to the app, which trades it for a token
        java.net.HttpURLConnection allow = (java.net.HttpURLConnection) new java.net.URL(CloudStandIn.getBaseUrl()
                + "/verizon/cloud/1/oauth2/authorize?redirect_uri=http://127.0.0.1/linked&approve=1").openConnection();
        // Redirects are not followed, so the Location header can be read and the code taken from
        // everything after "code=".
        allow.setInstanceFollowRedirects(false);
        String code = allow.getHeaderField("Location").replaceAll(".*code=", "");
        java.net.HttpURLConnection trade = (java.net.HttpURLConnection) new java.net.URL(CloudStandIn.getBaseUrl()
                + "/verizon/cloud/1/oauth2/token?code=" + code).openConnection();
        // The code is exchanged by POST. Scanner with the \A delimiter reads the whole response
        // body as one token for JSON parsing.
        trade.setRequestMethod("POST");
        String token = new org.json.JSONObject(new java.util.Scanner(trade.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                .getString("access_token");

        // An invented token must be rejected with 401, and the token the service issued must
        // succeed with 200.
        assertEquals(401, partnerSignIn("made-up-token"));
        assertEquals(200, partnerSignIn(token));
    }
}
