package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.nio.ByteBuffer;

/**
 * A container writer of the older transcoder generation: tracks are added, the writer is opened,
 * samples are written, and it is finished and released. MP4 goes to android's MediaMuxer, HLS to
 * the playlist writer.
 */
public abstract class Muxer {
    protected final String path;
    protected final String outputFile;
    protected final OutputFormat format;
    protected final Context context;

    protected Muxer(String inputFile, String outputFile, OutputFormat format, Context context) {
        this.path = inputFile;
        this.outputFile = outputFile;
        this.format = format;
        this.context = context;
    }

    /** The writer for format: the HLS playlist writer, or the MP4 writer for anything else. */
    public static Muxer createMuxer(String inputFile, String outputFile, OutputFormat format, Context context) throws Exception {
        if (format == OutputFormat.FORMAT_HLS) {
            return HlsWriter.create(inputFile, outputFile, format, context);
        }
        return AndroidMediaMuxerWriter.create(inputFile, outputFile, format, context);
    }

    abstract int addTrack(MediaFormat format);

    abstract void writeSample(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) throws Exception;

    abstract void release();

    void start() {
    }

    void stop() {
    }

    /** Starts writing, after the tracks have been added. */
    void open() throws Exception {
        start();
    }

    /** Completes the output. */
    void finish() throws Exception {
        stop();
    }

    /** The rotation tag of the input video, or null when it has none. */
    protected String getRotationMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
