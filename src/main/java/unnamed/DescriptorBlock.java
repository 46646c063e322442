package unnamed;

import java.util.ArrayList;

/**
 * One elementary stream entry of a PMT: its stream type, PID, position in the table and
 * descriptors. PmtSection fills it in.
 */
class DescriptorBlock {
    public int streamType;
    public int pid;
    public int esInfoLength;
    public int index;
    public ArrayList<Descriptor> descriptors;
}
