package com.altarel.IMP.ui.viewcontroller.firstrun.carrier.partner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altarel.IMP.ui.application.OpenHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstRunPartnerWelcomeViewControllerTest {

    /** The page's login bridge, called on the web view's own thread, signs in on the UI thread. */
    @Test
    public void pageLoginCallsTheSignInListenerOnTheMainThread() throws Exception {
        OpenHome.start();
        FirstRunPartnerWelcomeViewController page = new FirstRunPartnerWelcomeViewController();
        page.showModal(null);
        shadowOf(Looper.getMainLooper()).idle();
        final List<Looper> loopers = new ArrayList<Looper>();
        page.setSignInListener(v -> loopers.add(Looper.myLooper()));

        final FirstRunPartnerWelcomeViewController.WebAppInterface bridge = page.new WebAppInterface(page.getContext());
        Thread webViewThread = new Thread(() -> bridge.partnerLogin());
        webViewThread.start();
        webViewThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(Looper.getMainLooper()), loopers);
    }
}
