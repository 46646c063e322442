/*
 * Calls the welcome page's real-login bridge method from a separate thread. It checks that the
 * sign-in click listener then runs once, on the main looper, with usesRealLogin already true. No
 * page is shown; the bridge is built on the application context.
 */
package com.altarel.IMP.ui.viewcontroller.firstrun.carrier.vodafone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstRunVodafoneWelcomeViewControllerTest {

    /** A login button of the page, called on the web view's own thread, signs in on the UI thread. */
    @Test
    public void pageLoginCallsTheSignInListenerOnTheMainThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final FirstRunVodafoneWelcomeViewController page = new FirstRunVodafoneWelcomeViewController();
        final List<Object> calls = new ArrayList<Object>();
        // The listener records both its Looper and usesRealLogin at the moment it runs, so the
        // flag must already be set when the bridge triggers the listener.
        page.setSignInClickListener(v -> calls.addAll(Arrays.asList(Looper.myLooper(), page.usesRealLogin())));

        final FirstRunVodafoneWelcomeViewController.WebAppInterface bridge = page.new WebAppInterface(context);
        Thread webViewThread = new Thread(() -> bridge.realLogin());
        webViewThread.start();
        webViewThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        // The two expected values stand for one listener call; a second call would append two more
        // entries.
        assertEquals(Arrays.asList(Looper.getMainLooper(), true), calls);
    }
}
