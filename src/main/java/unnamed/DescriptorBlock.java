package unnamed;

import java.util.ArrayList;

/**
 * Groups descriptor entries of one type found at an offset; nothing is filled in here.
 */
class DescriptorBlock {
    public int type;
    public int offset;
    public int size;
    public int count;
    public ArrayList<DescriptorEntry> entries;
}
