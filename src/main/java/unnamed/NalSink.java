/*
 * Callback target that takes NAL units or whole media frames and can be reset.
 */
package unnamed;

interface NalSink {
    void reset();

    void pushNalUnit(NalUnit unit);

    void pushFrame(MediaFrame frame);
}
