/*
 * Splits the transport payloads of one PID into PSI sections. On a payload unit start, the pointer
 * field says where the next section begins. The bytes before that point finish the section in
 * progress, which is queued if complete and dropped otherwise. The remaining bytes are fed into
 * new PsiSection objects until the payload ends or 0xFF stuffing follows a finished section.
 * Finished sections wait in a first-in, first-out queue that pollSection reads.
 */
package unnamed;

import java.util.ArrayList;

class SectionCollector {

    public int pid;
    public ArrayList<PsiSection> sections;
    public PsiSection current;
    
    public SectionCollector(int pid) {
        this.pid = pid;
        this.sections = new ArrayList<PsiSection>();
    }
    
    private void completeCurrent() {
        this.sections.add(this.current);
        this.current = null;
    }
    
    public PsiSection pollSection() {
        PsiSection section = null;
        if(this.sections.size() >= 1) {
            section = this.sections.get(0);
            this.sections.remove(0);
        }
        return(section);
    }
    
    /** Read a PSI section from TS packet payload, sections may span stream packets */
    public void addPacket(RtpStreamEnd packet) {
        int pointer = 0;
        int payLength = packet.payload.getSize();
        if (packet.payloadUnitStart == 1) {
            // The pointer byte plus one is where the new section starts. For example, pointer 5
            // means bytes 1-5 finish the previous section and the new one starts at byte 6.
            pointer = RtspProxy.toUnsignedByte(packet.payload.byteAt(0)) + 1;
            if (this.current != null) {
                if (pointer > 1) {
                    this.current.appendPayload(packet, 1, pointer - 1);
                }
                if (this.current.isComplete()) {
                    this.completeCurrent();
                } else {
                    AppLog.warning("RP-RTSPProxy", "Not enough payload to end current PSI section.");
                }
                this.current = null;
            } else if (pointer > 1) {
                AppLog.warning("RP-RTSPProxy", "No current PSI section needing continuation payload.");
            }
            // With pos 6, 184 payload bytes leave 178 for new sections.
            payLength = payLength - pointer;
        } else if (this.current == null) {
            //skip TSPacket without payload unit start and no continuation of current PSI section
            AppLog.warning("RP-RTSPProxy", "No PSI section and no payload_unit_start_indicator, skipping TSPacket " + packet.packetIndex + ".");
            return;
        }
        /* pointer value is offset from first payload byte to next section start */
        int pos = pointer;
        boolean newSection = false;
        while (payLength > 0 && (!newSection || RtspProxy.toUnsignedByte(packet.payload.byteAt(pos)) != 255)) {
            if (this.current == null) {
                this.current = new PsiSection();
            }
            int slice = this.current.appendPayload(packet, pos, payLength);
            pos = pos + slice;
            payLength = payLength - slice;
            if (this.current.isComplete()) {
                this.completeCurrent();
                newSection = true;
            } else if (payLength > 0) {
                // appendPayload takes every offered byte unless the section completes, so bytes
                // left over while the section is still incomplete raise an exception.
                throw new RuntimeException("Remaining length GT0, PSI section bytes not accumulated.");
            }
        }
    }
    
}
