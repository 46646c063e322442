/*
 * Drives a story's playback. initialize() resets the clock and picks the audio tracks,
 * prepareInBackground() builds one frame extractor per visual track on the compositor's front and
 * back textures and seeks both to the clock, and onPrepared() counts prepared callbacks until
 * every expected visual and audio producer has reported, then enables the composition and tells
 * the prepared listener once. The extractors report each frame through onFrameStatus(), which
 * records per track the section, frame time and fresh and drop flags under timingLock for the
 * drawing side. start(), pause() and stopPlayback() fan out to the extractors, the playback
 * control and the audio players, while subclasses supply stop, release, seek and the running
 * clock. Story GL work runs on the compositor thread under renderLock.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.Context;
import com.altarel.IMP.ui.application.App;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.PowerManager;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.compositor.SectionTimeline;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.realtimes.gles.TextureSource;
import com.altarel.util.Logger;

/**
 * The base of the story players: the clock (playback time, paused, running), the two visual
 * tracks' extractors (left = track 0, right = track 1) with the frame each has ready, the audio
 * players, the compositor thread that draws, and the listeners. Subclasses run the clock.
 */
public abstract class CompositionEngine implements VisualExtractor.FrameCallback, PreparedListener,
        CompletionListener, ErrorListener, CompositionChangeListener {
    private static final String TAG = "RP-RT-Engine";

    /** Held around every GL call of the story renderers; they share one context. */
    public static final Object renderLock = new Object();

    /** Frame rate limit of the extractors (us between frames) and their read timeout (ms). */
    private static final long FRAME_INTERVAL_US = 33333;
    private static final long READ_TIMEOUT_MS = 2500;

    protected final EglWindowSurface surface;
    protected final Composition composition;
    protected final Activity activity;
    protected final EglCore glContext;

    protected volatile long playbackTimeMs;
    protected volatile long playbackTimeUs;
    /**
     * -1 means not set yet; initialize() puts all three back to -1.
     */
    protected volatile long pausedAt = -1;
    protected volatile long lastReportedMs = -1;
    protected volatile long lastProgressMs = -1;
    protected long durationMs;

    protected volatile boolean running;
    protected volatile boolean paused;
    /**
     * When true, onPrepared expects no audio producer at all.
     */
    protected boolean visualOnly = true;
    protected volatile boolean seekInProgress;
    protected volatile boolean releasePending;
    protected volatile boolean holdPosition;
    protected volatile boolean stepFrame;
    protected volatile long pendingStepTimeUs = -1;
    protected boolean readyCheckEnabled = true;
    protected boolean useGpuSync;
    protected int renderSettings;

    // frame flags of the two visual tracks, guarded by timingLock
    protected final Object timingLock = new Object();
    /**
     * Set by onFrameStatus for the track whose extractor reported; left is track 0, right is track
     * 1.
     */
    protected volatile VisualTrackSection leftSection;
    protected volatile VisualTrackSection rightSection;
    protected volatile boolean leftDropPending;
    protected volatile boolean rightDropPending;
    /**
     * True only when the last report was a new frame; any other status that is not the end sets it
     * false.
     */
    protected volatile boolean leftFrameFresh;
    protected volatile boolean rightFrameFresh;
    protected volatile long leftFrameTime = -1;
    protected volatile long rightFrameTime = -1;
    protected volatile long leftPendingTime = -1;
    protected int jitterCount;

    // players
    protected VisualExtractor leftMediaPlayer;
    protected VisualExtractor rightMediaPlayer;
    protected PlaybackControl playbackControl;
    protected AudioPlayer leftAudioPlayer;
    protected AudioPlayer rightAudioPlayer;
    protected AudioTrack audioTrack;
    protected AudioTrack passThroughTrack;
    protected AudioTrack secondaryPassThroughTrack;

    // drawing
    protected CompositionThread compositionThread;
    /**
     * compositor is copied from compositionThread in prepareInBackground, and both are cleared
     * together in releaseResources.
     */
    protected CompositionThread compositor;
    protected EglVisualSurface visualSurface;
    protected TextureSource textureSource;

    // listeners
    protected PreparedListener preparedListener;
    protected ErrorListener errorListener;
    protected CompletionListener completionListener;
    protected CompositionChangeListener seekCompleteListener;
    protected ControlsActionListener controlsListener;
    protected EngineProgressListener progressListener;

    /**
     * Counted under this object's monitor in initialize() and onPrepared(), because producers
     * report from their own threads.
     */
    private int preparedVisuals;
    private int preparedAudio;
    private boolean preparedReported;

    protected CompositionEngine(EglWindowSurface surface, Composition composition, Activity activity) {
        this.surface = surface;
        this.composition = composition;
        this.activity = activity;
        this.glContext = surface.getEglCore();
    }

    /** Resets the clock and reads the tracks of the composition. */
    protected void initialize() {
        running = false;
        paused = false;
        playbackTimeMs = 0;
        playbackTimeUs = 0;
        pausedAt = -1;
        lastReportedMs = -1;
        lastProgressMs = -1;
        leftDropPending = rightDropPending = false;
        leftFrameTime = rightFrameTime = leftPendingTime = -1;
        // The same monitor onPrepared counts under, so a reset and a count never interleave.
        synchronized (this) {
            preparedVisuals = preparedAudio = 0;
            preparedReported = false;
        }
        // The duration is the latest end among the composition's tracks.
        durationMs = composition.getMaxTrackEnd();
        audioTrack = composition.getCurrentAudioTrack();
        // Audio tracks 0 and 1 of the composition are the pass-through audio, kept beside the
        // current audio track.
        passThroughTrack = composition.getAudioTrack(0);
        secondaryPassThroughTrack = composition.getAudioTrack(1);
    }

    /**
     * Makes the two visual extractors on the compositor's textures and starts their decoding
     * threads. The prepared listener hears once the extractors and the audio players are prepared.
     */
    protected void prepareInBackground() {
        // Subclasses must have set compositionThread and visualSurface first; both are used here
        // unchecked.
        compositor = compositionThread;
        // the story's filter, once the texture source that draws it is in place
        compositor.setFilter(composition.getFilter());
        visualSurface.createTextures();
        // Left (track 0) draws into the front texture and its photos go to the front overlay
        // through TrackHost(true); right (track 1) uses the back ones.
        leftMediaPlayer = new VisualExtractor(FRAME_INTERVAL_US, READ_TIMEOUT_MS, new TrackHost(true),
                composition.getVisualTrack(0), surface, visualSurface.getFrontTexture(), this,
                composition.getProfile(), "L");
        rightMediaPlayer = new VisualExtractor(FRAME_INTERVAL_US, READ_TIMEOUT_MS, new TrackHost(false),
                composition.getVisualTrack(1), surface, visualSurface.getBackTexture(), this,
                composition.getProfile(), "R");
        // Each extractor reports preparation, errors and seek completion back to this engine.
        for (VisualExtractor extractor : new VisualExtractor[]{leftMediaPlayer, rightMediaPlayer}) {
            extractor.setPreparedListener(this);
            extractor.setErrorListener(this);
            extractor.setSeekListener(this);
            // the seek prepares the first section; start() runs the photo or video loop
            extractor.seekTo((int) playbackTimeMs);
        }
    }

    /** Sets the release as done, so that a new preparation can start. */
    protected void finishRelease() {
        releasePending = false;
        Logger.debug(TAG, "Engine release finished");
    }

    protected PowerManager.WakeLock createWakeLock() {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "realtimes:engine");
        // Not reference-counted, so one release frees the lock however often it was acquired;
        // acquireWakeLock still skips acquiring when it is held.
        lock.setReferenceCounted(false);
        return lock;
    }

    protected void acquireWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /** A held partial wake lock, for a page that plays outside an engine. */
    public static PowerManager.WakeLock acquireWakeLock() {
        // Uses the application context, since no activity is at hand here.
        PowerManager pm = (PowerManager) App.getInstance().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "realtimes:engine");
        lock.setReferenceCounted(false);
        lock.acquire();
        return lock;
    }

    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /** Stops and frees the extractors and the compositor, then lets go of the wake lock. */
    protected void releaseResources(PowerManager.WakeLock wakeLock) {
        for (VisualExtractor extractor : new VisualExtractor[]{leftMediaPlayer, rightMediaPlayer}) {
            if (extractor != null) {
                // Each extractor is stopped before it is released, then both are nulled so later
                // calls skip them.
                extractor.stop();
                extractor.release();
            }
        }
        leftMediaPlayer = rightMediaPlayer = null;
        if (compositionThread != null) {
            compositionThread.quit();
        }
        // Nulling the compositor and the surface sends sendProgress, toggleScaleMode and
        // updateOutputScaling down their no-surface paths.
        compositor = compositionThread = null;
        visualSurface = null;
        textureSource = null;
        releaseWakeLock(wakeLock);
    }

    public void start() {
        if (running && !paused) {
            return;
        }
        // Extractors start only when the clock was not running: pause() leaves them alone, so a
        // resume restarts just the audio side, while after stopPlayback() running is false and
        // they start again.
        boolean resuming = running;
        running = true;
        paused = false;
        if (!resuming) {
            if (leftMediaPlayer != null) leftMediaPlayer.start();
            if (rightMediaPlayer != null) rightMediaPlayer.start();
        }
        if (playbackControl != null) playbackControl.start();
        if (leftAudioPlayer != null) leftAudioPlayer.start();
        if (rightAudioPlayer != null) rightAudioPlayer.start();
    }

    public void pause() {
        if (!running) {
            return;
        }
        // The extractors keep going; only the paused flag and the audio side change.
        paused = true;
        if (playbackControl != null) playbackControl.pause();
        if (leftAudioPlayer != null) leftAudioPlayer.pause();
        if (rightAudioPlayer != null) rightAudioPlayer.pause();
    }

    /** Keeps the paused position while the page is away; start() resumes from it. */
    public void suspend() {
        pause();
        // Set after pause(); stopPlayback() clears it.
        holdPosition = true;
    }

    protected void stopPlayback() {
        running = false;
        paused = false;
        holdPosition = false;
        // Extractors are paused, not stopped, so a later start() can run them again.
        if (leftMediaPlayer != null) leftMediaPlayer.pause();
        if (rightMediaPlayer != null) rightMediaPlayer.pause();
        if (playbackControl != null) playbackControl.stop();
        if (leftAudioPlayer != null) leftAudioPlayer.stop();
        if (rightAudioPlayer != null) rightAudioPlayer.stop();
    }

    public abstract void stop();

    public abstract void release();

    public abstract void seekTo(int position);

    public boolean isPlaying() {
        return running && !paused;
    }

    public int getCurrentPosition() {
        return (int) playbackTimeMs;
    }

    public long getDuration() {
        return durationMs;
    }

    /** Reads the frame on screen into a bitmap and hands it to the listener. */
    public void sendProgress(final EngineProgressListener listener) {
        // Read once into a local, so a concurrent release cannot null it between the check and the
        // call.
        final CompositionThread thread = compositor;
        if (thread == null || visualSurface == null) {
            // With no compositor or surface the listener still hears, with null, on the calling
            // thread.
            listener.onLastFrameSaved(null);
            return;
        }
        thread.runOnThread(new Runnable() {
            @Override
            public void run() {
                // The bitmap has the output size; the frame is read on the compositor thread under
                // renderLock with the window surface current, and the listener hears on that
                // thread.
                Bitmap frame = Bitmap.createBitmap(composition.getProfile().getResizedWidth(),
                        composition.getProfile().getResizedHeight(), Bitmap.Config.ARGB_8888);
                synchronized (renderLock) {
                    surface.makeCurrent(true);
                    visualSurface.saveFrame(frame);
                }
                listener.onLastFrameSaved(frame);
            }
        });
    }

    public PhotoExtractor.Scaling toggleScaleMode() {
        if (visualSurface == null) {
            return null;
        }
        // refresh(false) redraws with the new mode; with no surface the method returns null.
        PhotoExtractor.Scaling scaling = visualSurface.toggleScalingMode();
        if (compositor != null) compositor.refresh(false);
        return scaling;
    }

    public PhotoExtractor.Scaling updateOutputScaling(PhotoExtractor.Scaling scaling, int width, int height,
                                                      int offsetX, int offsetY, float zoom) {
        if (visualSurface == null) {
            // With no surface, the scaling passed in comes back unchanged.
            return scaling;
        }
        PhotoExtractor.Scaling result = visualSurface.resize(scaling, width, height, offsetX, offsetY, zoom);
        if (compositor != null) compositor.refresh(false);
        return result;
    }

    /** Deletes the narration recorded in this session. */
    public void deleteTemporaryFiles() {
        // Only a recorder has a file to delete; any other playback control is left alone.
        if (playbackControl instanceof AudioRecorder) {
            ((AudioRecorder) playbackControl).deleteRecording();
        }
    }

    public void setPreparedListener(PreparedListener listener) {
        preparedListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setCompositionChangeListener(CompositionChangeListener listener) {
        seekCompleteListener = listener;
    }

    public void setControlsActionListener(ControlsActionListener listener) {
        controlsListener = listener;
    }

    public void setProgressListener(EngineProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Sets the same field as setProgressListener; the later call wins.
     */
    public void setEngineProgressListener(EngineProgressListener listener) {
        progressListener = listener;
    }

    protected MediaProducerWrapper producer() {
        // An engine that is not a player hands null to its listeners.
        return this instanceof CompositionPlayer ? new MediaProducerWrapper((CompositionPlayer) this) : null;
    }

    // frames of the visual tracks
    @Override
    public void onFrameStatus(FrameConsumer consumer, long timeUs, VisualExtractor.OutputStatus status,
                              TrackSection currentSection) {
        // End of stream leaves the track's last frame state as it was.
        if (status == VisualExtractor.OutputStatus.endOfStream) {
            return;
        }
        synchronized (timingLock) {
            // A report is matched to a track by extractor identity and any other consumer is
            // ignored; every status that reaches here sets drop pending, while fresh is true only
            // for a new frame.
            if (consumer == leftMediaPlayer) {
                leftSection = (VisualTrackSection) currentSection;
                leftFrameTime = timeUs;
                leftFrameFresh = status == VisualExtractor.OutputStatus.newFrame;
                leftDropPending = true;
            } else if (consumer == rightMediaPlayer) {
                rightSection = (VisualTrackSection) currentSection;
                rightFrameTime = timeUs;
                rightFrameFresh = status == VisualExtractor.OutputStatus.newFrame;
                rightDropPending = true;
            }
        }
    }

    // producers' callbacks
    @Override
    public void onPrepared(MediaProducerWrapper mediaProducer, boolean startImmediately) {
        boolean allPrepared;
        synchronized (this) {
            // Every producer that is not a visual extractor counts as audio.
            if (mediaProducer.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor) {
                preparedVisuals++;
            } else {
                preparedAudio++;
            }
            // The conditional binds loosest, so visualOnly gives 0 and otherwise there is one per
            // present playback control and audio player; a recorder plus a left player only gives
            // 2.
            int expectedAudio = visualOnly ? 0 : (playbackControl != null ? 1 : 0)
                    + (leftAudioPlayer != null ? 1 : 0) + (rightAudioPlayer != null ? 1 : 0);
            // An extractor with nothing to show at the start (its first section comes later)
            // completes its seek without preparing anything.
            int expectedVisuals = 0;
            for (int track = 0; track < 2; track++) {
                SectionTimeline timeline = composition.getVisualTrack(track);
                // At a clock of 0 ms a track whose first section starts at 500 ms counts (500 <
                // 750), one starting at 2000 ms does not.
                if (timeline.getSectionAt(playbackTimeMs) != null
                        || timeline.getNextSectionStart(playbackTimeMs) < playbackTimeMs + 750) {
                    expectedVisuals++;
                }
            }
            // With two counted tracks and two expected audio producers, this turns true at the
            // fourth callback; preparedReported keeps it to once per initialize().
            allPrepared = preparedVisuals >= expectedVisuals && preparedAudio >= expectedAudio && !preparedReported;
            preparedReported |= allPrepared;
        }
        Logger.debug(TAG, "Producer prepared: " + mediaProducer.getProducerName() + (allPrepared ? " (all)" : ""));
        if (allPrepared) {
            // The composition is enabled before the listener hears.
            composition.setEnabled(true);
            if (preparedListener != null) {
                preparedListener.onPrepared(producer(), false);
            }
        }
    }

    @Override
    public void onCompletion(MediaProducerWrapper mediaProducer) {
        Logger.debug(TAG, "Producer completed: " + mediaProducer.getProducerName());
    }

    @Override
    public boolean onError(MediaProducerWrapper mediaProducer, int what, long extra) {
        Logger.error(TAG, "Producer error " + what + " at " + extra);
        // Returns false, not handled, when no listener is set.
        return errorListener != null && errorListener.onError(mediaProducer, what, extra);
    }

    /** Photos of one visual track: loaded into that track's overlay texture on the GL thread. */
    private final class TrackHost implements PlaybackHost {
        /**
         * Picks the front or the back overlay for this track's photos.
         */
        private final boolean front;
        /**
         * Generated on the first photo and reused for every later photo of this track.
         */
        private int texture = -1;

        TrackHost(boolean front) {
            this.front = front;
        }

        @Override
        public void onPhotoReady(final PhotoExtractor photo) {
            // Until prepareInBackground copies it, compositor is null and compositionThread is
            // used; with neither thread the photo is dropped.
            CompositionThread thread = compositor != null ? compositor : compositionThread;
            if (thread == null) {
                return;
            }
            thread.runOnThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (renderLock) {
                        // Texture creation and upload need the shared context current on this
                        // thread, under renderLock like every story GL call.
                        surface.makeCurrent(true);
                        if (texture == -1) {
                            int[] ids = new int[1];
                            GLES20.glGenTextures(1, ids, 0);
                            texture = ids[0];
                        }
                        photo.loadTexture(texture);
                        if (front) {
                            visualSurface.setFrontOverlayTexture(texture);
                        } else {
                            visualSurface.setBackOverlayTexture(texture);
                        }
                    }
                }
            });
        }

        @Override
        public void onPhotoStopped(int rotation) {
            Logger.debug(TAG, "Photo display stopped on " + (front ? "front" : "back") + " track");
        }
    }
}
