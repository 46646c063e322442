/*
 * Parses one program map section. After the common header it reads the program number, PCR PID and
 * program-info length at fixed offsets, then the program descriptors. It then reads a run of
 * elementary stream entries, each with its own descriptor loop, numbered in the order they appear.
 */
package unnamed;

import java.util.ArrayList;

class PmtSection extends SectionHeader {

	public int programNumber, pcrPid, programInfoLength;
	public ArrayList<Descriptor> programDescriptors;
	public ArrayList<DescriptorBlock> streams;

	public PmtSection(PsiSection section) {
		super(section.tableId, section.sectionSyntax, section.sectionLength);
		parsePmtSection(section.getData(), section.getStartOffset(), section.getLength());
	}

	private void parsePmtSection(byte[] buffer, int offset, int length) {
		int off = offset;
		SectionHeader.parseHeader(this, buffer, off, length);
		programNumber = RtspProxy.readUint16(buffer, off + 3);
		// PID fields keep their low 13 bits and length fields their low 10 bits; the bits above
		// them are masked away.
		pcrPid = RtspProxy.readUint16(buffer, off + 8) & 0x1FFF;
		programInfoLength = RtspProxy.readUint16(buffer, off + 10) & 0x3FF;
		off += 12;
		programDescriptors = Descriptor.parseDescriptors(buffer, off, programInfoLength);

		off += programInfoLength;
		// These are the bytes left for stream entries: the given length, minus what has been
		// consumed since offset, minus the four trailing bytes. Example: length 40 with
		// programInfoLength 6 puts off 18 past offset, so len is 40 - 18 - 4 = 18.
		int len = length - (off - offset) - 4;
		int esIndex = 0;

		streams = new ArrayList<>();
		while (len >= 5 && off >= 0 && off + 5 <= buffer.length) {
			DescriptorBlock stream = new DescriptorBlock();
			stream.index = esIndex;
			stream.streamType = RtspProxy.toUnsignedByte(buffer[off]);
			stream.pid = RtspProxy.readUint16(buffer, off + 1) & 0x1FFF;
			stream.esInfoLength = RtspProxy.readUint16(buffer, off + 3) & 0x3FF;
			// An entry whose descriptor loop would pass the remaining bytes or the array end stops
			// the loop, and the entries read so far are kept.
			if (stream.esInfoLength + 5 > len || off + 5 + stream.esInfoLength > buffer.length) {
				break; // Stream entry exceeds the available data.
			}
			stream.descriptors = Descriptor.parseDescriptors(buffer, off + 5, stream.esInfoLength);
			streams.add(stream);

			esIndex++;
			off += stream.esInfoLength + 5;
			len -= stream.esInfoLength + 5;
		}
	}

}
