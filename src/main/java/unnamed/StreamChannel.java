/*
 * Carries one track's RTP and RTCP packets over either a UDP socket pair or interleaved TCP. The
 * expected order is setCandidates, which gives UDP offers a local socket pair, then lockTransport
 * or selectOnlyCandidate to fix one transport. After that comes sendRtcp, which connects the
 * sockets or puts the reader thread in interleaved mode, then sendPacket for each packet, and
 * close to release the sockets. setCandidates, lockTransport, selectOnlyCandidate and sendRtcp
 * throw RuntimeException when their stage comes out of order.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;

class StreamChannel {

    /**
     * Offered transports. setCandidates sets this once, and lockTransport clears it to null once
     * one is chosen.
     */
    private ArrayList<TransportCandidate> candidates;
    /**
     * Null until lockTransport succeeds. It can only be set once, and setCandidates is refused
     * after that.
     */
    private TransportCandidate lockedTransport;
    /**
     * Shared by every UDP candidate. After lockTransport these sockets stay open only if the
     * chosen transport is UDP.
     */
    private RtpSocket rtpSocket;
    private RtpSocket rtcpSocket;
    private StreamChannel parent;
    TrackInfo track;
    private boolean serverSide;
    private CircularBuffer network;
    private BlockingSignal logger;

    public StreamChannel(TrackInfo track, boolean serverSide, CircularBuffer bufferPool, BlockingSignal logger) {
        this.track = track;
        this.serverSide = serverSide;
        network = bufferPool;
        this.logger = logger;
    }

    /**
     * Only UDP candidates get sockets, with pair index 0 for RTP and 1 for RTCP. All UDP
     * candidates share the one pair allocated. The local ports go into clientPorts on the server
     * side and serverPorts otherwise.
     */
    private void setupSockets(TransportCandidate transport) {
        if (!transport.isUdp()) {
            return;
        }

        if (rtpSocket == null) {
            // The argument is the negation of serverSide. Index 0 is used for RTP and index 1 for
            // RTCP.
            ArrayList<RtpSocket> pair = RtpSocket.allocateSocketPair(!serverSide);
            if (pair == null) {
                throw new RuntimeException("Could not create datagram socket pair to client");
            }
            rtpSocket = pair.get(0);
            rtpSocket.setReceiver(network, logger);
            rtpSocket.setChannel(this);
            rtcpSocket = pair.get(1);
            rtcpSocket.setReceiver(network, logger);
            rtcpSocket.setChannel(this);
        }

        // Both ports are read again for each UDP candidate, so every candidate gets the same pair.
        int port1 = rtpSocket.getPort(true);
        int port2 = rtcpSocket.getPort(true);
        if (serverSide) {
            transport.clientPorts = new TimeRange(port1, port2);
        } else {
            transport.serverPorts = new TimeRange(port1, port2);
        }
    }

    final void setParent(StreamChannel parent) {
        this.parent = parent;
    }

    final StreamChannel getParent() {
        return this.parent;
    }

    private void closeSockets() {
        AppLog.info("StreamChannel", "close udp sockets ");
        if (rtpSocket != null) {
            rtpSocket.close();
            rtpSocket = null;
        }
        if (rtcpSocket != null) {
            rtcpSocket.close();
            rtcpSocket = null;
        }
    }

    public RtpSocket getSocket(boolean rtp) {
        return rtp
                ? rtpSocket
                : rtcpSocket;
    }

    public TrackInfo getTrack() {
        return track;
    }

    public void sendPacket(RtpPacket pack, OutputStream toClient) throws IOException {

        RtpPacket packet = pack;
        if (packet.getChannel().getTrack().index == 1) {
        }

        // Requires lockTransport to have run first, because lockedTransport is read here without a
        // check. An HLS transport matches neither branch and sends nothing.
        if (lockedTransport.isUdp()) {
            if (packet.isRtp()) {
                rtpSocket.send(packet);
            } else {
                rtcpSocket.send(packet);
            }

        } else if (lockedTransport.isTcp()) {
            // RTP uses the first interleaved channel and RTCP the second. For example,
            // tcpInterleaved(0) sends RTP on 0 and RTCP on 1.
            packet.setInterleavedChannel(
                    (int) (packet.isRtp() ? lockedTransport.interleavedChannels.start : lockedTransport.interleavedChannels.end));
            RtspProxy.writeRtpPacket(toClient, packet);
        }
    }

    public void lockTransport(TransportCandidate transport) {
        if (lockedTransport != null) {
            throw new RuntimeException("Transport already locked");
        }

        if (candidates == null) {
            throw new RuntimeException("Candidate transports not allocated");
        }

        // Stores the argument, not the list entry it matched. So the caller's object, with its own
        // ports, becomes the locked transport.
        for (int i = 0; i < candidates.size(); i++) {
            if (candidates.get(i).matches(transport)) {
                lockedTransport = transport;
                break;
            }
        }

        if (lockedTransport == null) {
            throw new RuntimeException("Matching candidate transport not found");
        }

        // After locking there is nothing left to negotiate, and describeCandidates returns an
        // empty string.
        candidates = null;

        // Sockets opened for UDP offers are released when TCP or HLS wins.
        if (!lockedTransport.isUdp()) {
            closeSockets();
        }
    }

    public void sendRtcp(String rtcpHost, TimeRange spRange,
            RtspReaderThread thread) throws SocketException {
        if (lockedTransport == null) {
            throw new RuntimeException("Transport not locked yet");
        }

        if (lockedTransport.isUdp()) {
            // Sets the peer addresses for both sockets. RTP goes to the range's start port and
            // RTCP to its end port.
            rtpSocket.connect(rtcpHost, (int) spRange.start);
            rtcpSocket.connect(rtcpHost, (int) spRange.end);

        } else if (lockedTransport.isTcp()) {
            // Over TCP the packets arrive on the control connection, so the reader thread is told
            // to split out interleaved data.
            thread.setInterleaved(true);
        }
    }

    public void setCandidates(ArrayList<TransportCandidate> candidates) {
        if (lockedTransport != null) {
            throw new RuntimeException("Transport already locked");
        }

        if (this.candidates != null) {
            throw new RuntimeException("Candidate transports already allocated");
        }

        this.candidates = candidates;

        // Sockets are made while the candidates are stored, so a UDP offer already carries its
        // local ports when it is described.
        for (int i = 0; i < candidates.size(); i++) {
            setupSockets(candidates.get(i));
        }
    }

    public boolean isServer() {
        return serverSide;
    }

    public String describeCandidates() {
        return TransportCandidate.joinTransports(candidates);
    }

    /**
     * Used when there is nothing to choose. It throws unless exactly one candidate was offered.
     */
    public void selectOnlyCandidate() {
        if (candidates == null) {
            throw new RuntimeException("Candidate transports not allocated");
        }

        if (candidates.size() != 1) {
            throw new RuntimeException("Unexpected number of candidate transports");
        }

        lockTransport(candidates.get(0));
    }

    public TransportCandidate getTransport() {
        return lockedTransport;
    }

    /**
     * True only when a transport is locked and it is UDP. A locked TCP or HLS transport returns
     * false.
     */
    public boolean isLocked() {
        return (lockedTransport != null) && lockedTransport.isUdp();
    }

    public void close() {
        closeSockets();
    }

    /**
     * False once a transport is locked or when exactly one candidate exists. True for zero or two
     * or more candidates, and it throws when no candidates were ever set.
     */
    public boolean needsNegotiation() {
        boolean necessary = true;

        if (lockedTransport == null) {
            if (candidates == null) {
                throw new RuntimeException("Candidate transports not allocated");
            } else if (candidates.size() == 1) {
                necessary = false;
            }
        } else {
            necessary = false;
        }
        return necessary;
    }
}
