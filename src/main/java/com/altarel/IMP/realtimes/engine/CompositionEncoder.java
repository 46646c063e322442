/*
 * Encodes the offscreen story to an H.264 MP4 file. prepare() makes a surface-input AVC encoder
 * and returns its input surface for the renderer, prepareFrame() drains whatever output the
 * encoder has ready before each next frame is drawn, and finish() signals the end, drains up to
 * the end-of-stream buffer and frees everything. The muxer's single video track is added and the
 * muxer started only when the encoder reports its output format, so no sample can be written
 * before that.
 */
package com.altarel.IMP.realtimes.engine;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes a story offscreen: frames drawn into the encoder's input surface are drained to an MP4
 * file before each next frame (the render loop of the offscreen visual surface).
 */
public class CompositionEncoder implements RenderLoop {
    private static final String TAG = "RP-RT-Engine";
    private static final String MIME = "video/avc";

    private final Composition composition;
    private final File output;
    private final MediaProducerWrapper producerWrapper;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private Surface inputSurface;
    /**
     * -1 until the output format arrives; it also tells release() whether the muxer was started.
     */
    private int track = -1;
    /**
     * Reused for every dequeue; holds the size, flags and time of the buffer just taken.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public CompositionEncoder(Composition composition, File output) {
        this.composition = composition;
        this.output = output;
        this.producerWrapper = new MediaProducerWrapper(this);
    }

    /** Makes the encoder at the composition's output size; returns the surface to draw into. */
    public Surface prepare() throws IOException {
        int width = composition.getProfile().getResizedWidth();
        int height = composition.getProfile().getResizedHeight();
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        // Surface color format, because frames come in through the input surface, not through byte
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, composition.getProfile().getAdjustedBitrate());
        // 30 frames per second nominal, with one key frame every second.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MIME);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec hands out the input surface only between configure and start.
        inputSurface = encoder.createInputSurface();
        encoder.start();
        // The muxer is made here but only started in drain, once its track exists.
        muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        return inputSurface;
    }

    @Override
    public void prepareFrame() {
        drain(false);
    }

    /** Ends the stream and completes the file. */
    public void finish() {
        if (encoder == null) {
            return;
        }
        encoder.signalEndOfInputStream();
        drain(true);
        release();
    }

    private void drain(boolean endOfStream) {
        if (encoder == null) {
            return;
        }
        while (true) {
            // Mid-stream the dequeue does not wait (0 us), so drawing never blocks; at the end it
            // waits 10,000 us per try and keeps looping on timeouts until the end-of-stream
            // buffer.
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Comes once, before the first encoded frame; the muxer can take no track after it
                // starts.
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data is already in the format given to addTrack, so its size is
                // zeroed to keep it out of the samples.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                if (info.size > 0 && track >= 0) {
                    muxer.writeSampleData(track, data, info);
                }
                encoder.releaseOutputBuffer(index, false);
                // Only the end-of-stream flag ends a final drain.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    public void release() {
        if (encoder != null) {
            // The encoder is stopped before it is released; the muxer is stopped only if it was
            // started, and a failed stop is logged so the release still goes on.
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            try {
                if (track >= 0) {
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                Logger.error(TAG, "Muxer stop failed: " + e);
            }
            muxer.release();
            muxer = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    public MediaProducerWrapper getProducer() {
        return producerWrapper;
    }
}
