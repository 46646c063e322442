/*
 * Splits an encoded audio and video stream into numbered TS segment files and writes an M3U8
 * playlist that lists them. The constructor derives a base path from the playlist name. open
 * creates the playlist and the first segment. Each writeSample passes the sample to the current TS
 * muxer, first rolling over to a new segment when a video key frame arrives more than three
 * seconds after the current segment began. finish closes the last segment, lists it and ends the
 * playlist. addTrack must receive both formats before open, because each segment muxer is built
 * from the stored formats.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("SpellCheckingInspection")

public class HlsWriter extends Muxer{

    /**
     * Lifecyle of HlsWriter : {@link #HlsWriter(String, String, OutputFormat, Context)} →
     * → {@link #addTrack(MediaFormat)} (2 times) → {@link #open()} → ...{@link #writeSample(int, ByteBuffer, MediaCodec.BufferInfo)}...
     * → {@link #finish()} → {@link #release()}
     */
    private FileWriter writer;

    /**
     * Minimum segment length in microseconds; a segment is cut only at the first video key frame
     * past this length.
     */
    private final long segmentDurationUs = 3000000;
    private String m3u8File = null;
    private String m3u8BasePath = null;

    //NOTE: addTrack()이 비디오, 오디오 포맷으로 한 번씩 호출되어 videoTrackIndex, audioTrackIndex가 설정된다.
    private int videoTrackIndex = -1, audioTrackIndex = -1; //NOTE: 이 값들이 TS muxer가 돌려주는 것과 같아야 한다.

    private Muxer mCurrentTsWriter;
    private boolean mIsTsWriting = false;

    /**
     * Presentation time at which the current segment began; segment durations are measured from
     * it.
     */
    private long mLastSegmentTimeUs = 0;
    /**
     * Highest presentation time written so far, used for the length of the final segment.
     */
    private long mLastSampleTimeUs = 0;

    private int segmentIndex = 0;
    /**
     * Length in seconds of the segment most recently closed; mMaxSegDur keeps the longest seen.
     */
    private float segmentDuration = 0;
    private float mMaxSegDur = 0;

    private HlsWriter(String path, String filename, OutputFormat format, Context appContext) throws Exception {
        super(path, filename, format, appContext);

        if (format != OutputFormat.FORMAT_HLS) {
            throw new Exception("format is not Format.FORMAT_HLS");
        }

        if (!filename.endsWith(".m3u") && !filename.endsWith(".m3u8")) {
            throw new Exception("outputFile is not endswith .m3u or .m3u8");
        }

        m3u8File = outputFile;
        // Strips the extension, so for "dir/out.m3u8" segments become "dir/out_000.ts",
        // "dir/out_001.ts", and so on.
        m3u8BasePath = outputFile.substring(0, outputFile.lastIndexOf("."));

        AppLog.debug("RP-Transcode", "mM3u8File : " + m3u8File);
        AppLog.debug("RP-Transcode", "mM3u8FileNameWithPath : " + m3u8BasePath);
    }

    public static Muxer create(String path, String filename, OutputFormat format, Context appContext) throws Exception {
        return new HlsWriter(path, filename, format, appContext);
    }

    /**
     * Appends an #EXTINF line, then the segment's bare file name only if that file is readable;
     * otherwise it throws, leaving the #EXTINF line already written.
     */
    private void writeSegmentEntry(int segNum, float duration) throws Exception {
        boolean result = true;
        AppLog.debug("RP-Transcode", "AddFileItem number: " + segNum + ", interval :" + duration);
        try {
            writer.write("#EXTINF:" + duration + ",\n");
            String tsFile = m3u8BasePath + "_" + String.format("%03d", segNum) + ".ts";
            if (new File(tsFile).canRead()) {
                writer.write(new File(tsFile).getName() + "\n");
            } else {
                AppLog.debug("RP-Transcode", "CreateM3u8File: tsFile doesn't exit "+tsFile);
                result = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        if (!result) {
            throw new Exception("Failed to add file item in m3u file");
        }
    }

    private void finishM3u8(int num) throws Exception {
        AppLog.debug("RP-Transcode", "WriteEnd mM3u8File: " + m3u8File);
        try {
            // The target duration is written after all entries because the longest segment is
            // known only at the end.
            writer.write("#EXT-X-TARGETDURATION:" + num + "\n");
            writer.write("#EXT-X-ENDLIST\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Failed to write end flag in m3u file");
        }
    }

    private void createM3u8File() throws Exception {
        AppLog.debug("RP-Transcode", " Create mM3u8File: " + m3u8File);
        File m3u8 = new File(m3u8File);

        try {
            // FileWriter replaces any existing playlist at this path.
            writer = new FileWriter(m3u8);
            writer.write("#EXTM3U\n");
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Failed to create m3u file");
        }
    }
    MediaFormat videoFormat = null;
    MediaFormat audioFormat = null;
    @SuppressLint("NewApi")
    @Override
    int addTrack(MediaFormat mediaFormat) {
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        AppLog.debug("RP-Transcode", "addTrack format.mime :" + mime);
        // Only AVC video and any audio type are accepted, once each, with fixed indexes 0 and 1; a
        // repeat or any other type throws.
        if (mime.startsWith(MediaFormat.MIMETYPE_VIDEO_AVC) && videoTrackIndex == -1) {
            videoFormat = mediaFormat;
            videoTrackIndex = 0;
            return videoTrackIndex;
        } else if (mime.startsWith("audio") && audioTrackIndex == -1) {
            AppLog.debug("RP-Transcode","format: "+mediaFormat);
            audioFormat = mediaFormat;
            audioTrackIndex = 1;
            return audioTrackIndex;
        } else {
            throw new IllegalArgumentException("addTrack format.KEY_MIME should start with audio or video");
        }
    }

    @Override
    void open() throws Exception { //Open m3u8 file and the first ts file
        createM3u8File();
        openTsFile(segmentIndex);


    }

    /**
     * Finishes and releases the previous segment muxer, then builds a new one from the stored
     * formats; any failure is rethrown as one generic exception.
     */
    void openTsFile(int segmentIndex) throws Exception {

        try {
            if (mCurrentTsWriter != null ) {
                mCurrentTsWriter.finish();
                mCurrentTsWriter.release();
            }

            String tsFile = m3u8BasePath + "_" + String.format("%03d", segmentIndex) + ".ts";
            AppLog.debug("RP-Transcode", "tsFileName :" + tsFile);
            mCurrentTsWriter = Muxer.createMuxer(path, tsFile, OutputFormat.FORMAT_TS, context);
            AppLog.debug("RP-Transcode", "mCurrentVideoTrackIndex :" + videoTrackIndex);
            AppLog.debug("RP-Transcode", "mCurrentAudioTrackIndex :" + audioTrackIndex);
            int videoTrack = mCurrentTsWriter.addTrack(videoFormat);
            int audioTrack = mCurrentTsWriter.addTrack(audioFormat);
            // Sample track indexes are passed unchanged to the TS muxer, so its indexes must equal
            // the ones handed out here.
            if(videoTrack != videoTrackIndex || audioTrack != audioTrackIndex)
                throw new Exception("HLS video/audio track info don't match TS video/audio");
            mCurrentTsWriter.open();

            mIsTsWriting = true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Failed to create ts file");
        }
    }

    @SuppressLint("NewApi")
    @Override
    void writeSample(int trackIndex, ByteBuffer inputBuffer , MediaCodec.BufferInfo sampleInfo) throws Exception { //Write the sample to the current ts file

        boolean isKeyFrame = (sampleInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        // Example: segment start 0 and a key frame at 3,200,000 µs gives 200,000, which is above
        // zero, so the segment is cut with a length of 3.2 s; at 2,900,000 µs the result is
        // negative and the sample stays in the current segment.
        float timeSpan = (sampleInfo.presentationTimeUs - mLastSegmentTimeUs - segmentDurationUs )   ;
        // time span for a new ts file
        if (( isKeyFrame && (trackIndex == videoTrackIndex) && (timeSpan > 0))) {
            AppLog.debug("RP-Transcode", "new ts");
            segmentDuration = (float) (sampleInfo.presentationTimeUs - mLastSegmentTimeUs) / 1000000.0f;
            try {
                mCurrentTsWriter.finish();
                writeSegmentEntry(segmentIndex, segmentDuration);
                segmentIndex++;
                openTsFile(segmentIndex);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Failed to create new ts file");
            }
            // The new segment starts at this key frame, which is then written below as its first
            // sample.
            mLastSegmentTimeUs = sampleInfo.presentationTimeUs;
            if(segmentDuration > mMaxSegDur){
                mMaxSegDur = segmentDuration;
            }
        }
        if(mIsTsWriting) {
            mCurrentTsWriter.writeSample(trackIndex, inputBuffer ,sampleInfo);
            // Taking the max keeps this value from moving backwards when timestamps arrive out of
            // order across tracks.
            mLastSampleTimeUs = Math.max(mLastSampleTimeUs, sampleInfo.presentationTimeUs);
        }
    }

    @Override
    void finish() throws Exception {
        mCurrentTsWriter.finish();
        // The final segment runs from its start to the latest sample time seen, since no key frame
        // closes it.
        segmentDuration = (float) (mLastSampleTimeUs - mLastSegmentTimeUs) / 1000000.0f;
        if(segmentDuration > mMaxSegDur){
            mMaxSegDur = segmentDuration;
        }
        writeSegmentEntry(segmentIndex, segmentDuration);
        // target duration is the longest segment duration, rounded up to whole seconds
        finishM3u8((int) Math.ceil(mMaxSegDur));
    }

    @Override
    void release() {
        // Setting the field to null makes a second release call do nothing.
        if (mCurrentTsWriter != null) {
            mCurrentTsWriter.release();
            mCurrentTsWriter = null;
        }
    }
}
