/*
 * Bridges one RTSP client session to an HLS source on a dedicated thread. RTSP requests queued by
 * enqueueRequest are answered from the run loop. A playlist manager, segment fetcher and parser
 * (the parser runs on its own thread) feed a repacketizer, whose RTP packets two delivery buffers
 * pace onto the shared response queue. An integer state drives the session: 1 before connecting, 2
 * while the first playlist loads, 3 while stream properties and bandwidth are probed, 4 ready for
 * DESCRIBE/SETUP, 5 playing, 6 paused, 0 after disconnect. Callbacks change that state and signal
 * the wakeup object, and most methods synchronize on this instance.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

class HlsRtspProxyThread extends Thread implements
HlsMediaParserListener, PlaylistListener, SegmentListener, RtpListener {
	/**
	 * Upper bound in ms on bandwidth probing: checkBandwidthDetection stops once the elapsed time
	 * plus one more average download would pass it.
	 */
	private final static int MAX_BW_DETECTION_TIME = 7000;
	
	/**
	 * Pacing period in ms while playing: the run loop sleeps until lastDeliveryTime plus this
	 * value before delivering again.
	 */
	private final static int CHECK_INTERVAL = 100;
	
	/**
	 * Minimum gap in ms of elapsed media time between the periodic RTCP sender reports sent from
	 * deliverPendingRtp.
	 */
	private final static int REPORT_INTERVAL = 500;
	
	/**
	 * isBufferReady allows another fetch only while the smaller buffered delay of the audio and
	 * video senders stays below this value.
	 */
	private final static int AUDIO_BUFFER_LEN = 90000;

	/**
	 * 5 × 1024 × 1024 bytes; new fetches stop once the audio and video senders together buffer
	 * this much.
	 */
	private final static int AUDIO_BUFFER_SIZE = 5242880; // bytes

	/**
	 * Buffer size handed to the repacketizer when SETUP assigns a video track.
	 */
	private final static int VIDEO_BUFFER_SIZE = 32 * 1024; // bytes

	/**
	 * Shared by every session; supplies the SSRC values and the random part of session ids.
	 */
	private static final Random random = new Random();

	/**
	 * Prefix for session ids, incremented by nextSessionId on each connect.
	 */
	private static int sessionCounter = 1;

	/**
	 * Set when the run loop ends; isStopped reports it to other threads.
	 */
	private boolean stopped = false;

	/**
	 * Raised by requestDisconnect; the run loop checks it after each pass and then closes the
	 * session.
	 */
	private boolean disconnectRequested = false;

	/**
	 * Starts at 1, so the first OPTIONS, DESCRIBE or SETUP calls startConnecting instead of being
	 * answered.
	 */
	private int state = 1;

	/**
	 * Status sent for every request once state is 0. startConnecting sets 200 and
	 * requestDisconnect overwrites it, so late requests get the status of the reason the session
	 * ended.
	 */
	private int errorStatus = 500;

	/**
	 * Gates deliverPendingRtp; becomes true only in startRtpDelivery, once the senders have been
	 * enabled.
	 */
	private boolean deliveryStarted;

	/**
	 * Progress of a ranged PLAY: 0 idle, 1 waiting for the cancelled download and parser work to
	 * stop, 2 parser reset and playlist repositioning pending, 3 waiting to trim packets around
	 * the seek point.
	 */
	private int seekPhase;

	/**
	 * Outgoing queue shared with the owner; responses, RTP and RTCP packets are all offered here,
	 * followed by notifier.signalAll.
	 */
	private CircularBuffer responseQueue;

	private BlockingSignal notifier;

	/**
	 * Incoming RTSP requests. processNextRequest only peeks at the head and removes it once a
	 * response exists, so a deferred request is retried on later passes.
	 */
	private CircularBuffer requestQueue;

	/**
	 * Signalled by enqueueRequest and the callbacks to cut the run loop's wait short.
	 */
	private BlockingSignal wakeup;

	/**
	 * Failures reported by callbacks. While the list is non-empty, reloadPlaylist and
	 * fetchNextSegment do nothing, and handleContentErrors turns any entry into a disconnect with
	 * status 500.
	 */
	private ArrayList<DownloadFailure> contentErrors;

	private RtpRepacketizer repacketizer;

	private RoundTripStatistics playlistRequestStage;

	private BitrateStatistics playlistReloadStage;

	private RoundTripStatistics mediaRequestStage;

	/**
	 * Download timings; checkBandwidthDetection reads its sample count and average to estimate
	 * server bandwidth.
	 */
	private BitrateStatistics mediaDownloadStage;

	private BitrateStatistics mediaParseStage;

	/**
	 * Fed segment size and duration by onSegmentComplete; its average becomes the selected variant
	 * id.
	 */
	private BitrateStatistics mediaSourceStage;

	private HlsPlaylistManager playlistLoader;

	private HlsMediaParser mediaParser;

	private SegmentFetcher mediaDownloader;

	private HlsMediaParserThread mediaProcessor;

	private RtspSession clientConfig;

	private String serverHeader;

	private String sessionId;

	/**
	 * RTP SSRC of the video stream, taken from randomPort and so between 1000 and 9999.
	 */
	private int videoSsrc;

	private int audioSsrc;

	private StreamChannel videoTrack;

	private StreamChannel audioTrack;

	/**
	 * Holds video RTP packets until the playback clock reaches them; it also counts delivered
	 * packets and bytes for sender reports.
	 */
	private RtpDeliveryBuffer videoSender;

	private RtpDeliveryBuffer audioSender;

	/**
	 * Playback clock that maps media timestamps to elapsed time. It drives pacing, RTP-Info, the
	 * Range header and RTCP timestamps.
	 */
	private PlaybackClock mediaTimeline;

	/**
	 * Whether the bitrate is measured by timing the first downloads. It comes from
	 * RtspProxy.isPrerollDisabled and is switched off by a bitrate hint.
	 */
	private boolean autoDetectBandwidth;

	/**
	 * Bits per second, logged divided by 1000 as kbps, so 1500000 logs as 1500 kbps; 0 means no
	 * usable hint or estimate.
	 */
	private int serverBitrate;

	private boolean bandwidthDetected;

	/**
	 * Wall-clock start of bandwidth probing; checkBandwidthDetection measures the detection period
	 * from here.
	 */
	private long detectionStartTime;

	/**
	 * Set by drainPackets once the video buffer is empty; deliverPendingRtp sends reports early
	 * only when both flags are true.
	 */
	private boolean videoDelivered;

	private boolean audioDelivered;

	/**
	 * True when a PLAY in paused state carries no Range; addRtpInfoHeader then leaves out rtptime
	 * and seq.
	 */
	private boolean resumeFromPause;

	/**
	 * Seek start in ms of NPT, or -1 when the current PLAY has no parsable range.
	 */
	private long seekNpt;

	private Timestamp33 seekStart;

	/**
	 * Six seconds of media after seekStart; if no video packet at or after seekStart appears,
	 * trimming waits until video reaches this point.
	 */
	private Timestamp33 seekEnd;

	/**
	 * Wall time of the last trimming attempt; discardExtraneousPackets runs at most once per
	 * second.
	 */
	private long seekTimestamp;

	/**
	 * PLAY request held while its seek completes; handlePlay answers it in state 5 and then clears
	 * it.
	 */
	private RtspMessage pendingPlay;

	/**
	 * Basis for the run loop's next wait while playing.
	 */
	private long lastDeliveryTime;

	/**
	 * Elapsed media time of the last sender reports, compared against REPORT_INTERVAL.
	 */
	private long lastReportTime;

	/**
	 * Stream description from the repacketizer, used to build the SDP. A variant switch clears it,
	 * and onSessionDetached treats null in state 3 as a failure.
	 */
	private SessionConfig streamProperties;

	/**
	 * Makes the end-of-playlist message log once; a playlist update or new playback clears it.
	 */
	private boolean endOfPlaylist;

	/**
	 * Playlist time offset of the segment last started. A seek target at or before it, and not
	 * behind the clock, is already buffered.
	 */
	private long mediaTimeOffset;

	/**
	 * Sequence number of the last finished media download, whether it failed or completed; -1
	 * before any.
	 */
	private int lastFailedSequence;

	/**
	 * Sequence number of the last segment the parser finished or failed on. In state 3, fetching
	 * resumes only when it equals lastFailedSequence.
	 */
	private int lastErrorSequence;

	/**
	 * Segment and position where a ranged PLAY resumes; fetchNextSegment consumes it when that
	 * segment comes up.
	 */
	private SegmentProgress pendingSeek;

	/**
	 * Wires the pipeline: playlist manager, then segment fetcher, then parser, then repacketizer,
	 * then the two senders, with both senders sharing the response queue and notifier. The parser
	 * thread starts here; the session thread itself still needs start(), and terminate stops the
	 * parser thread.
	 */
	public HlsRtspProxyThread(RtspSession config, CircularBuffer sendQueue,
			BlockingSignal thunk) {
		super("HLSClientThread");
		clientConfig = config;
		deliveryStarted = false;
		seekPhase = 0;
		responseQueue = sendQueue;
		notifier = thunk;
		requestQueue = new CircularBuffer();
		wakeup = new BlockingSignal();
		contentErrors = new ArrayList<DownloadFailure>();
		videoSsrc = randomPort();
		audioSsrc = randomPort();
		videoSender = new RtpDeliveryBuffer(
				responseQueue, notifier);
		audioSender = new RtpDeliveryBuffer(
				responseQueue, notifier);
		mediaTimeline = new PlaybackClock();
		repacketizer = new RtpRepacketizer(this,
				videoSsrc, videoSender, audioSsrc,
				audioSender);
		playlistRequestStage = new RoundTripStatistics(
				"PlaylistRequest", 5);
		playlistReloadStage = new BitrateStatistics(
				"PlaylistReload", 5);
		mediaRequestStage = new RoundTripStatistics(
				"MediaRequest", 10);
		mediaDownloadStage = new BitrateStatistics(
				"MediaDownload", 10);
		mediaParseStage = new BitrateStatistics(
				"MediaParse", 10);
		mediaSourceStage = new BitrateStatistics(
				"MediaSource", 10);
		playlistLoader = new HlsPlaylistManager(
				playlistRequestStage, playlistReloadStage,
				this);
		mediaParser = new HlsMediaParser(this,
				mediaParseStage, repacketizer);
		mediaDownloader = new SegmentFetcher(this,
				mediaRequestStage, mediaDownloadStage,
				mediaParser);
		mediaProcessor = new HlsMediaParserThread(
				mediaParser, mediaParseStage);
		mediaProcessor.start();
	}

	/**
	 * Builds an RTCP sender report from the SSRC, the NTP and RTP times, and the sender's
	 * delivered packet and byte counts. It tags the report with the track's channel and queues it.
	 * It returns 1 so callers can count reports.
	 */
	private int sendSenderReport(StreamChannel track,
			long ssrc, RtpDeliveryBuffer sender,
			NtpTimestamp ntpTime, Uint32Value rtpTime) {
		RtcpPacket srtcp = RtcpPacket.create(ssrc, ntpTime.seconds, ntpTime.fraction, rtpTime.getValue(), sender.getDeliveredPackets(), sender.getDeliveredBytes());
		RtpPacket packet = srtcp.toBytes();
		packet.setChannel(track, false);
		responseQueue.offer(packet);
		if (notifier != null) {
			notifier.signalAll();
		}
		return 1;
	}

	/**
	 * Only raises the flag and records the status. The run loop acts on the flag after its current
	 * pass, and the status answers any later requests.
	 */
	private synchronized void requestDisconnect(int status) {
		AppLog.debug("RP-RTSPProxy",
				"Requesting disconnect from HLS server.");
		disconnectRequested = true;
		errorStatus = status;
		wakeup.signalAll();
	}

	/**
	 * Keeps the first Server header seen. A bitrate hint comes from the HTTP response, or else
	 * from the client's request headers. For example, "1500000" gives 1500000 and turns off
	 * auto-detection. "-5" is clamped to 0, so the default variant is chosen. A non-numeric value
	 * throws and is ignored, leaving 0.
	 */
	private synchronized void readServerHeaders(
			ConnectionRequest http) {
		if (serverHeader == null) {
			try {
				serverHeader = http.getHeader("Server");
			} catch (IOException ignore) {
				MiscUtils.doNothing();
			}
		}
		autoDetectBandwidth = RtspProxy
				.isPrerollDisabled();
		serverBitrate = 0;
		try {
			String bitrate = http
					.getHeader("X-MMC-Bitrate"
							.toLowerCase());
			if (bitrate == null) {
				if (clientConfig.headers != null) {
					bitrate = clientConfig.headers
							.get("X-MMC-Bitrate"
									.toLowerCase());
				}
			}
			if (bitrate != null) {
				AppLog.info(
						"RP-RTSPProxy",
						"Detected server supplied bitrate hint: X-MMC-Bitrate=["
								+ bitrate + "]");
				serverBitrate = Math.max(0, Integer
						.parseInt(bitrate));
				autoDetectBandwidth = false;
			}
		} catch (Exception ignore) {
			MiscUtils.doNothing();
		}
	}

	/**
	 * A sender without a set-up track is emptied and disabled; the others are enabled with the
	 * clock's mapper. Backdating lastDeliveryTime by CHECK_INTERVAL makes the run loop's next wait
	 * zero, so delivery begins at once.
	 */
	private synchronized void startRtpDelivery(
			RtpSession baseStream) {
		AppLog.debug("RP-RTSPProxy",
				"Starting RTP packet delivery.");
		boolean deliverAudio = hasAudioStream();
		boolean deliverVideo = hasVideoStream();
		if (deliverAudio == false) {
			AppLog.debug("RP-RTSPProxy",
					"Discarding all RTP audio packets.");
			audioSender.discardAllPackets();
		}
		if (deliverVideo == false) {
			AppLog.debug("RP-RTSPProxy",
					"Discarding all RTP video packets.");
			videoSender.discardAllPackets();
		}
		if (deliverAudio) {
			AppLog.debug("RP-RTSPProxy",
					"Enabling RTP audio packet delivery.");
			audioSender.enableDelivery(audioTrack, true,
					mediaTimeline.getAudioMapper());
		} else {
			audioSender.disableDelivery();
		}
		if (deliverVideo) {
			AppLog.debug("RP-RTSPProxy",
					"Enabling RTP video packet delivery.");
			videoSender.enableDelivery(videoTrack, true,
					mediaTimeline.getVideoMapper());
		} else {
			videoSender.disableDelivery();
		}
		audioDelivered = false;
		videoDelivered = false;
		deliveryStarted = true;
		lastDeliveryTime = System.currentTimeMillis()
				- CHECK_INTERVAL;
		wakeup.signalAll();
	}

	/**
	 * Example: total 120000 ms and elapsed 30000 ms gives the formatted range 30000-120000,
	 * prefixed by "npt=" only when RtspProxy.isFlushOnTransport is set. A negative total duration
	 * yields the open range "now-".
	 */
	private synchronized void addRangeHeader(
			RtspMessage response, RtspMessage request) {
		long endTrim = playlistLoader.getTotalDuration();
		String prefix = "";
		if (RtspProxy.isFlushOnTransport()) {
			prefix = "npt=";
		}
		response.setHeader("range", endTrim >= 0 ? prefix
				+ RtspProxy.formatNptTime(mediaTimeline
						.getElapsedMillis())
				+ "-" + RtspProxy.formatNptTime(endTrim) : prefix
				+ "now-");
	}

	/**
	 * Acts only in states 4 and 6. handlePlay calls it on successive passes of the run loop; each
	 * call advances seekPhase until the state becomes 5. A break leaves the state unchanged, so
	 * the PLAY stays at the head of the queue.
	 */
	private synchronized void handlePlayRange(boolean resuming,
			String range) {
		switch (state) {
		case 4:
		case 6:
			if (seekPhase == 0) {
				// Resuming means a paused session with no Range; such a PLAY skips the seek
				// entirely.
				resumeFromPause = resuming && range == null;
				seekNpt = -1;
				seekStart = null;
				seekEnd = null;
				pendingSeek = null;
				if (range != null) {
					TimeRange tr = RtspProxy
							.parseNptRange(range);
					if (tr != null) {
						seekNpt = tr.start;
						seekStart = mediaTimeline
								.toTimestamp(seekNpt);
						pendingSeek = playlistLoader
								.getSegmentAt(seekNpt);
						// Sets the end of the trimming window. For example, a seek to 60000 ms
						// waits for video up to 66000 ms.
						long seekPos = seekNpt + 6000;
						seekEnd = mediaTimeline
								.toTimestamp(seekPos);
						// Backdated by one second so the first discardExtraneousPackets call
						// passes its once-per-second throttle.
						seekTimestamp = System
								.currentTimeMillis()
								- 1000;
					} else {
						AppLog.error(
								"RP-RTSPProxy",
								"Detected unsupported NPT range format: ["
										+ range + "]");
					}
				}
				// A seek is needed only when the clock has already run and a range was parsed.
				// Otherwise seekPhase stays 0 and playback starts from the buffered data.
				if (mediaTimeline.isStopped() == false
						&& seekNpt >= 0) {
					if (resumeFromPause == false) {
						// Target not behind the clock and not after the start of the segment being
						// fetched: the packets are already buffered or arriving, so only trimming
						// is needed.
						if (mediaTimeline.getCurrentTime()
								.isBeforeOrEqual(seekStart)
								&& seekNpt <= mediaTimeOffset) {
							seekPhase = 3;
						} else {
							// In-flight work must stop first: the parser is disabled and the
							// download cancelled, and later passes wait in phase 1.
							if (mediaDownloader.isBusy()
									|| mediaParser
											.getActiveCount() > 0) {
								seekPhase = 1;
								mediaParser.setEnabled(false);
								mediaDownloader.cancel();
								break;
							} else {
								seekPhase = 2;
							}
						}
					}
				}
			}
			// Still waiting for the cancelled download and parser work to drain.
			if (seekPhase == 1) {
				if (mediaDownloader.isBusy()
						|| mediaParser.getActiveCount() > 0) {
					break;
				}
				seekPhase = 2;
			}
			// Clears all parsed and buffered media, then points the playlist at the seek segment,
			// or at its reset position when no segment matched.
			if (seekPhase == 2) {
				AppLog.debug("RP-RTSPProxy",
						"Resetting media parser.");
				mediaParser.stop();
				mediaParser.setEnabled(true);
				AppLog.debug("RP-RTSPProxy",
						"Ending repacketization.");
				repacketizer.flush();
				AppLog.debug("RP-RTSPProxy",
						"Discarding all RTP audio packets.");
				audioSender.discardAllPackets();
				AppLog.debug("RP-RTSPProxy",
						"Discarding all RTP video packets.");
				videoSender.discardAllPackets();
				if (pendingSeek != null) {
					playlistLoader
							.seekToSegment(pendingSeek.segment);
				} else {
					playlistLoader.resetPosition();
				}
				seekPhase = 3;
				// Ends this pass so trimming starts on a later pass, once packets from the new
				// position exist.
				break;
			}
			// Stays here until discardExtraneousPackets has trimmed both senders at the seek
			// point.
			if (seekPhase == 3) {
				if (discardExtraneousPackets()) {
					seekPhase = 0;
				} else {
					break;
				}
			}
			// Reaching state 5 with pendingPlay set lets handlePlay send the answer on a later
			// pass.
			AppLog.debug("RP-RTSPProxy",
					"Starting playback from: url=["
							+ clientConfig.path + "]");
			state = 5;
			endOfPlaylist = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Sends every buffered packet due at the clock's current time. It returns true when the sender
	 * is empty afterwards.
	 */
	private boolean drainPackets(RtpDeliveryBuffer sender,
			Uint32Value time, String logName) {
		if (sender.getBufferedBytes() > 0) {
			sender.deliverPackets(mediaTimeline
					.getCurrentTime());
		}
		return sender.getBufferedBytes() <= 0;
	}

	/**
	 * Pairs the enqueue with a notifier signal so the owner picks the response up promptly.
	 */
	private synchronized void sendResponse(
			RtspMessage response) {
		responseQueue.offer(response);
		notifier.signalAll();
	}

	/**
	 * One RtpInfo object is reused for both tracks, and the entries are joined with ", ". When a
	 * sender has no packet yet (negative first sequence number), seq falls back to a value from
	 * the repacketizer. The header is only set if at least one entry is non-empty.
	 */
	private synchronized void addRtpInfoHeader(
			RtspMessage response, RtspMessage request) {
		boolean shouldAddRtpTime = !resumeFromPause;
		boolean shouldAddSeq = !resumeFromPause;
		StringBuilder rtpInfo = new StringBuilder();
		RtpInfo rtpLine = new RtpInfo();
		rtpLine.host = clientConfig.path;
		if (hasVideoStream()) {
			rtpLine.path = videoTrack.track.name;
			if (shouldAddRtpTime) {
				rtpLine.setRtpTime(mediaTimeline
						.getVideoTime().getValue());
			}
			if (shouldAddSeq) {
				int seq = videoSender.getFirstSeqNum();
				rtpLine
						.setSeq(seq < 0 ? repacketizer
								.getVideoInitialSequence() : seq);
			}
			String value = rtpLine.toHeaderValue();
			if (value.length() > 0) {
				rtpInfo.append(value);
			}
		}
		if (hasAudioStream()) {
			rtpLine.path = audioTrack.track.name;
			if (shouldAddRtpTime) {
				rtpLine.setRtpTime(mediaTimeline
						.getAudioTime().getValue());
			}
			if (shouldAddSeq) {
				int seq = audioSender.getFirstSeqNum();
				rtpLine
						.setSeq(seq < 0 ? repacketizer
								.getAudioSampleDuration() : seq);
			}
			String value = rtpLine.toHeaderValue();
			if (value.length() > 0) {
				if (rtpInfo.length() > 0) {
					rtpInfo.append(", ");
				}
				rtpInfo.append(value);
			}
		}
		if (rtpInfo.length() > 0) {
			response.setHeader("rtp-info",
					rtpInfo.toString());
		}
	}

	/**
	 * In state 1, returns null, so the request stays queued while connecting begins. States 2 and
	 * 3 never reach this method, and state 0 is answered by processNextRequest.
	 */
	private synchronized RtspMessage handleOptions(
			RtspMessage request) {
		RtspMessage response = null;
		switch (state) {
		case 1:
			startConnecting();
			break;
		case 4:
		case 5:
		case 6:
			response = RtspProxy.createResponse(request,
					200);
			addServerHeader(response);
			response.setHeader("public",
					"OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN");
			break;
		}
		return response;
	}

	/**
	 * Builds the SDP from the stream properties and the total duration. The properties also travel
	 * as user data on the response.
	 */
	private synchronized RtspMessage handleDescribe(
			RtspMessage request) {
		RtspMessage response = null;
		switch (state) {
		case 1:
			startConnecting();
			break;
		case 4:
		case 5:
		case 6:
			response = RtspProxy.createResponse(request,
					200);
			addServerHeader(response);
			response
					.setHeader("Content-Type",
							"application/sdp");
			response.setHeader("content-base",
					clientConfig.host);
			response.setBody(RtspProxy.buildSdp(
					streamProperties,
					playlistLoader.getTotalDuration(),
					sessionId, clientConfig.host));
			response.setUserData(streamProperties);
			break;
		}
		return response;
	}

	/**
	 * Track index 1 assigns the audio channel and 2 the video channel; any other index is still
	 * answered 200 without assigning. SETUP after playback has started gets 455.
	 */
	private synchronized RtspMessage handleSetup(
			RtspMessage request) {
		StreamChannel channel = null;
		RtspMessage response = null;
		switch (state) {
		case 1:
			startConnecting();
			break;
		case 4:
			channel = (StreamChannel) request.getUserData();
			if (channel != null) {
				switch (channel.getTrack().index) {
				case 1:
					audioTrack = channel;
					break;
				case 2:
					videoTrack = channel;
					repacketizer.setBufferSize(VIDEO_BUFFER_SIZE);
					break;
				}
			}
			response = RtspProxy.createResponse(request,
					200);
			addServerHeader(response);
			addSessionHeader(response);
			break;
		case 5:
		case 6:
			response = RtspProxy.createResponse(request,
					455);
			addServerHeader(response);
			break;
		}
		return response;
	}

	/**
	 * Handles at most one request per call. States 2 and 3 hold requests back, and state 0 answers
	 * all of them with errorStatus. A null response leaves the request at the head for the next
	 * pass.
	 */
	private synchronized void processNextRequest() {
		RtspMessage request;
		RtspMessage response;
		String method;
		switch (state) {
		case 2:
		case 3:
			return;
		}
		if ((request = (RtspMessage) requestQueue.peek()) == null) {
			return;
		}
		method = request.getFirstToken();
		response = null;
		if (state == 0) {
			response = RtspProxy.createResponse(request,
					errorStatus);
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
			// TEARDOWN is answered first; the disconnect then takes effect at the end of this run
			// loop pass.
			requestDisconnect(200);
		} else {
			response = RtspProxy.createResponse(request,
					501);
			addServerHeader(response);
		}
		if (response != null) {
			requestQueue.remove();
			sendResponse(response);
		}
	}

	/**
	 * In states 4 and 6, the request is stored and null is returned, so it stays queued while
	 * handlePlayRange runs. Once state is 5, later passes answer it when packets are buffered. A
	 * PLAY while already playing first pauses; the next pass handles it in state 6.
	 */
	private synchronized RtspMessage handlePlay(
			RtspMessage request) {
		RtspMessage response = null;
		switch (state) {
		case 1:
			response = RtspProxy.createResponse(request,
					455);
			break;
		case 5:
			if (pendingPlay == null) {
				pausePlayback();
			} else {
				// Waits until the repacketizer is ready and every set-up track has buffered
				// packets, so RTP-Info can report real sequence numbers.
				if (isDeliveryBlocked() == false) {
					response = RtspProxy.createResponse(request,
							200);
					addServerHeader(response);
					addSessionHeader(response);
					addRtpInfoHeader(response, request);
					addRangeHeader(response, request);
					pendingPlay = null;
					seekPhase = 0;
					// a stream parsed whole before PLAY gives no later repacketizer notice to start it
					if (deliveryStarted == false) {
						startRtpDelivery(null);
					}
				}
			}
			break;
		case 4:
			pendingPlay = request;
			handlePlayRange(false, request
					.getHeader("range"));
			break;
		case 6:
			pendingPlay = request;
			handlePlayRange(true, request
					.getHeader("range"));
			break;
		}
		return response;
	}

	/**
	 * Starts a load only with no content errors, a loader ready to load, and no download in
	 * progress. In state 2 the client's stream type is used once and then cleared. Later reloads
	 * happen whenever the loader reports one is due, and a failure to start becomes a content
	 * error.
	 */
	private synchronized void reloadPlaylist() {
		if (hasContentErrors() == false) {
			if (playlistLoader.isReadyToLoad()) {
				if (mediaDownloader.isBusy() == false) {
					try {
						if (state == 2) {
							playlistLoader
									.startLoading(clientConfig.streamType);
							clientConfig.streamType = null;
						}
						if (playlistLoader.shouldReload()) {
							playlistLoader.startLoading(null);
						}
					} catch (Exception err) {
						AppLog.error(
								"RP-RTSPProxy",
								"Failed to start reloading of playlist: url=["
										+ playlistLoader
												.getCurrentUrl()
										+ "]", err);
						handleContentError(DownloadFailure
								.forPlaylist(playlistLoader
										.getCurrentUrl(),
										false, err));
					}
				}
			}
		}
	}

	/**
	 * Only a playing session can pause; any other state gets 455.
	 */
	private synchronized RtspMessage handlePause(
			RtspMessage request) {
		int status = 455;
		if (state == 5) {
			pausePlayback();
			status = 200;
		}
		RtspMessage response = RtspProxy.createResponse(request,
				status);
		addServerHeader(response);
		return response;
	}

	/**
	 * Decides whether another segment may be fetched. Seek phases 1 and 2 block it, and phase 3
	 * allows it so trimming gets data. In state 3, a new fetch is allowed once bandwidth is known,
	 * or after the parser has finished the last download, so probing fetches one segment at a
	 * time.
	 */
	private synchronized boolean isBufferReady() {
		long delay;
		long unsentAudio = -1;
		long buffered = 0;
		switch (seekPhase) {
		case 0:
			break;
		case 1:
		case 2:
			return false;
		case 3:
			return true;
		}
		if (state == 3) {
			if (bandwidthDetected) {
				return true; // bandwidth detected
			}
			if (lastFailedSequence < 0
					|| lastFailedSequence == lastErrorSequence) {
				return true;
			}
			return false;
		}

		// Outside playing and paused, nothing is fetched, so a session in state 4 downloads
		// nothing until PLAY.
		switch (state) {
		case 5:
		case 6:
			break;
		default:
			return false;
		}
		if (hasAudioStream()) {
			buffered += audioSender.getBufferedBytes();
			unsentAudio = audioSender.computeDelay(
					mediaTimeline.getCurrentTime());
		}
		// With only audio the audio delay is used; with video the smaller of the two. Example:
		// audio 50000, video 120000 gives 50000, which is below 90000, so fetching continues if
		// under 5242880 bytes. With no tracks, delay is -1 and fetching is allowed.
		delay = unsentAudio;
		if (hasVideoStream()) {
			buffered += videoSender.getBufferedBytes();
			delay = videoSender.computeDelay(
					mediaTimeline.getCurrentTime());
			if (unsentAudio >= 0) {
				delay = Math.min(unsentAudio, delay);
			}
		}
		if (delay < AUDIO_BUFFER_LEN
				&& buffered < AUDIO_BUFFER_SIZE) {
			return true;
		}
		return false;
	}

	/**
	 * Always 200; processNextRequest requests the disconnect.
	 */
	private synchronized RtspMessage handleTeardown(
			RtspMessage request) {
		RtspMessage response = RtspProxy.createResponse(request,
				200);
		addServerHeader(response);
		return response;
	}

	/**
	 * Fetches only when there are no errors, no playlist load is running or due, the fetcher is
	 * idle, and isBufferReady agrees. A null next segment means the playlist is exhausted for now.
	 * A failure to start the download becomes a content error.
	 */
	private synchronized void fetchNextSegment() {
		int startOffset = 0;
		if (hasContentErrors() == false
				&& playlistLoader.isLoading() == false
				&& playlistLoader.shouldReload() == false
				&& mediaDownloader.isIdle()
				&& isBufferReady()) {
			MediaSegment segment = playlistLoader.nextSegment(true);
			if (segment == null) {
				if (endOfPlaylist == false) {
					endOfPlaylist = true;
					AppLog.debug("RP-RTSPProxy",
							"Reached the end of the playlist.");
				}
			} else {
				try {
					// resume inside the segment that the pending seek points to
					if (pendingSeek != null
							&& pendingSeek.segment == segment) {
						startOffset = pendingSeek.percentComplete;
						pendingSeek = null;
					}
					mediaDownloader.start(segment, startOffset);
				} catch (Exception err) {
					handleContentError(DownloadFailure.forSegment(
							segment, false, err));
				}
			}
		}
	}

	/**
	 * Called from onFinish after each segment parsed during probing. Probing continues while fewer
	 * than 4 downloads have been sampled and one more download still fits in 7000 ms. Example:
	 * 3000 ms with 2 samples projects 4500 ms, so probing continues.
	 */
	private synchronized void checkBandwidthDetection() {
		if (bandwidthDetected) {
			return;
		}
		int samplesReceived = mediaDownloadStage.getSampleCount();
		boolean extendDetection = samplesReceived < 4;
		long detectionPeriod = System.currentTimeMillis()
				- detectionStartTime;
		long estimatedDuration;
		if (samplesReceived > 0) {
			estimatedDuration = detectionPeriod
					/ samplesReceived;
		} else {
			estimatedDuration = 0;
		}
		if (samplesReceived > 0
				&& extendDetection
				&& (detectionPeriod + estimatedDuration) <= MAX_BW_DETECTION_TIME) {
			AppLog.info("RP-RTSPProxy",
					"Continuing bandwidth auto-detection.");
		} else {
			// Discounts the average by sample count, 50 + 30·n/4 percent with integer division: 1
			// sample gives 57%, 2 give 65%, 3 give 72%, 4 give 80%. The average is widened to long
			// before multiplying.
			serverBitrate = (int) (((long) mediaDownloadStage.getAverage())
					* (50 + ((30 * mediaDownloadStage.getSampleCount()) / 4)) / 100);
			AppLog
					.info("RP-RTSPProxy",
							"Bandwidth auto-detection finished, detectionPeriod=["
									+ detectionPeriod
									+ " msecs], estimatedBandwidth=["
									+ (serverBitrate / 1000) + " kbps]");
			bandwidthDetected = true;
			PlaylistVariant oldVariant = playlistLoader
					.getCurrentVariant();
			PlaylistVariant newVariant = playlistLoader
					.selectVariantForBandwidth(serverBitrate);
			// Same variant: the already parsed stream is usable, so the session connects now.
			// Otherwise the new variant is loaded, and all parsed state is dropped so
			// onReadyToStream fires again from the new media.
			if (oldVariant == newVariant) {
				onConnected();
			} else {
				// An ended playlist is rewound, and the sequence trackers are reset so
				// isBufferReady in state 3 lets the new variant fetch.
				if (playlistLoader.isEnded()) {
					playlistLoader.resetPosition();
					lastFailedSequence = -1;
					lastErrorSequence = -1;
				}
				playlistLoader.switchVariant(newVariant);
				streamProperties = null;
				AppLog.debug("RP-RTSPProxy",
						"Discarding all RTP audio packets.");
				audioSender.discardAllPackets();
				AppLog.debug("RP-RTSPProxy",
						"Discarding all RTP video packets.");
				videoSender.discardAllPackets();
				AppLog.debug("RP-RTSPProxy",
						"Resetting repacketizer.");
				repacketizer.reset();
			}
		}
	}

	/**
	 * Echoes the upstream Server header when one was captured, else a fixed name.
	 */
	private synchronized void addServerHeader(
			RtspMessage response) {
		response.setHeader("Server",
				serverHeader != null ? serverHeader
						: "Sample HLS to RTSP proxy");
	}

	/**
	 * Only effective in state 1. It clears statistics, errors and download state, and sets the
	 * playlist URL. Moving to state 2 makes reloadPlaylist start the first load on a later pass.
	 */
	private synchronized void startConnecting() {
		if (state == 1) {
			AppLog.debug("RP-RTSPProxy",
					"Connecting to HLS server: url=["
							+ clientConfig.path + "]");
			state = 2;
			errorStatus = 200;
			endOfPlaylist = false;
			mediaTimeOffset = 0;
			lastFailedSequence = -1;
			lastErrorSequence = -1;
			bandwidthDetected = false;
			contentErrors.clear();
			playlistRequestStage.reset();
			playlistReloadStage.reset();
			mediaRequestStage.reset();
			mediaDownloadStage.reset();
			mediaParseStage.reset();
			mediaSourceStage.reset();
			mediaParser.stop();
			mediaDownloader.close();
			playlistLoader.setPlaylistUrl(clientConfig.path);
		}
	}

	/**
	 * RTSP session header with a fixed timeout of 79 seconds.
	 */
	private synchronized void addSessionHeader(
			RtspMessage response) {
		response
				.setHeader("session",
						sessionId
								+ ";timeout=79");
	}

	/**
	 * Reached from onReadyToStream or checkBandwidthDetection once stream properties and bandwidth
	 * are both settled. It configures the clock from the repacketizer's first timestamps and moves
	 * to state 4, so held requests are answered.
	 */
	private synchronized void onConnected() {
		sessionId = nextSessionId();
		mediaTimeline.configure(repacketizer.hasVideo(),
				repacketizer.getVideoFirstTimestamp(), repacketizer
						.hasAudio(), repacketizer
						.getAudioFirstTime(), repacketizer
						.getAudioTimeScale());
		AppLog.debug("RP-RTSPProxy",
				"Connected to HLS server: url=["
						+ clientConfig.path + "]");
		state = 4;
		wakeup.signalAll();
	}

	/**
	 * Moves any active state to 0 and immediately answers the head request with errorStatus. The
	 * run loop calls this on disconnect and again in its finally block; the second call finds
	 * state 0 and does nothing.
	 */
	private synchronized void onDisconnected() {
		if (disconnectRequested) {
			disconnectRequested = false;
		}
		switch (state) {
		case 0:
		case 1:
			break;
		default:
			state = 0;
			AppLog.debug("RP-RTSPProxy",
					"Disconnected from HLS server: url=["
							+ clientConfig.path + "]");
			processNextRequest();
			break;
		}
	}

	/**
	 * True while the repacketizer is not ready or any set-up track still has an empty sender.
	 */
	private synchronized boolean isDeliveryBlocked() {
		return !repacketizer.isReady()
				|| (hasVideoStream() && videoSender
						.getBufferedBytes() <= 0)
				|| (hasAudioStream() && audioSender
						.getBufferedBytes() <= 0);
	}

	/**
	 * Playing means state 5 with the PLAY response already sent.
	 */
	private synchronized boolean isPlaying() {
		return state == 5
				&& pendingPlay == null;
	}

	private synchronized boolean hasAudioStream() {
		return audioTrack != null;
	}

	private synchronized boolean hasVideoStream() {
		return videoTrack != null;
	}

	/**
	 * Sends one report per set-up track, all sharing a single NTP time. It returns the number sent
	 * (0 to 2) and records the elapsed time for the REPORT_INTERVAL check.
	 */
	private int sendAllSenderReports() {
		int deliveredFrames = 0;
		long deliveryTime = mediaTimeline.getElapsedMillis();

		NtpTimestamp ntpTime = mediaTimeline.getNtpTime();
		if (hasAudioStream()) {
			AppLog.debug("RP-RTSPProxy",
					"in deliverRTCPSenderReports shouldDeliverAudio");
			Uint32Value time = mediaTimeline.getAudioTime();
			deliveredFrames += sendSenderReport(
					audioTrack, audioSsrc, audioSender,
					ntpTime, time);
		}
		if (hasVideoStream()) {
			AppLog.debug("RP-RTSPProxy",
					"in deliverRTCPSenderReports shouldDeliverVideo");
			Uint32Value time = mediaTimeline.getVideoTime();
			deliveredFrames += sendSenderReport(
					videoTrack, videoSsrc, videoSender,
					ntpTime, time);
		}
		lastReportTime = deliveryTime;
		return deliveredFrames;
	}

	/**
	 * Runs every loop pass but acts only while playing with delivery started. The first pass
	 * starts the clock and a pass after a pause resumes it, each sending sender reports at once.
	 * Other passes let the senders set the clock's limit and then advance it.
	 */
	private void deliverPendingRtp() {
		if (state != 5) {
			return;
		}
		if (deliveryStarted == false || isPlaying() == false) {
			return;
		}
		boolean deliverAudio, deliverVideo;
		if (mediaTimeline.isStopped()) {
			mediaTimeline.start();
			sendAllSenderReports();
		} else if (mediaTimeline.isPaused()) {
			mediaTimeline.resume();
			sendAllSenderReports();
		} else {
			mediaTimeline.updateLimit(
					hasAudioStream() ? audioSender : null,
					hasVideoStream() ? videoSender : null);
			mediaTimeline.advance();
		}
		if (hasAudioStream()) {
			audioDelivered = drainPackets(audioSender,
					mediaTimeline.getAudioTime(), "audio");
		}
		if (hasVideoStream()) {
			videoDelivered = drainPackets(videoSender,
					mediaTimeline.getVideoTime(), "video");
		}
		lastDeliveryTime = mediaTimeline.getStartMillis();
		// Reports go out early when both senders are empty, which can only happen with both tracks
		// set up; otherwise after REPORT_INTERVAL ms of media time.
		deliverAudio = audioDelivered && videoDelivered;
		deliverVideo = mediaTimeline.getElapsedMillis()
				>= lastReportTime + (REPORT_INTERVAL);
		if (deliverAudio || deliverVideo) {
			sendAllSenderReports();
		}
	}

	/**
	 * More media may still arrive: another playlist segment, a running download or active parser
	 * work.
	 */
	private synchronized boolean hasPendingMedia() {
		return playlistLoader.nextSegment(false) != null
				|| mediaDownloader.isBusy()
				|| mediaParser.getActiveCount() > 0;
	}

	/**
	 * Throttled to once per second, and waits until every set-up track has buffered data. Example:
	 * seek to 60 s, first video packet after it at 61.2 s, audio only up to 60.5 s with media
	 * pending means wait. Once audio passes 61.2 s, both senders drop everything before 61.2 s and
	 * the clock jumps there.
	 */
	private synchronized boolean discardExtraneousPackets() {
		Timestamp33 seekPoint;
		long currentTime = System.currentTimeMillis();
		if (currentTime < seekTimestamp + 1000) {
			return false;
		}
		seekTimestamp = currentTime;
		if (hasVideoStream()) {
			if (videoSender.getBufferedBytes() <= 0) {
				return false;
			}
		}
		if (hasAudioStream()) {
			if (audioSender.getBufferedBytes() <= 0) {
				return false;
			}
		}
		seekPoint = seekStart;
		if (hasVideoStream()) {
			Timestamp33 firstPacketTime = videoSender
					.findNextPacketTime(seekStart);
			if (firstPacketTime != null) {
				if (hasAudioStream()
						&& audioSender.getLastTime().isBefore(
								firstPacketTime)
						&& hasPendingMedia()) {
					return false;
				}
				// Cutting at the first video packet found keeps audio and video starting together.
				seekPoint = firstPacketTime;
			} else if (videoSender.getLastTime().isBefore(
					seekEnd)
					&& hasPendingMedia()) {
				return false;
			}
		}
		AppLog.debug("RP-RTSPProxy",
				"Discarding extraneous RTP audio packets.");
		audioSender.discardPacketsBefore(seekPoint);
		AppLog.debug("RP-RTSPProxy",
				"Discarding extraneous RTP video packets.");
		videoSender.discardPacketsBefore(seekPoint);
		mediaTimeline.setTime(seekPoint);
		return true;
	}

	/**
	 * Only a playing session pauses; the clock stops so delivery and reports halt.
	 */
	private synchronized void pausePlayback() {
		switch (state) {
		case 5:
			AppLog.debug("RP-RTSPProxy",
					"Pausing playback from: url=["
							+ clientConfig.path + "]");
			state = 6;
			mediaTimeline.pause();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a value from 1000 to 9999, used here as an SSRC.
	 */
	private static int randomPort() {
		return random.nextInt(9000) + 1000;
	}

	/**
	 * Concatenates the counter with the absolute value of a random int. For example, counter 3 and
	 * random -42 give "342".
	 */
	private static String nextSessionId() {
		return Integer.toString(sessionCounter++)
				+ Integer.toString(Math.abs(random
						.nextInt()));
	}

	/**
	 * Only records the failure and wakes the loop; handleContentErrors performs the disconnect.
	 */
	public synchronized void handleContentError(
			DownloadFailure failure) {
		AppLog.debug("RP-RTSPProxy",
				"Raised content error: " + failure.describe());
		contentErrors.add(failure);
		wakeup.signalAll();
	}

	@Override
	public synchronized void onStart(HlsMediaParser parser,
			PacketSource source) {
	}

	/**
	 * Records the sequence so the state-3 fetch gate sees the parser done with it. During seek
	 * phase 1 the error follows the deliberate cancel, so it is not treated as a content error.
	 */
	@Override
	public synchronized void onError(HlsMediaParser parser,
			PacketSource source, Exception err) {
		AppLog.error("RP-RTSPProxy",
				"Failed to parse media file: url=["
						+ source.getBuffer().uri + "]", err);
		lastErrorSequence = source.getBuffer().sequenceNumber;
		if (seekPhase != 1) {
			handleContentError(DownloadFailure.forSegment(source
					.getBuffer(), true, err));
		}
	}

	@Override
	public synchronized void onPlaylistRequested(
			HlsPlaylistManager parser, ConnectionRequest http) {
		AppLog.debug("RP-RTSPProxy",
				"Start reloading playlist: url=["
						+ http.getUrl() + "]");
	}

	@Override
	public synchronized void onPlaylistError(
			HlsPlaylistManager parser, ConnectionRequest http,
			Exception err) {
		AppLog.error("RP-RTSPProxy",
				"Failed to reload playlist: url=["
						+ http.getUrl() + "]", err);
		handleContentError(DownloadFailure.forPlaylist(http.getUrl(), false, err));
	}

	/**
	 * In state 2, the first loaded playlist chooses the variant. Auto-detection starts from the
	 * default variant and a timer. A bitrate hint selects by that bitrate. Otherwise the default
	 * is used. A playlist without variants needs no detection. State 3 follows only when a
	 * playlist was actually loaded.
	 */
	@Override
	public synchronized void onPlaylistUpdated(
			HlsPlaylistManager parser, ConnectionRequest http,
			boolean updated) {
		boolean loadedPlaylist = parser.hasPlaylist();
		boolean loadedMediaPlaylist = parser.hasMediaPlaylist();
		boolean endMarkerReached = parser.isEnded();
		AppLog.debug(
				"RP-RTSPProxy",
				"End reloading playlist: Changed=["
						+ updated
						+ "], LoadedBaseURL=["
						+ loadedPlaylist
						+ "], LoadedPlaylist=["
						+ loadedMediaPlaylist
						+ "], EndMarker=["
						+ endMarkerReached
						+ "], ReloadDelay=["
						+ parser.getRefreshInterval()
						+ " msecs]");
		AppLog.debug("RP-RTSPProxy", "* "
				+ playlistRequestStage.describe());
		AppLog.debug("RP-RTSPProxy", "* "
				+ playlistReloadStage.describe());
		if (state == 2) {
			readServerHeaders(http);
			if (parser.hasPlaylist()) {
				if (parser.hasVariants()) {
					if (bandwidthDetected == false) {
						if (autoDetectBandwidth) {
							bandwidthDetected = false;
							AppLog.info("RP-RTSPProxy",
									"Auto-detecting available bandwidth, maxDetectionPeriod=["
											+ MAX_BW_DETECTION_TIME
											+ " msecs]");
							detectionStartTime = System
									.currentTimeMillis();
							parser.switchVariant(parser
									.getDefaultVariant());
						} else if (serverBitrate > 0) {
							bandwidthDetected = true;
							AppLog
									.info(
											"RP-RTSPProxy",
											"Server hinted bandwidth=["
													+ (serverBitrate / 1000)
													+ " kbps]");
							parser.switchVariant(parser
									.selectVariantForBandwidth(serverBitrate));
						} else {
							bandwidthDetected = true;
							AppLog.info("RP-RTSPProxy",
									"Selecting default playlist.");
							parser.switchVariant(parser
									.getDefaultVariant());
						}
					}
				} else {
					bandwidthDetected = true;
					autoDetectBandwidth = false;
					serverBitrate = 0;
				}
				state = 3;
			}
		}
		endOfPlaylist = false;
		wakeup.signalAll();
	}

	/**
	 * Records the playlist offset of the segment being downloaded, for key files as well;
	 * handlePlayRange compares seek targets against it.
	 */
	@Override
	public synchronized void onSegmentStart(
			MediaSegment segment, boolean keyFile,
			SegmentFetcher source, ConnectionRequest http) {
		long size = http.getContentLength();
		String url = http.getUrl();
		if (keyFile) {
			AppLog.debug("RP-RTSPProxy",
					"Downloading decryption key: length=["
							+ size + " bytes], url=[" + url
							+ "]");
		} else {
			AppLog.debug("RP-RTSPProxy",
					"Downloading media file: length=["
							+ size + " bytes], url=[" + url
							+ "]");
		}
		mediaTimeOffset = playlistLoader
				.getSegmentOffset(segment);
	}

	/**
	 * Only media failures update lastFailedSequence. Failures during seek phase 1 come from the
	 * deliberate cancel and are not treated as content errors.
	 */
	@Override
	public synchronized void onSegmentError(
			MediaSegment segment, boolean keyFile,
			SegmentFetcher source, ConnectionRequest http,
			Exception err) {
		String url = http.getUrl();
		if (keyFile) {
			AppLog.error("RP-RTSPProxy",
					"Failed to download decryption key: url=["
							+ url + "]", err);
		} else {
			AppLog.error("RP-RTSPProxy",
					"Failed to download media file: url=["
							+ url + "]", err);
		}
		if (!keyFile) {
			lastFailedSequence = segment.sequenceNumber;
		}
		if (seekPhase != 1) {
			handleContentError(DownloadFailure.forSegment(
					segment, false, err));
		}
	}

	/**
	 * Delivery starts lazily when the first stream appears during playback; handlePlay covers
	 * streams that appeared before PLAY.
	 */
	@Override
	public synchronized void onSessionAttached(
			RtpRepacketizer parser, RtpSession stream) {
		if (isPlaying()) {
			if (deliveryStarted == false) {
				startRtpDelivery(stream);
			}
		}
	}

	/**
	 * Same lazy start as onSessionAttached, triggered by parsed data arriving during playback.
	 */
	@Override
	public synchronized void onDataProgress(
			RtpRepacketizer repacketizer, RtpSession streamInfo,
			long startTime, long endTime) {
		if (isPlaying()) {
			if (deliveryStarted == false) {
				startRtpDelivery(streamInfo);
			}
		}
	}

	@Override
	public void onPacket(RtpRepacketizer parser,
			RtpSession streamInfo, RtpStreamEnd endEvent) {
	}

	/**
	 * Entry point for the owner's thread; the run loop picks the request up on its next pass.
	 */
	public synchronized void enqueueRequest(
			RtspMessage request) {
		requestQueue.offer(request);
		wakeup.signalAll();
	}

	/**
	 * Not synchronized; reads the flag the run loop sets on exit.
	 */
	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Stops the parser thread and requests a disconnect with 455; the run loop exits after its
	 * current pass.
	 */
	public synchronized void terminate() {
		mediaProcessor.stop();
		requestDisconnect(455);
	}

	/**
	 * During probing, each parsed segment feeds bandwidth detection. Otherwise, the last playlist
	 * segment flushes the repacketizer so its tail packets are emitted. Recording the sequence
	 * reopens the state-3 fetch gate.
	 */
	@Override
	public synchronized void onFinish(HlsMediaParser parser,
			PacketSource source) {
		if (state == 3
				&& bandwidthDetected == false) {
			checkBandwidthDetection();
		} else if (playlistLoader.isLastSegment(source
				.getBuffer())) {
			try {
				AppLog.debug("RP-RTSPProxy",
						"Ending repacketization.");
				repacketizer.flush();
			} catch (Exception err) {
				AppLog.error("RP-RTSPProxy",
						"Failed to end repacketization",
						err);
			}
		}
		lastErrorSequence = source.getBuffer().sequenceNumber;
		wakeup.signalAll();
	}

	/**
	 * For media files, records a size-and-duration bitrate sample; the running average becomes the
	 * selected variant id when variants exist. It also sets lastFailedSequence, so that field
	 * tracks the last finished download.
	 */
	@Override
	public synchronized void onSegmentComplete(
			MediaSegment segment, boolean keyFile,
			SegmentFetcher source, ConnectionRequest http) {
		if (!keyFile) {
			mediaSourceStage.addBitrateSample(http.getContentLength(),
					segment.getDurationMillis());
			if (playlistLoader.hasVariants()) {
				playlistLoader
						.setSelectedVariantId((int) mediaSourceStage
								.getAverage());
			}
		}
		String url = http.getUrl();
		if (keyFile) {
			AppLog.debug("RP-RTSPProxy",
					"Downloaded decryption key: url=[" + url
							+ "]");
		} else {
			AppLog.debug("RP-RTSPProxy",
					"Downloaded media file: url=[" + url
							+ "]");
			AppLog.debug("RP-RTSPProxy", "* "
					+ mediaRequestStage.describe());
			AppLog.debug("RP-RTSPProxy", "* "
					+ mediaDownloadStage.describe());
			AppLog.debug("RP-RTSPProxy", "* "
					+ mediaSourceStage.describe());
		}
		if (!keyFile) {
			lastFailedSequence = segment.sequenceNumber;
		}
		wakeup.signalAll();
	}

	/**
	 * Captures the stream description in state 3, but connects only once bandwidth is settled;
	 * otherwise checkBandwidthDetection connects later.
	 */
	@Override
	public synchronized void onReadyToStream(
			RtpRepacketizer parser, RtpSession streamInfo) {
		if (state == 3) {
			streamProperties = repacketizer
					.getSessionConfig();
			if (bandwidthDetected) {
				onConnected();
			}
		}
	}

	/**
	 * A stream ending in state 3 before any description was captured means no usable media, so the
	 * session disconnects with 500.
	 */
	@Override
	public synchronized void onSessionDetached(
			RtpRepacketizer parser, RtpSession streamInfo) {
		if (state == 3
				&& streamProperties == null) {
			AppLog.error(
					"RP-RTSPProxy",
					"Failed to extract stream properties: url=["
							+ streamInfo.getBuffer().uri
							+ "]");
			requestDisconnect(500);
		}
	}

	public synchronized boolean hasContentErrors() {
		return !contentErrors.isEmpty();
	}

	/**
	 * Any recorded error disconnects with status 500; repeated entries repeat the same request,
	 * and the list is cleared afterwards.
	 */
	public synchronized void handleContentErrors() {
		if (!contentErrors.isEmpty()) {
			DownloadFailure error;
			AppLog.debug("RP-RTSPProxy",
					"Handling content errors.");
			for (int i = 0; i < contentErrors.size(); i++) {
				error = contentErrors.get(i);
				requestDisconnect(500);
			}
			contentErrors.clear();
		}
	}

	/**
	 * Each pass waits until the next pacing tick while playing, or up to 500 ms otherwise, and
	 * wakes early on any signal. It then delivers RTP, answers one request, reloads the playlist,
	 * fetches a segment and handles errors, in that order. The finally block disconnects even if a
	 * step throws.
	 */
	@Override
	public void run() {
		long delay;
		AppLog.debug("RP-RTSPProxy", "Starting thread=[" + this + "]");
		try {
			while (!stopped) {
				if (isPlaying() && deliveryStarted) {
					delay = lastDeliveryTime + CHECK_INTERVAL
							- System.currentTimeMillis();
				} else {
					delay = 500;
				}
				if (delay > 0) {
					wakeup.waitFor(delay);
				}
				deliverPendingRtp();
				processNextRequest();
				reloadPlaylist();
				fetchNextSegment();
				handleContentErrors();
				if (disconnectRequested) {
					onDisconnected();
					stopped = true;
				}
			}
		} catch (Exception err) {
			AppLog.error("RP-RTSPProxy", "HLS client error",
					err);
		} finally {
			onDisconnected();
			stopped = true;
		}
		AppLog.debug("RP-RTSPProxy", "Exiting thread=[" + this
				+ "]");
	}
}
