/*
 * Shows why an item cannot be cast and reports the user's choice to a completion handler as an
 * int. Subclasses set the item and its cast status once, then call one of the two
 * showViewController overloads: the first hands a fixed alert to AlertPresenter, the second builds
 * a three-button dialog itself. Both overloads take their message text from the same error code.
 */
package com.altarel.IMP.chromecast.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

/**
 * Tells the user that an item cannot be cast as it is, and asks what to do. The simple dialog
 * (nothing to upload) answers 1 for its first button and 0 otherwise. The upload dialog answers 1
 * to upload, 2 to play anyway and 0 to play on the phone or dismiss.
 */
public abstract class BaseChromeErrorPresenter {
    protected final MediaItem mediaItem;
    /**
     * Only the value 2 picks the bitrate message; every other value, 0 and 1 included, gets the
     * general upload-required text.
     */
    protected final int errorCode;

    protected BaseChromeErrorPresenter(MediaItem mediaItem, int errorCode) {
        this.mediaItem = mediaItem;
        this.errorCode = errorCode;
    }

    private String message() {
        return App.getInstance().getString(errorCode == 2
                ? R.string.videoplayer_message_uploadrequiredforcast_bitrate
                : R.string.videoplayer_message_uploadrequiredforcast);
    }

    protected void showViewController(ViewController.PresentationCompletionHandler handler) {
        AlertPresenter.showAlert(R.string.videoplayer_title_casting_failed, message(),
                R.string.cancel, R.string.ok, handler);
    }

    protected void showViewController(MediaItem item, final ViewController.PresentationCompletionHandler handler) {
        Activity activity = App.getInstance().getCurrentActivity();
        // One listener serves all three buttons, so which tells them apart: pressing OK, the
        // neutral button, gives BUTTON_NEUTRAL and so a result of 2.
        DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int result = which == DialogInterface.BUTTON_POSITIVE ? 1
                        : (which == DialogInterface.BUTTON_NEUTRAL ? 2 : 0);
                // No view controller is passed; the handler gets only the result.
                handler.viewControllerDidFinishPresentation(null, result);
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.videoplayer_title_uploadrequired_chromecast)
                .setMessage(message())
                .setPositiveButton(activity.getString(R.string.dialog_button_upload, ""), choice)
                .setNeutralButton(R.string.ok, choice)
                .setNegativeButton(R.string.cancel, choice)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.viewControllerDidFinishPresentation(null, 0);
                    }
                })
                .show();
    }
}
