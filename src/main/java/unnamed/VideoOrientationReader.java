package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the rotation of an MP4-style video from the matrices of its tkhd boxes. Callers must
 * close() when done.
 */
public class VideoOrientationReader {

    private RandomAccessFile file;
    private long nextOffset;

    /**
     * Creates a {@link VideoOrientationReader} instance with the given {@link File}
     *
     * @param file video file to analyze
     * @throws FileNotFoundException if the file cannot be opened for reading
     */
    public VideoOrientationReader(File file) throws FileNotFoundException {
        this.file = new RandomAccessFile(file, "r");
    }

    private long findTkhdBox(long baseOffset, boolean nested) throws AtomSearchException {
        AtomSearcher searcher = new AtomSearcher(this.file);
        // Searches for "tkhd" and treats "mdat" as the box to skip over.
        return searcher.findAtom("tkhd", "mdat", baseOffset, nested);
    }

    private VideoRotation readRotation(boolean nested) throws IOException, AtomSearchException {

        long tkhdOffset = findTkhdBox(nextOffset, nested);
        byte[] bytes = readMatrix(tkhdOffset);

        TransformMatrix matrix = new TransformMatrix(bytes);
        // The next search starts 36 bytes past this match, so the same tkhd is not matched again.
        nextOffset = tkhdOffset + 36L;

        return VideoRotation.fromDegrees(matrix.toDegrees());
    }

    private boolean isBetter(VideoRotation oldRotation, VideoRotation newRotation) {
        // UNDEFINED is replaced by anything. ROTATED_0 is replaced only by a defined rotation. A
        // non-zero rotation is kept.
        return oldRotation == VideoRotation.UNDEFINED || (oldRotation == VideoRotation.ROTATED_0 && newRotation != VideoRotation.UNDEFINED);
    }

    private byte[] readMatrix(long atomOffset) throws IOException {
        // atomOffset is the last byte of "tkhd", which is box start + 7. Adding 41 reaches box
        // start + 48, where a version-0 tkhd stores its 36-byte matrix.
        return (atomOffset != -1) ? readBytes(atomOffset + 41L, 36) : null;
    }

    private byte[] readBytes(long offset, int byteCount) throws IOException {
        file.seek(offset);
        byte[] bytes = new byte[byteCount];
        // A short read leaves the rest of the array at zero.
        file.read(bytes, 0, byteCount);
        return bytes;
    }

    /**
     * Tries to find rotation from the file that has been given during the construction
     *
     * @return The rotation found in the given video.
     */
    public VideoRotation getRotation() {

        // Only the first search may skip mdat. Later searches are nested, so meeting mdat ends
        // them.
        boolean nested = false;
        VideoRotation rotation = VideoRotation.UNDEFINED;
        nextOffset = 0;

        // read successive tkhd boxes until one carries a rotation other than 0
        try {
            while (true) {
                VideoRotation r = readRotation(nested);
                if (isBetter(rotation, r)) {
                    rotation = r;
                }

                if (rotation == VideoRotation.UNDEFINED || rotation == VideoRotation.ROTATED_0) {
                    nested = true;
                } else {
                    break;
                }
            }
        } catch (AtomSearchException e) {
            if (rotation == VideoRotation.UNDEFINED) {
                AppLog.warning("RP-ChromeCast", "Box containing the transformation info was not found");
            }
        } catch (Exception e) {
            AppLog.error("RP-ChromeCast", "There was a problem when searching for Orientation", e);
        }

        return rotation;
    }

    /**
     * Close the file which was open for reading
     */
    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // there is not much we can do
            }
        }
    }

}
