/*
 * Parses one 188-byte transport stream packet into public fields. It reads the four-byte header,
 * then, when flagged, the adaptation field with its optional PCR, OPCR, splice countdown, private
 * data and extension, then a slice over the payload. The position advances only past fields whose
 * flags are set, so fields must be read in this order. A wrong length or sync byte raises
 * IOException; an impossible adaptation field length raises RuntimeException.
 */
package unnamed;

import java.io.IOException;

class RtpStreamEnd {

	public int syncByte, transportErrorIndicator, payloadUnitStart, transportPriority, pid, scramblingControl,
			adaptationFieldControl, continuityCounter, adaptationFieldLength, discontinuityIndicator,
			randomAccessIndicator, elementaryStreamPriority, pcrFlag, opcrFlag, splicingPointFlag,
			transportPrivateDataFlag, adaptationExtensionFlag;
	public long pcrBase, opcrBase, dts;
	public int pcrExtension, opcrExtension, spliceCountdown, transportPrivateDataLength, adaptationExtensionLength,
			ltwFlag, piecewiseRateFlag, seamlessSpliceFlag, ltwValidFlag, ltwOffset, piecewiseRate, spliceType;
	public ByteSlice transportPrivateData, payload;
	public int packetIndex;

	public RtpStreamEnd(int packetIndex) {
		this.packetIndex = packetIndex;
	}

	public static RtpStreamEnd parsePacket(int packetIndex, byte[] buffer, int offset, int length)
			throws IOException {
		// The payload arithmetic below assumes the full packet size, so any other length is
		// rejected.
		if (length != TsChunk.PACKET_LENGTH) {
			throw new IOException("Unsupported length of TS packet.");
		}
		RtpStreamEnd stream = new RtpStreamEnd(packetIndex);

		int pos = offset;
		stream.syncByte = RtspProxy.toUnsignedByte(buffer[pos++]);
		if (stream.syncByte != 0x47) {
			throw new IOException(
					"Expected sync byte 0x" + Integer.toHexString(0x47) + ", encountered 0x"
							+ Integer.toHexString(stream.syncByte));
		}

		int s = RtspProxy.readUint16(buffer, pos);
		pos += 2;
		// Example: the bytes 0x40 0x11 after the sync byte give payloadUnitStart 1,
		// transportPriority 0 and pid 0x0011.
		stream.transportErrorIndicator = s >>> 15 & 1;
		stream.payloadUnitStart = s >>> 14 & 1;
		stream.transportPriority = s >>> 13 & 1;
		stream.pid = s & 0x1FFF;

		s = RtspProxy.toUnsignedByte(buffer[pos++]);
		stream.scramblingControl = s >>> 6 & 0x03;
		stream.adaptationFieldControl = s >>> 4 & 0x03;
		stream.continuityCounter = s & 0x0F;

		int payloadStart = pos;
		if (stream.hasAdaptationField()) {
			// Parse adaptation field.
			stream.adaptationFieldLength = RtspProxy.toUnsignedByte(buffer[pos++]);
			// With a payload, the field may take up to 182 bytes: 188, less the 4-byte header, the
			// length byte and at least one payload byte. Without a payload it must fill the rest
			// of the packet, exactly 183 bytes.
			boolean validLength = stream.hasPayload() ? stream.adaptationFieldLength <= 182
					: stream.adaptationFieldLength == 183;
			if (!validLength) {
				throw new RuntimeException(
						"Invalid adaptation field length in TS packet: " + stream.adaptationFieldLength);
			}
			// The payload starts after the declared field length, whatever flags follow, so
			// stuffing bytes inside the field are skipped.
			payloadStart = pos + stream.adaptationFieldLength;

			if (stream.adaptationFieldLength > 0) {
				s = RtspProxy.toUnsignedByte(buffer[pos++]);
				stream.discontinuityIndicator = s >>> 7 & 1;
				stream.randomAccessIndicator = s >>> 6 & 1;
				stream.elementaryStreamPriority = s >>> 5 & 1;
				stream.pcrFlag = s >>> 4 & 1;
				stream.opcrFlag = s >>> 3 & 1;
				stream.splicingPointFlag = s >>> 2 & 1;
				stream.transportPrivateDataFlag = s >>> 1 & 1;
				stream.adaptationExtensionFlag = s & 1;
				if (stream.pcrFlag == 1) {
					// The 33-bit base is the 32 bits read here shifted left once, plus the top bit
					// of the next 16-bit word. The low 9 bits of that word are the extension, and
					// the six bits between are dropped. Example: a word of 0x8005 adds 1 to the
					// base and gives extension 5.
					stream.pcrBase = RtspProxy.readUint32(buffer, pos) << 1;
					pos += 4;
					int nineBits = RtspProxy.readUint16(buffer, pos);
					pos += 2;
					stream.pcrBase |= nineBits >>> 15;
					stream.pcrExtension = nineBits & 0x1FF;
				}
				if (stream.opcrFlag == 1) {
					stream.opcrBase = RtspProxy.readUint32(buffer, pos) << 1;
					pos += 4;
					int nineBits = RtspProxy.readUint16(buffer, pos);
					pos += 2;
					stream.opcrBase |= nineBits >>> 15;
					stream.opcrExtension = nineBits & 0x1FF;
				}
				if (stream.splicingPointFlag == 1) {
					// The byte is stored without masking, so the countdown keeps its sign, from
					// -128 to 127.
					stream.spliceCountdown = buffer[pos++];
				}
				if (stream.transportPrivateDataFlag == 1) {
					stream.transportPrivateDataLength = RtspProxy.toUnsignedByte(buffer[pos++]);
					if (stream.transportPrivateDataLength > 0) {
						stream.transportPrivateData = new ByteSlice(buffer, pos,
								stream.transportPrivateDataLength);
						pos += stream.transportPrivateDataLength;
					}
				}
				if (stream.adaptationExtensionFlag == 1) {
					stream.adaptationExtensionLength = RtspProxy.toUnsignedByte(buffer[pos++]);

					s = RtspProxy.toUnsignedByte(buffer[pos++]);
					stream.ltwFlag = s >>> 7 & 1;
					stream.piecewiseRateFlag = s >>> 6 & 1;
					stream.seamlessSpliceFlag = s >>> 5 & 1;

					if (stream.ltwFlag == 1) {
						int n = RtspProxy.readUint16(buffer, pos);
						pos += 2;
						stream.ltwValidFlag = n >>> 15 & 1;
						stream.ltwOffset = n & 0x7FFF;
					}
					if (stream.piecewiseRateFlag == 1) {
						stream.piecewiseRate = (RtspProxy.toUnsignedByte(buffer[pos++]) & 0x3F) << 16;
						stream.piecewiseRate |= RtspProxy.readUint16(buffer, pos);
						pos += 2;
					}
					if (stream.seamlessSpliceFlag == 1) {
						// Splice type and DTS share the first byte.
						stream.spliceType = RtspProxy.toUnsignedByte(buffer[pos]) >>> 4 & 0x0F;
						stream.dts = RtspProxy.readPts(buffer, pos);
						pos += 5;
					}
				}
			}
		}

		if (stream.hasPayload()) {
			// The payload runs from payloadStart to offset + length. Example: with no adaptation
			// field at offset 376, payloadStart is 380 and the length is 188 - 380 + 376 = 184.
			int payloadOffset = Math.max(0, length - payloadStart + offset);
			stream.payload = new ByteSlice(buffer, payloadStart, payloadOffset);
		} else {
			// A packet without payload still gets a slice object, so payload is not left null.
			stream.payload = new ByteSlice();
		}
		return stream;
	}

	public boolean hasAdaptationField() {
		// Bit 1 of the control value marks an adaptation field and bit 0 a payload; the value 3
		// means both.
		return (adaptationFieldControl & 0x02) == 0x02;
	}

	public boolean hasPayload() {
		return (adaptationFieldControl & 0x01) == 0x01;
	}

	public boolean hasPcr() {
		return pcrFlag == 1;
	}

	/**
	 * Only the 33-bit base is wrapped; the extension is left out. Without a PCR, the zero
	 * timestamp is returned.
	 */
	public Timestamp33 getPcr() {
		if (this.pcrFlag == 1) {
			return new Timestamp33(this.pcrBase);
		}
		return Timestamp33.zero();
	}
}
