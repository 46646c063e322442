package com.altarel.IMP.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouter;
import android.widget.PopupMenu;

import com.altarel.IMP.device.DeviceDiscoveryService;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.chromecast.ChromeDevicePickerButton;
import com.altarel.RealPlayerCloud.R;
import com.google.android.gms.cast.CastMediaControlIntent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Collections;

import unnamed.AppConfig;

/**
 * With a receiver picked, opening a video the receiver cannot play (an MKV) asks the user what to
 * do instead of casting it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastManagerTest {

    @After
    public void tearDown() {
        ChromecastManager.release(true);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).removeRoute(route);
        if (unnamed.MediaServer.getInstance() != null) {
            unnamed.MediaServer.getInstance().destroy();
        }
        DeviceManager.release();
        MediaLibrary.releaseInstance();
    }

    @Test
    public void openingAnUncastableVideoWhileConnectedShowsTheErrorPresenter() {
        Home home = startHome();
        MediaLibrary.initialize(RuntimeEnvironment.getApplication());
        DeviceManager.initialize(RuntimeEnvironment.getApplication());
        // the phone's storage volume, listed the way the local discovery service lists one
        final LocalDevice phone = new LocalDevice(RuntimeEnvironment.getApplication(), 1, "Phone",
                RuntimeEnvironment.getApplication().getFilesDir(), false);
        new DeviceDiscoveryService(RuntimeEnvironment.getApplication()) {
            @Override
            public void scanDevices() {
                addDevice(phone);
            }
        }.scanDevices();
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

    private MediaRouter.RouteInfo route;

    private static Home startHome() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /**
     * A receiver on this machine, as the cast route provider publishes it; the user taps the cast
     * button and picks it from the device list.
     */
    private void pickReceiver(Activity activity) {
        Bundle extras = new Bundle();
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID", "tv-1");
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME", "Living room");
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ADDRESS", "127.0.0.1");
        route = new MediaRouter.RouteInfo("tv-1", "Living room",
                Collections.singletonList(CastMediaControlIntent.categoryForCast(AppConfig.getReceiver())), extras);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addRoute(route);

        new ChromeDevicePickerButton(activity).performClick();
        PopupMenu picker = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Living room", picker.getMenu().getItem(1).getTitle().toString());
        shadowOf(picker).getOnMenuItemClickListener().onMenuItemClick(picker.getMenu().getItem(1));
    }

    @Test
    public void castControlsServiceRunsWhileTheSessionLasts() {
        ChromecastManager.getInstance(); // held by the casting screens
        pickReceiver(startHome());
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
