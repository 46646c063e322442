/*
 * Polls one or more RtpSocket objects on a dedicated thread until requestStop is called or an
 * exception ends the loop. Each RtpSocket.receive call itself copies the datagram into that
 * socket's queue, so this thread only drives the reads and counts hits. With two or more sockets
 * it sets a 1 ms read timeout on all of them, polls them in turn, and sleeps pollDelay ms after a
 * pass that received nothing. With exactly one socket it clears the timeout so receive blocks, and
 * with zero sockets run returns at once.
 */
package unnamed;

import java.net.SocketException;
import java.util.ArrayList;

//  udp 读线程
class DatagramReaderThread extends Thread {
    /**
     * Shared list from the caller; run reads its size once, so sockets added after start are never
     * polled.
     */
    private ArrayList<RtpSocket> sockets;
    /**
     * Milliseconds to sleep, used only in multi-socket mode after an empty pass.
     */
    private int pollDelay;

    //  停止标志
    private boolean stopRequested = false;

    public DatagramReaderThread(ArrayList<RtpSocket> list, int delayMs) {
        super("RTPDatagramReaderThread");
        this.sockets = list;
        this.pollDelay = delayMs;
    }

    /**
     * Only sets the flag; with one socket and no timeout, the loop sees it only after the blocked
     * receive returns.
     */
    public void requestStop() {
        stopRequested = true;
    }

    //  设置 udp socket 组超时
    private void setReadTimeouts(boolean isTimeoutEnabled) throws SocketException {
        for (int i = 0; i < sockets.size(); i++) {
            RtpSocket sock = sockets.get(i);
            sock.setReadTimeout(isTimeoutEnabled);
        }
    }

    @Override
    public void run() {
        AppLog.debug("RP-RTSPProxy", "Starting thread=[" + this + "]");

        try {
            int sockNum = sockets.size();
            if (sockNum >= 2) {
                //  超时 1ms，轮询所有 socket
                int pktNum;

                setReadTimeouts(true);
                while (!stopRequested) {
                    // Counts sockets that yielded a packet in this pass; with three sockets and
                    // none ready it stays 0 and the thread sleeps.
                    pktNum = 0;
                    for (int i = 0; i < sockNum; i++) {
                        RtpSocket sock = sockets.get(i);
                        // The return value only marks a hit; null covers both a timeout and a
                        // logged receive error.
                        if (sock.receive() != null) {
                            pktNum++;
                        }
                    }

                    if (pktNum == 0) {
                        //  没有收到包时休眠，避免空转 CPU
                        MiscUtils.sleep(pollDelay);
                    }
                }
            } else if (sockNum == 1) {
                //  不设超时，receive 阻塞直到有新包到来
                RtpSocket sock = sockets.get(0);
                // Timeout 0 makes receive block until a datagram arrives.
                setReadTimeouts(false);
                while (!stopRequested) {
                    sock.receive();
                }
            }

        } catch (Exception ex) {
            // receive catches its own exceptions, so what reaches here comes mostly from
            // setReadTimeouts.
            AppLog.error("RP-RTSPProxy", "Error receiving packet from RTP datagram socket", ex);
        } finally {
            // Leaves the flag set after any exit, so a finished thread reads as stopped.
            stopRequested = true;
        }

        AppLog.debug("RP-RTSPProxy", "Exiting thread=[" + this + "]");
    }
}
