package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.Notification;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

/** Job 2: once signed in, the notification thread pulls the account's notifications into the library, and a later one with its next pass. */
@RunWith(RobolectricTestRunner.class)
public class RefreshNotificationsThreadTest {

    private static void notify(String message) throws Exception {
        // Adds a "comment" notification for ann; its message is what the library later gives as
        // the notification's title.
        CloudStandIn.addNotification("ann@example.com", new JSONObject().put("type", "comment").put("message", message));
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        notify("Bob liked Beach");
        // Releasing first means initialize builds a library for this test's application.
        MediaLibrary.releaseInstance(); // a library another test left open
        MediaLibrary.initialize(app);
        // The first notification is added before sign-in, so the first pass can already see it.
        CloudSignIn.signIn("ann@example.com", "secret");
    }

    @After
    public void tearDown() {
        CloudSignIn.signOut();
        CloudStandIn.stop();
    }

    /** The titles of the library's notifications, once it holds expected of them. */
    private static Set<String> libraryNotifications(int expected) throws InterruptedException {
        Set<String> titles = new TreeSet<String>();
        // Up to 300 polls at 50 ms, about 15 seconds; the set is rebuilt each pass, so it shows
        // only the latest query, and the loop stops as soon as it holds expected titles.
        for (int i = 0; i < 300 && titles.size() < expected; i++) {
            Thread.sleep(50);
            titles.clear();
            MediaQueryResult<Notification> all = MediaLibrary.getInstance().queryAll(new MediaQuery(3));
            for (int k = 0; k < all.size(); k++) {
                titles.add(all.get(k).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void signInPullsTheNotificationsAndTheNextPassANewOne() throws Exception {
        assertEquals(new TreeSet<String>(java.util.Arrays.asList("Bob liked Beach")), libraryNotifications(1));

        // Added after the first pass has been seen, so only a later pass can bring it in.
        notify("Cy shared Dog");
        assertEquals(new TreeSet<String>(java.util.Arrays.asList("Bob liked Beach", "Cy shared Dog")), libraryNotifications(2));
    }
}
