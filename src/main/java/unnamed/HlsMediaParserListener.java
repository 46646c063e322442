/*
 * Callbacks around each source HlsMediaParser pulls: onStart first, then onFinish or onError.
 */
package unnamed;

public interface HlsMediaParserListener
{
    void onStart(final HlsMediaParser parser, final PacketSource source);
    
    void onError(final HlsMediaParser parser, final PacketSource source, final Exception error);
    
    void onFinish(final HlsMediaParser parser, final PacketSource source);
}
