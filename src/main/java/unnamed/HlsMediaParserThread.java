/*
 * Worker thread that calls HlsMediaParser.processNext() in 500 ms waits until shutdown() is
 * called. It logs statistics after each processed source and logs exceptions instead of letting
 * them end the thread.
 */
package unnamed;

public class HlsMediaParserThread extends Thread
{
    private volatile boolean stopRequested;
    private HlsMediaParser parser;
    private BitrateStatistics source;
    
    public HlsMediaParserThread(final HlsMediaParser parser, final BitrateStatistics source) {
        super("HLSMediaParserThread");
        this.stopRequested = false;
        this.source = source;
        this.parser = parser;
    }
    
    public synchronized void shutdown() {
        this.stopRequested = true;
    }
    
    @Override
    public void run() {
        AppLog.debug("RP-RTSPProxy", "Starting thread=[" + this + "]");
        while (!this.stopRequested) {
            try {
                // The 500 ms wait limits how long a shutdown request can go unnoticed while the
                // queue is empty.
                if (!this.parser.processNext(500L)) {
                    continue;
                }
                AppLog.debug("RP-RTSPProxy", "* " + this.source.describe());
            }
            catch (Exception ex) {
                AppLog.error("RP-RTSPProxy", "Failed parsing media stream", ex);
            }
        }
        AppLog.debug("RP-RTSPProxy", "Exiting thread=[" + this + "]");
    }
}
