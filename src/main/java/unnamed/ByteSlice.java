/*
 * A view onto a byte array region given by an offset and a length, with constructors that fill it
 * from a ByteBuilder or an InputStream. Positions passed to byteAt and absolutePosition are
 * relative to the offset.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Represents a slice of a byte array with offset and length.
 * 
 * Used for data handling without copying entire arrays.
 */
class ByteSlice {
	private byte[] data;
	private int offset;
	private int length;

	public ByteSlice() {
	}

	public ByteSlice(int length, ByteBuilder builder) {
		// Takes at most the bytes the builder still holds, and the length is whatever readBytes
		// reports.
		this.data = new byte[Math.min(length, builder.remaining())];
		this.offset = 0;
		this.length = builder.readBytes(this.data, 0, this.data.length);
	}

	public ByteSlice(int length, InputStream input) throws IOException {
		if (length < 0) {
			throw new RuntimeException("Parameter maxLength must be GE0");
		}
		this.data = new byte[length];
		this.offset = 0;
		if (length > 0) {
			// The length is the count readFully reports, which may be smaller than the requested
			// size.
			this.length = RtspProxy.readFully(input, this.data, 0, length);
		} else {
			this.length = 0;
		}
	}

	public ByteSlice(byte[] data, int offset, int length) {
		if (offset < 0) {
			throw new RuntimeException("Parameter offset must be GE0");
		}
		if (length < 0) {
			throw new RuntimeException("Parameter length must be GE0");
		}
		// The range must lie inside the array. The array is kept as given, not copied.
		if (offset + length > data.length) {
			throw new RuntimeException("Parameters offset and length out of range");
		}
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public static ByteSlice concat(ArrayList<ByteSlice> chunks) {
		int totalLength = 0;
		for (int i = 0; i < chunks.size(); i++) {
			ByteSlice chunk = chunks.get(i);
			totalLength += chunk.getSize();
		}
		// Copies every chunk into one new array, in list order, so the result no longer shares
		// storage with the chunks.
		byte[] buf = new byte[totalLength];
		int n = 0;
		for (int i = 0; i < chunks.size(); i++) {
			ByteSlice chunk = chunks.get(i);
			System.arraycopy(chunk.getData(), chunk.getOffset(), buf, n, chunk.getSize());
			n += chunk.getSize();
		}
		return new ByteSlice(buf, 0, buf.length);
	}

	public byte byteAt(int localPosition) {
		return data[offset + localPosition];
	}

	public void writeTo(ByteBuilder writer) {
		writer.writeBytesRange(data, offset, length);
	}

	public byte[] getData() {
		return data;
	}

	public int getOffset() {
		return offset;
	}

	public int absolutePosition(int localPosition) {
		return offset + localPosition;
	}

	public int getEnd() {
		return offset + length;
	}

	public int getSize() {
		return length;
	}
}
