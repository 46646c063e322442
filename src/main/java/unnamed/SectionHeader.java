/*
 * Holds the PSI section header fields. The constructor takes the three fields PsiSection already
 * parsed, and parseHeader reads the rest from the section bytes.
 */
package unnamed;

/** PSI table section header */
class SectionHeader {

    public int tableId;
    public int sectionSyntax;
    public int sectionLength;
    public int version;
    public int currentNext;
    public int sectionNumber;
    public int lastSectionNumber;
    
    public SectionHeader(int tableId, int sectionSyntax, int sectionLength) {
        this.tableId = tableId;
        this.sectionSyntax = sectionSyntax;
        this.sectionLength = sectionLength;
    }

    /** Lets subclasses run the common header parse. */
    static void parseHeader(SectionHeader header, byte[] data, int offset, int end) {
        header.parseHeader(data, offset, end);
    }
    
    private void parseHeader(byte[] data, int offset, int end) {
        // Offsets 5-7 come after the table id, the 2-byte length and the 2-byte table id
        // extension; the version is the 5 bits above the current/next bit.
        int h = RtspProxy.toUnsignedByte(data[offset+5]);
        this.version = (h >>> 1) & 31;
        this.currentNext = (h & 1);
        this.sectionNumber = RtspProxy.toUnsignedByte(data[offset+6]);
        this.lastSectionNumber = RtspProxy.toUnsignedByte(data[offset+7]);
    }
    
}
