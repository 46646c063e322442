package com.altarel.IMP.realtimes.engine;

/** The player's controls: told of playback start, pause, stop, progress and size. */
public interface ControlsActionListener {
    void onPlaybackStarted(boolean isResuming);

    void onPlaybackPaused();

    void onPlaybackStopped(boolean playedSuccessfully);

    void onPlaybackProgressUpdate(long currentTime, long duration);

    void onPlaybackSizeUpdate(int width, int height);

    void onRecordingProgressUpdate(int maxAmplitudeSinceLastCall);
}
