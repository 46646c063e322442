/*
 * VideoView wrapper that keeps a "virtual" state while a seek or an early start is still in
 * progress. While isVirtual is true, getCurrentPosition, isPlaying and getVolume report the
 * requested target, the requested play state and the saved volume instead of the engine's values,
 * and pause and setVolume only record values. onPrepared, or onVideoSizeChanged when the size was
 * still 0, runs onPlaybackReady. That marks the view ready, applies any pending seek and calls
 * resyncPlayback to end the virtual state and bring the engine in line with playRequested. In HLS
 * mode, seeks requested before readiness are deferred, the music stream is muted during a seek,
 * and the engine is restarted after each seek completes. Caller listeners are kept in fields and
 * forwarded from this view's own callbacks.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.altarel.IMP.activity.video.subtitles.Subtitle;
import com.altarel.util.URL;

import unnamed.AppLog;
import unnamed.PlaybackControl;
import unnamed.PlaybackReadyListener;
import unnamed.SubtitleSynchronizer;
import unnamed.SubtitleTrack;
import unnamed.VideoLogListener;
import unnamed.VideoPlayer;
import unnamed.VideoPlayerHandler;
import unnamed.VideoZoomController;
import unnamed.VolumeControl;

public final class SystemVideoView extends VideoView implements
        OnCompletionListener,
        OnErrorListener,
        OnPreparedListener,
        VideoPlayer, BaseVideoView,
        VolumeControl, OnSeekCompleteListener, OnVideoSizeChangedListener {

    /**
     * Set by enableHLSPlaybackMode and never cleared here. It selects the HLS branches of start,
     * seekTo, setPlaybackState, onSeekComplete and onPlaybackReady.
     */
    private boolean hlsMode;

    /**
     * True from onPlaybackReady until it is cleared by setPlaybackState in HLS mode,
     * resetMediaPlayer or setIsPlaybackReady. isSeekable reports it, and in HLS mode seekTo issues
     * engine seeks only while it is true.
     */
    private boolean playbackReady;

    private boolean specialTranscoding;

    /**
     * The play state last requested through start, pause, stopPlayback or onCompletion. isPlaying
     * returns it while virtual, and resyncPlayback applies it to the engine.
     */
    private boolean playRequested;

    /**
     * While true, the engine's position and playing flag are not reported, and seekTo only records
     * a new target. It is cleared by resyncPlayback, onCompletion, onError, onDestroy and
     * restartSeekIfNeeded.
     */
    private boolean isVirtual;

    /**
     * Set on every size change the engine reports and read through isSizeChanged. Nothing here
     * resets it.
     */
    private boolean sizeChanged;

    /**
     * Null means no play state is pending. Set by setPlaybackState in HLS mode and applied in
     * onPlaybackReady.
     */
    private Boolean pendingPlay;

    private int videoWidth;

    private int videoHeight;

    /**
     * Volume level kept for restoring. -1 means none has been saved; onError, onDestroy and
     * onSeekCompleteHls restore it only when it is above -1.
     */
    private int savedVolume = -1;

    /**
     * Target of the seek last sent to the engine, whereas pendingSeekPosition is the target last
     * requested. restartSeekIfNeeded compares the two.
     */
    private int seekPosition;

    private int pendingSeekPosition;

    /**
     * Engine position from the last non-virtual getCurrentPosition call.
     */
    private int lastPosition;

    /**
     * First non-zero position that getCurrentPosition returned, or -1 until there is one.
     */
    private int initialPosition = -1;

    private SubtitleSynchronizer subtitleManager;

    private MediaPlayer.OnPreparedListener preparedListener;

    private MediaPlayer.OnCompletionListener completionListener;

    private MediaPlayer.OnErrorListener errorListener;

    private MediaPlayer.OnInfoListener infoListener;

    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    private PlaybackReadyListener playbackReadyListener;

    private PlaybackControl playbackListener;

    private MediaPlayer mediaPlayer;

    private VideoPlayerHandler messageHandler = new VideoPlayerHandler(this);
    private VideoZoomController zoomController = new VideoZoomController(this);

    private AudioManager audioManager;
    /**
     * True when the device model name contains "nexus" in any letter case. It enables the
     * restartingSeek branch of start.
     */
    private boolean nexusDevice;

    /**
     * Set by start on such a device when start arrives while virtual with a pending target. The
     * next onSeekComplete then calls onSeekCompleteHls, which clears it.
     */
    private boolean restartingSeek;

    /**
     * Suppresses the delayed size check in onPrepared for file URIs.
     */
    private boolean localFileUri;

    public SystemVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public SystemVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SystemVideoView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        nexusDevice = Build.MODEL.toLowerCase().contains("nexus");

        // The view registers itself with VideoView so its own callbacks run first. The public
        // setters below only store the caller's listeners, and these callbacks forward to them.
        super.setOnPreparedListener(this);
        super.setOnCompletionListener(this);
        super.setOnErrorListener(this);
    }

    private void clearSubtitles() {
        if (subtitleManager != null) {
            subtitleManager.stop();
        }
        if (playbackListener != null) {
            playbackListener.load("");
        }
    }

    /**
     * Starts the engine directly, bypassing start and its virtual-state logic. resyncPlayback uses
     * it after clearing isVirtual.
     */
    private void doStart() {

        AppLog.verbose("RP-VideoPlayer", "system: doStart.");

        playRequested = true;
        super.start();

        if (playbackListener != null) {
            playbackListener.onPause2();
        }
    }

    /**
     * Reads the engine without the virtual-state override. It is exposed through
     * readEnginePosition.
     */
    private int enginePosition() {
        return super.getCurrentPosition();
    }

    private boolean engineIsPlaying() {
        return super.isPlaying();
    }

    @Override
    public void setDataSource(Uri uri, int streamType) {
        super.setVideoURI(uri);
        // Only URIs whose scheme starts with "file" count as local. Any other scheme keeps the
        // delayed size check in onPrepared active.
        localFileUri = uri.getScheme().startsWith("file");
    }

    @Override
    public void setVideoSource(SubtitleTrack track) {

        clearSubtitles();

        if (track != null) {
            try {
                // The synchronizer is given mediaPlayer, which stays null until onPrepared has
                // run. Any exception while creating or starting it is logged, and playback goes
                // on.
                subtitleManager = new SubtitleSynchronizer(mediaPlayer, track.getFile(), new VideoLogListener(this));
                subtitleManager.start();
            }
            catch (Exception e) {
                AppLog.warning("RP-VideoPlayer", "There was a problem when loading subtitles", e);
            }
        }
    }

    @Override
    public void setPlaybackState(boolean playing, int position) {
        // The seek is issued first so pendingSeekPosition is recorded before start or pause. In
        // HLS mode, the requested state is kept in pendingPlay and playbackReady is cleared, so
        // start() takes the not-ready path. The state is then applied in onPlaybackReady.
        seekTo(position);

        if (hlsMode) {
            pendingPlay = playing;
            playbackReady = false;

            start();

            if (!playing) {
                pause();
            }
        }
        else {
            if (playing) {
                start();
            }
            else {
                pause();
            }
        }
    }

    @Override
    public void onDestroy() {
        AppLog.debug("RP-VideoPlayer", "system: on destroy.");

        // Engine listeners are removed so that late size, seek or info callbacks no longer reach
        // this view.
        zoomController.release();

        if (subtitleManager != null) {
            subtitleManager.stop();
            subtitleManager = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnInfoListener(null);
        }

        if (messageHandler != null) {
            messageHandler.release();
        }

        // isVirtual is cleared first because setVolume only records the value while virtual.
        // Clearing it makes the saved level actually get written to the stream.
        if (savedVolume > -1) {
            isVirtual = false;
            setVolume(savedVolume);
        }
    }

    /**
     * Ends an HLS seek. Unless a newer target forces another seek, it settles the play state,
     * clears restartingSeek and the virtual state, and writes back the volume saved when seekTo
     * muted the stream.
     */
    public void onSeekCompleteHls() {

        AppLog.verbose("RP-VideoPlayer", "system: onSeekCompleteHLS(" + isVirtual + ")");

        if (hlsMode) {
            if (!restartSeekIfNeeded()) {
                resyncPlayback();

                if (restartingSeek) {
                    restartingSeek = false;
                }

                isVirtual = false;
                if (savedVolume > -1) {
                    setVolume(savedVolume);
                }
                if (playbackListener != null) {
                    playbackListener.release();
                }
            }
        }
    }

    private boolean restartSeekIfNeeded() {
        AppLog.verbose("RP-VideoPlayer", "system: restartSeek(" + seekPosition + ", " + pendingSeekPosition + ")");

        // Example: seekTo(5000) issues an engine seek. seekTo(9000) then arrives while virtual and
        // only sets pendingSeekPosition to 9000. When the first seek completes, 9000 differs from
        // 5000, so isVirtual is cleared and seekTo(9000) reaches the engine. A pending target of 0
        // never triggers a restart.
        if (!restartingSeek && pendingSeekPosition != 0 && seekPosition != pendingSeekPosition) {
            // We got the event, but there was a new position set prior. Do the seek again.
            AppLog.verbose("RP-VideoPlayer", "system: seek restarting to:" + pendingSeekPosition);
            isVirtual = false;
            seekTo(pendingSeekPosition);
            return true;
        }
        return false;
    }

    @Override
    public VideoZoomController getVideoViewZoomController() {
        return zoomController;
    }

    @Override
    public void reset() {
        pause();
    }

    @Override
    public int getCurrentPosition() {
        int position;

        // While virtual, the requested target is returned, so callers see the seek position rather
        // than where the engine currently is.
        if (isVirtual) {
            position = pendingSeekPosition;
        }
        else {
            position = super.getCurrentPosition();
            lastPosition = position;
        }

        // The first non-zero value is kept, even when it is a virtual target.
        if (position != 0 && initialPosition == -1) {
            initialPosition = position;
        }

        AppLog.verbose("RP-VideoPlayer", "system: getCurrentPosition(" + isVirtual + "): " + position);

        return position;
    }

    @Override
    public void enableHLSPlaybackMode() {
        AppLog.debug("RP-VideoPlayer", "system: using HLS playback mode.");
        hlsMode = true;
    }

    @Override
    public boolean isReady() {
        return hlsMode;
    }

    @Override
    public boolean isBuffering() {
        return hlsMode;
    }

    @Override
    public boolean isSeekable() {
        return playbackReady;
    }

    @Override
    public int getMaxVolume() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        AppLog.verbose("RP-VideoPlayer", "system: getMaxVolume:" + maxVolume);
        return maxVolume;
    }

    @Override
    public int getVolume() {
        int volume = savedVolume;

        // While virtual with a saved level, the saved level is returned instead of the muted
        // stream; otherwise the stream is read and saved. Example: with the stream at 7, an HLS
        // seek mutes it to 0, yet getVolume returns 7 until the seek ends.
        if (!isVirtual || savedVolume < 0) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            savedVolume = volume;
        }

        AppLog.verbose("RP-VideoPlayer", "system: getVolume(" + isVirtual + "): " + volume);

        return volume;
    }

    @Override
    public boolean isPlaying() {
        boolean playing;

        // While virtual, the requested state is reported, so a start before readiness or during a
        // seek already reads as playing.
        if (isVirtual) {
            playing = playRequested;
        }
        else {
            playing = super.isPlaying();
        }

        AppLog.verbose("RP-VideoPlayer", "system: isPlaying(" + isVirtual + "): " + playing + ", engine=" + super.isPlaying());

        return playing;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion ends any virtual state and drops the play request, so isPlaying reports false
        // afterwards.
        isVirtual = false;
        playRequested = false;

        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean consumed = false;

        // The volume saved for a seek is restored before the caller's listener runs. Without a
        // listener, the error is reported as not consumed.
        if (savedVolume > -1) {
            isVirtual = false;
            setVolume(savedVolume);
        }

        if (errorListener != null) {
            consumed = errorListener.onError(mp, what, extra);
        }

        return consumed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The measured size is the video size times the zoom controller's scale, computed against
        // the parent's current size when there is a parent. Example: a 640 x 360 video at scale
        // 1.5 measures 960 x 540, with fractional pixels truncated. Until both dimensions are
        // known, the default VideoView measurement is used.
        if (videoWidth > 0 && videoHeight > 0) {
            View parent = (View)getParent();
            int surfaceWidth, surfaceHeight;

            if (parent != null) {
                surfaceWidth = parent.getWidth();
                surfaceHeight = parent.getHeight();
            }
            else {
                surfaceWidth = getDefaultSize(videoWidth, widthMeasureSpec);
                surfaceHeight = getDefaultSize(videoHeight, heightMeasureSpec);
            }

            zoomController.setSurfaceSize(surfaceWidth, surfaceHeight);

            AppLog.verbose("RP-VideoPlayer", "system: onMeasure surface size: " + surfaceWidth + "," + surfaceHeight);
            AppLog.verbose("RP-VideoPlayer", "system: onMeasure video size: " + videoWidth + "," + videoHeight);

            float scale = zoomController.getScaleForMeasurement();

            int newWidth = (int)(videoWidth * scale);
            int newHeight = (int)(videoHeight * scale);

            AppLog.verbose("RP-VideoPlayer", "system: onMeasure: new dimension: " + newWidth + "," + newHeight);
            setMeasuredDimension(newWidth, newHeight);
        }
        else {
            AppLog.verbose("RP-VideoPlayer", "system: onMeasure: not known video size");
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        AppLog.debug("RP-VideoPlayer", "system: onPrepared()");

        // Kept so that listeners set later and the subtitle synchronizer can reach the engine.
        // Listeners stored before preparation are attached just below.
        mediaPlayer = mp;

        if (bufferingListener != null) {
            mp.setOnBufferingUpdateListener(bufferingListener);
        }
        if (infoListener != null) {
            mp.setOnInfoListener(infoListener);
        }

        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();

        zoomController.setVideoSize(videoWidth, videoHeight);

        AppLog.debug("RP-VideoPlayer", "system: Natural video size: " + videoWidth + "," + videoHeight);

        // Size and seek callbacks can only be registered once the engine exists. onDestroy
        // unregisters them.
        mp.setOnVideoSizeChangedListener(this);
        mp.setOnSeekCompleteListener(this);

        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }

        // A zero width or height means the size is not known yet. In that case message 2 is posted
        // after 2000 ms, and onVideoSizeChanged later cancels it and runs onPlaybackReady. With a
        // known size, message 3 is posted after 1200 ms, but only for non-HLS, non-local sources
        // with special transcoding enabled.
        if (videoWidth != 0 && videoHeight != 0) {
            onPlaybackReady(mp);

            // Check after a delay whether the video size changed
            // while transcoding
            if (specialTranscoding && !hlsMode && !localFileUri) {
                AppLog.info("RP-VideoPlayer", " Setting the MSG_CHECK_VIDEO_SIZE_CHANGED message");
                messageHandler.sendEmptyMessageDelayed(3, 1200);
            }
        }
        else {
            AppLog.info("RP-VideoPlayer", " Setting the MSG_FORCE_PLAYBACK_ERROR message");
            messageHandler.sendEmptyMessageDelayed(2, 2000);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

        AppLog.verbose("RP-VideoPlayer", "system: onSeekComplete(" + isVirtual + "):" + mp.getCurrentPosition());

        // After an HLS seek the engine is started whenever it is not playing, even if pause was
        // requested. The requested state is applied by resyncPlayback when onSeekCompleteHls runs.
        if (hlsMode) {
            restartSeekIfNeeded();

            if (!super.isPlaying()) {
                AppLog.verbose("RP-VideoPlayer", "system: HLS (seek) start");
                super.start();
            }

            if (restartingSeek) {
                onSeekCompleteHls();
            }
        }
        else {
            // Without a newer target, resyncPlayback ends the virtual state and applies the
            // requested play state. A restarted seek clears isVirtual here as well.
            if (!restartSeekIfNeeded()) {
                resyncPlayback();
            }
            else {
                isVirtual = false;
            }

            if (playbackListener != null) {
                playbackListener.release();
            }
        }

    }

    /**
     * Runs once the engine reports a non-zero video size, called from onPrepared or from
     * onVideoSizeChanged.
     */
    private void onPlaybackReady(MediaPlayer mp) {

        AppLog.verbose("RP-VideoPlayer", "system: onPlaybackReady(" + isVirtual + ")");

        playbackReady = true;

        if (hlsMode) {
            // A state stored by setPlaybackState becomes the request only now, when the engine can
            // act on it.
            if (pendingPlay != null) {
                playRequested = pendingPlay;
                pendingPlay = null;
            }

            if (playbackListener != null) {
                playbackListener.show();
            }

            if (playbackReadyListener != null) {
                playbackReadyListener.onPlaybackReady();
            }

            // A target recorded by seekTo before readiness is sent straight to the engine.
            // super.seekTo is used because this class's seekTo only records the target while
            // virtual. A target of 0 skips the seek and resyncs at once.
            if (pendingSeekPosition > 0) {
                AppLog.verbose("RP-VideoPlayer", "system: onPlaybackReady - seek to:" + pendingSeekPosition);

                super.seekTo(pendingSeekPosition);

                if (playbackListener != null) {
                    playbackListener.onResume2();
                }
            }
            else {
                resyncPlayback();
            }
        }
        else {
            if (!restartSeekIfNeeded()) {
                resyncPlayback();
            }

            if (playbackListener != null) {
                playbackListener.show();
            }

            if (playbackReadyListener != null) {
                playbackReadyListener.onPlaybackReady();
            }
        }
    }

    /**
     * Does nothing unless virtual. isVirtual is cleared before acting because pause only records
     * the request while virtual. The engine is then started or paused only when its state differs
     * from playRequested.
     */
    private void resyncPlayback() {
        AppLog.verbose("RP-VideoPlayer", "system: resyncPlayback(" + isVirtual + "):" + playRequested);
        if (isVirtual) {
            isVirtual = false;

            if (playRequested) {
                if (!super.isPlaying()) {
                    AppLog.verbose("RP-VideoPlayer", "system: resyncPlayback - doStart");
                    doStart();
                }
            }
            else {
                if (super.isPlaying()) {
                    AppLog.verbose("RP-VideoPlayer", "system: resyncPlayback - pause");
                    pause();
                }
            }
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        int oldWidth = videoWidth;
        int oldHeight = videoHeight;

        sizeChanged = true;

        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();

        AppLog.debug("RP-VideoPlayer", "system: onVideoSizeChanged(" + videoWidth + "," + videoHeight + ")");

        zoomController.setVideoSize(videoWidth, videoHeight);

        // Only the first real size runs the readiness path. Later changes just update the zoom
        // controller and sizeChanged without requesting a new layout.
        if (oldWidth == 0 || oldHeight == 0) {
            requestLayout();

            messageHandler.removeMessages(2);

            onPlaybackReady(mp);
        }
    }

    @Override
    public void pause() {
        AppLog.verbose("RP-VideoPlayer", "system: pause(" + isVirtual + ")");

        playRequested = false;
        // While virtual, pause only clears the request. resyncPlayback applies it later.
        if (!isVirtual) {
            super.pause();

            if (playbackListener != null) {
                playbackListener.onStop2();
            }
        }
    }

    @Override
    public void seekTo(int position) {

        AppLog.verbose("RP-VideoPlayer", "system: seekTo: (" + isVirtual + ", " + position + ")");

        // The latest target is always recorded, even while a seek is in flight, so
        // restartSeekIfNeeded can follow it.
        pendingSeekPosition = position;

        if (!isVirtual) {
            if (hlsMode) {
                // isVirtual is set even before readiness, so later seekTo calls only update the
                // target until onPlaybackReady seeks to it.
                isVirtual = true;

                // Before readiness in HLS mode, only the target is kept. onPlaybackReady seeks to
                // it.
                if (playbackReady) {
                    seekPosition = position;
                    AppLog.verbose("RP-VideoPlayer", "system: do seekTo:" + seekPosition);
                    super.seekTo(seekPosition);

                    if (playbackListener != null) {
                        playbackListener.onResume2();
                    }

                    // Mute while seeking; the volume is restored once the seek completes
                    savedVolume = getVolume();
                    // The stream is muted directly because setVolume, while virtual, would only
                    // overwrite savedVolume with 0 and leave the stream unchanged.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

                    messageHandler.sendEmptyMessage(1);
                }
            }
            else {
                isVirtual = true;
                seekPosition = position;
                AppLog.verbose("RP-VideoPlayer", "do seekTo:" + seekPosition);
                super.seekTo(seekPosition);

                if (playbackListener != null) {
                    playbackListener.onResume2();
                }
            }
        }
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;

        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnInfoListener(infoListener);
        }
    }

    @Override
    public void setOnPlaybackReadyListener(PlaybackReadyListener listener) {
        playbackReadyListener = listener;
    }

    public void setOnPlaybackListener(PlaybackControl listener) {
        playbackListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setVolume(int percent) {
        AppLog.verbose("RP-VideoPlayer", "system: setVolume(" + isVirtual + "): " + percent);

        savedVolume = percent;

        if (!isVirtual) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percent, 0);
        }
    }

    @Override
    public void start() {
        AppLog.verbose("RP-VideoPlayer", "system: start (" + isVirtual + ")");
        playRequested = true;

        // Before readiness, the engine starts and the view goes virtual. When ready and not
        // virtual, it starts normally. While virtual, only the request is recorded, except on a
        // nexusDevice with a pending target, where the engine starts and restartingSeek is set.
        if (hlsMode) {
            if (!playbackReady) {
                AppLog.verbose("RP-VideoPlayer", "system: HLS start");
                isVirtual = true;
                super.start();
            }
            else if (!isVirtual) {
                AppLog.verbose("RP-VideoPlayer", "system: HLS start");
                super.start();

                if (playbackReady) {
                    if (playbackListener != null) {
                        playbackListener.onPause2();
                    }
                }
                else {
                    isVirtual = true;
                }
            }
            else if (nexusDevice && pendingSeekPosition > 0) {
                restartingSeek = true;
                super.start();
            }
        }
        else {
            // While virtual, only playRequested is set; resyncPlayback applies it once the seek or
            // readiness completes.
            if (!isVirtual) {
                super.start();

                // Starting before readiness marks the view virtual. onPlaybackReady then settles
                // the state.
                if (playbackReady) {
                    if (playbackListener != null) {
                        playbackListener.onPause2();
                    }
                }
                else {
                    isVirtual = true;
                }
            }
        }
    }

    @Override
    public void stopPlayback() {
        AppLog.debug("RP-VideoPlayer", "system: stopPlayback.");
        playRequested = false;

        // Cancels message 2, which onPrepared posts when no video size was known.
        messageHandler.removeMessages(2);

        super.stopPlayback();

        AppLog.debug("RP-VideoPlayer", "system: playback stopped.");

        if (playbackListener != null) {
            playbackListener.hide();
        }
    }

    /**
     * These static accessors give other classes read access to this view's private state and
     * engine readings.
     */
    static public PlaybackControl getPlaybackListener(SystemVideoView v) {
        return v.playbackListener;
    }

    static public int readEnginePosition(SystemVideoView v) {
        return v.enginePosition();
    }

    static public int getSeekPosition(SystemVideoView v) {
        return v.seekPosition;
    }

    static public boolean isEnginePlaying(SystemVideoView v) {
        return v.engineIsPlaying();
    }

    static public int getVideoHeight(SystemVideoView v) {
        return v.videoHeight;
    }

    static public int getVideoWidth(SystemVideoView v) {
        return v.videoWidth;
    }

    static public boolean isSpecialTranscoding(SystemVideoView v) {
        return v.specialTranscoding;
    }

    static public MediaPlayer getMediaPlayer(SystemVideoView v) {
        return v.mediaPlayer;
    }

    static public VideoPlayerHandler getMessageHandler(SystemVideoView v) {
        return v.messageHandler;
    }

    static public boolean isSizeChanged(SystemVideoView v) {
        return v.sizeChanged;
    }

    static public int getInitialPosition(SystemVideoView v) {
        return v.initialPosition;
    }

    static public int getLastPosition(SystemVideoView v) {
        return v.lastPosition;
    }

    /**
     * These setters change readiness and the virtual state directly, bypassing onPlaybackReady and
     * resyncPlayback.
     */
    public void setIsPlaybackReady(boolean result) {
        playbackReady = result;
    }


    public void setIsSpecialTranscodingHandling(boolean enable) {
        this.specialTranscoding = enable;
    }

    public void setIsVirtual(boolean isVirtual) {
        this.isVirtual = isVirtual;
    }

    // BaseVideoView: the same operations under the names the newer pages use

    private int defaultDuration;

    @Override
    public void setVideoURI(Uri uri, int deliveryType) {
        setDataSource(uri, deliveryType);
    }

    @Override
    public void setOnPlaybackListener(OnPlaybackListener listener) {
        // A null listener clears playbackListener. Any other listener is wrapped so it can be
        // stored as a PlaybackControl.
        setOnPlaybackListener(listener != null ? new PlaybackListenerControl(listener) : null);
    }

    @Override
    public void suspendPlayer() {
        reset();
    }

    @Override
    public void prepare() {
        onDestroy();
    }

    @Override
    public int getDefaultDuration() {
        // Only stored and returned; no playback code here reads it.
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

    /** The system view shows the video itself; it has no placeholder image. */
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
        // Falls back to the prepared engine when no player is passed. An IllegalStateException
        // from reset returns false and leaves playbackReady unchanged.
        MediaPlayer player = mp != null ? mp : mediaPlayer;
        if (player == null) {
            return false;
        }
        try {
            player.reset();
        } catch (IllegalStateException e) {
            return false;
        }
        playbackReady = false;
        return true;
    }

    @Override
    public void loadSubtitles(Subtitle subtitle) {
        // A null subtitle clears the current subtitles without loading new ones.
        setVideoSource(subtitle != null ? new SubtitleTrack(subtitle.getFile(), subtitle.getLang()) : null);
    }

}
