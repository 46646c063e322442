package com.altarel.IMP.activity.video;

import unnamed.PlaybackControl;

/**
 * Carries the playback events a video view reports through the older PlaybackControl interface over to a
 * BaseVideoView.OnPlaybackListener (the views' own event names are kept).
 */
class PlaybackListenerControl implements PlaybackControl {
    private final BaseVideoView.OnPlaybackListener listener;

    PlaybackListenerControl(BaseVideoView.OnPlaybackListener listener) {
        this.listener = listener;
    }

    /** Sent once the player is ready. */
    @Override
    public void show() {
        listener.onPlaybackReady();
    }

    /** Sent with each subtitle text, "" or null to clear it. */
    @Override
    public void load(String text) {
        listener.showSubtitle(text);
    }

    /** Sent when playback stops. */
    @Override
    public void hide() {
        listener.onPlaybackStopped();
    }

    /** Sent when playback starts. */
    @Override
    public void onPause2() {
        listener.onPlaybackStarted();
    }

    /** Sent when a seek starts. */
    @Override
    public void onResume2() {
        listener.onPlaybackSeekStarted();
    }

    /** Sent when playback pauses. */
    @Override
    public void onStop2() {
        listener.onPlaybackPaused();
    }

    /** Sent when a seek completes. */
    @Override
    public void release() {
        listener.onPlaybackSeekCompleted();
    }
}
