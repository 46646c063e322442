package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Scans forward byte by byte from a base offset for the start pattern. Meeting the end pattern
 * first triggers one skip past that box. Every failure is reported as AtomSearchException.
 */
class AtomSearcher {

    private RandomAccessFile file = null;
    private long baseOffset;
    private String startPattern;
    private String endPattern;
    private boolean nested;

    private byte[] buffer = new byte[10240];
    private int bytesRead;
    private long bytesScanned;
    /**
     * -1 until the first fill, so the first fill copies nothing.
     */
    private int bufferIndex = -1;

    private byte[] previousBuffer = new byte[10240];
    private ByteSequenceMatcher startMatcher;
    private ByteSequenceMatcher endMatcher;

    public AtomSearcher(RandomAccessFile file) {
        this.file = file;
        bytesRead = 0;
    }

    public long findAtom(String startPattern, String endPattern, long baseOffset, boolean nested) throws AtomSearchException {

        this.baseOffset = baseOffset;
        this.startPattern = startPattern;
        this.endPattern = endPattern;
        this.nested = nested;

        try {
            file.seek(this.baseOffset);
        } catch (Exception e) {
            throw new AtomSearchException();
        }

        startMatcher = new ByteSequenceMatcher(this.startPattern.getBytes());
        endMatcher = new ByteSequenceMatcher(this.endPattern.getBytes());

        bytesScanned = 0;
        fillBuffer();

        // read() returns -1 at end of file, which ends the loop with the atom not found.
        while (bytesRead != -1) {
            long atomOffset = scanBuffer();
            if (atomOffset != -1) {
                return atomOffset;
            }

            fillBuffer();
        }

        throw new AtomSearchException();
    }

    /**
     * Reads the 32-bit size stored 4 bytes before the matched type, i.e. at the type's last byte
     * minus 7.
     */
    private long readAtomSize() throws IOException {

        file.seek(bytesScanned - 7);
        int size32 = file.readInt();
        long size;

        // this is 64bit atom
        if (size32 == 1) {
            // A size of 1 means a 64-bit size follows the type, at its last byte plus 1.
            file.seek(bytesScanned + 1);
            size = file.readLong();
        }
        // this is 32bit atom
        else {
            size = size32;
        }

        return size;
    }

    private long scanBuffer() throws AtomSearchException {

        long result = -1;
        int start = getBufferStart();

        for (int i = start; i < bytesRead; i++) {

            startMatcher.feed(buffer[i]);
            endMatcher.feed(buffer[i]);

            // Stops after 20,971,520 bytes (20 MiB), which bounds the time spent on files without
            // the box.
            if (bytesScanned > 20971520L) {
                AppLog.warning("RP-ChromeCast", "Finishing the search because I've reached the size limit");
                throw new AtomSearchException();
            }

            if (startMatcher.isMatched()) {
                // bytesScanned still indexes the last byte of the match, e.g. "tkhd" at relative
                // bytes 4..7 gives baseOffset + 7.
                result = baseOffset + bytesScanned;
                break;
            }

            if (endMatcher.isMatched()) {
                try {
                    long atomSize = readAtomSize();

                    // a zero atom size ends the search
                    if (atomSize == 0) {
                        throw new AtomSearchException();
                    }

                    // the atom would reach past the end of the file
                    if (baseOffset + atomSize > file.length()) {
                        throw new AtomSearchException();
                    }

                    // we do not allow nested pattern searches
                    if (this.nested) {
                        throw new AtomSearchException();
                    }

                    AtomSearcher subParser = new AtomSearcher(file);
                    // Resumes beyond the end-pattern box, at its size plus the current position.
                    // nested = true makes a second end-pattern hit fail instead of recursing
                    // again.
                    result = subParser.findAtom(startPattern, endPattern, atomSize + bytesScanned, true);

                } catch (IOException e) {
                    throw new AtomSearchException();
                }

                break;
            }

            bytesScanned++;
        }

        return result;
    }

    private void fillBuffer() throws AtomSearchException {
        // save the current buffer if we have such
        if (bufferIndex != -1) {
            System.arraycopy(buffer, 0, previousBuffer, 0, bytesRead);
        }

        bufferIndex++;
        try {
            bytesRead = file.read(buffer);
        } catch (IOException e) {
            throw new AtomSearchException();
        }
    }

    /**
     * Clamped at 0, e.g. after a short read leaves bytesScanned behind bufferIndex * 10240.
     */
    private int getBufferStart() {
        int result = (int) (bytesScanned - bufferIndex * 10240);
        if (result < 0) {
            result = 0;
        }

        return result;
    }
}
