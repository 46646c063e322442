/*
 * Shows a Chromecast error screen for a media item and turns the screen's integer result into a
 * ResultAction for the caller's listener. present stores the listener, then picks one of two
 * screens from the base presenter: a plain one when ChromeSupport judges the error simple, or else
 * one built around the media item. The handlers read the listener field only when the screen
 * finishes.
 */
package com.altarel.IMP.chromecast.presentation;

import com.altarel.IMP.chromecast.ChromeSupport;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * Chromecast error presenter that reports the user's choice as a ResultAction.
 */
public class RegularChromeErrorPresenter extends BaseChromeErrorPresenter {
    protected ResultListener listener;

    public interface ResultListener {
        void presenterDidFinish(ResultAction action);
    }

    public enum ResultAction {
        START_UPLOAD,
        START_PLAYBACK_ANYHOW,
        DISMISS
    }

    public RegularChromeErrorPresenter(MediaItem mi, int ec) {
        super(mi, ec);
    }

    public void present(ResultListener listener) {
        this.listener = listener;

        // Simple errors offer no upload: result 1 maps to DISMISS and any other value to
        // START_PLAYBACK_ANYHOW.
        if (ChromeSupport.isSimpleError(mediaItem, errorCode)) {
            showViewController(new ViewController.PresentationCompletionHandler() {

                public void viewControllerDidFinishPresentation(ViewController sender, int result) {

                    if (result == 1) {
                        RegularChromeErrorPresenter.this.listener.presenterDidFinish(ResultAction.DISMISS);
                    } else {
                        RegularChromeErrorPresenter.this.listener.presenterDidFinish(ResultAction.START_PLAYBACK_ANYHOW);
                    }
                }
            });
        } else {
            showViewController(mediaItem, new ViewController.PresentationCompletionHandler() {
                public void viewControllerDidFinishPresentation(ViewController sender, int result) {

                    // On the item screen, 1 asks for upload and 2 plays anyway. Any other result,
                    // such as 0, dismisses.
                    if (result == 1) {
                        RegularChromeErrorPresenter.this.listener.presenterDidFinish(ResultAction.START_UPLOAD);
                    } else if (result == 2) {
                        RegularChromeErrorPresenter.this.listener.presenterDidFinish(ResultAction.START_PLAYBACK_ANYHOW);
                    } else {
                        RegularChromeErrorPresenter.this.listener.presenterDidFinish(ResultAction.DISMISS);
                    }
                }
            });
        }
    }
}
