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

    private final List<ActivityController<Home>> homes = new ArrayList<ActivityController<Home>>();

    private ServiceController<AutoUploadService> service;
    private final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

    @After
    public void tearDown() throws InterruptedException {
        for (ActivityController<Home> home : homes) {
            home.pause().stop().destroy(); // the app leaves the front
        }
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
        MediaScanner.getInstance().requestScan(null);

        long before = 2 * CloudStandIn.GB - 50;
        for (int i = 0; i < 300 && used() == before; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        assertEquals(before + 20, used()); // the small photo went up, the large one waits for space
    }
}
