package com.altarel.autouploader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.ExternalLinkRequest;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.TestApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cloudstandin.CloudStandIn;

/** Job 2: the auto-upload service backs up the phone's new photos within the account's free space. */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadServiceTest {

    /**
     * Home activities built through Robolectric in a test; tearDown pauses, stops and destroys
     * each one.
     */
    private final List<ActivityController<Home>> homes = new ArrayList<ActivityController<Home>>();

    /**
     * Null unless a test stores the controller it started, which is why tearDown checks it before
     * destroying.
     */
    private ServiceController<AutoUploadService> service;
    /**
     * Folder the new photo files are written to; tearDown empties it and then deletes it and its
     * DCIM parent.
     */
    private final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

    @After
    public void tearDown() throws InterruptedException {
        for (ActivityController<Home> home : homes) {
            home.pause().stop().destroy(); // the app leaves the front
        }
        // Waits at most 100 × 50 ms = 5 s, and not at all when no scanner instance exists.
        for (int i = 0; i < 100 && MediaScanner.getInstance() != null && !MediaScanner.getInstance().isScanComplete(); i++) {
            Thread.sleep(50); // the scan ends before the app does
        }
        if (service != null) {
            service.destroy();
        }
        ((TestApp) RuntimeEnvironment.getApplication()).afterTest(null); // the process ends while the cloud is still up
        CloudStandIn.stop();
        for (File made : camera.listFiles()) {
            made.delete(); // the phone's storage outlives a test here
        }
        // File.delete removes only empty directories, so DCIM itself goes only if nothing else is
        // left in it.
        camera.delete();
        camera.getParentFile().delete();
    }

    private static long used() throws Exception {
        return CloudStandIn.account("ann@example.com").getLong("used_storage");
    }

    @Test
    public void backsUpANewPhotoAndLeavesOneOverTheBudget() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        // the account is full but for 50 bytes
        CloudStandIn.addMedia("ann@example.com", new JSONObject().put("media_type", "video").put("file_size", 2 * CloudStandIn.GB - 50));
        // Signing in through ExternalLinkRequest leaves it holding the RPC token that the service
        // intent below needs; 200 is the HTTP status login returns.
        ExternalLinkRequest session = new ExternalLinkRequest(CloudEnvironment.getInstance().getApiHost(), "/v1", 8);
        assertEquals(200, session.login(new User("ann@example.com", "secret", "", "", "ann@example.com", true), null));

        camera.mkdirs();
        Files.write(new File(camera, "small.jpg").toPath(), new byte[20]);
        Files.write(new File(camera, "large.jpg").toPath(), new byte[100]);

        AutoUploadSettings.setEnabled(true);
        homes.add(Robolectric.buildActivity(Home.class, new Intent()).setup()); // the app is in front
        Intent start = new Intent(context, AutoUploadService.class)
                .putExtra("Token", ExternalLinkRequest.getRpcToken().substring("RPCToken ".length()))
                .putExtra("Server", CloudStandIn.getBaseUrl())
                .putExtra("User", "ann@example.com")
                .putExtra("PhotoSettings", new UploadSettings(2, true, 2, 0).toBundle());
        service = Robolectric.buildService(AutoUploadService.class, start).create().startCommand(0, 1);
        // Asks the media scanner for a scan so the two files just written can be found.
        MediaScanner.getInstance().requestScan(null);

        // Mirrors the seeded usage: with 50 bytes free, the 20-byte photo fits and leaves 30,
        // while the 100-byte one does not, so used storage should reach before + 20.
        long before = 2 * CloudStandIn.GB - 50;
        // Polls up to 300 × 50 ms = 15 s for the first upload; the extra 500 ms after it gives any
        // second upload time to land, so the assertion would see it.
        for (int i = 0; i < 300 && used() == before; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        assertEquals(before + 20, used()); // the small photo went up, the large one waits for space
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void withAutoUploadOnANewPhotoGoesUpAfterSignIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        camera.mkdirs();
        byte[] photo = new byte[64];
        // Fixed seed, so the photo bytes are the same on every run and can be compared exactly
        // after the upload.
        new java.util.Random(5).nextBytes(photo);
        Files.write(new File(camera, "sunrise.jpg").toPath(), photo);
        com.altarel.IMP.configuration.AppSettings.putBoolean(AutoUploadSettings.ENABLED_SETTING, true); // the person has auto-upload on
        // the phone is on Wi-Fi (auto-upload goes over Wi-Fi only)
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));

        // from the launcher, signed in through the side panel: the sign-in starts the service
        Home home = com.altarel.IMP.ui.application.OpenHome.start();
        com.altarel.IMP.device.cloud.CloudSignIn.signInFromSidePanel(home, "ann@example.com", "secret");
        Intent started = null;
        // Up to 200 × 25 ms = 5 s: idling the main looper runs the sign-in's posted work, then
        // every started-service intent is drained and the auto-upload one kept.
        for (int i = 0; i < 200 && started == null; i++) { // the newer cloud device comes online from the same sign-in
            Thread.sleep(25);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            for (Intent next; (next = org.robolectric.Shadows.shadowOf((android.app.Application) context).getNextStartedService()) != null; ) {
                if (new android.content.ComponentName(context, AutoUploadService.class).equals(next.getComponent())) { // a bound service (the store's billing) has no component
                    started = next;
                }
            }
        }
        org.junit.Assert.assertNotNull("the sign-in starts auto-upload", started);
        // Runs the service from the intent the app built, so its extras come from the sign-in.
        service = Robolectric.buildService(AutoUploadService.class, started).create().startCommand(0, 1);

        // Waits up to 400 × 50 ms = 20 s for the first media record, idling the main looper each
        // round.
        for (int i = 0; i < 400 && CloudStandIn.mediaOf("ann@example.com").isEmpty(); i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        List<JSONObject> uploaded = CloudStandIn.mediaOf("ann@example.com");
        assertEquals(1, uploaded.size());
        org.junit.Assert.assertArrayEquals(photo, CloudStandIn.file(uploaded.get(0).optString("id")));
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "auto_upload_signed_in.png");
    }

    /**
     * Auto-upload is off and the intent has no extras; the test has no assertions and passes if
     * create, start and destroy throw nothing.
     */
    @Test
    public void withAutoUploadOffTheServiceStopsCleanly() {
        AutoUploadSettings.setEnabled(false);
        camera.mkdirs();
        ServiceController<AutoUploadService> off = Robolectric.buildService(AutoUploadService.class, new Intent()).create().startCommand(0, 1);
        off.destroy(); // no upload thread, executor or battery receiver was started
    }
}
