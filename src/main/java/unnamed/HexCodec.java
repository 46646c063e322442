package unnamed;

class HexCodec {
	/**
	 * Output is upper case.
	 */
	private static final char[] hexDigits = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', };

	/**
	 * Converts a subset of byte array into a hex string.
	 */
	public static String toHexString(byte[] data, int offset, int length) {
		StringBuffer hexString = new StringBuffer();
		// Clamped so that a range past the array end is cut short.
		int limit = Math.min(data.length, offset + length);
		for (int i = offset; i < limit; i++) {
			int unsigned = RtspProxy.toUnsignedByte(data[i]);
			hexString.append(hexDigits[(unsigned >>> 4) & 0x0F]);
			hexString.append(hexDigits[unsigned & 0x0F]);
		}
		return hexString.toString();
	}

	/**
	 * Decodes Base16 data.
	 * 
	 * @param data
	 *            Base16 encoded String
	 * @param target
	 *            builder receiving the decoded bytes
	 */
	public static void decodeHexInto(String data, ByteBuilder target) {
		// Odd length is rejected before any output; an empty string writes nothing.
		if (data.length() % 2 != 0) {
			throw new IllegalArgumentException(
					"Length of Base16 encoded String must be multiple of 2");
		}
		if (data.length() == 0) {
			return;
		}
		try {
			AppLog.debug("RP-RTSPProxy", " data.length(): " + data.length());
			byte high = 0;
			int tempError = 0;
			byte temp;
			for (int i = 0; i < data.length(); i++) {
				if (data.charAt(i) == 'A' || data.charAt(i) == 'a') {
					temp = 10;
				} else if (data.charAt(i) == 'B' || data.charAt(i) == 'b') {
					temp = 11;
				} else if (data.charAt(i) == 'C' || data.charAt(i) == 'c') {
					temp = 12;
				} else if (data.charAt(i) == 'D' || data.charAt(i) == 'd') {
					temp = 13;
				} else if (data.charAt(i) == 'E' || data.charAt(i) == 'e') {
					temp = 14;
				} else if (data.charAt(i) == 'F' || data.charAt(i) == 'f') {
					temp = 15;
				} else {
					// Any other character goes through Character.digit, which gives -1 for
					// non-digits.
					temp = (byte) Character.digit(data.charAt(i), 10);
				}
				if (((i + 1) % 2) != 0) {
					high = temp;
				} else {
					// an invalid digit is -1 and makes the error flag negative
					tempError |= high | temp;
					// Bytes are written as each pair completes, so target may already hold output
					// when an invalid character is reported.
					target.writeByte(temp | high << 4);
					high = 0;
				}
			}
			if (tempError < 0) {
				throw new IllegalArgumentException(
						"Invalid character in Base16 encoded data");
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException(
					"Invalid character in Base16 encoded data");
		}
	}

	/**
	 * Decodes Base16 data.
	 * 
	 * @param data
	 *            Base16 encoded String
	 * @return the byte array of Base16 decoded data, or null if invalid
	 */
	public static byte[] decodeHex(String data) {
		// Returns null instead of throwing on odd length or invalid characters. A null string
		// still throws NullPointerException.
		ByteBuilder bb = new ByteBuilder(data.length() / 2);
		byte[] result = null;
		try {
			decodeHexInto(data, bb);
			result = bb.toByteArray();
		} catch (IllegalArgumentException e1) {
		}
		return result;
	}
}
