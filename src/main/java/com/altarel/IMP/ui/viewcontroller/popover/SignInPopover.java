package com.altarel.IMP.ui.viewcontroller.popover;

import android.view.View;

import unnamed.DialogHideListener;
import unnamed.LibraryUtils;
import unnamed.MediaAnalytics;
import unnamed.SignInDialog;

/**
 * Asks a signed-out person to sign in to the cloud, from a control (the anchor) that needs an
 * account. It opens the app's sign-in dialog and tells the listener whether a sign-in happened.
 */
public class SignInPopover {
    public interface SignInPopoverListener {
        void signInPopoverDidComplete(boolean signInSuccessful);
    }

    /** Where the prompt came from, for the analytics trigger source (0: sharing). */
    private final int source;

    public SignInPopover() {
        this(0);
    }

    public SignInPopover(int source) {
        this.source = source;
    }

    public void show(View anchor, final SignInPopoverListener listener) {
        MediaAnalytics.getInstance().setTriggerSource(source);
        final SignInDialog dialog = new SignInDialog();
        dialog.setOnHideAction(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (listener != null) {
                    listener.signInPopoverDidComplete(LibraryUtils.isCloudSignedIn());
                }
            }
        });
        dialog.setOnBackAction(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (listener != null) {
                    listener.signInPopoverDidComplete(false);
                }
            }
        });
        dialog.showDialog((DialogHideListener) null);
    }
}
