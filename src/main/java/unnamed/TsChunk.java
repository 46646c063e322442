/*
 * Holds a run of 188-byte TS packets read from a stream, or, when built by end(), a marker that
 * stops the parsing loop. Packet n starts at byte n*188, and a trailing partial packet is not
 * counted.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

class TsChunk extends ByteSlice {
	private boolean endMarker;

	public static final int PACKET_LENGTH = 188;

	private TsChunk() {
		this.endMarker = false;
	}

	public TsChunk(int length, InputStream input) throws IOException {
		super(length, input);
	}

	public static TsChunk end() {
		TsChunk chunk = new TsChunk();
		chunk.endMarker = true;
		return chunk;
	}

	public int packetOffset(int index) {
		return index * PACKET_LENGTH;
	}

	public boolean isEnd() {
		return this.endMarker;
	}

	public int getPacketCount() {
		return getSize() / PACKET_LENGTH;
	}
}
