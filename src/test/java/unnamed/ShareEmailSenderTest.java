package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altarel.util.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cloudstandin.CloudStandIn;
import cloudstandin.SocialStandIn;

/** Job 2: a share link is mailed through the relay, one mail per address; a blank address fails alone. */
@RunWith(RobolectricTestRunner.class)
public class ShareEmailSenderTest {

    @Before
    public void setUp() {
        CloudStandIn.start();
    }

    @After
    public void tearDown() {
        CloudStandIn.stop();
    }

    @Test
    public void linkIsMailedToEachAddressAndABlankOneFails() throws Exception {
        // Slot 0 takes the delivered addresses and slot 1 the failures; the array is also the lock
        // both threads synchronize on.
        final List<?>[] outcome = new List<?>[2];
        ShareEmailSender.getInstance().sendShare("Beach", new URL("http://127.0.0.1/share/abc"),
                new URL("http://127.0.0.1/thumb.jpg"), Arrays.asList("bob@example.com", ""), "ann@example.com", "Ann",
                "Look", false, "en", false, null, new EmailBatchListener() {
                    @Override
                    public void onSendFinished(List<String> succ, List<Exception> failed) {
                        synchronized (outcome) {
                            outcome[0] = succ;
                            outcome[1] = failed;
                            outcome.notifyAll();
                        }
                    }
                });
        synchronized (outcome) {
            // The check comes before the wait because the callback may already have fired before
            // this thread took the lock. After a five-second timeout, slot 0 stays null and the
            // assertion below fails.
            if (outcome[0] == null) {
                outcome.wait(5000);
            }
        }
        assertEquals(Arrays.asList("bob@example.com"), outcome[0]);
        // Only the blank address fails, so exactly one exception is expected.
        assertEquals(1, outcome[1].size());
        List<Map<String, String>> mails = SocialStandIn.mails();
        // Exactly one mail is recorded, because the blank address produced none.
        assertEquals(1, mails.size());
        assertEquals("bob@example.com", mails.get(0).get("emailTo"));
        assertEquals("http://127.0.0.1/share/abc", mails.get(0).get("clipUrl"));
        assertTrue(mails.get(0).get("message").contains("Look"));
    }
}
