package unnamed;

/**
 * Callbacks from FileStreamParser. It passes null as the PacketSource and ignores exceptions
 * thrown here.
 */
public interface FileParserListener
{
    void onMediaReady(final FileStreamParser p0, final PacketSource p1);
    
    void onBuffer(final FileStreamParser p0, final PacketSource p1);
}
