package com.altarel.autouploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.ExternalLinkRequest;
import com.altarel.IMP.eventtracker.EventTracker;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

/** Job 2: the app starts the auto-upload service for the signed-in account once auto-upload is switched on. */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadSettingsTest {

    @After
    public void tearDown() {
        ((CloudDevice) DeviceManager.getInstance().getDevice(8)).reset();
        DeviceManager.release();
        ExternalLinkRequest.clearSession();
        CloudStandIn.stop();
    }

    @Test
    public void switchingOnStartsTheServiceWithTheSignedInAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        EventTracker.initialize(app);
        DeviceManager.initialize(app);
        DeviceManager.getInstance().start();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("dev.co.action", "dev.co.login");
        params.put("dev.co.username", "ann@example.com");
        params.put("dev.co.password", "secret");
        final boolean[] done = { false };
        ((CloudDevice) DeviceManager.getInstance().getDevice(8)).connect(params, new Device.SaveCallback() {
            @Override
            public void onSaved(Device device, Exception e) {
                done[0] = true;
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // auto-upload is off: signing in starts nothing
        assertNull(shadowOf(app).getNextStartedService());

        AutoUploadSettings.setEnabled(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoUploadService.class.getName(), started.getComponent().getClassName());
        assertEquals("RPCToken " + started.getStringExtra("Token"), ExternalLinkRequest.getRpcToken());
        assertEquals(CloudStandIn.getBaseUrl(), started.getStringExtra("Server"));
        assertEquals("ann@example.com", started.getStringExtra("User"));
        assertEquals(2, AutoUploadSettings.fromBundle(started.getBundleExtra("PhotoSettings")).type);
    }
}
