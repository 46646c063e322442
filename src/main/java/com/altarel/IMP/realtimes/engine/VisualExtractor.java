/*
 * Plays one visual layer of a timeline: for the section at the current time it either decodes
 * video samples with MediaCodec onto a shared SurfaceTexture or paces photo and text frames
 * against the clock, and it reports each frame through a FrameCallback. Section changes and seeks
 * arrive through setCurrentTime and seekTo, which drive updateSection and seekInternal; preparing
 * a section runs on its own thread, and playback then runs on a video or photo thread started by
 * start(). The renderer acknowledges each frame through onFrameConsumed, which wakes the loop
 * waiting on frameLock. The stopped flag under stateLock is cleared when a loop begins and set
 * when it ends, and start, release and waitForStop depend on that pairing. The expected order is
 * prepare (via setCurrentTime or seekTo), start, then pause or stop, and finally release.
 */
package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.Surface;

import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.compositor.BlankVisualSection;
import com.altarel.IMP.realtimes.compositor.SectionTimeline;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Extracts any kind of visual content (photos, videos, text)
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VisualExtractor implements Runnable, ExtractorCallbacks, SurfaceTexture.OnFrameAvailableListener,
                                        FrameConsumer, PhotoExtractor.PhotoCallback
{

    /**
     * Receives each frame event with the output time in microseconds and the section current at
     * that moment; notifyFrame is the only caller, used by the decode loop, the photo loop and
     * onFrameAvailable.
     */
    public interface FrameCallback
    {
        public void onFrameStatus(FrameConsumer consumer, long timeUs, OutputStatus status,
                                  TrackSection currentSection);
    }

    /**
     * newFrame is sent when a decoded or timed frame is ready; sameFrame is sent when a late video
     * frame is dropped, so the consumer keeps the previous picture.
     */
    public enum OutputStatus
    {
        newFrame,
        sameFrame,
        endOfStream
    };

    private static final String RP_RT_ENGINE = "RP-RT-Engine";

    /**
     * Presentation time in microseconds up to which decoded frames are released without rendering
     * after a seek inside a video; -1 means no silent seek is pending. seekWithinVideo sets it and
     * decodeLoop clears it at the first frame past it.
     */
    private int silentSeekTime = -1;

    // timeout in milliseconds
    private long outputTimeoutMs;

    private VisualTrackSection.MediaType mediaType;
    /**
     * Minimum gap between photo frames, compared in photoLoop against microsecond clock values; it
     * is filled from the constructor's maxFrameRateMs argument as given.
     */
    private long frameIntervalUs;
    /**
     * Clock time of the last photo frame sent. The sentinel -frameIntervalUs - 1 puts the
     * threshold lastPhotoTime + frameIntervalUs at -1, so any clock value of 0 or more qualifies
     * at once.
     */
    private volatile long lastPhotoTime;
    /**
     * Timeline clock in microseconds, set through setCurrentTime; prepareAsync resets it to -1 so
     * the next setCurrentTime always counts as a change.
     */
    private volatile long currentTimeUs;

    private PreparedListener preparedListener;
    private CompositionChangeListener seekListener;
    private ErrorListener errorListener;

    private MediaExtractor extractor;
    private PhotoExtractor rotator;
    
    /**
     * Passed to the listeners as the source of errors and seek completions.
     */
    private MediaProducerWrapper producer = new MediaProducerWrapper(this);

    private MediaCodec decoder;
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Handshake between the render side and the loops: a loop clears it before emitting a frame
     * and waits on frameLock, and onFrameConsumed sets it and notifies.
     */
    private volatile boolean frameConsumed;
    /**
     * Added to scaled decoder timestamps to map media time onto timeline microseconds;
     * prepareVideo builds it from the section's start time and offset.
     */
    private long timeOffsetUs;
    /**
     * Timeline time in microseconds that the renderer last reported in onFrameConsumed; decoded
     * frames more than 33 ms older than this are dropped. seekWithinVideo sets it to -1 so that no
     * frame counts as late until the renderer reports a new time.
     */
    private volatile long nextDrawTime;

    private Thread videoThread, photoThread;

    /**
     * Shared between the caller, prepare and playback threads; volatile so that the loops see stop
     * and pause requests without taking a lock.
     */
    private volatile boolean stopRequested, preparing, stopped, paused, started;
    /**
     * True from seekTo until notifySeekComplete; seekTo, prepareAsync and stopInternal poll this
     * flag and preparing before they go ahead.
     */
    private volatile boolean seeking;
    /**
     * Target in milliseconds of a seek waiting for a different section to be prepared; -1 when no
     * such seek is pending.
     */
    private int seekTarget;

    private boolean prepared;
    private int videoTrack;

    /**
     * endSection records the section whose decoder reached end of stream, and
     * isCurrentSectionEnded reads it.
     */
    private VisualTrackSection currentSection, endSection;
    private final SectionTimeline timeline;

    // rate at which the original video will be played during playback (original speed=1)
    private float playbackRate;

    private SurfaceTexture surfaceTexture;
    private Surface outputSurface;
    private FrameCallback frameCallback;
    private PlaybackHost host;
    private HelixVideoTranscoder.Profile profile;
    private String tag; // tag used to identify this extractor's logging

    /**
     * stateLock guards the stopped and stopRequested transitions and wakes waitForStop; frameLock
     * pairs frameConsumed with wait and notifyAll.
     */
    private final Object stateLock = new Object();
    private final Object frameLock = new Object();
    /**
     * When false, prepareVideo turns away videos whose shorter side is over 720 pixels and shows
     * the placeholder instead.
     */
    private boolean highResAllowed;
    /**
     * Rotation reported by photo preparation; it is passed to the host when a photo section stops.
     */
    private int rotation;

    public VisualExtractor(long maxFrameRateMs, long readTimeoutMs, PlaybackHost host, SectionTimeline timeline,
                           EglWindowSurface displaySurface, SurfaceTexture surfaceTexture, FrameCallback callback,
                           HelixVideoTranscoder.Profile profile, String logTag)
    {
        // The instance starts in the stopped state, so a first start() is allowed and waitForStop
        // returns at once.
        frameIntervalUs = maxFrameRateMs;
        outputTimeoutMs = readTimeoutMs;
        this.surfaceTexture = surfaceTexture;
        prepared = preparing = false;

        frameCallback = callback;
        this.timeline = timeline;
        this.profile = profile;
        synchronized (stateLock) {
            stopped = true;
        }
        timeOffsetUs = 0;
        this.host = host;
        currentTimeUs = -1;
        this.tag = logTag;

        seekTarget = -1;
        seeking = false;

        // One PhotoExtractor serves every photo and text section and the placeholder, and it is
        // sized to the profile's resized output.
        if (rotator == null)
            rotator = new PhotoExtractor(profile.getResizedWidth(), profile.getResizedHeight(), this);
        rotator.configure(timeline, profile.getResizedWidth(), profile.getResizedHeight());
    }

    /**
     * Completes a pending seek and notifies the seek listener
     */
    private void finishSeek()
    {
        // Runs once the target section is prepared. seekInternal now finds that section equal to
        // currentSection and seeks inside it, but because seekTarget is still set it sends no
        // completion of its own. seekTarget is then cleared and notifySeekComplete fires exactly
        // once.
        seekInternal(seekTarget);
        // Clearing paused makes the next start() build a new decoder instead of resuming the old
        // one.
        paused = false;
        Logger.debug(RP_RT_ENGINE, "VE" + tag + " Seek(long) complete to " + seekTarget);
        seekTarget = -1;
        notifySeekComplete();
    }

    /**
     * Loops in order to read video frames and decode them. The loop will block until the frame is actually consumed by
     * the rendering.
     */
    private void decodeLoop()
    {
        // Input buffers are indexed by the value that dequeueInputBuffer returns.
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();

        boolean outputDone = false, inputDone = false;
        long readStart = -1;

        // Cleared so that isCurrentSectionEnded does not see an end of stream left over from an
        // earlier run.
        endSection = null;
        // Marks the loop as running; the finally block in run() sets stopped back to true.
        synchronized (stateLock) {
            stopped = false;
        }

        while (!outputDone) {

            // Checked on every pass. pause() and stop() also interrupt the thread, so a pending
            // frame wait ends and the thread returns here.
            if (stopRequested || paused) {
                Logger.debug(RP_RT_ENGINE, "VE" + tag + " Stopping/pausing video play.");
                return;
            }

            if (!inputDone) {
                // Feeds at most one sample per pass; the timeout is in microseconds, so this waits
                // 2 ms.
                int inputBufIndex = decoder.dequeueInputBuffer(2000);
                if (inputBufIndex >= 0) {
                    // Records when the first input buffer was obtained, so the first decoded
                    // output can log the startup lag; readStart is then set to 0 so the lag is
                    // logged only once.
                    if (readStart == -1)
                        readStart = System.nanoTime();

                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    inputBuf.rewind();
                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    // A negative size means the track has no more samples. An empty buffer flagged
                    // as end of stream lets the decoder drain and later emit its own end-of-stream
                    // output.
                    if (chunkSize < 0) {
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                    else {
                        // Only the selected track should deliver samples; a mismatch is logged,
                        // but the sample is still queued.
                        if (extractor.getSampleTrackIndex() != videoTrack) {
                            Logger.warn(RP_RT_ENGINE,
                                     "VE" + tag + " WEIRD: got sample from track " + extractor.getSampleTrackIndex()
                                             + ", expected " + videoTrack);
                        }
                        long presentationTimeUs = extractor.getSampleTime();
                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0);
                        // Advancing after queueing makes the next pass read the following sample.
                        extractor.advance();
                    }
                }
            }

            if (!outputDone) {
                // Also waits at most 2 ms, so input feeding and output draining take turns in the
                // same loop.
                int decoderStatus = decoder.dequeueOutputBuffer(info, 2000);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                }
                else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not important for us, since only using surface output
                }
                else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // With surface output the new format only needs to be read; its value is not
                    // used.
                    decoder.getOutputFormat();
                }
                else if (decoderStatus < 0) {
                    // Other negative codes are reported as -4008, and the loop keeps going.
                    Logger.error(RP_RT_ENGINE,
                             "VE" + tag + " Unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
                    if (errorListener != null)
                        errorListener.onError(producer, -4008, decoderStatus);
                }
                else {
                    if (readStart != 0) {
                        long readEnd = System.nanoTime();
                        Logger.debug(RP_RT_ENGINE, "VE" + tag + " startup lag " + ((readEnd - readStart) / 1000000.0)
                                + " ms");
                        readStart = 0;
                    }
                    // Zero-size buffers, such as the end-of-stream buffer, carry no picture and
                    // are not rendered.
                    boolean doRender = (info.size != 0);

                    // As soon as we call releaseOutputBuffer, the buffer will be forwarded
                    // to SurfaceTexture to convert to a texture. The API doesn't guarantee
                    // that the texture will be available before the call returns, so we
                    // need to wait for the onFrameAvailable callback to fire.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Ends the loop after this buffer and records which section reached its
                        // end.
                        outputDone = true;
                        endSection = currentSection;
                    }
                    
                    // Maps the frame onto the timeline: at 2,000,000 us with rate 0.5 and offset
                    // 10,000,000 us, outputTs is 11,000,000 us.
                    long outputTs = (long) (info.presentationTimeUs*playbackRate + timeOffsetUs);
                    
                    // we will do what's called 'silent seek', which means to decode output
                    // but release buffers without rendering
                    boolean seeking = false;
                    // After a seek the decoder starts from the previous sync frame, so frames up
                    // to the target are decoded but hidden. For example, a seek to 4,500 ms hides
                    // the frames from 4,000,000 to 4,500,000 us, and the first later frame clears
                    // silentSeekTime. This local seeking flag is separate from the field of the
                    // same name.
                    if (silentSeekTime != -1 && info.presentationTimeUs <= silentSeekTime) {
                        Logger.debug(RP_RT_ENGINE, "VE" + tag + " Silent seeking from I-frame at " + outputTs / 1000);
                        doRender = false;
                        seeking = true;
                    }
                    else
                        silentSeekTime = -1;
                        
                    // skip drawing frames that are already behind the next draw time
                    if (!seeking && outputTs < nextDrawTime - 33000) {
                    	
                    	Logger.warn(RP_RT_ENGINE,
                    			"VE" + tag + "  Skip surface drawing frame with timestamp:" + outputTs / 1000 +
                    			" as next draw time is:" + nextDrawTime / 1000);

                        notifyFrame((long)(info.presentationTimeUs*playbackRate + timeOffsetUs), OutputStatus.sameFrame);
                        doRender = false;
                    }
                    // A consumption signalled for an earlier, skipped frame must not count for
                    // this one.
                    if (doRender)
                        frameConsumed = false;
                    // Rendering sends the buffer to the SurfaceTexture; its onFrameAvailable then
                    // reports newFrame, and the consumer answers through onFrameConsumed.
                    decoder.releaseOutputBuffer(decoderStatus, doRender);

                    // Waits at most outputTimeoutMs for the consumer; an interrupt from pause or
                    // stop leaves the loop.
                    if (doRender) {
                        synchronized (frameLock) {
                            try {
                                if (!frameConsumed)
                                    frameLock.wait(outputTimeoutMs);
                            }
                            catch (InterruptedException e) {
                                frameConsumed = false;
                                return;
                            }

                            // frameConsumed is read before the wait, so a consumption signalled
                            // before the wait began needs no wait. Timing out while stopping or
                            // pausing exits quietly. Otherwise -4007 goes to the listener, whose
                            // return value decides whether decoding goes on.
                            if (!frameConsumed) {
                                if (stopRequested || paused)
                                    return;
                                Logger.error(RP_RT_ENGINE, "VE" + tag + " Video Output NOT consumed with Timestamp: "
                                        + (info.presentationTimeUs + timeOffsetUs) / 1000);

                                if (errorListener != null) {
                                    boolean keepPlaying = errorListener.onError(producer, -4007,
                                                                                (int) ((info.presentationTimeUs + timeOffsetUs) / 1000));

                                    Logger.error(RP_RT_ENGINE, "VE" + tag
                                            + " Error handled (playback will try to continue): " + keepPlaying);

                                    if (!keepPlaying)
                                        return;
                                }
                                else {
                                    Logger.error(RP_RT_ENGINE, "VE" + tag + " Error not handled. Stopping video playback. ");
                                    return;
                                }
                            }
                            // Reset so that the next rendered frame waits for its own consumption.
                            frameConsumed = false;
                        }
                    }
                }
            }
        }
    }

    private void photoLoop()
    {
        // Marks the loop as running; the finally block in startPhotoThread sets stopped back to
        // true.
        synchronized (stateLock) {
            stopped = false;
        }
        // Lets the first frame go out at once, as long as the clock is inside a section.
        lastPhotoTime = -frameIntervalUs - 1;

        while (!stopRequested && !paused) {

            // Reads the volatile clock and section once per pass, so every check below uses the
            // same values.
            long estTime = currentTimeUs;
            VisualTrackSection section = this.currentSection;
            
            // Outside a section, lastPhotoTime follows the clock, so nothing is sent. Once inside,
            // the first frame goes out one interval after the last time seen outside: with a
            // 40,000 interval and a last outside time of 990,000, it goes out at 1,030,000 or
            // later.
            if (section == null || estTime / 1000 < section.getStartTime()) {
                lastPhotoTime = estTime;
            }

            // The inequality guard also stops repeated frames while the clock is not moving.
            if (lastPhotoTime != estTime && estTime >= lastPhotoTime + frameIntervalUs) {
                lastPhotoTime = estTime;
                // Cleared before the notification, so a consumption signalled while notifyFrame is
                // still running is counted for this frame.
                frameConsumed = false;
                notifyFrame(estTime, OutputStatus.newFrame);

                synchronized (frameLock) {
                    try {
                        if (!frameConsumed)
                            frameLock.wait(outputTimeoutMs);
                    }
                    catch (InterruptedException e) {
                        frameConsumed = false;
                        break;
                    }

                    // A consumed frame lets the loop go straight to the next clock check.
                    if (frameConsumed) {
                        frameConsumed = false;
                        continue;
                    }

                    if (stopRequested || paused) {
                        Logger.debug(RP_RT_ENGINE, "VE" + tag + " Stopping/pausing photo play...");
                        break;
                    }

                    if (Math.abs(lastPhotoTime - estTime) > frameIntervalUs * 3)
                        Logger.warn(RP_RT_ENGINE, "VE" + tag + " (Stalled) Photo Output NOT consumed with Timestamp: "
                                + lastPhotoTime);
                    else {
                        // An unconsumed frame is reported as -4001 with its time in milliseconds,
                        // and the loop keeps going.
                        Logger.error(RP_RT_ENGINE, "VE" + tag + " Photo Output NOT consumed with Timestamp: "
                                + lastPhotoTime);
                        if (errorListener != null) {
                            errorListener.onError(producer, -4001, (int) (lastPhotoTime / 1000));
                        }
                    }
                }
            }
            else {
                // Polls the clock every 5 ms between frames; an interrupt from pause or stop ends
                // the loop.
                try {
                    // this sleep is optimal for syncing with clock and avoiding lags
                    Thread.sleep(5);
                }
                catch (InterruptedException e) {
                    break;
                }
            }
        }

    }

    private void startPhotoThread()
    {
        // Any Throwable from photoLoop is reported as -4012. The finally block marks the loop
        // stopped and wakes waitForStop even after an error.
        photoThread = new Thread("VisualExtractor photo " + tag) {
            @Override
            public void run()
            {
                try {
                    photoLoop();
                }
                catch (Throwable e) {
                    Logger.debug(RP_RT_ENGINE, "VE" + tag + " Exception occured in photo loop: ", e);
                    if (errorListener != null) {
                        errorListener.onError(producer, -4012, (int) (currentTimeUs / 1000));
                    }
                }
                finally {
                    synchronized (stateLock) {
                        Logger.info(RP_RT_ENGINE, "VE" + tag + " Stop photo completed");
                        stopped = true;
                        stateLock.notifyAll();
                    }
                }
            }
        };
        photoThread.start();
    }

    private void usePhotoFallback()
    {
        // Switches to photo mode and shows the placeholder image when a section cannot be
        // prepared. If no section is set, a blank placeholder section of the profile's size is
        // created, so the code below always has a section to mark finished.
        mediaType = VisualTrackSection.MediaType.photo;
        if (currentSection == null) {
            Logger.error(RP_RT_ENGINE, "VE Creating new empty section for missing current section!");
            currentSection = new BlankVisualSection(Segment.placeholderImageUrl, null, 0, 0, profile.getResizedWidth(),
                                              profile.getResizedHeight());
        }
        currentSection.markFinished();

        // call to prepare place holder image
        rotator.preparePlaceholder(profile.getResizedWidth(), profile.getResizedHeight());
        host.onPhotoReady(rotator);
    }

    /**
     * Marks completion of a seek operation by notifying the seek listener
     */
    private void notifySeekComplete()
    {
        // seeking is cleared before the listener is called, so threads polling it in seekTo or
        // prepareAsync can go ahead.
        seeking = false;
        // completed seek!
        if (seekListener != null) {
            seekListener.onSeekComplete(producer);
        }
    }

    public void resetPhotoTime()
    {
        // Uses the same sentinel as the start of photoLoop, so the next pass inside a section
        // sends a frame without waiting a full interval.
        lastPhotoTime = -frameIntervalUs - 1;
    }

    @Override
    public boolean isPlaying()
    {
        // True between the start of a playback loop and its exit.
        return !stopped;
    }

    public boolean isCurrentSectionEnded()
    {
        // Returns false when the decoder reached end of stream on the section found at the current
        // time; otherwise it returns true whenever some section covers that time. For example: end
        // of stream on section A while the clock is still in A gives false, the clock in section B
        // gives true, and a gap in the timeline gives false.
        return (endSection != null && endSection == timeline.getSectionAt(currentTimeUs / 1000)) ? false
                : timeline.getSectionAt(currentTimeUs / 1000) != null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st)
    {
        // Runs on the SurfaceTexture's callback thread and reads the timestamp of the buffer that
        // the decode loop last dequeued into the shared info.
        notifyFrame((long)(info.presentationTimeUs*playbackRate + timeOffsetUs), OutputStatus.newFrame);
    }

    @Override
    public void pause()
    {
        Logger.info(RP_RT_ENGINE, "VE" + tag + " Pausing...");
        // paused is set before the interrupts so that the woken loops see it and return. On a
        // plain pause, run() keeps the decoder and extractor so that start() can resume.
        paused = true;
        if (photoThread != null)
            photoThread.interrupt();
        if (videoThread != null)
            videoThread.interrupt();
    }

    @Override
    public void release()
    {
        Logger.debug(RP_RT_ENGINE, "VE" + tag + " Releasing");

        // Stops a loop that is still running, then waits without a timeout for it to exit before
        // freeing the codec resources.
        if (!stopped && !stopRequested) {
            stop();
        }

        waitForStop(-1);

        try {
            if (decoder != null)
                decoder.release();
            if (extractor != null)
                extractor.release();
            if (outputSurface != null) {
                outputSurface.release();
                outputSurface = null;
            }
        }
        catch (Throwable e) {
            Logger.debug(RP_RT_ENGINE, "VE" + tag + " Error releasing video resources: ", e);
            if (errorListener != null) {
                errorListener.onError(producer, -4013, (int) (currentTimeUs / 1000));
            }
        }

        rotator.release();
        Logger.debug(RP_RT_ENGINE, "VE" + tag + " Released");
    }

    @Override
    public void run()
    {
        try {
            decodeLoop();
        }
        catch (Throwable e) {
            Logger.debug(RP_RT_ENGINE, "VE" + tag + " Exception occured in video loop: ", e);
            e.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(producer, -4011, (int) (currentTimeUs / 1000));
            }
        }
        finally {

            // The decoder is kept only on a plain pause; a stop, or a pause with a seek pending,
            // releases it, so the next start builds a new one.
            if (decoder != null && (!paused || seekTarget != -1)) {
                Logger.debug(RP_RT_ENGINE, "VE" + tag + " Releasing decoder");
                try {
                    decoder.stop();
                }
                catch (Exception e) {
                    Logger.warn(RP_RT_ENGINE, "VE" + tag + " Error while stopping decoder. Will try to release it.");
                }

                try {
                    if (decoder != null)
                        decoder.release();
                }
                catch (Exception e) {
                    Logger.warn(RP_RT_ENGINE, "VE" + tag + " Error releasing decoder");
                }
                decoder = null;
            }

            // The extractor is kept only while paused, so a resume can keep reading from the same
            // position.
            if (extractor != null && !paused) {
                Logger.debug(RP_RT_ENGINE, "VE" + tag + " Releasing extractor");
                extractor.release();
                extractor = null;
            }

            // Marking stopped and notifying under the lock wakes any waitForStop caller.
            synchronized (stateLock) {
                stopped = true;
                Logger.info(RP_RT_ENGINE, "VE" + tag + " Stop video completed");
                stateLock.notifyAll();
            }
        }
    }

    @Override
    public void seekTo(int timestampMs)
    {

        long startWaitTime = System.currentTimeMillis();

        boolean needSeekMessage = false;
        // Polls every 50 ms while an earlier seek or prepare is running; after more than 1000 ms
        // it gives up and reports the seek as complete without moving.
        while (seeking || preparing) {
            needSeekMessage = true;

            Logger.warn(RP_RT_ENGINE,
                     "VE" + tag + " (SeekTo) Waiting for previous seek/preparing to complete in order to start new...");
            try {
                Thread.sleep(50);
                long endWaitTime = System.currentTimeMillis();
                if (Math.abs(endWaitTime - startWaitTime) > 1000) {
                    Logger.error(RP_RT_ENGINE, "VE: Error while seeking: previous prepare/seek wait timeout");
                    notifySeekComplete();
                    return;
                }
            }
            catch (InterruptedException e) {
            }
        }
        // Waits another 200 ms after such a wait before the new seek begins.
        if (needSeekMessage) {
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
                // do nothing
            }
        }
        // Clears any old pending target so that seekInternal treats this as a new seek; seeking
        // stays true until notifySeekComplete.
        seekTarget = -1;
        seeking = true;

        Logger.debug(RP_RT_ENGINE, "VE" + tag + " Seeking to " + timestampMs);
        seekInternal(timestampMs);
    }

    @Override
    public void start()
    {

        Logger.info(RP_RT_ENGINE, "VE" + tag + " Start playing " + this.mediaType);

        // Refuses while a loop is running and not paused.
        synchronized (stateLock) {
            if (!stopped && !paused) {
                Logger.warn(RP_RT_ENGINE, "VE" + tag + " Trying to start playing while previous not finished!");
                return;
            }
        }


        // Blocks overlapping start calls; the finally block clears it, so it covers only the
        // length of one call.
        if (started) {
            Logger.error(RP_RT_ENGINE, "VE" + tag + " Already started!");
            return;
        }
        started = true;
        stopRequested = false;

        try {
            // A paused video resumes with its existing decoder, and otherwise startPlayback builds
            // one; a photo always gets a new photo thread; an unknown media type starts nothing.
            if (this.mediaType == VisualTrackSection.MediaType.video) {
                if (paused) {
                    paused = false;
                    startPlayback(true);
                }
                else
                    startPlayback(false);
            }
            else if (this.mediaType == VisualTrackSection.MediaType.photo) {
                paused = false;
                startPhotoThread();
            }
        }
        catch (Exception e) {
            Logger.error(RP_RT_ENGINE, "VE: Error starting to play media. Previous callback provided more details.");
            e.printStackTrace();
        }
        finally {
            started = false;
        }
    }

    @Override
    public void stop()
    {
        // Interrupts the playback threads so that they leave any frame wait or sleep.
        stopInternal(true);
    }

    public VisualTrackSection.MediaType getMediaType()
    {
        return mediaType;
    }

    public String getLogTag()
    {
        return "VE" + this.tag;
    }

    public SurfaceTexture getSurfaceTexture()
    {
        return surfaceTexture;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    private void seekWithinVideo(int inPointMs)
    {

        Logger.debug(RP_RT_ENGINE, "VE" + tag + " Seeking within video to timestamp " + inPointMs);

        // Seeks to the sync sample at or before the target plus 1 ms, in microseconds: 4,500 ms
        // becomes 4,501,000 us.
        extractor.seekTo(inPointMs*1000 + 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // No frame counts as late until the renderer reports a new draw time.
        nextDrawTime = -1;
        try {
            // FLUSH throws IllegalStateException when the Codec is in
            // 'uninitalized', 'configured' or 'error' state
            if (decoder != null && decoder.getCodecInfo() != null)
                decoder.flush();
        }
        catch (IllegalStateException e) {
            Logger.error(RP_RT_ENGINE,
                     "VE" + tag + " MediaCodec flush thrown exception e" + e.getLocalizedMessage());
        }
        // Hides the frames decoded between the sync sample and the requested time.
        silentSeekTime = inPointMs*1000;
        Logger.debug(RP_RT_ENGINE, "VE" + tag + " Seeked to actual position: " + (extractor.getSampleTime() / 1000));
    }

    private void stopInternal(boolean interrupt)
    {
        Logger.info(RP_RT_ENGINE, "VE" + tag + " Stop requested");
        long startWaitTime = System.currentTimeMillis();
        // Waits up to 1000 ms for a prepare to finish; on timeout it reports -4014 and returns
        // without setting stopRequested.
        while (preparing) {
            Logger.warn(RP_RT_ENGINE, "VE" + tag + " Delaying stop until previous prepare completes...");

            try {
                Thread.sleep(50);
                long endWaitTime = System.currentTimeMillis();
                if (Math.abs(endWaitTime - startWaitTime) > 1000) {
                    Logger.error(RP_RT_ENGINE, "VE" + tag + " Error while stopping extractor: previous prepare wait timeout");
                    if (errorListener != null)
                        errorListener.onError(producer, -4014, -1L);
                    return;
                }
            }
            catch (InterruptedException e) {

            }
        }

        // Interrupting breaks the loops out of frame waits and sleeps, so they see stopRequested
        // quickly.
        if (interrupt) {
            if (photoThread != null)
                photoThread.interrupt();
            if (videoThread != null)
                videoThread.interrupt();
        }

        synchronized (stateLock) {
            this.stopRequested = true;
        }
        // For photo sections, the host is told with the photo's rotation.
        if (currentSection != null && currentSection.getMediaType() == VisualTrackSection.MediaType.photo) {
            host.onPhotoStopped(this.rotation);
        }
    }

    public void startVideoThread()
    {
        // The thread runs run(), which runs decodeLoop and then tidies up.
        videoThread = new Thread(this, "Visual Extractor video " + tag);
        videoThread.start();
    }

    public boolean waitForStop(long timeout)
    {
        // With a positive timeout it waits in slices and logs a warning after each one, but it
        // keeps waiting until stopped; it returns false only when interrupted.
        synchronized (stateLock) {
            while (!stopped) {
                try {
                    if (timeout > 0) {
                        stateLock.wait(timeout);
                        if (!stopped)
                            Logger.warn(RP_RT_ENGINE,
                                     "VE" + tag + " Waiting for stop elapsed allowed acceptable period");
                        else
                            break;
                    }
                    else
                        stateLock.wait();
                }
                catch (InterruptedException e) {
                    Logger.warn(RP_RT_ENGINE, "VE" + tag + " Waiting for stop interrupted.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Last part of prepare process done on the background preparation thread
     */
    @Override
    public void onPhotoPrepared(int rotation)
    {
        // Starts at once only when no seek is pending; otherwise onPrepareComplete finishes the
        // seek first.
        this.rotation = rotation;
        Logger.info(RP_RT_ENGINE, "VE" + tag + " Async photo preparation complete...");
        onPrepareComplete(seekTarget == -1);
    }

    /**
     * Prepare process done on the background preparation thread
     */
    private void prepareVideo(TrackSection section)
    {
        // Starts the offset again from zero for the new section.
        timeOffsetUs = 0;

        // Frees the previous section's extractor before opening the new source.
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        try {
            extractor = new MediaExtractor();

            if (section.getSourceType() == TrackSection.SourceType.file)
                extractor.setDataSource(section.getPath());
            else if (section.getSourceType() == TrackSection.SourceType.asset) {
                AssetFileDescriptor afd = section.getAssetFileDescriptor();
                extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            else
                throw new RuntimeException("TrackSection source type unknown!");

            // A source without a video track is reported as -4003 and replaced by the placeholder.
            int trackIndex = findVideoTrack(extractor, tag);
            if (trackIndex < 0) {
                if (errorListener != null) {
                    errorListener.onError(producer, -4003, (int) (currentTimeUs / 1000));
                }
                extractor.release();
                extractor = null;

                usePhotoFallback();
                return;
            }

            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            int w = format.getInteger(MediaFormat.KEY_WIDTH);
            int h = format.getInteger(MediaFormat.KEY_HEIGHT);
            Logger.info(RP_RT_ENGINE, "VE" + tag + " Original Video size is " + w + "x" + h);

            // Takes the shorter side as the quality, so 1920x1080 gives 1080, which is over 720
            // and turned away unless high resolution is allowed.
            int videoQuality = (h > w) ? w : h;
            if (videoQuality > 720 && !highResAllowed) {
                Logger.error(RP_RT_ENGINE, "VE" + tag + " Error in video prepare! Current section: " + currentSection
                        + " Current time=" + currentTimeUs + " Video quality too high! (cannot play >720p videos!");
                if (errorListener != null) {
                    errorListener.onError(producer, -4015, (int) (currentTimeUs / 1000));
                }

                extractor.release();
                extractor = null;

                usePhotoFallback();
                return;
            }

            int rotation = findVideoRotation(section, tag);
            configureOutputSize(w, h, rotation);

            // The rate scales media timestamps in decodeLoop and the offset below.
            playbackRate = currentSection.getPlaybackRate();
            if (playbackRate != 1.0f)
                Logger.info(RP_RT_ENGINE, "VE" + tag + " Video will be playing at rate=" + playbackRate);
            
            videoTrack = trackIndex;
            Logger.info(RP_RT_ENGINE, "VE" + tag + " Async video preparation complete...");

            int offsetMs = currentSection.getOffset();
            if (offsetMs != 0) {
                // Maps the section's in-point onto its start time. With a start of 10,000 ms, an
                // offset of 2,000 ms and rate 1, timeOffsetUs becomes 8,000,000, so the frame at
                // 2,000,000 us appears at 10,000,000 us.
                timeOffsetUs -= (long) (offsetMs * 1000L * playbackRate);
                seekWithinVideo(offsetMs);
            }

            if (currentSection.getStartTime() != 0)
                timeOffsetUs += currentSection.getStartTime() * 1000;

            // Sets the first lateness baseline before the renderer reports any draw time.
            nextDrawTime = timeOffsetUs;
            onPrepareComplete(seekTarget == -1);
        }
        catch (Exception e) {
            // Any failure is reported as -4004, and the placeholder is shown instead.
            Logger.debug(RP_RT_ENGINE, "VE" + tag + " Error in video prepare! Current section: " + currentSection
                    + " Current time=" + currentTimeUs + " Seeking=" + seekTarget + " Error=" + e.getMessage(), e);
            e.printStackTrace();
            if (extractor != null) {
                extractor.release();
            }
            if (errorListener != null) {
                errorListener.onError(producer, -4004, (int) (currentTimeUs / 1000));
            }

            usePhotoFallback();
        }
    }

    /**
     * Prepare process done on the background preparation thread
     */
    private void preparePhoto(TrackSection section)
    {
        try {
            // Loads from a file path or an asset descriptor, then copies the loaded size and
            // rotation into the section and hands the PhotoExtractor to the host.
            if (section.getSourceType() == TrackSection.SourceType.file)
                rotator.prepare(null, section.getPath());
            else if (section.getSourceType() == TrackSection.SourceType.asset) {
                AssetFileDescriptor afd = section.getAssetFileDescriptor();
                rotator.prepare(afd, null);
            }
            else
                throw new RuntimeException("Section source type unknown!");

            currentSection.setSize(rotator.getWidth(), rotator.getHeight());
            currentSection.setRotation(rotator.getRotation());
            host.onPhotoReady(rotator);
        }
        catch (Throwable e) {
            Logger.debug(RP_RT_ENGINE, "VE" + tag + " Error in photo prepare! Current section: " + currentSection
                    + " Current time=" + currentTimeUs + " Seeking=" + seekTarget + " Error=" + e.getMessage(), e);
            e.printStackTrace();

            // A failure is reported as -4002, and the placeholder is shown instead.
            if (errorListener != null) {
                errorListener.onError(producer, -4002, (int) (currentTimeUs / 1000));
            }

            usePhotoFallback();
        }
    }

    /**
     * Called when prepare complete and seek completes, if it was in progress of a seek
     */
    private void onPrepareComplete(boolean startImmediately)
    {
        // A pending seek is finished first, so the listener gets a section that is already
        // positioned.
        if (seekTarget != -1)
            finishSeek();

        prepared = true;
        if (preparedListener != null)
            preparedListener.onPrepared(new MediaProducerWrapper(this), startImmediately);
        // preparing is cleared last, so the threads polling it wait until the listener has
        // returned.
        preparing = false;
    }

    private void resetOnSeek(int timestampMs)
    {
        // For photo and text sections, a seek only needs the frame pacing reset.
        resetPhotoTime(); // make sure we don't skip the current frame
    }

    private void prepareAsync(final boolean noSeekTargetReset)
    {
        Logger.debug(RP_RT_ENGINE, "VE" + tag + " Async preparation starting...");
        long startWaitTime = System.currentTimeMillis();
        // Waits for an earlier prepare, and also for a running seek unless this prepare comes from
        // that seek. After 2500 ms it goes ahead anyway.
        while (preparing || (seeking && !noSeekTargetReset)) {
            Logger.warn(RP_RT_ENGINE, "VE" + tag
                    + " (PrepareAsync) Waiting for previous preparation/seek to complete in order to start new...");
            try {
                Thread.sleep(50);
                long endWaitTime = System.currentTimeMillis();
                if (Math.abs(endWaitTime - startWaitTime) > 2500) {
                    Logger.error(RP_RT_ENGINE, "VE: Error while preparing extractor: previous prepare wait timeout");
                    break;
                }
            }
            catch (InterruptedException e) {
            }
        }
        // The flags are set before the thread starts, so callers that poll preparing wait at once.
        preparing = true;
        prepared = false;
        currentTimeUs = -1;

        // read & prepare in a separate thread. This operation can take a while for
        // data sources other than file.
        new Thread("VisualExtractor prepare " + tag) {
            @Override
            public void run()
            {
                try {
                    // Picks the prepare path by media type; an unknown type prepares nothing.
                    if (VisualExtractor.this.mediaType == VisualTrackSection.MediaType.video)
                        prepareVideo(VisualExtractor.this.currentSection);
                    else if (VisualExtractor.this.mediaType == VisualTrackSection.MediaType.photo)
                        preparePhoto(VisualExtractor.this.currentSection);
                }
                catch (Throwable e) {
                    Logger.debug(RP_RT_ENGINE, "VE" + tag + " Error occured preparing playback section: ", e);
                    e.printStackTrace();

                    if (errorListener != null)
                        errorListener.onError(producer, -4010, (int) (currentTimeUs / 1000));
                }
            }
        }.start();

    }

    public static int findVideoTrack(MediaExtractor extractor, String tag)
    {
        // Returns the index of the first track whose MIME type starts with "video/", or -1 if
        // there is none.
        int count = extractor.getTrackCount();
        for (int i = 0; i < count; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }

        return -1;
    }

    private void notifyFrame(long frameTimeUs, OutputStatus status)
    {
        if (frameCallback != null) {
            frameCallback.onFrameStatus(this, frameTimeUs, status, currentSection);
        }
    }

    @Override
    public void setErrorListener(ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }

    @Override
    public void setSeekListener(CompositionChangeListener seekListener)
    {
        this.seekListener = seekListener;
    }

    public void setCurrentTime(long currentTimeUs, boolean callUpdateSectionIfReseek)
    {
        // Ignores a repeat of the same time unless forced; each change runs updateSection without
        // the seek path.
        if (currentTimeUs != this.currentTimeUs || callUpdateSectionIfReseek) {
            this.currentTimeUs = currentTimeUs;
            updateSection(currentTimeUs / 1000, false);
        }
    }

    @Override
    public void setPreparedListener(PreparedListener preparedListener)
    {
        this.preparedListener = preparedListener;
    }

    public static int findVideoRotation(TrackSection section, String tag) throws IOException
    {
        // Returns the rotation in degrees from the metadata, or 0 when it is missing or not a
        // number; the retriever is released in every case.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (section.getSourceType() == TrackSection.SourceType.file)
                retriever.setDataSource(section.getPath());
            else if (section.getSourceType() == TrackSection.SourceType.asset) {
                AssetFileDescriptor afd = section.getAssetFileDescriptor();
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            else
                throw new RuntimeException("TrackSection source type unknown!");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                return 0;

            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            try {
                Logger.info(RP_RT_ENGINE, "VE" + tag + " Video rotation read: " + rotation);
                return Integer.parseInt(rotation);
            }
            catch (NumberFormatException e) {
                return 0;
            }
        }
        finally {
            retriever.release();
        }
    }

    private void configureOutputSize(int width, int height, int rotation)
    {
        // calculate the scaling ratio
        int originalWidth = profile.getResizedWidth();
        int originalHeight = profile.getResizedHeight();

        // At 90 or 270 degrees the sides are swapped, so the fit uses the upright shape: 1920x1080
        // becomes 1080x1920.
        if (rotation == 90 || rotation == 270) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        // Aspect-fit scaling against the profile's output size gives the size stored on the
        // section.
        double scale = PhotoExtractor.getScale(PhotoExtractor.Scaling.aspectFit, width, height, originalWidth, originalHeight);
        width = (int) (width * scale);
        height = (int) (height * scale);
        Logger.info(RP_RT_ENGINE, "VE" + tag + " (Scaled) video to output size (w/h):" + width + "  " + height);

        currentSection.setSize(width, height);

        // Not required in API >=21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            rotation = 0;

        // On API 21 and later the rotation is stored as 0.
        currentSection.setRotation(rotation);

    }

    private void startPlayback(boolean resuming)
    {

        Logger.debug(RP_RT_ENGINE, "VE" + tag + " Start playing, resume=" + resuming);

        long startWaitTime = System.currentTimeMillis();
        // Waits up to 500 ms for the prepare to finish; on timeout it reports -4005 and starts
        // nothing.
        while (!prepared) {
            Logger.warn(RP_RT_ENGINE,
                     "VE" + tag + " Delaying video start until it's prepare completes...");

            try {
                Thread.sleep(50);
                long endWaitTime = System.currentTimeMillis();
                if (Math.abs(endWaitTime - startWaitTime) > 500) {
                    Logger.error(RP_RT_ENGINE,
                             "VE" + tag + " Error while starting video play: prepare wait timeout");
                    if (errorListener != null)
                        errorListener.onError(producer, -4005, (int) (currentTimeUs / 1000));

                    return;
                }
            }
            catch (InterruptedException e) {
                // retry
            }
        }

        try {

            // A new start stops the old decoder, creates one for the track's MIME type, wraps the
            // shared SurfaceTexture in a new Surface and starts decoding into it; a resume skips
            // straight to the thread start.
            if (!resuming) {
                Logger.debug(RP_RT_ENGINE, "VE" + tag + " Starting decoder");

                if (extractor == null) {
                    Logger.error(RP_RT_ENGINE, "VE" + tag + " Call to video start without extractor ready!");
                    return;
                }

                MediaFormat format = extractor.getTrackFormat(videoTrack);
                if (decoder != null) {
                    decoder.stop();
                    decoder.release();
                }

                // create decoder
                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));

                // pass the surface on which we'll draw frames
                if (outputSurface != null)
                    outputSurface.release();
                Surface surface = new Surface(surfaceTexture);
                outputSurface = surface;
                decoder.configure(format, surface, null, 0);
                decoder.start();
            }

            startVideoThread();
        }
        catch (Exception e) {
            // A failure is reported as -4006 after the decoder and extractor are dropped.
            Logger.error(RP_RT_ENGINE, "VE" + tag + " Error preparing video decoder " + e.getMessage());
            e.printStackTrace();
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (errorListener != null)
                errorListener.onError(producer, -4006, (int) (currentTimeUs / 1000));
        }
    }

    public void setHighResAllowed(boolean highResAllowed)
    {
        this.highResAllowed = highResAllowed;
    }

    private void seekInternal(int timestampMs)
    {

        // Three cases follow: the target lies in the current section, a different section with no
        // seek pending, or a different section while a seek is already pending.
        VisualTrackSection seekSection = timeline.getSectionAt(timestampMs);
        if (seekSection == currentSection && seekSection != null) {
            // Turns the timeline target into media time: with a start of 10,000 ms, an offset of
            // 2,000 ms and a target of 13,500 ms, the seek goes to 5,500 ms of media.
            int seekWithin = timestampMs - currentSection.getStartTime();
            int offset = currentSection.getOffset();

            Logger.debug(RP_RT_ENGINE, "VE" + tag + " Seeking in current section (offset=" + offset + ") to (within="
                    + seekWithin + ")");

            if (currentSection.isPhoto() || currentSection.isText())
                resetOnSeek(offset + seekWithin);
            else if (currentSection.isVideo())
                seekWithinVideo(offset + seekWithin);
            else
                throw new RuntimeException("Cannot handle visual section of unknown type");

            // Completion is sent here only for a direct seek; finishSeek sends its own.
            if (seekTarget == -1) {
                Logger.debug(RP_RT_ENGINE, "VE" + tag + " Seek(short) complete to " + timestampMs);
                notifySeekComplete();
            }
        }
        else if (seekTarget == -1) {
            // clear the current section until the new one has been prepared
            mediaType = VisualTrackSection.MediaType.unknown;
            // Clearing the section makes updateSection look up and prepare the target section. The
            // seek completes later through onPrepareComplete or updateSection.
            currentSection = null;

            // mark the seek as pending
            seekTarget = timestampMs;

            // set new time - will trigger 'prefetch section' logic and start the prepare of the
            // new section
            updateSection(timestampMs, true);
        }
        else if (seekSection != null) {
            // A second different-section seek while one is pending is reported as -4009 and
            // abandoned.
            Logger.error(RP_RT_ENGINE, "VE" + tag + " Error while seeking on visualExtractor! CurrentExtractorTime="
                    + currentTimeUs + " seekTo=" + timestampMs);
            if (errorListener != null)
                errorListener.onError(producer, -4009, (int) (lastPhotoTime / 1000));

            seekTarget = -1;
            notifySeekComplete();
        }

    }

    @Override
    public void onFrameConsumed(long timeUs)
    {
        // Called by the renderer with its draw time; this wakes whichever loop is waiting for the
        // frame.
        synchronized (frameLock) {
            nextDrawTime = timeUs;
            frameConsumed = true;
            frameLock.notifyAll();
        }
    }

    private void updateSection(long timeMs, boolean fullPrepare)
    {
        // With no section set, it prepares the section at this time, or the next section if it
        // starts within 750 ms. For example, at 9,400 ms with the next section at 10,000 ms,
        // 10,000 is less than 10,150, so that section is prefetched. Otherwise nothing plays, and
        // a pending seek is completed.
        if (currentSection == null) {
            currentSection = timeline.getSectionAt(timeMs);
            if (currentSection == null) {
                // check if is empty because next section is YET to come.
                // if so, prepare the next section - we haven't started the section
                // but it will be ready when we need it...
                if (timeline.getNextSectionStart(timeMs) < timeMs + 750) {
                    Logger.info(RP_RT_ENGINE, "VE" + tag + " Prefetching next section at " + timeMs);
                    currentSection = timeline.getSectionAt(timeline.getNextSectionStart(timeMs));
                    mediaType = currentSection.getMediaType();
                    prepareAsync(fullPrepare);
                }
                else {
                    // since we know we're not just beyond the end of current section, and we're not in between
                    // sections, we're at the end of the timeline. so, we don't do anything but mark that
                    // nothing is playing
                    mediaType = VisualTrackSection.MediaType.unknown;
                    if (seekTarget != -1)
                        finishSeek();
                }
            }
            else {
                mediaType = currentSection.getMediaType();
                prepareAsync(fullPrepare);
            }
        }
        else {
            // Stops playback when the time lies in a gap with no section starting within 750 ms;
            // the section is cleared only if the loop has already stopped.
            if (timeline.getSectionAt(timeMs) == null && timeline.getNextSectionStart(timeMs) >= timeMs + 750) {
                synchronized (stateLock) {
                    if (!stopRequested) {
                        stopInternal(true);
                    }
                    if (stopped) {
                        mediaType = VisualTrackSection.MediaType.unknown;
                        currentSection = null;
                    }
                }
            }

            // Any pending seek is finished once the section is in place.
            if (seekTarget != -1)
                finishSeek();
        }

    }

}
