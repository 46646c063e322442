/*
 * Rebuilds PES packets for one PID from transport packets and hands each piece of payload to the
 * subclass. A payload-unit-start packet closes the previous PES and opens a new one. Payload is
 * buffered until the PES header parses; after that each packet's payload goes to onPesPacket,
 * taken either from what is left in the buffer or from the packet's own bytes. A PES is closed
 * when its length is reached, on an error, or on flush().
 */
package unnamed;

abstract class PesReader {

    public int pid;
    private int pesIndex;
    private Timestamp33 timestamp;
    private PesPacket currentPes;
    private ByteBuilder buffer;
    private boolean bufferFilled;

    public PesReader(int pid) {
        this.pid = pid;
        this.timestamp = Timestamp33.zero();
        this.buffer = new ByteBuilder();
    }

    private void clearBuffer() {
        buffer.reset();
        bufferFilled = false;
    }

    private void bufferPayload(RtpStreamEnd packet) {
        if (packet.hasPayload()) {
            packet.payload.writeTo(buffer);
            bufferFilled = true;
        }
    }

    private void finishPes() {
        if (this.currentPes != null) {
            this.clearBuffer();
            this.currentPes = null;
            this.pesIndex++;
        }
    }

    protected abstract void onPesData(long pts, ByteSlice data, int length);

    protected abstract void onPesPacket(PesPacket pes, ByteSlice data);

    protected abstract void onFlushed();

    public void setTimestamp(RtpStreamEnd packet) {
        this.timestamp = packet.getPcr();
    }

    public void flush() {
        finishPes();
        onFlushed();
    }

    public boolean processPacket(RtpStreamEnd packet) {
        boolean constructed = true;
        if (packet.payloadUnitStart == 1) {
            this.finishPes();
            this.currentPes = new PesPacket(this.pesIndex);
        } else if (this.currentPes == null) {
            this.clearBuffer();
            constructed = false;
            return constructed;
        }

        if (packet.hasPayload()) {
            if ((!this.currentPes.isComplete())) {
                bufferPayload(packet);
                this.currentPes.parse(buffer);
                if (this.currentPes.isComplete()) {
                }
            }

            if (this.currentPes.isComplete()) {
                try {
                    ByteSlice payload = null;
                    if (this.currentPes.isFramedStream()) {
                        // When the header was completed from buffered bytes, the payload is
                        // whatever the header parse left in the buffer. For later packets the
                        // buffer is empty, so the packet payload is used directly.
                        int available = (bufferFilled) ? buffer.remaining()
                                : packet.payload.getSize();
                        int count = this.currentPes.consumePayload(available);
                        if (bufferFilled) {
                            payload = new ByteSlice(count, buffer);
                            clearBuffer();
                            
                        } else {
                            payload = new ByteSlice(packet.payload.getData(),
                                    packet.payload.getOffset(), count);
                        }
                    }
                    this.onPesPacket(this.currentPes, payload);
                } catch (RuntimeException t_e) {
                    // A failure while slicing or inside the subclass callback abandons this PES;
                    // later packets are dropped until the next unit start.
                    finishPes();
                    
                }
            }

            // currentPes is checked again because the catch block above may have cleared it.
            if (this.currentPes != null && this.currentPes.isLengthReached()) {
                this.finishPes();
            }
        }

        return constructed;
    }

}
