/*
 * Callbacks FileStreamParser raises when output is ready and for buffering.
 */
package unnamed;

public interface FileParserListener
{
    void onMediaReady(final FileStreamParser parser, final PacketSource source);
    
    void onBuffer(final FileStreamParser parser, final PacketSource source);
}
