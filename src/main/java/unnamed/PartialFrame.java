/*
 * Carries the result of one ADTS sync scan: where the scan stopped, whether a sync was found, or
 * whether the chunk ended on a lone 0xFF.
 */
package unnamed;

/**
 * State for partial ADTS frame boundary detection.
 */
class PartialFrame {
	public PesPacket source;
	public int position;
	public int length;
	public boolean syncFound;
	public boolean partialSync;

	public ByteSlice toPendingBytes() {
		ByteSlice result = null;
		// Replays the held 0xFF byte as a one-byte slice, so it can be prefixed to the next frame.
		if (partialSync) {
			byte[] buffer = new byte[] { (byte) 0xFF };
			result = new ByteSlice(buffer, 0, buffer.length);
		}
		return result;
	}

	public PartialFrame() {
		syncFound = false;
		partialSync = false;
		position = 0;
		length = 0;
	}
}
