/*
 * Wraps the platform VideoView so that callers see a steady play state and position. It registers
 * itself as the player's prepared, completion and error listener and forwards each event to the
 * listener the caller set. The ready flag gates every engine call: before onPrepared, start, pause
 * and seekTo only update playRequested and lastSeekPosition, and onPrepared then replays them.
 * Playback events go out through one PlaybackControl, which may be built from an
 * OnPlaybackListener through PlaybackListenerControl. setDataSource, stopPlayback and
 * resetMediaPlayer clear ready, so a player must be prepared again before engine calls resume.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import com.altarel.IMP.activity.video.subtitles.Subtitle;
import com.altarel.util.URL;

import unnamed.AppLog;
import unnamed.HlsSubtitleBridge;
import unnamed.PlaybackControl;
import unnamed.PlaybackReadyListener;
import unnamed.SeekWatchdogHandler;
import unnamed.SubtitleSynchronizer;
import unnamed.SubtitleTrack;
import unnamed.VideoPlayer;
import unnamed.VideoZoomController;

/**
 * The system VideoView for HLS streams, whose seeks and ends the platform player does not always report:
 * a SeekWatchdogHandler polls the position after a seek (message 1) to tell when it has settled, and near
 * the end (message 2) to tell when playback has stopped. Until the player is prepared, seeks and the play
 * state are only recorded and applied once it is ready.
 */
public class VideoViewHLSSpecial extends VideoView implements VideoPlayer, BaseVideoView,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The callers' listeners. The overridden setters only store them here, because init has
     * already registered this view with the superclass.
     */
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private PlaybackControl playbackListener;
    private PlaybackReadyListener playbackReadyListener;
    /**
     * Set only in onPrepared and null before the first one, so the info and buffering setters keep
     * their listener in a field and onPrepared applies it.
     */
    private MediaPlayer mediaPlayer;
    private final SeekWatchdogHandler watchdog = new SeekWatchdogHandler(this);
    private final VideoZoomController zoomController = new VideoZoomController(this);
    private SubtitleSynchronizer subtitleLoader;
    private boolean ready;
    /**
     * The play state asked for. start sets it, and pause, completion and stopPlayback clear it.
     * isPlaying reports it until the player is ready.
     */
    private boolean playRequested;
    private boolean hlsMode = true;
    /**
     * The last target given to seekTo, set to 0 by setDataSource. onPrepared replays it only when
     * it is not 0.
     */
    private int lastSeekPosition;
    private int defaultDuration;

    public VideoViewHLSSpecial(Context context) {
        super(context);
        init();
    }

    public VideoViewHLSSpecial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoViewHLSSpecial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The super setters are needed here because this class's own setters only store the caller's
     * listener and would never reach the player.
     */
    private void init() {
        super.setOnPreparedListener(this);
        super.setOnCompletionListener(this);
        super.setOnErrorListener(this);
    }

    /**
     * enginePositionOf and isEnginePlayingOf go past the overridden getCurrentPosition and
     * isPlaying, so they give the player's own values even before ready or while a seek settles.
     */
    public static int enginePositionOf(VideoViewHLSSpecial view) {
        return view.enginePosition();
    }

    public static int getLastSeekPosition(VideoViewHLSSpecial view) {
        return view.lastSeekPosition;
    }

    public static boolean isEnginePlayingOf(VideoViewHLSSpecial view) {
        return view.engineIsPlaying();
    }

    public static MediaPlayer getMediaPlayer(VideoViewHLSSpecial view) {
        return view.mediaPlayer;
    }

    public static PlaybackControl getPlaybackListener(VideoViewHLSSpecial view) {
        return view.playbackListener;
    }

    private int enginePosition() {
        return super.getCurrentPosition();
    }

    private boolean engineIsPlaying() {
        return super.isPlaying();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AppLog.debug("RP-VideoPlayer", "sys-hls: onPrepared");
        mediaPlayer = mp;
        if (bufferingListener != null) {
            mp.setOnBufferingUpdateListener(bufferingListener);
        }
        if (infoListener != null) {
            mp.setOnInfoListener(infoListener);
        }
        zoomController.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
        if (preparedListener != null) {
            // The caller's listener runs before ready is set, so inside it isSeekable is false and
            // getCurrentPosition still gives lastSeekPosition.
            preparedListener.onPrepared(mp);
        }
        ready = true;
        // Replays what was recorded. For example, setPlaybackState(true, 30000) called before
        // preparation stored 30000 and playRequested; here seekTo(30000) and start() reach the
        // engine.
        if (lastSeekPosition != 0) {
            seekTo(lastSeekPosition);
        }
        if (playRequested) {
            start();
        } else {
            // Without a play request the view is paused explicitly, which also reports onStop2 to
            // the playback listener.
            pause();
        }
        // Readiness is reported only after the seek and the play state have been applied.
        if (playbackListener != null) {
            playbackListener.show();
        }
        if (playbackReadyListener != null) {
            playbackReadyListener.onPlaybackReady();
        }
    }

    /** Called by the watchdog once the position has settled after a seek. */
    public void handleSeekComplete() {
        AppLog.debug("RP-VideoPlayer", "sys-hls: seek complete at " + enginePosition());
        if (playbackListener != null) {
            playbackListener.release();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Drops the pending end-of-play poll and clears the play request, so isPlaying turns
        // false.
        watchdog.removeMessages(2);
        playRequested = false;
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Both polls are dropped. The result is true only when the caller's listener handled the
        // error; otherwise the platform view goes on with its own error handling.
        watchdog.removeMessages(1);
        watchdog.removeMessages(2);
        return errorListener != null && errorListener.onError(mp, what, extra);
    }

    @Override
    public void start() {
        // Set first so that a start made before preparation is remembered for onPrepared.
        playRequested = true;
        if (ready) {
            super.start();
            if (playbackListener != null) {
                playbackListener.onPause2();
            }
            // Removing before sending keeps a single end poll pending, one second after the latest
            // start.
            watchdog.removeMessages(2);
            watchdog.sendEmptyMessageDelayed(2, 1000);
        }
    }

    @Override
    public void pause() {
        playRequested = false;
        if (ready) {
            super.pause();
            watchdog.removeMessages(2);
            if (playbackListener != null) {
                playbackListener.onStop2();
            }
        }
    }

    @Override
    public void seekTo(int position) {
        AppLog.debug("RP-VideoPlayer", "sys-hls: seeking to " + position);
        // Recorded even when not ready, because onPrepared and getCurrentPosition read it.
        lastSeekPosition = position;
        if (ready) {
            super.seekTo(position);
            if (playbackListener != null) {
                playbackListener.onResume2();
            }
            // Each new seek pushes the 250 ms poll back. While it is pending, getCurrentPosition
            // reports this newest target.
            watchdog.removeMessages(1);
            watchdog.sendEmptyMessageDelayed(1, 250);
        }
    }

    @Override
    public int getCurrentPosition() {
        // Until ready, and while a seek settles, the seek target is reported.
        if (!ready || watchdog.hasMessages(1)) {
            return lastSeekPosition;
        }
        return super.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        // Before ready, the requested state is reported, so a start shows as playing at once.
        return ready ? super.isPlaying() : playRequested;
    }

    @Override
    public void stopPlayback() {
        // Pending polls are dropped before the player stops, so none of them runs against a
        // stopped player.
        watchdog.removeMessages(1);
        watchdog.removeMessages(2);
        ready = false;
        playRequested = false;
        super.stopPlayback();
        if (playbackListener != null) {
            playbackListener.hide();
        }
    }

    @Override
    public void onDestroy() {
        watchdog.release();
        zoomController.release();
        if (subtitleLoader != null) {
            subtitleLoader.stop();
        }
    }

    // VideoPlayer

    @Override
    public void prepare() {
        onDestroy();
    }

    @Override
    public void enableHLSPlaybackMode() {
        hlsMode = true;
    }

    @Override
    public boolean isReady() {
        return hlsMode;
    }

    /** The stream volume is used as it is; no volume controller of its own. */
    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public void reset() {
        pause();
    }

    @Override
    public boolean isSeekable() {
        return ready;
    }

    @Override
    public VideoZoomController getVideoViewZoomController() {
        return zoomController;
    }

    /**
     * Clearing ready and the seek target first makes position reads give 0 and holds engine calls
     * until the new source's onPrepared.
     */
    @Override
    public void setDataSource(Uri uri, int deliveryType) {
        ready = false;
        lastSeekPosition = 0;
        super.setVideoURI(uri);
    }

    @Override
    public void setVideoSource(SubtitleTrack subtitle) {
        // The old synchronizer is stopped and the shown text cleared with "" before any new track
        // is loaded.
        if (subtitleLoader != null) {
            subtitleLoader.stop();
        }
        if (playbackListener != null) {
            playbackListener.load("");
        }
        if (subtitle != null) {
            try {
                // A failure here is only logged; playback goes on without subtitles.
                subtitleLoader = new SubtitleSynchronizer(mediaPlayer, subtitle.getFile(), new HlsSubtitleBridge(this));
                subtitleLoader.start();
            } catch (Exception e) {
                AppLog.warning("RP-VideoPlayer", "There was a problem when loading subtitles", e);
            }
        }
    }

    @Override
    public void setPlaybackState(boolean playing, int position) {
        // The seek comes first and the play state second; before ready, both are only recorded.
        seekTo(position);
        if (playing) {
            start();
        } else {
            pause();
        }
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
        // Applied at once when a player exists; otherwise onPrepared applies it.
        if (mediaPlayer != null) {
            mediaPlayer.setOnInfoListener(listener);
        }
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener(listener);
        }
    }

    @Override
    public void setOnPlaybackReadyListener(PlaybackReadyListener listener) {
        playbackReadyListener = listener;
    }

    public void setOnPlaybackListener(PlaybackControl listener) {
        playbackListener = listener;
    }

    // BaseVideoView

    @Override
    public void setVideoURI(Uri uri, int deliveryType) {
        setDataSource(uri, deliveryType);
    }

    @Override
    public void setOnPlaybackListener(OnPlaybackListener listener) {
        // Wraps the listener so that all events travel through one PlaybackControl; null removes
        // it.
        setOnPlaybackListener(listener != null ? new PlaybackListenerControl(listener) : null);
    }

    @Override
    public void suspendPlayer() {
        reset();
    }

    @Override
    public int getDefaultDuration() {
        return defaultDuration;
    }

    @Override
    public void setDefaultDuration(int defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    @Override
    public boolean isPlaybackReady() {
        return isSeekable();
    }

    /** The view shows the stream itself; it has no placeholder image. */
    @Override
    public void setPlaceholderImageURL(URL url) {
    }

    @Override
    public void useHLSPlaybackMode() {
        enableHLSPlaybackMode();
    }

    @Override
    public boolean isHLSPlaybackMode() {
        return isReady();
    }

    @Override
    public boolean isUseVolumeController() {
        return isBuffering();
    }

    @Override
    public void restart(boolean playing, int position) {
        setPlaybackState(playing, position);
    }

    /** Puts the player back to idle; false when there is no player to reset. */
    @Override
    public boolean resetMediaPlayer(MediaPlayer mp) {
        // An explicit player is used over the view's own. If reset throws IllegalStateException
        // the result is false and ready is left unchanged.
        MediaPlayer player = mp != null ? mp : mediaPlayer;
        if (player == null) {
            return false;
        }
        try {
            player.reset();
        } catch (IllegalStateException e) {
            return false;
        }
        // After a reset, engine calls wait for the next onPrepared again.
        ready = false;
        return true;
    }

    @Override
    public void loadSubtitles(Subtitle subtitle) {
        // Passes the subtitle's file and language on as a SubtitleTrack; null stops the current
        // subtitles and clears the text.
        setVideoSource(subtitle != null ? new SubtitleTrack(subtitle.getFile(), subtitle.getLang()) : null);
    }
}
