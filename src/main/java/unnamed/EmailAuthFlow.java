package unnamed;

import android.view.View;

import com.altarel.IMP.ui.viewcontroller.popover.SignInPopover;

/**
 * The cloud sign-in a share or invite dialog asks for when its e-mail toggle needs an account:
 * the sign-in popover at the toggle (trigger source 14, as the dialogs set it), then the callback
 * with whether it ended signed in.
 */
class EmailAuthFlow {
    private final View anchor;
    private final AuthCallback callback;

    EmailAuthFlow(View anchor, AuthCallback callback) {
        this.anchor = anchor;
        this.callback = callback;
    }

    void start() {
        new SignInPopover(14).show(anchor, new SignInPopover.SignInPopoverListener() {
            @Override
            public void signInPopoverDidComplete(boolean signInSuccessful) {
                if (callback != null) {
                    callback.onResult(signInSuccessful);
                }
            }
        });
    }
}
