/*
 * Checks two behaviours of the partner first-run welcome page under Robolectric, each after
 * OpenHome.start. One test calls the page's bridge object from a separate thread and records which
 * Looper the sign-in listener runs on. The other sets a url before showing the page, then checks
 * that the web view loaded it and that no sign-in happened.
 */
package com.altarel.IMP.ui.viewcontroller.firstrun.carrier.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;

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
        // Idling runs the work that showModal queued on the main looper, so the page is fully
        // shown before the listener is set.
        shadowOf(Looper.getMainLooper()).idle();
        final List<Looper> loopers = new ArrayList<Looper>();
        page.setSignInListener(v -> loopers.add(Looper.myLooper()));

        // WebAppInterface is an inner class, so it is built with page.new and is tied to this page
        // instance.
        final FirstRunPartnerWelcomeViewController.WebAppInterface bridge = page.new WebAppInterface(page.getContext());
        // A plain thread has no Looper, so a listener run directly on it would record null rather
        // than the main looper.
        Thread webViewThread = new Thread(() -> bridge.partnerLogin());
        webViewThread.start();
        webViewThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one entry, the main looper: an extra call or an off-thread call would change the
        // list.
        assertEquals(Arrays.asList(Looper.getMainLooper()), loopers);
    }

    /** Online with a url set, the page loads it instead of going straight to sign-in. */
    @Test
    public void aSetUrlIsLoadedInsteadOfSigningIn() throws Exception {
        OpenHome.start();
        FirstRunPartnerWelcomeViewController page = new FirstRunPartnerWelcomeViewController();
        final List<View> signIns = new ArrayList<View>();
        page.setSignInListener(v -> signIns.add(v));
        // The url is set before showModal, so it is already in place when the page is first shown.
        page.setUrl("http://127.0.0.1:9/welcome");
        page.showModal(null);
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = (WebView) page.getContentView().findViewById(R.id.web_view);
        // The web view's shadow records the url passed to it without fetching anything.
        assertEquals("http://127.0.0.1:9/welcome", shadowOf(web).getLastLoadedUrl());
        assertTrue(signIns.isEmpty());
    }
}
