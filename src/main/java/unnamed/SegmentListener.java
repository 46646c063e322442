/*
 * Callbacks from SegmentFetcher around each download; t_decrypt is true when the transfer is the
 * decryption key rather than media data.
 */
package unnamed;

public interface SegmentListener {

    public void onSegmentComplete(MediaSegment t_request, boolean t_decrypt,
            SegmentFetcher t_downloader, ConnectionRequest t_conn);
    
    public void onSegmentError(MediaSegment t_request, boolean t_decrypt,
            SegmentFetcher t_downloader, ConnectionRequest t_conn,
            Exception t_e);

    public void onSegmentStart(MediaSegment t_request, boolean t_decrypt,
            SegmentFetcher t_downloader, ConnectionRequest t_conn);

}
