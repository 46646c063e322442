/*
 * Tests Home's back-press exit prompt and the uncaught-exception handler that Home installs. Back
 * with nothing open shows a SignInAlertDialog. Its confirm button finishes Home, and its cancel
 * button leaves Home open. The handler test first installs a recording default handler, so the
 * handler set while Home starts can be seen forwarding to it. A ConcurrentModificationException is
 * dropped, and any other throwable reaches the earlier handler unchanged.
 */
package com.altarel.IMP.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ConcurrentModificationException;

import unnamed.BaseDialog;
import unnamed.SignInAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void backWithNothingOpenAsksToExitAndConfirmClosesTheApp() {
        Home home = OpenHome.start();
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        BaseDialog prompt = BaseDialog.getTopDialog();
        assertTrue(prompt instanceof SignInAlertDialog);
        // Showing the prompt does not finish Home by itself; only the confirm button does.
        assertFalse(home.isFinishing());

        prompt.getContentView().findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void cancellingTheExitPromptKeepsHomeOpen() {
        Home home = OpenHome.start();
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancel is clicked on the same top prompt that back opened.
        BaseDialog.getTopDialog().getContentView().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
    }

    @Test
    public void crashHandlerSwallowsConcurrentModificationAndForwardsTheRest() {
        final Throwable[] forwarded = new Throwable[1];
        // This is set before OpenHome.start, so the handler Home puts in place finds this one as
        // the previous default and forwards to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                forwarded[0] = e;
            }
        });
        OpenHome.start();
        // After start, the default handler is Home's own, not the recorder set above.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        handler.uncaughtException(Thread.currentThread(), new ConcurrentModificationException());
        // Null means the ConcurrentModificationException never reached the recording handler.
        assertEquals(null, forwarded[0]);

        IllegalStateException crash = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);
        // assertSame requires the very throwable object to be forwarded, not a wrapper around it.
        assertSame(crash, forwarded[0]);
    }
}
