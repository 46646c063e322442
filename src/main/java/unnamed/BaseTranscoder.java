/*
 * Shrinks a video by decoding its first video track onto an EGL surface that feeds an H.264
 * encoder sized to the profile, while samples of the first audio track are read and set aside as
 * copies. transcode drives one pass: prepare resets the byte count, canShrink fixes the output
 * size or ends early, and the loop alternates extractor input, decoder output and drainEncoder2.
 * The finally block releases the codecs, the muxer, the surface and the extractor.
 * onOutputFormatChanged opens the muxer through startMuxer once the encoder's format is known. The
 * listener hears a state or a progress percentage only when it differs from the previous one.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The older transcoder generation: a video is decoded, scaled to the profile (MuxerFactory) and
 * encoded again, its other tracks copied, into the container of the output format. Keeps the
 * state, the progress (input bytes read) and the listener; the codec pipeline of the surface
 * transcoder lives here, the subclasses drain the encoder into the muxer.
 */
@SuppressLint("NewApi")
public abstract class BaseTranscoder {
    private static final String LOG_TAG = "RP-Transcode";

    // flags of the pipeline steps
    protected final int outputFlag = 0x01;
    /**
     * Each flag is its own bit, so a step can return several ORed together, e.g. outputFlag |
     * endOfStreamFlag = 0x03, tested with &.
     */
    protected final int endOfStreamFlag = 0x02;
    protected final int frameReadyFlag = 0x04;
    protected final int decoderReadyFlag = 0x08;
    protected final int inputEosFlag = 0x10;
    protected final int outputEosFlag = 0x20;

    /** A non-video sample of the input, waiting to be written after the video before it. */
    public static class AudioVideoSample {
        public int trackIndex;
        public ByteBuffer data;
        public MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        public AudioVideoSample(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
            this.trackIndex = trackIndex;
            this.data = data;
            // The values are copied into this object's own BufferInfo, so the caller may overwrite
            // its info for the next sample, as transcode does with its single info.
            this.info.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        }
    }

    /** A reusable buffer for a non-video sample read while the video is decoded. */
    public static class QueuedSample {
        public final ByteBuffer buffer;
        public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        public int trackIndex = -1;

        public QueuedSample(BaseTranscoder owner, ByteBuffer buffer) {
            this.buffer = buffer;
        }

        /**
         * A trackIndex of -1 marks the buffer as holding no sample.
         */
        public void clear() {
            buffer.clear();
            info.set(0, 0, 0, 0);
            trackIndex = -1;
        }

        /**
         * The arguments come in a different order from BufferInfo.set, which takes offset, size,
         * time and flags; they are reordered here.
         */
        public void fill(int trackIndex, long timeUs, int flags, int size, int offset) {
            this.trackIndex = trackIndex;
            info.set(offset, size, timeUs, flags);
        }
    }

    // settings
    protected final Context context;
    protected final OutputFormat containerFormat;
    protected final ProgressListener listener;
    protected File inputFile;
    protected File outputFile;
    protected File mInputFile;
    protected File mOutputFile;
    protected long mInputFileLength;
    /** The profile the output is made with (its size and bitrate). */
    protected MuxerFactory outputFormat;
    /**
     * The same profile as outputFormat from the constructor; canShrink reads its target width.
     */
    protected MuxerFactory mCurrentProfile;

    // codec state (buffer transcoder and surface pipeline)
    protected MediaExtractor extractor;
    protected MediaCodec decoder;
    protected MediaCodec encoder;
    protected MediaCodec.BufferInfo bufferInfo;
    protected ByteBuffer[] decoderInputBuffers;
    protected ByteBuffer[] encoderOutputBuffers;
    protected MediaFormat inputFormat;
    protected Muxer muxer;
    protected int width;
    protected int height;
    protected int bitrate;
    protected int videoTrackIndex = -1;
    /**
     * -1 means no such track has been found; transcode picks a track only while its field is still
     * -1, so only the first of each kind is selected.
     */
    protected int audioTrackIndex = -1;
    protected int inputVideoTrack = -1;
    protected int outputVideoTrack = -1;
    protected boolean videoSampleWritten;
    /**
     * Copies of non-video samples read by transcode, in the order they were read.
     */
    protected final Queue<AudioVideoSample> pendingSamples = new LinkedList<AudioVideoSample>();
    protected final List<AudioVideoSample> writtenSamples = new ArrayList<AudioVideoSample>();
    protected Exception lastException;

    // codec state (second surface generation)
    protected MediaCodec mDecoder;
    protected MediaCodec mEncoder;
    protected MediaCodec.BufferInfo mBufferInfo;
    protected ByteBuffer[] mDecoderInputBuffers;
    protected ByteBuffer[] mEncoderOutputBuffers;
    protected MediaFormat mVideoFormat;
    protected MediaFormat mAudioFormat;
    protected int mVideoTrackIndex = -1;
    protected int mAudioTrackIndex = -1;
    protected int mMaxVideoInputBufferSize = -1;
    protected int mMaxAudioInputBufferSize = -1;
    protected int mSampleCount = -1;
    protected int mWidth;
    protected int mHeight;
    protected int mBitrate;
    protected Exception mLastError;
    protected final Queue<QueuedSample> queuedSamples = new ArrayDeque<QueuedSample>();
    protected final Queue<QueuedSample> samplePool = new ArrayDeque<QueuedSample>();
    protected QueuedSample pendingBuffer;
    protected int lastSampleIndex = -1;

    /**
     * Starts idle; only updateState changes it.
     */
    private TranscodeState state = TranscodeState.STATE_IDLE;
    /**
     * Volatile, so a cancel made on another thread is seen by checkCancelled in the transcode
     * loop.
     */
    private volatile boolean cancelled;
    /**
     * Input bytes handed to the decoder or copied aside since prepare; getProgress derives the
     * percentage from it.
     */
    private long bytesRead;

    /**
     * Each setting is stored under both the plain and the m-prefixed names, so both field
     * generations start from the same files and profile.
     */
    protected BaseTranscoder(File inputFile, File outputFile, OutputFormat containerFormat, MuxerFactory profile,
                             ProgressListener listener, Context context) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.mInputFile = inputFile;
        this.mOutputFile = outputFile;
        this.containerFormat = containerFormat;
        this.outputFormat = profile;
        this.mCurrentProfile = profile;
        this.listener = listener;
        this.context = context;
    }

    /**
     * The transcoder for the decoder mode: the buffer transcoder for BUFFERED, else the surface
     * transcoder (API 18 and later).
     */
    public static BaseTranscoder create(File inputFile, File outputFile, OutputFormat format, MuxerFactory profile,
                                        ProgressListener listener, DecoderMode mode, Context context) throws TranscodeException {
        if (mode == DecoderMode.BUFFERED) {
            return VideoTranscoder.create(inputFile, outputFile, format, profile, listener, context);
        }
        // BUFFERED takes the buffer transcoder at any API level; every other mode needs API 18 and
        // otherwise fails with the not-supported state.
        if (Build.VERSION.SDK_INT < 18) {
            throw new TranscodeException(TranscodeState.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE,
                    "Surface transcoding needs API 18");
        }
        return MediaEncoderTranscoder.create(inputFile, outputFile, format, profile, listener, context);
    }

    // state and progress

    public TranscodeState getState() {
        return state;
    }

    protected void updateState(TranscodeState newState) {
        // Setting the current state again is ignored, so the listener hears each change once; a
        // null listener just skips the notice.
        if (newState != state) {
            state = newState;
            if (listener != null) {
                listener.onStateChanged(newState, this);
            }
        }
    }

    protected void setState(TranscodeState newState) {
        updateState(newState);
    }

    public void cancel() {
        // Only sets the flag: the loop throws STATE_CANCELED at its next checkCancelled, and
        // transcode's finally then releases everything.
        cancelled = true;
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    protected void checkCancelled() throws TranscodeException {
        if (cancelled) {
            throw new TranscodeException(TranscodeState.STATE_CANCELED, "The transcode was canceled");
        }
    }

    /** Starts a new attempt: nothing read yet. */
    protected void prepare() {
        // A fresh attempt starts at zero; the length is recorded here, though getProgress measures
        // the file again on each call.
        bytesRead = 0;
        mInputFileLength = inputFile.length();
    }

    /** Counts input bytes read and reports the progress. */
    protected void addBytes(int count) {
        // Zero or negative counts, such as readSampleData's -1 when no sample is left, change
        // nothing.
        if (count <= 0) {
            return;
        }
        // The listener is called only when the whole percentage changes: with a 1,000-byte input,
        // going from 10 to 19 read bytes stays at 1% and is not reported again.
        int before = getProgress();
        bytesRead += count;
        int after = getProgress();
        if (after != before && listener != null) {
            listener.onProgress(after, this);
        }
    }

    /** Percent of the input read. */
    public int getProgress() {
        long length = inputFile.length();
        // Integer percent capped at 100: 500,000 of 2,000,000 bytes gives 500,000*100/2,000,000 =
        // 25; a length of 0 (empty or missing file) gives 0 instead of dividing by zero.
        return length > 0 ? (int) Math.min(100, bytesRead * 100 / length) : 0;
    }

    public int getEncodedBytes() {
        // Clamped so counts above Integer.MAX_VALUE still give a non-negative int.
        return (int) Math.min(Integer.MAX_VALUE, bytesRead);
    }

    /** Whether the profile makes the video smaller; sets the output size (even, aspect kept). */
    protected boolean canShrink() {
        // The target applies to the longer side: 1920x1080 with target 1280 scales by 1280/1920,
        // giving 1280x720 and true; a target of 1920 or more keeps 1920x1080 and returns false.
        int inWidth = mVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int inHeight = mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int target = mCurrentProfile.getTargetWidth();
        boolean portrait = inHeight > inWidth;
        int longSide = portrait ? inHeight : inWidth;
        if (target >= longSide) {
            mWidth = inWidth;
            mHeight = inHeight;
            return false;
        }
        float scale = (float) target / longSide;
        // & ~1 clears the lowest bit, rounding down to an even size, e.g. 853 becomes 852.
        mWidth = ((int) (inWidth * scale)) & ~1;
        mHeight = ((int) (inHeight * scale)) & ~1;
        return true;
    }

    /** Whether the video has to be transcoded at all. */
    protected boolean isTranscodingNeeded() {
        return true;
    }

    // the surface pipeline

    /**
     * Decodes the video into the encoder's input surface (scaled to the profile), lets the
     * subclass drain the encoder into the muxer, and copies the other tracks alongside.
     */
    TranscodeState transcode() {
        TranscodeState result;
        EglInputSurface surface = null;
        try {
            // The byte count is reset before any state notice, so progress starts from zero.
            prepare();
            updateState(TranscodeState.STATE_TRANSCODING);
            extractor = new MediaExtractor();
            extractor.setDataSource(inputFile.getAbsolutePath());
            // Tracks that are never selected are skipped by the extractor, so other tracks beyond
            // the first video and first audio are dropped.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (inputVideoTrack == -1 && mime.startsWith("video/")) {
                    inputVideoTrack = i;
                    extractor.selectTrack(i);
                } else if (audioTrackIndex == -1 && mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    extractor.selectTrack(i);
                }
            }
            if (inputVideoTrack == -1) {
                throw new TranscodeException(TranscodeState.STATE_FAILED, "No video track in " + inputFile);
            }
            mVideoFormat = inputFormat = extractor.getTrackFormat(inputVideoTrack);
            // An input already at or below the target ends with
            // STATE_FINISHED_NO_TRANSCODING_NEEDED; it is thrown so the catch reports that state
            // and the finally still releases the extractor.
            if (!canShrink()) {
                throw new TranscodeException(TranscodeState.STATE_FINISHED_NO_TRANSCODING_NEEDED,
                        "No transcoding is needed, since we cannot shrink the video");
            }
            width = mWidth;
            height = mHeight;
            bitrate = outputFormat.getBitrate();

            String mime = "video/avc";
            // An H.264 encoder fed from a surface instead of byte buffers, at 15 frames per second
            // with a key frame every 10 seconds.
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
            encoder = MediaCodec.createEncoderByType(mime);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created after configure and before start; its EGL
            // context is made current before the decoder renders into it.
            surface = new EglInputSurface(encoder.createInputSurface());
            surface.makeCurrent();
            encoder.start();
            encoderOutputBuffers = encoder.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();

            surface.setupTexture(inputFormat.getInteger(MediaFormat.KEY_WIDTH), inputFormat.getInteger(MediaFormat.KEY_HEIGHT));
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            // The decoder outputs to the surface's decoder surface, set up for the input's width
            // and height, instead of returning pixel buffers.
            decoder.configure(inputFormat, surface.getDecoderSurface(), null, 0);
            decoder.start();
            decoderInputBuffers = decoder.getInputBuffers();

            // 1 MiB (1 << 20 = 1,048,576 bytes) of scratch space that each non-video sample is
            // read into before being copied out at its exact size.
            ByteBuffer sampleBuffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // Each turn feeds at most one input sample and then polls the decoder once; the loop
            // ends only when the decoder emits its end-of-stream buffer.
            while (!outputDone) {
                checkCancelled();
                if (!inputDone) {
                    int track = extractor.getSampleTrackIndex();
                    if (track >= 0 && track != inputVideoTrack) {
                        // another track: kept until the video before it has been written
                        int size = extractor.readSampleData(sampleBuffer, 0);
                        ByteBuffer copy = ByteBuffer.allocate(size);
                        // limit(size) makes put copy exactly the sample's bytes; clear then
                        // readies the scratch buffer for the next read.
                        sampleBuffer.limit(size);
                        copy.put(sampleBuffer);
                        copy.flip();
                        sampleBuffer.clear();
                        // info is also reused by the decoder poll below; AudioVideoSample copies
                        // it, so later writes do not change queued samples.
                        info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                        pendingSamples.add(new AudioVideoSample(1, copy, info));
                        addBytes(size);
                        extractor.advance();
                        continue;
                    }
                    // Waits up to 10 ms (10000 µs) for a free decoder input buffer; if none is
                    // free, the sample stays in the extractor and is tried on the next turn.
                    int index = decoder.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        // A negative track means the extractor has no samples left: an empty
                        // buffer flagged BUFFER_FLAG_END_OF_STREAM tells the decoder the input is
                        // over.
                        if (track < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            int size = extractor.readSampleData(decoderInputBuffers[index], 0);
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            addBytes(size);
                            extractor.advance();
                        }
                    }
                }
                // Polled on every turn, also after the input has ended, so the remaining frames
                // still come out.
                int status = decoder.dequeueOutputBuffer(info, 10000);
                if (status >= 0) {
                    // An empty buffer, such as the end-of-stream one, is released without
                    // rendering, since it holds no frame.
                    boolean render = info.size != 0;
                    decoder.releaseOutputBuffer(status, render);
                    if (render) {
                        surface.awaitFrame();
                        surface.renderTexture(false);
                        surface.setPresentationTime(info.presentationTimeUs);
                        surface.swapBuffers();
                        // After each rendered frame, drainEncoder2(false) takes whatever encoder
                        // output is ready without waiting for the end of the stream.
                        drainEncoder2(false);
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }
            // Once the decoder has ended, drainEncoder2(true) is the final drain; finishOutput
            // then completes the muxer only if one was opened.
            drainEncoder2(true);
            finishOutput();
            result = TranscodeState.STATE_FINISHED;
        } catch (TranscodeException e) {
            lastException = e;
            AppLog.warning(LOG_TAG, "Transcoding failed with exception:", e);
            result = e.getState();
        } catch (Exception e) {
            lastException = e;
            AppLog.warning(LOG_TAG, "Transcoding failed with exception:", e);
            result = TranscodeState.STATE_FAILED;
        } finally {
            // Runs on success and failure alike; each release step tolerates a null, so a failure
            // midway frees only what was made.
            releaseDecoder();
            releaseEncoder();
            releaseMuxer();
            if (surface != null) {
                surface.release();
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
        // The final state is reported after cleanup, so a listener hearing it finds the codecs and
        // the muxer already released.
        updateState(result);
        return result;
    }

    /** Drains the encoder's output into the muxer; returns outputFlag / endOfStreamFlag. */
    protected int drainEncoder2(boolean endOfStream) throws Exception {
        // No flags here; the subclasses that drain the encoder override it.
        return 0;
    }

    /** The encoder's real output format is known: the muxer gets its tracks and is opened. */
    protected void onOutputFormatChanged(MediaFormat encoderFormat, MediaFormat inputVideoFormat) throws Exception {
        // The audio format is read from transcode's extractor, so this has to run while it is
        // still open; without an audio track the muxer gets video only.
        startMuxer(encoderFormat, (audioTrackIndex != -1 && extractor != null) ? extractor.getTrackFormat(audioTrackIndex) : null);
    }

    /** Makes the muxer of the output with the video track first, then the audio track if any. */
    protected void startMuxer(MediaFormat videoFormat, MediaFormat audioFormat) throws Exception {
        // Tracks are added before open, video first; the video's muxer track index is kept in
        // outputVideoTrack.
        muxer = Muxer.createMuxer(inputFile.getAbsolutePath(), outputFile.getAbsolutePath(), containerFormat, context);
        outputVideoTrack = muxer.addTrack(videoFormat);
        if (audioFormat != null) {
            muxer.addTrack(audioFormat);
        }
        muxer.open();
    }

    /** Completes the output file. */
    protected void finishOutput() throws Exception {
        if (muxer != null) {
            muxer.finish();
        }
    }

    protected void releaseDecoder() {
        // Both generations' decoders are released and both fields nulled, so a second call does
        // nothing.
        release(decoder, mDecoder);
        decoder = mDecoder = null;
    }

    protected void releaseEncoder() {
        release(encoder, mEncoder);
        encoder = mEncoder = null;
    }

    /** Stops (where it still runs) and releases each codec there is. */
    private static void release(MediaCodec... codecs) {
        for (MediaCodec codec : codecs) {
            if (codec != null) {
                try {
                    // stop throws on a codec that was never started or is already stopped; that is
                    // ignored so that release still runs.
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
        }
    }

    protected void releaseMuxer() {
        // Nulling the field makes later calls and finishOutput skip the released muxer.
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }
}
