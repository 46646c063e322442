package unnamed;

import java.util.ArrayList;

/**
 * Represents an ADTS frame (AAC frame with header).
 * 
 * Parses the 7 byte ADTS header and reassembles the raw data block
 * payloads from multiple chunks.
 */
class AdtsFrame {
	public int syncword;              // Sync bits (12 bits, 0x0FFF)
	public int mpegVersion;           // MPEG version
	public int layer;                 // Layer
	public int protectionAbsent;      // CRC protection present (inverted)
	public int profile;               // Profile (object type minus 1)
	public int samplingFrequencyIndex; // Frequency index in lookup table
	public int privateBit;            // Private bit
	public int channelConfig;         // Channel configuration
	public int originalCopy;          // Original/copy flag
	public int home;                  // Home/copyright flag
	public int copyrightIdBit;        // Copyright identification bit
	public int copyrightStart;        // Copyright start bit
	public int frameLength;           // Frame length in bytes (13 bits)
	public int bufferFullness;        // Buffer fullness (11 bits)
	public int numRawBlocks;          // Number of raw data blocks minus 1
	public ByteSlice[] payloads;      // Raw data block payloads
	private ArrayList<ByteSlice> pendingData;
	private int accumulatedBytes;
	private boolean headerParsed;
	private boolean assembled;
	private Timestamp33 timestamp;
	
	/**
	 * Constructs a new empty ADTS frame for parsing and assembly.
	 */
	public AdtsFrame() {
		pendingData = new ArrayList<ByteSlice>();
	}

	/**
	 * Assembles ADTS frame from accumulated payload fragments.
	 * 
	 * Reconstructs the frame payloads from pending data chunks,
	 * skipping CRC and reading block positions as needed. Must be called
	 * after all frame bytes have been accumulated.
	 */
	final void assemble() {
		// Repeat calls return at once; pendingData is cleared after the first.
		if (assembled) {
			return;
		}
		if (!isFullyAccumulated()) {
			throw new RuntimeException("Not enough accumulated bytes to parse ADTS chunks");
		}
		ByteSlice allData = ByteSlice.concat(pendingData);
		if (numRawBlocks == 0) {
			// A single block is preceded by a 2-byte CRC when protectionAbsent is 0. Example:
			// frameLength 100 leaves 93 bytes after the header, so the payload is 91 bytes.
			int crcSize = protectionAbsent == 0 ? 2 : 0;
			int payloadSize = Math.max(0, allData.getSize() - crcSize);
			payloads[0] = new ByteSlice(allData.getData(), allData.absolutePosition(crcSize), payloadSize);
		} else {
			int[] offsets = new int[payloads.length];
			offsets[0] = 0;
			int bytesRead = 0;
			// With CRC and several blocks, the data starts with numRawBlocks 16-bit block
			// positions, then a 2-byte header CRC. The positions must not decrease or exceed the
			// data size.
			if (protectionAbsent == 0) {
				for (int block = 1; block <= numRawBlocks; block++) {
					if (bytesRead + 2 > allData.getSize()) {
						throw new RuntimeException("Truncated ADTS raw data block positions");
					}
					offsets[block] = RtspProxy.readUint16(allData.getData(), allData.absolutePosition(bytesRead));
					if (offsets[block] < offsets[block - 1] || offsets[block] > allData.getSize()) {
						throw new RuntimeException("Invalid ADTS raw data block position");
					}
					bytesRead += 2;
				}
				bytesRead += 2;
			}
			for (int frame = 0; frame <= numRawBlocks; frame++) {
				// The last block runs to the end of the data. Each block is followed by a 2-byte
				// CRC when protected.
				int endOffset = frame == numRawBlocks ? allData.getSize() : offsets[frame + 1];
				int payloadSize = Math.max(0, endOffset - offsets[frame]);
				payloads[frame] = new ByteSlice(allData.getData(), allData.absolutePosition(bytesRead), payloadSize);
				bytesRead += payloadSize;
				if (protectionAbsent == 0) {
					bytesRead += 2;
				}
			}
		}
		pendingData.clear();
		assembled = true;
	}

	/**
	 * Accumulates raw ADTS frame bytes from a buffer chunk.
	 * @return number of bytes consumed from the source chunk
	 */
	public int accumulate(ByteSlice data) {
		if (!headerParsed || isFullyAccumulated()) {
			return 0;
		}
		// frameLength includes the 7-byte header, which is not accumulated here; only payload
		// bytes are counted.
		int totalPayload = frameLength - 7;
		int remaining = totalPayload - accumulatedBytes;
		int count = Math.min(data.getSize(), remaining);
		// The slice refers to the caller's array without copying, so those bytes must stay
		// unchanged until assemble runs.
		ByteSlice slice = new ByteSlice(data.getData(), data.getOffset(), count);
		pendingData.add(slice);
		accumulatedBytes += slice.getSize();
		return count;
	}

	/**
	 * Returns the timestamp assigned to this ADTS frame.
	 */
	public Timestamp33 getTimestamp() {
		return timestamp;
	}

	/**
	 * Parses the 7 byte ADTS header from a byte buffer.
	 */
	public void parseHeader(ByteBuilder buffer) {
		if (headerParsed) {
			return;
		}
		// Nothing is read until all seven header bytes are present, so the caller can append more
		// and call again.
		if (buffer.remaining() < 7) {
			return;
		}
		byte[] headerBytes = new byte[7];
		buffer.readBytes(headerBytes, 0, headerBytes.length);
		// The top 12 bits are the syncword, followed by version, a 2-bit layer and the
		// protection-absent bit.
		int temp = RtspProxy.readUint16(headerBytes, 0);
		syncword = (temp >>> 4) & 0xFFF;
		if (syncword != 0xFFF) {
			throw new RuntimeException("Expected ADTS frame 0xFFF syncword");
		}
		mpegVersion = (temp >>> 3) & 1;
		layer = (temp >>> 1) & 3;
		protectionAbsent = (temp >>> 0) & 1;
		
		// In bytes 2-3, profile sits in the top two bits, so each shift is the field's bit
		// position plus one. The lowest two bits belong to frameLength and are read below.
		temp = RtspProxy.readUint16(headerBytes, 2);
		profile = (temp >>> 13+1) & 3;
		samplingFrequencyIndex = (temp >>> 9+1) & 15;
		privateBit = (temp >>> 8+1) & 1;
		channelConfig = (temp >>> 5+1) & 7;
		originalCopy = (temp >>> 4+1) & 1;
		home = (temp >>> 3+1) & 1;
		copyrightIdBit = (temp >>> 2+1) & 1;
		copyrightStart = (temp >>> 1+1) & 1;
		
		// Read from byte 3: frameLength is bits 25-13 of this word, buffer fullness bits 12-2 and
		// the block count bits 1-0.
		long bits = RtspProxy.readUint32(headerBytes, 3);
		frameLength = (int) (bits >>> 13) & 0x1FFF;
		// A frameLength of exactly 7 is accepted and gives an empty payload.
		if (frameLength < headerBytes.length) {
			throw new RuntimeException("Invalid ADTS frame length");
		}
		bufferFullness = (int) (bits >>> 2) & 0x7FF;
		numRawBlocks = (int) bits & 0x03;
		payloads = new ByteSlice[Math.max(1, numRawBlocks+1)];
		// Block positions are only present with CRC, so several blocks without CRC cannot be
		// split.
		if (protectionAbsent != 0 && numRawBlocks != 0) {
			throw new RuntimeException("Unsupported layout of ADTS frame");
		}
		headerParsed = true;
	}

	/**
	 * Sets the timestamp for this frame.
	 */
	public void setTimestamp(Timestamp33 timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Returns whether the ADTS header has been parsed.
	 */
	public boolean isHeaderParsed() {
		return headerParsed;
	}

	/**
	 * Returns whether the ADTS frame is fully assembled and complete.
	 */
	public boolean isComplete() {
		return headerParsed && assembled;
	}

	/**
	 * Returns whether all frame bytes have been accumulated.
	 */
	public boolean isFullyAccumulated() {
		return headerParsed && accumulatedBytes + 7 == frameLength;
	}
}
