/*
 * Re-encodes the video track of an input file to AVC and muxes it with the audio samples copied as
 * read. transcode opens a MediaReader and starts a decoder, then loops in three stages per pass:
 * feed one compressed sample to the decoder, move one decoded frame into the encoder (converting
 * its color layout when the two codecs disagree), and drain encoded output into the muxer, writing
 * audio samples up to each written video time. The encoder is created on the first decoded frame,
 * because startEncoder reads the decoder's output format and decides through isTranscodingNeeded
 * whether to go on at all. Whatever the outcome, cleanup releases the codecs, reader and muxer,
 * and the final state goes out through setState.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class VideoTranscoder extends BaseTranscoder {

    private static final String LOG_TAG = "RP-Transcode";

    private MediaReader mediaReader;

    /**
     * Set when the encoder's chosen color format differs from the one the decoder reports; frames
     * are then converted before being queued.
     */
    boolean needsColorConversion;

    /**
     * Color format picked for the encoder by selectColorFormat; being static, the last value
     * written is shared by every instance.
     */
    static int colorFormat;

    /**
     * Color format the decoder reports in its output format change, read through
     * DecoderOutputFormat.
     */
    int decoderColorFormat;

    /**
     * The transcode loop runs only while this is true; transcode sets it on entry and clears it on
     * return.
     */
    public boolean running;
    /**
     * Despite the names, outputBuffers holds the decoder's output buffers and inputBuffers the
     * encoder's input buffers.
     */
    protected ByteBuffer[] outputBuffers;
    protected ByteBuffer[] inputBuffers;

    /**
     * Returns the color format the encoder will be configured with. The decoder's output format
     * wins if the encoder lists it, so frames need no conversion. Otherwise each encoder format
     * that ColorConverter can produce is ranked by its position in SUPPORTED_OUTPUT_FORMATS, and
     * the one at the highest position wins. Example: if the encoder lists A and B, found at
     * positions 0 and 2, B is returned. 0 serves as the no-match marker, and an exception is
     * thrown when nothing qualifies.
     */
    @SuppressLint("NewApi")
    private static int selectColorFormat(final MediaCodecInfo codecInfo, final String mimeType, final MediaFormat deviceOutputFormat) throws Exception {
        MediaCodecInfo.CodecCapabilities capabilities = null;
        try {
            capabilities = codecInfo.getCapabilitiesForType(mimeType);
        } catch (Exception e) {
            AppLog.error(LOG_TAG, "error get GetCapabilitiesForType mimeType "+mimeType + "exception");
        }

        AppLog.verbose(LOG_TAG, "capability.colorFormats.length:" + capabilities.colorFormats.length);

        for(int i=0 ; i<capabilities.colorFormats.length ; i++){
            AppLog.verbose(LOG_TAG, "i: " + i + ", colorFormat :" +capabilities.colorFormats[i]);
        }

        int matchedForamt = deviceOutputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        boolean found = false;
        if (capabilities.colorFormats.length >= 1) {
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == matchedForamt) {
                    found = true;
                    break;
                }
            }
        }
        if (!found){
            matchedForamt = 0;
        }

        // no direct match: pick the candidate the color converter ranks highest
        if (capabilities.colorFormats.length >= 1 && matchedForamt == 0) {
            int highestSupportedLevel = -1;
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                int colorFormatCandidate = capabilities.colorFormats[i];
                AppLog.debug(LOG_TAG, "colorFormatCandidate: " + colorFormatCandidate);

                int colorFormatLevel = -1;
                for(int j=0 ; j<ColorConverter.SUPPORTED_OUTPUT_FORMATS.length; j++){
                    AppLog.debug(LOG_TAG, "ColorConverter support : " + ColorConverter.SUPPORTED_OUTPUT_FORMATS[j]);
                    if (colorFormatCandidate == ColorConverter.SUPPORTED_OUTPUT_FORMATS[j]) {
                        colorFormatLevel = j;
                        break;
                    }
                }
                if (colorFormatLevel != -1) {
                    if (colorFormatLevel > highestSupportedLevel) {
                        highestSupportedLevel = colorFormatLevel;
                        matchedForamt = colorFormatCandidate;
                    }
                }
            }
        }
        if (matchedForamt == 0) {
            throw new Exception("Did not find matching color format that matches our color converter");
        }

        return matchedForamt;
    }

    /**
     * Scans MediaCodecList in its own order and returns the first encoder whose supported types
     * match the MIME type ignoring case, or null when none does.
     */
    @SuppressLint("NewApi")
    private static MediaCodecInfo findEncoder(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();

            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    public static VideoTranscoder create(final File inputFile,
                                         final File outputFile,
                                         final OutputFormat outputSettings,
                                         final MuxerFactory muxerFactory,
                                         final ProgressListener listener, final Context context) {
        return new VideoTranscoder(inputFile, outputFile, outputSettings, muxerFactory, listener, context);
    }

    private VideoTranscoder(final File inputFile,
                            final File outputFile,
                            final OutputFormat outputSettings,
                            final MuxerFactory muxerFactory,
                            final ProgressListener listener, Context context) {
        super(inputFile, outputFile, outputSettings, muxerFactory, listener, context);
    }

    /**
     * Nulls the reader after release so a second cleanup call does nothing.
     */
    private void releaseReader() {
        if (mediaReader != null) {
            mediaReader.release();
            mediaReader = null;
        }
    }

    /**
     * Configured without a Surface, so decoded frames come back in ByteBuffers that transcode
     * copies out; inputFormat must already be set by openReader.
     */
    @SuppressLint("NewApi")
    protected void startDecoder() throws IOException {
        decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(inputFormat, null, null, 0);

        decoder.start();
        decoderInputBuffers = decoder.getInputBuffers();
        outputBuffers = decoder.getOutputBuffers();
    }

    /**
     * Needs the decoder started and isTranscodingNeeded to have filled width and height; the
     * encoder is sized to those input dimensions, with only the bitrate taken from outputFormat.
     * The no-transcoding check sits here, so it runs only when the first decoded frame arrives,
     * and its TranscodeException carries the state transcode will report.
     */
    @SuppressLint("NewApi")
    protected void startEncoder() throws Exception {
        MediaCodecInfo encoderInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (encoderInfo == null) {
            throw new Exception("Unable to find an appropriate codec for " + MediaFormat.MIMETYPE_VIDEO_AVC);
        }

        if (!isTranscodingNeeded()) {
            throw new TranscodeException(TranscodeState.STATE_FINISHED_NO_TRANSCODING_NEEDED,
                    "No transcoding is needed, since we cannot shrink the video");
        }

        AppLog.debug(LOG_TAG, "Output width = " + width + " height = " + height);

        bitrate = outputFormat.getBitrate();

        MediaFormat encoderFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,width, height);

        // Uses the decoder's current output format as the reference, so this must come after the
        // decoder has started producing output.
        colorFormat = selectColorFormat(encoderInfo, MediaFormat.MIMETYPE_VIDEO_AVC,decoder.getOutputFormat());

        encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE,bitrate);
        // Frame rate and sync-frame interval (in seconds, per the MediaFormat key) are fixed
        // values, not taken from the input.
        encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE,15);
        encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,10);

        AppLog.debug(LOG_TAG, "format: " + encoderFormat);

        // Created by the exact name found above, so the capabilities checked in selectColorFormat
        // belong to the codec actually used.
        encoder = MediaCodec.createByCodecName(encoderInfo.getName());
        encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        inputBuffers = encoder.getInputBuffers();
        encoderOutputBuffers = encoder.getOutputBuffers();
    }

    /**
     * Copies the reader's track indices into the inherited fields used by the muxer calls, and
     * takes the video track's format as inputFormat for the decoder.
     */
    protected void openReader() throws Exception {
        mediaReader = new MediaReader();
        mediaReader.openSource(inputFile.getAbsolutePath());
        videoTrackIndex = mediaReader.getVideoTrackIndex();
        audioTrackIndex = mediaReader.getAudioTrackIndex();
        AppLog.verbose(LOG_TAG, "mAudioIndex = " +  audioTrackIndex +", mVideoIndex = " + videoTrackIndex);

        inputFormat = mediaReader.getVideoFormat();
    }

    /**
     * Also sets width and height to the input size, which startEncoder relies on. Only widths are
     * compared: with a target width of 640, a 1280-wide input returns true and a 640-wide one
     * false.
     */
    @Override
    @SuppressLint("NewApi")
    protected boolean isTranscodingNeeded() {
        int inWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int inHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        AppLog.debug(LOG_TAG, "Input width = " + inWidth + " height = " + inHeight);

        width = inWidth;
        height = inHeight;

        int outWidth = outputFormat.getTargetWidth();

        return (outWidth < width);
    }

    @Override
    @SuppressLint("NewApi")
    public TranscodeState transcode() {

        // Becomes the return value; the catch blocks overwrite it and the finally block publishes
        // it.
        TranscodeState transcodingState = TranscodeState.STATE_TRANSCODING;

        try {
            setState(TranscodeState.STATE_TRANSCODING);

            running = true;

            ByteBuffer decodedBuffer;
            byte[] decoderData;

            // inputEOS marks end of stream queued to the decoder; decoderDone and encoderInputDone
            // mark it handed to the encoder; encoderDone marks it seen in encoder output;
            // encoderConfigured and muxerConfigured guard the one-time starts.
            boolean inputEOS = false;
            boolean decoderDone = false;
            boolean encoderInputDone = false;
            boolean encoderConfigured = false;
            boolean encoderDone = false;
            boolean muxerConfigured = false;

            int inputBufIndex, outIndex;
            // An encoder input buffer dequeued ahead of the decoded frame it is for, or -1.
            int encoderInputIndex = -1;

            // Dequeue timeouts in microseconds, so each stage waits at most 10 ms per pass.
            long timeoutUsForDecoder = 10000;
            long timeoutUsForEncoder = 10000;

            int decodeFrames = 0;
            int encoderOutputFrame = 0;

            AppLog.verbose(LOG_TAG, "Starting transcoding" + "transcodingState :" + transcodingState);

            // Shared by the reader, the decoder, the encoder and the audio reads; each overwrites
            // it, so its values are used right after the call that fills them.
            bufferInfo = new MediaCodec.BufferInfo();

            openReader();
            startDecoder();

            AppLog.debug(LOG_TAG, "OutputFile : " + outputFile.getAbsolutePath());

            // Filled from the decoder's output format change and used for frame size and
            // conversion; it must be set before the first frame reaches the encoder stage.
            DecoderOutputFormat frameBytes = null;

            // Reused for every audio sample; clear resets its position before each read.
            ByteBuffer sampleBuffer = ByteBuffer.allocate(655350);

            while (running && (transcodingState == TranscodeState.STATE_TRANSCODING)) {
                checkCancelled();

                // Decoder
                if (!inputEOS) {
                    //DecoderInput
                    inputBufIndex = decoder.dequeueInputBuffer(timeoutUsForDecoder);

                    AppLog.verbose(LOG_TAG, "  decoder dequeue Input Buffer inIndex: " + inputBufIndex);

                    if (inputBufIndex >= 0) {
                        ByteBuffer inputBuffer = decoderInputBuffers[inputBufIndex];
                        if (!inputEOS) {
                            // Passing -1 skips the reader's time-order check. A failed read aborts
                            // the whole transcode through the generic catch.
                            if (!mediaReader.readVideoSample(inputBuffer, bufferInfo, -1)){
                                throw new Exception("read video packet error");
                            }
                            int sampleSize = bufferInfo.size;
                            // The reader stores readSampleData's -1 in size at the end of the
                            // track, which becomes an empty end-of-stream input for the decoder.
                            if (sampleSize < 0) {
                                AppLog.debug(LOG_TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                AppLog.debug(LOG_TAG, "inputEOS break");
                                inputEOS = true;
                            } else {
                                decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, bufferInfo.presentationTimeUs, 0);
                                AppLog.verbose(LOG_TAG, "mExtractor : queueInputBuffer sampleSize :" + sampleSize);
                                AppLog.verbose(LOG_TAG, "decoder pts :" + bufferInfo.presentationTimeUs + ", size : " + sampleSize);

                                AppLog.verbose(LOG_TAG, "video break");
                            }
                        }
                    }
                }

                //Decoder Output, taken once the encoder has an input buffer for it, so that while it
                //has none its output is drained below
                if (!decoderDone && (!encoderConfigured || encoderInputIndex >= 0
                        || (encoderInputIndex = encoder.dequeueInputBuffer(timeoutUsForEncoder)) >= 0)) {
                    // Reached when the encoder is not yet started or holds a reserved input
                    // buffer; before it starts, decoder output is pulled freely so the first frame
                    // can trigger startEncoder.
                    outIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUsForDecoder);

                    AppLog.verbose(LOG_TAG, "dequeue decoder output  outIndex " + outIndex);
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            AppLog.debug(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                            // The cached array goes stale when the decoder signals this, so it is
                            // reloaded before the next index lookup.
                            outputBuffers = decoder.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            MediaFormat inputFormat = decoder.getOutputFormat();
                            AppLog.debug(LOG_TAG, "New format " + decoder.getOutputFormat());
                            // The format is parsed from its string form; the color format it
                            // yields is compared with the encoder's in the first-frame block
                            // below.
                            frameBytes = new DecoderOutputFormat(inputFormat.toString());
                            decoderColorFormat = frameBytes.colorFormat;

                            AppLog.debug(LOG_TAG, "decoder color format "+decoderColorFormat);

                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            ++decodeFrames;
                            decodedBuffer = outputBuffers[outIndex];
                            decodedBuffer.position(bufferInfo.offset);
                            decodedBuffer.limit(bufferInfo.offset + bufferInfo.size);

                            // The frame is copied into its own array, and the position is restored
                            // afterwards.
                            decoderData = new byte[bufferInfo.size];
                            decodedBuffer.get(decoderData);
                            decodedBuffer.position(bufferInfo.offset);
                            AppLog.verbose(LOG_TAG, "decoder data decodeFrames : " + decodeFrames + " decoder size : " + bufferInfo.size);

                            // First decoded frame: the encoder starts now, after the decoder has
                            // reported its output format, and conversion is enabled if the two
                            // color formats differ. If startEncoder finds no shrinking is needed
                            // it throws and the loop ends with that state.
                            if (!encoderConfigured) {
                               startEncoder();

                                if (colorFormat != decoderColorFormat){
                                    needsColorConversion = true;
                                }

                                AppLog.verbose(LOG_TAG, "mNeedColorConversion " +needsColorConversion);
                                encoderConfigured = true;
                                muxerConfigured = false;
                            }

                            //Encoder
                            while (!encoderInputDone) {
                                inputBufIndex = encoderInputIndex >= 0 ? encoderInputIndex : encoder.dequeueInputBuffer(timeoutUsForEncoder);
                                encoderInputIndex = -1;
                                AppLog.verbose(LOG_TAG, "encoder inputBufIndex=" + inputBufIndex);
                                if (inputBufIndex >= 0) {
                                    // An end-of-stream decoder buffer is passed on as an empty
                                    // end-of-stream input to the encoder, which also ends decoder
                                    // output requests.
                                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        AppLog.debug(LOG_TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM decodeFrames : " + decodeFrames);
                                        AppLog.debug(LOG_TAG, "input the EOD to encoder");
                                        encoder.queueInputBuffer(inputBufIndex, 0, 0, bufferInfo.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        encoderInputDone = true;
                                        decoderDone = true;
                                    } else {
                                        ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                                        inputBuffer.clear();
                                        // Sized to the frame size of the decoder's reported
                                        // layout, the size the converter writes into.
                                        byte[] data_after = new byte[frameBytes.getFrameSize()];
                                        if (needsColorConversion) {

                                            if (!ColorConverter.convert(frameBytes, decoderData, colorFormat, data_after)){
                                                throw new Exception("ColorConverter error ");
                                            }

                                            AppLog.debug(LOG_TAG, "dataAfter: " + data_after.length);
                                            inputBuffer.put(data_after);
                                            encoder.queueInputBuffer(inputBufIndex, 0, data_after.length, bufferInfo.presentationTimeUs, 0);
                                        } else {
                                            inputBuffer.put(decoderData);
                                            encoder.queueInputBuffer(inputBufIndex, 0, decoderData.length, bufferInfo.presentationTimeUs, 0);
                                        }

                                    }
                                    break;
                                } else {
                                    //no input buffer currently available
                                    AppLog.debug(LOG_TAG, "encoder input buffer not available, tray again");

                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    continue;
                                }
                            }
                            AppLog.verbose(LOG_TAG, "release decoder outIndex : " + outIndex);
                            decoder.releaseOutputBuffer(outIndex, true /* render */);
                            break;
                    }
                }

                if (encoderConfigured && !encoderDone) {
                    outIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUsForEncoder);
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            encoderOutputBuffers = encoder.getOutputBuffers();
                            AppLog.debug(LOG_TAG, "encoder output buffers changed");
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            MediaFormat newFormat = encoder.getOutputFormat();
                            AppLog.debug(LOG_TAG, "encoder output format changed: " + newFormat);
                            // The muxer may start only once: whether started here before or by the
                            // codec-config path below, a second start through this case throws.
                            if (muxerConfigured) {
                                throw new Exception("format changed twice");
                            }
                            startMuxer(newFormat, mediaReader.getTrackFormat(audioTrackIndex));
                            muxerConfigured = true;
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            AppLog.debug(LOG_TAG, "no output from encoder available");
                            break;
                        default:
                            ByteBuffer encoderOutputBuffer = encoderOutputBuffers[outIndex];

                            if (encoderOutputBuffer == null) {
                                throw new Exception("encoderOutputBuffer " + outIndex + " was null");
                            }

                            // Codec-config data is not a frame: if the muxer has not started it is
                            // used to build the track format, and size is then set to 0 so none of
                            // it is written as a sample.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                AppLog.verbose(LOG_TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                                if (!muxerConfigured) {
                                    MediaFormat configFormat = new MediaFormat();
                                    configFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
                                    configFormat.setInteger(MediaFormat.KEY_WIDTH, width);
                                    configFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
                                    // Absolute get(i) leaves the buffer position alone.
                                    // position68Flag comes from the last 0x68 byte found, minus
                                    // four. Example: with bufferInfo.size 30 and 0x68 at index 20,
                                    // csd-0 takes 16 bytes and csd-1 the other 14.
                                    boolean find67Flag = false;
                                    boolean find68Flag = false;
                                    int position68Flag = 0;

                                    // split the codec config into SPS (0x67) and PPS (0x68) parts
                                    for (int i = 0; i < bufferInfo.size; i++) {
                                        byte data = encoderOutputBuffer.get(i);
                                        if (data == (byte) 0x67) {
                                            AppLog.debug(LOG_TAG, "find 67 flag i = " + i);
                                            find67Flag = true;
                                        }
                                        if (data == (byte) 0x68) {
                                            AppLog.debug(LOG_TAG, "find 68 flag i = " + i);
                                            find68Flag = true;
                                            position68Flag = i - 4; //csd-0 end
                                        }
                                    }
                                    if (!find67Flag || !find68Flag) {
                                        throw new Exception("we can't find extradata file writer");
                                    }

                                    ByteBuffer csd0 = ByteBuffer.allocate(position68Flag);
                                    ByteBuffer csd1 = ByteBuffer.allocate(bufferInfo.size - position68Flag);
                                    // These bulk gets are relative and advance the position, so
                                    // csd-1 continues right where csd-0 ended.
                                    encoderOutputBuffer.get(csd0.array(), 0, position68Flag);
                                    encoderOutputBuffer.get(csd1.array(), 0, bufferInfo.size - position68Flag);

                                    configFormat.setByteBuffer("csd-0", csd0);
                                    configFormat.setByteBuffer("csd-1", csd1);
                                    startMuxer(configFormat, mediaReader.getTrackFormat(audioTrackIndex));
                                    AppLog.debug(LOG_TAG, "encoder output format changed: " + configFormat);
                                    muxerConfigured = true;
                                }
                                bufferInfo.size = 0;
                            }
                            if (bufferInfo.size != 0) {
                                if (!muxerConfigured) {
                                    throw new Exception("MediaMuxer is not initiated");
                                }
                                muxer.writeSample(videoTrackIndex, encoderOutputBuffer, bufferInfo);
                                AppLog.verbose(LOG_TAG, "sent video " + bufferInfo.size + " bytes to muxer");

                                // Kept because the audio reads below overwrite bufferInfo; the
                                // flags are restored afterwards so the sync and end-of-stream
                                // checks further down see the video buffer's flags.
                                long videoLastPts = bufferInfo.presentationTimeUs;
                                int videoFlags = bufferInfo.flags;

                                sampleBuffer.clear();
                                // Writes audio samples until the reader refuses, that is once its
                                // last audio time passes this video time, keeping audio
                                // interleaved close to video. A negative size marks the end of the
                                // audio track. Files without audio get none, since the reader
                                // refuses at once.
                                while (mediaReader.readAudioSample(sampleBuffer, bufferInfo, videoLastPts)) {
                                    int trackSize = bufferInfo.size;
                                    if (trackSize < 0) {
                                        AppLog.debug(LOG_TAG, "read EOF of file while reading audio packet ");
                                        break;
                                    }
                                    muxer.writeSample(audioTrackIndex, sampleBuffer, bufferInfo);
                                    AppLog.verbose(LOG_TAG, "sent audio " + bufferInfo.size + " bytes to muxer");

                                    // clear the sample buffer
                                    sampleBuffer.clear();

                                }
                                bufferInfo.flags = videoFlags;
                            }

                            // End of stream is looked for only in buffers that carry neither the
                            // config nor the sync flag.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0) {
                                    AppLog.debug(LOG_TAG, "encoderConfigured : " + false
                                            + " BUFFER_FLAG_SYNC_FRAME" + ", EncodedFrame : "
                                            + encoderOutputFrame);

                                } else {
                                    boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                                    AppLog.verbose(LOG_TAG, "encoderOutputFrame " + encoderOutputFrame +
                                            "  passed " + bufferInfo.size + " bytes from encoder" + (endOfStream ? " (EOS)" : ""));

                                    if (endOfStream) {
                                        encoderDone = true;
                                    }
                                }

                            }
                            // Released without rendering, as encoded data goes only to the muxer.
                            encoder.releaseOutputBuffer(outIndex, false /* render */);
                            break;
                    }
                }

                // Exits once end of stream has gone into the encoder and come back out of it.
                if (decoderDone && encoderDone) {
                    AppLog.debug(LOG_TAG, "decoder and encoder finished");
                    break;
                }
            }

            // Set before finishOutput, so an exception from finishOutput still turns the result
            // into STATE_FAILED through the catch.
            transcodingState = TranscodeState.STATE_FINISHED;
            finishOutput();

        } catch (TranscodeException e) {
            // A TranscodeException carries its own state, as when startEncoder finds no shrinking
            // needed; any other exception means failure. lastException keeps the cause.
            lastException = e;
            AppLog.warning(LOG_TAG, "Transcoding failed with exception:", e);
            transcodingState = e.getState();
        } catch (Exception e) {
            lastException = e;
            AppLog.warning(LOG_TAG, "Transcoding failed with exception:", e);
            transcodingState = TranscodeState.STATE_FAILED;
        } finally {
            // Cleanup errors are only logged, so they cannot replace the state chosen above.
            try {
                cleanup();
            } catch (Exception e) {
                AppLog.warning(LOG_TAG, "Cleanup of the transcoding session failed with exception:", e);
            }

            setState(transcodingState);
        }
        running = false;
        return transcodingState;
    }

    /**
     * Releases decoder, reader, encoder and muxer in that order; releaseReader tolerates a reader
     * that was never opened.
     */
    protected void cleanup() {
        releaseDecoder();
        releaseReader();
        releaseEncoder();
        releaseMuxer();
    }
}
