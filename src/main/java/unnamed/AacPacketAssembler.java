package unnamed;

import java.util.ArrayList;

/**
 * AAC audio frame assembler.
 * 
 * Reassembles ADTS frames from PES data, handles ADTS header parsing
 * and frame boundary detection. Optionally delivers frames to a sink.
 */
class AacPacketAssembler extends PesReader {
	/**
	 * Starts at -1 so the first onPesData call is not treated as a repeat, unless its timestamp is
	 * also -1.
	 */
	private long lastPacketTime = -1;
	private AdtsFrame currentFrame;
	private int frameCount;
	private PartialFrame pendingFrame;
	private Timestamp33 lastTimestamp;
	private long timestampStep;
	private Timestamp33 lastPosition;
	private ByteBuilder headerBuffer;
	private ArrayList<AdtsFrame> pendingFrames;
	private boolean inlineMode;
	private AdtsFrameSink sink;
	boolean failed = false;

	/**
	 * Creates AAC assembler for specified PID.
	 *
	 * @param pid  packet ID
	 * @param sink Frame sink, or null
	 */
	public AacPacketAssembler(int pid, AdtsFrameSink sink) {
		super(pid);
		this.sink = sink;
		frameCount = 0;
		headerBuffer = new ByteBuilder();
		pendingFrames = new ArrayList<AdtsFrame>();
		inlineMode = RtspProxy.isAllowOverride();
	}

	/**
	 * Scans for ADTS sync pattern (0xFF 0xFx).
	 */
	private PartialFrame scanFrameEnd(PesPacket pes, byte[] data, int offset,
			int length, PartialFrame prev) {
		// Looks for 0xFF followed by a byte whose top nibble is 0xF. On a match, position is the
		// index of the 0xFF and length counts the bytes before it. A chunk ending in 0xFF sets
		// partialSync and leaves that byte out of length.
		PartialFrame out = new PartialFrame();
		out.source = pes;
		out.position = offset;
		int synchByte;
		// set while the first byte of this chunk is examined after a partial sync
		int firstByte;
		if (prev != null && prev.partialSync) {
			synchByte = 1;
			firstByte = 1;
		} else {
			synchByte = 0;
			firstByte = 0;
		}
		// Clamped so that a length running past the array end cannot index out of range.
		int chunkEnd = Math.min(data.length, offset + length);
		while (out.position < chunkEnd) {
			byte value = data[out.position];
			int uv = RtspProxy.toUnsignedByte(value);
			if (synchByte != 0) {
				if (((uv >>> 4) & 15) == 15) {
					out.syncFound = true;
					// The 0xFF came from the previous chunk, so the frame starts at this chunk's
					// offset with no bytes before it.
					if (firstByte != 0) {
						out.position = offset;
						out.length = 0;
					} else {
						out.position--;
						out.length = out.position - offset;
					}
					return out;
				}
				synchByte = 0;
			} else if (uv == 255) {
				synchByte = 1;
			} else {
				synchByte = 0;
			}
			out.position++;
			firstByte = 0;
		}
		out.length = out.position - offset;
		if (synchByte != 0) {
			out.partialSync = true;
			out.length--;
		}
		return out;
	}

	/**
	 * Consumes data to complete current AAC frame.
	 * @return Remaining unconsumed data or null
	 */
	private ByteSlice consumeData(ByteSlice data) {
		if (currentFrame == null) {
			return data;
		}
		// Header bytes are gathered in headerBuffer until seven are present. Bytes after the header are
		// copied into a new slice, and headerBuffer is emptied for the next frame.
		if (!currentFrame.isHeaderParsed()) {
			data.writeTo(headerBuffer);
			currentFrame.parseHeader(headerBuffer);
			if (currentFrame.isHeaderParsed()) {
				data = headerBuffer.remaining() > 0 ?
					new ByteSlice(headerBuffer.remaining(), headerBuffer) : null;
				headerBuffer.reset();
			} else {
				data = null;
			}
		}
		if (data != null && currentFrame.isHeaderParsed() && !currentFrame.isFullyAccumulated()) {
			int n = currentFrame.accumulate(data);
			// Bytes past this frame's end are handed back so the caller can scan them for the next
			// sync.
			if (n < data.getSize()) {
				data = new ByteSlice(data.getData(), data.absolutePosition(n), data.getSize() - n);
			} else {
				data = null;
			}
		}
		if (currentFrame.isHeaderParsed() && currentFrame.isFullyAccumulated()) {
			currentFrame.assemble();
			if (currentFrame.isComplete()) {
				if (inlineMode) {
					addFrame(currentFrame);
				} else {
					deliverFrame(currentFrame);
				}
			}
			// The frame is dropped here whether or not assemble completed it, so the next sync
			// starts a fresh one.
			currentFrame = null;
		}
		return data;
	}

	/**
	 * Queues frames sharing the last timestamp, otherwise flushes the
	 * queue and delivers the frame.
	 */
	private void addFrame(AdtsFrame frame) {
		// The first frame of each new timestamp is delivered at once. Later frames with the same
		// timestamp wait until a different timestamp arrives.
		Timestamp33 time = frame.getTimestamp();
		if (lastTimestamp == null) {
			lastTimestamp = time;
		} else if (time.isEqualTo(lastTimestamp)) {
			pendingFrames.add(frame);
			return;
		}
		flushPending(time);
		lastTimestamp = time;
		deliverFrame(frame);
	}

	/**
	 * Flushes pending frames with interpolated timestamps.
	 */
	private void flushPending(Timestamp33 nextTimestamp) {
		if (pendingFrames.isEmpty()) {
			return;
		}
		if (nextTimestamp != null) {
			// Spreads the queued frames evenly up to the next timestamp. Example: last 1000, next
			// 1900, two queued: step 300, so they get 1300 and 1600. A null timestamp reuses the
			// previous step.
			long delta = Timestamp33.diff(lastTimestamp, nextTimestamp);
			timestampStep = delta / (pendingFrames.size() + 1);
		}
		for (int i = 0; i < pendingFrames.size(); i++) {
			AdtsFrame frame = pendingFrames.get(i);
			long interval = (i + 1) * timestampStep;
			frame.setTimestamp(Timestamp33.plus(lastTimestamp, interval));
			deliverFrame(frame);
		}
		pendingFrames.clear();
	}

	private void deliverFrame(AdtsFrame frame) {
		if (sink != null) {
			sink.onFrame(frame);
		}
		frameCount++;
	}

	/**
	 * Called when PES data chunk needs processing.
	 */
	@Override
	protected void onPesData(long lastTimestamp, ByteSlice data, int position) {
		if (data == null) {
			return;
		}

		try {
			// Repeat calls with the same timestamp are skipped. The payload always comes from
			// RtspProxy.avPacket, not from the data argument, and only stream index 0 at position
			// 0 starts a frame.
			if (this.lastPacketTime != lastTimestamp) {
				this.lastPacketTime = lastTimestamp;
				if (RtspProxy.avPacket.mStreamIndex == 0) {
					data = new ByteSlice(RtspProxy.avPacket.mData, 0, RtspProxy.avPacket.mSize);
					int offset = data.getOffset();
					if (position == 0) {
						currentFrame = new AdtsFrame();
						currentFrame.setTimestamp(new Timestamp33(lastTimestamp));
						ByteSlice returnChunk = consumeData(data);
						if (null != returnChunk) {
							AppLog.debug("RP-RTSPProxy", " FFMPEG Audioe retChunk != null");
						}
					}
				} else {
					AppLog.debug("RP-RTSPProxy", "FFMPEG Audio packet StreamIndex = " + RtspProxy.avPacket.mStreamIndex);
				}
			} else {
				AppLog.debug("RP-RTSPProxy", "FFMPEG Audio packet m_PTS: " + this.lastPacketTime);
			}
		} catch (Exception e) {
			failed = true;
			AppLog.debug("RP-RTSPProxy", " process ffmpeg audio packet exception" + e);
		}
	}

	/**
	 * Called for each PES packet to scan for frame boundaries.
	 */
	@Override
	protected void onPesPacket(PesPacket pes, ByteSlice data) {
		if (data == null) {
			return;
		}
		int offset = data.getOffset();
		// Bytes owed to the current frame are consumed before scanning, so the scan only sees data
		// after that frame.
		while (data != null && offset < data.getEnd()) {
			ByteSlice remaining = consumeData(data);
			if (remaining == null || remaining.getSize() <= 0) {
				break;
			}
			if (remaining != data) {
				offset = remaining.getOffset();
			} else {
				remaining = data;
			}
			PartialFrame scan = scanFrameEnd(pes, remaining.getData(), offset, remaining.getEnd() - offset, pendingFrame);
			if (scan.syncFound) {
				if (pendingFrame != null) {
					Timestamp33 timestamp = pendingFrame.source.getTimestamp();
					currentFrame = new AdtsFrame();
					currentFrame.setTimestamp(timestamp);
					// The 0xFF held back from the previous chunk is fed in first so the header
					// sees the whole syncword. The timestamp comes from the packet where that byte
					// arrived.
					consumeData(pendingFrame.toPendingBytes());
					pendingFrame = null;
				} else {
					Timestamp33 timestamp = pes.getTimestamp();
					currentFrame = new AdtsFrame();
					currentFrame.setTimestamp(timestamp);
				}
				// Restarting at the sync lets the next pass hand the header bytes to consumeData.
				offset = scan.position;
				data = new ByteSlice(remaining.getData(), offset, remaining.getEnd() - offset);
				continue;
			}
			// With no sync found, only a trailing 0xFF is carried over to the next packet.
			if (scan.partialSync) {
				pendingFrame = scan;
			} else {
				pendingFrame = null;
			}
			return;
		}
	}

	/**
	 * Returns whether inline mode is enabled.
	 */
	public boolean isInlineMode() {
		return inlineMode;
	}

	/**
	 * Flushes the reader and the sink.
	 */
	@Override
	public void flush() {
		super.flush();
		if (sink != null) {
			sink.flush();
		}
	}

	/**
	 * Called when assembler flushes remaining data.
	 */
	@Override
	protected void onFlushed() {
		if (inlineMode) {
			flushPending(null);
		}
		// An unfinished frame is discarded here but still counted in frameCount.
		if (currentFrame != null) {
			if (pendingFrame != null) {
				consumeData(pendingFrame.toPendingBytes());
			}
			currentFrame = null;
			frameCount++;
		}
		headerBuffer.reset();
		pendingFrame = null;
		pendingFrames.clear();
		lastTimestamp = null;
		timestampStep = 0;
		lastPosition = null;
	}
}
