/*
 * Wraps HelixVideoView so playback requests made before the player is ready are recorded and
 * applied once it is. The view registers itself as the base class's prepared, completion and error
 * listener, and as the MediaPlayer's size-change and seek-complete listener, then forwards these
 * events to client listeners held in fields. Before ready, seekTo, start and pause only record
 * seekPosition and playRequested, and getCurrentPosition and isPlaying report those records.
 * onPrepared or the first nonzero size change calls onPlaybackReady, which issues any pending seek
 * and waits for onSeekComplete before starting or pausing. onMeasure scales the natural video size
 * through the zoom controller.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

import com.zaldevel.ndkplayer.HelixVideoView;

import unnamed.AppLog;
import unnamed.PlaybackControl;
import unnamed.PlaybackReadyListener;
import unnamed.SubtitleSynchronizer;
import unnamed.SubtitleTrack;
import unnamed.VideoPlayer;
import unnamed.LogForwarder;
import unnamed.VideoZoomController;

public final class HelixVideoViewEx extends HelixVideoView implements MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, VideoPlayer {

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    /**
     * Buffering and info listeners are kept because the MediaPlayer exists only after onPrepared;
     * their setters also apply them at once if it already exists.
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    MediaPlayer.OnInfoListener infoListener;
    private int videoWidth;
    private int videoHeight;
    private MediaPlayer mediaPlayer;
    private PlaybackControl playbackListener;
    private PlaybackReadyListener playbackReadyListener;
    private VideoZoomController zoomController = new VideoZoomController(this);
    /**
     * playRequested and seekPosition hold the start or pause and seek requests made before ready;
     * onPlaybackReady applies them.
     */
    private boolean playRequested;
    private int seekPosition;
    /**
     * False until onPlaybackReady runs, and set back to false while that method's pending seek
     * completes.
     */
    private boolean ready;
    /**
     * The seek target in effect before the latest real seek; onPlaybackReady compares it with
     * seekPosition to tell whether the pending seek has already been issued.
     */
    private int lastSeekPosition;
    private SubtitleSynchronizer subtitleLoader;


    public HelixVideoViewEx(Context context) {
        super(context);
        init(context);
    }

    public HelixVideoViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HelixVideoViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public static PlaybackControl getPlaybackListener(HelixVideoViewEx instance) {
        return instance.playbackListener;
    }

    private void init(Context context) {
        // Client listeners from the public setters go into fields instead of replacing these, so
        // these callbacks stay registered and forward to the clients.
        super.setOnPreparedListener(this);
        super.setOnCompletionListener(this);
        super.setOnErrorListener(this);
    }

    private void onPlaybackReady(MediaPlayer mp) {

        AppLog.debug("RP-VideoPlayer", "helix: playback is ready.");
        ready = true;

        // A pending seek runs first. For example, seekTo(5000) before preparation leaves
        // seekPosition 5000 and lastSeekPosition 0; ready is set just before this branch so seekTo
        // really seeks, which makes lastSeekPosition 5000, then ready drops to false.
        // onSeekComplete calls this method again, the two values now match, and the requested
        // start or pause runs with both listeners notified. A zero seekPosition skips the seek.
        if (seekPosition != 0 && lastSeekPosition != seekPosition) {

            seekTo(seekPosition);
            ready = false;
        } else {
            if (playRequested) {
                startPlayback();
            } else {
                pause();
            }

            if (playbackListener != null)
                playbackListener.show();
            if (playbackReadyListener != null)
                playbackReadyListener.onPlaybackReady();
        }
    }

    private void loadSubtitles(SubtitleTrack subtitle) {
        try {
            // The synchronizer is bound to the player captured in onPrepared; any failure is
            // logged, not thrown.
            subtitleLoader = new SubtitleSynchronizer(mediaPlayer, subtitle.getFile(), new LogForwarder(this));
            subtitleLoader.start();
        } catch (Exception e) {
            AppLog.warning("RP-VideoPlayer", "There was a problem when loading subtitles", e);
        }
    }

    private void startPlayback() {

        AppLog.debug("RP-VideoPlayer", "helix: playback started.");
        super.start();
        if (playbackListener != null)
            playbackListener.onPause2();
    }

    private void clearSubtitles() {
        if (subtitleLoader != null) {
            subtitleLoader.stop();
        }

        playbackListener.load("");
    }

    @Override
    public void prepare() {
        AppLog.debug("RP-VideoPlayer", "helix: on destroy.");
        // Releases the zoom controller and detaches the size and seek listeners added in
        // onPrepared; the player itself keeps running.
        zoomController.release();

        if (mediaPlayer != null) {

            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
        }
    }

    @Override
    public void setDataSource(Uri vUri, int startPosition) {

        // startPosition is not used here; a start point reaches this view through seekTo, as
        // setPlaybackState does.
        super.setVideoURI(vUri, "YOUR_HELIX_LICENSE_KEY");
    }

    @Override
    public void setVideoSource(SubtitleTrack subTrack) {
        // Any running synchronizer is stopped before a new one starts, and a null track only
        // clears.
        clearSubtitles();

        if (subTrack != null) {
            loadSubtitles(subTrack);
        }
    }

    @Override
    public void setPlaybackState(boolean isPlaying, int position) {
        seekTo(position);

        if (isPlaying) {
            start();
        } else {
            pause();
        }
    }

    @Override
    public void enableHLSPlaybackMode() {

    }

    @Override
    public void reset() {
        pause();
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public int getCurrentPosition() {
        // Before ready, the requested seek target is reported instead of the player's position.
        if (!ready)
            return seekPosition;
        return super.getCurrentPosition();
    }

    @Override
    public VideoZoomController getVideoViewZoomController() {
        return zoomController;
    }

    @Override
    public boolean isPlaying() {
        if (ready)
            return super.isPlaying();
        return playRequested;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (completionListener != null)
            completionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (errorListener != null)
            return errorListener.onError(mp, what, extra);
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until the natural size is known, the base measurement is used. After that, the parent's
        // current size, or default sizes when there is no parent, becomes the surface size given
        // to the zoom controller. The natural size times the controller's scale becomes the
        // measured size regardless of the specs, so 1280 by 720 at scale 0.5 measures 640 by 360.
        if (videoWidth > 0 && videoHeight > 0) {
            int width;
            int height;

            View parent = (View) getParent();
            if (parent != null) {
                width = parent.getWidth();
                height = parent.getHeight();
            } else {
                width = getDefaultSize(videoWidth, widthMeasureSpec);
                height = getDefaultSize(videoHeight, heightMeasureSpec);
            }

            zoomController.setSurfaceSize(width, height);
            AppLog.verbose("RP-VideoPlayer", "helix: onMeasure surface size: " + width + "," + height);
            AppLog.verbose("RP-VideoPlayer", "helix: onMeasure video size: " + videoWidth + ","
                    + videoHeight);

            float scale = zoomController.getScaleForMeasurement();

            width = (int) (videoWidth * scale);
            height = (int) (videoHeight * scale);
            AppLog.verbose("RP-VideoPlayer", "helix: onMeasure: new dimension: " + width + "," + height);

            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        AppLog.debug("RP-VideoPlayer", "helix: onPrepared:");
        // The player is only reachable through this callback, so it is kept for the later seek,
        // subtitle and listener calls.
        mediaPlayer = mp;

        if (bufferingListener != null)
            mp.setOnBufferingUpdateListener(bufferingListener);

        if (infoListener != null)
            mp.setOnInfoListener(infoListener);

        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        zoomController.setVideoSize(videoWidth, videoHeight);
        AppLog.debug("RP-VideoPlayer", "helix: Natural video size: " + videoWidth + "," + videoHeight);

        mp.setOnVideoSizeChangedListener(this);
        mp.setOnSeekCompleteListener(this);

        if (preparedListener != null)
            preparedListener.onPrepared(mp);

        // The client's prepared listener has already run by this point; with a zero video size,
        // readiness waits for onVideoSizeChanged.
        if (videoWidth != 0 && videoHeight != 0) {
            onPlaybackReady(mp);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

        AppLog.debug("RP-VideoPlayer", "helix: seek complete");
        // Seeks made before ready are only recorded, so a completed seek while not ready is the
        // one from onPlaybackReady, and readiness finishes here; release is called after every
        // seek.
        if (!ready)
            onPlaybackReady(mp);

        if (playbackListener != null) {
            playbackListener.release();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        int oldWidth = this.videoWidth;
        int oldHeight = this.videoHeight;

        // The size comes from the player, not the arguments. Only a change away from a zero size
        // triggers a layout and readiness, which covers players that report no size in onPrepared.
        this.videoWidth = mp.getVideoWidth();
        this.videoHeight = mp.getVideoHeight();
        zoomController.setVideoSize(this.videoWidth, this.videoHeight);
        AppLog.debug("RP-VideoPlayer", "helix: Video size changed. New natural video size: " + videoWidth + ","
                + videoHeight);

        if (oldWidth == 0 || oldHeight == 0) {
            requestLayout();
            onPlaybackReady(mp);
        }
    }

    @Override
    public void pause() {

        // Before ready, only the request is recorded; after that the player pauses and the
        // listener gets onStop2.
        if (!ready) {
            playRequested = false;
        } else {
            super.pause();
            if (playbackListener != null) {

                playbackListener.onStop2();
            }
        }
    }

    @Override
    public void seekTo(int position) {

        AppLog.debug("RP-VideoPlayer", "helix: seeking to:" + position);
        // Before ready, only the target is recorded. After that, the previous target moves to
        // lastSeekPosition, the player seeks and the listener gets onResume2.
        if (!ready) {

            seekPosition = position;
        } else {
            lastSeekPosition = seekPosition;
            seekPosition = position;
            super.seekTo(position);

            if (playbackListener != null) {

                playbackListener.onResume2();
            }
        }
    }

    @Override
    public void setMediaController(MediaController controller) {

        super.setMediaController(controller);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener) {

        this.bufferingListener = bufferingUpdateListener;

        if (mediaPlayer != null)
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {

        this.completionListener = completionListener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener errorListener) {

        this.errorListener = errorListener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener infoListener) {

        this.infoListener = infoListener;

        if (mediaPlayer != null)
            mediaPlayer.setOnInfoListener(infoListener);
    }

    public void setOnPlaybackListener(PlaybackControl client) {

        this.playbackListener = client;
    }

    public void setOnPlaybackListener(BaseVideoView.OnPlaybackListener listener) {
        setOnPlaybackListener(listener != null ? new PlaybackListenerControl(listener) : null);
    }

    @Override
    public void setOnPlaybackReadyListener(PlaybackReadyListener client) {

        playbackReadyListener = client;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {

        this.preparedListener = onPreparedListener;
    }

    @Override
    public void start() {

        // Before ready, the request is recorded and the base start is still called; after that,
        // startPlayback also notifies the listener.
        if (!ready) {

            playRequested = true;
            super.start();
        } else startPlayback();
    }

    @Override
    public void stopPlayback() {
        AppLog.debug("RP-VideoPlayer", "helix: stopPlayback.");
        super.stopPlayback();
        AppLog.debug("RP-VideoPlayer", "helix: playback stopped.");

        if (playbackListener != null) {
            playbackListener.hide();
        }
    }
}
