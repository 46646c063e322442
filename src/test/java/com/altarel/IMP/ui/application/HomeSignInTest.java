/*
 * Checks Home.runAfterSignIn while signed out. The runnable is held back and a SignInDialog is
 * shown on top. Tapping the create-account link passes the pending action on to
 * CreateAccountDialog instead of running it.
 */
package com.altarel.IMP.ui.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BaseDialog;
import unnamed.CreateAccountDialog;
import unnamed.SignInDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeSignInTest {

    @Test
    public void actionThatNeedsTheCloudAsksToSignInAndOffersAnAccount() {
        Home home = OpenHome.start();

        // The anonymous Runnable can set this single-element array, which stays false as long as
        // the action is still waiting.
        final boolean[] ran = new boolean[1];
        home.runAfterSignIn(new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        }, 2);
        // This drains the main looper's pending work, so the dialog is up before getTopDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();

        // Signed out: the sign-in dialog comes first and the action waits for it.
        BaseDialog signIn = BaseDialog.getTopDialog();
        assertTrue(signIn instanceof SignInDialog);
        assertFalse(ran[0]);

        // "Create account" hands the same action on to the account dialog.
        signIn.getContentView().findViewById(R.id.text_create_acc).performClick();
        // This drains the looper again, so the click's result is shown before the top dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BaseDialog.getTopDialog() instanceof CreateAccountDialog);
        assertFalse(ran[0]);
    }
}
