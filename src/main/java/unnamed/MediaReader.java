/*
 * Reads compressed samples from one media file. openSource binds the first video track and the
 * first audio track, each to its own MediaExtractor, so the two can be pulled at independent
 * positions rather than in file order. readVideoSample and readAudioSample each copy one sample
 * into the caller's ByteBuffer, fill the caller's BufferInfo with size, time and flags, and
 * advance their extractor. openSource must run before any read or format query, and release ends
 * the session.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaReader {

    private static final String LOG_TAG = "RP-Transcode";

    private String dataSource;

    private MediaExtractor videoExtractor = null;
    private MediaExtractor audioExtractor = null;

    /**
     * -1 until openSource finds a video track, and reads are refused while it stays -1.
     */
    private int videoTrackIndex = -1;

    private int audioTrackIndex;
    /**
     * Presentation times in microseconds of the latest sample read from each track, -1 before any
     * read; the read methods compare incoming times against them.
     */
    private long lastVideoPts;

    private long lastAudioPts;

    private String videoMime;

    private MediaFormat videoFormat;
    private MediaFormat audioFormat;


    public MediaReader()
    {
        videoTrackIndex = -1;
        lastVideoPts = -1;
        lastAudioPts = -1;
        videoMime = null;
        videoFormat = null;
        audioFormat = null;
    }

    public int getVideoTrackIndex() {
        return videoTrackIndex;
    }

    /**
     * Maps a track index back to the format saved by openSource; any index that is neither bound
     * track yields null.
     */
    public MediaFormat getTrackFormat(int index)
    {
        if(index == videoTrackIndex)
            return videoFormat;
        else if (index == audioTrackIndex)
            return audioFormat;
        else
            return null;
    }

    /**
     * Walks every track in order, keeping only the first video and the first audio track found.
     * The audio extractor is created only when an audio track exists. An IOException from
     * setDataSource is rethrown as a plain Exception naming the path.
     */
    @SuppressLint("NewApi")
    public void openSource(String m_source) throws Exception {
        this.dataSource = m_source;
        try {
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(dataSource);
            videoTrackIndex = -1;
            audioTrackIndex = -1;
            String mime;
            for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
                MediaFormat format = videoExtractor.getTrackFormat(i);
                mime = format.getString(MediaFormat.KEY_MIME);
                AppLog.debug(LOG_TAG, "i :" + i + ", mime : " + mime);
                if (mime.startsWith("video/")) {
                    if (videoTrackIndex == -1) {
                        videoTrackIndex = i;
                        videoMime = mime;
                        videoFormat = format;
                        videoExtractor.selectTrack(videoTrackIndex);
                    }
                }
                if (mime.startsWith("audio/")) {
                    if (audioTrackIndex == -1) {
                        audioExtractor = new MediaExtractor();
                        audioExtractor.setDataSource(dataSource);
                        audioTrackIndex = i;
                        audioFormat = format;
                        audioExtractor.selectTrack(audioTrackIndex);
                    }
                }
                AppLog.debug(LOG_TAG, "mVideoIndex = " +  videoTrackIndex +", mAudioIndex = " + audioTrackIndex);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Failed setDataSource mDataSource : " + dataSource);
        }
    }

    /**
     * A lastPts of -1 skips the time-order check. The offset already in bufferInfo is kept and
     * used as the write position. At the end of the track readSampleData gives -1, which lands in
     * bufferInfo.size and is how callers spot end of stream. Any exception is logged and returned
     * as false.
     */
    @SuppressLint("NewApi")
    public boolean readVideoSample(ByteBuffer m_byteBuffer, MediaCodec.BufferInfo bufferInfo, long lastPts) {
        boolean isSucceed = true;
        if (videoTrackIndex == -1 || (lastPts != -1 && lastPts < lastVideoPts)) {
            AppLog.debug(LOG_TAG, "lastVideoPts : " + lastPts + " < mLastVideoPts " + lastVideoPts);
            isSucceed = false;
        } else {
            try {
                bufferInfo.set(bufferInfo.offset, videoExtractor.readSampleData(m_byteBuffer, bufferInfo.offset), videoExtractor.getSampleTime(), videoExtractor.getSampleFlags());
                lastVideoPts = bufferInfo.presentationTimeUs;
                videoExtractor.advance();
            } catch (Exception e) {
                e.printStackTrace();
                isSucceed = false;
                AppLog.debug(LOG_TAG, "Failed read video from readSampleData() " + dataSource);
            }
        }
        return isSucceed;
    }

    public MediaFormat getVideoFormat() {
        return videoFormat;
    }

    /**
     * Reads only when an audio track exists, ptsAudio is positive and ptsAudio is not earlier than
     * the last audio time read. Example: with ptsAudio 100000 and lastAudioPts 80000 it reads the
     * next sample, say at 103000; a repeat call with 100000 then fails, so a caller's loop stops
     * one sample past the given time.
     */
    @SuppressLint("NewApi")
    public boolean readAudioSample(ByteBuffer m_byteBuffer, MediaCodec.BufferInfo bufferInfo, long ptsAudio) {
        boolean isSucceed = true;
        if (audioTrackIndex == -1 || (ptsAudio <= 0) || (ptsAudio < lastAudioPts)) {
            isSucceed = false;
        } else {
            try {
                bufferInfo.set(bufferInfo.offset, audioExtractor.readSampleData(m_byteBuffer, bufferInfo.offset), audioExtractor.getSampleTime(), audioExtractor.getSampleFlags());
                lastAudioPts = bufferInfo.presentationTimeUs;
                audioExtractor.advance();
            } catch (Exception e) {
                isSucceed = false;
                AppLog.warning(LOG_TAG, "Failed read audio from readSampleData()  " + dataSource , e);
            }
        }
        return isSucceed;
    }

    public int getAudioTrackIndex() {
        return audioTrackIndex;
    }

    /**
     * The audio extractor is released only when an audio track was bound, matching openSource,
     * which creates it only in that case.
     */
    public void release(){
        videoExtractor.release();
        videoExtractor = null;
        if (audioTrackIndex != -1) {
            audioExtractor.release();
            audioExtractor = null;
        }
    }
}
