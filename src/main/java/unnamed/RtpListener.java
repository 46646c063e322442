package unnamed;

/**
 * Callbacks from RtpRepacketizer to its owner: session attach and detach, read progress, forwarded
 * PCR packets, and the point where every present stream is configured.
 */
interface RtpListener {

	void onSessionAttached(RtpRepacketizer repacketizer, RtpSession session);

	void onDataProgress(RtpRepacketizer repacketizer, RtpSession session, long current, long total);

	void onPacket(RtpRepacketizer repacketizer, RtpSession session, RtpStreamEnd packet);

	void onReadyToStream(RtpRepacketizer repacketizer, RtpSession session);

	void onSessionDetached(RtpRepacketizer repacketizer, RtpSession session);

}
