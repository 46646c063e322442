package com.altarel.IMP.ui.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.CloudSignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cloudstandin.CloudStandIn;

/** The app going to the background (no activity of it started) suspends the cloud device; coming back resumes it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void tearDown() {
        CloudSignIn.signOut();
        CloudStandIn.stop();
    }

    @Test
    public void backgroundSuspendsTheCloudDeviceAndForegroundResumesIt() throws Exception {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        // Marking the first run done makes Home open on its pages instead of the first-run steps.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects null from connect for a valid login.
        assertNull(CloudSignIn.connect("dev.co.login", "ann@example.com", "secret"));
        // The cast fails the test if device 8 is not a CloudDevice after sign-in.
        CloudDevice cloud = (CloudDevice) DeviceManager.getInstance().getDevice(8);

        // Home stopping behind another screen of the app is no trip to the background.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        // The other activity is still started here, so Home stopping by itself must leave the
        // connection up.
        home.pause().stop();
        assertTrue(cloud.isConnected());

        // Now no activity of the app is started, so the app counts as in the background and the
        // device disconnects.
        other.pause().stop();
        assertFalse(cloud.isConnected());

        // restart followed by resume puts Home back into the started state, which reconnects the
        // device.
        home.restart().resume();
        assertTrue(cloud.isConnected());
        home.pause().stop().destroy();
        other.destroy();
    }
}
