package unnamed;

/**
 * onStart comes before the pull, then onFinish or onError follows. Exceptions thrown from these
 * callbacks are ignored.
 */
public interface HlsMediaParserListener
{
    void onStart(final HlsMediaParser p0, final PacketSource p1);
    
    void onError(final HlsMediaParser p0, final PacketSource p1, final Exception p2);
    
    void onFinish(final HlsMediaParser p0, final PacketSource p1);
}
