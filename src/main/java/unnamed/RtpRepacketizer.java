/*
 * Serves as the SessionListener for RtpSession: it picks a program from the PAT and, for the
 * matching PMT, sets up at most one H.264 reader and packetizer and one AAC assembler and writer,
 * reusing them across PMTs. After each PES packet, updateReadyState copies stream properties into
 * a SessionConfig once they have been extracted. When every present stream is configured, it marks
 * itself ready and calls onReadyToStream. Only one session is attached at a time, and callbacks
 * from any other session are ignored. reset clears all per-stream state.
 */
package unnamed;

import java.util.HashMap;

class RtpRepacketizer implements SessionListener {

	private SessionConfig sessionConfig;
	private RtpListener listener;
	private RtpSession session;
	private int bufferSize, chunkSize;
	private PacketListener h264Sink;

	private int audioChunkSize;
	private PacketListener aacSink;

	// States:
	private int nextPayloadType;
	/**
	 * Holds the PAT and PMT across sessions, so onSessionStart can hand them to the next session.
	 */
	private ProgramTables programTables;
	private boolean pmtSeen;
	private boolean ready;
	/**
	 * Holds the PMT PID of the chosen program, taken from a PAT entry and compared with pmt.pid.
	 * It is 0 while no program is chosen.
	 */
	private int programNumber;

	private boolean videoPropertiesSet;
	private H264VideoStream h264Stream;
	private RtpPacketizer h264Packetizer;

	private boolean aacPropertiesSet;
	private AacPacketAssembler aacAssembler;
	private AacPayloadWriter aacWriter;

	public RtpRepacketizer(RtpListener listener, int chunkSize, PacketListener h264Sink, int audioChunkSize,
			PacketListener aacSink) {
		this.listener = listener;
		// Default size, applied to the H.264 packetizer when it is created.
		this.bufferSize = 0x4000;
		this.chunkSize = chunkSize;
		this.h264Sink = h264Sink;
		this.audioChunkSize = audioChunkSize;
		this.aacSink = aacSink;
		reset();
	}

	/**
	 * Runs after every PES packet or block of PES data. It returns at once when already ready, or
	 * before any PMT has been handled.
	 */
	private void updateReadyState() {
		RtpSession session;
		if (ready || !pmtSeen) {
			return;
		}

		// Setup H.264 video configuration:
		if (!videoPropertiesSet && hasVideo() && this.h264Packetizer.hasExtractedStreamProperties()) {
			// This branch runs once, when the packetizer reports extracted properties; the flag
			// set below stops later packets from rewriting these config fields.
			this.sessionConfig.port = 1;
			this.sessionConfig.rtcpPort = this.h264Packetizer.getPayloadType();
			this.sessionConfig.clockRate = 90000;
			this.sessionConfig.channels = 1;
			this.sessionConfig.payloadName = this.h264Packetizer.getProfileLevelId();
			this.sessionConfig.encodingName = this.h264Packetizer.getSpropParameterSets();
			AppLog.debug("RP-RTSPProxy",
					"H264 property: profile-level-id=" + this.sessionConfig.payloadName);
			AppLog.debug("RP-RTSPProxy",
					"H264 property: sprop-parameter-sets=" + this.sessionConfig.encodingName);
			AppLog.debug("RP-RTSPProxy",
					"H264 property: FirstPresentationTimestamp=" + this.h264Packetizer.getFirstTimestamp().getValue());
			this.videoPropertiesSet = true;
		}

		// Setup AAC configuration:
		if (!aacPropertiesSet && hasAudio() && this.aacWriter.isReady()) {
			// Audio settings are copied once, as soon as the writer reports ready.
			this.sessionConfig.packetCount = 2;
			this.sessionConfig.byteCount = this.aacWriter.getTrackId();
			this.sessionConfig.audioRate = this.aacWriter.getTimeScale();
			this.sessionConfig.version = this.aacWriter.getSamplesPerFrame();
			this.sessionConfig.sequence = this.aacWriter.getChannelConfig();
			this.sessionConfig.sessionName = this.aacWriter.getLevelTag();
			this.sessionConfig.timestamp = this.aacWriter.getExtensionRate();
			this.sessionConfig.flags = this.aacWriter.getPreroll();
			this.sessionConfig.host = this.aacWriter.getConfigHex();
			AppLog.debug("RP-RTSPProxy",
					"AAC property: profile_level_id=" + this.sessionConfig.timestamp);
			AppLog.debug("RP-RTSPProxy", "AAC property: clock_rate=" + this.sessionConfig.audioRate);
			AppLog.debug("RP-RTSPProxy",
					"AAC property: encoding_parameters=" + this.sessionConfig.version);
			AppLog.debug("RP-RTSPProxy", "AAC property: object=" + this.sessionConfig.sequence);
			AppLog.debug("RP-RTSPProxy", "AAC property: cpresent=" + this.sessionConfig.flags);
			AppLog.debug("RP-RTSPProxy", "AAC property: config=" + this.sessionConfig.host);
			AppLog.debug("RP-RTSPProxy",
					"AAC property: FirstPresentationTimestamp=" + this.aacWriter.getFirstTime().getValue());
			AppLog.debug("RP-RTSPProxy",
					"AAC property: TimestampCorrectionEnabled=" + this.aacAssembler.isInlineMode());
			this.aacPropertiesSet = true;
		} else if (this.aacAssembler != null && this.aacAssembler.failed) {
			// A failed assembler drops audio. With aacAssembler null, hasAudio turns false, so
			// readiness below waits only on video, and the shared metadata is set to report no
			// audio.
			this.aacAssembler = null;
			RtspProxy.avMeta.mHasAudio = false;
		}

		// Compose state:
		boolean vpar = true;
		// Ready means every present stream is configured. With video only it takes the video flag,
		// with both it needs both flags, and with neither stream it is ready at once.
		if (hasVideo()) {
			vpar = this.videoPropertiesSet;
		}
		boolean ready = true;
		if (hasAudio()) {
			ready = vpar && this.aacPropertiesSet;
		} else {
			ready = vpar;
		}

		// Notify:
		if (ready) {
			// The flag stays true until reset, so the early return above makes onReadyToStream
			// fire at most once per reset.
			this.ready = true;
			if (this.listener != null) {
				session = this.session;
				this.listener.onReadyToStream(this, session);
			}
		}
	}

	@Override
	public int onPatReceived(RtpSession session, PatTable result) {
		if (this.session != session) { // Stale data on old session.
			return 0;
		}

		for (int i = 0; i < result.programs.size(); i++) {
			ProgramEntry entry = result.programs.get(i);

			if (entry.isProgramEntry()) {
				if (this.programNumber == entry.pid) {
					return this.programNumber;
				} else if (this.programTables.pmt == null) {
					this.programTables.pat = result;
					this.programNumber = entry.pid;
					return this.programNumber;
				}
			}
		}
		if (this.programNumber > 0 && this.programTables.pmt != null) {
			AppLog.warning("RP-RTSPProxy",
					"Previously selected program does not appear in the updated PAT.");
		}
		return this.programNumber;
	}

	@Override
	public ProgramTables onSessionStart(RtpSession session) {
		if (this.session == null) {
			this.session = session;
			if (this.listener != null) {
				listener.onSessionAttached(this, this.session);
			}
			return this.programTables;
		}
		return null;
	}

	@Override
	public HashMap<Integer, PesReader> onPmtReceived(RtpSession session, PatTable pat, PmtTable pmt) {
		if (this.session != session) {
			return null; // Stale data on old session.
		}
		if (this.programNumber == 0) {
			return null; // Program not started yet.
		}
		if (this.programNumber != pmt.pid) {
			return null; // Pmt is of unselected program.
		}
		HashMap<Integer, PesReader> readers = new HashMap<>();
		DescriptorBlock stream;
		this.pmtSeen = true;
		for (int i = 0; i < pmt.streams.size(); i++) {
			stream = pmt.streams.get(i);

			switch (stream.streamType) {
			case 0x0f: // ISO/IEC 13818-7 Audio with ADTS transport syntax
				if (RtspProxy.isTcpInterleave()) {
					if (this.aacAssembler == null) {
						this.aacWriter = new AacPayloadWriter(this.aacSink, this.nextPayloadType++, 0,
								this.audioChunkSize);
						this.aacAssembler = new AacPacketAssembler(stream.pid, this.aacWriter);
					} else {
						this.aacAssembler.pid = stream.pid;
					}
					readers.put(stream.pid, this.aacAssembler);
				}
				break;
			case 0x1b: // ITU-T Rec. H.264
				if (RtspProxy.isAutoStart()) {
					if (this.h264Stream == null) {
						this.h264Packetizer = new RtpPacketizer(this.h264Sink, this.nextPayloadType++, 0,
								this.chunkSize);
						// The packetizer exists now, so the stored size is applied to it and
						// replaced by the size it reports back.
						setBufferSize(this.bufferSize);
						this.h264Stream = new H264VideoStream(stream.pid, this.h264Packetizer);
					} else {
						this.h264Stream.pid = stream.pid;
					}
					readers.put(stream.pid, this.h264Stream);
				}
				break;
			}
		}

		// Storing the PMT lets the next session adopt it in onSessionStart, and makes
		// onPatReceived keep this program.
		this.programTables.pmt = pmt;
		return readers;
	}

	/**
	 * Sets up readers without checking a session or program, on fixed PIDs: video on 1 and audio
	 * on 0. It ignores the interleave and auto-start switches and uses the same reuse rule as
	 * onPmtReceived.
	 */
	public HashMap<Integer, PesReader> onPmtReceivedForced(boolean video, boolean audio, PmtTable pmt) {
		HashMap<Integer, PesReader> hashMap = new HashMap();
		this.pmtSeen = true;
		if (video) {
			if (this.h264Stream == null) {
				this.h264Packetizer = new RtpPacketizer(this.h264Sink, this.nextPayloadType++, 0, this.chunkSize);
				setBufferSize(this.bufferSize);
				this.h264Stream = new H264VideoStream(1, this.h264Packetizer);
			} else {
				this.h264Stream.pid = 1;
			}
			hashMap.put(1, this.h264Stream);
		}
		if (audio) {
			if (this.aacAssembler == null) {
				this.aacWriter = new AacPayloadWriter(this.aacSink, this.nextPayloadType++, 0, this.audioChunkSize);
				this.aacAssembler = new AacPacketAssembler(0, this.aacWriter);
			} else {
				this.aacAssembler.pid = 0;
			}
			hashMap.put(0, this.aacAssembler);
		}
		this.programTables.pmt = pmt;
		return hashMap;
	}

	public void reset() {
		// Also called by the constructor. It leaves the attached session, listener, sinks, chunk
		// sizes and buffer size untouched.
		this.nextPayloadType = 0x60;
		this.programTables = new ProgramTables();
		this.programNumber = 0;
		this.pmtSeen = false;
		this.ready = false;
		this.sessionConfig = new SessionConfig();
		this.videoPropertiesSet = false;
		this.h264Stream = null;
		this.h264Packetizer = null;
		this.aacPropertiesSet = false;
		this.aacAssembler = null;
		this.aacWriter = null;
	}

	/**
	 * With a packetizer, the size is passed to it and the stored value becomes what it reports
	 * back; without one, the value is kept for the next packetizer.
	 */
	public void setBufferSize(int bufferSize) {
		if (this.h264Packetizer != null) {
			this.h264Packetizer.setBufferSize(bufferSize);
			this.bufferSize = this.h264Packetizer.getBufferSize();
		} else {
			this.bufferSize = bufferSize;
		}
	}

	/**
	 * Feeds PES data straight to a reader, without the session check that onPesPacket makes, then
	 * re-evaluates readiness.
	 */
	public void forwardPesData(long index, PesReader reader, ByteSlice buffer, int offset) {
		reader.onPesData(index, buffer, offset);
		updateReadyState();
	}

	@Override
	public void onPesPacket(RtpSession session, PesReader reader, RtpStreamEnd packet) {
		if (this.session == session) {
			reader.processPacket(packet);
			updateReadyState();
		}
	}

	@Override
	public void onTsPacket(RtpSession session, RtpStreamEnd packet) {
		if (this.session == session && this.listener != null) {
			this.listener.onPacket(this, session, packet);
		}
	}

	@Override
	public boolean onReadProgress(RtpSession session, long current, long total) {
		// Returning false tells the session to stop pulling; that happens for any session other
		// than the attached one.
		if (this.session != session) {
			return false;
		}

		if (this.listener != null) {
			this.listener.onDataProgress(this, session, current, total);
		}
		return true;
	}

	public void flush() {
		if (hasVideo()) {
			this.h264Stream.flush();
		}
		if (hasAudio()) {
			this.aacAssembler.flush();
		}
	}

	@Override
	public void onSessionEnd(RtpSession session) {
		// The listener is told before the session is cleared, so it receives the session being
		// detached; clearing then lets the next session attach in onSessionStart.
		if (this.session == session) {
			if (this.listener != null) {
				listener.onSessionDetached(this, this.session);
			}
			this.session = null;
		}
	}

	public SessionConfig getSessionConfig() {
		// Returns null until isReady is true.
		if (isReady()) {
			return this.sessionConfig;
		}
		return null;
	}

	public int getAudioTimeScale() {
		// Returns 0 when not ready or without audio.
		if (isReady() && hasAudio()) {
			return this.aacWriter.getTimeScale();
		}
		return 0;
	}

	public boolean hasVideo() {
		return (this.h264Stream != null);
	}

	/**
	 * Unlike the timestamp getters, this does not require readiness; it returns -1 only when there
	 * is no video.
	 */
	public int getVideoInitialSequence() {
		if (hasVideo()) {
			return this.h264Packetizer.getInitialSequence();
		}
		return -1;
	}

	public Timestamp33 getVideoFirstTimestamp() {
		// Returns the zero timestamp until ready.
		if (isReady() && hasVideo()) {
			return this.h264Packetizer.getFirstTimestamp();
		}
		return Timestamp33.zero();
	}

	public boolean hasAudio() {
		return (this.aacAssembler != null);
	}

	public int getAudioSampleDuration() {
		if (hasAudio()) {
			return this.aacWriter.getSampleDuration();
		}
		return -1;
	}

	public Timestamp33 getAudioFirstTime() {
		if (isReady() && hasAudio()) {
			return this.aacWriter.getFirstTime();
		}
		return Timestamp33.zero();
	}

	public boolean isReady() {
		// The internal flag decides only when there is no shared metadata or its video codec id is
		// 28. For any other codec id, this reports ready whatever the stream setup.
		if (RtspProxy.avMeta == null || RtspProxy.avMeta.mVideoCodecId == 28) {
			return this.ready;
		}
		return true;
	}
}
