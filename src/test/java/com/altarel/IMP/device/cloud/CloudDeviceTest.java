package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.ui.viewcontroller.UIUtils;

import java.util.HashMap;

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

    private CloudDevice device;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        EventTracker.initialize(app);
        DeviceManager.initialize(app);
        DeviceManager.getInstance().start();
        device = (CloudDevice) DeviceManager.getInstance().getDevice(8);
    }

    @After
    public void tearDown() {
        // signs out as the app does, which ends the refresh threads
        ((CloudDevice) DeviceManager.getInstance().getDevice(8)).reset();
        DeviceManager.release();
        ExternalLinkRequest.clearSession();
        CloudStandIn.stop();
    }

    /** Runs connect with the action and returns the error its callback hears (null on success). */
    private Exception connect(String action, String password) throws InterruptedException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("dev.co.action", action);
        params.put("dev.co.username", "ann@example.com");
        params.put("dev.co.password", password);
        final Exception[] error = { null };
        final boolean[] done = { false };
        device.connect(params, new Device.SaveCallback() {
            @Override
            public void onSaved(Device target, Exception e) {
                error[0] = e;
                done[0] = true;
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        return error[0];
    }

    @Test
    public void wrongPasswordIsRefusedAndRightOneSignsIn() throws Exception {
        assertNotNull(connect("dev.co.login", "wrong"));
        assertFalse(UIUtils.isUserSignedIn());

        assertNull(connect("dev.co.login", "secret"));
        assertTrue(UIUtils.isUserSignedIn());
        assertEquals(CloudStandIn.account("ann@example.com").optString("id"), UIUtils.getUserId());
        assertEquals(CloudStandIn.account("ann@example.com").optLong("allocated_storage"), device.getStorageLimit());
    }
}
