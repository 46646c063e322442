/*
 * Groups NAL units that share one timestamp until they are pushed.
 */
package unnamed;

import java.util.ArrayList;

class PacketBatch
{
    public Timestamp33 timestamp;
    public ArrayList<NalUnit> packets;
    
    PacketBatch() {
        this.packets = new ArrayList<NalUnit>();
    }
}
