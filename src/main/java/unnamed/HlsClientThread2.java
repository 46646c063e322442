/*
 * Runs one RTSP session as a worker thread: it answers RTSP requests for a media resource, reads
 * that resource through a file stream parser, repacketizes it into RTP and paces the RTP and RTCP
 * delivery. Other threads hand in requests through enqueueRequest, and parser, playlist, segment
 * and repacketizer callbacks report events; each wakes the loop through requestNotifier. On every
 * pass run() advances media delivery, answers the head of the request queue, and turns queued
 * content errors into a disconnect. RTSP responses and RTP/RTCP packets share responseQueue and
 * are announced through responseNotifier. The state goes from INITIAL to CONNECTED either directly
 * from onMediaReady or through CONNECTING and PLAYLIST_LOADED on the playlist path, then moves
 * between PLAYING and PAUSED, and ends in NONE after a disconnect.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

class HlsClientThread2 extends Thread implements FileParserListener,
		PlaylistListener, SegmentListener, RtpListener {
	/**
	 * Shared by all instances; it supplies the RTP/RTCP port numbers and the random part of
	 * session ids.
	 */
	private static final Random random = new Random();

	/**
	 * Prefix of every generated session id; generateSessionId increments it after each use.
	 */
	private static int sessionCounter = 1;

	private StreamChannel videoChannel;

	private StreamChannel audioChannel;

	/**
	 * The PLAY request held while playback is being prepared. While it is non-null,
	 * isPlaybackActive is false, so the timeline does not run and no RTP delivery starts.
	 */
	private RtspMessage m_pendingPlayRequest;

	/**
	 * Starts as RtspProxy.isPrerollDisabled() in readServerHeaders and is cleared whenever a
	 * bitrate hint header is present; onPlaylistUpdated reads it to choose how a variant is
	 * picked.
	 */
	private boolean m_autoDetectBandwidth;

	/**
	 * Bitrate hint in bits per second (it is logged divided by 1000 as kbps); 0 means no usable
	 * hint.
	 */
	private int m_serverBitrateHint;

	/**
	 * Set once a playlist variant is chosen; onReadyToStream finishes the connection only when
	 * this is true.
	 */
	private boolean m_playlistSelected;

	private long m_detectionStartTime;

	private boolean m_seekPending;

	/**
	 * Offset of the segment whose download started most recently; startPlayback compares it with
	 * the seek time to decide whether a seek can skip the flush.
	 */
	private long m_downloadedPosition;

	/**
	 * Despite the name, holds the sequence number of the last media segment that completed or
	 * failed, and -1 after connectToServer.
	 */
	private int m_lastErrorCode;

	private int m_lastMediaSequence;

	private boolean m_rtpStarted;

	/**
	 * The run loop waits until 100 ms past this value before its next pass while playback is
	 * active.
	 */
	private long m_lastDeliverTime;

	/**
	 * Timeline milliseconds at the last sender-report batch; pumpMedia sends another batch once
	 * 500 ms of timeline have passed since then.
	 */
	private long m_lastSyncPosition;

	/**
	 * True when a PLAY arrives in PAUSED with no Range header; such a plain resume never takes the
	 * seek path.
	 */
	private boolean m_resumeAfterPause;

	/**
	 * Start of the seek window, converted from the requested NPT start.
	 */
	private Timestamp33 m_seekStartPosition;

	/**
	 * End of the seek window, 6000 ms after its start; discardStalePackets waits for video to
	 * reach it before giving up on finding a packet.
	 */
	private Timestamp33 m_seekEndPosition;

	/**
	 * Throttles discardStalePackets to at most one attempt per second.
	 */
	private long m_lastSeekTime;

	/**
	 * When non-null, phase 2 of startPlayback moves the media source to this segment instead of
	 * resetting its position.
	 */
	private SegmentProgress m_seekPoint;

	private String m_serverName;

	private String m_sessionId;

	private SessionConfig m_streamProperties;

	private HlsPlaylistManager m_mediaSource;

	private SegmentFetcher m_mediaBuffer;

	private boolean m_videoReady;

	private boolean m_audioReady;

	/**
	 * Set when the run loop ends; isFinished reads it without locking.
	 */
	private boolean m_finished = false;

	/**
	 * Raised by requestDisconnect and acted on at the end of a run-loop pass.
	 */
	private boolean m_disconnectRequested = false;

	public boolean isReady = false;

	/**
	 * Session states: NONE after disconnect (every request then gets m_responseCode), INITIAL
	 * before setup, CONNECTING and PLAYLIST_LOADED while the playlist loads (requests stay
	 * queued), CONNECTED once stream properties are known, then PLAYING and PAUSED.
	 */
	private static final int STATE_NONE = 0;

	private static final int STATE_INITIAL = 1;

	private static final int STATE_CONNECTING = 2;

	private static final int STATE_PLAYLIST_LOADED = 3;

	private static final int STATE_CONNECTED = 4;

	private static final int STATE_PLAYING = 5;

	private static final int STATE_PAUSED = 6;

	private int m_state = STATE_INITIAL;

	/**
	 * Status code sent for every request once the state is NONE. It is 500 until connectToServer
	 * sets 200, and requestDisconnect overwrites it with its error.
	 */
	private int m_responseCode = 500;

	/**
	 * The resource's port value 2 selects the parser-driven seek in seekLocalPlaybackPosition; any
	 * other value uses discardStalePackets.
	 */
	private RtspSession resource;

	/**
	 * Requested seek start in NPT milliseconds, or -1 when the PLAY carried no parsable range.
	 */
	private long m_seekNptTime;

	/**
	 * Values 0 to 4; see startPlayback.
	 */
	private int m_playbackPhase;

	/**
	 * Shared outbound queue for RTSP responses and RTP/RTCP packets; the consumer is woken through
	 * responseNotifier.
	 */
	private CircularBuffer responseQueue;

	private BlockingSignal responseNotifier;

	/**
	 * Inbound RTSP requests, answered strictly in order, one per loop pass, by processRequests.
	 */
	private CircularBuffer requestQueue;

	/**
	 * Wakes the run loop; every callback that changes state or data signals it.
	 */
	private BlockingSignal requestNotifier;

	/**
	 * Errors collected from callbacks on other threads; handleContentErrors drains them on the
	 * loop thread.
	 */
	private ArrayList<DownloadFailure> contentErrors;

	/**
	 * Random ports in 1000..9999, picked separately per track and used as the source port in
	 * sender reports.
	 */
	private int videoPort;

	private int audioPort;

	/**
	 * Per-track buffers between the repacketizer and responseQueue; they can pause, resume,
	 * discard and deliver packets up to a timeline time.
	 */
	private RtpDeliveryBuffer videoSink;

	private RtpDeliveryBuffer audioSink;

	/**
	 * Maps wall-clock playback to NPT, NTP and per-track RTP times; it is configured from the
	 * repacketizer's first timestamps.
	 */
	PlaybackClock mediaTimeline;

	private RtpRepacketizer rtpSession;

	/**
	 * Rolling statistics windows: 5 samples for playlist traffic and 10 for media; they are reset
	 * on connect and logged after downloads.
	 */
	private RoundTripStatistics playlistRequestQueue;

	private BitrateStatistics playlistReloadQueue;

	private RoundTripStatistics mediaRequestQueue;

	private BitrateStatistics mediaDownloadQueue;

	private BitrateStatistics mediaParseQueue;

	private BitrateStatistics mediaSourceQueue;

	private FileStreamParser fileReader;

	private FileParserThread parserThread;

	/**
	 * Builds the delivery pipeline (repacketizer feeding the two sinks) and starts the parser
	 * thread immediately, so parser callbacks can arrive before this thread's run() begins; that
	 * is why the callbacks are synchronized.
	 */
	public HlsClientThread2(RtspSession resource,
			CircularBuffer responseQueue, BlockingSignal commandQueue) {
		super("FileReaderThread");

		this.resource = resource;
		m_rtpStarted = false;
		m_playbackPhase = 0;
		this.responseQueue = responseQueue;
		this.responseNotifier = commandQueue;
		requestQueue = new CircularBuffer();
		requestNotifier = new BlockingSignal();
		contentErrors = new ArrayList<DownloadFailure>();

		videoPort = randomPort();
		audioPort = randomPort();

		videoSink = new RtpDeliveryBuffer(this.responseQueue,
				this.responseNotifier);
		audioSink = new RtpDeliveryBuffer(this.responseQueue,
				this.responseNotifier);
		mediaTimeline = new PlaybackClock();
		// The repacketizer reports back to this object through the RtpListener callbacks.
		rtpSession = new RtpRepacketizer(this, videoPort, videoSink, audioPort,
				audioSink);
		
		playlistRequestQueue = new RoundTripStatistics("PlaylistRequest", 5);
		playlistReloadQueue = new BitrateStatistics("PlaylistReload", 5);
		mediaRequestQueue = new RoundTripStatistics("MediaRequest", 10);
		mediaDownloadQueue = new BitrateStatistics("MediaDownload", 10);
		mediaParseQueue = new BitrateStatistics("MediaParse", 10);
		mediaSourceQueue = new BitrateStatistics("MediaSource", 10);
		
		Logger2.debug(
				"FileReaderThread",
				" Timer start FileReaderParser timeout: " + (System.currentTimeMillis() 
						- RtspProxy.lastAccessMillis));
		
		fileReader = new FileStreamParser(this,
				mediaParseQueue, rtpSession);
		// The parser thread is started here and is stopped only through shutdown().
		parserThread = new FileParserThread(fileReader, mediaParseQueue);
		parserThread.start();
	}

	/**
	 * Builds one RTCP sender report from the shared NTP sample, this track's RTP time and the
	 * sink's delivered packet and byte counts, tags it with the track's channel and queues it next
	 * to RTSP responses. It returns 1 so that sendSenderReports can count the reports sent.
	 */
	private int sendSenderReport(StreamChannel channel, long fromPort,
			RtpDeliveryBuffer buffer, NtpTimestamp ntpTime, Uint32Value rtpTime) {
		int result = 0;
		RtcpPacket packet = RtcpPacket.create(fromPort, ntpTime.seconds,
				ntpTime.fraction, rtpTime.getValue(),
				buffer.getDeliveredPackets(), buffer.getDeliveredBytes());
		RtpPacket transportPacket = packet.toBytes();
		transportPacket.setChannel(channel, false);
		responseQueue.offer(transportPacket);
		if(responseNotifier != null) {
			responseNotifier.signalAll();
		}
		result = 1;
		return result;
	}

	/**
	 * Only records the request and status; the run loop performs the disconnect after its current
	 * pass, and the last call's status wins.
	 */
	private synchronized void requestDisconnect(int error) {
		Logger2.debug("FileReaderThread",
				"Requesting disconnect from HLS server.");
		m_disconnectRequested = true;
		m_responseCode = error;
		requestNotifier.signalAll();
	}

	/**
	 * Captures the Server header from the first download only, then looks for a bitrate hint,
	 * first in the download's headers and then in the session's request headers. For example,
	 * "800000" gives a hint of 800000 and turns auto-detection off; "-5" gives 0 but still turns
	 * it off; "abc" throws, so the hint stays 0 and auto-detection keeps the preroll setting.
	 */
	private synchronized void readServerHeaders(ConnectionRequest fetcher) {
		if (m_serverName == null) {
			try {
				m_serverName = fetcher.getHeader("Server");
			} catch (IOException ex) {
				ExceptionLogger.doNothing();
			}
		}

		m_autoDetectBandwidth = RtspProxy.isPrerollDisabled();
		m_serverBitrateHint = 0;

		try {
			String value = fetcher.getHeader("X-MMC-Bitrate".toLowerCase());
			if (value == null && resource.headers != null) {
				value = resource.headers.get("X-MMC-Bitrate".toLowerCase());
			}
			if (value != null) {
				Logger2.info("FileReaderThread",
						"Detected server supplied bitrate hint: X-MMC-Bitrate=["
								+ value + "]");
				m_serverBitrateHint = Math.max(0, Integer.parseInt(value));
				m_autoDetectBandwidth = false;
			}
		} catch (Exception ex) {
			ExceptionLogger.doNothing();
		}
	}

	/**
	 * Tracks that were never set up have their buffered packets discarded and delivery disabled;
	 * the others deliver on their channel using the timeline's per-track mapper.
	 */
	private synchronized void startRtpDelivery(RtpSession activeSession) {
		Logger2.debug("FileReaderThread",
				"Starting RTP packet delivery.");
		if (!hasAudioChannel()) {
			Logger2.debug("FileReaderThread",
					"Discarding all RTP audio packets.");
			audioSink.discardAllPackets();
		}
		if (!hasVideoChannel()) {
			Logger2.debug("FileReaderThread",
					"Discarding all RTP video packets.");
			videoSink.discardAllPackets();
		}
		if (hasAudioChannel()) {
			Logger2.debug("FileReaderThread",
					"Enabling RTP audio packet delivery.");
			audioSink.enableDelivery(audioChannel, true,
					mediaTimeline.getAudioMapper());
		} else {
			audioSink.disableDelivery();
		}
		if (hasVideoChannel()) {
			Logger2.debug("FileReaderThread",
					"Enabling RTP video packet delivery.");
			videoSink.enableDelivery(videoChannel, true,
					mediaTimeline.getVideoMapper());
		} else {
			videoSink.disableDelivery();
		}
		m_videoReady = false;
		m_audioReady = false;
		m_rtpStarted = true;
		// Back-dated by 100 ms so that the run loop's next timeout is at most 0 and it skips the
		// wait, starting delivery at once.
		m_lastDeliverTime = System.currentTimeMillis() - 100;
		requestNotifier.signalAll();
	}

	/**
	 * Duration is truncated to whole seconds: 125,700 ms gives a range from the current elapsed
	 * time to 125 s. A negative duration is advertised as an open "now-" range. The "npt=" prefix
	 * appears only when RtspProxy.isFlushOnTransport() is true.
	 */
	private synchronized void addRangeHeader(RtspMessage message,
			RtspMessage play) {
		long duration = RtspProxy.avMeta.mDurationMSec / 1000;
		String theRotrPrefix = "";
		if(RtspProxy.isFlushOnTransport()) {
			theRotrPrefix = "npt=";
		}
		if (duration >= 0) {
			String start = RtspProxy.formatNptTime(mediaTimeline
					.getElapsedMillis());
			String end = RtspProxy.formatNptTime(duration * 1000);
			message.setHeader("range", theRotrPrefix + start + "-" + end);
		} else {
			message.setHeader("range", theRotrPrefix + "now-");
		}
	}

	/**
	 * Advances a multi-step start that may need several loop passes: phase 0 sets up the seek and
	 * picks a path, 1 waits for the downloader and parser to drain after cancel, 2 flushes and
	 * repositions the source, and 3 and 4 finish the seek. An early return leaves the state
	 * CONNECTED or PAUSED, so the PLAY stays queued and processRequests calls this again on the
	 * next pass.
	 */
	private synchronized void startPlayback(boolean pausedState,
			String forcedRange) {
		Logger2.debug(
				"FileReaderThread",
				" Timer in startPlayback(resumeAfterPause:" + pausedState
						+ ", range:" + forcedRange + ") timeout: "
						+ (System.currentTimeMillis() - RtspProxy.lastAccessMillis));
		
		int state = m_state;
		if (state == STATE_CONNECTED || state == STATE_PAUSED) {
			if (m_playbackPhase == 0) {
				// A Range header always forces a seek, even when resuming from pause.
				m_resumeAfterPause = pausedState && forcedRange == null;
				m_seekNptTime = -1;
				m_seekStartPosition = null;
				m_seekEndPosition = null;
				m_seekPoint = null;
				if (forcedRange != null) {
					TimeRange range = RtspProxy.parseNptRange(forcedRange);
					if (range != null) {
						m_seekNptTime = range.start;
						m_seekStartPosition = mediaTimeline
								.toTimestamp(m_seekNptTime);
						long endTime = m_seekNptTime + 6000;
						m_seekEndPosition = mediaTimeline.toTimestamp(endTime);
						// Back-dated by one second so that discardStalePackets' once-per-second
						// gate passes on its first call.
						m_lastSeekTime = System.currentTimeMillis() - 1000;
					} else {
						Logger2.error("FileReaderThread",
								"Detected unsupported NPT range format: ["
										+ forcedRange + "]");
					}
				}
				// Seeks only when the timeline has already run, a range was parsed and this is not
				// a plain resume; otherwise the phase stays 0 and playback starts straight away.
				if (!mediaTimeline.isStopped() && m_seekNptTime >= 0
						&& !m_resumeAfterPause) {
					Logger2.info(
							"FileReaderThread",
							"m_resourceInfo.m_serverProtocol = "
									+ resource.port);
					if (resource.port == 2) {
						m_playbackPhase = 3;
					} else {
						// If the timeline has not yet passed the seek start and that point has
						// already been downloaded, the flush is skipped and only stale packets are
						// trimmed.
						if (mediaTimeline.getCurrentTime().isBeforeOrEqual(
								m_seekStartPosition)
								&& m_seekNptTime <= m_downloadedPosition) {
							m_playbackPhase = 3;
						} else if (m_mediaBuffer.isBusy()
								|| fileReader.getCount() > 0) {
							m_playbackPhase = 1;
							m_mediaBuffer.cancel();
							// Returns with phase 1 so that later passes wait until the cancel
							// takes effect.
							return;
						} else {
							m_playbackPhase = 2;
						}
					}
				}
			}
			if (m_playbackPhase == 1) {
				if (m_mediaBuffer.isBusy() || fileReader.getCount() > 0) {
					return;
				}
				m_playbackPhase = 2;
			}
			if (m_playbackPhase == 2) {
				Logger2.debug("FileReaderThread",
						"Resetting media parser.");
				Logger2.debug("FileReaderThread",
						"Ending repacketization.");
				rtpSession.flush();
				Logger2.debug("FileReaderThread",
						"Discarding all RTP audio packets.");
				audioSink.discardAllPackets();
				Logger2.debug("FileReaderThread",
						"Discarding all RTP video packets.");
				videoSink.discardAllPackets();
				if (m_seekPoint != null) {
					m_mediaSource.seekToSegment(m_seekPoint.segment);
				} else {
					m_mediaSource.resetPosition();
				}
				m_playbackPhase = 3;
				// Returns so that repositioning takes effect before phase 3 runs on a later pass.
				return;
			}
			if (m_playbackPhase == 3 || m_playbackPhase == 4) {

				if (resource.port == 2) {
					if (!seekLocalPlaybackPosition()) {
						Logger2.debug(
								"FileReaderThread",
								"seekNextPlaybackPosition4Local return false");
						return;
					}
					m_playbackPhase = 0;
				} else {
					if (!discardStalePackets()) {
						return;
					}
					m_playbackPhase = 0;
				}
			}
			Logger2.debug("FileReaderThread",
					"Starting playback from: url=[" + resource.path
							+ "]");
			if (videoSink != null && videoSink.m_pauseDelivery) {
				videoSink.resumeDelivery();
			}
			if (audioSink != null && audioSink.m_pauseDelivery) {
				audioSink.resumeDelivery();
			}

			// PLAYING is set while m_pendingPlayRequest is still held, so handlePlay's PLAYING
			// branch sends the 200 only after the buffers fill.
			m_state = STATE_PLAYING;
			m_seekPending = false;
		}else {
			Logger2.debug("FileReaderThread",
					"startPlayback !CONNECTED && ! PAUSED m_state: "
							+ state);
		}
	}

	/**
	 * Delivers this track's buffered packets up to the current timeline time and reports true when
	 * nothing is left buffered; pumpMedia uses the result to decide on sender reports.
	 */
	private boolean isTrackDrained(RtpDeliveryBuffer buffer,
			Uint32Value playbackTimestamp, String mediaType) {
		if (buffer.getBufferedBytes() > 0) {
			buffer.deliverPackets(mediaTimeline.getCurrentTime());
		}
		long currentTime = System.currentTimeMillis();
		long bufferSeconds = (buffer.lastTime.getValue() * 100 / 9);
		return buffer.getBufferedBytes() <= 0;
	}

	private synchronized void sendResponse(RtspMessage message) {
		responseQueue.offer(message);
		responseNotifier.signalAll();
	}

	/**
	 * Builds one rtp-info entry per set-up track from the timeline's current RTP time and the
	 * sink's first sequence number, falling back to a repacketizer value when the sink reports a
	 * negative sequence. The entries are joined with ", ", and the header is left out when both
	 * are empty.
	 */
	private synchronized void addRtpInfoHeader(RtspMessage message,
			RtspMessage request) {
		RtpInfo track;
		StringBuilder value;
		int seqNum;
		String trackInfo;

		value = new StringBuilder();
		track = new RtpInfo();
		track.host = resource.path;
		if (hasVideoChannel()) {
			track.path = videoChannel.track.name;
			
			track.setRtpTime(mediaTimeline.getVideoTime().getValue());
			seqNum = videoSink.getFirstSeqNum();
			track.setSeq(seqNum < 0 ? rtpSession.getVideoInitialSequence() : seqNum);
			trackInfo = track.toHeaderValue();
			if (trackInfo.length() > 0) {
				value.append(trackInfo);
			}
		}
		if (hasAudioChannel()) {
			track.path = audioChannel.track.name;
			Logger2.debug("FileReaderThread", " if shouldDeliverAudio rtptime: "
					+ mediaTimeline.getAudioTime().getValue());
			Logger2.debug("FileReaderThread", " if shouldDeliverAudio rtptime: "
					+ audioSink.getFirstDelay());
			track.setRtpTime(mediaTimeline.getAudioTime().getValue());
			seqNum = audioSink.getFirstSeqNum();
			track.setSeq(seqNum < 0 ? rtpSession.getAudioSampleDuration() : seqNum);
			trackInfo = track.toHeaderValue();
			if (trackInfo.length() > 0) {
				if (value.length() > 0) {
					value.append(", ");
				}
				value.append(trackInfo);
			}

		}
		if (value.length() > 0) {
			Logger2.debug("FileReaderThread",
					"addRTPInfoHeader RTP_INFO: " + value.toString());
			message.setHeader("rtp-info", value.toString());
		}
	}

	/**
	 * Returns null in CONNECTING and PLAYLIST_LOADED, which leaves the request queued.
	 */
	private synchronized RtspMessage handleOptions(RtspMessage request) {
		RtspMessage response;

		switch (m_state) {
		case HlsClientThread2.STATE_INITIAL:
		case HlsClientThread2.STATE_CONNECTED:
		case HlsClientThread2.STATE_PLAYING:
		case HlsClientThread2.STATE_PAUSED:
			response = RtspProxy.createResponse(request, 200);
			addServerHeader(response);
			response.setHeader("public",
					"OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN");
			break;
		default:
			response = null;
			break;
		}
		return (response);
	}

	/**
	 * In INITIAL it waits (returns null) until the parser thread has finished, then answers 415
	 * with an SDP built from an empty SessionConfig. Once connected it answers 200 with the
	 * stream's SDP, with the duration truncated to whole seconds: 125,700 ms becomes 125,000.
	 */
	private synchronized RtspMessage handleDescribe(RtspMessage request) {
		RtspMessage response;
		SessionConfig config;

		response = null;
		switch (m_state) {
		case HlsClientThread2.STATE_INITIAL:

			if (parserThread == null || !parserThread.isFinished()) {
				break;
			}
			response = RtspProxy.createResponse(request, 415);
			addServerHeader(response);
			response.setHeader("Content-Type", "application/sdp");
			response.setHeader("content-base", resource.host);
			config = new SessionConfig();
			response.setBody(RtspProxy.buildSdp(config,
			0L, m_sessionId,
			resource.host));
			response.setUserData(config);
			break;

		case HlsClientThread2.STATE_CONNECTED:
		case HlsClientThread2.STATE_PLAYING:
		case HlsClientThread2.STATE_PAUSED:
			response = RtspProxy.createResponse(request, 200);
			addServerHeader(response);
			response.setHeader("Content-Type", "application/sdp");
			response.setHeader("content-base", resource.host);
			response.setBody(RtspProxy.buildSdp(m_streamProperties,
					RtspProxy.avMeta.mDurationMSec / 1000 * 1000, m_sessionId,
					resource.host));
			response.setUserData(m_streamProperties);
			break;
		}
		return response;
	}

	/**
	 * Handles only the head request and removes it only when a response was produced, so a null
	 * response blocks every later request until a later pass answers it. Nothing is answered while
	 * the playlist is loading.
	 */
	private synchronized void processRequests() {
		RtspMessage request;
		RtspMessage response;
		String method;

		switch (m_state) {
		case HlsClientThread2.STATE_CONNECTING:
		case HlsClientThread2.STATE_PLAYLIST_LOADED:

			break;

		default:
			request = (RtspMessage) requestQueue.peek();
			if (request == null) {
				break;
			}
			response = null;
			method = request.getFirstToken();
			if (m_state == HlsClientThread2.STATE_NONE) {
				response = RtspProxy.createResponse(request, m_responseCode);
			} else if (method.equals("OPTIONS")) {
				response = handleOptions(request);
			} else if (method.equals("DESCRIBE")) {
				response = handleDescribe(request);
			} else if (method.equals("SETUP")) {
				response = handleSetup(request);
			} else if (method.equals("PLAY")) {
				response = handlePlay(request);
			} else if (method.equals("PAUSE")) {
				response = handlePause(request);
			} else if (method.equals("TEARDOWN")) {
				response = handleTeardown(request);
				// The TEARDOWN response is queued first; the session then ends at the end of the
				// current loop pass.
				requestDisconnect(200);
			} else {
				response = RtspProxy.createResponse(request, 501);
				addServerHeader(response);
			}
			if (response != null) {
				requestQueue.remove();
				sendResponse(response);
			}
			break;
		}
	}

	/**
	 * In INITIAL it starts connecting and returns null, so the same SETUP is answered on a later
	 * pass once the state reaches CONNECTED. A track index of 1 is audio and 2 is video; any other
	 * index is ignored but still gets 200. An unparsable blocksize is treated as -1.
	 */
	private synchronized RtspMessage handleSetup(RtspMessage request) {
		String blockValue;
		int blockSize;
		StreamChannel channel;
		RtspMessage result;

		result = null;
		switch (m_state) {
		case HlsClientThread2.STATE_INITIAL:
			connectToServer();
			break;
		case HlsClientThread2.STATE_CONNECTED:
			blockValue = request.getHeader("blocksize");
			blockSize = -1;
			if (blockValue != null) {
				try {
					blockSize = Integer.parseInt(blockValue);
				} catch (Exception exc) {
				}
			}
			channel = (StreamChannel) request.getUserData();
			if (channel != null) {

				switch (channel.getTrack().index) {
				case 1: // audio
					audioChannel = channel;
					break;

				case 2: // video
					videoChannel = channel;
					rtpSession.setBufferSize(blockSize);
					break;

				default:
					break;
				}
			}
			result = RtspProxy.createResponse(request, 200);
			addServerHeader(result);
			addSessionHeader(result);
			break;

		case HlsClientThread2.STATE_PLAYING:
		case HlsClientThread2.STATE_PAUSED:
			result = RtspProxy.createResponse(request, 455);
			addServerHeader(result);
			break;

		default:
			break;
		}
		return (result);
	}

	/**
	 * Resets all per-connection bookkeeping and statistics, stops the reader and closes the
	 * segment buffer before pointing the media source at the resource; the playlist callbacks then
	 * carry the state forward.
	 */
	private synchronized void connectToServer() {
		if (m_state == HlsClientThread2.STATE_INITIAL) {
			Logger2.debug("FileReaderThread",
					"Connecting to HLS server: url=[" + resource.path
							+ "]");
			m_state = HlsClientThread2.STATE_CONNECTING;
			m_responseCode = 200;
			m_seekPending = false;
			m_downloadedPosition = 0;
			m_lastErrorCode = -1;
			m_lastMediaSequence = -1;
			m_playlistSelected = false;
			contentErrors.clear();

			playlistRequestQueue.reset();
			playlistReloadQueue.reset();
			mediaRequestQueue.reset();
			mediaDownloadQueue.reset();
			mediaParseQueue.reset();
			mediaSourceQueue.reset();

			fileReader.stop();
			m_mediaBuffer.close();
			m_mediaSource.setPlaylistUrl(resource.path);
		}
	}

	/**
	 * PLAY is never answered immediately in CONNECTED or PAUSED; the request stays at the queue
	 * head until startPlayback completes and the buffers fill. A PLAY that arrives during active
	 * playback first pauses, and on the next pass the PAUSED branch restarts playback with that
	 * request's range.
	 */
	private synchronized RtspMessage handlePlay(RtspMessage request) {
		RtspMessage response;

		response = null;
		switch (m_state) {
		case HlsClientThread2.STATE_INITIAL:
			response = RtspProxy.createResponse(request, 455);
			break;

		case HlsClientThread2.STATE_CONNECTED:
			// The response is held back. The request stays queued and is answered in the PLAYING
			// branch once startPlayback has finished and the buffers are filled.
			m_pendingPlayRequest = request;
			startPlayback(false, request.getHeader("range"));
			break;

		case HlsClientThread2.STATE_PLAYING:
			if (m_pendingPlayRequest == null) {
				pausePlayback();
			} else if (!isBufferStalled()) {
				response = RtspProxy.createResponse(request, 200);
				addServerHeader(response);
				addSessionHeader(response);
				addRtpInfoHeader(response, request);
				addRangeHeader(response, request);
				// Clearing the pending request makes isPlaybackActive true, which lets pumpMedia
				// start the timeline and the RTP callbacks start delivery.
				m_pendingPlayRequest = null;
				m_playbackPhase = 0;
			}
			break;

		case HlsClientThread2.STATE_PAUSED:
			m_pendingPlayRequest = request;
			startPlayback(true, request.getHeader("range"));
			break;

		default:
			break;

		}
		return (response);
	}

	/**
	 * Completes the playlist path to CONNECTED: it creates the session id and anchors the timeline
	 * at the repacketizer's first video and audio timestamps.
	 */
	private synchronized void onFileConnected() {
		m_sessionId = generateSessionId();
		mediaTimeline.configure(rtpSession.hasVideo(), rtpSession
				.getVideoFirstTimestamp(), rtpSession.hasAudio(), rtpSession
				.getAudioFirstTime(), rtpSession.getAudioTimeScale());
		Logger2.debug("FileReaderThread",
				"Connected to FILE server: url=[" + resource.path
						+ "]");
		m_state = HlsClientThread2.STATE_CONNECTED;
		requestNotifier.signalAll();
	}

	/**
	 * Answers 200 only when it actually paused from PLAYING, and 455 in every other state.
	 */
	private synchronized RtspMessage handlePause(RtspMessage request) {
		int errorCode;
		RtspMessage response;

		response = null;
		if (m_state == HlsClientThread2.STATE_PLAYING) {
			pausePlayback();
			errorCode = 200;
		} else {
			errorCode = 455;
		}
		response = RtspProxy.createResponse(request, errorCode);
		addServerHeader(response);
		return (response);
	}

	/**
	 * A no-op in NONE or INITIAL, so the second call from run()'s finally block does nothing.
	 * Otherwise it moves to NONE and answers the queued head request with m_responseCode.
	 */
	private synchronized void onDisconnected() {
		m_disconnectRequested = false;
		if (m_state != HlsClientThread2.STATE_NONE
				&& m_state != HlsClientThread2.STATE_INITIAL) {
			m_state = HlsClientThread2.STATE_NONE;
			Logger2.debug(
					"FileReaderThread",
					"Disconnected from FILE server: url=["
							+ resource.path + "]");
			processRequests();
		}
	}

	private synchronized RtspMessage handleTeardown(RtspMessage request) {
		RtspMessage response;

		response = RtspProxy.createResponse(request, 200);
		addServerHeader(response);
		return (response);
	}

	/**
	 * True until the repacketizer is ready and every set-up track's sink holds data; handlePlay
	 * sends its 200 only after this turns false.
	 */
	private synchronized boolean isBufferStalled() {
		return (!rtpSession.isReady()
				|| (hasVideoChannel() && videoSink.getBufferedBytes() <= 0) || (hasAudioChannel() && audioSink
				.getBufferedBytes() <= 0));
	}

	private synchronized void addServerHeader(RtspMessage response) {
		response.setHeader("Server",
				m_serverName != null ? m_serverName
						: "RealNetworks HLS to RTSP proxy");
	}

	private synchronized boolean isPlaybackActive() {
		return (m_state == HlsClientThread2.STATE_PLAYING && m_pendingPlayRequest == null);
	}

	private synchronized void addSessionHeader(RtspMessage response) {
		// The timeout value is the RTSP session timeout in seconds.
		response.setHeader("session", m_sessionId + ";timeout=79");
	}

	private synchronized boolean hasAudioChannel() {
		return (audioChannel != null);
	}

	private synchronized boolean hasVideoChannel() {
		return (videoChannel != null);
	}

	/**
	 * Takes one NTP sample so that the audio and video reports share the same wall-clock
	 * reference, then records the timeline position used for the 500 ms pacing.
	 */
	private int sendSenderReports() {
		int result;
		NtpTimestamp ntpTime;
		Uint32Value rtpTime;
		long now;

		result = 0;
		now = mediaTimeline.getElapsedMillis();
		ntpTime = mediaTimeline.getNtpTime();
		if (hasAudioChannel()) {
			rtpTime = mediaTimeline.getAudioTime();
			result += sendSenderReport(audioChannel, audioPort, audioSink,
					ntpTime, rtpTime);
		}
		if (hasVideoChannel()) {
			rtpTime = mediaTimeline.getVideoTime();
			result += sendSenderReport(videoChannel, videoPort, videoSink,
					ntpTime, rtpTime);
		}
		m_lastSyncPosition = now;
		return (result);
	}

	/**
	 * Runs only once the PLAY has been answered and RTP delivery has started. The first pass
	 * starts the timeline and a pass after a pause resumes it, each sending reports; otherwise the
	 * timeline advances within the limit set by the sinks' buffers.
	 */
	private void pumpMedia() {
		boolean allTracksReady, isTimeToDeliver;

		if (m_state == STATE_PLAYING && m_rtpStarted) {
			if (isPlaybackActive()) {

				if (mediaTimeline.isStopped()) {
					mediaTimeline.start();
					sendSenderReports();
				} else if (mediaTimeline.isPaused()) {
					mediaTimeline.resume();
					sendSenderReports();
				} else {
					mediaTimeline.updateLimit(hasAudioChannel() ? audioSink
							: null, hasVideoChannel() ? videoSink : null);
					mediaTimeline.advance();
				}
				if (hasAudioChannel()) {
					m_audioReady = isTrackDrained(audioSink, mediaTimeline
							.getAudioTime(), "audio");
				}
				if (hasVideoChannel()) {
					m_videoReady = isTrackDrained(videoSink, mediaTimeline
							.getVideoTime(), "video");
				}
				m_lastDeliverTime = mediaTimeline.getStartMillis();
				// With only one track set up, the other ready flag stays false from
				// startRtpDelivery, so reports then follow only the 500 ms rule: with the last
				// batch at 1000 ms, none is sent at 1499 and one is sent at 1500.
				allTracksReady = m_audioReady && m_videoReady;
				isTimeToDeliver = mediaTimeline.getElapsedMillis() >= m_lastSyncPosition + 500;
				if (allTracksReady || isTimeToDeliver) {
					sendSenderReports();
				}
			}
		}
	}

	/**
	 * True while waiting could still bring more media: another segment is reported, the downloader
	 * is busy, or the parser holds packets.
	 */
	private synchronized boolean hasPendingData() {
		return (m_mediaSource.nextSegment(false) != null
				|| m_mediaBuffer.isBusy() || fileReader.getCount() > 0);
	}

	/**
	 * Tries at most once per second and only when every set-up track has buffered data. With
	 * video, it waits while audio has not reached the first video packet found from the seek
	 * start, or while no such packet exists and video is short of the seek end, as long as more
	 * data is pending. It then drops older packets and moves the timeline to the chosen start.
	 */
	private synchronized boolean discardStalePackets() {
		boolean result;
		Timestamp33 seekStart;
		long now;
		Timestamp33 videoTime;

		result = false;
		now = System.currentTimeMillis();
		if (now >= m_lastSeekTime + 1000) {
			m_lastSeekTime = now;
			if ((!hasVideoChannel() || videoSink.getBufferedBytes() > 0)
					&& (!hasAudioChannel() || audioSink.getBufferedBytes() > 0)) {
				seekStart = m_seekStartPosition;

				if (hasVideoChannel()) {
					videoTime = videoSink.findNextPacketTime(m_seekStartPosition);
					if (videoTime != null) {
						if (hasAudioChannel()
								&& audioSink.getLastTime().isBefore(videoTime)
								&& hasPendingData()) {
							return (result);
						}
						seekStart = videoTime;
					} else {
						if (videoSink.getLastTime().isBefore(m_seekEndPosition)
								&& hasPendingData()) {
							return (result);
						}
					}
				}
				Logger2.debug("FileReaderThread",
						"Discarding extraneous RTP audio packets.");
				audioSink.discardPacketsBefore(seekStart);
				Logger2.debug("FileReaderThread",
						"Discarding extraneous RTP video packets.");
				videoSink.discardPacketsBefore(seekStart);
				mediaTimeline.setTime(seekStart);
				result = true;
			}
		}
		return (result);
	}


	/**
	 * Parser-driven seek: phase 3 asks the reader to seek to the NPT time and phase 4 polls until
	 * it reports a packet position other than -1. Each sink then drops packets up to the per-track
	 * seek PTS the reader reports, and the timeline moves to that position. A false return makes
	 * startPlayback retry on a later pass.
	 */
	private synchronized boolean seekLocalPlaybackPosition() {
		Timestamp33 targetDate;
		Timestamp33 audioSeekPosition;
		Timestamp33 videoSeekPosition;
		Timestamp33 seekStart;

		targetDate = null;
		audioSeekPosition = null;
		videoSeekPosition = null;
		m_lastSeekTime = System.currentTimeMillis();
		seekStart = m_seekStartPosition;

			if (hasVideoChannel()) {
				if (m_playbackPhase == 3) {

					fileReader.seekTo(m_seekNptTime);

					m_playbackPhase = 4;
				}
				if (m_playbackPhase == 4) {
					if (!fileReader.isSeekDone()) {
						Logger2.debug(
								"FileReaderThread",
								"m_fileReadParser.seekDone()  false ");
						Logger2.debug("FileReaderThread",
								"false 7");
						return false;
					}
					long newPts = fileReader.getReadPacketFrom();
					if (newPts == -1) {
						Logger2
								.debug(
										"FileReaderThread",
										" m_fileReaderParser.getPositionAfterSeekDone()  -1");
						Logger2.debug("FileReaderThread",
								"false 6");
						return false;
					}
					fileReader.resetSeek();
					targetDate = new Timestamp33(newPts);
					audioSeekPosition = new Timestamp33(fileReader
							.getSeekAudioPts());
					videoSeekPosition = new Timestamp33(fileReader
							.getSeekVideoPts());
					if (targetDate != null) {
						if (hasAudioChannel()
								&& audioSink.getLastTime().isBefore(targetDate)) {

						}
						seekStart = targetDate;
					} else {
						if (videoSink.getLastTime().isBefore(
								m_seekEndPosition)
								&& hasPendingData()) {
							Logger2
									.debug(
											"FileReaderThread",
											"false 5");
							return (false);
						}
					}

					if (audioSink != null) {
						audioSink.resumeDelivery();
					}
					if (videoSink != null) {
						videoSink.resumeDelivery();
					}
				}

			}


			// Audio-only path; unlike the video path, it also waits until the audio sink's last
			// packet reaches the seek target.
			if (!hasVideoChannel() && hasAudioChannel()) {
				if (m_playbackPhase == 3) {

					fileReader.seekTo(m_seekNptTime);

					m_playbackPhase = 4;
				}
				if (m_playbackPhase == 4) {
					if (!fileReader.isSeekDone()) {
						Logger2.debug(
								"FileReaderThread",
								"m_fileReadParser.seekDone()  false ");
						Logger2.debug("FileReaderThread",
								"false 7");
						return false;
					}
					long newPts = fileReader.getReadPacketFrom();
					if (newPts == -1) {
						Logger2
								.debug(
										"FileReaderThread",
										" m_fileReaderParser.getPositionAfterSeekDone()  -1");
						Logger2.debug("FileReaderThread",
								"false 6");
						return false;
					}
					fileReader.resetSeek();
					targetDate = new Timestamp33(newPts);

					audioSeekPosition = new Timestamp33(fileReader.getSeekAudioPts());
					videoSeekPosition = new Timestamp33(fileReader.getSeekVideoPts());
					if (targetDate != null) {
						if (hasAudioChannel()
								&& audioSink.getLastTime().isBefore(targetDate)) {

							Logger2
									.debug(
											"FileReaderThread",
											"false 4");
							return (false);
						}

					} else {
						if (videoSink.getLastTime().isBefore(
								m_seekEndPosition)
								&& hasPendingData()) {
							Logger2
									.debug(
											"FileReaderThread",
											"false 5");

							return (false);
						}
						targetDate = seekStart;
					}
					seekStart = targetDate;
					if (audioSink != null) {
						audioSink.resumeDelivery();
					}
					if (videoSink != null) {
						videoSink.resumeDelivery();
					}
				}

			}


		Logger2.debug("FileReaderThread",
				"Discarding extraneous RTP audio packets.");
		audioSink.discardPacketsUntil(audioSeekPosition);
		Logger2.debug("FileReaderThread",
				"Discarding extraneous RTP video packets.");
		videoSink.discardPacketsUntil(videoSeekPosition);
		mediaTimeline.setTime(seekStart);
		return (true);
	}

	/**
	 * Pauses only from PLAYING; both sinks and the timeline are paused so that pumpMedia can
	 * resume them together later.
	 */
	private synchronized void pausePlayback() {
		switch (m_state) {
		case HlsClientThread2.STATE_PLAYING:
			Logger2.debug("FileReaderThread",
					"Pausing playback from: url=[" + resource.path
							+ "]");
			m_state = HlsClientThread2.STATE_PAUSED;
			if (audioSink != null) {
				audioSink.pauseDelivery();
			}
			if (videoSink != null) {
				videoSink.pauseDelivery();
			}
			mediaTimeline.pause();
			break;

		default:
			break;
		}
	}

	private static int randomPort() {
		// Yields 1000 through 9999 inclusive.
		return (1000 + random.nextInt(9000));
	}

	private static String generateSessionId() {
		// The counter and the absolute random draw are concatenated: counter 3 and draw 123 give
		// "3123".
		return (Integer.toString(sessionCounter++) + Integer.toString(Math
				.abs(random.nextInt())));
	}

	/**
	 * Direct path from INITIAL to CONNECTED: it reads the stream properties and anchors the
	 * timeline; the signal wakes the loop so that a queued DESCRIBE or SETUP is retried.
	 */
	@Override
	public synchronized void onMediaReady(FileStreamParser source,
			PacketSource rtpSource) {
		if (m_state == STATE_INITIAL) {
			m_streamProperties = rtpSession.getSessionConfig();

			Logger2.debug("FileReaderThread",
					" onFileReaderParserDone m_streamProperties"
							+ m_streamProperties);
			m_sessionId = generateSessionId();
			mediaTimeline.configure(rtpSession.hasVideo(),
					rtpSession.getVideoFirstTimestamp(), rtpSession.hasAudio(),
					rtpSession.getAudioFirstTime(), rtpSession.getAudioTimeScale());
			Logger2.debug("FileReaderThread",
					"Connected to HLS server: url=["
							+ resource.path + "]");
			m_state = STATE_CONNECTED;
			if (isPlaybackActive() && !m_rtpStarted) {
				startRtpDelivery(null);
			}
		}
		requestNotifier.signalAll();
	}

	/**
	 * Only queues the error; the loop thread turns it into a disconnect with status 500.
	 */
	public synchronized void onContentError(DownloadFailure content) {
		Logger2.debug("FileReaderThread",
				"Raised content error: " + content.describe());
		contentErrors.add(content);
		requestNotifier.signalAll();
	}

	@Override
	public synchronized void onPlaylistRequested(HlsPlaylistManager source,
			ConnectionRequest download) {
		Logger2.debug("FileReaderThread",
				"Start reloading playlist: url=[" + download.getUrl() + "]");
	}

	@Override
	public synchronized void onPlaylistError(HlsPlaylistManager source,
			ConnectionRequest download, Exception ex) {
		Logger2.error("FileReaderThread",
				"Failed to reload playlist: url=[" + download.getUrl() + "]",
				ex);
		onContentError(DownloadFailure
				.forPlaylist(download.getUrl(), false, ex));
	}

	/**
	 * Acts only in CONNECTING. With variants, auto-detection switches to the default variant but
	 * leaves the selection open, a bitrate hint picks the variant for that bandwidth, and
	 * otherwise the default is selected. A single playlist counts as selected. The state advances
	 * once any playlist is present.
	 */
	@Override
	public synchronized void onPlaylistUpdated(HlsPlaylistManager source,
			ConnectionRequest download, boolean selected) {
		Logger2.debug("FileReaderThread",
				"End reloading playlist: Changed=[" + selected + "], "
						+ "LoadedBaseURL=[" + source.hasPlaylist() + "], "
						+ "LoadedPlaylist=[" + source.hasMediaPlaylist() + "], "
						+ "EndMarker=[" + source.isEnded() + "], "
						+ "ReloadDelay=[" + source.getRefreshInterval()
						+ " msecs]");
		Logger2.debug("FileReaderThread",
				"* " + playlistRequestQueue.describe());
		Logger2.debug("FileReaderThread",
				"* " + playlistReloadQueue.describe());
		if (m_state == STATE_CONNECTING) {
			readServerHeaders(download);
			if (source.hasPlaylist()) {
				if (source.hasVariants()) {
					if (!m_playlistSelected) {
						if (m_autoDetectBandwidth) {
							m_playlistSelected = false;
							Logger2
									.info(
											"FileReaderThread",
											"Auto-detecting available bandwidth, "
													+ "maxDetectionPeriod=["
													+ 7000 + " msecs]");
							m_detectionStartTime = System.currentTimeMillis();
							source.switchVariant(source.getDefaultVariant());
						} else if (m_serverBitrateHint > 0) {
							m_playlistSelected = true;
							Logger2.info("FileReaderThread",
									"Server hinted bandwidth=["
											+ m_serverBitrateHint / 1000
											+ " kbps]");
							source.switchVariant(source
									.selectVariantForBandwidth(m_serverBitrateHint));
						} else {
							m_playlistSelected = true;
							Logger2.info("FileReaderThread",
									"Selecting default playlist.");
							source.switchVariant(source.getDefaultVariant());
						}
					}
				} else {
					m_playlistSelected = true;
					m_autoDetectBandwidth = false;
					m_serverBitrateHint = 0;
				}
				m_state = STATE_PLAYLIST_LOADED;
			}
		}
		m_seekPending = false;
		requestNotifier.signalAll();
	}

	@Override
	public synchronized void onSegmentStart(MediaSegment segment, boolean key,
			SegmentFetcher source, ConnectionRequest download) {
		long contentLength = download.getContentLength();
		String url = download.getUrl();

		if (key) {
			Logger2.debug("FileReaderThread",
					"Downloading decryption key: length=["
							+ contentLength + " bytes], " + "url=[" + url + "]");
		} else {

			Logger2.debug("FileReaderThread",
					"Downloading media file: length=["
							+ contentLength + " bytes], " + "url=[" + url + "]");
		}
		// Records where the download is, so startPlayback can tell whether a seek target was
		// already fetched.
		m_downloadedPosition = m_mediaSource.getSegmentOffset(segment);
	}

	@Override
	public synchronized void onSegmentError(MediaSegment segment, boolean key,
			SegmentFetcher source, ConnectionRequest download, Exception ex) {
		String url = download.getUrl();

		if (key) {
			Logger2.error("FileReaderThread",
					"Failed to download decryption key: url=[" + url + "]", ex);
		} else {
			Logger2.error("FileReaderThread",
					"Failed to download media file: url=[" + url + "]", ex);
		}
		if (!key) {
			m_lastErrorCode = segment.sequenceNumber;
		}
		// Errors during phase 1, when startPlayback has cancelled the fetcher and is waiting for
		// it to drain, do not end the session.
		if (m_playbackPhase != 1) {
			onContentError(DownloadFailure.forSegment(segment, false, ex));
		}
	}

	@Override
	public synchronized void onSessionAttached(RtpRepacketizer repacketizer,
			RtpSession track) {
		// The repacketizer callbacks and onBuffer all start RTP delivery the first time they run
		// while playback is active.
		if (isPlaybackActive() && !m_rtpStarted) {
			startRtpDelivery(track);
		}
	}

	@Override
	public synchronized void onDataProgress(RtpRepacketizer repacketizer,
			RtpSession track, long clipTime, long duration) {
		if (isPlaybackActive() && !m_rtpStarted) {
			startRtpDelivery(track);
		}
	}

	@Override
	public void onPacket(RtpRepacketizer processor,
			RtpSession session, RtpStreamEnd endEvent) {
	}

	/**
	 * Called from another thread; it wakes the loop so the request is handled on the next pass.
	 */
	public synchronized void enqueueRequest(RtspMessage message) {
		requestQueue.offer(message);
		requestNotifier.signalAll();
	}

	public boolean isFinished() {
		return (m_finished);
	}

	/**
	 * Stops the parser thread and ends the session with 455 for any requests still queued.
	 */
	public synchronized void shutdown() {
		parserThread.shutdown();
		requestDisconnect(455);
	}

	@Override
	public synchronized void onBuffer(FileStreamParser source, PacketSource rtpSource) {
		if (isPlaybackActive() && !m_rtpStarted) {
			startRtpDelivery(null);
		}

		requestNotifier.signalAll();
	}

	@Override
	public synchronized void onSegmentComplete(MediaSegment segment,
			boolean key, SegmentFetcher source, ConnectionRequest download) {
		String url;

		if (!key) {
			// Adds a bitrate sample from the segment's byte length and duration; with variants,
			// the running average is passed to setSelectedVariantId.
			mediaSourceQueue.addBitrateSample(download.getContentLength(),
					segment.getDurationMillis());
			if (m_mediaSource.hasVariants()) {
				m_mediaSource.setSelectedVariantId((int) mediaSourceQueue
						.getAverage());
			}
		}
		url = download.getUrl();
		if (key) {
			Logger2.debug("FileReaderThread",
					"Downloaded decryption key: url=[" + url + "]");
		} else {

			Logger2.debug("FileReaderThread",
					"Downloaded media file: url=[" + url + "]");
			Logger2.debug("FileReaderThread",
					"* " + mediaRequestQueue.describe());
			Logger2.debug("FileReaderThread",
					"* " + mediaDownloadQueue.describe());
			Logger2.debug("FileReaderThread",
					"* " + mediaSourceQueue.describe());
		}
		if (!key) {
			m_lastErrorCode = segment.sequenceNumber;
		}
		requestNotifier.signalAll();
	}

	@Override
	public synchronized void onReadyToStream(RtpRepacketizer repacketizer,
			RtpSession track) {
		// Captures the stream properties in PLAYLIST_LOADED, but moves to CONNECTED only once a
		// variant has been selected.
		if (m_state == STATE_PLAYLIST_LOADED) {
			m_streamProperties = rtpSession.getSessionConfig();
			if (m_playlistSelected) {
				onFileConnected();
			}
		}
	}

	/**
	 * One or more queued errors lead to a disconnect with status 500, and the list is then
	 * cleared.
	 */
	public synchronized void handleContentErrors() {
		DownloadFailure error;

		if (!contentErrors.isEmpty()) {
			Logger2.debug("FileReaderThread",
					"Handling content errors.");
			for (int i = 0; i < contentErrors.size(); i++) {
				error = contentErrors.get(i);
				requestDisconnect(500);
			}
			contentErrors.clear();
		}
	}

	@Override
	public synchronized void onSessionDetached(
			RtpRepacketizer repacketizer, RtpSession track) {
		// If the session detaches before any stream properties were read, the playlist path cannot
		// finish, so the session ends with 500.
		if (m_state == STATE_PLAYLIST_LOADED && m_streamProperties == null) {
			Logger2.error("FileReaderThread",
					"Failed to extract stream properties: url=[" + track.getBuffer().uri + "]");
			requestDisconnect(500);
		}
	}

	/**
	 * Each pass waits for a signal, for at most 100 ms after the last delivery when active or 500
	 * ms when idle, and then runs pumpMedia, processRequests and handleContentErrors in that
	 * order. The finally block always runs onDisconnected, even after an exception, so the head
	 * request still receives a status.
	 */
	@Override
	public void run() {
		boolean idle;
		long timeout;

		Logger2.debug("FileReaderThread",
				"Starting thread=[" + this + "]");
		try {
			while (!m_finished) {
				idle = !(isPlaybackActive() && m_rtpStarted);
				if (!idle) {
					timeout = m_lastDeliverTime + 100
							- System.currentTimeMillis();
				} else {
					timeout = 500;
				}
				if (timeout > 0) {
					requestNotifier.waitFor(timeout);
				}
				pumpMedia();
				processRequests();
				handleContentErrors();
				if (m_disconnectRequested) {
					onDisconnected();
					m_finished = true;
				}
			}
		} catch (Exception ex) {
			Logger2.error("FileReaderThread", "HLS client error", ex);
		} finally {
			onDisconnected();
			m_finished = true;
		}
		Logger2.debug("FileReaderThread",
				"Exiting thread=[" + this + "]");
	}
}
