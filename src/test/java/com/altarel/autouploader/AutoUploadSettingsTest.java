package com.altarel.autouploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.device.cloud.ExternalLinkRequest;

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
        CloudSignIn.signOut();
        CloudStandIn.stop();
    }

    @Test
    public void switchingOnStartsTheServiceWithTheSignedInAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        // signIn returns null when it succeeds.
        assertNull(CloudSignIn.signIn("ann@example.com", "secret"));
        // auto-upload is off: signing in starts nothing
        assertNull(shadowOf(app).getNextStartedService());

        AutoUploadSettings.setEnabled(true);
        // The setting change itself starts the service; this pops the intent it sent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoUploadService.class.getName(), started.getComponent().getClassName());
        // The Token extra is the RPC token without its "RPCToken " prefix.
        assertEquals("RPCToken " + started.getStringExtra("Token"), ExternalLinkRequest.getRpcToken());
        assertEquals(CloudStandIn.getBaseUrl(), started.getStringExtra("Server"));
        assertEquals("ann@example.com", started.getStringExtra("User"));
        assertEquals(2, AutoUploadSettings.fromBundle(started.getBundleExtra("PhotoSettings")).type);
    }
}
