/*
 * Records why a playlist or media segment could not be obtained. Two static factories set the type
 * tag (0 for a playlist URL, 1 for a segment), the flag telling parser failures from download
 * failures, and the exception. describe() turns these into a single log line.
 */
package unnamed;

class DownloadFailure
{
    public String playlistUrl;
    public MediaSegment segment;
    public boolean parserFailure;
    public Exception exception;
    /**
     * Selects which of playlistUrl or segment describe() prints; any other value prints neither.
     */
    public int type;
    
    /**
     * Private, so instances come only from the two factories, and each of them sets type.
     */
    private DownloadFailure() {
    }
    
    public static DownloadFailure forSegment(final MediaSegment segment, final boolean parserFailure, final Exception exception) {
        final DownloadFailure downloadFailure = new DownloadFailure();
        downloadFailure.type = 1;
        downloadFailure.segment = segment;
        downloadFailure.parserFailure = parserFailure;
        downloadFailure.exception = exception;
        return downloadFailure;
    }
    
    public static DownloadFailure forPlaylist(final String playlistUrl, final boolean parserFailure, final Exception exception) {
        final DownloadFailure downloadFailure = new DownloadFailure();
        downloadFailure.type = 0;
        downloadFailure.playlistUrl = playlistUrl;
        downloadFailure.parserFailure = parserFailure;
        downloadFailure.exception = exception;
        return downloadFailure;
    }
    
    /**
     * Example: a playlist failure with parserFailure false gives "playlist=[url], downloadFailure,
     * exception=[...]". For type 1, segment must not be null, because segment.uri is read.
     */
    public String describe() {
        final StringBuffer sb = new StringBuffer();
        switch (this.type) {
            case 0: {
                sb.append("playlist=[").append(this.playlistUrl);
                sb.append("]");
                break;
            }
            case 1: {
                sb.append("segment=[").append(this.segment.uri);
                sb.append("]");
                break;
            }
        }
        if (this.parserFailure) {
            sb.append(", parserFailure");
        }
        else {
            sb.append(", downloadFailure");
        }
        sb.append(", exception=[").append(this.exception);
        sb.append("]");
        return sb.toString();
    }
}
