/*
 * Collects a program map table with table id 0x02 across sections. The first section fixes the
 * program number and PCR PID, and later sections are accepted only when both match. Each accepted
 * section's program descriptors and stream entries are appended to lists that are created on first
 * use.
 */
package unnamed;

import java.util.ArrayList;

class PmtTable extends PsiTable {

	public int programNumber, pcrPid;
	public ArrayList<Descriptor> programDescriptors;
	public ArrayList<DescriptorBlock> streams;

	public PmtTable(int pid) {
		super(pid);
	}

	@Override
	protected int getTableId() {
		return 0x02;
	}

	@Override
	protected void startSection(SectionHeader header) {
		PmtSection psi = (PmtSection) header;
		this.programNumber = psi.programNumber;
		this.pcrPid = psi.pcrPid;
	}

	@Override
	protected boolean acceptSection(SectionHeader header) {
		PmtSection psi = (PmtSection) header;
		return this.programNumber == psi.programNumber && this.pcrPid == psi.pcrPid;
	}

	@Override
	protected void finishSection(SectionHeader header) {
		PmtSection psi = (PmtSection) header;
		if (this.programDescriptors == null) {
			this.programDescriptors = new ArrayList<>();
		}
		this.programDescriptors.addAll(psi.programDescriptors);

		if (this.streams == null) {
			this.streams = new ArrayList<>();
		}
		this.streams.addAll(psi.streams);
	}

}
