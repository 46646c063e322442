/*
 * Reads an audio track's source through MediaExtractor and MediaCodec and reduces it to a
 * waveform: one normalized peak value per decoded output buffer, with the extractor jumping ahead
 * by a fixed time step after each input sample. start() runs the work on a worker thread. That
 * thread waits for any earlier worker, opens the source if needed, and calls decodeSamples from
 * the end time the shared AudioSampleInfo reached last. It then hands that same growing object to
 * the listener. The first run, which starts at 0, fixes how many values a run produces, and later
 * runs stop after that many; stop() sets a volatile flag the decode loop checks once per pass.
 */
package com.altarel.IMP.realtimes;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.altarel.IMP.device.DeviceResolver;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.ui.application.App;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

@TargetApi(16)
public class AudioSampleReader {

    /**
     * Growable float buffer shared by every run of one reader, so values from successive runs are
     * appended one after another; endTime is where the next run resumes.
     */
    public static class AudioSampleInfo {
        private float[] samples;
        private long endTime;
        private long frameTime;
        private int count;
        private int capacity;
        private long durationUs;

        public AudioSampleInfo() {
            capacity = 1024;
            samples = new float[capacity];
            count = 0;
        }

        /**
         * Multiplies capacity by 1.6 with truncation, e.g. 1024 becomes 1638, then copies the old
         * contents into the larger array.
         */
        private void grow() {
            capacity *= 1.6f;
            float[] temp = new float[capacity];
            System.arraycopy(samples, 0, temp, 0, samples.length);
            samples = temp;
        }

        /**
         * count is raised before the capacity check, so index is the slot being written; one grow
         * is enough because each call adds a single value.
         */
        protected void addSample(float value) {
            int index = count++;
            if (capacity <= index)
                grow();
            samples[index] = value;
        }

        public float[] getSamples() {
            // Copy the data [0 ... count-1] into a new array to drop the unused slots at the end of the array.
            float[] temp = new float[count];
            System.arraycopy(samples, 0, temp, 0, temp.length);
            return temp;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getFrameTime() {
            return frameTime;
        }

        public int getFrameCount() {
            return count;
        }

        protected void setFrameTime(long frameTime) {
            this.frameTime = frameTime;
        }

        protected void setEndTime(long end) {
            this.endTime = end;
        }

        public long getDuration() {
            return durationUs;
        }

        protected void setDuration(long duration) {
            durationUs = duration;
        }
    }

    /**
     * Callbacks are made from the worker thread, not from the thread that called start().
     */
    public interface SampleListener {
        void onProgressChanged(float progress);

        void onDataReady(AudioSampleInfo sampleInfo);

        void onError(Exception e);
    }

    /**
     * prepareSource sets one of these two depending on the scheme; start() opens the source only
     * while both are still null.
     */
    private FileDescriptor fileDescriptor;
    private AssetFileDescriptor assetFileDescriptor;

    /**
     * Written by stop() and read by the worker; volatile so the decode loop sees the change at its
     * next check.
     */
    private volatile boolean stopped;
    private Thread thread;
    private boolean seekable;
    private final URL source;
    private final AudioSampleInfo sampleInfo;
    /**
     * Time step between the input samples fed to the decoder, never below 200 ms.
     */
    private final long chunkUs;
    private long maxDurationUs;
    private SampleListener listener;
    /**
     * Guards replacing the worker in start() and opening the source in prepareSource.
     */
    private Object lock = new Object();
    /**
     * Found on the first decode and reused by later runs without scanning the tracks again.
     */
    private MediaFormat trackFormat;
    private int trackIndex;
    /**
     * Number of values the first run produced; later runs stop once they have added this many.
     */
    private int frameCount;

    public AudioSampleReader(AudioTrack audioTrack, SampleListener listener, long extractStepUs, long maxDurationUs) {
        if (audioTrack == null || listener == null)
            throw new IllegalArgumentException("you can't pass null as argument");
        // Only the first section's URL is read, and its extension decides seekability.
        source = audioTrack.getSectionAt(0L).getUrl();
        seekable = isSeekableMime(source.getExtension());
        this.listener = listener;
        // Clamps the step, e.g. 50,000 us becomes 200,000 us while 500,000 us stays as given.
        this.chunkUs = Math.max(extractStepUs, 200 * 1000L);
        this.sampleInfo = new AudioSampleInfo();
        this.maxDurationUs = maxDurationUs;
    }

    private static FileDescriptor openFileDescriptor(String path) throws IOException {
        File file = new File(path);
        return new FileInputStream(file).getFD();
    }

    /**
     * Maps file, vzw and http/https URLs to a local path and opens it; any other scheme yields
     * null, which decodeSamples reports as an unsupported scheme.
     */
    private static FileDescriptor openDescriptor(final URL url) throws IOException {
        FileDescriptor desc = null;

        String scheme = url.getScheme();
        if (scheme.equalsIgnoreCase("file")) {
            desc = openFileDescriptor(url.getPath());
        } else if (scheme.equalsIgnoreCase("vzw")) {
            desc = openFileDescriptor(DeviceResolver.resolve(url).getLocalPath());
        } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            desc = openFileDescriptor(url.getLocalPath());
        }

        return desc;
    }

    private static AssetFileDescriptor openAsset(String path) throws IOException {
        return App.getInstance().getContext().getAssets().openFd(path);
    }

    private void prepareSource() throws IOException {
        synchronized (lock) {
            if (source.getScheme().equalsIgnoreCase("asset")) {
                // Asset URLs carry the asset path in their p query parameter.
                String path = source.getQueryParameter("p");
                assetFileDescriptor = openAsset(path);
            } else {
                fileDescriptor = openDescriptor(source);
            }
        }
    }

    /**
     * Any previous worker is interrupted and replaced; the new one waits for it to finish, so each
     * run resumes at the end time of the previous one and the first run starts at 0.
     */
    public void start() {
        synchronized (lock) {
            final Thread previous = thread;
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
            // Completion is reported only if stop() has not been called, and errors only while a
            // listener is still set; stop() changes both.
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Joining the previous worker keeps runs in order, so
                        // sampleInfo.getEndTime() below already holds that run's end time.
                        if (previous != null)
                            previous.join();
                        if (assetFileDescriptor == null && fileDescriptor == null) {
                            prepareSource();
                        }
                        decodeSamples(sampleInfo.getEndTime(), sampleInfo, listener);
                        if (!stopped)
                            listener.onDataReady(sampleInfo);
                    } catch (Exception e) {
                        if (listener != null)
                            listener.onError(e);
                    }
                }
            }, "AudioSampleReader");
            thread.start();
        }
    }

    /**
     * Only the extension flac is treated as not seekable; any other value, including null, counts
     * as seekable.
     */
    private static boolean isSeekableMime(String mime) {
        return !"flac".equals(mime);
    }

    /**
     * Seekable sources jump to the nearest sync sample; otherwise the extractor walks forward
     * sample by sample until it reaches offset or the end (-1), so it can never move backwards.
     */
    private void seekToTime(MediaExtractor extractor, long offset) {
        if (seekable) {
            extractor.seekTo(offset, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        } else {
            long time = extractor.getSampleTime();
            while (time != -1 && time < offset) {
                extractor.advance();
                time = extractor.getSampleTime();
            }
        }
    }


    /**
     * Decodes from timeUs up to maxDurationUs, or to the end when that is -1. Each non-empty
     * output buffer adds one peak value to sampleInfo, and progress is reported as it goes. At the
     * end it sets the end time and per-value frame time on sampleInfo.
     */
    private void decodeSamples(long timeUs, AudioSampleInfo sampleInfo, SampleListener listener) throws IOException {

        // A run starting at 0 is the first: it stops on elapsed time and records frameCount, while
        // later runs stop on that count.
        boolean useIndividualSection = timeUs == 0;

        long startTime = System.currentTimeMillis();
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;

        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            if (assetFileDescriptor != null) {
                extractor.setDataSource(assetFileDescriptor.getFileDescriptor(),assetFileDescriptor.getStartOffset(),assetFileDescriptor.getLength());
                metadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(),assetFileDescriptor.getStartOffset(),assetFileDescriptor.getLength());
            } else {
                if (fileDescriptor == null) {
                    throw new IOException("Unsupported source scheme: " + source.getScheme());
                }
                // Reopens the descriptor if it is no longer valid before handing it to both the
                // extractor and the retriever.
                if (!fileDescriptor.valid()) {
                    prepareSource();
                }
                extractor.setDataSource(fileDescriptor);
                metadataRetriever.setDataSource(fileDescriptor);
            }
            if (trackFormat == null) {
                // Takes the first track whose MIME type contains audio and stops scanning there.
                for (int i = 0, n = extractor.getTrackCount(); i < n; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    if (format.getString(MediaFormat.KEY_MIME).contains("audio")) {
                        this.trackIndex = i;
                        this.trackFormat = extractor.getTrackFormat(i);
                    }
                    if (trackFormat != null)
                        break;
                }
            }

            String mime = null;
            int sampleRate = 0, channels = 0;
            long duration = 0;
            if (trackFormat != null) {
                mime = trackFormat.getString(MediaFormat.KEY_MIME);
                sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channels = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                String durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The retriever reports milliseconds, e.g. "5000" becomes 5,000,000 us; without it
                // the track format's duration, already in microseconds, is used.
                duration = durationStr != null ? Integer.parseInt(durationStr) * 1000L : trackFormat.getLong(MediaFormat.KEY_DURATION);
                sampleInfo.setDuration(duration);
            } else {
                throw new IOException("Failed to decode  media format");
            }

            // -1 means no cap. Duration 10,000,000 with timeUs 4,000,000 and maxDurationUs
            // 3,000,000 gives 3,000,000; with -1 it gives 6,000,000.
            long decodeDurationUs = maxDurationUs == -1 ? duration - timeUs : Math.min(maxDurationUs, duration - timeUs);

            if (Logger.isLoggable("RP-RealTimes", 3))
                Logger.log("RP-RealTimes", "Track info: mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channels + " duration(us):" + duration);

            // Create decoder from mime type
            codec = MediaCodec.createDecoderByType(mime);
            if (codec != null) {

                // Config the decoder
                codec.configure(trackFormat, null, null, 0);
                codec.start();

                ByteBuffer[] inputBuffers = codec.getInputBuffers();
                ByteBuffer[] outputBuffers = codec.getOutputBuffers();

                // Select the track
                extractor.selectTrack(trackIndex);

                /*
                 * MediaCodec.BufferInfo object supplies a place to store additional information about
				 * each output buffer.
				 */
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                long chunkCount = 0;
                long timestamp = timeUs;
                seekToTime(extractor, timeUs);

                boolean isAudioDecodingDone = false;
                boolean isExtractDone = false;
                long sourcePresentationTime = 0, audioExtractTime = 0;

                int emptyBuffer = 0;  // Empty buffers received, prevent infinite loop.
                // The counter rises on every pass and is reset only by a non-empty output buffer,
                // so ten passes in a row without decoded data end the loop.
                while (!isAudioDecodingDone && emptyBuffer < 10) {
                    emptyBuffer++;
                    /*
					 * Fill the input buffer with raw data from extractor to the
					 * decoder
					 */
                    if (!isExtractDone) {
                        int inIndex = codec.dequeueInputBuffer(5000);
                        int size = 0;
                        if (inIndex >= 0) {
                            size = extractor.readSampleData(inputBuffers[inIndex], 0);

                            // A negative size means the extractor has no more samples; an empty
                            // buffer is still queued so it can carry the end-of-stream flag.
                            if (size < 0) {
                                isExtractDone = true;
                                size = 0;
                            } else {

                                sourcePresentationTime = extractor.getSampleTime();
                                // Progress counts steps, not decoded time: with a 200,000 us step
                                // and decodeDurationUs of 10,000,000, each sample adds 0.02.
                                audioExtractTime += chunkUs;
                                float progress = (duration == 0) ? 0f : audioExtractTime * 1f / decodeDurationUs;
                                listener.onProgressChanged(progress);
                            }
                            /*
                             * Input buffer has been filled successfully. Let the
                             * decoder process it.
                             */
                            codec.queueInputBuffer(inIndex, 0, size, sourcePresentationTime,
                                    isExtractDone? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                            // Jumping by chunkUs after each sample means only one compressed
                            // sample per step reaches the decoder, so the waveform samples the
                            // track instead of decoding all of it.
                            if (!isExtractDone) {
                                if (chunkUs != 0) {
                                    timestamp += chunkUs;
                                    seekToTime(extractor, timestamp);
                                } else {
                                    extractor.advance();
                                }
                            }
                        }
                    }

                    // Decode to PCM and check end of stream flag.
                    int outIndex = codec.dequeueOutputBuffer(info, 5000);
                    if (outIndex >= 0) {

                        if (info.size > 0) {  // Regular case for a decoded frame.
                            emptyBuffer = 0;  // Got non-empty buffer, so clear emptyBuffer counter.
                        }
                        // If info.size is zero, then what? need more testing.
                        ByteBuffer data = outputBuffers[outIndex];
                        // Limit is set before position so the position never passes the limit
                        // while the buffer is narrowed to the decoded bytes.
                        data.limit(info.offset + info.size);
                        data.position(info.offset);
                        // Read the decoded PCM data as 16-bit samples
                        ShortBuffer samples = data.order(ByteOrder.nativeOrder()).asShortBuffer();
                        // The short view keeps its own position and limit, so clearing the byte
                        // buffer afterwards resets it for the codec without changing what the view
                        // reads.
                        data.clear();
                        if (info.size > 0) {
                            // Keep the peak absolute value over all channels, normalized to [0, 1].
                            int count = samples.remaining() / channels;
                            // Samples are interleaved by channel: for stereo shorts 100, -300, 50,
                            // 200, max becomes {100, 300}, overall 300 and the stored value 300 /
                            // 32767, about 0.0092.
                            int[] max = new int[channels];
                            for (int i = 0; i < count; i++) {
                                for (int k = 0; k < channels; k++) {
                                    int value = Math.abs(samples.get(i * channels + k));
                                    max[k] = Math.max(value, max[k]);
                                }
                            }

                            float overall = 0f;
                            for (int k = 0; k < channels; k++) {
                                overall = Math.max(overall, (float) max[k]);
                            }
                            float normalized = overall / Short.MAX_VALUE;
                            sampleInfo.addSample(normalized);
                            chunkCount++;
                        }

                        // The buffer is returned before the flag check, since the end-of-stream
                        // buffer may itself carry data.
                        codec.releaseOutputBuffer(outIndex, false);

                        // End of stream reached, all frames have been decoded
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            isAudioDecodingDone = true;
                        }

                    } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // The codec has replaced its output buffers, so the array is fetched again
                        // before outIndex is used to index it.
                        outputBuffers = codec.getOutputBuffers();
                    }

                    // The first run stops once progress time passes the target span; later runs
                    // stop once they have added as many values as the first run did.
                    if (useIndividualSection ? audioExtractTime > decodeDurationUs : chunkCount == this.frameCount) {
                        break;
                    }

                    // Returning here skips the end-time update and final progress, but the finally
                    // block still releases the codec, retriever and extractor.
                    if (stopped) // to kill the local thread
                        return;
                }

                /*
                 * Currently, we are assuming each extracted audio sample is equal in time. This shouldn't be true
                 * always, need to confirm.
                 */
                long endTime = timeUs + decodeDurationUs;
                sampleInfo.setEndTime(endTime);
                // Divides the whole end time by the total count in sampleInfo, which includes
                // earlier runs: 10,000,000 us over 50 values gives 200,000 us each. With no values
                // the division throws ArithmeticException, reported through onError while a
                // listener is set.
                sampleInfo.setFrameTime(endTime / sampleInfo.getFrameCount());

                if (useIndividualSection)
                    this.frameCount = sampleInfo.getFrameCount();
            } else {
                throw new IOException("Failed to create decoder for type: " + trackFormat.toString());
            }
        } finally {
            // codec is still null if creating the decoder threw, so only the retriever and
            // extractor are released in that case.
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            metadataRetriever.release();
            extractor.release();
        }

        if (Logger.isLoggable("RP-RealTimes", 3)) {
            Logger.log("RP-RealTimes", "Completed in: " + (System.currentTimeMillis() - startTime));
            Logger.log("RP-RealTimes", "Frame #: " + sampleInfo.getFrameCount());
        }

        // Reached only when the run was not stopped.
        listener.onProgressChanged(1f);

    }

    /**
     * Clearing listener means a worker that fails afterwards reports nothing; the interrupt
     * affects a pending join(), while the decode loop itself ends on the stopped flag.
     */
    public void stop() {
        stopped = true;
        listener = null;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
