package com.altarel.IMP.activity.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;

import com.altarel.IMP.activity.video.subtitles.Subtitle;
import com.altarel.util.URL;

import unnamed.PlaybackReadyListener;

/**
 * Interface class for VideoViews that can be used in the IMP.
 */
public interface BaseVideoView {
    /**
     * Playback error constants
     */
    public static final int ERROR_MEDIA_ERROR_UNKNOWN = MediaPlayer.MEDIA_ERROR_UNKNOWN;
    public static final int ERROR_MEDIA_ERROR_UNKNOWN_TRANSCODE_ISSUE = 1001;
    /**
     * As a Java int this literal is Integer.MIN_VALUE, a negative number.
     */
    public static final int ERROR_MEDIA_ERROR_UNKNOWN_EXTRA_UNKNOWN = 0x80000000;
    /**
     * These codes are not MediaPlayer constants; compare them as plain ints.
     */
    public static final int ERROR_LOCALLY_NOT_PLAYABLE = 1776;
    public static final int ERROR_LOCALLY_NOT_PLAYABLE_EXTRA = 1783;

    /**
     * An interface for listening to playback events.
     */
    public interface OnPlaybackListener {
        /**
         * Invoked after playback starts.
         */
        void onPlaybackStarted();

        void showSubtitle(String text);

        /**
         * Invoked after playback completes or stops.
         */
        void onPlaybackStopped();

        /**
         * Invoked after playback pauses.
         */
        void onPlaybackPaused();

        /**
         * Invoked after playback is ready.
         */
        void onPlaybackReady();

        /**
         * Invoked when a seek operation has started.
         */
        void onPlaybackSeekStarted();

        /**
         * Invoked when a seek operation has completed.
         */
        void onPlaybackSeekCompleted();
    }

    /**
     * A single-callback listener registered separately from OnPlaybackListener.
     */
    public interface OnPlaybackReadyListener  {
        void onPlaybackReady();
    }

    /**
     * Sets a resource.
     */
    public void setVideoURI(Uri uri, int defaultDuration);

    /**
     * Sets a listener for the media player that is invoked when
     * playback starts.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l);

    /**
     * Sets a media controller to be used by the view.
     */
    public void setMediaController(MediaController mc);

    /**
     * Sets a listener for the view that is invoked when playback starts
     * and stops.
     */
    public void setOnPlaybackListener(OnPlaybackListener listener);

    public void setOnPlaybackReadyListener(PlaybackReadyListener listener);

    /**
     * Sets a listener for the media player that is invoked when
     * playback completes or stops.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l);

    /**
     * Sets a listener for the media player that is invoked when
     * the buffering state changes.
     */
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener);

    /**
     * Sets a lister for the media player that is invoked when
     * an error occurs.
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener l);

    /**
     * Disables playback and releases all resources.
     */
    public void stopPlayback();

    /**
     * Suspends playback.
     */
    public void suspendPlayer();

    /**
     * Invoked when the view is going to be destroyed.
     */
    public void onDestroy();

    /**
     * Seeks to the specified time, in milliseconds.
     */
    public void seekTo(int msec);

    /**
     * Starts playback.
     */
    public void start();

    /**
     * Pauses playback.
     */
    public void pause();

    /**
     * Gets the duration of the resource being displayed by the view, in
     * milliseconds.
     */
    public int getDuration();

    /**
     * Gets or sets the default duration of the resource, in milliseconds,
     * used when the player cannot determine the duration from the actual resource.
     */
    public  int getDefaultDuration();
    /**
     * Pairs with getDefaultDuration; value in milliseconds.
     */
    public void setDefaultDuration(int defaultDuration);

    /**
     * Gets the current playback position of the resource being displayed
     * by the view, in milliseconds.
     */
    public int getCurrentPosition();

    /**
     * Returns TRUE if the video view is currently playing a resource, FALSE
     * otherwise.
     */
    public boolean isPlaying();

    /**
     * Returns TRUE if the player is at a state where it can proceed to play
     * a resource, FALSE othwerwise.
     */
    public boolean isPlaybackReady();

    /**
     * Set placeholder URL.
     */
    public void setPlaceholderImageURL(URL url);

    /**
     * Sets the view's visibility.
     */
    public void setVisibility(int visibility);

    /**
     * The mode is switched on here and reported by isHLSPlaybackMode.
     */
    public void useHLSPlaybackMode();
    public boolean isHLSPlaybackMode();

    /**
     * Returns a flag that indicates whether the native video view
     * implements its own audio controller.
     */
    public boolean isUseVolumeController();

    public void restart(boolean clearData, int state);

    /**
     * Restores the player to an idle state.
     */
    public boolean resetMediaPlayer(MediaPlayer mp);

    VideoViewZoomController getVideoViewZoomController();

    void loadSubtitles(Subtitle subtitle);
}
