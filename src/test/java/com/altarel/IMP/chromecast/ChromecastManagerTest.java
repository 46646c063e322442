package com.altarel.IMP.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;

import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.chromecast.ChromeDevicePickerButton;
import com.altarel.RealPlayerCloud.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import unnamed.CastReceiver;

/**
 * With a receiver picked, opening a video the receiver cannot play (an MKV) asks the user what to
 * do instead of casting it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastManagerTest {

    @After
    public void tearDown() {
        CastReceiver.remove();
    }

    @Test
    public void openingAnUncastableVideoWhileConnectedShowsTheErrorPresenter() {
        Home home = OpenHome.start();
        LocalDevice phone = PhoneStorage.publishPhone();
        shadowOf(Looper.getMainLooper()).idle();

        // Play services can't answer here (the session fails once the main looper runs), so the
        // video is opened while the session with the receiver is starting.
        pickReceiver(home);
        assertTrue(ChromecastManager.isConnected());

        MediaItem video = new MediaItem();
        video.setMediaType(0x8000);
        video.setTitle("Holiday");
        video.setContainerFileType(5);
        video.setDeviceId(phone.getDeviceId());
        ActionManager.getInstance().presentEntity(video, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.videoplayer_message_uploadrequiredforcast),
                shadowOf(dialog).getMessage().toString());
    }

    /**
     * A receiver on this machine, as the cast route provider publishes it; the user taps the cast
     * button and picks it from the device list.
     */
    private void pickReceiver(Activity activity) {
        CastReceiver.publish();
        new ChromeDevicePickerButton(activity).performClick();
        PopupMenu picker = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Living room", picker.getMenu().getItem(1).getTitle().toString());
        shadowOf(picker).getOnMenuItemClickListener().onMenuItemClick(picker.getMenu().getItem(1));
    }

    @Test
    public void castControlsServiceRunsWhileTheSessionLasts() {
        ChromecastManager.getInstance(); // held by the casting screens
        pickReceiver(OpenHome.start());
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();   // Home's story notifications
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChromeCastNotificationService.class.getName(), started.getComponent().getClassName());

        ServiceController<ChromeCastNotificationService> service =
                Robolectric.buildService(ChromeCastNotificationService.class, started).create().startCommand(0, 1);
        // Play services can't answer here: the session fails, the phone is selected again and the
        // service stops itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ChromecastManager.isConnected());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
