/*
 * Matches a fixed byte pattern against bytes fed one at a time, and sets a flag once the whole
 * pattern has arrived consecutively.
 */
package unnamed;

class ByteSequenceMatcher {
    private byte[] pattern;
    private int matchIndex;
    /**
     * Once set it is never cleared, even if later bytes break the sequence.
     */
    private boolean matched = false;

    public ByteSequenceMatcher(byte[] pattern) {
        this.pattern = pattern;
    }

    public void feed(byte targetByte) {
        if (targetByte == pattern[matchIndex]) {
            matchIndex++;

            if (matchIndex == pattern.length) {
                matched = true;
            }
        } else {
            matchIndex = 0;
        }
    }

    public boolean isMatched() {
        return matched;
    }
}
