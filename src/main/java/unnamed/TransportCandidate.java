/*
 * Describes one offered or chosen media transport: UDP with port pairs, TCP with interleaved
 * channel pairs, or HLS. Factories build each kind. matches decides whether a requested transport
 * fits an offer, isValid checks the combinations the code accepts, and describe and joinTransports
 * render them as transport text.
 */
package unnamed;

import java.util.ArrayList;

class TransportCandidate {
    /**
     * Values for type. The default of 0 is none of these, so describe renders it as
     * UnsupportedTransport and isValid returns false.
     */
    public static final int kTransportUdp = 1;
    public static final int kTransportTcp = 2;
    public static final int kTransportHls = 3;
    public int type = 0;
    public boolean unicast = false;
    public String source;
    /**
     * Each TimeRange holds a pair as start and end. For ports that is the RTP port then the RTCP
     * port, and for interleaved transports the RTP channel then the RTCP channel.
     */
    public TimeRange clientPorts = new TimeRange();
    public TimeRange serverPorts = new TimeRange();
    public TimeRange interleavedChannels = new TimeRange();

    public static TransportCandidate udp() {
        TransportCandidate transport = new TransportCandidate();
        transport.type = kTransportUdp;
        transport.unicast = true;
        return transport;
    }

    /**
     * The RTCP channel is the next number. For example, chId 0 gives channels 0-1.
     */
    public static TransportCandidate tcpInterleaved(int chId) {
        TransportCandidate transport = new TransportCandidate();
        transport.type = kTransportTcp;
        transport.unicast = true;
        transport.interleavedChannels = new TimeRange(chId, chId + 1);
        return transport;
    }

    /**
     * Comma-separated descriptions with no trailing comma. A null or empty list gives an empty
     * string.
     */
    public static String joinTransports(ArrayList<TransportCandidate> transports) {
        StringBuffer sb = new StringBuffer();

        if (transports != null) {
            for (int i = 0; i < transports.size(); i++) {
                TransportCandidate t = transports.get(i);
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(t.describe());
            }
        }

        return sb.toString();
    }

    public static TransportCandidate hls() {
        TransportCandidate transport = new TransportCandidate();
        transport.type = kTransportHls;
        return transport;
    }

    /**
     * Types must agree. UDP then compares unicast and client ports, ignoring server ports and
     * source. TCP compares unicast and interleaved channels. HLS matches on type alone.
     */
    public boolean matches(TransportCandidate tc) {
        boolean first = true;

        if (type != tc.type) {
            first = false;
        } else if (isUdp()) {
            if ((unicast != tc.unicast) || (!clientPorts.equalsRange(tc.clientPorts))) {
                first = false;
            }
        } else if (isTcp()) {
            if ((unicast != tc.unicast) || (!interleavedChannels.equalsRange(tc.interleavedChannels))) {
                first = false;
            }
        }

        return first;
    }

    /**
     * UDP must be unicast, TCP must be unicast and have no source, and HLS is always accepted.
     * Every other type is rejected.
     */
    public boolean isValid() {
        boolean first = true;

        if (isUdp()) {
            first = unicast;
        } else if (isTcp()) {
            if ((!unicast) || (source != null)) {
                first = false;
            }
        } else if (!isHls()) {
            first = false;
        }

        return first;
    }

    public boolean isUdp() {
        return type == kTransportUdp;
    }

    public boolean isTcp() {
        return type == kTransportTcp;
    }

    public boolean isHls() {
        return type == kTransportHls;
    }

    /**
     * For example, a unicast UDP candidate with client ports 5000-5001 renders as
     * RTP/AVP/UDP;unicast;client_port=5000-5001. Parts only appear for fields that are set.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();

        if (isUdp()) {
            sb.append("RTP/AVP")
                    .append('/')
                    .append("UDP");

            if (unicast) {
                sb.append(';').append("unicast");
            }

            if (source != null) {
                sb.append(';').append("source")
                        .append('=').append(source);
            }

            if (clientPorts.hasStart()) {
                sb.append(';').append("client_port")
                        .append('=')
                        .append(clientPorts.start)
                        .append('-')
                        .append(clientPorts.end);
            }

            if (serverPorts.hasStart()) {
                sb.append(';').append("server_port")
                        .append('=')
                        .append(serverPorts.start)
                        .append('-')
                        .append(serverPorts.end);
            }

        } else if (isTcp()) {
            sb.append("RTP/AVP")
                    .append('/')
                    .append("TCP");

            if (unicast) {
                sb.append(';').append("unicast");
            }

            if (interleavedChannels.hasStart()) {
                sb.append(';').append("interleaved")
                        .append('=')
                        .append(interleavedChannels.start)
                        .append('-')
                        .append(interleavedChannels.end);
            }
        } else if (isHls()) {
            sb.append("HLS");
        } else {
            sb.append("UnsupportedTransport");
        }

        return sb.toString();
    }
}
