/*
 * Routes key events from the player view to the player and its media controller. It returns true
 * only for keys it acted on; per View.OnKeyListener, the rest go on to the view's default
 * handling. A first switch applies on every device: back-style keys hide the player, volume keys
 * step the volume, and on non-TV devices menu opens the controller. TV devices then go through a
 * second switch for D-pad, media and gamepad keys, and bHandled carries over, so a key handled in
 * the first switch stays handled.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

class PlayerKeyListener implements View.OnKeyListener {
    final VideoPlayerController player;

    PlayerKeyListener(VideoPlayerController videoPlayerController) {
        this.player = videoPlayerController;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        AppLog.verbose("RP-VideoPlayer", "video player key event:" + event.toString());
        boolean isTV = DeviceType.getInstance().isTv();
        boolean bHandled = false;
        // Most actions fire only on the initial ACTION_DOWN, so auto-repeats of a held key do not
        // trigger them again, and the matching ACTION_UP is left unhandled.
        boolean isFirstDown = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                if (isFirstDown) {
                    this.player.onHideRequested();
                    bHandled = true;
                    break;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Any action other than ACTION_UP counts, so a held volume key keeps stepping on
                // each repeat.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    this.player.mediaController.volumeUp();
                    bHandled = true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    this.player.mediaController.volumeDown();
                    bHandled = true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // Off TV, menu opens the controller only on a first press while it is hidden; a
                // press while it is showing is left unhandled. On TV this case does nothing and
                // the second switch handles menu.
                if (!(isTV || !isFirstDown || this.player.mediaController.isShowing())) {
                    this.player.mediaController.showDefault();
                    bHandled = true;
                    break;
                }
        }
        // Non-TV devices stop here, so this listener leaves D-pad and media keys unhandled off TV.
        if (!isTV) {
            return bHandled;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isFirstDown) {
                    this.player.mediaController.onVerticalNavigation();
                    bHandled = true;
                    break;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Every non-UP event, repeats included, starts or keeps rewinding, and the release
                // stops it; both count as handled, so the view never sees these keys on TV.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    this.player.mediaController.stopRewind();
                } else {
                    this.player.mediaController.startRewind();
                }
                bHandled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    this.player.mediaController.stopFastForward();
                } else {
                    this.player.mediaController.startFastForward();
                }
                bHandled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (isFirstDown) {
                    this.player.mediaController.onSelect();
                    bHandled = true;
                    break;
                }
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            // Space, Enter, play/pause and, further down, gamepad A all toggle playback on a first
            // press.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (isFirstDown) {
                    this.player.mediaController.togglePlayPause();
                    bHandled = true;
                    break;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // Unlike the non-TV case, this shows the controller on a first press even when it
                // is already showing.
                if (isFirstDown) {
                    this.player.mediaController.showDefault();
                    bHandled = true;
                    break;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstDown) {
                    this.player.mediaController.play();
                    bHandled = true;
                    break;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            // Stop and pause both only pause.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isFirstDown) {
                    this.player.mediaController.pause();
                    bHandled = true;
                    break;
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                if (isFirstDown) {
                    this.player.mediaController.togglePlayPause();
                    bHandled = true;
                    break;
                }
                break;
        }
        return bHandled;
    }
}
