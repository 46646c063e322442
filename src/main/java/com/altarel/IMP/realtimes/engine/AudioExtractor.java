/*
 * Decodes the audio of an AudioTrack with MediaCodec on a background thread and hands each decoded
 * PCM chunk to an AudioDataListener. Output is paced by announcing each chunk through a frame
 * callback and blocking until onFrameConsumed acknowledges it. openSource must run before
 * startDecoding so that the extractor and decoder exist for the first pass. After each pass
 * reaches end of stream, startDecoding reopens regular audio tracks at the advanced offset to
 * repeat them. stateLock guards the Retrieving/Playing/Stopped state that awaitStopped waits on,
 * while outputLock carries the chunk handshake; static helpers read durations, count samples and
 * concatenate compressed files into one MP4.
 */
package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.util.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements FrameConsumer so the visual side can acknowledge each announced audio chunk through
 * onFrameConsumed, which releases the waiting decode loop.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AudioExtractor implements FrameConsumer {

    /**
     * Monitor for the handshake between notifyVisualFrame and onFrameConsumed, with outputConsumed
     * as its flag.
     */
    private final Object outputLock = new Object();
    /**
     * Guards state; every transition to Stopped calls notifyAll on it so awaitStopped wakes.
     */
    private final Object stateLock = new Object();
    protected MediaExtractor mediaExtractor;
    /**
     * Checked on each pass of the decode loop; set by requestStop and by decodeChunk as it
     * finishes, and cleared by startDecoding before each pass.
     */
    protected Boolean stopRequested = false;
    protected MediaCodec decoder;
    /**
     * openSource starts sampleRate and channelCount at 44100 and 2, then replaces them with the
     * track format's values; inputCount counts dequeue attempts, including failed ones.
     */
    protected int sampleRate, channelCount, inputCount, inputBufferIndex;
    private AudioDataListener dataListener;
    /**
     * Microseconds; hasSection divides it by 1000 to look up a section in milliseconds.
     */
    private volatile long position;
    private VisualExtractor.FrameCallback visualListener;
    protected AudioTrack audioTrack;
    /**
     * The constructor switches this to Stopped, so awaitStopped returns at once before any
     * decoding starts.
     */
    State state = State.Retrieving;
    /**
     * Stays false until startDecoding sets it, so an openSource call made before that steps
     * through samples instead of calling seekTo.
     */
    private boolean seekToSupported;
    private Thread decodeThread;
    /**
     * Set by onFrameConsumed and reset by the decode thread after each acknowledged chunk.
     */
    private volatile boolean outputConsumed;

    public AudioExtractor(VisualExtractor.FrameCallback listener, AudioTrack track) {
        synchronized (stateLock) {
            state = State.Stopped;
        }

        visualListener = listener;
        audioTrack = track;
    }

    /**
     * Only the extension "flac" is treated as unseekable; every other value, null included,
     * selects MediaExtractor.seekTo.
     */
    private static boolean supportsSeekTo(String mime) {
        return !("flac".equals(mime));
    }

    /**
     * Runs until output end of stream, a stop request, an interrupted wait, or 50 passes in a row
     * without non-empty output. It then releases the decoder and extractor, marks Stopped and
     * returns true only if output end of stream was seen. offsetInMs is the track time at which
     * this pass of the source begins.
     */
    private boolean decodeChunk(long offsetInMs) {

        ByteBuffer[] codecInputBuffers = null;
        ByteBuffer[] codecOutputBuffers = null;

        // Before Lollipop, codec buffers come as arrays indexed by buffer number; later levels
        // fetch each buffer by index.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            codecInputBuffers = decoder.getInputBuffers();
            codecOutputBuffers = decoder.getOutputBuffers();
        }

        // The section's start time is subtracted from every output timestamp below.
        AudioTrackSection section = audioTrack.getSectionAt(offsetInMs);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        boolean inputDone = false;
        boolean outputDone = false;
        int noOutputCounter = 0;
        // Each dequeue waits up to 2000 µs, so 50 passes without output allow roughly 200 ms of
        // stalling before giving up.
        int noOutputCounterLimit = 50;

        while (!outputDone && (noOutputCounter < noOutputCounterLimit) && (!stopRequested)) {
            noOutputCounter++;
            if (!inputDone) {
                inputBufferIndex = decoder.dequeueInputBuffer(2000);
                inputCount++;

                if (inputBufferIndex >= 0) {
                    ByteBuffer dstBuf;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        dstBuf = codecInputBuffers[inputBufferIndex];
                    } else {
                        dstBuf = decoder.getInputBuffer(inputBufferIndex);
                    }
                    int sampleSize = mediaExtractor.readSampleData(dstBuf, 0);
                    long presentationTimeUs = 0;
                    // A negative size means the extractor is exhausted; an empty buffer flagged
                    // END_OF_STREAM is queued so the decoder drains and later reports output end
                    // of stream.
                    if (sampleSize < 0) {
                        Logger.debug("RP-RT-Engine", "AudioXtract saw input EOS.");
                        inputDone = true;
                        sampleSize = 0;
                    } else {
                        presentationTimeUs = mediaExtractor.getSampleTime();
                    }

                    decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs,
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    // Advancing only after a real sample keeps the extractor on the next sample to
                    // read.
                    if (!inputDone) {
                        mediaExtractor.advance();
                    }
                } else {
                    // No input buffer came free within the timeout; the next pass simply tries
                    // again.
                    Logger.warn("RP-RT-Engine", "AudioXtract Error, cannot get input buffers! inputBufIndex " + inputBufferIndex);
                }
            }
            int outputBufIndex = decoder.dequeueOutputBuffer(info, 2000);
            // A buffer carrying the end-of-stream flag is not delivered, and the loop ends after
            // this pass.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Logger.debug("RP-RT-Engine", "AudioXtract saw output EOS.");
                outputDone = true;
            }

            if (outputBufIndex >= 0 && !outputDone) {
                // Only non-empty output resets the stall counter, so empty buffers still count
                // toward the limit.
                if (info.size > 0) noOutputCounter = 0;
                ByteBuffer buf;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buf = codecOutputBuffers[outputBufIndex];
                } else {
                    buf = decoder.getOutputBuffer(outputBufIndex);
                }
                // The bytes are copied out because the codec buffer is handed back by
                // releaseOutputBuffer below.
                byte[] bytes = new byte[info.size];
                buf.get(bytes);
                ((Buffer) buf).clear();

                if (bytes.length > 0) {
                    // The first non-empty output moves the state from Retrieving to Playing.
                    synchronized (stateLock) {
                        state = State.Playing;
                    }
                    // Example: offsetInMs 30000, presentationTimeUs 1,500,000 and section start
                    // 1000 ms give 30,000,000 + 1,500,000 − 1,000,000 = 30,500,000 µs.
                    long timestampWithTrackOffsetApplied = (offsetInMs * 1000) + info.presentationTimeUs - section.getStartTimeMs() * 1000;
                    // Because outputLock is held while notifying, an acknowledgment from another
                    // thread can only land once wait releases the lock. A same-thread
                    // acknowledgment sets the flag before the wait, and it is still seen after the
                    // timeout.
                    synchronized (outputLock) {
                        notifyVisualFrame(timestampWithTrackOffsetApplied, VisualExtractor.OutputStatus.newFrame);

                        // Wait until the consumer reports the frame as taken
                        try {
                            outputLock.wait(5000);
                        } catch (InterruptedException e) {
                            // An interrupt from requestStop ends the loop with outputDone false,
                            // so startDecoding will not reopen the source.
                            break;
                        }
                        // Waking without the flag means the 5 s timeout passed; the exception
                        // reaches the catch in startDecoding, which marks Stopped and calls
                        // onAudioEnd.
                        if (!outputConsumed) {
                            if (!stopRequested) {
                                Logger.error("RP-RT-Engine", "Audio Output NOT consumed with Original Timestamp: " + info.presentationTimeUs);
                                throw new RuntimeException("Waiting for output consumed timeout!");
                            } else break;
                        }
                        outputConsumed = false;
                    }
                    if (dataListener != null) {
                        // The duration lookup uses track time in milliseconds, for example 30000 +
                        // 1,500,000 / 1000 = 31500.
                        dataListener.onAudioData(bytes, timestampWithTrackOffsetApplied, section.getDurationValueInMsFor((int) (offsetInMs + info.presentationTimeUs / 1000)));
                    }
                }
                // Returns the buffer to the codec; false because no output surface is rendered.
                decoder.releaseOutputBuffer(outputBufIndex, false);
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    codecOutputBuffers = decoder.getOutputBuffers();
                }
                Logger.debug("RP-RT-Engine", "output buffers have changed.");
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat oformat = decoder.getOutputFormat();
                Logger.debug("RP-RT-Engine", "output format has changed to " + oformat);
            } else {
                Logger.debug("RP-RT-Engine", "dequeueOutputBuffer returned " + outputBufIndex);
            }
        }
        Logger.debug("RP-RT-Engine", "AudioXtract stopping...");
        // Reached after every loop exit, including the interrupt break, but not when the timeout
        // exception is thrown.
        releaseDecoder();
        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }

        synchronized (stateLock) {
            state = State.Stopped;
            stateLock.notifyAll();
        }
        // startDecoding clears this again before it decodes the next pass.
        stopRequested = true;
        Logger.debug("RP-RT-Engine", "AudioXtract Stop completed");
        return outputDone;
    }

    public boolean isPlaying() {
        synchronized (stateLock) {
            return (state == State.Playing);
        }
    }

    /**
     * Starts the decode thread, using the first section's duration as the loop stride. After each
     * pass that reached end of stream, offsetInMs grows by that length and, for RegularAudio
     * tracks with a known length, openSource reopens the section there. Any other outcome calls
     * onAudioEnd and ends the thread.
     */
    public void startDecoding() {
        synchronized (stateLock) {
            state = State.Retrieving;
        }
        inputCount = 0;

        decodeThread = new Thread("AudioDecoder Loop") {
            @Override
            public void run() {
                // Starts true so the loop body runs at least once.
                boolean outputDone = true;
                long offsetInMs = 0;

                try {
                    TrackSection section = audioTrack.getSectionAt(0);
                    // Milliseconds from metadata, or -1 when unreadable; -1 ends the loop after
                    // the first pass.
                    long lengthOfAudioSource = getSourceLength(section);
                    Logger.info("RP-RT-Engine", "Audio source length = " + lengthOfAudioSource);

                    // The extension of the first section decides the seeking strategy for every
                    // later openSource call.
                    seekToSupported = supportsSeekTo(section.getUrl().getFileExtension());

                    while (outputDone) {

                        stopRequested = false;
                        outputDone = decodeChunk(offsetInMs);
                        // With a 30000 ms source, successive passes begin at offsets 0, 30000 and
                        // 60000.
                        offsetInMs += lengthOfAudioSource;
                        if (outputDone && lengthOfAudioSource >= 0 && (audioTrack.getTrackType() == com.altarel.IMP.realtimes.compositor.AudioTrack.AudioTrackType.RegularAudio)) {
                            openSource(offsetInMs);
                        } else {
                            Logger.debug("RP-RT-Engine", "Finished audio extraction. Closing audio stream.");
                            stopRequested = true;
                            if (dataListener != null) dataListener.onAudioEnd();

                            outputDone = false;
                        }
                        Logger.debug("RP-RT-Engine", "AudioXtract Audio track finished. Will loop again=" + outputDone + " Time offset for next playback=" + offsetInMs);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    releaseDecoder();
                    synchronized (stateLock) {
                        state = AudioExtractor.State.Stopped;
                        stateLock.notifyAll();
                    }
                    if (dataListener != null) dataListener.onAudioEnd();
                }
            }
        };
        decodeThread.start();
    }

    public boolean hasSection() {
        // position is in microseconds, so dividing by 1000 gives the millisecond key the track
        // expects.
        return audioTrack.getSectionAt(position / 1000) != null;
    }

    /**
     * Does not wait for the thread; the interrupt breaks a pending outputLock wait, and
     * awaitStopped can then block until Stopped.
     */
    public void requestStop() {
        Logger.debug("RP-RT-Engine", "AudioXtract Stop requested");
        if (decodeThread != null)
            decodeThread.interrupt();
        stopRequested = true;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public void onFrameConsumed(long timeMs) {
        // Acknowledges the chunk the decode thread is waiting on; each chunk consumes the flag
        // once.
        synchronized (outputLock) {
            outputConsumed = true;
            outputLock.notifyAll();
        }
    }

    /**
     * Replaces the extractor, builds a fresh decoder for the section at offsetForNextRunMs, and
     * seeks to that section's start. Any failure while setting the data source, including sections
     * of type httpStream, surfaces as a RuntimeException.
     */
    public void openSource(long offsetForNextRunMs) throws IOException {

        if (mediaExtractor != null) mediaExtractor.release();
        mediaExtractor = new MediaExtractor();
        sampleRate = 44100;
        channelCount = 2;

        TrackSection trackSection;
        try {
            trackSection = audioTrack.getSectionAt(offsetForNextRunMs);

            if (trackSection.getSourceType() == TrackSection.SourceType.file) {
                mediaExtractor.setDataSource(trackSection.getSourcePath());
            } else if (trackSection.getSourceType() == TrackSection.SourceType.asset) {
                AssetFileDescriptor assetDescofMp3 = trackSection.getAssetFileDescriptor();
                mediaExtractor.setDataSource(assetDescofMp3.getFileDescriptor(), assetDescofMp3.getStartOffset(), assetDescofMp3.getLength());
            } else {
                throw new RuntimeException("AudioTrackSection source type unknown!");
            }

        } catch (Exception ex) {
            throw new RuntimeException("Cannot load data from the source!");
        }
        int trackIndex = findAudioTrack(mediaExtractor);
        MediaFormat format = mediaExtractor.getTrackFormat(trackIndex);
        String mime = format.getString(MediaFormat.KEY_MIME);
        // Configured without surface or crypto, so decoded PCM comes back in byte buffers.
        decoder = MediaCodec.createDecoderByType(mime);
        decoder.configure(format, null, null, 0);

        decoder.start();
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        Logger.debug("RP-RT-Engine", "AudioXtract mime " + mime);
        Logger.debug("RP-RT-Engine", "AudioXtract sampleRate " + sampleRate);
        Logger.debug("RP-RT-Engine", "AudioXtract numChannels " + channelCount);

        // Selecting the track is needed before readSampleData returns its samples.
        mediaExtractor.selectTrack(trackIndex);

        Logger.debug("RP-RT-Engine", "AudioXtract startSeekToRequested " + trackSection.getStartTimeMs());
        // The section start is converted from milliseconds to microseconds for the extractor.
        seekExtractor(mediaExtractor, trackSection.getStartTimeMs() * 1000);
        Logger.debug("RP-RT-Engine", "AudioXtract startSeekToObtained " + mediaExtractor.getSampleTime());

    }

    public void setDataListener(AudioDataListener listener) {
        dataListener = listener;
    }

    /**
     * Only records the position for hasSection; an equal value returns early.
     */
    public void setPosition(long positionInMicroseconds) {
        if (positionInMicroseconds == position) {
            return;
        }
        position = positionInMicroseconds;

        long pos = position / 1000;
    }

    /**
     * Blocks until the state is Stopped. A max of 0 or less waits without limit. Otherwise one
     * wait of up to max ms is made, so any wake that still finds another state returns false, as
     * does an interrupt.
     */
    public boolean awaitStopped(long max) {
        synchronized (stateLock) {
            while (state != State.Stopped) {
                try {
                    if (max <= 0) {
                        stateLock.wait();
                    } else {
                        stateLock.wait(max);
                        if (state != State.Stopped) {
                            Logger.warn("RP-RT-Engine", "AudioXtract Waiting for stop elapsed allowed acceptable period");
                            return false;
                        }
                    }

                } catch (InterruptedException x) {
                    Logger.warn("RP-RT-Engine", "AudioXtract Waiting for stop interrupted.");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns the first track whose MIME type starts with "audio/", or -1 when there is none.
     */
    private static int findAudioTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With samples at 0, 20000, 40000 and 60000 µs and a target of 50000 µs, the fallback stops on
     * 60000; it also stops at the end, where getSampleTime is -1.
     */
    private void seekExtractor(MediaExtractor extractor, long seekPointInUs) {
        if (seekToSupported) {
            extractor.seekTo(seekPointInUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        } else {
            long seekPoint = extractor.getSampleTime();
            while ((seekPoint != -1) && (seekPoint < seekPointInUs)) {
                extractor.advance();
                seekPoint = extractor.getSampleTime();
            }
        }
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Passes this extractor as the source and null as the final argument.
     */
    private void notifyVisualFrame(long presentationTimeStamp, VisualExtractor.OutputStatus status) {
        if (visualListener != null) {
            visualListener.onFrameStatus(this, presentationTimeStamp, status, null);
        }
    }

    /**
     * Returns the duration in milliseconds from METADATA_KEY_DURATION. Any failure, including
     * missing metadata that makes parseInt throw, gives -1, and the retriever is released in every
     * case.
     */
    public static int getSourceLength(TrackSection trackSection) {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();

            TrackSection.SourceType type = trackSection.getSourceType();
            if (type == TrackSection.SourceType.file) {
                mediaMetadataRetriever.setDataSource(trackSection.getSourcePath());
            } else if (type == TrackSection.SourceType.asset) {

                AssetFileDescriptor afd = trackSection.getAssetFileDescriptor();
                mediaMetadataRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            } else if (type == TrackSection.SourceType.httpStream) {

                // Stream sources are opened by URL with an empty header map.
                mediaMetadataRetriever.setDataSource(trackSection.getUrl().toString(), new HashMap<String, String>());
            } else {
                throw new RuntimeException("AudioTrackSection source type unknown!");
            }

            return Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        } catch (Throwable v) {
            v.printStackTrace();
            Logger.error("RP-RT-Engine", "AudioXtract Cannot determine audio source length!");
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException ignored) {
                }
            }
        }
        return -1;
    }

    /**
     * Counts the samples of the first track by advancing through it.
     * Returns -1 if the file cannot be read.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int countFrames(String audioPath) {
        int count = 0;
        MediaExtractor mediaExtractor = new MediaExtractor();

        try {
            mediaExtractor.setDataSource(audioPath);
            mediaExtractor.selectTrack(0);

            // Each successful advance moves to the next sample, so a track 0 with N samples yields
            // N − 1.
            while (mediaExtractor.advance())
                count++;

        } catch (Throwable t) {
            count = -1;
        }

        mediaExtractor.release();

        return count;
    }

    /**
     * Concatenates compressed audio into one MPEG-4 file without re-encoding. The first usable
     * file's format defines the single output track, and each later file's timestamps are shifted
     * by ptsOfLastFileEnd. An IOException is logged rather than thrown, and the muxer is always
     * released.
     */
    public static void mergeTracks(String destinationPath, ArrayList<String> filesToMerge) {
        MediaMuxer mediaMuxer = null;
        MediaExtractor mDemux = null;
        int destinationTrackId = -1;
        try {
            mediaMuxer = new MediaMuxer(destinationPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            long ptsOfLastFileEnd = 0;
            // Starts at 1024 bytes and is replaced whenever a file declares a larger
            // KEY_MAX_INPUT_SIZE.
            ByteBuffer inputBuffer = ByteBuffer.allocate(1024);
            MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

            for (int ixTracks = 0; ixTracks < filesToMerge.size(); ixTracks++) {
                boolean lastLoop = ixTracks == filesToMerge.size() - 1;

                int estimatedFileFrameCount;

                // A count below 1 covers unreadable files (-1) and files whose first track has at
                // most one sample; both are skipped.
                if ((estimatedFileFrameCount = countFrames(filesToMerge.get(ixTracks))) < 1)
                    continue;

                mDemux = new MediaExtractor();

                mDemux.setDataSource(filesToMerge.get(ixTracks));

                int audioTrackNumber = findAudioTrack(mDemux);

                // This RuntimeException escapes the IOException handler, but the finally block
                // still releases the extractor and muxer.
                if (audioTrackNumber < 0)
                    throw new RuntimeException("Cannot find audio track in given file");

                mDemux.selectTrack(audioTrackNumber);
                MediaFormat demuxFormat = mDemux.getTrackFormat(audioTrackNumber);
                if (demuxFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) && demuxFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) > inputBuffer.capacity())
                    inputBuffer = ByteBuffer.allocate(demuxFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));

                // Only the first file's format is added; the muxer must start after addTrack and
                // before any writeSampleData.
                if (destinationTrackId < 0) {
                    destinationTrackId = mediaMuxer.addTrack(mDemux.getTrackFormat(audioTrackNumber));
                    mediaMuxer.start();
                }

                int sampleCounter = 0;
                boolean endOfStream = false;
                long lastPts = 0;
                while (!endOfStream) {
                    mInfo.offset = 0;
                    mInfo.size = mDemux.readSampleData(inputBuffer, 0);
                    if (mInfo.size < 0) {
                        mInfo.size = 0;
                        endOfStream = true;
                        // If the first file's last sample starts at 2,000,000 µs, the second
                        // file's samples are written from 2,000,000 µs on.
                        ptsOfLastFileEnd += lastPts;
                    } else {
                        lastPts = mDemux.getSampleTime();
                        mInfo.presentationTimeUs = mDemux.getSampleTime() + ptsOfLastFileEnd;
                        mInfo.flags = mDemux.getSampleFlags();

                        mDemux.getSampleTrackIndex();

                        // Samples beyond the counted frames are only written for the last file
                        if (sampleCounter < estimatedFileFrameCount || lastLoop)
                            mediaMuxer.writeSampleData(destinationTrackId, inputBuffer, mInfo);

                        mDemux.advance();
                        sampleCounter++;
                    }
                }
                mDemux.release();
                mDemux = null;
            }
        } catch (IOException ex) {
            Logger.error("RP-RT-Engine", "Error merging compressed audio: " + ex);
            ex.printStackTrace();
        } finally {
            // Still non-null only when an exception left a file partly read.
            if (mDemux != null)
                mDemux.release();

            if (mediaMuxer != null) {
                // The muxer is started only together with addTrack, so a non-negative track id
                // means stop is valid.
                if (destinationTrackId >= 0) {
                    try {
                        mediaMuxer.stop();
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
                mediaMuxer.release();
            }
        }
    }

    /**
     * Nulls the decoder so a second call, from decodeChunk or from the thread's catch, does
     * nothing.
     */
    public void releaseDecoder() {
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
    }

    /**
     * Retrieving lasts from startDecoding until the first non-empty output, then Playing; Stopped
     * is set at construction and whenever decoding ends.
     */
    public static enum State {
        Retrieving, Stopped, Playing
    }

}
