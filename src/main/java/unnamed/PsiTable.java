/*
 * Gathers the sections of one PSI table in order. The first accepted section must be section 0
 * with the subclass's table id, and it fixes the version, current/next flag and last section
 * number. Later sections must repeat those values and pass acceptSection. Subclasses gather the
 * table content through startSection and finishSection.
 */
package unnamed;

abstract class PsiTable {

    public int pid;
    public int tableId;
    public int version;
    public int currentNext;
    public int sectionNumber;
    public int lastSectionNumber;

    public PsiTable(int pid) {
        this.pid = pid;
        // -1 means no section has been accepted yet; hasSection and isComplete rely on this.
        sectionNumber = -1;
    }

    /**
     * The table is complete once the latest accepted section number equals the last section
     * number. For example, a single-section table (last 0) completes on its first section.
     */
    public boolean isComplete() {
        return ((sectionNumber >= 0) && (sectionNumber == lastSectionNumber));
    }

    public boolean acceptPacket(SectionHeader header) {
        boolean accepted = false;
        if (!this.isComplete()) {
            if (!this.hasSection()) {
                if ((header.sectionNumber != 0) || (header.tableId != getTableId())) {
                    return (false);
                }
                setHeader(header);
                startSection(header);
            } else if (!matchesSection(header, false)) {
                return (false);
            } else if (!acceptSection(header)) {
                return (false);
            }
            this.setSectionNumber(header);
            finishSection(header);
            accepted = true;
        }
        return (accepted);
    }

    protected abstract int getTableId();

    protected boolean matchesSection(SectionHeader header, boolean next) {
        return ((header.tableId == tableId) && (header.version == version)
                && (header.currentNext == currentNext)
                && (header.lastSectionNumber == lastSectionNumber)
                && (!next || (header.sectionNumber == sectionNumber + 1)));
    }

    protected void setSectionNumber(SectionHeader header) {
        sectionNumber = header.sectionNumber;
    }

    protected boolean hasSection() {
        return (sectionNumber >= 0);
    }

    protected void setHeader(SectionHeader header) {
        tableId = header.tableId;
        version = header.version;
        currentNext = header.currentNext;
        lastSectionNumber = header.lastSectionNumber;
    }

    protected abstract void startSection(SectionHeader header);

    protected abstract boolean acceptSection(SectionHeader header);

    protected abstract void finishSection(SectionHeader header);

}
