/*
 * Turns assembled ADTS frames into RTP packets and describes the stream they carry. Each frame
 * passed to onFrame first records its timestamp, then sets the AAC configuration from the first
 * frame's header, and finally has every non-empty raw data block wrapped in a length prefix and
 * handed to the packet listener. The getters build session parameters such as the time scale and
 * the configuration hex from that stored config, so they return defaults until a frame has
 * arrived.
 */
package unnamed;

class AacPayloadWriter implements AdtsFrameSink {
	private PacketListener output;
	private int trackId;
	/**
	 * Besides being reported by getSampleDuration, this also seeds the first RTP sequence number.
	 */
	private int sampleDuration;
	private int sequenceNumber;
	private AacConfig config;
	private boolean hasFirstTime;
	private Timestamp33 firstTime;
	private Timestamp33 lastTime;
	private int frameCount = 0;
	/**
	 * Written into each packet header as the SSRC.
	 */
	private long frameDuration;

	public AacPayloadWriter(PacketListener output, int trackId,
			int sampleDuration, int frameDuration) {
		this.output = output;
		this.trackId = trackId;
		this.sampleDuration = sampleDuration;
		this.sequenceNumber = this.sampleDuration;
		this.hasFirstTime = false;
		this.firstTime = Timestamp33.zero();
		this.lastTime = Timestamp33.zero();
		this.frameDuration = frameDuration;
	}

	private void writePayloads(AdtsFrame packet, AacConfig config) {
		for (int i = 0; i < packet.payloads.length; i++) {
			ByteSlice payloadData = packet.payloads[i];
			if (payloadData.getSize() > 0) {
				emitPacket(payloadData);
			}
		}
	}

	/**
	 * Accepts audio object types 1 to 4 with a positive sampling frequency, plus a channel layout
	 * that AacHeaderParser.hasValidChannels accepts.
	 */
	private static boolean isSupported(AacConfig config) {
		return config.audioObjectType >= 1 && config.audioObjectType <= 4 && config.samplingFrequency > 0
				&& AacHeaderParser.hasValidChannels(config.mpeg4,
				config.channelConfig);
	}

	/**
	 * Writes a 2-bit count of extra bytes, then the value big-endian in count+1 bytes. For
	 * example, 0x25 gives 00 then 0x25 (10 bits), and 0x1234 gives 01, then 0x12, 0x34.
	 */
	private static void writeVarLength(BitWriter writer, int value) {
		int lenBytesCount;
		if ((value & ~0xFFFFFF) != 0) {
			lenBytesCount = 3;
		} else if ((value & 0xFF0000) != 0) {
			lenBytesCount = 2;
		} else if ((value & 0xFF00) != 0) {
			lenBytesCount = 1;
		} else {
			lenBytesCount = 0;
		}
		writer.writeBits(lenBytesCount, 2);
		if (lenBytesCount == 3) {
			writer.writeBits((value >>> 24) & 0xFF, 8);
		}
		if (lenBytesCount >= 2) {
			writer.writeBits((value >>> 16) & 0xFF, 8);
		}
		if (lenBytesCount >= 1) {
			writer.writeBits((value >>> 8) & 0xFF, 8);
		}
		writer.writeBits(value & 0xFF, 8);
	}

	private void emitPacket(ByteSlice payloadData) {
		// The prefix is a run of 255s followed by the remainder. Size 100 gives 100; 300 gives
		// 255, 45; 510 gives 255, 255, 0. An exact multiple of 255 gets a trailing 0 so the run
		// visibly ends.
		ByteBuilder payloadBuilder = new ByteBuilder();
		int sizeToWrite = payloadData.getSize();
		while (sizeToWrite > 0) {
			int chunk = sizeToWrite < 255 ? sizeToWrite : 255;
			payloadBuilder.append(chunk);
			sizeToWrite -= chunk;
			if (chunk == 255 && sizeToWrite == 0) {
				payloadBuilder.append(0);
			}
		}
		payloadBuilder.writeBytesRange(payloadData.getData(), payloadData.getOffset(), payloadData.getSize());
		frameCount++;

		sendPacket(payloadBuilder.toByteArray());
		// Advanced only after a send, so each packet carries the number that was current when it
		// was built.
		sequenceNumber = RtpHeader.nextSequence(sequenceNumber);
	}

	private void sendPacket(byte[] payload) {
		int payloadLength = payload.length;
		// The buffer is sized to the padded length, while only payloadLength bytes are copied in.
		// The padding flag tells the receiver about the gap.
		int padPayloadLength = RtpPacket.paddedLength(payloadLength);
		int paddingBytes = RtpPacket.paddingBytes(payloadLength);

		RtpHeader header = new RtpHeader();
		header.version = 2;
		if (paddingBytes > 0) {
			header.padding = 1;
		}
		// Every packet is marked, because each one carries one whole raw data block.
		header.marker = 1;
		header.payloadType = trackId;
		header.ssrc = frameDuration;
		header.sequenceNumber = sequenceNumber;
		header.timestamp = 0;

		RtpPacket packet = new RtpPacket(padPayloadLength);
		// The delivery time is the timestamp of the frame currently being written.
		packet.setDeliveryTime(lastTime);
		packet.writeHeader(header);
		packet.setPayload(null, payload, 0, payloadLength);

		if (output != null) {
			output.onPacket(packet);
		}
	}

	private void ensureConfig(AdtsFrame packet) {
		// The config is parsed only once. When it is rejected it is reset to null before throwing,
		// so the next frame tries again.
		if (config == null) {
			config = AacHeaderParser.parseAdtsHeader(packet);
			if (!isSupported(config)) {
				config = null;
				throw new RuntimeException(
						"Unsupported type of AAC payload");
			}
		}
	}

	/**
	 * Builds the decoder configuration bits for the given config.
	 */
	private static BitWriter buildConfigBytes(AacConfig config) {
		BitWriter decoderSpecific = new BitWriter();
		boolean shouldExtendedConfig = config.sbr
			&& RtspProxy.getTransportMode() == 4;
		// Which optional groups appear depends on the SBR flag, transport mode 4 and streaming
		// mode. The constants are written as they stand. Without SBR the layout totals 44 bits,
		// which getLength rounds up to 6 bytes, or 12 hex digits.
		decoderSpecific.writeBits(shouldExtendedConfig ? 1 : 0, 1);
		if (shouldExtendedConfig) {
			decoderSpecific.writeBits(0, 1);
		}
		if (shouldExtendedConfig) {
			writeVarLength(decoderSpecific, 0XFF);
		}
		decoderSpecific.writeBits(1, 1);
		decoderSpecific.writeBits(0, 6);
		decoderSpecific.writeBits(0, 4);
		decoderSpecific.writeBits(0, 3);
		if (config.sbr && shouldExtendedConfig) {
			writeVarLength(decoderSpecific, 0X25);
		}
		// In streaming mode with SBR, object type 5 comes first and the real object type follows
		// after the extension sampling index.
		if (config.sbr && RtspProxy.isStreamingMode()) {
			decoderSpecific.writeBits(5, 5);
		} else {
			decoderSpecific.writeBits(config.audioObjectType, 5);
		}
		decoderSpecific.writeBits(config.samplingFrequencyIndex, 4);
		decoderSpecific.writeBits(config.channelConfig, 4);
		if (config.sbr && RtspProxy.isStreamingMode()) {
			decoderSpecific.writeBits(config.extensionSamplingIndex, 4);
			decoderSpecific.writeBits(config.audioObjectType, 5);
		}
		decoderSpecific.writeBits(0, 1);
		decoderSpecific.writeBits(0, 1);
		decoderSpecific.writeBits(0, 1);
		if (config.sbr && shouldExtendedConfig) {
			decoderSpecific.writeBits(0X02B7, 11);
			decoderSpecific.writeBits(5, 5);
			decoderSpecific.writeBits(1, 1);
			decoderSpecific.writeBits(config.extensionSamplingIndex, 4);
		}
		decoderSpecific.writeBits(0, 3);
		decoderSpecific.writeBits(0XFF, 8);
		decoderSpecific.writeBits(0, 1);
		decoderSpecific.writeBits(0, 1);
		return decoderSpecific;
	}

	private void captureTime(AdtsFrame adtsFrame) {
		lastTime = adtsFrame.getTimestamp();
		if (!hasFirstTime) {
			firstTime = lastTime;
			hasFirstTime = true;
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void onFrame(AdtsFrame adtsFrame) {
		// The time is captured before ensureConfig. A frame whose config is rejected therefore
		// still sets the first time, although isReady stays false.
		captureTime(adtsFrame);
		ensureConfig(adtsFrame);
		writePayloads(adtsFrame, config);
	}

	public int getTrackId() {
		return trackId;
	}

	public int getSampleDuration() {
		return sampleDuration;
	}

	public Timestamp33 getFirstTime() {
		return firstTime;
	}

	public int getTimeScale() {
		// Falls back to 90000 while there is no config or debug headers are on. With SBR under
		// transport mode 3 it uses the extension sampling rate.
		if (RtspProxy.isDebugHeaders() || config == null) {
			return 90000;
		} else if (config.sbr
			&& RtspProxy.getTransportMode() == 3) {
			return config.extensionSamplingRate;
		} else {
			return config.samplingFrequency;
		}
	}

	public int getSamplesPerFrame() {
		return config != null ? config.samplesPerFrame : 0;
	}

	public int getChannelConfig() {
		// Returns the config's audio object type, or 0 before a supported frame has arrived.
		return config != null ? config.audioObjectType : 0;
	}

	public int getPreroll() {
		return 0;
	}

	/**
	 * Returns the decoder configuration as a hex string.
	 */
	public String getConfigHex() {
		String result = "";
		if (config != null) {
			BitWriter buf = buildConfigBytes(config);
			result = HexCodec.toHexString(buf.getBytes(), 0, buf.getLength());
		}
		return result;
	}

	public String getLevelTag() {
		String result = "";
		if (config != null && config.sbr) {
			// Yields "1" only for SBR streams under transport modes 1 to 4, and an empty string
			// otherwise.
			switch (RtspProxy.getTransportMode()) {
			case 1:
			case 2:
			case 3:
			case 4:
				result = "1";
				break;
			default:
				break;
			}
		}
		return result;
	}

	public int getExtensionRate() {
		int result = 0;
		if (config != null && config.sbr) {
			// Only SBR streams under transport mode 2 or 3 report RtspProxy.getBufferSize(); every
			// other case gives 0.
			switch (RtspProxy.getTransportMode()) {
			case 2:
			case 3:
				result = RtspProxy.getBufferSize();
				break;
			default:
				break;
			}
		}
		return result;
	}

	public boolean isReady() {
		return hasFirstTime && config != null;
	}
}
