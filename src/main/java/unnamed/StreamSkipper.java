package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for skipping bytes in a stream.
*/
public abstract class StreamSkipper extends InputStream {

	private static byte[] buffer;

	/**
	 * Skips the specified number of bytes.
	 * 
	 * @param stream A stream.
	 * @param n Number of bytes to skip.
	 * @return The actual number of bytes skipped.
	 * @throws IOException if reading from the stream fails
	 */
	public static long skipBytes(InputStream stream, long n) throws IOException {
		//
		// Use a shared static scratch buffer; the bytes read into it are discarded.
		//
		byte[] buf = buffer;

		if (buf == null) {
			buf = new byte[4096];
			buffer = buf;
		}

		//
		// Read from the stream.
		//
		long skipped = n;
		int numRead;

		while (skipped > 0) {
			int readSize = buf.length;

			if (skipped < readSize) {
				readSize = (int) skipped;
			}

			numRead = stream.read(buf, 0, readSize);

			if (numRead < 0) {
				break;
			} else {
				skipped -= numRead;
			}
		}

		return (n - skipped);
	}
}
