/*
 * Packs values most-significant bit first into a fixed 128-byte buffer, splitting a value across
 * byte boundaries whenever the current byte fills.
 */
package unnamed;

class BitWriter {
	private byte[] buffer;
	private int bytePos;
	private int bitsLeft;
	private int[] masks = new int[] { 0, 1, 3, 7, 15, 31, 63, 127, 255, };

	public BitWriter() {
		buffer = new byte[128];
		bytePos = 0;
		bitsLeft = 8;
	}

	public void writeBits(int data, int numBits) {
		while (numBits > 0) {
			int nextByteChunkMaxBits = Math.min(numBits, bitsLeft);
			// Takes the top bits still to write. For example, writing 5 in 3 bits to a fresh
			// writer ORs 0xA0 into byte 0 and leaves 5 bits free. This relies on the buffer
			// starting zeroed.
			int nextByteChunkBits = data >>> numBits - nextByteChunkMaxBits
					& masks[nextByteChunkMaxBits];
			nextByteChunkBits <<= bitsLeft - nextByteChunkMaxBits;
			buffer[bytePos] |= RtspProxy.toByte(nextByteChunkBits);
			numBits -= nextByteChunkMaxBits;
			bitsLeft -= nextByteChunkMaxBits;
			if (bitsLeft == 0) {
				bitsLeft = 8;
				bytePos++;
			}
		}
	}

	public byte[] getBytes() {
		return buffer;
	}

	public int getLength() {
		// A partly filled byte counts as a whole byte.
		return bitsLeft < 8 ? bytePos + 1 : bytePos;
	}
}
