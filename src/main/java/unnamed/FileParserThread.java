/*
 * Drives file playback on its own thread. The constructor opens RtspProxy.targetUrl with a native
 * HelixFileParser and stores its metadata in the shared RtspProxy fields. run() then asks the
 * FileStreamParser to parse in 500 ms rounds. The loop ends when shutdown() sets the stop flag, or
 * when there is no metadata with audio or video; in that case the file is closed and finished is
 * set. shutdown() and the closing block in run() both lock this thread object, so at most one of
 * them closes the file.
 */
package unnamed;

import com.zaldevel.ndkplayer.HelixFileParser;

public class FileParserThread extends Thread
{
    /**
     * Volatile, so a shutdown() made on another thread is seen by the run() loop without locking.
     */
    private volatile boolean stopRequested;
    /**
     * Set only by run() after it stops for lack of usable metadata; shutdown() reads it so it does
     * not close the file a second time.
     */
    private volatile boolean finished;
    private BitrateStatistics sourceInfo;
    private FileStreamParser parser;
    
    public FileParserThread(final FileStreamParser parser, final BitrateStatistics sourceInfo) {
        super("FileReaderParserThread");
        this.stopRequested = false;
        this.finished = false;
        this.sourceInfo = sourceInfo;
        this.parser = parser;
        // A failure to open the file is only logged and avMeta is not assigned, so run() ends
        // without parsing if avMeta is null.
        try {
            AppLog.debug("FileReaderParserThread", " try FileReaderParser open file mTargetUrl 1:" + RtspProxy.targetUrl + "mContext: " + RtspProxy.context);
            RtspProxy.fileParser = new HelixFileParser(RtspProxy.context);
            if (RtspProxy.fileParser.openFile(RtspProxy.targetUrl)) {
                RtspProxy.avMeta = RtspProxy.fileParser.getMetaData();
            }
            AppLog.debug("FileReaderParserThread", " FileReaderParser open file mTargetUrl:" + RtspProxy.targetUrl);
        }
        catch (Exception ex) {
            AppLog.debug("FileReaderParserThread", " catch a exception e: " + ex.getMessage());
        }
    }
    
    public boolean isFinished() {
        return this.finished;
    }
    
    /**
     * Holds the same lock as the closing block in run(), so the native file is closed here only if
     * run() has not already closed it and marked itself finished.
     */
    public synchronized void shutdown() {
        AppLog.info("FileReaderParserThread", "FileReaderParserThread shutdown()");
        this.stopRequested = true;
        if (!this.finished) {
            try {
                RtspProxy.fileParser.closeFile();
            }
            catch (Exception ex) {
                AppLog.debug("FileReaderParserThread", " catch a exception e: " + ex.getMessage());
            }
        }
    }
    
    @Override
    public void run() {
        AppLog.debug("FileReaderParserThread", "Starting thread=[" + this + "]");
        while (!this.stopRequested) {
            // Without metadata, or with neither audio nor video, the thread closes an opened file,
            // marks itself finished and exits instead of polling.
            if (RtspProxy.avMeta != null && (RtspProxy.avMeta.mHasAudio || RtspProxy.avMeta.mHasVideo)) {
                // An exception in one parse round is logged and the loop goes on, so one bad round
                // does not end playback.
                try {
                    // Each call is given 500 ms, after which control comes back here to recheck
                    // the stop flag.
                    if (this.parser.parseNextMediaStream(500L)) {
                        AppLog.debug("FileReaderParserThread", "* " + this.sourceInfo.describe());
                    }
                }
                catch (Exception ex) {
                    AppLog.error("FileReaderParserThread", "Failed parsing media stream", ex);
                }
                continue;
            }
            synchronized (this) {
                // Rechecks the stop flag under the lock: if shutdown() has already run, it has
                // closed the file itself.
                if (!this.stopRequested && RtspProxy.avMeta != null) {
                    try {
                        RtspProxy.fileParser.closeFile();
                    }
                    catch (Exception ex) {
                        AppLog.debug("FileReaderParserThread", " catch a exception e: " + ex.getMessage());
                    }
                }
                this.finished = true;
            }
            break;
        }
        AppLog.debug("FileReaderParserThread", "Exiting thread=[" + this + "]");
    }
}
