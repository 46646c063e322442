/*
 * Runs one media segment through a transport stream demuxer. readFrom splits the input into chunks
 * of up to 64 packets and queues them, always ending with an end marker. pull takes chunks,
 * decrypts them if the segment has a key, parses each packet and routes it. Until a PMT is
 * accepted, packets are cached; once it appears, the cache is replayed so PES packets that came
 * before the map reach the readers. The listener chooses the program, supplies PES readers by PID,
 * and receives packets, progress and start and end notices.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class RtpSession implements PacketSource {

	private MediaSegment segment;
	private volatile boolean stopped;
	private CircularBuffer chunks;
	private long totalLength, parsedLength;
	private int packetCount;

	private TableDemuxer demuxer;
	/**
	 * Packets seen before the PMT was accepted, kept so they can be replayed once PES readers
	 * exist.
	 */
	private ArrayList<RtpStreamEnd> cachedPackets;
	private boolean pmtFound;
	private PatTable patTable;
	private PmtTable pmtTable;

	private SessionListener listener;
	private int selectedProgram;
	private HashMap<Integer, PesReader> pesReaders;

	public RtpSession(MediaSegment segment, SessionListener listener) {
		this.segment = segment; // Media segment buffer instance.
		this.listener = listener; // Callback notifier instance.
		this.demuxer = new TableDemuxer(); // Transport stream demuxer.
		this.selectedProgram = -1; // Invalid program number.
		this.pesReaders = new HashMap<>(); // Readers for timestamps.
		this.chunks = new CircularBuffer(); // Circular audio/video chunk queue.
		this.stopped = false; // Flag for stop reason.
		this.pmtFound = false; // Flag for accepted map found.
		this.cachedPackets = new ArrayList<>(); // Packet cache for PAT/PMT.
	}

	private void acceptPat(PatTable table) {
		this.patTable = table;

		if (this.listener != null) {
			this.selectedProgram = this.listener.onPatReceived(this, this.patTable); // new
																						// program
																						// number.
		} else {
			this.selectedProgram = 0; // No program selected.
		}
	}

	private void acceptPmt(PmtTable table) {
		this.pmtTable = table;

		if (this.listener != null) {
			this.pesReaders = this.listener.onPmtReceived(this, this.patTable, this.pmtTable);
		}

		if (this.pesReaders == null) {
			this.pesReaders = new HashMap<>();
		}
	}

	/**
	 * Parses every whole packet in the chunk, skipping packet 0 when skipFirst is set. The packet
	 * that brings the PMT is not cached; it triggers the replay. Packets after it are never
	 * cached.
	 */
	private void feedChunk(TsChunk chunk, boolean skipFirst) throws IOException {
		int packetCount = chunk.getPacketCount();

		int index = skipFirst ? 1 : 0; // skip encrypted packet.
		while (index < packetCount) {
			// packetIndex is the running packetCount, which processPacket increments. It counts
			// from the start of pull, and from zero again after a replay.
			RtpStreamEnd packet = RtpStreamEnd.parsePacket(this.packetCount, chunk.getData(), chunk.packetOffset(index),
					TsChunk.PACKET_LENGTH);
			processPacket(packet);

			if (!pmtFound) {
				if (this.pmtTable != null) {
					pmtFound = true;
					AppLog.debug("RP-RTSPProxy", "Found program map.");
					redispatchCached();
				} else {
					this.cachedPackets.add(packet); // Cache until map received.
				}
			}
			index++;
		}
	}

	/**
	 * Each packet first gets PCR handling. Table packets are then taken by handleTables, and only
	 * other packets reach the PES readers, and only after the PMT is found.
	 */
	private void processPacket(RtpStreamEnd packet) {
		// Dispatch to readers:
		dispatchToReaders(packet);
		// Take table info..
		if (!handleTables(packet)) {
			// ..dispatch the rest.
			if (pmtFound) {
				this.dispatchPes(packet);
			}
		}
		this.packetCount++;
	}

	/**
	 * Only packets carrying a PCR on the program's PCR PID update the readers' timestamps and go
	 * to the listener. Before a program and PMT are known, getPcrPid returns 0x1FFF, the
	 * null-packet PID.
	 */
	private void dispatchToReaders(RtpStreamEnd packet) {
		if (!packet.hasPcr()) {
			return;
		}
		if (packet.pid != getPcrPid()) {
			return;
		}
		Integer v;
		for (Iterator iterator = this.pesReaders.keySet().iterator(); iterator.hasNext();) {
			v = (Integer) iterator.next();
			int pid = v.intValue();
			this.pesReaders.get(Integer.valueOf(pid)).setTimestamp(packet);
		}
		if (listener != null) {
			listener.onTsPacket(this, packet);
		}
	}

	/**
	 * Replays the cache through a fresh demuxer, with packetCount reset to 0. pmtFound is now
	 * true, so the demuxer is not fed again and non-table packets reach the PES readers.
	 */
	private void redispatchCached() {
		int n = cachedPackets.size();
		AppLog.debug("RP-RTSPProxy", "Redispatching " + n + " cached TS packet(s).");
		this.packetCount = 0;
		this.demuxer = new TableDemuxer();

		for (int i = 0; i < n; i++) {
			processPacket(cachedPackets.get(i));
		}
		cachedPackets.clear();
	}

	/**
	 * Returns true for any table packet of the selected program, even after the PMT is found, so
	 * these never reach PES dispatch. Only before that are they fed to the demuxer.
	 */
	private boolean handleTables(RtpStreamEnd packet) {
		if (!TableDemuxer.isTablePacket(packet, this.selectedProgram)) {
			return false;
		}

		if (!pmtFound) {
			this.demuxer.processPacket(packet, this.selectedProgram);

			PatTable pat = this.demuxer.takePatTable();
			if (pat != null) {
				acceptPat(pat);
			}
			PmtTable pmt = this.demuxer.takePmtTable();
			if (pmt != null) {
				acceptPmt(pmt);
			}
		}

		return true;
	}

	private int getPcrPid() {
		if (this.selectedProgram > 0 && this.pmtTable != null) {
			return this.pmtTable.pcrPid;
		}
		return 0x1FFF;
	}

	private boolean dispatchPes(RtpStreamEnd packet) {
		PesReader reader = this.pesReaders.get(packet.pid);
		if (reader != null) {
			if (listener != null) {
				listener.onPesPacket(this, reader, packet);
			}
			return true;
		}
		return false;
	}

	@Override
	public MediaSegment getBuffer() {
		return this.segment;
	}

	public void setTotalLength(long totalLength) {
		this.totalLength = totalLength;
	}

	@Override
	public void pull(BitrateStatistics monitor) throws IOException, InterruptedException {
		// The bytes still to parse are totalLength minus parsedLength. Zero or less returns before
		// the listener or monitor is touched.
		long length = this.totalLength - this.parsedLength;

		if (length <= 0) {
			return; // Nothing to parse.
		}

		boolean skipFirst = true;
		TsChunk chunk;
		long total = length;
		long count = 0;
		this.packetCount = 0;

		// Parse chunks using TS parser.
		try {
			AppLog.debug("RP-RTSPProxy", "Start parsing chunks: totalParseLength=[" + total
					+ " bytes], duration=[" + this.segment.getDurationMillis() + " msecs], sequence=["
					+ this.segment.sequenceNumber + "], url=[" + this.segment.uri + "]");

			monitor.start(length);

			if (this.segment.hasKeyUri()) {
				this.segment.prepareDecrypter();

				// Protected segment: the first packet is skipped when parsing resumes mid-segment.
				if (this.parsedLength <= 0) {
					skipFirst = false;
				}
			} else {
				skipFirst = false;
			}
			if (this.listener != null) {
				// Tables come back only when this session is the first to attach. A stored PAT and
				// PMT are adopted, and pmtFound is set so nothing is cached.
				ProgramTables pt = listener.onSessionStart(this); // Assign tables if available.
				if (pt != null && pt.pat != null) {
					acceptPat(pt.pat);
					if (pt.pmt != null) {
						acceptPmt(pt.pmt);
						if (pmtTable != null) {
							pmtFound = true; // This is the already found PMT.
						}
					}
				}
			}
			while (!this.stopped) {
				monitor.pause();
				// take blocks until readFrom or close queues a chunk; the monitor is paused around
				// the wait.
				chunk = (TsChunk) this.chunks.take();
				monitor.resume();

				if (chunk.isEnd()) {
					break;
				}
				if (this.segment.hasKeyUri()) {
					this.segment.decryptChunk(chunk.getData(), chunk.getSize()); // Decrypt
																					// the
																					// chunk.
				}
				feedChunk(chunk, skipFirst);
				// Progress is parsed bytes: packetCount times 188, so 1000 packets give 188000.
				count = this.packetCount * TsChunk.PACKET_LENGTH;
				if (this.listener != null) {
					// A false reply ends the loop early, and the end notice below still runs.
					if (!this.listener.onReadProgress(this, count, total)) {
						break;
					}
				}
				// skipFirst is cleared after the first chunk, so at most one packet per pull is
				// skipped.
				skipFirst = false;
			}
			// Called on a normal end or an early break, but not when an exception escapes, which
			// skips to the catch block.
			if (this.listener != null) {
				listener.onSessionEnd(this);
			}

			monitor.finish();
			AppLog.debug("RP-RTSPProxy", "End parsing chunks: url=[" + this.segment.uri + "]");

		} catch (Exception e) {
			monitor.cancel();
			AppLog.error("RP-RTSPProxy", "Failed to parse chunks", e);
			throw e;
		}
	}

	@Override
	public void readFrom(InputStream input, BitrateStatistics monitor) throws IOException {
		// Reads at most totalLength minus parsedLength bytes, in chunks of up to 64 packets (12032
		// bytes). It stops early on the stop flag or on a chunk of size zero.
		long length = this.totalLength - this.parsedLength;

		if (length <= 0) {
			return; // Nothing to read.
		}
		TsChunk chunk;
		int increment = 0;
		int CHUNK_SIZE = TsChunk.PACKET_LENGTH * 64;
		long position = length;

		try {
			AppLog.debug("RP-RTSPProxy", "Start reading chunks: totalReadLength=[" + position + " bytes], duration=[" + this.segment.getDurationMillis() + " msecs], sequence=[" + this.segment.sequenceNumber + "], url=[" + this.segment.uri + "]");
			
			monitor.start(length);
			while (!stopped) { // Allow stopped flag to interrupt.
				if (position <= 0) {
					break;
				}
				increment = (int) Math.min(position, CHUNK_SIZE);
				chunk = new TsChunk(increment, input);
				// A chunk may hold fewer bytes than requested, so the remaining count uses the
				// actual size.
				increment = chunk.getSize();
				if (increment == 0) {
					break;
				}
				position -= increment;
				this.chunks.offer(chunk);
			}
			monitor.finish();
			AppLog.debug("RP-RTSPProxy", "End reading chunks: remainingLength=[" + position + "/" + this.totalLength + " bytes], url=[" + this.segment.uri + "]");
			
		} catch (Exception e) {
			monitor.cancel();
			AppLog.error("RP-RTSPProxy", "Failed to read chunks", e);
			throw e;
			
		} finally {
			// The end marker is queued even after an error, so a pull waiting in take is released.
			this.chunks.offer(TsChunk.end());
		}
	}

	@Override
	public void close() {
		// Setting the flag alone would not wake a pull blocked in take; the extra end marker does.
		this.stopped = true; // Stop parser.
		this.chunks.offer(TsChunk.end()); // Unlock parser for next thread.
	}

	/**
	 * parsedLength reduces the bytes to read and parse. For a keyed segment, a value above zero
	 * also makes the first packet of a pull be skipped.
	 */
	public void setParsedLength(long parsedLength) {
		this.parsedLength = parsedLength;
	}
}
