/*
 * Plays an audio source, given as a URL or a local path, by decoding the first track with
 * MediaExtractor and MediaCodec on a background thread and writing 16-bit PCM into a streaming
 * AudioTrack. play() starts a worker that first waits for any earlier worker to end. The worker
 * then runs prepareSource() to build the extractor, codec and track, and decodeLoop() to pump
 * samples through them, and releaseResources() tears everything down on every exit path. The
 * state, stopRequested and disabled fields are guarded by lock and shared between callers and the
 * worker, and reaching STOPPED wakes awaitStopped(). Listener callbacks are posted to the
 * constructor's handler, so they run on that handler's thread and never on the decoder thread.
 */
package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The API-level annotation only affects lint; the code below still checks SDK_INT < 21 at runtime
 * to choose between the old buffer arrays and the per-index buffer getters.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FeaturedTracksPreviewAudioPlayer
{
    /**
     * State is RETRIEVING while a source is being prepared and PLAYING during decodeLoop. It
     * becomes STOPPED after a normal end, a stop, a disable or a failure, and the constructor also
     * starts it at STOPPED.
     */
    public enum FeaturedTracksPreviewAudioPlayerState
    {
        RETRIEVING,
        PLAYING,
        STOPPED,
    }

    /**
     * A failed prepareSource posts its own specific error and the worker then posts
     * ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET, so one play can produce two error callbacks.
     */
    public enum FeaturedTracksPreviewAudioPlayerError
    {
        ITEM_TO_PREVIEW_NOT_SET,
        ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET,
        MEDIA_EXTRACTOR_DATASOURCE_ERROR,
        MEDIA_FORMAT_ERROR,
        WRONG_MIME_TYPE,
        MEDIA_CODEC_IO_ERROR,
        MEDIA_CODEC_INIT_ERROR,
        UNSPECIFIED_ERROR,
    }

    public interface FeaturedTracksPreviewAudioPlayerListener
    {
        void onFeaturedTracksPreviewAudioPlayerChangedState(FeaturedTracksPreviewAudioPlayerState state);

        void onFeaturedTracksPreviewAudioPlayerError(FeaturedTracksPreviewAudioPlayerError error);
    }

    /**
     * Guards state, stopRequested and disabled, and is the monitor that awaitStopped() waits on.
     * Extractor, codec and audioTrack are not guarded; they are touched only from inside the
     * worker's run().
     */
    private final Object lock = new Object();
    private MediaExtractor extractor;
    private MediaCodec codec;
    private String mimeType = null;
    private int sampleRate = 0;
    private int channelCount = 0;
    /**
     * Timestamp of the last real sample; it is reused for the empty end-of-stream input buffer,
     * which has no sample of its own.
     */
    private long sampleTime = 0;
    private AudioTrack audioTrack;
    private Handler handler = new Handler();
    private FeaturedTracksPreviewAudioPlayerListener listener;
    /**
     * Overwritten with STOPPED in the constructor, so a new player reports isStopped() true.
     */
    private FeaturedTracksPreviewAudioPlayerState state = FeaturedTracksPreviewAudioPlayerState.RETRIEVING;
    /**
     * Set by stop() and at the end of decodeLoop; each worker resets it from its own interrupt
     * flag once any earlier worker has finished.
     */
    private boolean stopRequested = false;
    /**
     * Once set it is never cleared: play() becomes a no-op and a running decode loop exits on its
     * next pass.
     */
    private boolean disabled = false;

    /**
     * Most recent worker; stop() interrupts it and each play() replaces it.
     */
    private Thread thread;

    /**
     * If the handler is null, every notification is silently dropped, because notifyState and
     * notifyError check for it.
     */
    public FeaturedTracksPreviewAudioPlayer(Handler handler)
    {
        synchronized (lock)
        {
            state = FeaturedTracksPreviewAudioPlayerState.STOPPED;
        }
        this.handler = handler;
    }

    /**
     * Precondition: prepareSource returned true. Each pass offers at most one input sample and
     * drains at most one output buffer, each with a 1 ms timeout, until the end-of-stream output
     * flag, stop or disable. Resources are released before STOPPED is published, so a caller woken
     * by awaitStopped sees them already freed.
     */
    private void decodeLoop()
    {
        ByteBuffer[] codecInputBuffers = null;
        ByteBuffer[] codecOutputBuffers = null;
        MediaCodec.BufferInfo sawInputEOS;
        int inputBufIndex;
        int outputBufIndex;

        // Receives the size and flags of each dequeued output buffer.
        sawInputEOS = new MediaCodec.BufferInfo();

        // take into account sdk version number
        if (Build.VERSION.SDK_INT < 21) {
            // Below API 21 the buffer arrays are fetched once, and the indexes returned by the
            // dequeue calls point into them.
            codecInputBuffers = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
        }

        boolean isInputFinished = false; // input is finished
        boolean isOutputFinished = false; // output is finished

        // notify observers we started playing
        setState(FeaturedTracksPreviewAudioPlayerState.PLAYING);
        notifyState(FeaturedTracksPreviewAudioPlayerState.PLAYING);

        // Stop and disable are polled once per pass, so they take effect only after the current
        // track write returns.
        while (!isOutputFinished && !isStopRequested() && !isDisabled()) {

            // process input
            if (!isInputFinished) {
                // A negative index means no input buffer was free within the timeout, and feeding
                // is skipped for this pass.
                inputBufIndex = codec.dequeueInputBuffer(1000 /* 1ms timeout */);
                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = null;

                    // take into account sdk version number
                    if (Build.VERSION.SDK_INT < 21) {
                        dstBuf = codecInputBuffers[inputBufIndex];
                    }
                    else {
                        dstBuf = codec.getInputBuffer(inputBufIndex);
                    }

                    // A negative size means the extractor has no more samples.
                    int sampleSize = extractor.readSampleData(dstBuf, 0 /* offset */);

                    // check if done reading input
                    if (sampleSize < 0) {
                        // A zero-length buffer flagged END_OF_STREAM is then queued, so the codec
                        // eventually emits an output buffer carrying the same flag.
                        isInputFinished = true;
                        sampleSize = 0;
                    }
                    else {
                        sampleTime = extractor.getSampleTime();
                    }

                    // mark source buffer as processed
                    codec.queueInputBuffer(inputBufIndex, 0 /* offset */, sampleSize, sampleTime, isInputFinished ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    // Advancing only after a real sample keeps the extractor positioned on unread
                    // data.
                    if (!isInputFinished) {
                        extractor.advance();
                    }
                }
            }

            // process output
            outputBufIndex = codec.dequeueOutputBuffer(sawInputEOS, 1000 /* 1ms timeout */);

            // Negative returns, such as timeouts, are ignored and the loop simply goes round
            // again.
            if (outputBufIndex >= 0)
            {
                if (sawInputEOS.size > 0 || (sawInputEOS.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    ByteBuffer buf = null;

                    // take into account sdk version number
                    if (Build.VERSION.SDK_INT < 21) {
                        buf = codecOutputBuffers[outputBufIndex];
                    }
                    else {
                        buf = codec.getOutputBuffer(outputBufIndex);
                    }

                    // Sized from the buffer info; for example, 4096 bytes of 16-bit stereo PCM
                    // hold 1024 frames.
                    final byte[] chunk = new byte[sawInputEOS.size];

                    buf.get(chunk); // copy data out of buffer
                    buf.clear(); // done reading, discard buffer

                    // write to audio track
                    if (chunk.length > 0) {
                        // In stream mode this write blocks until the bytes are queued, which paces
                        // the loop to playback speed.
                        audioTrack.write(chunk, 0, chunk.length);
                    }

                    // release codec buffer
                    codec.releaseOutputBuffer(outputBufIndex, false);

                    // The output flag, not the input one, ends the loop, so audio already inside
                    // the codec is still drained and played.
                    if ((sawInputEOS.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        isOutputFinished = true;
                    }
                }
            }
        }

        releaseResources();

        // set state to STOPPED when finished and notify listeners with it
        setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
        // Left true after the run, so the flag reflects that this worker is done.
        setStopRequested(true);
        notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
    }

    private boolean isDisabled()
    {
        synchronized (lock)
        {
            return disabled;
        }
    }

    private boolean isStopRequested()
    {
        synchronized (lock)
        {
            return stopRequested;
        }
    }

    /**
     * Runs on the worker thread and returns false after posting a specific error; on a false
     * return the caller releases any partly built resources. It also returns false, with no error
     * of its own, when the player is disabled.
     */
    private boolean prepareSource(String url)
    {
        if (isDisabled())
        {
            return false;
        }

        // Raises the priority of the calling worker thread only.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        setState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);
        notifyState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);

        extractor = new MediaExtractor();

        // @note: uri can be a URL or a path to the local file

        if (url != null)
        {
            try {
                extractor.setDataSource(url);
            }
            catch (Exception e)
            {
                notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_EXTRACTOR_DATASOURCE_ERROR);
                return false;
            }
        }

        MediaFormat format;

        try
        {
            // Only track 0 is inspected. A missing mime, sample-rate or channel-count key throws
            // and is reported as MEDIA_FORMAT_ERROR.
            format = extractor.getTrackFormat(0);
            mimeType = format.getString(MediaFormat.KEY_MIME);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        catch (Exception e)
        {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_FORMAT_ERROR);
            return false;
        }

        // Rejects a first track that is not audio, for example video/avc.
        if (format == null || !mimeType.startsWith("audio/"))
        {
            notifyError(FeaturedTracksPreviewAudioPlayerError.WRONG_MIME_TYPE);
            return false;
        }

        try {
            // Throws IOException when no decoder for this mime type can be created.
            codec = MediaCodec.createDecoderByType(mimeType);
        }
        catch (IOException e)
        {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_CODEC_IO_ERROR);
            return false;
        }

        if (codec == null)
        {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_CODEC_INIT_ERROR);
            return false;
        }

        // No surface and no crypto are passed; the codec must be started before any buffers are
        // dequeued.
        codec.configure(format, null, null, 0);
        codec.start();

        // Every channel count other than 1 maps to stereo; for example, a 6-channel source is
        // opened as a stereo track.
        int channels = (channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);

        // The track takes the platform minimum buffer for 16-bit PCM at the source rate, and
        // decoded bytes are later written to it unchanged.
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);

        // hardcode stream type to STREAM_MUSIC
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        // Playback starts before any data arrives, so each write is heard as soon as it is queued.
        audioTrack.play();

        // make sure we decode first audio track in the collection
        extractor.selectTrack(0);

        return true;
    }

    /**
     * Each resource is null-checked and then nulled, so this works after a partial prepare, and a
     * second call only resets the format fields.
     */
    private void releaseResources()
    {
        if (codec != null)
        {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (audioTrack != null)
        {
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }

        if (extractor != null)
        {
            extractor.release();
            extractor = null;
        }

        mimeType = null;
        sampleRate = 0;
        channelCount = 0;
        sampleTime = 0;
    }

    /**
     * Permanent; any later play() does nothing, and a running loop ends on its next pass.
     */
    public void disable()
    {
        setDisabled(true);
    }

    /**
     * Returns at once; call awaitStopped() to wait for the worker. The interrupt lets a worker
     * that has not yet read its interrupt flag see the stop, because that worker overwrites the
     * shared flag from its own interrupt status.
     */
    public void stop()
    {
        if (thread != null) {
            thread.interrupt();
        }
        setStopRequested(true);
    }

    /**
     * Reports only the disable flag, not stop requests.
     */
    public boolean isCancelled()
    {
        synchronized (lock)
        {
            return disabled;
        }
    }

    /**
     * Also true before the first play(), because the constructor sets STOPPED.
     */
    public boolean isStopped()
    {
        synchronized (lock)
        {
            return state == FeaturedTracksPreviewAudioPlayerState.STOPPED;
        }
    }

    /**
     * Checked when each notification is posted; if it is null at that moment the notification is
     * dropped.
     */
    public void setListener(FeaturedTracksPreviewAudioPlayerListener listener)
    {
        this.listener = listener;
    }

    public boolean isPlaying()
    {
        synchronized (lock)
        {
            return state == FeaturedTracksPreviewAudioPlayerState.PLAYING;
        }
    }

    /**
     * Does nothing once disabled. State becomes RETRIEVING before the thread starts, so
     * isStopped() is false as soon as this returns. Each call stops any previous run, starts a new
     * thread that waits for the previous one to end, and replaces the thread field.
     */
    public void play(final String source)
    {
        if (isDisabled())
        {
            return;
        }

        // A null or empty source only posts an error; the state and the running worker are left
        // unchanged.
        if (source == null || source.isEmpty())
        {
            notifyError(FeaturedTracksPreviewAudioPlayerError.ITEM_TO_PREVIEW_NOT_SET);
            return;
        }

        setState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);

        // the previous run shares the codec fields, so it is stopped and awaited first
        final Thread previous = thread;
        // stop() runs while thread still points at the old worker, so the old worker is the one
        // interrupted.
        if (previous != null) {
            stop();
        }

        // run source preparation on a background thread
        thread = new Thread("FeaturedTracksPreviewAudioPlayer Loop") {

            public void run()
            {
                // The wait ensures two workers never share the extractor, codec and track fields
                // at the same time.
                if (previous != null) {
                    try {
                        previous.join();
                    } catch (InterruptedException e) {
                        // An interrupt here means a newer stop() or play() targeted this worker,
                        // so it reports STOPPED without preparing anything.
                        setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                        notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                        return;
                    }
                }

                // a stop() made after play() has interrupted this thread
                setStopRequested(Thread.currentThread().isInterrupted());

                try {
                    if (prepareSource(source))
                    {
                        decodeLoop();
                    }
                    else
                    {
                        // Frees whatever prepareSource built before it failed.
                        releaseResources();
                        notifyError(FeaturedTracksPreviewAudioPlayerError.ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET);
                        setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                        notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                    }
                } catch (Throwable t) {
                    // Catches anything thrown during prepare or decode. The cleanup is wrapped so
                    // that a second failure cannot skip the STOPPED report.
                    notifyError(FeaturedTracksPreviewAudioPlayerError.UNSPECIFIED_ERROR);
                    t.printStackTrace();
                    try {
                        releaseResources();
                    } catch (Throwable ignored) {
                    }
                    setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                    notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                }
            }
        };

        thread.start();
    }

    /**
     * A timeout of zero or less waits with no limit. A positive timeout is waited once, and false
     * is returned if the state is not STOPPED after that first wake. For example,
     * awaitStopped(500) after stop() returns true once the worker publishes STOPPED within 500 ms.
     * Returns true at once if the state is already STOPPED, and false if the wait throws.
     */
    public boolean awaitStopped(long timeout)
    {
        synchronized (lock)
        {
            while (state != FeaturedTracksPreviewAudioPlayerState.STOPPED)
            {
                if (timeout > 0) {
                    try {
                        lock.wait(timeout);

                        // @note If we got out of the wait on timeout and notification never got
                        // through, or, worse yet, we timed out right on the spot, lets report it
                        // by returning false from here.
                        if (state != FeaturedTracksPreviewAudioPlayerState.STOPPED) {
                            return false;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    try {
                        lock.wait();
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Posts the value passed in, not the field, so callbacks arrive in the order the states were
     * set, even when the field has changed since.
     */
    private void notifyState(final FeaturedTracksPreviewAudioPlayerState state)
    {
        if (listener != null && handler != null)
        {
            // post notification to our handler
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onFeaturedTracksPreviewAudioPlayerChangedState(state);
                }
            });
        }
    }

    private void notifyError(final FeaturedTracksPreviewAudioPlayerError error)
    {
        if (listener != null && handler != null)
        {
            // post notification to our handler
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onFeaturedTracksPreviewAudioPlayerError(error);
                }
            });
        }
    }

    private void setDisabled(boolean disabled)
    {
        synchronized (lock)
        {
            this.disabled = disabled;
        }
    }

    /**
     * Only STOPPED wakes waiters, because it is the only state awaitStopped() waits for.
     */
    private void setState(FeaturedTracksPreviewAudioPlayerState state)
    {
        synchronized (lock)
        {
            this.state = state;
            if (state == FeaturedTracksPreviewAudioPlayerState.STOPPED) {
                lock.notifyAll();
            }
        }
    }

    private void setStopRequested(boolean stopRequested)
    {
        synchronized (lock)
        {
            this.stopRequested = stopRequested;
        }
    }
}
