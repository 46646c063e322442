/*
 * Collects a program association table across sections. startSection fixes the transport stream id
 * from the first section, and acceptSection admits only sections with that same id. finishSection
 * appends each section's program entries to one list, which is created on first use.
 */
package unnamed;

import java.util.ArrayList;

class PatTable extends PsiTable {

	public int transportStreamId;
	public ArrayList<ProgramEntry> programs;

	public PatTable(int pid) {
		super(pid);
	}

	@Override
	protected int getTableId() {
		return 0x00;
	}

	@Override
	protected void startSection(SectionHeader header) {
		PatSection psi = (PatSection) header;
		this.transportStreamId = psi.transportStreamId;
	}

	@Override
	protected boolean acceptSection(SectionHeader header) {
		PatSection psi = (PatSection) header;
		return this.transportStreamId == psi.transportStreamId;
	}

	@Override
	protected void finishSection(SectionHeader header) {
		PatSection psi = (PatSection) header;
		if (this.programs == null) {
			this.programs = new ArrayList<>();
		}
		this.programs.addAll(psi.programs);
	}
}
