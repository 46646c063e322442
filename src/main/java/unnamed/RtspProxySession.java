/*
 * Runs one client's RTSP proxy session on its own thread. It reads RTSP requests and interleaved
 * RTP from the client connection and rewrites their URLs. It then sends them to an upstream RTSP
 * server socket or to one of two relay threads, chosen by the resolved mapping's port kind, and
 * returns server responses and media to the client. Reader and relay threads fill CircularBuffer
 * queues and signal the shared BlockingSignal. The run loop wakes on that signal, drains the
 * client queue, then the server queue, in time slices. After a PLAY, server RTP is held in
 * rtpBuffer and released at a paced rate until the buffer empties, after which it is forwarded
 * directly.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;

class RtspProxySession extends Thread {

    /**
     * Captured from the Session header of the first successful SETUP response, cut at the first
     * ';'; once set it is never replaced.
     */
    private String sessionId;
    private int requestCount;
    private long firstRequestMillis;
    /**
     * Tracks from the last 200 DESCRIBE response; createStream takes a channel's TrackInfo from
     * here when the name matches.
     */
    private ArrayList<TrackInfo> streamDescriptors;
    private static final String TAG = "RP-RTSPProxy";
    private Socket serverSocket;
    /**
     * Null until the first client request resolves it; its port field (MPORT_RTSP, MPORT_UDP or
     * MPORT_TCP) selects the upstream path for the whole session.
     */
    RtspSession mapping;
    /**
     * Client-side and server-side channels, created in matching pairs by handleSetupRequest; each
     * client channel's parent is the server channel of the same name and the reverse.
     */
    private ArrayList<StreamChannel> clientTracks;
    private ArrayList<StreamChannel> serverTracks;

    private RtspReaderThread clientReader;
    private RtspReaderThread serverReader;
    private HlsClientThread2 tcpRelay;
    private HlsRtspProxyThread udpRelay;
    /**
     * DatagramReaderThread tasks started by startRateTask; stopRateTasks stops and forgets all of
     * them.
     */
    private ArrayList<DatagramReaderThread> udpStubs;
    private OutputStream clientOut;
    private InputStream clientIn;
    private SocketConnection connection;
    private OutputStream serverOut;
    private InputStream serverIn;

    private boolean shutdownDone;
    private boolean stopRequested;
    /**
     * One of STATE_INITIAL, STATE_STREAMING or STATE_REFILL; PLAY moves it to streaming, PAUSE to
     * refill, and a failed PLAY or PAUSE response back to initial.
     */
    private int sessionState;
    /**
     * True from a PLAY request until its held response is sent and the buffer flushed; while true,
     * server RTP is buffered rather than forwarded.
     */
    private boolean playing;
    private int lastPlayCseq;
    private boolean playSent;
    /**
     * A 200 PLAY response held back by isPlayAck until sendPendingPlay releases it to the client.
     */
    private RtspMessage pendingPlay;
    private long playSentMillis;
    private long playDelay;
    private long lastPlayResponseMillis;
    private boolean rtpInfoRequested;
    /**
     * RTP-Info entries, one per client track, gathered while the PLAY response is held;
     * pendingRtpInfo counts those still incomplete.
     */
    private ArrayList<RtpInfo> clientRtpInfo;
    private int pendingRtpInfo;
    private final int protocolMajor = 1;
    private final int protocolMinor = 1;
    /**
     * Shared wake-up signal; every queue producer gets it, and run waits on it when both inbound
     * queues are empty.
     */
    private BlockingSignal clock;
    /**
     * Items read from the client: RTSP messages and RTP packets, drained by processClientMessages.
     */
    private CircularBuffer clientQueue;
    /**
     * Requests already sent upstream, oldest first, kept so findRequestBySeq can pair each server
     * response with its request by CSeq.
     */
    private CircularBuffer serverQueue;
    /**
     * Items from the server side (server socket reader or relay), drained by
     * processServerMessages.
     */
    private CircularBuffer rtpQueue;
    private RateMeter rateEstimator;
    /**
     * RTP bound for the client that is being held for pacing; bufferedBytes is the sum of the
     * lengths of the packets in it.
     */
    private CircularBuffer rtpBuffer;
    private int bufferedBytes;
    private static final int RATE_TASK_SMOOTHING = 10;
    private long lastSendMillis;
    private long elapsedTotal;
    private int lastBufferLevel;
    /**
     * Ramp state for the RATE_CONTROL mode of updateRateControl: packets queued at the switch, the
     * extra packets added per full second, and the milliseconds not yet counted.
     */
    private int baseRate;
    private long rampStart;
    private long rampAccum;
    private int rampStep;
    private int threshold;
    private int streamMode;
    private static final int STREAM_DELAY_ACTIVE = 0;
    private static final int STREAM_RATE_CONTROL = 1;
    private static final int STREAM_FORWARD = 2;
    private static final int STATE_INITIAL = 0;
    private static final int STATE_STREAMING = 1;
    private static final int STATE_REFILL = 2;
    private static final int TRANSPORT_TCP = 0;
    private static final int TRANSPORT_UDP = 1;
    private static final int TRANSPORT_MULTI = 2;
    static final int MPORT_RTSP = 0;
    static final int MPORT_UDP = 1;
    static final int MPORT_TCP = 2;

    private RtspProxy proxy;

    public RtspProxySession(RtspProxy rtspProxy, SocketConnection connection) {
        super("RTSPSessionThread");
        udpStubs = new ArrayList<DatagramReaderThread>();
        shutdownDone = false;
        stopRequested = false;
        sessionState = 0;
        playing = false;
        lastPlayCseq = 0;
        playSent = false;
        pendingPlay = null;
        playSentMillis = 0;
        playDelay = 0;
        lastPlayResponseMillis = 0;
        rtpInfoRequested = false;
        clientRtpInfo = null;
        pendingRtpInfo = 0;
        clock = new BlockingSignal();
        clientQueue = new CircularBuffer();
        serverQueue = new CircularBuffer();
        rtpQueue = new CircularBuffer();
        rateEstimator = new RateMeter();
        // Capacity is the larger of the two client counts times 200, divided by 1000 with integer
        // division; for example 5000 gives 1000, and any value under 5 gives 0.
        rtpBuffer = new CircularBuffer (((Math.max(RtspProxy.getClientCount(), RtspProxy.countClients())) * 200)/1000);

        clientTracks = new ArrayList<StreamChannel>();
        serverTracks = new ArrayList<StreamChannel>();
        this.proxy = rtspProxy;
        this.connection = connection;
    }

    /**
     * Counts the channels on the chosen side whose transport reports UDP; sendPendingPlay uses the
     * client-side count to choose the 100 ms or 0 ms play delay.
     */
    private synchronized int countActiveTracks(boolean server) {
        int count = 0;
        ArrayList<StreamChannel> tracks = server ? serverTracks : clientTracks;
        for (int i = 0; i < tracks.size(); i++) {
            StreamChannel track = tracks.get(i);
            if (track.getTransport().isUdp()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Linear search by path, locked on the list; it returns the first match or null. clientRtpInfo
     * must be non-null, and both callers reach this only when pendingRtpInfo is above zero.
     */
    private RtpInfo findSession(String path) {
        synchronized (clientRtpInfo) {
            RtpInfo session;
            for (int i = 0; i < clientRtpInfo.size(); i++) {
                session = clientRtpInfo.get(i);
                if (!session.path.equals(path)) {
                    continue;
                }
                return session;
            }
            session = null;
            return session;
        }
    }

    /**
     * Returning null makes processClientRequest send the rewritten request upstream instead of
     * answering locally.
     */
    private RtspMessage handleOptionsRequest(RtspMessage request, RtspMessage template, String streamName) {
        return null;
    }

    /**
     * Returns the first channel whose track name matches, or null; with remove set, that channel
     * is also taken out of its list, but it is not closed.
     */
    private synchronized StreamChannel findStream(String name, boolean isServer, boolean remove) {
        StreamChannel track = null;
        ArrayList<StreamChannel> tracks = isServer ? serverTracks : clientTracks;
        for (int i=0; i<tracks.size(); i++) {
            StreamChannel ch = tracks.get(i);
            if (ch.getTrack().name.equals(name)) {
                if (remove) {
                    tracks.remove(i);
                }
                track = ch;
                break;
            }
        }
        return track;
    }

    private ArrayList<TransportCandidate> buildTransports(TransportCandidate rtspTransport) {
        ArrayList<TransportCandidate> transports = new ArrayList<TransportCandidate>();
        // Builds the transports offered upstream for a new server channel; the client's chosen
        // transport is not used here.
        if (mapping.port == MPORT_RTSP) {
            switch (TRANSPORT_UDP) {
                case TRANSPORT_TCP:
                    transports.add(TransportCandidate.udp());
                    break;
                case TRANSPORT_UDP:
                    // The interleaved channel base is twice the number of server channels that
                    // exist before this one is added: 0 for the first track and 2 for the second,
                    // leaving one RTP and one RTCP channel per track.
                    transports.add(TransportCandidate.tcpInterleaved(serverTracks.size() * 2));
                    break;
                case TRANSPORT_MULTI:
                    transports.add(TransportCandidate.tcpInterleaved(serverTracks.size() * 2));
                    transports.add(TransportCandidate.udp());
                    break;
            }
        }
        else if (mapping.port == MPORT_UDP || mapping.port == MPORT_TCP) {
            // Relay mappings always get a single HLS candidate; any other port value leaves the
            // list empty, and handleSetupRequest answers that with 500.
            transports.add(TransportCandidate.hls());
        }
        return transports;
    }


    /**
     * Sends up to budget packets from rtpBuffer, each through the client channel paired with its
     * source channel, and stops early when the buffer empties. An exception drops the rest of the
     * batch, but lastSendMillis is still stamped, because the pacing interval is measured from it.
     */
    private void sendQueuedRtp(int budget) {
        try {
            while (budget > 0) {
                RtpPacket packet = pollRtpPacket();
                if (packet == null) {
                    break;
                }
                StreamChannel channel = packet.getChannel();
                channel.getParent().sendPacket(packet, clientOut);
                budget--;
            }
        }
        catch (Exception e) {
            AppLog.error(TAG, "Error sending RTP packet to client", e);
        }
        lastSendMillis = System.currentTimeMillis();
    }

    /**
     * Drains clientQueue until it is empty or slice milliseconds have passed. The time is checked
     * after each item, so at least one queued item is always handled. Items tagged KIND_AUDIO are
     * treated as RtspMessage and KIND_VIDEO as RtpPacket.
     */
    private void processClientMessages(long slice) throws ConnectException {
        long start = System.currentTimeMillis();
        try {
            while (true) {
                MediaKind media = (MediaKind) clientQueue.poll();
                if (media == null) {
                    return;
                }
                int mediaKind = media.getKind();
                if (mediaKind == MediaKind.KIND_AUDIO) {
                    RtspMessage notAllowedResponse = (RtspMessage) media;
                    if (notAllowedResponse.isRequest()) {
                        processClientRequest(notAllowedResponse);
                    }
                    else {
                        // Non-request client messages go through forwardRequestToServer, which
                        // writes them only on a direct RTSP mapping; relays never receive them.
                        forwardRequestToServer(notAllowedResponse);
                    }
                }
                else if (mediaKind == MediaKind.KIND_VIDEO && mapping.port == MPORT_RTSP) {
                    ((RtpPacket) media).logPacket();
                    // Client media is forwarded only on a direct RTSP mapping; under a relay it is
                    // read and discarded.
                    forwardRtpToServer((RtpPacket) media);
                }
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed >= slice) {
                    return;
                }
            }
        }
        catch (ConnectException e) {
            // Rethrown so it escapes to run, whose loop ends and shuts the session down; other
            // errors are logged and end only this slice.
            throw e;
        }
        catch (Exception e) {
            AppLog.error(TAG, "Error processing message from client", e);
        }
    }

    /**
     * Fills only the missing url, seq or rtpTime of the matching held entry from an element of the
     * server's RTP-Info header. It does nothing once the PLAY response is sent or no entries are
     * pending. The count drops once per entry, when it first becomes complete.
     */
    private void applyClientInfo(RtpInfo entry) {
        if (!playSent && pendingRtpInfo > 0) {
            RtpInfo session = findSession(entry.path);
            if (session != null && !session.isComplete()) {
                if (session.url == null && entry.url != null) {
                    session.url = entry.url;
                }
                if (!session.hasSeq && entry.hasSeq) {
                    session.setSeq(entry.seq);
                }
                if (!session.hasRtpTime && entry.hasRtpTime) {
                    session.setRtpTime(entry.rtpTime);
                }
                if (session.isComplete()) {
                    pendingRtpInfo--;
                }
            }
        }
    }

    /**
     * Completes held RTP-Info entries from live server packets: an RTP packet supplies the
     * sequence number and any other packet is parsed as RTCP for its RTP timestamp. For example,
     * an entry missing both fields needs one of each before pendingRtpInfo drops by one.
     */
    private void recordRtpPacket(RtpPacket packet) {
        if (!playSent && pendingRtpInfo > 0) {
            String streamName = packet.getChannel().getTrack().name;
            RtpInfo session = findSession(streamName);
            if (session != null && !session.isComplete()) {
                if (packet.isRtp()) {
                    if (!session.hasSeq) {
                        session.setSeq(packet.parseHeader().sequenceNumber);
                    }
                }
                else if (!session.hasRtpTime) {
                    session.setRtpTime(RtcpPacket.parse(packet).rtpTimestamp);
                }
                if (session.isComplete()) {
                    pendingRtpInfo--;
                }
            }
        }
    }

    private void initPlaySession(RtspMessage template) {
        // isPlayAck ignores PLAY responses whose CSeq is older than this value.
        lastPlayCseq = template.getCSeq();
        rtpInfoRequested = false;
        if (rtpInfoRequested) {
            if (clientTracks != null) {
                for (int i = 0; i < clientTracks.size(); i++) {
                    StreamChannel clientTrack = clientTracks.get(i);
                    RtpInfo session = new RtpInfo();
                    session.path = clientTrack.getTrack().name;
                    session.host = mapping.host;
                    clientRtpInfo.add(session);
                }
            }
            pendingRtpInfo = clientRtpInfo.size();
        }
    }

    /**
     * Detaches and closes the named channel on one side; an unknown name is ignored.
     */
    private synchronized void removeStream(String streamName, boolean isServer) {
        StreamChannel stream = findStream(streamName, isServer, true);
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * For each server-side channel in the list, starts two DatagramReaderThread tasks, one on its
     * RTP socket and one on its RTCP socket; client-side channels are skipped.
     */
    private synchronized void restartTracks(ArrayList<StreamChannel> tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            StreamChannel pair = tracks.get(i);
            if (pair.isServer()) {
                ArrayList<RtpSocket> rtpSockets = new ArrayList<RtpSocket>();
                rtpSockets.add(pair.getSocket(true));
                startRateTask(rtpSockets);
                ArrayList<RtpSocket> rtcpSockets = new ArrayList<RtpSocket>();
                rtcpSockets.add(pair.getSocket(false));
                startRateTask(rtcpSockets);
            }
        }
    }

    /**
     * A 200 response to PLAY, while a play is in progress and not older than lastPlayCseq, is
     * stored in pendingPlay and reported as handled. processServerResponse then holds it back
     * instead of forwarding it at once.
     */
    private boolean isPlayAck(RtspMessage response, RtspMessage request) {
        boolean isPlayResponse = false;
        if (response.getStatusCode() == 200 && playing && request.getFirstToken().equals("PLAY")
                && response.getCSeq() >= lastPlayCseq) {
            pendingPlay = response;
            isPlayResponse = true;
        }
        return isPlayResponse;
    }

    /**
     * Pops requests until it finds one with the response's CSeq; older requests are treated as
     * unanswered and dropped. For example, with queue 3,4,6 and CSeq 4, request 3 is dropped, 4 is
     * returned and 6 stays. With CSeq 5, requests 3 and 4 are dropped, 6 is polled and null is
     * returned.
     */
    private RtspMessage findRequestBySeq(int seq) {
        RtspMessage request;
        while (true) {
            request = (RtspMessage) serverQueue.poll();
            if (request == null) {
                request = null;
                break;
            }
            if (request.getCSeq() == seq) {
                break;
            } else if (request.getCSeq() <= seq) {
                continue;
            } else {
                request = null;
            }
            break;
        }
        return request;
    }

    /**
     * Passes the OPTIONS response through unchanged.
     */
    private RtspMessage handleOptionsResponse(RtspMessage response, RtspMessage request) {
        return response;
    }

    /**
     * Null makes processClientRequest forward DESCRIBE upstream; the answer is rewritten later in
     * handleDescribeResponse.
     */
    private RtspMessage handleDescribeRequest(RtspMessage request, RtspMessage template, String streamName) {
        return null;
    }

    /**
     * Removes both halves of a track's channel pair, server side first.
     */
    private synchronized void removeStreamPair(String streamName) {
        removeStream(streamName, true);
        removeStream(streamName, false);
    }

    /**
     * Replaces any existing channel of this name on the given side. It uses the DESCRIBE track of
     * that name, or a bare TrackInfo carrying only the name. Server channels feed rtpQueue and
     * client channels feed clientQueue, and both share clock so their traffic wakes run.
     */
    private synchronized StreamChannel createStream(String name, boolean isServer) {
        removeStream(name, isServer);
        TrackInfo track = findServerStream(name);
        if (track == null) {
            track = new TrackInfo();
            track.name = name;
        }

        StreamChannel pair;
        if (isServer) {
            pair = new StreamChannel(track, true, rtpQueue, clock);
            serverTracks.add(pair);
        }
        else {
            pair = new StreamChannel(track, false, clientQueue, clock);
            clientTracks.add(pair);
        }

        return pair;
    }

    /**
     * Each loop pass gives a held PLAY response the chance to go out once its RTP-Info conditions
     * are met.
     */
    private void maybeFinishPlay() {
        if (playing) {
            sendPendingPlay();
        }
    }

    /**
     * Drains rtpQueue for up to slice milliseconds. Nothing is drained in STATE_REFILL (paused),
     * so server traffic waits in the queue until the next PLAY. RTSP responses are matched to
     * requests, while RTSP requests from the server go straight to the client.
     */
    private void processServerMessages(long slice) {
        long start = System.currentTimeMillis();
        int packetsProcessed = 0;

        if (sessionState != 2) {
            while (true) {
                try {
                    MediaKind media = (MediaKind) rtpQueue.poll();
                    if (media == null) {
                        break;
                    }
                    int mediaKind = media.getKind();
                    if (mediaKind == MediaKind.KIND_AUDIO) {
                        RtspMessage response = (RtspMessage) media;
                        if (response.isResponse()) {
                            processServerResponse(response);
                        } else {
                            forwardResponseToClient(response);
                        }
                    }
                    else if (mediaKind == MediaKind.KIND_VIDEO) {
                        AppLog.info(TAG, "processServerToClientTraffic rtp packet");
                        forwardRtpToClient((RtpPacket) media);
                        packetsProcessed++;
                    }
                    long now = System.currentTimeMillis();
                    if (now - start >= slice) {
                        break;
                    }
                }
                catch (Exception e) {
                    AppLog.error(TAG, "Error processing message from server", e);
                    break;
                }
            }
            // A slice that moved no RTP still lets the rate estimator update, so its rates can
            // fall when the server is silent.
            if (packetsProcessed == 0) {
                rateEstimator.updateRates();
            }
        }
    }

    /**
     * Buffers a packet for paced release; the byte total feeds computeRate.
     */
    private void enqueueRtp(RtpPacket packet) {
        rtpBuffer.offer(packet);
        bufferedBytes += packet.getLength();
    }

    /**
     * Requests are recorded in serverQueue before sending so the response can be matched by CSeq.
     * Relays get the request object itself, while a direct mapping writes the message bytes to the
     * server socket, for responses as well as requests.
     */
    private void forwardRequestToServer(RtspMessage msg) {
        try {
            if (msg.isRequest()) {
                serverQueue.offer(msg);
                if (mapping.port == MPORT_UDP) {
                    udpRelay.enqueueRequest(msg);
                }
                else if (mapping.port == MPORT_TCP){
                    tcpRelay.enqueueRequest(msg);
                }
            }
            if (mapping.port == MPORT_RTSP) {
                RtspProxy.writeMessage(serverOut, msg);
            }
        }
        catch (Exception e) {
            AppLog.error(TAG, "Error forwarding RTSP message to server", e);
        }
    }

    /**
     * Starts one DatagramReaderThread over the given sockets with a smoothing value of 10 and
     * records it for stopRateTasks; an empty list starts nothing.
     */
    private synchronized void startRateTask(ArrayList<RtpSocket> stubs) {
        if (stubs.size() > 0) {
            DatagramReaderThread task = new DatagramReaderThread(stubs, RATE_TASK_SMOOTHING);
            udpStubs.add(task);
            task.start();
        }
    }

    /**
     * Closes every channel on one side and empties the list; the paired channels on the other side
     * are not touched.
     */
    private synchronized void clearTracks(boolean isServer) {
        ArrayList<StreamChannel> tracks = isServer ? serverTracks : clientTracks;
        for (int i = 0; i < tracks.size(); i++) {
            StreamChannel pair = tracks.get(i);
            pair.close();
        }
        tracks.clear();
    }

    /**
     * On a 200 DESCRIBE with a direct mapping, Content-Base is rewritten from the server path to
     * the proxy host. Tracks are parsed from the body as the server sent it, before rewriteSdp
     * replaces it. Relay mappings carry a SessionConfig as user data, and the tracks are built
     * from that. Non-200 answers pass through unchanged.
     */
    private RtspMessage handleDescribeResponse(RtspMessage message, RtspMessage request) {
        if (message.getStatusCode() == 200) {
            if (mapping.port == 0) {
                String contentBase = message.getHeader("content-base");
                if (contentBase != null) {
                    contentBase = RtspProxy.replaceAllOccurrences(contentBase, mapping.path, mapping.host);
                    message.setHeader("content-base", contentBase);
                }
                streamDescriptors = RtspProxy.parseSdpTracks(message.body);
                byte[] body = RtspProxy.rewriteSdp(message.body, this.mapping);
                message.setBody(body);
            }
            else if (mapping.port == MPORT_UDP || mapping.port == MPORT_TCP) {
                SessionConfig config = (SessionConfig) message.getUserData();
                streamDescriptors = RtspProxy.toTracks(config);
            }
        }
        return message;
    }

    /**
     * Despite its name, the first parameter is the rewritten SETUP request, whose URL becomes
     * mapping.path/streamName. No stream name gives 404, and no usable client transport gives 461.
     * On success the client channel is locked to the chosen transport and a server channel is
     * built from buildTransports. The Transport header is replaced with the server candidates, and
     * null is returned so the rewritten SETUP goes upstream.
     */
    private RtspMessage handleSetupRequest(RtspMessage response, RtspMessage template, String streamName) {
        RtspMessage serviceUnavailableResponse = null;
        String streamKey = mapping.path;

        if (streamName != null) {
            response.setSecondToken(streamKey + "/" + streamName);
            String transportHeader = response.getHeader("transport");
            ArrayList<TransportCandidate> candidates = RtspProxy.parseTransportList(transportHeader);
            if (candidates.size() == 0) {
                serviceUnavailableResponse = RtspProxy.createResponse(template, 461);
            }
            else {
                ArrayList<TransportCandidate> filteredCandidates = RtspProxy.filterTransports(candidates);
                if (filteredCandidates.size() == 0) {
                    serviceUnavailableResponse = RtspProxy.createResponse(template, 461);
                }
                else {
                    TransportCandidate tcpCandidate = null;
                    TransportCandidate udpCandidate = null;

                    // With the switch values fixed at TRANSPORT_UDP, the first TCP candidate ends
                    // the loop and is used, and the first UDP candidate is kept as a fallback. For
                    // example, [UDP, TCP] keeps UDP, then picks TCP; [UDP, UDP] ends with the
                    // first UDP.
                    for (int i = 0; i < filteredCandidates.size(); i++) {
                        TransportCandidate candidate = filteredCandidates.get(i);

                        if (candidate.isTcp()) {
                            switch (TRANSPORT_UDP) {
                                case TRANSPORT_TCP:
                                    tcpCandidate = candidate;
                                    break;
                                case TRANSPORT_UDP:
                                    tcpCandidate = candidate;
                                    break;
                                default:
                                    if (udpCandidate == null) {
                                        udpCandidate = candidate;
                                    }
                                    break;
                            }
                        }
                        else if (candidate.isUdp()) {
                            switch (TRANSPORT_UDP) {
                                case TRANSPORT_TCP:
                                    tcpCandidate = candidate;
                                    break;
                                case TRANSPORT_MULTI:
                                    tcpCandidate = candidate;
                                    break;
                                default:
                                    if (udpCandidate == null) {
                                        udpCandidate = candidate;
                                    }
                                    break;
                            }
                        }

                        if (tcpCandidate != null) {
                            break;
                        }
                    }

                    if (tcpCandidate == null) {
                        if (udpCandidate == null) {
                            return RtspProxy.createResponse(template, 461);
                        }
                        else {
                            tcpCandidate = udpCandidate;
                        }
                    }

                    // The client channel is offered only the chosen transport and locked to it at
                    // once, because the client's side needs no negotiation with the server.
                    ArrayList<TransportCandidate> clientCandidates = new ArrayList<TransportCandidate>();
                    clientCandidates.add(tcpCandidate);
                    StreamChannel clientPair = createStream(streamName, false);
                    clientPair.setCandidates(clientCandidates);
                    clientPair.lockTransport(tcpCandidate);
                    ArrayList<TransportCandidate> serverCandidates = buildTransports(tcpCandidate);

                    // Without server candidates the client channel just created is removed again
                    // before answering 500.
                    if (serverCandidates.size() == 0) {
                        removeStreamPair(streamName);
                        return RtspProxy.createResponse(template, 500);
                    }
                    else {
                        StreamChannel serverPair = createStream(streamName, true);
                        serverPair.setCandidates(serverCandidates);
                        response.setHeader("transport", serverPair.describeCandidates());
                        // Linking the pair lets each side's packets be sent through the channel on
                        // the opposite connection.
                        clientPair.setParent(serverPair);
                        serverPair.setParent(clientPair);
                        if (mapping.port == MPORT_UDP || mapping.port == MPORT_TCP) {
                            // Relays receive the server channel attached to the request instead of
                            // through a Transport header.
                            response.setUserData(serverPair);
                        }
                        // Still null here, so processClientRequest forwards the rewritten SETUP.
                        return serviceUnavailableResponse;
                    }
                }
            }
        }
        else {
            serviceUnavailableResponse = RtspProxy.createResponse(template, 404);
        }
        return serviceUnavailableResponse;
    }

    /**
     * Returns the first DESCRIBE track with this name, or null when no DESCRIBE has succeeded or
     * no track matches.
     */
    private TrackInfo findServerStream(String streamName) {
        if (streamDescriptors != null) {
            for (int i = 0; i < streamDescriptors.size(); i++) {
                TrackInfo candidate = streamDescriptors.get(i);
                if (!candidate.name.equals(streamName)) {
                    continue;
                }
                return candidate;
            }
        }
        return null;
    }

    /**
     * Releases the held PLAY response when no RTP-Info is being gathered, when all entries are
     * complete, or 2000 ms after the server's PLAY response. For example, with the response at
     * t=1000 and one entry incomplete, it waits at t=2500 and sends at t=3000. The playDelay set
     * here, 100 ms if any client channel uses UDP, is how long checkPlayTimeout waits before
     * flushing the buffer.
     */
    private void sendPendingPlay() {
        long now = System.currentTimeMillis();
        if (!playSent && pendingPlay != null && (!rtpInfoRequested || pendingRtpInfo <= 0 || now - lastPlayResponseMillis >= 2000)) {
            if (rtpInfoRequested) {
                pendingPlay.setHeader("rtp-info", buildRtpInfo());
            }
            forwardResponseToClient(pendingPlay);
            playSentMillis = now;
            playDelay = countActiveTracks(false) > 0 ? (long) 100 : 0;
            playSent = true;
            pendingPlay = null;
            clientRtpInfo = new ArrayList<RtpInfo>();
            pendingRtpInfo = 0;
        }
    }

    private void forwardRtpToServer(RtpPacket packet) {
        try {
            // Client media goes out through the server channel paired with the channel it arrived
            // on.
            packet.getChannel().getParent().sendPacket(packet, serverOut);
        }
        catch (Exception e) {
            AppLog.error(TAG, "Error forwarding RTP packet to server", e);
        }
    }

    private void forwardResponseToClient(RtspMessage msg) {
        try {
            RtspProxy.writeMessage(clientOut, msg);
        }
        catch (Exception e) {
            AppLog.error(TAG, "Error forwarding RTSP message to client", e);
        }
    }

    private RtspMessage handleSetupResponse(RtspMessage response, RtspMessage template) throws IOException {
        // The track name comes from the last path segment of the original client request; both
        // halves of the pair are looked up by it without being removed.
        String streamKey = RtspProxy.lastPathSegment(template.getUrl());
        StreamChannel currentTrack = findStream(streamKey, true, false);
        StreamChannel parentTrack = findStream(streamKey, false, false);
        RtspMessage responseToSend = response;

        // A failed SETUP undoes the pair and passes the server's error to the client unchanged.
        if (response.getStatusCode() != 200) {
            removeStreamPair(streamKey);
        } else {

            if (sessionId == null) {
                String sessionHeader = response.getHeader("session");
                if (sessionHeader == null) {
                    removeStreamPair(streamKey);
                    responseToSend = RtspProxy.createResponse(template, 500);
                    return responseToSend;
                }

                // Character 59 is ';'; for example "12345;timeout=60" gives the session id
                // "12345", and a header without ';' is used whole.
                int semicolon = sessionHeader.indexOf(59);
                sessionId = semicolon >= 0 ? sessionHeader.substring(0, semicolon) : sessionHeader;
            }

            String transportHeader = response.getHeader("transport");
            ArrayList<TransportCandidate> parsedCandidates = RtspProxy.parseTransportList(transportHeader);

            // A server reply naming more than one transport cannot be mapped onto one channel, so
            // the pair is removed and the client gets 500.
            if (parsedCandidates.size() > 1) {
                removeStreamPair(streamKey);
                responseToSend = RtspProxy.createResponse(template, 500);
            }
            else {
                // With no Transport in the reply, it continues only if the server channel does not
                // need negotiation, and then takes its single offered candidate.
                if (parsedCandidates.size() == 0) {
                    if (currentTrack.needsNegotiation()) {
                        removeStreamPair(streamKey);
                        responseToSend = RtspProxy.createResponse(template, 500);
                        return responseToSend;
                    }
                    currentTrack.selectOnlyCandidate();
                }
                else {
                    TransportCandidate candidate = parsedCandidates.get(0);
                    if (!candidate.isValid()) {
                        removeStreamPair(streamKey);
                        responseToSend = RtspProxy.createResponse(template, 500);
                        return responseToSend;
                    }
                    currentTrack.lockTransport(candidate);
                }
                // The client sees its own channel's transport, not the server's.
                responseToSend.setHeader("transport", parentTrack.getTransport().describe());
                String sourceAddress = currentTrack.getTransport().source;
                if (sourceAddress == null) {
                    sourceAddress = mapping.mediaName;
                }
                // Sends RTCP from the server channel toward the server's source address, or
                // mapping.mediaName when none is given, and from the client channel toward the
                // local address of the client connection, each on its side's ports and reader.
                currentTrack.sendRtcp(sourceAddress, currentTrack.getTransport().serverPorts, serverReader);
                parentTrack.sendRtcp(connection.getLocalAddress(), parentTrack.getTransport().clientPorts, clientReader);
            }
        }
        return responseToSend;
    }

    /**
     * Sets up buffering for a PLAY and returns null so it is forwarded upstream. A Range header
     * initially asks for delayed (DELAY_ACTIVE) release. bufferBursted clears rtpBuffer, resets
     * the rate meter and starts in FORWARD mode. continueStreaming becomes playing, which holds
     * the PLAY response and buffers server RTP. resetForResend restarts the rate tasks.
     */
    private RtspMessage handlePlayRequest(RtspMessage response, RtspMessage template, String streamName) {
        boolean keepStreamingWithoutBurst = response.getHeader("range") != null;
        boolean resetForResend = false;
        boolean bufferBursted = false;
        boolean continueStreaming = false;

        switch (sessionState) {
            case STATE_INITIAL:
                if (mapping.port == MPORT_UDP) {
                    resetForResend = true;
                    continueStreaming = true;
                    keepStreamingWithoutBurst = false;
                    bufferBursted = true;
                }
                else if (mapping.port == MPORT_TCP) {
                    resetForResend = true;
                    continueStreaming = false;
                    keepStreamingWithoutBurst = false;
                    bufferBursted = true;
                }
                else {
                    // In the first PLAY on a direct mapping, delayed release is used whenever the
                    // proxy reports clients, with threshold taken from getClientCount.
                    keepStreamingWithoutBurst = RtspProxy.hasClients();
                    threshold = RtspProxy.getClientCount();
                    continueStreaming = true;
                    bufferBursted = true;
                    resetForResend = true;
                }
                break;
            case STATE_STREAMING:
                if (mapping.port == MPORT_RTSP && RtspProxy.isServing()) {
                    threshold = RtspProxy.countClients();
                    continueStreaming = false;
                    bufferBursted = keepStreamingWithoutBurst;
                }
                else {
                    keepStreamingWithoutBurst = false;
                }
                break;
            // After a PAUSE, a UDP relay keeps its buffer and resumes with the response held. A
            // direct mapping on a serving proxy uses countClients as the threshold and keeps
            // delayed release only with a Range header.
            case STATE_REFILL:
                if (mapping.port == MPORT_UDP) {
                    continueStreaming = true;
                    keepStreamingWithoutBurst = false;
                    bufferBursted = false;
                }
                else if (mapping.port == MPORT_RTSP && RtspProxy.isServing()) {
                    threshold = RtspProxy.countClients();
                    continueStreaming = true;
                    bufferBursted = keepStreamingWithoutBurst;
                }
                else if (RtspProxy.isServing()) {
                    threshold = RtspProxy.countClients();
                    continueStreaming = false;
                    bufferBursted = keepStreamingWithoutBurst;
                }
                else {
                    keepStreamingWithoutBurst = false;
                }
                break;
            default:
                keepStreamingWithoutBurst = false;
                break;
        }
        if (bufferBursted) {
            resetBuffer();
            rateEstimator.reset();
            streamMode = STREAM_FORWARD;
        }
        // Delayed release overrides the FORWARD mode just set, so buffered RTP waits in
        // updateRateControl until the threshold is reached.
        if (keepStreamingWithoutBurst) {
            streamMode = STREAM_DELAY_ACTIVE;
        }
        if (streamMode == STREAM_DELAY_ACTIVE) {

        }

        // Zeroing lastSendMillis makes the first RATE_CONTROL pass after this PLAY see a large
        // elapsed time and send at once.
        lastSendMillis = 0;
        sessionState = STATE_STREAMING;
        // Any earlier play still in progress is finished first: its held response goes out and its
        // buffer is flushed before the flags are cleared.
        resetPlayState();
        playing = continueStreaming;

        if (playing) {
            initPlaySession(response);
        }

        if (resetForResend) {
            resetAndResend();
        }

        return null;
    }

    /**
     * Once the PLAY response has been sent and playDelay has passed, everything buffered is sent
     * at once.
     */
    private void checkPlayTimeout() {
        if (playing && playSent) {
            long now = System.currentTimeMillis();
            if (now - playSentMillis >= playDelay) {
                flushRateBuffer();
            }
        }
    }

    /**
     * RTP packets feed the rate estimator, and packets of either kind can complete held RTP-Info
     * entries. A packet goes straight to the client only in FORWARD mode with no play in progress.
     * Otherwise it is buffered, so media never reaches the client ahead of the PLAY response or
     * outside the pacing.
     */
    private void forwardRtpToClient(RtpPacket packet) {
        try {
            if (packet.isRtp()) {
                rateEstimator.recordPacket(packet);
            }
            if (rtpInfoRequested) {
                recordRtpPacket(packet);
            }
            if (streamMode == STREAM_FORWARD && !playing) {
                StreamChannel channel = packet.getChannel();
                StreamChannel parent = channel.getParent();
                parent.sendPacket(packet, clientOut);
            }
            else {
                AppLog.debug(TAG, "in forwardToClient : putPacketIntoRTPBufferToClient");
                enqueueRtp(packet);
            }
        }
        catch (Exception e) {
            AppLog.error(TAG, "Error forwarding RTP packet to client", e);
        }
    }

    /**
     * The first request fixes the mapping and starts the upstream side, and each later request
     * must stay under mapping.host. An invalid URL sets stopRequested and throws, which ends the
     * run loop. A handler's non-null result is answered locally; null forwards a copy whose URL is
     * replaced by mapping.path.
     */
    private void processClientRequest(RtspMessage request) throws IOException {
        RtspMessage response = null;

        if (requestCount == 0) {
            firstRequestMillis = System.currentTimeMillis();
        }

        requestCount++;
        String requestUrl = request.getUrl();
        String streamName = null;
        boolean isUrlValid = false;

        // Resolve the mapping from the URL, or from the URL without its last path segment
        if (mapping == null) {
            mapping = proxy.findResource(requestUrl);
            if (mapping == null) {
                streamName = RtspProxy.lastPathSegment(requestUrl);
                if (streamName != null) {
                    requestUrl = RtspProxy.substringBefore(requestUrl, streamName);
                }
                mapping = proxy.findResource(requestUrl);
                isUrlValid = mapping != null;
            } else {
                isUrlValid = true;
            }

            if (isUrlValid) {
                // The proxy learns of this session only once its URL resolves; the upstream
                // connection or relay is opened on this first request.
                proxy.addWorker(this);
                if (mapping.port == MPORT_RTSP) {
                    connectToServer();
                } else if (mapping.port == MPORT_UDP) {
                    startUdpRelay();
                } else if (mapping.port == MPORT_TCP) {
                    startTcpRelay();
                }
            } else {
                AppLog.error(TAG, "Invalid proxy URL: " + request.getUrl());
                stopRequested = true;
                throw new IOException("Invalid proxy URL");
            }
        }
        else {
            // A request for the host URL itself has no stream name; any longer URL must have a
            // last path segment to be accepted.
            isUrlValid = requestUrl.startsWith(mapping.host);
            if (isUrlValid && !requestUrl.equals(mapping.host)) {
                streamName = RtspProxy.lastPathSegment(requestUrl);
                isUrlValid = streamName != null;
            }
            if (!isUrlValid) {
                stopRequested = true;
                throw new IOException("Invalid proxy URL");
            }
        }

        RtspMessage requestToSend = new RtspMessage();
        requestToSend.copyFrom(request);
        requestToSend.setSecondToken(mapping.path);

        String requestType = request.getFirstToken();
        if (requestType.equals("OPTIONS")) {
            response = handleOptionsRequest(requestToSend, request, streamName);
        }
        else if (requestType.equals("DESCRIBE")) {
            response = handleDescribeRequest(requestToSend, request, streamName);
        }
        else if (requestType.equals("SETUP")) {
            response = handleSetupRequest(requestToSend, request, streamName);
        }
        else if (requestType.equals("PLAY")) {
            response = handlePlayRequest(requestToSend, request, streamName);
        }
        else if (requestType.equals("PAUSE")) {
            response = handlePauseRequest(requestToSend, request, streamName);
        }
        else if (requestType.equals("TEARDOWN")) {
            response = handleTeardownRequest(requestToSend, request, streamName);
        }

        if (response != null) {
            forwardResponseToClient(response);
        }
        else {
            // The client gets a local 200 for PAUSE at once; processServerResponse later drops the
            // server's own PAUSE reply so the client does not get two.
            if (requestType.equals("PAUSE")) {
                RtspMessage replyTemplate = RtspProxy.copyMessage(request);
                int replyCode = 200;
                RtspMessage cannedResponse = RtspProxy.createResponse(replyTemplate, replyCode);
                forwardResponseToClient(cannedResponse);
            }
            forwardRequestToServer(requestToSend);
        }

    }

    /**
     * A failed PLAY stops the rate tasks and returns the session to STATE_INITIAL. A 200 starts
     * the 2000 ms RTP-Info timeout and rewrites rtp-info URLs from the server path to the proxy
     * host. Each comma-separated element is then parsed and merged into the held entries.
     */
    private RtspMessage handlePlayResponse(RtspMessage response, RtspMessage template) {
        if (response.getStatusCode() != 200) {
            stopRateTasks();
            sessionState = STATE_INITIAL;
        } else {
            RtpInfo session;
            lastPlayResponseMillis = System.currentTimeMillis();
            String rtpInfoHeader = response.getHeader("rtp-info");
            AppLog.debug(TAG, "processServerToClientPlayResponse: " + rtpInfoHeader);

            if (rtpInfoHeader != null) {
                rtpInfoHeader = RtspProxy.replaceAllOccurrences(rtpInfoHeader, mapping.path, mapping.host);
                response.setHeader("rtp-info", rtpInfoHeader);
                ArrayList<String> elements = MiscUtils.split(rtpInfoHeader, ',');

                for (int i = 0; i < elements.size(); i++) {
                    String element = elements.get(i);
                    session = RtspProxy.parseRtpInfo(element);
                    if (session != null) {
                        if (rtpInfoRequested) {

                            applyClientInfo(session);
                        }
                    }
                }
            }
            if (rtpInfoRequested) {

            }
        }
        return response;
    }

    /**
     * Moving to STATE_REFILL stops processServerMessages from draining server traffic until the
     * next PLAY; null lets the PAUSE go upstream after the local 200.
     */
    private RtspMessage handlePauseRequest(RtspMessage response, RtspMessage request, String streamName) {
        if (sessionState == STATE_STREAMING) {
            sessionState = STATE_REFILL;
        }
        return null;
    }

    /**
     * Sends the whole buffer as it stands under the lock and clears playing, so later RTP is
     * forwarded directly by forwardRtpToClient; it does nothing outside FORWARD mode.
     */
    private void flushRateBuffer() {
        if (streamMode == STREAM_FORWARD) {
            synchronized (rtpBuffer) {
                int budget = rtpBuffer.size();
                sendQueuedRtp(budget);
                playing = false;
            }
        }
    }

    /**
     * Responses with a negative CSeq, or with no matching request, are dropped. The handler
     * receives a copy of the message, and its result is held (PLAY 200), dropped (PAUSE) or
     * forwarded. A forwarded TEARDOWN response ends the session loop.
     */
    private void processServerResponse(RtspMessage message) throws IOException {
        int cseq = message.getCSeq();

        if (cseq >= 0) {
            RtspMessage request = findRequestBySeq(cseq);
            if (request != null) {
                String requestType = request.getFirstToken();
                RtspMessage template = RtspProxy.copyMessage(message);
                RtspMessage response = template;

                if (requestType.equals("OPTIONS")) {
                    response = handleOptionsResponse(template, request);
                }
                else if (requestType.equals("DESCRIBE")) {
                    response = handleDescribeResponse(template, request);
                }
                else if (requestType.equals("SETUP")) {
                    response = handleSetupResponse(template, request);
                }
                else if (requestType.equals("PLAY")) {
                    response = handlePlayResponse(template, request);
                }
                else if (requestType.equals("PAUSE")) {
                    response = handlePauseResponse(template, request);
                }
                else if (requestType.equals("TEARDOWN")) {
                    response = handleTeardownResponse(template, request);
                }

                if (!isPlayAck(response, request)) {
                    if (!requestType.equals("PAUSE")) {
                        forwardResponseToClient(response);
                    }
                    if (requestType.equals("TEARDOWN")) {
                        stopRequested = true;
                    }
                }
            }
        }
    }

    /**
     * A failed PAUSE stops the rate tasks and resets the session to STATE_INITIAL; the reply
     * itself is not forwarded.
     */
    private RtspMessage handlePauseResponse(RtspMessage answer, RtspMessage request) {
        if (answer.getStatusCode() != 200) {
            stopRateTasks();
            sessionState = STATE_INITIAL;
        }

        return answer;
    }

    /**
     * Rate tasks stop as soon as the client asks for TEARDOWN; the request still goes upstream,
     * and its response ends the session.
     */
    private RtspMessage handleTeardownRequest(RtspMessage response, RtspMessage request, String streamName) {
        stopRateTasks();
        return null;
    }

    /**
     * If a play is in progress, its held response and buffer are released before the flags are
     * cleared, so neither is lost when a new PLAY starts.
     */
    private void resetPlayState() {
        if (playing) {
            sendPendingPlay();
            flushRateBuffer();
        }
        playing = false;
        lastPlayCseq = 0;
        playSent = false;
        pendingPlay = null;
        playSentMillis = 0;
        playDelay = 0;
        lastPlayResponseMillis = 0;
        rtpInfoRequested = false;
        clientRtpInfo = new ArrayList<RtpInfo>();
        pendingRtpInfo = 0;
    }

    private RtspMessage handleTeardownResponse(RtspMessage response, RtspMessage request) {
        return response;
    }

    /**
     * Joins each entry's header value with commas in list order; an empty list gives an empty
     * string.
     */
    private String buildRtpInfo() {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < clientRtpInfo.size(); i++) {
            RtpInfo info = clientRtpInfo.get(i);
            if (buffer.length() > 0) {
                buffer.append(',');
            }
            buffer.append(info.toHeaderValue());
        }
        return buffer.toString();
    }

    /**
     * Paces release of rtpBuffer while streaming. DELAY_ACTIVE waits until the estimator's active
     * time and the buffered amount from computeRate reach threshold, then switches to
     * RATE_CONTROL. RATE_CONTROL runs at most every 250 ms and sends what arrived since the last
     * pass, plus a ramp and a catch-up share. When the buffer empties, the mode becomes FORWARD.
     */
    private void updateRateControl() {
        long elapsed = 250;
        if (sessionState == STATE_STREAMING) {
            if (streamMode == STREAM_FORWARD) {
                checkPlayTimeout();
            }
            else {
                int queuedPackets = rtpBuffer.size();
                long now = System.currentTimeMillis();
                if (streamMode == STREAM_DELAY_ACTIVE) {

                    if (rateEstimator.activeTime < threshold) {
                        return ;
                    }
                    if (computeRate() < threshold) {
                        return ;
                    }

                    // On the switch, rampStep = baseRate*3000/(threshold*100), at least 1; for
                    // example 600 queued with threshold 2000 gives 1800000/200000 = 9 extra
                    // packets per second.
                    streamMode = STREAM_RATE_CONTROL;
                    elapsedTotal = 0;
                    baseRate = queuedPackets;
                    rampStep = (baseRate * 3000) / (threshold * 100);
                    rampStep = Math.max(1, rampStep);
                    lastBufferLevel = queuedPackets;
                    rampAccum = 0;
                    rampStart = now - 2000;
                }
                else {
                    elapsed = now - lastSendMillis;
                    if (elapsed < 250) {
                        return ;
                    }
                }

                // The budget is the buffer's growth since the last pass. With no growth and a
                // smoothed rate of 0, it falls back to the average rate over the elapsed time; for
                // example 50 packets/s over 250 ms gives 12.
                int burstBudget = Math.max(0, queuedPackets - lastBufferLevel);
                if (burstBudget == 0 && rateEstimator.smoothedPacketRate == 0) {
                    burstBudget = (int) (rateEstimator.averagePacketRate * elapsed / 1000);
                }

                if (rampStep > 0) {
                    rampAccum += elapsed;
                    if (rampAccum >= 1000) {
                        // Adds the ramp once per full second of accumulated time and keeps the
                        // remainder; for example 1250 ms adds one rampStep and leaves 250.
                        int extraRate = (int) rampAccum / 1000;
                        burstBudget += rampStep * extraRate;
                        rampAccum -= (long) (extraRate * 1000);
                    }
                }

                // maxCatchup is ten seconds of packets at the average rate; a larger backlog is
                // cut to 90% of it in one pass. For example, at 50/s the cap is 500, so 600 queued
                // sends at least 600-450 = 150.
                int maxCatchup = (int) rateEstimator.averagePacketRate * 10000 / 1000;
                if (queuedPackets >= maxCatchup) {
                    burstBudget = Math.max(burstBudget, queuedPackets - ((maxCatchup * 90) / 100));
                }

                // The level expected after this send, so the next pass counts only packets that
                // arrive in the meantime.
                lastBufferLevel = Math.max(0, queuedPackets - burstBudget);

                if (now - rampStart >= 2000) {
                    rampStart = now;
                }

                sendQueuedRtp(burstBudget);
                elapsedTotal = elapsed + elapsedTotal;
                synchronized (rtpBuffer) {
                    if (rtpBuffer.size() == 0) {
                        streamMode = STREAM_FORWARD;
                        lastBufferLevel = 0;
                    }
                }
            }
        }
    }

    /**
     * Buffered bytes times 1000 divided by the average bitrate, compared against threshold; for
     * example 50000 bytes at 25000 gives 2000. It returns 0 until a bitrate is known.
     */
    private long computeRate() {
        long rate = 0;

        if (rateEstimator.averageBitrate > 0) {
            rate = bufferedBytes * 1000 / rateEstimator.averageBitrate;
        }
        return rate;
    }

    private void resetBuffer() {
        rtpBuffer.clear();
        bufferedBytes = 0;

    }

    /**
     * Takes the oldest buffered packet and lowers the byte total, clamped at zero.
     */
    private RtpPacket pollRtpPacket() {
        RtpPacket packet = (RtpPacket) rtpBuffer.poll();
        if (packet != null) {
            bufferedBytes = Math.max(bufferedBytes - packet.getLength(), 0);
        }
        return packet;
    }

    /**
     * Opens a plain TCP socket to the mapped media host and port; Nagle's algorithm is disabled
     * when the proxy reports hasDelay. The reader thread fills rtpQueue and signals clock, as the
     * relays do.
     */
    private void connectToServer() throws IOException {
        serverSocket = new Socket(mapping.mediaName, mapping.mediaPort);
        serverOut = serverSocket.getOutputStream();
        serverIn = serverSocket.getInputStream();

        if (RtspProxy.hasDelay()) {
            serverSocket.setTcpNoDelay(true);
        } else {
            serverSocket.setTcpNoDelay(false);
        }

        serverReader = new RtspReaderThread(serverTracks, serverIn, rtpQueue, clock, "RTSPServerSocket");
        serverReader.start();
    }

    private void startUdpRelay() {
        udpRelay = new HlsRtspProxyThread(mapping, rtpQueue, clock);
        udpRelay.start();
    }

    private void startTcpRelay() {
        tcpRelay = new HlsClientThread2(mapping, rtpQueue, clock);
        tcpRelay.start();
    }

    /**
     * Stops every rate task, then starts fresh ones for each server-side channel.
     */
    private synchronized void resetAndResend() {
        stopRateTasks();
        restartTracks(serverTracks);
        restartTracks(clientTracks);
    }

    private synchronized void stopRateTasks() {
        for (int i = 0; i < udpStubs.size(); i++) {
            udpStubs.get(i).requestStop();
        }
        udpStubs.clear();
    }

    /**
     * Synchronized and guarded by shutdownDone, so a second call does nothing. It stops rate
     * tasks, closes channels, the client streams and connection, the server streams and socket,
     * and any relay. signalAll wakes anything waiting on clock, and the static RtspProxy.avMeta is
     * cleared.
     */
    public synchronized void shutdown() {
        if (!shutdownDone) {
            stopRateTasks();
            clearTracks(false);
            clearTracks(true);

            MiscUtils.closeQuietly(clientOut);
            clientOut = null;
            MiscUtils.closeQuietly(clientIn);
            clientIn = null;
            MiscUtils.stopQuietly(connection);
            connection = null;

            if (clientReader != null) {
                clientReader.stopReading();
                clientReader = null;
            }

            MiscUtils.closeQuietly(serverOut);
            serverOut = null;
            MiscUtils.closeQuietly(serverIn);
            serverIn = null;

            if (serverSocket != null) {
                try {
                    serverSocket.close();
                }
                catch (IOException e) {
                    MiscUtils.doNothing();
                }
                serverSocket = null;
            }

            if (serverReader != null) {
                serverReader.stopReading();
                serverReader = null;
            }

            if (udpRelay != null) {
                udpRelay.terminate();
                udpRelay = null;
            }

            if (tcpRelay != null) {
                tcpRelay.shutdown();
                tcpRelay = null;
            }

            if (clock != null) {
                clock.signalAll();
            }

            proxy = null;
            stopRequested = true;
            shutdownDone = true;

            RtspProxy.avMeta = null;
            AppLog.debug(TAG, "Session thread finished shutdown: " + this);
        }
    }

    /**
     * Opens the client streams and reader, then loops until stopRequested: wait if idle, release a
     * held PLAY, pace buffered RTP, drain client then server traffic, and check the readers. The
     * finally block always calls shutdown, whether the loop ends normally or with an exception.
     */
    @Override
    public void run() {
        try {
            // Open the client streams and start reading from them
            clientIn = connection.openInputStream();
            clientOut = connection.openOutputStream();
            clientReader = new RtspReaderThread(clientTracks, clientIn, clientQueue, clock, "RTSPClientSocket");
            clientReader.start();

            while (!stopRequested) {
                // The loop waits on clock only when both inbound queues are empty; otherwise it
                // goes straight to processing.
                boolean blockingConditions = clientQueue.isEmpty() && rtpQueue.isEmpty();
                if (blockingConditions) {
                    int sleepMax = 1000;
                    int sleepTime;

                    if (streamMode != STREAM_FORWARD) {
                        int delta = (int) (System.currentTimeMillis() - lastSendMillis);
                        sleepTime = Math.min(250, Math.max(0, delta));
                    }
                    else {
                        sleepTime = sleepMax;
                    }

                    int waitMillis = Math.min(1, sleepTime);
                    clock.waitFor(waitMillis);
                }

                maybeFinishPlay();
                updateRateControl();

                long slice;
                if (streamMode == STREAM_FORWARD) {
                    slice = 100;
                }
                else {
                    slice = 125;
                }

                // The client gets 5% of the server's slice: 5 ms of 100 in FORWARD mode, and 6 ms
                // of 125 otherwise (625/100 with integer division).
                processClientMessages((5 * slice) / 100);
                processServerMessages(slice);

                // The session ends when the client reader has stopped or is gone, or when the
                // upstream side that exists (server reader, UDP relay or TCP relay, checked in
                // that order) has stopped.
                boolean exitConditions = false;
                if (clientReader != null) {
                    exitConditions = clientReader.isStopped();
                }
                else {
                    exitConditions = true;
                }

                if (!exitConditions) {
                    if (serverReader != null) {
                        exitConditions = serverReader.isStopped();
                    }
                    else if (udpRelay != null) {
                        exitConditions = udpRelay.isStopped();
                    }
                    else if (tcpRelay != null) {
                        exitConditions = tcpRelay.isFinished();
                    }
                }

                if (exitConditions) {
                    stopRequested = true;
                }

            }
        }
        catch (Exception e) {
            AppLog.error(TAG, "Session thread encountered exception", e);
        }
        finally {
            try {
                // Any shutdown error is logged here so the thread still reaches its final log
                // line.
                shutdown();
            }
            catch (Exception e) {
                AppLog.error(TAG, "Exception during session shutdown", e);
            }
            AppLog.debug(TAG, "Exiting thread=[" + this + "]");
        }
    }
}
