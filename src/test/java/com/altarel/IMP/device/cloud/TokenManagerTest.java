package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.TestApp;
import com.altarel.IMP.ui.viewcontroller.UIUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cloudstandin.CloudStandIn;
import unnamed.MediaDevice;

/** Jobs 1 (cloud) and 5 (start): a stored sign-in resumes at the next start, a sign-out stays out. */
@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {

    /**
     * The Home controller now open; restart and tearDown destroy whichever one this holds.
     */
    private ActivityController<Home> home;

    @Before
    public void setUp() {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        // Written with commit, not apply, so the value is stored before any Home is opened.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
    }

    @After
    public void tearDown() {
        CloudSignIn.signOutOlder();
        CloudSignIn.signOut();
        home.pause().stop().destroy();
        CloudStandIn.stop();
    }

    /** Opens Home as the launcher does and returns the account device it started. */
    private CloudDevice start() {
        home = Robolectric.buildActivity(Home.class, new Intent()).setup();
        // Idling the main looper runs work that setup posted to the main thread before the device
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (CloudDevice) DeviceManager.getInstance().getDevice(8);
    }

    /** Sends the app to the background and ends it as a killed process does (its singletons go), then opens it again. */
    private CloudDevice restart() {
        home.pause().stop().destroy();
        ((TestApp) RuntimeEnvironment.getApplication()).afterTest(null);
        return start();
    }

    private static boolean signedIn(CloudDevice cloud, int tries) throws InterruptedException {
        // Polls up to tries times at 50 ms until the state is 3; with tries 1 there is one wait
        // and one check. True only when the device is in state 3 and UIUtils also reports a
        // signed-in user.
        for (int i = 0; i < tries && cloud.getState() != 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return cloud.getState() == 3 && UIUtils.isUserSignedIn();
    }

    @Test
    public void storedSignInResumesAtTheNextStart() throws Exception {
        CloudDevice first = start();
        assertNull(CloudSignIn.connect("dev.co.login", "ann@example.com", "secret"));
        // The connect callback has already reported success, so one try is enough.
        assertTrue(signedIn(first, 1));
        assertNull(CloudSignIn.signInOlder(DeviceManager.getInstance().getDeviceByType(8), "ann@example.com", "secret"));

        CloudDevice second = restart();
        // The restart must yield a new device object, so the resumed sign-in comes from what was
        // stored, not from the old instance.
        assertNotSame(first, second);
        assertTrue(signedIn(second, 100));
        MediaDevice older = DeviceManager.getInstance().getDeviceByType(8);
        // The older device's state2 is polled up to 100 times at 50 ms, without idling the looper.
        for (int i = 0; i < 100 && older.getState2() != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, older.getState2());
    }

    @Test
    public void signOutStaysSignedOutAfterRestart() throws Exception {
        CloudDevice first = start();
        assertNull(CloudSignIn.connect("dev.co.login", "ann@example.com", "secret"));
        // reset is the call CloudSignIn.signOut also uses for the app's sign-out.
        first.reset();

        // Twenty tries, about one second, give a resumed sign-in time to show before the check.
        assertFalse(signedIn(restart(), 20));
    }
}
