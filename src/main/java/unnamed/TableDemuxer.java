/*
 * Builds PAT and PMT tables from transport packets. processPacket gives each table-bearing PID its
 * own SectionCollector. Each finished section is parsed as a PAT when it comes from PID 0, or as a
 * PMT when it comes from the given PMT PID, then fed to that table until the table is complete.
 * takePatTable and takePmtTable hand over a complete table and forget it, so the next one is built
 * from scratch.
 */
package unnamed;

import java.util.HashMap;

class TableDemuxer {

    private PatTable patTable;
    private PmtTable pmtTable;
    private HashMap<Integer, SectionCollector> collectors;

    public TableDemuxer() {
        this.collectors = new HashMap<Integer, SectionCollector>();
    }

    private void dispatchSection(int pid, PsiSection section, int pmtPid) {
        PsiTable table = null;
        SectionHeader header = null;
        if (pid == 0) {
            if (this.patTable == null) {
                this.patTable = new PatTable(pid);
            }
            table = this.patTable;
            header = new PatSection(section);
        } else if ((pmtPid > 0) && (pid == pmtPid)) {
            if (pmtTable == null) {
                pmtTable = new PmtTable(pid);
            }
            table = this.pmtTable;
            header = new PmtSection(section);
        }
        if ((table != null) && (header != null)) {
            if (!table.isComplete()) {
                table.acceptPacket(header);
            }
        }
    }

    public static boolean isTablePacket(RtpStreamEnd packet, int pmtPid) {
        // True for PIDs 0-3, the null-packet PID 8191, and the PMT PID when one is known (above
        // 0).
        return (((packet.pid >= 0) && (packet.pid <= 3))
                || (packet.pid == 8191) || ((pmtPid > 0) && (packet.pid == pmtPid)));
    }

    public PatTable takePatTable() {
        PatTable table;
        if ((this.patTable != null) && (this.patTable.isComplete())) {
            table = this.patTable;
            this.patTable = null;
        } else {
            table = null;
        }
        return table;
    }

    public PmtTable takePmtTable() {
        PmtTable table;
        if ((this.pmtTable != null) && (this.pmtTable.isComplete())) {
            table = this.pmtTable;
            this.pmtTable = null;
        } else {
            table = null;
        }
        return table;
    }

    public void processPacket(RtpStreamEnd packet, int pmtPid) {
        // PID 0 passes this test while PIDs 1-3 and 8191 do not. Any other PID gets a collector,
        // but only the PMT PID produces tables.
        if ((packet.pid <= 0) || (packet.pid > 3)) {
            if (packet.pid != 8191) {
                PsiSection section = null;
                SectionCollector collector = collectors.get(packet.pid);
                if (collector == null) {
                    collector = new SectionCollector(packet.pid);
                    collectors.put(collector.pid, collector);
                }
                collector.addPacket(packet);
                while ((section = collector.pollSection()) != null) {
                    dispatchSection(collector.pid, section, pmtPid);
                }
            }
        }
    }

}
