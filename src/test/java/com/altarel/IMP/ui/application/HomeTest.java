package com.altarel.IMP.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ConcurrentModificationException;

import unnamed.BaseDialog;
import unnamed.SignInAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static Home startHome() {
        // The first run is behind: Home opens on its pages.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        Home home = Robolectric.buildActivity(Home.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void backWithNothingOpenAsksToExitAndConfirmClosesTheApp() {
        Home home = startHome();
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        BaseDialog prompt = BaseDialog.getTopDialog();
        assertTrue(prompt instanceof SignInAlertDialog);
        assertFalse(home.isFinishing());

        prompt.getContentView().findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void cancellingTheExitPromptKeepsHomeOpen() {
        Home home = startHome();
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        BaseDialog.getTopDialog().getContentView().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
    }

    @Test
    public void crashHandlerSwallowsConcurrentModificationAndForwardsTheRest() {
        final Throwable[] forwarded = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                forwarded[0] = e;
            }
        });
        startHome();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        handler.uncaughtException(Thread.currentThread(), new ConcurrentModificationException());
        assertEquals(null, forwarded[0]);

        IllegalStateException crash = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, forwarded[0]);
    }
}
