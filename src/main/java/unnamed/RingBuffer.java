/*
 * Fixed-size circular byte buffer that keeps the last capacity bytes written and copies them out
 * oldest first.
 */
package unnamed;

class RingBuffer
{
    private int position = 0;
    private int capacity = 0;
    private byte[] buffer;

    RingBuffer(int capacity) {
        buffer = new byte[capacity];
        this.capacity = capacity;
        this.position = 0;
    }

    public void write(byte value) {
        buffer[position] = value;
        position++;

        if (position >= capacity) {
            position = 0;
        }
    }

    /**
     * Reading starts at position, the oldest slot; a shorter outBuf gets only the oldest bytes,
     * and a longer one wraps and repeats.
     */
    public void copyOut(byte[] outBuf) {
        int pos = position;
        int wrapLimit = capacity;

        // Copies starting from the oldest stored byte
        for (int i = 0, len = outBuf.length; i < len; i++) {
            outBuf[i] = buffer[pos];
            pos++;
            if (pos >= wrapLimit) {
                pos = 0;
            }
        }
    }
}
