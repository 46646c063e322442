/*
 * Parses a Program Association section from a completed PsiSection: SectionHeader reads the shared
 * header fields, then this class reads the transport stream id and the program list.
 */
package unnamed;

import java.util.ArrayList;

/** Program Association Section */
class PatSection extends SectionHeader {

    public int transportStreamId;
    public ArrayList<ProgramEntry> programs;
    
    public PatSection(PsiSection section) {
        super(section.tableId, section.sectionSyntax, section.sectionLength);
        parseHeader(section.getData(), section.getStartOffset(), section.getLength());
    }

    private void parseHeader(byte[] data, int offset, int end) {
        SectionHeader.parseHeader(this, data, offset, end);
        this.transportStreamId = RtspProxy.readUint16(data, offset+3);
        this.programs = new ArrayList<ProgramEntry>();
        /* start of program entries, section length includes CRC32 */
        int pos = offset + 8;
        // The entry count leaves out the five header bytes after the length field and the four CRC
        // bytes. For example, sectionLength 17 gives (17 - 9) / 4 = 2 entries.
        int max = (this.sectionLength - 9) / 4;
        for(int i = 0; i < max; i++) {
            ProgramEntry program = new ProgramEntry();
            program.index = i;
            program.programNumber = RtspProxy.readUint16(data, pos);
            program.pid = (0x1FFF & RtspProxy.readUint16(data, pos+2));
            this.programs.add(program);
            pos = pos + 4;
        }
    }
    
}
