/*
 * Wraps one DatagramSocket carrying either RTP or RTCP, plus a static allocator that binds
 * adjacent port pairs. Allocation walks RtspProxy.basePort in steps of 2, skipping ports in the
 * static allocatedPorts set, and marks the lower socket RTP and the upper RTCP. After setChannel
 * and setReceiver, each receive copies one datagram into a new RtpPacket, tags it with the channel
 * and flag, offers it to the CircularBuffer and signals waiters. close frees the port in the set,
 * and send goes to whatever address connect set.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;

class RtpSocket {
    //  记录已经分配出去的端口清单
    private static HashSet<Integer> allocatedPorts = new HashSet<>();

    private boolean rtp;
    private DatagramSocket socket;
    private StreamChannel channel;
    /**
     * Reused for every receive; longer datagrams are cut to its 32768 bytes.
     */
    private byte[] buffer;
    private DatagramPacket packet;

    //  接收器
    private CircularBuffer sink;
    private BlockingSignal listener;

    public RtpSocket(DatagramSocket sock, boolean rtp) {
        this.socket = sock;
        this.rtp = rtp;

        this.buffer = new byte[32768];
        resetPacket();
    }

    private void resetPacket() {
        // A fresh DatagramPacket restores the full buffer length, which receive shrinks to the
        // last datagram's size.
        this.packet = new DatagramPacket(this.buffer, this.buffer.length);
    }

    //  分配一对可用的 udp socket
    static ArrayList<RtpSocket> allocateSocketPair(boolean loopbackOnly) {
        boolean jobDone = false;
        int firstPort = RtspProxy.basePort;
        ArrayList<RtpSocket> list = null;

        while (!jobDone && list == null) {
            //  相邻两个端口都未被占用时才尝试分配
            if (!allocatedPorts.contains(RtspProxy.basePort) && !allocatedPorts.contains(RtspProxy.basePort + 1)) {
                DatagramSocket sock1 = null;
                try {
                    DatagramSocket sock2;
                    if (loopbackOnly) {
                        sock1 = new DatagramSocket(new InetSocketAddress("127.0.0.1", RtspProxy.basePort));
                        sock2 = new DatagramSocket(new InetSocketAddress("127.0.0.1", RtspProxy.basePort + 1));
                    } else {
                        sock1 = new DatagramSocket(RtspProxy.basePort);
                        sock2 = new DatagramSocket(RtspProxy.basePort + 1);
                    }

                    allocatedPorts.add(RtspProxy.basePort);
                    allocatedPorts.add(RtspProxy.basePort + 1);
                    AppLog.debug("RP-RTSPProxy", "Allocated datagram sockets: " + RtspProxy.basePort + "-" + (RtspProxy.basePort + 1));

                    list = new ArrayList<>();
                    // The lower port gets rtp true. That value becomes the RTP/RTCP flag of
                    // every packet this socket receives.
                    list.add(new RtpSocket(sock1, true));
                    list.add(new RtpSocket(sock2, false));
                } catch (Exception ex) {
                    // If the second bind fails the first socket is closed so its port is freed;
                    // the loop then moves on.
                    if (sock1 != null) {
                        sock1.close();
                    }
                    MiscUtils.doNothing();
                }
            }

            //  每次累加 2
            RtspProxy.basePort += 2;
            // 65534 steps to 65536 and wraps to 1024.
            if (RtspProxy.basePort > 65534) {
                RtspProxy.basePort = 1024;
            }

            if (RtspProxy.basePort == firstPort) {
                jobDone = true;
            }
        }

        if (list == null) {
            AppLog.error("RP-RTSPProxy", "Failed to allocate datagram sockets");
        }

        return list;
    }

    //  根据本地 / 远程返回端口
    public int getPort(boolean isLocal) {
        // For the remote side DatagramSocket.getPort returns -1 while not connected.
        return isLocal ? this.socket.getLocalPort() : this.socket.getPort();
    }

    public void close() {
        // Read before closing, since getLocalPort returns -1 on a closed socket.
        int port = this.socket.getLocalPort();
        this.socket.close();
        allocatedPorts.remove(port);
        AppLog.debug("RP-RTSPProxy", "Closed datagram socket: " + port);
    }

    public void setReceiver(CircularBuffer rtpQueue, BlockingSignal signal) {
        this.sink = rtpQueue;
        this.listener = signal;
    }

    //  发送数据
    public void send(RtpPacket pkt) throws IOException {
        //  发送到 socket 已连接的远端地址
        DatagramPacket sendPkt = new DatagramPacket(pkt.getData(), pkt.getLength(), this.socket.getInetAddress(), this.socket.getPort());

        try {
            this.socket.send(sendPkt);
        } catch (SocketException ex) {
            AppLog.error("RP-RTSPProxy", "Exception: " + ex.getMessage());
        }
    }

    public void setChannel(StreamChannel channel) {
        this.channel = channel;
    }

    public void connect(String addr, int port) throws SocketException {
        this.socket.connect(new InetSocketAddress(addr, port));
    }

    //  从 udp socket 收一个包并送入接收队列，超时或失败时返回 null
    public RtpPacket receive() {
        RtpPacket videoPacket = null;

        try {
            // Blocks up to the timeout set by setReadTimeout.
            this.socket.receive(this.packet);
            videoPacket = new RtpPacket(this.packet.getLength());
            System.arraycopy(this.packet.getData(), 0, videoPacket.getData(), 0, videoPacket.getLength());

            videoPacket.setChannel(this.channel, this.rtp);
            // The DatagramPacket is replaced only after the bytes are copied out.
            this.resetPacket();

            this.sink.offer(videoPacket);

            if (this.listener != null) {
                this.listener.signalAll();
            }

        } catch (SocketTimeoutException ex) {
            videoPacket = null;
        } catch (Exception ex) {
            AppLog.error("RP-RTSPProxy", "Receive datagram failed" + ex.getMessage());
            // Waiters are also woken on failure so they can notice the error.
            if (this.listener != null) {
                this.listener.signalAll();
            }
            videoPacket = null;
        }

        return videoPacket;
    }

    /**
     * 1 ms lets a polling thread move quickly between sockets; 0 blocks indefinitely.
     */
    public void setReadTimeout(boolean isTimeout) throws SocketException {
        if (isTimeout) {
            this.socket.setSoTimeout(1);
        } else {
            this.socket.setSoTimeout(0);
        }
    }
}
