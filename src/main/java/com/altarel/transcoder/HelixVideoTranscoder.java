/*
 * Base class for the video transcoders, holding the codecs, muxer, buffer queues and listener list
 * that a subclass's transcode() drives. The static factory picks a concrete transcoder from the
 * engine choice and API level. Before encoding, configureOutputSize reads the input format and the
 * profile to choose output dimensions. Bitrate and width are scaled down on device models matched
 * by hard-coded build checks. Progress and state go out to listeners on the calling thread, the
 * muxer is started once with its track formats before samples are written, and the release methods
 * tear everything down afterwards.
 */
package com.altarel.transcoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;

import com.altarel.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Lint's API-level warnings are suppressed; the code guards its newer calls itself with
 * Build.VERSION checks in create, configureOutputSize and the buffer helpers.
 */
@SuppressLint("NewApi")
public abstract class HelixVideoTranscoder {

    protected File inputFile;
    protected File outputFile;
    protected Context context;
    protected Format outputFormat;

    /**
     * Written by cancel() and read by isCanceled()/checkCanceled(), all synchronized on this
     * instance, so a cancel from another thread is seen by the transcoding thread.
     */
    protected boolean canceled = false;
    protected Profile profile = Profile.HD720;
    protected MediaCodec decoder = null;
    protected MediaCodec encoder;
    protected MediaFormat inputFormat = null;
    protected int videoTrack = -1;
    protected int audioTrack = -1;
    protected int bitrate = 2000000;
    protected int decoderIndex = -1;
    protected int encoderIndex = -1;
    /**
     * Each CodecBuffer pairs a codec ByteBuffer with its index and a BufferInfo.
     */
    protected LinkedList<CodecBuffer> inputQueue = new LinkedList<>();
    protected LinkedList<CodecBuffer> outputQueue = new LinkedList<>();
    /**
     * Array-style buffer access, used only below Lollipop, where getOutputBuffer indexes
     * outputBuffers and updateOutputBuffers refreshes it.
     */
    protected ByteBuffer[] inputBuffers;
    protected ByteBuffer[] outputBuffers;
    protected State state = State.STATE_IDLE;
    protected List<TranscodeListener> listeners = new ArrayList<>();
    /**
     * Percentage from 0 to 100; listeners are told only when it rises.
     */
    protected float progress = 0;
    protected int outputWidth;
    protected int outputHeight;
    protected MediaMuxer muxer;
    protected long presentationOffset = 0;
    protected int encodedFrames = 0;
    protected int muxerVideoTrack = -1;
    protected int muxerAudioTrack = -1;
    /**
     * addProgress sums into processed and divides by durationUs, so both must share one unit.
     */
    protected long processed;
    protected long durationUs;
    /**
     * Guards startMuxer so the muxer is created and started at most once per instance.
     */
    private boolean muxerStarted = false;
    protected long lastWriteTime = 0;
    protected MediaCodec.BufferInfo bufferInfo;
    protected final Object lock = new Object();
    protected boolean finished = false;
    /**
     * Pairs of {low, high} widths used by adjustWidthForNexus4: a width strictly inside a pair is
     * moved to the nearer end.
     */
    protected static final int[][] nexus4WidthRanges = {{416, 610}, {896, 1250}};
    protected static int BITRATE_UNIT = 1024;
    /**
     * 1024 * 1024 = 1,048,576, so HD720's 9 * BITRATE_SCALE is 9,437,184.
     */
    protected static int BITRATE_SCALE =  BITRATE_UNIT*BITRATE_UNIT;
    protected static int FLAG_ONE = 0x01;
    protected static int FLAG_FOUR = 0x04;
    protected static int FLAG_EIGHT = 0x08;
    protected static int FLAG_SIXTEEN = 0x10;
    protected static int FLAG_THIRTY_TWO = 0x20;
    /**
     * These are static, so setting them through any one transcoder changes them for every instance
     * in the process.
     */
    public static int timeoutMs = 0;
    public static long startTimeUs = -1;
    public static long endTimeUs = -1;
    public static long totalTimeUs = 0;
    protected TimeRange timeRange;

    protected HelixVideoTranscoder(File inputFile, File outputFile, Format outputFormat, Profile profile,
                                   TranscodeListener listener, Context context) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.profile = profile;
        this.context = context;
        this.outputFormat = outputFormat;
        addListener(listener);
        // Each transcoder starts with the range "from 0, no end".
        timeRange = new TimeRange(0,-1);
    }

    /**
     * Only AUTO_DETECTED and SURFACE_ANDROID_WRITER yield a transcoder; any other engine, e.g.
     * BUFFERED_ENCODING, throws STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE.
     */
    public static HelixVideoTranscoder create(File input, File output, Format outputFormat, Profile profile, TranscodeListener listener, TranscodingEngine engine, Context context) throws TranscodingException {
        if (engine != TranscodingEngine.AUTO_DETECTED) {
            if (engine != TranscodingEngine.SURFACE_ANDROID_WRITER) {
                throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, "This device does not support transcoding");
            } else {
                return new SurfaceVideoTranscoder(input, output, outputFormat, profile, listener, context);
            }
        } else if (Build.VERSION.SDK_INT < 18) {
            throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, "This device does not support transcoding");
        } else {
            return new SurfaceVideoTranscoder(input, output, outputFormat, profile, listener, context);
        }
    }

    /*
       check the model of running device is Nexus 4 or not to adjust bitrate/pixels
    */
    protected static boolean isNexus4Device() {
      // Exact, case-sensitive match on Build.MODEL.
      return (android.os.Build.MODEL.equals("Nexus 4")) ? true : false;
    }

    /*
     Check if the device is among the defective device list
  */
    protected static boolean isKnownDefectiveDevice() {
        boolean knownDefectDevice = false;
        boolean bDefectHardware = false;

        final String[] BOARDS = {"smdk4x12", "MSM8960", "universal5410",
                "universal5420", "universal5422"};

        // Parallel to BOARDS by index; null means the board has no hardware exemption. Only the
        // last board has one.
        final String[] HARDWARES = {null, null, null, null, "universal5422"};


        String model = android.os.Build.MODEL;
        Logger.debug("RP-Transcode", "Version release :" + android.os.Build.VERSION.RELEASE);
        Logger.debug("RP-Transcode", "Model :" + android.os.Build.MODEL);
        Logger.debug("RP-Transcode", "Display :" + android.os.Build.DISPLAY);
        Logger.debug("RP-Transcode", "MANUFACTURER :" + android.os.Build.MANUFACTURER);
        Logger.debug("RP-Transcode", "HARDWARE :" + android.os.Build.HARDWARE);
        Logger.debug("RP-Transcode", "PRODUCT :" + android.os.Build.PRODUCT);
        Logger.debug("RP-Transcode", "Board :" + android.os.Build.BOARD);
        Logger.debug("RP-Transcode", "BRAND :" + android.os.Build.BRAND);
        Logger.debug("RP-Transcode", "DEVICE :" + android.os.Build.DEVICE);
        Logger.debug("RP-Transcode", "FINGERPRINT :" + android.os.Build.FINGERPRINT);
        Logger.debug("RP-Transcode", "HOST :" + android.os.Build.HOST);
        Logger.debug("RP-Transcode", "ID :" + android.os.Build.ID);
        Logger.debug("RP-Transcode", "TAGS :" + android.os.Build.TAGS);
        Logger.debug("RP-Transcode", "TYPE :" + android.os.Build.TYPE);
        Logger.debug("RP-Transcode", "UNKNOWN :" + android.os.Build.UNKNOWN);

        //check if current board has defects or not, and if it has other exception so that is no defects in current hardware

        for (int i = 0; i < BOARDS.length; i++) {
            if (BOARDS[i].equals(android.os.Build.BOARD)) {
                String hardwareException = HARDWARES[i];
                Logger.notice("RP-Transcode", "board with defect :" + android.os.Build.BOARD);
                if (hardwareException != null && hardwareException.equals(android.os.Build.HARDWARE)) {
                    Logger.notice("RP-Transcode", "hardware no defect excepetion used for: " + android.os.Build.HARDWARE);
                } else {
                    Logger.error("RP-Transcode", "hardware with defect for: " + android.os.Build.HARDWARE);
                    bDefectHardware = true;
                }
                // Stops at the first matching board, so later entries are never checked.
                break;
            }


        }
        //if Nexus 4 , return true
        if ((model.equals("Nexus 4")) || (android.os.Build.MANUFACTURER.equals("samsung") && bDefectHardware == true)) {
            knownDefectDevice = true;
        }

        else if (model.equals("HTC One")) {
            knownDefectDevice = true;
        }

        return knownDefectDevice;
    }

    public void setTimeoutMs(int timeout) {
        timeoutMs = timeout;
    }

    /**
     * Cancels any  ongoing transcoding in this transcoder.
     */
    public synchronized void cancel() {
        canceled = true;
    }

    /**
     * Get file from which transcoding is being/will be generated.
     */
    public File getInputFile() {
        return inputFile;
    }

    /**
     * Get file where transcoding is being/will be generated.
     */
    public File getOutputFile() {
        return outputFile;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    /**
     * Integer rounding up to a multiple, which must be positive: roundUp(900, 32) = 931 / 32 * 32
     * = 29 * 32 = 928, and roundUp(896, 32) stays 896.
     */
    private int roundUp(int numToRound, int multiple) {
        return (numToRound + multiple - 1) / multiple * multiple;
    }

    /**
     * Returns 0 whenever the source can't be opened or the rotation key is missing or not an
     * integer, since parseInt of null throws and the catch swallows it. The retriever is released
     * in finally on every path.
     */
    public int getRotation() throws IOException {
        int rotationValue = 0;
        int rotation = rotationValue;
        MediaMetadataRetriever retriever = null;
            retriever = new MediaMetadataRetriever();

        try {
                retriever.setDataSource(inputFile.getAbsolutePath());

                //get the Original video rotation/orientation information
                String val = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                rotationValue = Integer.parseInt(val);
                rotation = rotationValue;
                Logger.debug("RP-Transcode", "rotationValue : " + rotation);
            } catch (Exception ex) {
                Logger.debug("RP-Transcode", "get METADATA_KEY_VIDEO_ROTATION failed : " + inputFile);
            } finally {
            retriever.release();
        }
        return rotation;
    }

    public State getState() {
        return state;
    }

    /**
     * Starts transcoding.
     * <p/>
     * This method does not return until transcoding is completed. This means it is important that it is not called from
     * the main thread for example.
     *
     * @return result
     * @throws IOException
     */
    abstract State transcode() throws IOException;

    /**
     * Checks whether or not this transcoder is canceled.
     *
     * @return true if canceled
     */
    protected synchronized boolean isCanceled() {
        return canceled;
    }

    /**
     * flush()/stop() throw when the codec is not running, so they are caught to let release()
     * still run; nulling the field makes repeat calls no-ops.
     */
    protected void releaseDecoder() {
        // Release resources

        if (decoder != null) {
            // First check if the codec is running
            try {
                decoder.flush();
                decoder.stop();
            } catch (Exception ex) {
                Logger.debug("RP-Transcode", "releaseDecoder flush/stop failed");

            }
            decoder.release();
            decoder = null;
        }
    }

    /**
     * Same pattern as releaseDecoder: flush/stop failures are logged and release() still runs.
     */
    protected void releaseEncoder() {
        Logger.debug("RP-Transcode", "releasing encoder objects");
        if (encoder != null) {
            try {
                encoder.flush();
                encoder.stop();

            } catch (Exception ex) {
                Logger.debug("RP-Transcode", "releaseEncoder flush/stop failed");
            }
            encoder.release();
            encoder = null;
        }
    }

    /**
     * stop() and release() sit in separate try blocks so a failing stop, e.g. on a muxer that
     * never started, still lets release() run.
     */
    protected void releaseMuxer() {
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                muxer.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            muxer = null;
        }
    }

    /**
     * Forces 100; listeners hear it only if progress was below 100, so a second call sends
     * nothing.
     */
    protected void notifyProgressComplete() {
        float oldProgress = progress;
        progress = 100;

        if (progress > oldProgress) {
            for (TranscodeListener listener : listeners) {
                // Call and forget, if the implementor blocks the transcoding thread that is their business
                listener.onProgress(progress, this);
            }
        }
    }

    //reduce bitrate 50% picture quality
    protected static int adjustBitrateForDevice(int bitrate) {
        if (isKnownDefectiveDevice() == true) {
            float BITRATE_FACTOR = 0.5f;   //50%
            int INITIAL_bitrate = bitrate;
            bitrate = (int) ((float) bitrate * BITRATE_FACTOR);
            Logger.debug("RP-Transcode", "adjustBitrateOfSpecificDev : isNexus4Device = true inBitrate :" + INITIAL_bitrate + ", outBitrate: " + bitrate);
        }
        return bitrate;
    }

    /*
     adjust the width for Nexus 4device to those 2~3 width range which should work.
  */
    protected static int adjustWidthForNexus4(int outidth) {
        if (isNexus4Device() == true) {
            int INITIAL_Width = outidth;
            for (int i = 0; i < nexus4WidthRanges.length; i++) {
                if (outidth > nexus4WidthRanges[i][0] && outidth < nexus4WidthRanges[i][1]) {
                    if ((nexus4WidthRanges[i][1] - outidth) > (outidth - nexus4WidthRanges[i][0])) {
                        outidth = nexus4WidthRanges[i][0];
                    } else {
                        outidth = nexus4WidthRanges[i][1];
                    }
                }
            }
            Logger.debug("RP-Transcode", "adjustWidthofNexus4 : isNexus4Device = true inWidth :" + INITIAL_Width + ", outWidth: " + outidth);
        }
        return outidth;
    }


    /**
     * Notifies onStateChanged only on a real change, unlike dispatchState, which always fires.
     */
    protected void updateState(State state) {
        if (state != this.state) {
            this.state = state;

            for (TranscodeListener listener : listeners) {
                // Call and forget, if the implementor blocks the transcoding thread that is their business
                listener.onStateChanged(state, this);
            }
        }
    }

    /**
     * Zero values are ignored. Progress is whole percent from long division: with durationUs
     * 10,000,000 and processed 2,500,000 it is 100 * 2,500,000 / 10,000,000 = 25. A durationUs of
     * 0 or less sets progress to 0 and sends nothing.
     */
    protected void addProgress(int value) {
        if (value != 0) {
            float oldProgress = progress;

            processed += value;

            if (durationUs > 0) {
                progress = (100l * processed) / durationUs;
            } else {
                progress = 0.0f;
            }

            if (progress > oldProgress) {
                for (TranscodeListener listener : listeners) {
                    // Call and forget, if the implementor blocks the transcoding thread that is their business
                    listener.onProgress(progress, this);
                }
            }
        }
    }

    /**
     * Requires inputFormat to carry width and height. Output defaults to the input size, and
     * resize is true unless the profile is NOCOMPRESS or it is resizing but its width is not below
     * the input width.
     */
    protected boolean configureOutputSize() throws IOException {
        int inputWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int inputHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int suggestedOutputWidth, suggestedOutputHeight;
        boolean resize = false;
        Logger.debug("RP-Transcode", "Input width = " + inputWidth + " height = " + inputHeight);
        Logger.debug("RP-Transcode", "profile.isResizing: " + profile.isResizing());
        outputWidth = inputWidth;
        outputHeight = inputHeight;
        suggestedOutputWidth = profile.getResizedWidth();
        suggestedOutputHeight = profile.getResizedHeight();

        // A portrait input takes the profile's dimensions swapped, e.g. HD720 gives 720x1280.
        if (inputWidth < inputHeight) {
            suggestedOutputWidth = profile.getResizedHeight();
            suggestedOutputHeight = profile.getResizedWidth();
            Logger.notice("RP-Transcode", "Height is bigger than width PORTRAIT, inputWidth =" + inputWidth + ", inputHeight = " + inputHeight);
        }

        if (profile != Profile.NOCOMPRESS) {
            if (!profile.isResizing()) {
                //the setting not changed.
                resize = true;
                Logger.info("RP-Transcode", "mOutputWidht =" + outputWidth + ", mOutputHeight = " + outputHeight);
            } else if (suggestedOutputWidth < inputWidth) {
                resize = true;

                if (inputWidth < inputHeight) {
                    outputHeight = adjustWidthForNexus4(suggestedOutputHeight);
                    outputWidth = (inputWidth * outputHeight) / inputHeight;
                } else {
                    outputWidth = adjustWidthForNexus4(suggestedOutputWidth);
                    outputWidth = roundUp(outputWidth, 32);
                    outputHeight = (inputHeight * outputWidth) / inputWidth;
                }
                Logger.info("RP-Transcode", "suggestedOutputWidth :" + suggestedOutputWidth + "suggestedOutputHeight :" + suggestedOutputHeight);
                Logger.info("RP-Transcode", "mOutputWidht =" + outputWidth + ", mOutputHeight = " + outputHeight);

            }
        }
        // From API 21 a 90 or 270 degree rotation swaps the dimensions with three XORs: 1280x720
        // becomes 720x1280. Below API 21 no swap happens.
        if (Build.VERSION.SDK_INT >= 21) {
            //get rotation
            int metaRotation = this.getRotation();
            if (metaRotation == 90 || metaRotation == 270) {
                outputWidth = outputHeight ^ outputWidth;
                outputHeight = outputWidth ^ outputHeight;
                outputWidth = outputHeight ^ outputWidth;
            }

            Logger.info("RP-Transcode", "rotation : " + metaRotation + ", mOutputWidht =" + outputWidth + ", mOutputHeight = " + outputHeight);
        }

        return resize;
    }

    public static enum State {
        STATE_IDLE,
        STATE_TRANSCODING,
        STATE_FINISHED,
        STATE_CANCELED,
        STATE_FINISHED_NO_TRANSCODING_NEEDED,
        STATE_ERROR_NOT_ENOUGH_RESOURCES,
        STATE_FAILED,
        STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE,
        STATE_UKNOWN
    }

    /**
     * Deduplicates by equals(), so the same listener added twice is notified once.
     */
    public void addListener(TranscodeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);

        }
    }

    public void logMessage(String line) {

    }

    /**
     * Fires onStateUpdated for every call, even with the current state, and leaves the state field
     * untouched.
     */
    protected void dispatchState(State state) {
        for (TranscodeListener listener : listeners) {
            // Call and forget, if the implementor blocks the transcoding thread that is their business
            listener.onStateUpdated(state, this);
        }
    }

    /**
     * Ignored once the state leaves IDLE, and ignored for null, so the range can only be set
     * before transcoding.
     */
    public void setTimeRange(TimeRange range) {
        if (state == State.STATE_IDLE && range != null) {
            timeRange = range;
        }
    }

    public static enum TranscodingEngine {
        AUTO_DETECTED,
        SURFACE_ANDROID_WRITER,
        SURFACE_HELIX_WRITER,
        BUFFERED_ENCODING
    }

    /**
     * A start of zero or less becomes 0; the end is stored as given, including -1.
     */
    public static class TimeRange {
        private final long fromMs;
        private final long toMs;

        public TimeRange(long from, long to) {
            if (from > 0) {
                fromMs = from;
            } else {
                fromMs = 0;
            }

            toMs = to;
        }

        long getFromMs() {
            return fromMs;
        }

        long getToMs() {
            return toMs;
        }

        @Override
        public String toString() {
            return "Range : From " + fromMs + " ms ---> to :" + toMs + " ms";
        }
    }

    public static enum Format {
        FORMAT_MP4_NON_PROGRESSIVE(0x20),
        FORMAT_MP4_PROGRESSIVE(0x21),
        FORMAT_HLS(0x22),
        FORMAT_DASH(0x23),
        FORMAT_TS(0x24);

        private final int mVal;

        private Format(int value) {
            mVal = value;
        }
    }

    /**
     * FROM_PROFILE uses MIN_VALUE sentinels to mean "take the profile's own dimensions"; NORESIZE
     * uses MAX_VALUE to mean no resizing.
     */
    public static enum ResizeMode {
        FROM_PROFILE(Integer.MIN_VALUE, Integer.MIN_VALUE),
        SIZE_720(1280, 720),
        SIZE_414(736, 414),
        NORESIZE(Integer.MAX_VALUE, Integer.MAX_VALUE);

        private final int mWidth;
        private final int mHeight;

        private ResizeMode(int x, int y) {
            mWidth = x;
            mHeight = y;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getWidth() {
            return mWidth;
        }


        /**
         * False only when both dimensions are MAX_VALUE, i.e. NORESIZE; FROM_PROFILE counts as
         * sized.
         */
        public boolean isSized() {
            return ((mWidth != Integer.MAX_VALUE) || (mHeight != Integer.MAX_VALUE));
        }

        boolean isFromProfile() {
            return ((mWidth == Integer.MIN_VALUE) && (mHeight == Integer.MIN_VALUE));
        }
    }

    /**
     * Presets
     * NOCOMPRESS= no transcoding
     */
    public static enum Profile {
        /**
         * Width, height and bitrate, e.g. STANDARD is 1536 * 1024 = 1,572,864 and HD1080P is 36 *
         * 1,048,576 = 37,748,736.
         */
        STANDARD(864, 486, 1536 * BITRATE_UNIT),
        ENHANCED(896, 504, 3584 * BITRATE_UNIT),
        HD720(1280, 720, 9 * BITRATE_SCALE),
        HD1080P(1920, 1080, 36 * BITRATE_SCALE),
        ENHANCED_PLUS(896, 504, 5500 * BITRATE_UNIT),
        ENHANCED_ULTRA(896, 504, 6500 * BITRATE_UNIT),
        NEAR_HD720(1252, 704, 7000 * BITRATE_UNIT),
        HD720_PLUS(1280, 720, 11 * BITRATE_SCALE),
        HD720_ULTRA(1280, 720, 13 * BITRATE_SCALE),
        // Profiles for HLS
        HLSLOWCASTING(896, 503, 3500 * BITRATE_UNIT),
        HLSLOWNOCASTING(864, 486, 1500 * BITRATE_UNIT),
        HLSMEDIACASTING(1250, 703, 6500 * BITRATE_UNIT),
        HLSMEDIANOCASTING(896, 503, 3500 * BITRATE_UNIT),
        HLSHIGHCASTING(1280, 720, 11 * BITRATE_SCALE),
        HLSHIGHNOCASTING(1248, 703, 6500 * BITRATE_UNIT),
        /**
         * configureOutputSize skips all resizing for this profile.
         */
        NOCOMPRESS(Integer.MAX_VALUE, Integer.MAX_VALUE, 36 * BITRATE_SCALE);


        private final int mWidth;
        private final int mHeight;
        /**
         * Enum constants are process-wide singletons, so setResizeMode and setBitrate change that
         * profile for every transcoder that uses it.
         */
        private ResizeMode mResize;
        private int mBitrate;

        // bitrate is reduced to 50% on known defective devices in adjustBitrateForDevice()

        private Profile(int x, int y, int bitrate) {
            mWidth = x;
            mHeight = y;
            mBitrate = bitrate;
            mResize = ResizeMode.FROM_PROFILE;
        }

        /**
         * Any ordinal outside values(), negative or too large, throws inside the try and falls
         * back to ENHANCED, e.g. 99 gives ENHANCED.
         */
        public static Profile fromOrdinal(int profile) {
            Profile result = Profile.ENHANCED;
            try {
                result = Profile.values()[profile];
            } catch (java.lang.Exception e) {
                Logger.warn("RP-Transcode", "Selecting ordinal profile number which is no longer available");
            }
            return result;
        }

        public void setBitrate(int bitrate) {
            mBitrate = bitrate;
        }

        /**
         * The device check is applied on every call; the stored mBitrate is never changed by it.
         */
        public int getAdjustedBitrate() {
            return adjustBitrateForDevice(mBitrate);
        }

        public int getBitrate() {
            return mBitrate;
        }

        /**
         * With FROM_PROFILE the profile's own height is used; otherwise the resize mode's height
         * wins.
         */
        public int getResizedHeight() {
            return (mResize.isFromProfile() ? mHeight : mResize.getHeight());
        }

        public int getResizedWidth() {
            return (mResize.isFromProfile() ? mWidth : mResize.getWidth());
        }

        /**
         * FROM_PROFILE and the fixed sizes count as resizing; only NORESIZE returns false.
         */
        public boolean isResizing() {
            //mWidth or height is Max, not resize.for noresize mode.
            return mResize.isSized();
        }

        public void setResizeMode(ResizeMode resize) {
            mResize = resize;
        }
    }

    /**
     * Every callback runs synchronously on the thread that triggered it.
     */
    public static interface TranscodeListener {
        void onProgress(float progress, HelixVideoTranscoder t);

        void onStateChanged(State state, HelixVideoTranscoder t);

        void onStateUpdated(State state, HelixVideoTranscoder t);
    }

    /**
     * Tracks are added only for inputs that had them (index not -1), and all addTrack calls must
     * precede start(), as MediaMuxer requires. The muxer always writes MPEG-4; outputFormat is
     * only logged.
     */
    protected void startMuxer(MediaFormat outputVideoFormat, MediaFormat outputAudioFormat) throws TranscodingException, IOException {
        if (false == muxerStarted) {
            Logger.debug("RP-Transcode", "InputFile : " + inputFile.getAbsolutePath());
            Logger.debug("RP-Transcode", "OutputFile : " + outputFile.getAbsolutePath());
            Logger.debug("RP-Transcode", "OutputFile : " + outputFormat);
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            if (videoTrack != -1) {
                muxerVideoTrack = muxer.addTrack(outputVideoFormat);
                Logger.info("RP-Transcode", "Selecting Muxer format to be outputVideoFormat mime: " + outputVideoFormat.getString(MediaFormat.KEY_MIME));
            }
            if (audioTrack != -1) {
                muxerAudioTrack = muxer.addTrack(outputAudioFormat);
                Logger.info("RP-Transcode", "Selecting Muxer format to be outputAudioFormat mime: " + outputAudioFormat.getString(MediaFormat.KEY_MIME));
            }

            muxer.start();
            muxerStarted = true;
        }
    }

    /**
     * Turns the cancel flag into a TranscodingException carrying STATE_CANCELED, unwinding the
     * transcode loop.
     */
    synchronized void checkCanceled() throws TranscodingException {
        if (canceled) {
            throw new TranscodingException(State.STATE_CANCELED, " The transcode was canceled from outside source");
        }
    }

    /**
     * Inner class, so every instance keeps a reference to its transcoder.
     */
    class CodecBuffer {
        ByteBuffer buffer;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;

        public CodecBuffer(ByteBuffer buffer) {
            // this() runs the empty constructor; info is already built by its field initializer.
            this();
            this.buffer = buffer;
        }

        /**
         * Copies a codec callback's values into info and remembers the codec buffer index for
         * later release.
         */
        public void update(int index, long timestamp, int flags, int size, int offset) {
            info.flags = flags;
            info.offset = offset;
            info.presentationTimeUs = timestamp;
            info.size = size;
            this.index = index;
        }

        public CodecBuffer() {
        }

        void reset() {
            info.set(0, 0, 0, 0);
            // The cast makes the call resolve to Buffer.rewind(), which older runtimes have in
            // that form. Rewind sets the position to 0 and leaves the limit.
            if (buffer != null) {
                ((Buffer) buffer).rewind();
            }
        }
    }

    /**
     * Below Lollipop it refetches the array from the encoder field after
     * INFO_OUTPUT_BUFFERS_CHANGED; from Lollipop on it does nothing, since buffers are asked for
     * by index.
     */
    public void updateOutputBuffers(MediaCodec codec) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            outputBuffers = encoder.getOutputBuffers();
        }
    }

    public ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return outputBuffers[index];
        } else {
            return codec.getOutputBuffer(index);
        }
    }

    /**
     * Always false from Lollipop on, so callers skip the buffer refresh there.
     */
    public boolean isOutputBuffersChanged(int status) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return true;
        } else {
            return false;
        }
    }

}
