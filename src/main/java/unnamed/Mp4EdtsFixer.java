/*
 * Patches an MP4 file in place by renaming "edts" boxes whose first child is "elst" to "free". The
 * file is read sequentially in 10 KiB segments; scanForBoxes walks the current one while ScanState
 * carries partial tag matches across boundaries, and readBytes pulls box fields from the current
 * or previous segment or reads one ahead. Scanning stops at the first "mdat" tag, past 20 MiB, or
 * at end of file. Errors are logged, not thrown, and the file is closed in every case.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Mp4EdtsFixer {
    /**
     * Decodes four bytes big-endian, so {0,0,1,0} gives 256; any other length throws.
     */
    private int bytesToInt(byte[] bytes) throws IOException {
        if (bytes.length != 4) {
            throw new IOException("Expected (working only with) byte[4] array.");
        } else {
            int result = ((bytes[0] & 0xFF) << 24) + ((bytes[1] & 0xFF) << 16) + ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);
            AppLog.verbose("RP-Transfer", "{" + bytes[0] + "," + bytes[1] + "," + bytes[2] + "," + bytes[3] + "} = " + result);
            return result;
        }
    }

    /**
     * The current segment moves to previousBuffer before buffer is overwritten, letting readBytes
     * reach one segment back; bytesInBuffer becomes -1 at end of file, ending the loop in
     * fixEdtsBoxes.
     */
    private void readNextSegment() throws IOException {
        if (segmentIndex != -1) {
            System.arraycopy(buffer, 0, previousBuffer, 0, bytesInBuffer);
        }

        segmentIndex++;
        bytesInBuffer = file.read(buffer);
    }

    /**
     * Resumes at scanState.offset mapped into this segment, clamped to 0 when it lies earlier, so
     * offset 10300 in segment 1 starts at index 60. A mismatch restarts a tag match at 1 if the
     * byte equals the tag's first letter.
     */
    private void scanForBoxes(ScanState scanState) {
        int dataOffset = (int) (scanState.offset - segmentIndex * 1024 * 10);
        if (dataOffset < 0) {
            dataOffset = 0;
        }

        long fileOffset = (long) segmentIndex * 1024 * 10 + dataOffset;

        while (dataOffset < bytesInBuffer) {
            // Past 20 MiB mdatMatched is forced to 4, ending the fix as though mdat were found.
            if (fileOffset > 1024 * 1024 * 20) {
                scanState.mdatMatched = 4;
                break;
            }

            if (buffer[dataOffset] == edtsBoxTag[scanState.edtsMatched]) {
                scanState.edtsMatched++;
                if (scanState.edtsMatched == 4) {
                    // offset records the last tag byte, the 's', from which fixEdtsBoxes derives
                    // the box fields.
                    scanState.offset = fileOffset;
                    AppLog.debug("RP-Transfer", "found edts at " + fileOffset + "(" + dataOffset + ")");
                    break;
                }
            } else {
                scanState.edtsMatched = (buffer[dataOffset] == edtsBoxTag[0]) ? 1 : 0;
            }

            if (buffer[dataOffset] == mdatBoxTag[scanState.mdatMatched]) {
                scanState.mdatMatched++;
                if (scanState.mdatMatched == 4) {
                    AppLog.debug("RP-Transfer", "found mdat at " + fileOffset);
                    return;
                }
            } else {
                scanState.mdatMatched = (buffer[dataOffset] == mdatBoxTag[0]) ? 1 : 0;
            }

            ++fileOffset;
            ++dataOffset;
        }
    }

    /**
     * Returns len bytes from an absolute offset starting in the previous, current or next segment
     * (the next is read first) and ending no later than the next. A span across a boundary is
     * stitched: offset 10238, len 4 in segment 0 reads segment 1 and takes 2 bytes from each
     * buffer.
     */
    private byte[] readBytes(long offset, int len) throws IOException {
        if (len == 0) {
            throw new IOException("Must at least return 1 byte.");
        }

        int prevSegmentIndex = (int) (offset / (1024 * 10));
        if (prevSegmentIndex < (segmentIndex - 1)) {
            throw new IOException("Expecting to get data from previous segment (and not earlier).");
        }

        int nextSegmentIndex = (int) ((len + offset) / (1024 * 10));
        if (nextSegmentIndex > (segmentIndex + 1)) {
            throw new IOException("Expecting to get data from next segment (and not later).");
        }

        int segmentOffset = (int) (offset - prevSegmentIndex * 1024 * 10);
        int finalSegmentOffset = segmentOffset + len;

        // A short last read means end of file, so requests past the buffered bytes are refused.
        if (bytesInBuffer != 10240 && (len + offset) > (segmentIndex * 1024 * 10 + bytesInBuffer)) {
            throw new IOException("Too much bytes are requested (more than the EOF).");
        }

        byte[] result = new byte[len];

        if (finalSegmentOffset < 1024 * 10) {
            if (prevSegmentIndex == segmentIndex) {
                System.arraycopy(buffer, segmentOffset, result, 0, len);
            } else if (prevSegmentIndex == segmentIndex - 1) {
                System.arraycopy(previousBuffer, segmentOffset, result, 0, len);
            } else {
                readNextSegment();
                if (len >= bytesInBuffer) {
                    throw new IOException("Requested more bytes than read.");
                }

                System.arraycopy(buffer, segmentOffset, result, 0, len);
            }
        } else {
            // Reading ahead moves the start's segment into previousBuffer, so the first part
            // always comes from there.
            if (prevSegmentIndex == segmentIndex) {
                readNextSegment();
            }

            int count1 = 1024 * 10 - segmentOffset;
            if (len - count1 > bytesInBuffer) {
                throw new IOException("Requested more bytes than read.");
            }

            System.arraycopy(previousBuffer, segmentOffset, result, 0, count1);
            System.arraycopy(buffer, 0, result, count1, len - count1);
        }

        return result;
    }

    public void fixEdtsBoxes(File file) {
        try {
            segmentIndex = -1;
            bytesInBuffer = 0;
            // "rw" mode is needed because matching boxes are rewritten in place.
            this.file = new RandomAccessFile(file, "rw");
            ScanState scanState = new ScanState();

            readNextSegment();

            while (bytesInBuffer != -1) {
                scanForBoxes(scanState);

                if (scanState.edtsMatched == 4) {
                    scanState.edtsMatched = 0;

                    // Check if there are at least 7 bytes before the edts string
                    if (scanState.offset - 7 < 0) {
                        continue;
                    }

                    // Verify box data
                    byte[] edtsBoxSizeBytes = readBytes(scanState.offset - 7, 4);
                    int edtsBoxSize = bytesToInt(edtsBoxSizeBytes);

                    AppLog.debug("RP-Transfer", "edts = " + edtsBoxSize);
                    int offsetFromEdtsBox = 0;
                    // A size of 1 means a 64-bit size follows the type, pushing the child 8 bytes
                    // later.
                    if (edtsBoxSize == 1) {
                        offsetFromEdtsBox = 8;
                    }

                    // Plus 1 steps past the tag and 4 skips the child's size field: for 's' at
                    // 1000 the child type is read at 1005, or 1013 with a 64-bit size.
                    offsetFromEdtsBox++;
                    offsetFromEdtsBox += 4;

                    byte[] elstBoxStart = readBytes(scanState.offset + offsetFromEdtsBox, 4);
                    if (elstBoxStart[0] == elstBoxTag[0] && elstBoxStart[1] == elstBoxTag[1] && elstBoxStart[2] == elstBoxTag[2] && elstBoxStart[3] == elstBoxTag[3]) {
                        // We are fine. The next box is "elst".

                        // Rewrite "edts" with "free"
                        long prevFilePointer = this.file.getFilePointer();

                        // Only the type field is overwritten and the size stays; the file pointer
                        // is restored so the next sequential segment read is unaffected.
                        this.file.seek(scanState.offset - 3);
                        this.file.write(freeBoxTag);

                        AppLog.warning("RP-Transfer", "FIX: overwritting \"edts\" box with \"free\" at position: " + (scanState.offset - 3));

                        this.file.seek(prevFilePointer);
                    } else {
                        AppLog.warning("RP-Transfer", "skipped next " + offsetFromEdtsBox + "bytes, next box is not elst, but {" + elstBoxStart[0] + "," + elstBoxStart[1] + "," + elstBoxStart[2] + "," + elstBoxStart[3] + "}");
                    }
                } else if (scanState.mdatMatched == 4) {
                    AppLog.debug("RP-Transfer", "mdat found - fix is completed.");
                    break;
                } else {
                    readNextSegment();
                }
            }
        } catch (FileNotFoundException e) {
            AppLog.error("RP-Transfer", "File doesn't exist.", e);
        } catch (IOException e) {
            AppLog.error("RP-Transfer", "Exception encountered:", e);
        } finally {
            try {
                if (this.file != null) {
                    this.file.close();
                }
            } catch (IOException e) {
                AppLog.error("RP-Transfer", "Exception encountered:", e);
            }
        }
    }

    private static final byte[] edtsBoxTag = new byte[] {'e', 'd', 't', 's'};
    private static final byte[] mdatBoxTag = new byte[] {'m', 'd', 'a', 't'};
    private static final byte[] freeBoxTag = new byte[] {'f', 'r', 'e', 'e'};
    private static final byte[] elstBoxTag = new byte[] {'e', 'l', 's', 't'};

    private static final int segmentSize = 1024 * 10;

    private RandomAccessFile file = null;

    private byte[] buffer = new byte[segmentSize];
    private byte[] previousBuffer = new byte[segmentSize];
    private int segmentIndex = -1;
    /**
     * Bytes from the last read into buffer; -1 at end of file.
     */
    private int bytesInBuffer = 0;
}
