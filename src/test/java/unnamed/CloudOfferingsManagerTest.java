/*
 * Checks that signing in on the older CloudDevice loads the cloud's offerings: the referral
 * storage award becomes the cache size, and the plans on offer make the cache valid. The observer
 * counts down a latch when a cloud.offerings.changed notification comes from this test's device,
 * so the test waits for that load before reading the values. setUp starts the cloud server,
 * creates a free account and registers the observer before the device is built; tearDown removes
 * the observer before stopping the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

/** Job 5 on the older cloud device: signing in loads the cloud's offerings, the referral award and the plans on offer. */
@RunWith(RobolectricTestRunner.class)
public class CloudOfferingsManagerTest {

    private CloudDevice cloud;
    private final CountDownLatch offeringsChanged = new CountDownLatch(1);
    private final NotificationObserver observer = new NotificationObserver() {
        @Override
        public void handleNotification(String name, Object data, Object sender) {
            // Compares by identity, so the same notification sent by any other object leaves the
            // latch closed.
            if (sender == cloud) {
                offeringsChanged.countDown();
            }
        }
    };

    @Before
    public void setUp() {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        NotificationCenter.getInstance().addObserver(observer, "cloud.offerings.changed");
        cloud = new CloudDevice(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        NotificationCenter.getInstance().removeObserver(observer, "cloud.offerings.changed");
        cloud.onStart(); // signs out
        CloudStandIn.stop();
    }

    @Test
    public void signInLoadsTheReferralAwardAndThePlansOnOffer() throws Exception {
        // The test expects signInOlder to return null when the sign-in succeeds.
        assertNull(CloudSignIn.signInOlder(cloud, "ann@example.com", "secret"));

        // await returns false after 10 seconds without the notification, failing the test.
        assertTrue(offeringsChanged.await(10, TimeUnit.SECONDS));
        assertEquals(CloudStandIn.REFERRAL_STORAGE, cloud.getCacheSize());
        // the plans on offer go beyond a free account's storage
        assertTrue(cloud.isCacheValid());
    }
}
