/*
 * Callback through which a packet source hands each RtpPacket to a consumer.
 */
package unnamed;

interface PacketListener {
    void onPacket(RtpPacket pkt);
}
