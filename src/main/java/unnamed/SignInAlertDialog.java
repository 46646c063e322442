/*
 * A sign-in alert dialog whose title, message, confirm label and cancel visibility are set before
 * it is shown. createContentView inflates the layout and copies those values into its views, so
 * setter calls made after that do not change the shown dialog. Confirm dismisses with code 1;
 * cancel, and a Back key press, dismiss with code 0. The dialog also cancels on an outside touch
 * or the platform's cancel action.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

public final class SignInAlertDialog extends BaseDialog implements View.OnClickListener {
    private Button cancelButton;
    private boolean cancelVisible;
    private String confirmLabel;
    private Button confirmButton;
    private String messageText;
    private String titleText;

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Dialog ret = super.createDialog(savedInstanceState);
        // Makes the dialog cancellable and cancelled by touches outside it, on top of whatever the
        // base dialog set up.
        ret.setCanceledOnTouchOutside(true);
        ret.setCancelable(true);
        return ret;
    }

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.signin_alert_layout, null);
        this.confirmButton = (Button) ret.findViewById(R.id.confirm);
        this.confirmButton.setOnClickListener(this);
        this.confirmButton.setText(this.confirmLabel);
        this.cancelButton = (Button) ret.findViewById(R.id.cancel);
        // When cancelVisible is false, the cancel button keeps the visibility it has in the layout
        // and gets no click listener, so onClick never sees it.
        if (this.cancelVisible) {
            this.cancelButton.setVisibility(View.VISIBLE);
            this.cancelButton.setOnClickListener(this);
        }
        ((TextView) ret.findViewById(R.id.title)).setText(this.titleText);
        ((TextView) ret.findViewById(R.id.message)).setText(this.messageText);
        return ret;
    }

    /**
     * The hide listener is handed straight to the base class's showDialog.
     */
    public void show(DialogHideListener hideListener) {
        showDialog(hideListener);
    }

    public void setConfirmLabel(String confirmLabel) {
        this.confirmLabel = confirmLabel;
    }

    public void setCancelVisible(boolean cancelVisible) {
        this.cancelVisible = cancelVisible;
    }

    @Override
    public int getThemeId() {
        return android.R.style.Theme_Holo_Light_Dialog;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    @Override
    public void onClick(View v) {
        if (v == this.confirmButton) {
            dismissDialog(1);
        } else if (v == this.cancelButton) {
            dismissDialog(0);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back is consumed on press and treated as cancel.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            dismissDialog(0);
            return true;
        }
        return false;
    }
}
