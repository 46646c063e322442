package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Growable byte buffer. Writes append at count, and reads advance a separate readPos, so reading
 * never removes bytes. After toByteArray() or toInputStream() the buffer is null, and only reset()
 * makes the builder usable again.
 */
public final class ByteBuilder {
	private static final byte[] EMPTY_BYTES = new byte[0];

	private byte[] buffer = EMPTY_BYTES;
	private int readPos;
	private int count;

	/**
	 * Creates a new, empty byte builder. Its size increases if necessary.
	 */
	public ByteBuilder() {		
	}

	/**
	 * Creates a new byte builder, with a buffer capacity of
	 * the specified size, in bytes.
	 * 
	 * @param   size   the initial size.
	 * 
	 * @exception  IllegalArgumentException if size is negative.
	 */
	public ByteBuilder(int size) {
		if (size < 0) {
			throw new IllegalArgumentException("Buffer capacity < 0");
		}
		buffer = (size == 0) ? EMPTY_BYTES : new byte[size];
	}

	/**
	 * Increases the capacity if necessary to ensure that it can hold
	 * at least the number of elements specified by the minimum
	 * capacity argument, and sets the count to that number.
	 * 
	 * @param minCapacity    the desired minimum capacity
	 */
	private void ensureCapacity(int minCapacity) {
		int oldCapacity = buffer.length;

		if (minCapacity > oldCapacity) {
			byte oldData[] = buffer;
			// Capacity doubles, but doubling an empty buffer gives 0, so minCapacity is used
			// instead. For example, 8 needing 9 grows to 16, and 8 needing 20 grows to 20.
			int newCapacity = oldCapacity << 1; 
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			buffer = new byte[newCapacity];
			// Only the count valid bytes are copied, not the whole old capacity.
			System.arraycopy(oldData, 0, buffer, 0, count);
		}
		// count is set to the reserved size even if it shrinks. Callers must fill the bytes
		// between the old and new count, or set count back themselves.
		count = minCapacity;
	}

	/**
	 * Reset the buffer (so it can be reused without new allocation)
	 */
	public void reset() {
		readPos = 0;
		count = 0;
		// Restores an empty array after toByteArray() or toInputStream(); an existing array is
		// kept and not shrunk.
		if (buffer == null)
			buffer = EMPTY_BYTES;
	}

	/**
	 * Writes the specified byte to this buffer.
	 * 
	 * @param   b   the byte to be written.
	 */
	public void writeByte(int b) {
		int newcount = count + 1;
		ensureCapacity(newcount);
		buffer[newcount - 1] = (byte) b;
	}

	/**
	 * Reads the complete contents of an InputStream into the
	 * internal buffer and closes the stream.
	 * 
	 * @param inStream  the input stream to read.
	 */
	public void readFrom(InputStream inStream) throws IOException {
		try {
			int total = count;
			for (;;) {
				try {
					int avail = inStream.available();
		
					// When the buffer is full and nothing is reported available, one byte is read
					// before growing, so end of stream allocates nothing.
					if (avail == 0 && total == buffer.length) {
						int b = inStream.read();
						if (b < 0) break;
						int dataLength = inStream.available();
						ensureCapacity(total + 1 + dataLength);
						buffer[total++] = (byte) b;
						continue;
					}
		
					// At least one free byte is reserved, because a read of length 0 returns 0 and
					// the loop would never reach end of stream.
					ensureCapacity(total + Math.max(1, avail));
					int read = inStream.read(buffer, total, buffer.length - total);
					if (read < 0) break;
					total += read;
				} finally {
					// ensureCapacity moved count to the reserved size; this sets it back to the
					// bytes actually read, even when a read throws.
					count = total;
				}
			}
		} finally {
			// The stream is closed on every path, including failures.
			inStream.close();
		}
	}

	/**
	 * Reads exactly the given number of bytes from an InputStream and appends them.
	 * 
	 * @param in  the input stream to read.
	 * @param dataLength  the number of bytes to read.
	 * @exception  EOFException if the stream ends before all bytes were read.
	 */
	public void readExact(InputStream in, int dataLength) throws IOException {
		int ofs = count;
		int nextCount = ofs + dataLength;
		try {
			ensureCapacity(nextCount);
			byte[] b = buffer;

			while (dataLength > 0) {
				int n = in.read(b, ofs, dataLength);
				// A read of 0 is treated like end of stream, so the loop cannot spin.
				if (n <= 0) {
					throw new EOFException();
				}
				ofs += n;
				dataLength -= n;
			}
		} finally {
			// On EOFException count covers only the bytes actually read, not the requested length.
			count = ofs;
		}
	}

	/**
	 * Writes the complete contents of this buffer to
	 * the specified output stream argument, as if by calling the output
	 * stream's write method using <code>out.write(buffer, 0, count)</code>.
	 * 
	 * @param      out   the output stream to which to write the data.
	 */
	public void writeTo(OutputStream out) throws IOException {
		out.write(buffer, 0, count);
	}

	/**
	 * Appends the low byte of each character of the given String.
	 *
	 * @param s the String to append.
	 */
	public void writeString(String s) {
		int ofs = count;
		int len = s.length();
		ensureCapacity(ofs + len);
		byte[] b = buffer;
		for (int i = 0; i < len; i++) {
			// Only the low 8 bits of each char are kept: 'é' (0xE9) stays 0xE9, but '€' (0x20AC)
			// becomes 0xAC.
			b[ofs++] = (byte) s.charAt(i);
		}
	}

	public void writeBytes(byte[] b) {
		writeBytesRange(b, 0, b.length);
	}

	public void writeBytesRange(byte[] b, int ofs, int len) {
		if (ofs < 0 || len < 0 || ofs + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		// Captured before ensureCapacity moves this.count to the new end.
		int count = this.count;
		ensureCapacity(count + len);
		System.arraycopy(b, ofs, this.buffer, count, len);
	}

	/**
	 * Returns the current size of the buffer.
	 *
	 * @return     the number of valid bytes in this buffer.
	 */
	public int size() {
		return count;
	}

	/**
	 * Returns the result of this as a byte-array. This calls will cause
	 * this object not to be used anymore.
	 * @return	The data of this object as a byte[]. Should not be modified because 
	 *			this may be the internal buffer.
	 */
	public byte[] toByteArray() {
		int count = this.count;
		byte[] buffer;
		// When the buffer is exactly full, the internal array itself is returned, not a copy.
		if (count == this.buffer.length) {
			buffer = this.buffer;
		} else {
			buffer = new byte[count];
			System.arraycopy(this.buffer, 0, buffer, 0, count);
		}
		this.buffer = null;
		return buffer;
	}
	
	/**
	 * Creates a ByteArrayInputStream using the internal byte-array of this object. This function 
	 * may only be called once. After that all operations on this object will fail (and probably return null).
	 */
	public ByteArrayInputStream toInputStream()  {
		// The stream reads the internal array directly, without a copy.
		ByteArrayInputStream result = new ByteArrayInputStream(this.buffer,  0, this.count);
		buffer = null;
		return result;
	}

	/**
	 * Reads up to length unread bytes into the given array.
	 * @return	The number of bytes read, 0 if length is 0, or -1 if no unread bytes are left.
	 */
	public int readBytes(byte[] dest, int ofs, int length) {
		if (ofs < 0 || length < 0 || ofs + length > dest.length) {
			throw new IndexOutOfBoundsException();
		}
		int size;
		if (length == 0) {
			size = 0;
		} else {
			// Nothing left to read gives -1, but a request for 0 bytes returns 0 first.
			size = count - readPos;
			if (size <= 0) {
				size = -1;
			} else {
				size = Math.min(length, size);
				System.arraycopy(buffer, readPos, dest, ofs, size);
				readPos += size;
			}
		}
		return size;
	}
	
	public void append(int i) {
		writeByte(i);
	}
	
	public int remaining() {
		return count - readPos;
	}
}
