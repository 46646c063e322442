/*
 * Descriptor whose body is a run of 4-byte TaggedValue entries. The count is length / 4, so length
 * 10 gives 2 entries and ignores 2 bytes.
 */
package unnamed;

import java.util.ArrayList;

class TaggedValueList extends Descriptor {

    public TaggedValueList(int type, int size) {
        super(type, size);
    }

    public ArrayList<TaggedValue> entries;

    @Override
    public void parseEntries(byte[] data, int offset) {
        entries = new ArrayList<TaggedValue>();
        int count = this.length / 4;
        for (int i = 0; i < count; i++) {
            TaggedValue tagged = new TaggedValue();
            tagged.parse(data, offset + (i * 4));
            this.entries.add(tagged);
        }
    }

}
