/*
 * Splits four bytes into a three-character label from the upper bytes and a value from the lowest
 * byte; for example, hex 41 42 43 07 gives "ABC" and 7.
 */
package unnamed;

class TaggedValue {

    public String label;
    public int value;

    public void parse(byte[] data, int offset) {
        long uint32 = RtspProxy.readUint32(data, offset);
        StringBuffer temp = new StringBuffer();
        temp.append(((char) ((uint32 >>> 24) & 0xFF)));
        temp.append(((char) ((uint32 >>> 16) & 0xFF)));
        temp.append((char) ((uint32 >>> 8) & 0xFF));
        this.label = temp.toString();
        this.value = (int) (uint32 & 0xFF);
    }

}
