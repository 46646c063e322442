/*
 * Splits a descriptor loop into Descriptor objects, reading a one-byte tag and a one-byte length
 * for each record. The loop stops when fewer than two bytes remain, or when a record would run
 * past the loop length or the array. createDescriptor picks the class by tag, then parseEntries
 * reads the body, which the base class ignores.
 */
package unnamed;

import java.util.ArrayList;

class Descriptor {

	public int tag, length;

	public Descriptor(int tag, int length) {
		this.tag = tag;
		this.length = length;
	}

	private static Descriptor createDescriptor(int tag, int length) {
		Descriptor desc;
		switch (tag) {
		case 10: // ISO639_language_descriptor
			desc = new TaggedValueList(tag, length);
			break;
		default:
			desc = new Descriptor(tag, length);
			break;
		}
		return desc;
	}

	/**
	 * Example: with totalLength 9, a record with a 3-byte body uses 5 bytes, leaving 4. A record
	 * with a 2-byte body then uses the last 4, and the loop ends with two descriptors.
	 */
	static ArrayList<Descriptor> parseDescriptors(byte[] buffer, int offset, int totalLength) {
		int len = totalLength;
		int off = offset;
		ArrayList<Descriptor> result = new ArrayList<>();

		while (len >= 2 && off >= 0 && off + 2 <= buffer.length) {
			int tag = RtspProxy.toUnsignedByte(buffer[off]);
			int length = RtspProxy.toUnsignedByte(buffer[off + 1]);
			if (length + 2 > len || off + 2 + length > buffer.length) {
				break; // Descriptor exceeds the available data.
			}

			Descriptor desc = createDescriptor(tag, length);
			desc.parseEntries(buffer, off + 2);

			result.add(desc);

			len -= length + 2;
			off += length + 2;
		}
		return result;
	}

	public void parseEntries(byte[] buffer, int offset) {
		// Do nothing.
	}
}
