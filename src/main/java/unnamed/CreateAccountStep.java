/*
 * Adapts the shared create-account dialog to first run by adding a back button and routing
 * registration errors. Message type 202 runs onBack. Type 7040900 with the Facebook-login error
 * code opens a conflict alert whose confirm leads to onSuccess. Every other error goes to the base
 * dialog. Keyboard visibility changes are passed straight to setSocialVisible. setListener,
 * setOnBack and setOnSuccess must be called beforehand, since none of them is null-checked.
 */
package unnamed;

import com.altarel.IMP.device.DeviceException;
import android.content.res.Resources;
import android.view.View;

import com.altarel.RealPlayerCloud.R;

public class CreateAccountStep extends CreateAccountDialog {

    private View root;
    private View.OnClickListener listener;
    private Runnable onBack;
    Runnable onSuccess;

    private void showConflictDialog(String s) {
        Resources resources = getResources();
        SignInAlertDialog dialog = new SignInAlertDialog();
        // The title is formatted with the Facebook display name; the alert offers only a confirm
        // button.
        dialog.setTitleText(resources.getString(R.string.welcome_back_user, LibraryUtils.getFacebookDisplayName()));
        dialog.setMessageText(resources.getString(R.string.sign_in_conflict_facebook));
        dialog.setCancelVisible(false);
        dialog.setConfirmLabel(resources.getString(R.string.ok));
        dialog.show(new CreateAccountResultListener(this));
    }

    @Override
    protected void onViewReady(View view) {
        // The back button routes its clicks through this class's onClick.
        root = view.findViewById(R.id.button_back);
        root.setOnClickListener(this);
    }

    @Override
    public void onNotification(String name, Object data, Object sender) {
        if (name == "app.keyboard_visibility_changed") {
            setSocialVisible(((Boolean) data).booleanValue());
        }
    }

    @Override
    protected void onRegisterError(MediaDevice mediaDevice, Exception e, String errorCode, boolean isPending) {
        if (e instanceof DeviceException) {
            switch (((DeviceException) e).getMessageType()) {
                case 202:
                    onBack.run();
                    break;
                case 7040900:
                    // A different error code falls through to the default case, so the base class
                    // handles it.
                    if (errorCode == "dev.co.login.via.fb") {
                        showConflictDialog(errorCode);
                        break;
                    }
                default:
                    super.onRegisterError(mediaDevice, e, errorCode, isPending);
                    break;
            }
        } else {
            super.onRegisterError(mediaDevice, e, errorCode, isPending);
        }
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
        return R.layout.first_run_create_account;
    }

    public void setOnSuccess(Runnable r) {
        onSuccess = r;
    }

    @Override
    public void onClick(View view) {
        // The back button hides the keyboard first, then hands the click to the listener with the
        // button as the view.
        if (root == view) {
            hideKeyboard(0);
            listener.onClick(view);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public boolean isBackAllowed() {
        hideKeyboard(0);
        listener.onClick(root);
        return true;
    }
}
