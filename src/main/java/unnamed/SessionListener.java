package unnamed;

import java.util.HashMap;

/**
 * Callbacks that RtpSession makes to choose a program from the PAT, get PES readers for a PMT,
 * hand over packets and progress, and mark session start and end.
 */
interface SessionListener {

	int onPatReceived(RtpSession session, PatTable table);

	ProgramTables onSessionStart(RtpSession session);

	HashMap<Integer, PesReader> onPmtReceived(RtpSession session, PatTable pat, PmtTable pmt);

	void onPesPacket(RtpSession session, PesReader reader, RtpStreamEnd packet);

	void onTsPacket(RtpSession session, RtpStreamEnd packet);

	boolean onReadProgress(RtpSession session, long current, long total);

	void onSessionEnd(RtpSession session);
}
