/*
 * Collects the bytes of one PSI section across transport packets. It first gathers the three
 * header bytes that give the table id, syntax bit and section length, then exactly sectionLength
 * more bytes. appendPayload takes only what the section still needs and returns that count, so the
 * caller can start the next section in the same packet. getData freezes the bytes once the section
 * is complete.
 */
package unnamed;

class PsiSection {

    public int tableId;
    public int sectionSyntax;
    /**
     * -1 means the header has not been parsed yet.
     */
    public int sectionLength = -1;
    public ByteBuilder buffer;
    private byte[] data;

    public PsiSection() {
        this.buffer = new ByteBuilder();
    }

    public int appendPayload(RtpStreamEnd packet, int offset, int length) {
        int consumed = 0;
        if (this.data == null) {
            if (!this.hasSectionLength()) {
                // Takes only what is still missing from the 3-byte header. For example, with 1
                // byte buffered, at most 2 are copied.
                int slice = Math.min(length, Math.max(0, 3 - this.buffer.remaining()));
                if (slice > 0) {
                    this.buffer.writeBytesRange(packet.payload.getData(), packet.payload.absolutePosition(offset), slice);
                    offset = offset + slice;
                    length = length - slice;
                    consumed = consumed + slice;
                }
                this.parseHeader();
                if (!this.hasSectionLength()) {
                    return consumed;
                }
            }

            // Once parseHeader has read the header, remaining() counts only body bytes. For
            // example, sectionLength 20 with 15 bytes buffered accepts at most 5 more.
            int amount = Math.min(length, Math.max(0, this.sectionLength - this.buffer.remaining()));
            if (amount > 0) {
                this.buffer.writeBytesRange(packet.payload.getData(), packet.payload.absolutePosition(offset), amount);
                length = length - amount;
                consumed = consumed + amount;
            }
        }
        return consumed;
    }

    private void parseHeader() {
        if (this.buffer.remaining() < 3) {
            return;
        }

        byte[] header = new byte[3];
        this.buffer.readBytes(header, 0, header.length);

        int id = RtspProxy.toUnsignedByte(header[0]);
        int encoded = RtspProxy.readUint16(header, 1);

        this.tableId = id;
        this.sectionSyntax = ((encoded >>> 15) & 1);
        this.sectionLength = (encoded & 0x3FF);
    }

    public byte[] getData() {
        if ((this.data == null) && (this.isComplete())) {
            this.data = this.buffer.toByteArray();
            // After the bytes are copied out the builder is released, and isComplete then relies
            // on data being set.
            this.buffer = null;
        }
        return this.data;
    }

    public boolean isComplete() {
        return ((this.data != null) || ((this.sectionLength != -1) && (this.buffer.remaining() == this.sectionLength)));
    }

    public boolean hasSectionLength() {
        return (this.sectionLength != -1);
    }

    public int getStartOffset() {
        return 0;
    }

    public int getLength() {
        byte[] data = this.getData();
        return (data != null) ? data.length : 0;
    }

}
