/*
 * Exercises uploads, downloads, relays, quota prompts, cancels, restores and transcodes through
 * MediaActionViewController and TransferQueue against CloudStandIn's server. Most tests begin with
 * startWithPhoto. It starts the server and a Home activity, creates an account, publishes the
 * phone, signs in and puts one file-backed item in MediaLibrary. The tests then start an action or
 * a transfer and poll the main looper with short sleeps, since transfers run on other threads and
 * post their results back to it. tearDown destroys each Home, cancels queued transfers and runs
 * TestApp.afterTest, and only then stops the server.
 */
package com.altarel.IMP.transfermanager.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.TestApp;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.URL;
import lib.base.common.transfers.TransferQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cloudstandin.CloudStandIn;

/** Job 1: uploads and downloads of a selection, run through the action controller, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Every Home a test starts is kept here so tearDown can pause, stop and destroy it;
     * aRestartedAppResumesAPausedUpload adds a second one.
     */
    private final List<ActivityController<Home>> homes = new ArrayList<ActivityController<Home>>();

    /**
     * A small payload whose bytes the round-trip tests compare exactly.
     */
    private static final byte[] PHOTO = "jpeg bytes of a beach".getBytes();

    /**
     * Set by startWithPhoto, it is passed as the target device, and its id marks the item as the
     * phone's.
     */
    private LocalDevice phone;

    /** Home up, signed in to the cloud, the phone's storage and the cloud device known, one photo on the phone. */
    private MediaItem startWithPhoto(long fileSize) throws Exception {
        // The declared size only goes on the item, and the file on disk holds PHOTO. This lets the
        // quota test claim 3 GB while writing a few bytes.
        return startWithPhoto(PHOTO, fileSize);
    }

    private MediaItem startWithPhoto(byte[] bytes, long fileSize) throws Exception {
        CloudStandIn.start();
        // setup() takes Home through create, start and resume, and idle() then runs the work it
        // posted before the account exists.
        homes.add(Robolectric.buildActivity(Home.class, new Intent()).setup());
        idle();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        phone = PhoneStorage.publishPhone();
        DeviceManager.getInstance().start();
        // The phone is published and DeviceManager started before signing in.
        signIn();

        File file = new File(App.getInstance().getFilesDir(), "beach.jpg");
        // The file goes in the app's files directory, and setUrl points the item at it, so a
        // transfer reads exactly these bytes.
        Files.write(file.toPath(), bytes);
        MediaItem item = new MediaItem();
        item.setPersistentId("beach");
        item.setTitle("beach");
        item.setFileName("beach.jpg");
        item.setUrl(new URL(file));
        item.setFileSize(fileSize);
        item.setDeviceId(phone.getDeviceId());
        item.setMediaType(0x10000);
        item.setLocalFileLocation(1); // on the phone, as the scanner marks it
        // The item enters the library only after every field is set.
        MediaLibrary.getInstance().addEntities(Collections.singletonList(item));
        return item;
    }

    /** Signs in on the cloud device the way the sign-in screen does. */
    private static void signIn() throws InterruptedException {
        CloudSignIn.connect("dev.co.login", "ann@example.com", "secret");
        // connect must have finished signing in when it returns, because device 8 is checked for a
        // user at once.
        assertNotNull(DeviceManager.getInstance().getDevice(8).getUser());
    }

    @After
    public void tearDown() {
        for (ActivityController<Home> home : homes) {
            home.pause().stop().destroy(); // the app leaves the front
        }
        // Leftover transfers are cancelled before afterTest, so none keeps calling the server
        // while it stops.
        TransferQueue.getInstance().cancelAll();
        ((TestApp) App.getInstance()).afterTest(null); // the process ends while the cloud is still up
        // The server stops last, after afterTest has run while it was still reachable.
        CloudStandIn.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the transfer has ended. */
    private static void waitFor(Transfer transfer) throws InterruptedException {
        // Polls up to 3000 times with a 10 ms sleep, about 30 seconds, and stops early at state 4
        // or on failure; callers then assert which of the two happened.
        for (int i = 0; i < 3000 && transfer.getState() != 4 && !transfer.isFailed(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A final idle delivers whatever the transfer posted as it ended.
        idle();
    }

    @Test
    public void uploadPutsTheBytesOnTheCloudAndDownloadBringsThemBack() throws Exception {
        MediaItem photo = startWithPhoto(PHOTO.length);
        // Action 9 on a one-item selection with the phone as device queues a transfer for that
        // item, taken next as its first transfer.
        new MediaActionViewController(new Selection(photo), Arrays.<Device>asList(phone)).performAction(9);
        Transfer upload = TransferQueue.getInstance().getTransfers(photo).get(0);
        waitFor(upload);

        assertEquals(4, upload.getState());
        MediaItem cloudCopy = upload.getOutputItem();
        // The output item's persistent id finds the server's record, whose file_size must equal
        // the payload length.
        assertEquals(PHOTO.length, CloudStandIn.media(cloudCopy.getPersistentId()).getLong("file_size"));

        // Action 6 on the cloud copy starts the reverse transfer, and the output item's URL path
        // must hold a file with exactly PHOTO's bytes.
        new MediaActionViewController(new Selection(cloudCopy), Arrays.<Device>asList(phone)).performAction(6);
        Transfer download = TransferQueue.getInstance().getTransfers(cloudCopy).get(0);
        waitFor(download);
        assertEquals(4, download.getState());
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(download.getOutputItem().getUrl().getPath()).toPath()));
    }

    /** A cloud item copied to a device that is not the phone is fetched from its file's address and sent on. */
    @Test
    public void aCloudItemCopiedToAnotherDeviceIsRelayed() throws Exception {
        CloudStandIn.start();
        homes.add(Robolectric.buildActivity(Home.class, new Intent()).setup());
        idle();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        // The media exists on the server before sign-in, so it can reach the library only through
        // the cloud's listing.
        String id = CloudStandIn.addMedia("ann@example.com", new JSONObject().put("type", "photo").put("media_type", "photo")
                .put("title", "Cat").put("file_name", "Cat.jpg").put("file_size", PHOTO.length), PHOTO);
        DeviceManager.getInstance().start();
        signIn();
        MediaItem cat = null;
        // Polls up to 1500 times, about 15 seconds; if the listing never arrives, cat stays null.
        for (int i = 0; i < 1500 && cat == null; i++) { // the cloud's listing brings it into the library
            idle();
            Thread.sleep(10);
            cat = (MediaItem) MediaLibrary.getInstance().queryAll(MediaQuery.forIds(Collections.singletonList(id))).getFirst();
        }

        // The test relies on create choosing ItemTransfer for device 8 as target with a null third
        // argument and 0; start() then runs it directly, without the action controller.
        Transfer copy = Transfer.create(DeviceManager.getInstance().getDevice(8), cat, null, 0);
        assertTrue(copy instanceof ItemTransfer);
        copy.start();
        waitFor(copy);
        assertEquals(4, copy.getState());
        // The file stored under the output item's id must hold the original bytes.
        assertArrayEquals(PHOTO, CloudStandIn.file(copy.getOutputItem().getPersistentId()));
    }

    @Test
    public void unpaidUploadPastTheQuotaGetsThePurchasePrompt() throws Exception {
        // A 3 GB declared size against the 2 GB free plan leaves the queue empty, and the active
        // dialog must be the out-of-space prompt.
        MediaItem photo = startWithPhoto(3 * CloudStandIn.GB); // the free plan holds 2 GB
        new MediaActionViewController(new Selection(photo), Arrays.<Device>asList(phone)).performAction(9);
        idle();

        assertTrue(TransferQueue.getInstance().getTransfers(photo).isEmpty());
        AlertPresenter prompt = (AlertPresenter) ViewController.getActiveDialog();
        assertEquals(App.getInstance().getString(R.string.premium_trigger_out_of_space), prompt.getTitle().toString());

        ((ViewGroup) ((ViewGroup) prompt.getView()).getChildAt(2)).getChildAt(1).performClick(); // not now
        idle();
        // Declining the prompt must not start the upload afterwards.
        assertTrue(TransferQueue.getInstance().getTransfers(photo).isEmpty());
    }

    @Test
    public void aRestartedAppResumesAPausedUpload() throws Exception {
        MediaItem photo = startWithPhoto(PHOTO.length);
        // With the queue paused, the upload is queued but cannot reach state 4 before the process
        // is made to end.
        TransferQueue.getInstance().pauseAll();
        new MediaActionViewController(new Selection(photo), Arrays.<Device>asList(phone)).performAction(9);
        assertTrue(TransferQueue.getInstance().getTransfers(photo).get(0).getState() != 4);

        // The upload that ends afterwards must report isRestored(), which shows it came back from
        // saved state and not from this queue.
        TransferQueue.releaseInstance(); // the process ends
        // the restored upload runs on its own thread and may end (and leave the queue) while Home starts
        final AtomicReference<Transfer> done = new AtomicReference<Transfer>();
        NotificationObserver completion = new NotificationObserver() {
            @Override
            public void handleNotification(String notification, Object data, Object sender) {
                done.set((Transfer) sender);
            }
        };
        // The test listens for transfer.complete, whose sender is the finished Transfer, because
        // the queue may already have dropped it.
        NotificationCenter.getInstance().addObserver(completion, "transfer.complete");
        // Starting a second Home is what brings the saved upload back.
        homes.add(Robolectric.buildActivity(Home.class, new Intent()).setup());
        for (int i = 0; i < 3000 && done.get() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        NotificationCenter.getInstance().removeObserver(completion, "transfer.complete");

        Transfer resumed = done.get();
        assertNotNull("the restored upload ends", resumed);
        assertTrue(resumed.isRestored());
        assertEquals(PHOTO.length, CloudStandIn.media(resumed.getOutputItem().getPersistentId()).getLong("file_size"));
    }

    @Test
    public void aCancelledUploadLeavesNoItemOnTheCloud() throws Exception {
        // The 2,500,000 bytes span several chunks, so a cancel after the first progress event
        // lands in the middle of the upload.
        final byte[] video = new byte[2500000]; // three chunks
        MediaItem photo = startWithPhoto(video, video.length);
        final Transfer[] cancelled = new Transfer[1];
        // Each progress event records its sender and cancels it, so any later event only cancels
        // the same transfer again.
        NotificationObserver user = new NotificationObserver() {
            @Override
            public void handleNotification(String notification, Object data, Object sender) {
                cancelled[0] = (Transfer) sender;
                cancelled[0].cancel(); // the first chunk is in: the person cancels
            }
        };
        NotificationCenter.getInstance().addObserver(user, "transfer.progress");
        new MediaActionViewController(new Selection(photo), Arrays.<Device>asList(phone)).performAction(9);
        // Waits up to 500 rounds, about 5 seconds, for state 5, the state this transfer reaches
        // after cancel().
        for (int i = 0; i < 500 && (cancelled[0] == null || cancelled[0].getState() != 5); i++) {
            idle();
            Thread.sleep(10);
        }
        Thread.sleep(200); // a commit would have come by now
        NotificationCenter.getInstance().removeObserver(user, "transfer.progress");

        assertEquals(5, cancelled[0].getState());
        // used_storage must stay 0, so no part of the upload counted against the account, and the
        // queue must no longer hold the transfer.
        assertEquals(0, CloudStandIn.account("ann@example.com").getLong("used_storage"));
        assertTrue(TransferQueue.getInstance().getTransfers(photo).isEmpty());
    }

    /**
     * On a phone that lists an H.264 encoder, a video upload transcodes first: the transcode runs
     * (and fails here, the file being no video), and the upload ends instead of waiting for ever.
     */
    @Test
    public void aTranscodingUploadEnds() throws Exception {
        android.media.MediaFormat avc = new android.media.MediaFormat();
        avc.setString(android.media.MediaFormat.KEY_MIME, "video/avc");
        // The codec is registered as an encoder with COLOR_FormatSurface among its color formats,
        // before the item is set up.
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true).setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        MediaItem video = startWithPhoto(PHOTO.length);
        // Only the item's type and duration change after setup; its file still holds PHOTO's
        // bytes.
        video.setMediaType(0x100);
        video.setPlaybackDuration(10);

        new MediaActionViewController(new Selection(video), Arrays.<Device>asList(phone)).performAction(9);
        Transfer upload = TransferQueue.getInstance().getTransfers(video).get(0);
        // Only a TranscodingTransfer reaches the transcode, so the queued transfer's class is
        // checked first.
        assertTrue(upload instanceof TranscodingTransfer);
        waitFor(upload);

        // Either ending is accepted, and the message shows the state reached if neither happened
        // within waitFor's limit.
        assertTrue("the upload ended in " + upload.getState(), upload.getState() == 4 || upload.isFailed());
    }
}
