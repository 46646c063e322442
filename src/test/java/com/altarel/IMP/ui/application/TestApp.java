package com.altarel.IMP.ui.application;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaScanner;

import android.app.Activity;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The App under test (robolectric.properties names it). A phone runs one App per process; the
 * tests run many in one JVM, so after each test the process-wide singletons the App and its
 * screens and services hold are let go, and the next test starts as a fresh process would.
 */
public class TestApp extends App implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        // a background thread of the previous test may have made a new older library (with that
        // test's context) after it was let go: the app of this test opens its own
        unnamed.MediaLibrary.closeInstance();
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // the activity the test left open ends as the process does (Home's in-front flag, its
        // crash handler and its pages' observers are process-wide)
        Activity left = getCurrentActivity();
        if (left != null) {
            try {
                Field controller = ShadowActivity.class.getDeclaredField("controller");
                controller.setAccessible(true);
                ActivityController<?> built = (ActivityController<?>) controller.get(Shadow.extract(left));
                if (built != null) {
                    built.close();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // first: a released manager is built anew here, and its devices open the older library
        while (!DeviceManager.release()) {
        }
        while (MediaLibrary.getInstance() != null) {
            MediaLibrary.releaseInstance();
        }
        while (EventTracker.getInstance() != null) {
            EventTracker.release();
        }
        unnamed.MediaLibrary.closeInstance();
        lib.base.common.transfers.TransferQueue.releaseInstance();
        if (unnamed.TransferManager.peekInstance() != null) {
            unnamed.TransferManager.releaseInstance(); // the older queue, saved as the process ends
        }
        com.altarel.IMP.device.cloud.ExternalLinkRequest.clearSession();
        while (MediaScanner.getInstance() != null) {
            MediaScanner.release();
        }
        // the cast controller keeps the last player as its playback callback
        unnamed.ChromeController.destroyInstance(true);
        // the store purchase channel Home hands its activity to (its check of the store is throttled)
        try {
            Field purchase = com.altarel.IMP.purchase.GooglePlayPurchase.class.getDeclaredField("instance");
            purchase.setAccessible(true);
            purchase.set(null, null);
            // the older player's dialog, reused across shows: one left open (as while casting) is
            // a fragment of the closed activity, which the next activity can't add
            for (String name : new String[] { "instance", "playerActive" }) {
                Field player = unnamed.VideoPlayerController.class.getDeclaredField(name);
                player.setAccessible(true);
                player.set(null, name.equals("instance") ? null : Boolean.FALSE);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
