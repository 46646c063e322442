/*
 * Adapts the shared sign-in dialog to first run by adding a back button and routing two sign-in
 * errors to caller actions. Message type 202 runs onBack and type 20001 runs onNoAccount, and both
 * skip the base handling. Every other result, success included, goes to the base class.
 */
package unnamed;

import com.altarel.IMP.device.DeviceException;
import android.view.View;

import com.altarel.RealPlayerCloud.R;

public class SignInStep extends SignInDialog implements View.OnClickListener, Observer {

    private View root;
    private View.OnClickListener listener;
    private Runnable onBack;
    private Runnable onNoAccount;

    @Override
    protected void onContentViewCreated(View contentView) {
        root = contentView.findViewById(R.id.button_back);
        root.setOnClickListener(this);
    }

    @Override
    protected void onSignInFinished(MediaDevice mediaDevice, Exception exception, String errorCode, boolean facebookAccountConflict) {
        // A non-DeviceException or a null exception skips the switch and goes straight to the base
        // class.
        if (exception instanceof DeviceException) {
            switch (((DeviceException) exception).getMessageType()) {
                case 202:
                    onBack.run();
                    return;
                case 20001:
                    onNoAccount.run();
                    return;
            }
        }

        super.onSignInFinished(mediaDevice, exception, errorCode, facebookAccountConflict);
    }

    @Override
    public int getThemeId() {
        return android.R.style.Theme_Holo_Light_Dialog;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setOnBack(Runnable r) {
        onBack = r;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.first_run_sign_in;
    }

    public void setOnNoAccount(Runnable r) {
        onNoAccount = r;
    }

    @Override
    public void onClick(View view) {
        if (root == view) {
            // The back button reuses isBackAllowed, so a click on it and system back behave the
            // same.
            isBackAllowed();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public boolean isBackAllowed() {
        hideKeyboard(0);
        // The session, email and uid are cleared before the listener runs, so a later
        // FirstRunController.start finds no saved sign-in and shows the welcome step.
        resetSession();
        AppUtils.setStringPreference("email", "");
        AppUtils.setStringPreference("uid", "");
        // The listener must be set by then; it gets the back button as its view.
        listener.onClick(root);
        return true;
    }
}
