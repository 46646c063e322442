package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;

import java.util.HashMap;

import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;
import unnamed.DeviceErrorCallback;
import unnamed.MediaDevice;

/** For tests: starts the device layer and signs in on its cloud device the way the sign-in screen does. */
public final class CloudSignIn {

    private CloudSignIn() {
    }

    /** Starts the device layer and signs in; returns the error the sign-in's callback hears (null when signed in). */
    public static Exception signIn(String user, String password) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        EventTracker.initialize(app);
        DeviceManager.initialize(app);
        DeviceManager.getInstance().start();
        return connect("dev.co.login", user, password);
    }

    /** Signs out as the app does, which ends the refresh threads, and lets the device layer go. */
    public static void signOut() {
        ((CloudDevice) DeviceManager.getInstance().getDevice(8)).reset();
        while (!DeviceManager.release()) {
        }
        ExternalLinkRequest.clearSession();
    }

    /** Runs the cloud device's connect with the action and returns the error its callback hears (null on success). */
    public static Exception connect(String action, String user, String password) throws InterruptedException {
        final Exception[] error = { null };
        final boolean[] done = { false };
        ((CloudDevice) DeviceManager.getInstance().getDevice(8)).connect(params(action, user, password), new Device.SaveCallback() {
            @Override
            public void onSaved(Device device, Exception e) {
                error[0] = e;
                done[0] = true;
            }
        });
        waitFor(done);
        return error[0];
    }

    /** Signs in on an older layer's cloud device as its sign-in dialog does; returns the error its callback hears (null when signed in). */
    public static Exception signInOlder(MediaDevice cloud, String user, String password) throws InterruptedException {
        final Exception[] error = { null };
        final boolean[] done = { false };
        cloud.fetchDetails(params("dev.co.login", user, password), new DeviceErrorCallback() {
            @Override
            public void onError(MediaDevice device, Exception e) {
                error[0] = e;
                done[0] = true;
            }
        });
        waitFor(done);
        return error[0];
    }

    /** Opens Home, opens the library anew on the app and signs the user (password secret, an account on the started stand-in) in on the newer cloud device. */
    public static Home openHomeSignedIn(String user) throws InterruptedException {
        Home home = OpenHome.start();
        MediaLibrary.releaseInstance();
        MediaLibrary.initialize(RuntimeEnvironment.getApplication());
        assertNull(signIn(user, "secret"));
        return home;
    }

    /** Starts the cloud stand-in with ann's account, opens Home and signs ann in on the older layer's cloud device. */
    public static Home openHomeSignedInOlder() throws InterruptedException {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        Home home = OpenHome.start();
        assertNull(signInOlder(DeviceManager.getInstance().getDeviceByType(8), "ann@example.com", "secret"));
        return home;
    }

    /** Signs in as a person does: the side panel's sign-in row, then the sign-in dialog's fields and its button. */
    public static void signInFromSidePanel(Home home, String user, String password) throws InterruptedException {
        Home.getMenuFragment(home).getSignInView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        unnamed.BaseDialog dialog = unnamed.BaseDialog.getTopDialog();
        ((android.widget.TextView) dialog.getView().findViewById(com.altarel.RealPlayerCloud.R.id.edit_email)).setText(user);
        ((android.widget.TextView) dialog.getView().findViewById(com.altarel.RealPlayerCloud.R.id.edit_password)).setText(password);
        dialog.getView().findViewById(com.altarel.RealPlayerCloud.R.id.button_sign_in).performClick();
        for (int i = 0; i < 100 && !unnamed.LibraryUtils.isCloudSignedIn(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(unnamed.LibraryUtils.isCloudSignedIn());
    }

    /** Signs out of the older layer's cloud device as the app does (its session and the account it keeps go). */
    public static void signOutOlder() {
        DeviceManager.getInstance().getDeviceByType(8).onStart();
    }

    private static HashMap<String, Object> params(String action, String user, String password) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("dev.co.action", action);
        params.put("dev.co.username", user);
        params.put("dev.co.password", password);
        return params;
    }

    private static void waitFor(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }
}
