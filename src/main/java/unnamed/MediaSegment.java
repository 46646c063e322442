package unnamed;

/**
 * A segment from a HLS media playlist.
 */
public class MediaSegment {
    /**
     * URI of the file.
     *
     */
    public String uri;

    /**
     * Sequence number of the file specified in the M3U8 file or automatically calculated based on the first sequence number.
     *
     */
    public int sequenceNumber;

    /**
     * Playing duration (seconds) of the file, as specified in the M3U8 file or calculated.
     *
     */
    public double durationSeconds;

    /**
     * Cipher decrypter.
     */
    private CounterModeCipher decrypter;

    /**
     * Address of the key to decrypt segment.
     *
     */
    public String keyUri;

    /**
     * Initialization vector as given in the playlist.
     *
     */
    public String keyIv;

    /**
     * Key bytes.
     */
    private byte[] keyBytes;

    /**
     * The segment duration in milliseconds (thousandths of a second).
     *
     * @return Duration in milliseconds.
     */
    public final int getDurationMillis() {
        // Truncates, so 9.9999 s gives 9999 ms.
        return (int)(1000 * durationSeconds);
    }

    /**
     * Sets the key bytes.
     *
     * @param bytes The key.
     */
    public final void setKeyBytes(byte[] bytes) {
        keyBytes = bytes;
    }

    /**
     * Decrypts the first numBytes of given chunk.
     *
     * <p>If there is no decrypter, this function does nothing.</p>
     *
     * @param chunk A piece of a media segment.
     * @param bytesRead Number of bytes read from beginning of the chunk array. The rest will be ignored.
     */
    public final void decryptChunk(byte[] chunk, int bytesRead) {
        // A count of zero or less, as at end of stream, skips decryption.
        if (bytesRead > 0 && decrypter != null) {
            // Decrypt the chunk
            decrypter.process(chunk, bytesRead);
        }
    }

    /**
     * Compares this media segment to another segment.
     *
     * @param mediaSegment Segment to compare to.
     * @return Whether objects are equivalent.
     */
    public final boolean isSameSegment(MediaSegment mediaSegment) {
        // Durations must match exactly as doubles.
        return (mediaSegment != null) && this.uri.equals(mediaSegment.uri) && this.durationSeconds == mediaSegment.durationSeconds;
    }

    /**
     * Whether a key URI is stored.
     *
     * @return True if segment has an encryption key.
     */
    public final boolean hasKeyUri() {
        return MiscUtils.isNotEmpty(keyUri);
    }

    /**
     * Gets the key bytes.
     *
     * @return The key.
     */
    public final byte[] getKeyBytes() {
        return keyBytes;
    }

    /**
     * Generates the decrypter, if needed.
     */
    public final void prepareDecrypter() {
        // Call this after setKeyBytes; until then, decryptChunk leaves the data as it is.
        if (keyBytes != null) {
            // Use the given IV, else derive it from the sequence number
            byte[] iv;

            if (MiscUtils.isNotEmpty(keyIv)) {
                iv = CounterModeCipher.hexToBlock(keyIv);
            } else {
                // Without an IV in the playlist, the sequence number is used, as HLS specifies.
                // This means sequenceNumber must be final before this method runs.
                iv = CounterModeCipher.toBigEndianBlock(sequenceNumber);
            }

            decrypter = new CounterModeCipher(keyBytes, iv);
        } else {
            decrypter = null;
        }
    }
}
