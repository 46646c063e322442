/*
 * Rebuilds a payload slice into a new array that starts with two zero bytes, followed by the
 * payload with its counted zero bytes before the first 0x01 removed. The byte after that 0x01 is
 * kept as the NAL header, and its low five bits as the frame type. The new array is also stored in
 * the static buffer fields, so each construction replaces what they held.
 */
package unnamed;

class MediaFrame {

	private Timestamp33 timestamp;
	public int streamIndex;
	public ByteSlice payload;
	public int nalHeader;
	public int frameType;

	public static byte[] buffer;
	public static int bufferLength;

	private byte[] frameBuffer;
	private int frameBufferLength;

	public MediaFrame(ByteSlice payload) {
		this.payload = payload;

		// Copy frame into a buffer prefixed with two zero bytes:
		byte[] source = this.payload.getData();

		int zeros = 0;
		int target = this.payload.getEnd();
		boolean found = false;

		// Count zero bytes up to the start code and read the NAL header after it:
		for (int i = this.payload.getOffset(); i < target && !found; i++) {
			switch (source[i]) {
			case 0x00:
				zeros++;
				break;
			case 0x01:
				if (!found) {
					this.nalHeader = (source[i + 1] & 0xFF);
					this.frameType = this.nalHeader & 0x1F;
					found = true;
				}
				break;
			}
		}

		// Example: a 10-byte slice beginning 00 00 00 01 65 gives zeros 3, nalHeader 0x65,
		// frameType 5 and bufferLength 9. The copy then starts at the 0x01, so the result begins
		// 00 00 01 65.
		bufferLength = this.payload.getSize() - zeros + 2;
		buffer = new byte[bufferLength];
		buffer[0] = 0x00;
		buffer[1] = 0x00;

		System.arraycopy(this.payload.getData(), this.payload.getOffset() + zeros, buffer, 2, this.payload.getSize() - zeros);
		this.frameBuffer = buffer;
		this.frameBufferLength = bufferLength;
	}

	public ByteSlice toByteSlice() {
		return new ByteSlice(this.frameBuffer, 0, this.frameBufferLength);
	}

	public void setTimestamp(Timestamp33 timestamp) {
		this.timestamp = timestamp;
	}

	public ByteSlice getPayload() {
		return toByteSlice();
	}

	public int payloadLength() {
		return this.frameBufferLength;
	}

	public int getBufferLength() {
		return this.frameBufferLength;
	}

	public Timestamp33 getTimestamp() {
		return this.timestamp;
	}
}
