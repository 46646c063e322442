/*
 * Finds the first occurrence of MDAT_TAG in a file with prefix-table (KMP) matching, while a
 * RingBuffer keeps the last eight bytes read, so the four bytes just before the tag can be
 * returned. findInitialOffset and findFinalOffset each rescan from the start. The final call
 * compares against the offset found by the initial call and returns -1 on a mismatch.
 * getInitialPattern returns PLACEHOLDER until an initial match has been recorded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class MdatLocator
{
    private static final byte[] PLACEHOLDER = { 0x3f, 0x3f, 0x3f, 0x3f };
    private static final byte[] MDAT_TAG = { 0x6d, 0x64, 0x61, 0x74 };
    /**
     * Room for the tag plus the four bytes before it.
     */
    private static final int TAG_WINDOW = MDAT_TAG.length + 4;

    private long mdatOffset = 0;
    private File file;
    private byte[] initialPattern;
    private byte[] finalPattern;

    public MdatLocator(File file) {
        this.file = file;
    }

    // Returns the position of the first match of pattern in the file, or -1;
    // prefix receives the bytes read just before the match
    private static int findPattern(File file, byte[] pattern, byte[] prefix) {
        int matchingLength = -1;
        int endPos = 0;
        DataInputStream stream = null;

        if (file != null) {
            RingBuffer buffer = new RingBuffer(TAG_WINDOW);

            try {
                stream = new DataInputStream(new BufferedInput(new FileInputStream(file)));
                int[] prefixTable = buildFailureTable(pattern);
                long length = file.length();

                if (length != 0) {
                    int i = 0;

                    // endPos stays on the last matched byte when the loop breaks, so a tag at
                    // bytes 100 to 103 ends with endPos 103 and returns 103 − 4 + 1 = 100.
                    while (endPos < length) {
                        byte b = stream.readByte();
                        buffer.write(b);

                        // Falls back along the prefix table, so bytes already matched are never
                        // re-read.
                        while (i > 0 && pattern[i] != b) {
                            i = prefixTable[i - 1];
                        }

                        if (pattern[i] == b) {
                            i++;
                        }

                        if (i == pattern.length) {
                            matchingLength = pattern.length;
                            break;
                        }
                        endPos++;
                    }
                }
            }
            catch (Exception e) {
                // Ignore
            }
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException ignored) {}
                }

                // Copies the oldest buffered bytes: after a match these are the four bytes just
                // before the tag, or zeros if fewer than eight bytes were read.
                buffer.copyOut(prefix);
            }

            if (matchingLength != -1) {
                return endPos - matchingLength + 1;
            }
        }

        return -1;
    }

    // Returns the prefix function table for pattern
    private static int[] buildFailureTable(byte[] pattern) {
        int[] table = new int[pattern.length];
        int i = 0;

        for (int j = 1; j < pattern.length; j++) {
            while (i > 0 && pattern[i] != pattern[j]) {
                i = table[i - 1];
            }
            if (pattern[i] == pattern[j]) {
                i++;
            }
            table[j] = i;
        }
        return table;
    }

    public long findInitialOffset() {
        byte[] realPrefix = new byte[PLACEHOLDER.length];
        long position = findPattern(file, MDAT_TAG, realPrefix);

        // A match at position 0 is treated like no match; mdatOffset becomes the start of the four
        // bytes before the tag, e.g. 100 − 4 = 96.
        if (position > 0) {
            mdatOffset = position - realPrefix.length;
            initialPattern = realPrefix;
        }
        return position;
    }

    public long findFinalOffset() {
        byte[] realPrefix = new byte[PLACEHOLDER.length];
        long position = findPattern(file, MDAT_TAG, realPrefix);

        if (position > 0) {
            long finalOffset = position - realPrefix.length;

            // On a mismatch it still overwrites mdatOffset and finalPattern; only the return value
            // signals the failure.
            if (mdatOffset != 0 && finalOffset != mdatOffset) {
                AppLog.error("RP-Transfer", "Initial check has the MDAT at different location than the final one, the muxer is not going"
                		+ " to work on this device!");
                position = -1;
            }
            mdatOffset = finalOffset;
            finalPattern = realPrefix;
        }
        return position;
    }

    public long getMdatOffset() {
        return mdatOffset;
    }

    public byte[] getFinalPattern() {
        return finalPattern;
    }

    public byte[] getInitialPattern() {
        return initialPattern == null ? PLACEHOLDER : initialPattern;
    }
}
