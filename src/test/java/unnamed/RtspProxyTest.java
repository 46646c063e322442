package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * A one-segment HLS stream (MPEG-TS with an AAC track) is served on 127.0.0.1; a player asks the
 * RTSP proxy for it with OPTIONS and DESCRIBE, and plays it over UDP and over TCP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtspProxyTest {
    /**
     * Set by serveHlsStream and stopped in tearDown, so each test's HTTP server ends with the
     * test.
     */
    private HttpServer hls;
    private RtspProxy proxy;

    @After
    public void tearDown() {
        if (hls != null) {
            hls.stop(0);
        }
    }

    @Test
    public void answersOptionsAndDescribeForHlsStream() throws Exception {
        String hlsUrl = serveHlsStream();

        proxy = RtspProxy.getServer(RuntimeEnvironment.getApplication());
        // The port of the returned address is the RTSP port the player socket connects to below.
        String rtspUrl = proxy.reserveResource(hlsUrl, RtspProxySession.MPORT_UDP, null, null);
        URI uri = URI.create(rtspUrl);
        assertEquals("127.0.0.1", uri.getHost());

        try (Socket player = new Socket("127.0.0.1", uri.getPort())) {
            // A reply that stalls past twenty seconds fails the test with a SocketTimeoutException
            // instead of hanging it.
            player.setSoTimeout(20000);
            OutputStream out = player.getOutputStream();
            InputStream in = player.getInputStream();

            out.write(("OPTIONS " + rtspUrl + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String options = readResponse(in);
            assertTrue(options, options.startsWith("RTSP/1.0 200"));
            assertTrue(options, options.toLowerCase().contains("describe"));

            out.write(("DESCRIBE " + rtspUrl + " RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String describe = readResponse(in);
            assertTrue(describe, describe.startsWith("RTSP/1.0 200"));
            assertTrue(describe, describe.contains("m=audio"));
            // 44100 is the sampling rate coded into every ADTS header by adtsFrame, so the SDP
            // must carry the segment's own rate.
            assertTrue(describe, describe.contains("44100"));
        } finally {
            proxy.release(rtspUrl);
        }
    }

    @Test
    public void aLiveStreamsDescriptionGivesAnOpenNptRange() throws Exception {
        String hlsUrl = serveHlsStream();
        hls.removeContext("/live.m3u8"); // a live playlist: no end tag, so no known duration
        // The segment context from serveHlsStream stays in place; only the playlist body at the
        // same path changes.
        hls.createContext("/live.m3u8", ex -> send(ex, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nseg0.ts\n".getBytes(StandardCharsets.US_ASCII)));
        proxy = RtspProxy.getServer(RuntimeEnvironment.getApplication());
        String rtspUrl = proxy.reserveResource(hlsUrl, RtspProxySession.MPORT_UDP, null, null);
        try (Socket player = new Socket("127.0.0.1", URI.create(rtspUrl).getPort())) {
            player.setSoTimeout(20000);
            player.getOutputStream().write(("DESCRIBE " + rtspUrl + " RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            String describe = readResponse(player.getInputStream());
            // CRLF on both sides means nothing may follow the dash, so a closed range such as
            // npt=0.000-2.000 would not match.
            assertTrue(describe, describe.contains("\r\na=range:npt=0.000-\r\n"));
        } finally {
            proxy.release(rtspUrl);
        }
    }

    @Test
    public void aOneSegmentStreamIsRelayedOverUdpAndOverTcp() throws Exception {
        String hlsUrl = serveHlsStream();
        proxy = RtspProxy.getServer(RuntimeEnvironment.getApplication());

        // the segment's five AAC frames reach the player as RTP, over UDP and interleaved in the RTSP connection
        assertEquals(5, relayedPackets(hlsUrl, false));
        // Each relayedPackets call reserves and releases its own address, so the TCP run starts
        // from a fresh reservation.
        assertEquals(5, relayedPackets(hlsUrl, true));
    }

    /** Plays the stream through the proxy (SETUP of its audio track, PLAY) and counts the RTP packets the player receives. */
    private int relayedPackets(String hlsUrl, boolean tcp) throws Exception {
        String rtspUrl = proxy.reserveResource(hlsUrl, RtspProxySession.MPORT_UDP, null, null);
        int packets = 0;
        try (Socket player = new Socket("127.0.0.1", URI.create(rtspUrl).getPort());
                java.net.DatagramSocket rtp = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
            player.setSoTimeout(20000);
            OutputStream out = player.getOutputStream();
            InputStream in = player.getInputStream();
            out.write(("DESCRIBE " + rtspUrl + " RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String sdp = readResponse(in);
            // Takes the first a=control line after m=audio, skipping the ten characters of its
            // prefix, up to the line end; a=control:track1 gives track1.
            String control = sdp.substring(sdp.indexOf("a=control:", sdp.indexOf("m=audio")) + 10).split("\r\n")[0];
            // An absolute control URL is used as is; a relative one is appended to the session
            // address after a slash.
            String track = control.startsWith("rtsp:") ? control : rtspUrl + "/" + control;
            // TCP asks for channels 0 and 1 inside the RTSP connection; UDP names the bound port p
            // and p+1, e.g. 50000-50001.
            out.write(("SETUP " + track + " RTSP/1.0\r\nCSeq: 2\r\nTransport: "
                    + (tcp ? "RTP/AVP/TCP;unicast;interleaved=0-1" : "RTP/AVP;unicast;client_port=" + rtp.getLocalPort() + "-" + (rtp.getLocalPort() + 1))
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String setup = readResponse(in);
            assertTrue(setup, setup.startsWith("RTSP/1.0 200"));
            // The session id runs from after Session: to the first semicolon or CR, so
            // abc123;timeout=60 yields abc123.
            String session = setup.substring(setup.indexOf("Session:") + 8).split("[;\r]")[0].trim();
            out.write(("PLAY " + rtspUrl + " RTSP/1.0\r\nCSeq: 3\r\nSession: " + session + "\r\nRange: npt=0.000-\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            String play = readResponse(in);
            assertTrue(play, play.startsWith("RTSP/1.0 200"));
            if (tcp) {
                // '$', channel, 16-bit length, the packet
                player.setSoTimeout(5000);
                try {
                    int c;
                    while ((c = in.read()) >= 0) {
                        // Bytes outside a '$' frame are read and dropped one at a time.
                        if (c == '$') {
                            int channel = in.read();
                            // Big-endian length from the next two bytes; 0x00 then 0x2A gives 42
                            // bytes to skip.
                            int length = (in.read() << 8) | in.read();
                            in.readNBytes(length);
                            // Only channel 0, the RTP channel named in SETUP, is counted; packets
                            // on channel 1 are skipped.
                            packets += channel == 0 ? 1 : 0;
                        }
                    }
                } catch (java.net.SocketTimeoutException done) {
                }
            } else {
                rtp.setSoTimeout(5000);
                try {
                    while (true) {
                        // Every datagram that reaches the bound port counts, whatever its content.
                        rtp.receive(new java.net.DatagramPacket(new byte[2048], 2048));
                        packets++;
                    }
                } catch (java.net.SocketTimeoutException done) {
                }
            }
        } finally {
            proxy.release(rtspUrl);
        }
        return packets;
    }

    /** Serves the one-segment HLS stream on 127.0.0.1; its playlist's address. */
    private String serveHlsStream() throws java.io.IOException {
        final byte[] segment = makeAacSegment();
        // EXT-X-ENDLIST marks the list complete: one 2-second segment, seg0.ts, resolved against
        // the playlist's own address.
        final byte[] playlist = ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.US_ASCII);
        // Port 0 takes a free port; the address returned below carries the real one from
        // getAddress.
        hls = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hls.createContext("/live.m3u8", ex -> send(ex, "application/vnd.apple.mpegurl", playlist));
        hls.createContext("/seg0.ts", ex -> send(ex, "video/mp2t", segment));
        hls.start();
        return "http://127.0.0.1:" + hls.getAddress().getPort() + "/live.m3u8";
    }

    private static void send(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body)
            throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Passing the exact body size makes the exchange send a Content-Length instead of chunked
        // encoding.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Reads one RTSP response: the header lines, then Content-Length bytes of body. */
    private static String readResponse(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            head.write(c);
            byte[] b = head.toByteArray();
            int n = b.length;
            // Stops right after the blank line, leaving the body bytes unread in the stream for
            // the loop below.
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') {
                break;
            }
        }
        String text = head.toString("US-ASCII");
        int length = 0;
        for (String line : text.split("\r\n")) {
            // Names are matched case-insensitively; content-length: is 15 characters long, so the
            // rest is the number. A missing header leaves the body empty.
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        int read = 0;
        // Stops early if the stream ends; only the bytes actually read are appended.
        while (read < length && (c = in.read(body, read, length - read)) > 0) {
            read += c;
        }
        return text + new String(body, 0, read, StandardCharsets.US_ASCII);
    }

    // --- a minimal MPEG-TS: PAT, PMT with one ADTS AAC stream (PID 0x101), one PES of AAC frames

    private static byte[] makeAacSegment() {
        // Three 188-byte packets in order: PAT, PMT, then one PES on PID 0x101 carrying all five
        // frames.
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        ts.write(tsPacket(0x0000, true, 0, section(0x00, new byte[] {
                0x00, 0x01, (byte) 0xC1, 0x00, 0x00,            // tsid 1, version 0, current
                0x00, 0x01, (byte) 0xF0, 0x00 })), 0, 188);     // program 1 -> PMT PID 0x1000
        ts.write(tsPacket(0x1000, true, 0, section(0x02, new byte[] {
                0x00, 0x01, (byte) 0xC1, 0x00, 0x00,            // program 1, version 0, current
                (byte) 0xE1, 0x01, (byte) 0xF0, 0x00,           // PCR PID 0x101, no program info
                0x0F, (byte) 0xE1, 0x01, (byte) 0xF0, 0x00 })), 0, 188); // ADTS AAC on PID 0x101
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Five frames of 7 header bytes plus 20 payload bytes, 27 each, give a 135-byte payload.
        for (int i = 0; i < 5; i++) {
            byte[] frame = adtsFrame(20);
            frames.write(frame, 0, frame.length);
        }
        byte[] payload = frames.toByteArray();
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        // The PES length counts the bytes after its length field: 3 of flags and header length, 5
        // of PTS, then the frames; 3 + 5 + 135 = 143.
        int pesLength = 3 + 5 + payload.length;
        // PTS runs on the 90 kHz clock, so 90000 is one second.
        long pts = 90000;
        pes.write(new byte[] {0x00, 0x00, 0x01, (byte) 0xC0, (byte) (pesLength >> 8), (byte) pesLength,
                (byte) 0x80, (byte) 0x80, 0x05,
                (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (0x01 | ((pts >> 14) & 0xFE)),
                (byte) (pts >> 7), (byte) (0x01 | ((pts << 1) & 0xFE))}, 0, 14);
        pes.write(payload, 0, payload.length);
        // The PES is 14 + 135 = 149 bytes, so tsPacket pads it with 35 bytes of adaptation field.
        ts.write(tsPacket(0x0101, true, 0, pes.toByteArray()), 0, 188);
        return ts.toByteArray();
    }

    /** An ADTS frame: MPEG-4 AAC LC, 44100 Hz, stereo, no CRC, with a zero payload. */
    private static byte[] adtsFrame(int payloadLength) {
        int length = 7 + payloadLength;
        byte[] f = new byte[length];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xF1;
        f[2] = (byte) ((1 << 6) | (4 << 2));
        // The 13-bit frame length spans bytes 3 to 5: for 27, byte 3 takes its top two bits (0),
        // byte 4 takes 27 >> 3 = 3, and byte 5's top three bits take 27 & 7 = 3.
        f[3] = (byte) ((2 << 6) | ((length >> 11) & 0x03));
        f[4] = (byte) (length >> 3);
        f[5] = (byte) (((length & 7) << 5) | 0x1F);
        f[6] = (byte) 0xFC;
        return f;
    }

    /** pointer field, table header and body, then the MPEG-2 CRC32. */
    private static byte[] section(int tableId, byte[] body) {
        // The section length counts the body plus the 4-byte CRC that follows the length field;
        // the 9-byte PAT body gives 13.
        int sectionLength = body.length + 4;
        byte[] s = new byte[3 + body.length];
        s[0] = (byte) tableId;
        s[1] = (byte) (0xB0 | ((sectionLength >> 8) & 0x0F));
        s[2] = (byte) sectionLength;
        System.arraycopy(body, 0, s, 3, body.length);
        // The CRC covers table id, length and body but not the pointer field, so it is computed
        // before that leading byte is added.
        long crc = mpegCrc32(s);
        // The output is the pointer field 0 (left at its default), the header and body, then the
        // CRC high byte first: 1 + 12 + 4 = 17 bytes for the PAT.
        byte[] out = new byte[1 + s.length + 4];
        System.arraycopy(s, 0, out, 1, s.length);
        out[out.length - 4] = (byte) (crc >> 24);
        out[out.length - 3] = (byte) (crc >> 16);
        out[out.length - 2] = (byte) (crc >> 8);
        out[out.length - 1] = (byte) crc;
        return out;
    }

    private static long mpegCrc32(byte[] data) {
        // MPEG-2 CRC32: start at all ones, polynomial 0x04C11DB7, most significant bit first, no
        // final inversion.
        long crc = 0xFFFFFFFFL;
        for (byte b : data) {
            crc ^= (b & 0xFFL) << 24;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x80000000L) != 0) ? ((crc << 1) ^ 0x04C11DB7L) : (crc << 1);
                // Shifting the long left carries bits above bit 31, so the mask keeps the value to
                // 32 bits.
                crc &= 0xFFFFFFFFL;
            }
        }
        return crc;
    }

    /** One 188-byte packet; a short payload is padded with an adaptation field of stuffing. */
    private static byte[] tsPacket(int pid, boolean unitStart, int counter, byte[] payload) {
        byte[] p = new byte[188];
        p[0] = 0x47;
        p[1] = (byte) ((unitStart ? 0x40 : 0) | ((pid >> 8) & 0x1F));
        p[2] = (byte) pid;
        // A payload over 184 bytes makes stuffing negative and arraycopy throws; the largest here
        // is the 149-byte PES.
        int stuffing = 184 - payload.length;
        int pos = 4;
        if (stuffing > 0) {
            // Adaptation field plus payload, with the 4-bit continuity counter in the low nibble;
            // every packet here passes 0.
            p[3] = (byte) (0x30 | (counter & 0x0F));
            // The field length excludes its own byte: the PES's 35 stuffing bytes give 34.
            p[4] = (byte) (stuffing - 1);
            // With stuffing of exactly 1 the field is only its zero length byte, with no flags
            // byte.
            if (stuffing > 1) {
                p[5] = 0x00;
                // 0xFF fills up to the payload start at 4 + stuffing: bytes 6 to 38 for the PES,
                // whose payload begins at 39.
                for (int i = 6; i < 4 + stuffing; i++) {
                    p[i] = (byte) 0xFF;
                }
            }
            pos = 4 + stuffing;
        } else {
            // No room to pad, so the packet is payload only, filling all 184 bytes after the
            // header.
            p[3] = (byte) (0x10 | (counter & 0x0F));
        }
        System.arraycopy(payload, 0, p, pos, payload.length);
        return p;
    }
}
