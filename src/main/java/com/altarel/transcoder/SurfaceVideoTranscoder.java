/*
 * Re-encodes the first video track of a file to H.264 (video/avc) within an optional time range,
 * and copies the first audio track across unchanged. The extractor feeds compressed samples to the
 * decoder, which renders each kept frame into the encoder's input surface. Encoded frames go to
 * the muxer, which is started once the encoder reports its output format. Audio is written only
 * after the video loop ends, in a second pass over the same extractor. TranscodingException,
 * IOException and RuntimeException become the returned state, and the codecs, muxer, surface and
 * extractor are released on every path.
 */
package com.altarel.transcoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.altarel.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The Surface-based transcoder that {@link HelixVideoTranscoder#create} makes: the decoder renders
 * into the encoder's input surface, the encoded video and the untouched audio go to the muxer.
 */
@SuppressLint("NewApi")
class SurfaceVideoTranscoder extends HelixVideoTranscoder {
    private static final String OUTPUT_MIME = "video/avc";
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps cycling through decoder input, decoder
     * output and encoder output and reaches checkCanceled often.
     */
    private static final long CODEC_TIMEOUT_US = 10000;

    SurfaceVideoTranscoder(File inputFile, File outputFile, Format outputFormat, Profile profile,
                           TranscodeListener listener, Context context) {
        super(inputFile, outputFile, outputFormat, profile, listener, context);
    }

    @Override
    State transcode() throws IOException {
        updateState(State.STATE_TRANSCODING);
        MediaExtractor extractor = new MediaExtractor();
        Surface surface = null;
        try {
            try {
                extractor.setDataSource(inputFile.getAbsolutePath());
            } catch (Exception e) {
                // Wrapping the failure lets the catch below end in the state it carries.
                throw new TranscodingException(State.STATE_FAILED, "Cannot read " + inputFile + ": " + e.getMessage());
            }
            MediaFormat audioFormat = null;
            // Only the first video and first audio track are used; tracks without a MIME type are
            // skipped.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (videoTrack == -1 && mime.startsWith("video/")) {
                    videoTrack = i;
                    inputFormat = format;
                } else if (audioTrack == -1 && mime.startsWith("audio/")) {
                    audioTrack = i;
                    audioFormat = format;
                }
            }
            if (videoTrack == -1) {
                throw new TranscodingException(State.STATE_FAILED, "No video track in " + inputFile);
            }
            // Example: a 60 s track with range 10,000 to 20,000 ms gives min(60,000,000,
            // 20,000,000) - 10,000,000 = 10,000,000 µs; with no end it gives 50,000,000 µs.
            durationUs = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            long fromUs = timeRange.getFromMs() * 1000;
            // A toMs of 0 or less means up to the end of the track.
            long toUs = timeRange.getToMs() > 0 ? timeRange.getToMs() * 1000 : Long.MAX_VALUE;
            if (toUs != Long.MAX_VALUE) {
                durationUs = Math.min(durationUs, toUs) - fromUs;
            } else {
                durationUs -= fromUs;
            }

            configureOutputSize();
            MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, outputWidth, outputHeight);
            bitrate = profile.getAdjustedBitrate();
            outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // Surface colour format lets the encoder take its frames from createInputSurface
            // instead of input buffers.
            outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
            encoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec needs the input surface created after configure and before start; the
            // decoder is configured afterwards so it renders onto it.
            surface = encoder.createInputSurface();
            encoder.start();
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, surface, null, 0);
            decoder.start();

            bufferInfo = new MediaCodec.BufferInfo();
            extractor.selectTrack(videoTrack);
            // Seeking to the previous sync sample gives the decoder a key frame to start from;
            // frames before fromUs are decoded but not rendered.
            extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            boolean inputDone = false, decoderDone = false, encoderDone = false;
            long lastPts = fromUs;
            while (!encoderDone) {
                checkCanceled();
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        int size = extractor.readSampleData(buffer, 0);
                        long pts = extractor.getSampleTime();
                        // The end of the track or a sample past toUs queues an empty end-of-stream
                        // buffer.
                        if (size < 0 || pts > toUs) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, pts, extractor.getSampleFlags());
                            extractor.advance();
                        }
                    }
                }
                if (!decoderDone) {
                    int index = decoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US);
                    if (index >= 0) {
                        // Empty buffers and frames before fromUs are dropped instead of reaching
                        // the encoder surface.
                        boolean render = bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= fromUs;
                        decoder.releaseOutputBuffer(index, render);
                        if (render) {
                            // Progress adds the µs between rendered frames: with lastPts
                            // 10,000,000, a frame at 10,033,333 adds 33,333.
                            addProgress((int) (bufferInfo.presentationTimeUs - lastPts));
                            lastPts = bufferInfo.presentationTimeUs;
                        }
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // Without this the encoder never emits its own end-of-stream buffer
                            // and the loop never ends.
                            encoder.signalEndOfInputStream();
                            decoderDone = true;
                        }
                    }
                }
                int index = encoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    startMuxer(encoder.getOutputFormat(), audioFormat);
                } else if (index >= 0) {
                    ByteBuffer encoded = getOutputBuffer(encoder, index);
                    // Codec config buffers are not written as samples; timestamps shift by fromUs
                    // so the output starts near 0.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                        bufferInfo.presentationTimeUs -= fromUs;
                        muxer.writeSampleData(muxerVideoTrack, encoded, bufferInfo);
                        encodedFrames++;
                    }
                    encoder.releaseOutputBuffer(index, false);
                    encoderDone = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            // Audio is copied only when there is an audio track and a muxer was set up during the
            // video loop.
            if (audioTrack != -1 && muxer != null) {
                copyAudio(extractor, fromUs, toUs);
            }
            releaseMuxer();
            notifyProgressComplete();
            updateState(State.STATE_FINISHED);
            return state;
        } catch (TranscodingException e) {
            Logger.error("RP-Transcode", "Transcode failed: " + e.getMessage());
            updateState(e.getState());
            return state;
        } catch (IOException | RuntimeException e) {
            Logger.error("RP-Transcode", "Transcode failed: " + e);
            updateState(State.STATE_FAILED);
            return state;
        } finally {
            releaseDecoder();
            releaseEncoder();
            releaseMuxer();
            if (surface != null) {
                surface.release();
            }
            extractor.release();
        }
    }

    private void copyAudio(MediaExtractor extractor, long fromUs, long toUs) {
        // Switching the selected track and seeking back to fromUs makes the same extractor read
        // audio from the start of the range.
        extractor.unselectTrack(videoTrack);
        extractor.selectTrack(audioTrack);
        extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int size = extractor.readSampleData(buffer, 0);
            long pts = extractor.getSampleTime();
            if (size < 0 || pts > toUs) {
                break;
            }
            // Clamping at 0 covers the sync seek landing just before the start: a sample at
            // 9,980,000 µs with fromUs 10,000,000 is written at 0.
            info.set(0, size, Math.max(0, pts - fromUs), extractor.getSampleFlags());
            muxer.writeSampleData(muxerAudioTrack, buffer, info);
            extractor.advance();
        }
    }
}
