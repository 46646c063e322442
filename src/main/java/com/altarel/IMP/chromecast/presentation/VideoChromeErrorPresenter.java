/*
 * Handles Chromecast errors raised from the video player, with actions that also say what becomes
 * of the player and the cast connection. present stores the listener and shows either the simple
 * screen or the item screen, depending on ChromeSupport. It then maps the screen's result to one
 * of three actions. complete works apart from present, through the ChromecastManager singleton,
 * and uses only the media item given to the constructor.
 */
package com.altarel.IMP.chromecast.presentation;

import com.altarel.IMP.chromecast.ChromeSupport;
import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.chromecast.UncastableItemException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.util.Logger;

public class VideoChromeErrorPresenter extends BaseChromeErrorPresenter {
    protected ResultListener listener;

    public interface ResultListener {
        void presenterDidFinish(ResultAction action);
    }

    public enum ResultAction {
        START_UPLOAD_CLOSE_PLAYER,
        RESUME_PLAYBACK_DISCONNECT_CHROMECAST,
        START_PLAYBACK_ANYHOW
    }

    public VideoChromeErrorPresenter(MediaItem mi, int ec) {
        super(mi, ec);
    }

    /**
     * Upload was chosen but the item is in the cloud already: its cloud copy is cast instead.
     * then, if given, runs afterwards.
     */
    public void complete(Runnable then) {
        try {
            // The two false flags and the arguments to getCastItem go through unchanged to
            // ChromecastManager.
            ChromecastManager.getInstance().castMediaItem(mediaItem.getCastItem(true, 8), false, false);
        } catch (UncastableItemException e) {
            // A cast failure is only logged, so then still runs whether or not casting worked.
            Logger.warn("RP-ChromeCast", "Cloud copy cannot be cast: " + e.getReason());
        }
        if (then != null) {
            then.run();
        }
    }

    public void present(ResultListener listener) {
        this.listener = listener;

        if (ChromeSupport.isSimpleError(mediaItem, errorCode)) {
            showViewController(new ViewController.PresentationCompletionHandler() {

                public void viewControllerDidFinishPresentation(ViewController sender, int result) {

                    // In the simple case, 1 keeps playback local and disconnects Chromecast. Every
                    // other value plays anyway.
                    if (result == 1) {
                        VideoChromeErrorPresenter.this.listener.presenterDidFinish(ResultAction.RESUME_PLAYBACK_DISCONNECT_CHROMECAST);
                    } else {
                        VideoChromeErrorPresenter.this.listener.presenterDidFinish(ResultAction.START_PLAYBACK_ANYHOW);
                    }
                }
            });
        } else {
            showViewController(mediaItem, new ViewController.PresentationCompletionHandler() {
                public void viewControllerDidFinishPresentation(ViewController sender, int result) {

                    // Unlike the regular presenter, result 0 here means resume and disconnect
                    // rather than dismiss. 1 closes the player for upload, and 2 plays anyway.
                    if (result == 1) {
                        VideoChromeErrorPresenter.this.listener.presenterDidFinish(ResultAction.START_UPLOAD_CLOSE_PLAYER);
                    } else if (result == 0) {
                        VideoChromeErrorPresenter.this.listener.presenterDidFinish(ResultAction.RESUME_PLAYBACK_DISCONNECT_CHROMECAST);
                    } else if (result == 2) {
                        VideoChromeErrorPresenter.this.listener.presenterDidFinish(ResultAction.START_PLAYBACK_ANYHOW);
                    }
                }
            });
        }
    }
}
