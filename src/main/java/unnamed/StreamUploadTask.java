/*
 * Uploads a range of a random-access file over HTTP, either as the raw body or wrapped in one
 * multipart/form-data part. run opens the connection from the inherited backupRequest, fixes the
 * body length in advance, seeks to streamStart and copies the range in 8192-byte blocks, mirroring
 * each block to the optional writer and calling listener.onTransferCompleted after each one. The
 * loop stops early once the task is marked completed or paused. After the body, the status decides
 * whether the task leaves transferRegistry as succeeded or failed, and the listener is told.
 */
package unnamed;

import com.altarel.util.URL;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class StreamUploadTask extends DataUploadTask {

	private RandomAccessFile streamFile;
	private long streamStart;
	private long byteCount;
	private String requestMethod;
	private byte streamBuffer[];
	private boolean multipart;
	private String fileNameToUse;
    /**
     * Set only after the whole range was written with no stop, just before the status is read; a
     * stopped upload, or one that fails while writing, leaves it false.
     */
    public boolean completed = false;
    /**
     * Only when true is caching turned off and are the Keep-Alive and no-cache request headers
     * added.
     */
    private boolean keepConnectionOpen;

	public StreamUploadTask() {
		super();
	}
	
	public StreamUploadTask(URL request, RandomAccessFile file, long byteCount,  HashMap<String,String> headers, String requestMethod, long start, String name, boolean isMultiPart, boolean keepConnectionOpen) {
		super();
		setBackupRequest(request);
		// The parent keeps an int copy of the length; run works from byteCount and streamStart
		// instead.
		setLength((int)byteCount);
		setByteCount(byteCount);
		setRequestHeaders(headers);
		this.streamFile = file;
		this.streamStart = start;
		this.requestMethod = requestMethod;
		this.fileNameToUse = name;
		this.multipart = isMultiPart;
        this.keepConnectionOpen = keepConnectionOpen;
	}
	
	public void setByteCount(long byteCount) {
		this.byteCount = byteCount;
	}
	
    @Override
    public void run() {

        HttpURLConnection conn = null;
        AppLog.debug("RP-DLDGeneric", getLogTag() + ": DataUpload to " + backupRequest);
        AppLog.debug("RP-DLDGeneric", "byte count = " + byteCount);
        AppLog.debug("RP-DLDGeneric", " mRequestMethod : " + this.requestMethod);
        int extraLength = 0;
        String startBoundary = null, 	headers = null;
        String endBoundary = null;
        // Set our filename to null, just in case of failure
        fileName = null;

        try {

            // Open our connection, and set the properties
            conn = (HttpURLConnection) backupRequest.openConnection2();
            conn.setRequestMethod(requestMethod);
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);

            if(keepConnectionOpen) {
                conn.setUseCaches(false);
                conn.setRequestProperty("Connection","Keep-Alive");
                conn.setRequestProperty("Cache-Control","no-cache");
            }

            // Add remaining headers
            applyHeaders(requestHeaders, conn);

            // byteCount acts as the end offset in the file, not as a count from streamStart: with
            // streamStart 100 and byteCount 1000, 900 bytes are sent starting at offset 100.
            int mByteCount = (int)(byteCount - streamStart);
            if(this.multipart) {

                String BOUNDARY = "*****";


                AppLog.verbose("RP-DLDGeneric", "adding Content-Disposition mFileName: " + fileNameToUse);
                startBoundary = "--" +BOUNDARY+"\r\n" ;
                headers = "Content-Disposition: form-data; name=\"file\";filename=\"" + fileNameToUse + "\"\r\n";
                endBoundary = "--" + BOUNDARY + "--" +"\r\n";
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" +BOUNDARY);

                extraLength = startBoundary.getBytes().length + headers.getBytes().length + "\r\n".getBytes().length + "\r\n".getBytes().length + endBoundary.getBytes().length;
                mByteCount += extraLength;
                conn.setFixedLengthStreamingMode(mByteCount);

            } else {
                // Only this path sets Content-Length explicitly; the multipart path relies on
                // fixed-length streaming mode alone.
                conn.addRequestProperty("Content-Length", Long.toString(byteCount - streamStart));
                conn.setFixedLengthStreamingMode(mByteCount);
            }

            // Write our data to the output stream
            OutputStream os = conn.getOutputStream();
            int bytesToWrite;

            if(multipart) {
                os.write(startBoundary.getBytes());
                os.write(headers.getBytes());
                os.write("\r\n".getBytes());
                // The leading framing length is counted here, before the file data.
                startBytes = startBytes + startBoundary.getBytes().length + headers.getBytes().length + "\r\n".getBytes().length;
            }

            streamBuffer = new byte[8192];
            // Seeking lets an upload start mid-file, and startBytes is advanced by streamStart so
            // that it includes the skipped bytes.
            streamFile.seek(streamStart);
            startBytes += streamStart;

            bytesToWrite = (int)(byteCount - streamStart);
            while ((bytesToWrite > 0) && !isCompleted() && !isPaused()) {
                // Write a block to the output stream
                int blockSize = Math.min(8192, bytesToWrite);
                int bytesRead = streamFile.read(streamBuffer, 0, blockSize);
                // A negative read means the file ended before the range did; the loop stops and
                // the code goes on to the trailer and the flush.
                if (bytesRead < 0) {
                    AppLog.error("RP-DLDGeneric", "read logs " + bytesRead + " from " + bytesToWrite);
                    break;
                }
                os.write(streamBuffer, 0, bytesRead);

                // Write to the callback, if necessary
                if (null != writer) {
                    writer.writeChunk(streamBuffer, bytesRead);
                }

                // Update our counters
                bytesToWrite -= bytesRead;
                startBytes += bytesRead;
                if(listener !=null)
                    listener.onTransferCompleted(this);
            }
            // The closing framing is written even if the loop stopped early; it is added to
            // startBytes and followed by one more progress call.
            if(multipart) {
                os.write("\r\n".getBytes());
                os.write(endBoundary.getBytes());
                startBytes +=  "\r\n".getBytes().length + endBoundary.getBytes().length;
                if(null != listener) {
                    listener.onTransferCompleted(this);
                }
            }
            os.flush();

            // If the upload was not stopped, finish it
            if (!isCompleted() && !isPaused()) {

                completed=true;
                // errorCode is taken from the server's status.
                errorCode = conn.getResponseCode();
                String errorMessage = conn.getResponseMessage();
                setTimeoutSeconds(conn.getHeaderFieldInt("Retry-After", 10));


                // A status below 300 counts as success, so 200 passes while 302 or 404 fail; the
                // Retry-After value, or 10 when it is absent, was already stored for either
                // outcome.
                conn.disconnect();

                // If error, send an error. A WebDAV PUT answers 201 or 204 on success.
                if (errorCode >= 300) {
                    AppLog.debug("RP-DLDGeneric", "Upload response code = " + errorCode);
                    AppLog.debug("RP-DLDGeneric", "Upload response message = " + errorMessage);
                    transferRegistry.removeTask(this, false);
                    if (null != listener)
                        listener.onTransferError(this, null);
                    return;
                }

                // Send an update through our listener
                transferRegistry.removeTask(this, true);
                if (null != listener)
                    listener.onTransferStarted(this);
            } else {
                // The upload was stopped before it finished
                try {
                    // A stop through the completed or paused flag lands here: the task is removed
                    // as not succeeded, and the listener gets onTransferStarted rather than an
                    // error.
                    conn.disconnect();
                } catch (Exception e) {
                }
                transferRegistry.removeTask(this, false);
                if (null != listener)
                    listener.onTransferStarted(this);
            }
        } catch (Exception E) {
            // Any exception while connecting, writing or reading the status removes the task as
            // failed and passes the exception to the listener; finally then disconnects once more.
            AppLog.error("RP-DLDGeneric", "Upload error: " + E.getMessage());
            transferRegistry.removeTask(this, false);
            if (null != listener)
                listener.onTransferError(this, E);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

}
