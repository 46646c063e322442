package com.altarel.IMP.device.cloud.externalstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.ExternalLinkRequest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudStandIn;

/** Job 4: linking and unlinking Dropbox changes the account's external storage. */
@RunWith(RobolectricTestRunner.class)
public class ExternalManagerTest {

    /**
     * The error the last callback reported, null on success; written on the callback's thread and
     * read after the latch.
     */
    private Exception result;

    @Before
    public void setUp() {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        ExternalLinkRequest session = new ExternalLinkRequest(CloudEnvironment.getInstance().getApiHost(), "/v1", 8);
        // Status 200 means the session's token is in place for the manager's and the storage
        // request's calls.
        assertEquals(200, session.login(new User("ann@example.com", "secret", "", "", "ann@example.com", true), null));
    }

    @After
    public void tearDown() {
        CloudStandIn.stop();
    }

    private void run(boolean link, ExternalManager manager, User.ExternalIdentity identity) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        ExternalManager.ActionCallback callback = new ExternalManager.ActionCallback() {
            @Override
            public void onResult(ExternalManager.ExternalAction action, Exception e) {
                result = e;
                done.countDown();
            }
        };
        if (link) {
            manager.link(identity, callback);
        } else {
            manager.unlink(identity, callback);
        }
        // Waits at most ten seconds for the callback before the caller reads result.
        done.await(10, TimeUnit.SECONDS);
    }

    private int storages() throws Exception {
        ExternalStorageFlagRequest request = new ExternalStorageFlagRequest(CloudEnvironment.getInstance().getAccountHost(), "/v1", 8);
        // The whole response body is read as a string and parsed as JSON.
        String json = EntityUtils.toString(request.fetchStorages("US").getEntity());
        return new JSONObject(json).getJSONArray("external_storage").length();
    }

    @Test
    public void linkAndUnlinkChangeTheStorage() throws Exception {
        ExternalManager manager = new ExternalManager();
        User.ExternalIdentity dropbox = new User.ExternalIdentity(User.ExternaIdentityType.Dropbox, "Ann");
        // The id and handle are set before the link call; unlink is given the same object.
        dropbox.setIdentityId("dbx:ann");
        dropbox.setExternalHandle("dropbox-token");
        // A newly created account starts with no external storage.
        assertEquals(0, storages());

        run(true, manager, dropbox);
        assertNull(result);
        assertEquals(1, storages());

        run(false, manager, dropbox);
        assertNull(result);
        assertEquals(0, storages());
    }
}
