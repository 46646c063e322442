/*
 * Uploads one byte range of a RandomAccessFile as the fixed-length body of a single HTTP POST to
 * backupRequest. The constructor records the URL, length, headers and start offset. run() opens
 * the connection, seeks to the offset and streams contentLength bytes in 16 KB blocks through a
 * TimeoutOutputStream, then reads the response code and body. Each way out of run() removes the
 * task from transferRegistry and notifies the listener. cancel() disconnects the connection field,
 * and the stream's timeout uses it to abort a stalled upload.
 */
package unnamed;

import com.altarel.util.URL;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class FileChunkUploadTask extends UploadTask implements Abortable {
  private HttpURLConnection connection;
  private int contentLength;
  private RandomAccessFile file;
  private long offset;
  private byte[] buffer;
  private OutputStream out;

  public FileChunkUploadTask() {}

  public FileChunkUploadTask(URL url, RandomAccessFile file, int contentLength, HashMap<String,String> headers, long offset) {
    setBackupRequest(url);
    setContentLength(contentLength);
    setRequestHeaders(headers);
    this.file = file;
    this.offset = offset;
  }

  public void setContentLength(int contentLength) {
    this.contentLength = contentLength;
  }

  @Override
  public void cancel() {
    if (connection != null) connection.disconnect();
  }

  @Override
  public void logTiming() {
    super.logTiming();
  }

  @Override
  public void run() {
    boolean silent = false;
    AppLog.debug("RP-Transfer", prefixTag("FileChunkUpload sending data to " + backupRequest));
    AppLog.verbose("RP-Transfer", prefixTag("byte count = " + contentLength));
    fileName = null;
    connection = null;

    try {
      connection = (HttpURLConnection)backupRequest.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      // Fixed-length streaming sends the body without buffering it, and the connection then
      // expects exactly contentLength body bytes from the loop below.
      connection.setFixedLengthStreamingMode(contentLength);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(20000);
      connection.setUseCaches(false);
      applyHeaders(requestHeaders, connection);

      connection.addRequestProperty("Content-Length", Integer.toString(contentLength));

      out = null;
      out = new TimeoutOutputStream(connection.getOutputStream(), 60000, this);
      buffer = new byte[16*1024];

      // Reading starts at offset, so offset 65536 with contentLength 32768 sends file bytes 65536
      // to 98303.
      file.seek(offset);

      startBytes = 0;
      int bytesLeft = contentLength;

      // Each pass asks for at most 16384 bytes, so a 40000-byte range goes as 16384, 16384 and
      // 7232 when every read fills its request; a completed or paused task leaves the loop early.
      while (bytesLeft > 0 && !isCompleted() && !isPaused()) {
        int copySize = Math.min(buffer.length, bytesLeft);
        int got = file.read(buffer, 0, copySize);
        // A negative count means the file ended before contentLength bytes were read, and the loop
        // ends with bytesLeft still positive.
        if (got < 0) {
          AppLog.error("RP-Transfer", prefixTag("read " + got + " from " + bytesLeft));
          break;
        }
        out.write(buffer, 0, got);
        // writeChunk receives the absolute file position of this block, which is offset plus the
        // bytes already sent.
        writeChunk(buffer, got, offset + startBytes);

        bytesLeft -= got;
        startBytes += got;
        if (listener != null) listener.onTransferCompleted(this);
      }

      // Flush and close errors are swallowed so that the response is still examined below.
      try {
        out.flush();
        out.close();
      } catch (IOException ioe) {}

      captureDate(connection);
      logResponseHeaders(connection);

      // A completed or paused task is removed as unsuccessful without its response code being
      // read, and the listener gets onTransferStarted instead of an error.
      if (isCompleted() || isPaused()) {
        try {
          connection.disconnect();
        } catch (Exception e) {}
        transferRegistry.removeTask(this, false);
        if (listener != null) listener.onTransferStarted(this);
        return;
      }

      errorCode = connection.getResponseCode();
      String errorMessage = connection.getResponseMessage();
      fileName = readResponseBody(connection);
      AppLog.debug("RP-Transfer", prefixTag("FileChunkUpload response = " + fileName));
      // Retry-After in seconds, or 10 when the header is missing or not a number.
      setTimeoutSeconds(connection.getHeaderFieldInt("Retry-After", 10));
      connection.disconnect();

      // Any status above 200, other 2xx codes included, is handled as a failure; the body read
      // above stays in fileName.
      if (errorCode > HttpURLConnection.HTTP_OK) {
        AppLog.debug("RP-Transfer", prefixTag("FileChunkUpload response code = " + errorCode));
        AppLog.debug("RP-Transfer", prefixTag("response message = " + errorMessage));
        transferRegistry.removeTask(this, false);
        if (listener != null) listener.onTransferError(this, null);
        return;
      }

    	transferRegistry.removeTask(this, true);
     	if (listener != null) listener.onTransferStarted(this);
      return;

    } catch (Exception e) {
      // Exceptions that arrive while the task is completed or paused, such as those after cancel()
      // disconnects, skip the error callback.
      silent = isCompleted() || isPaused();
      AppLog.error("RP-Transfer", prefixTag("FileChunkUpload error: " + e));
      transferRegistry.removeTask(this, false);
     	if (listener != null && !silent) listener.onTransferError(this, e);
      return;
    }
    finally {
      // The connection is disconnected on every exit from the try block, the early returns
      // included.
      if (connection != null) connection.disconnect();
    }
  }
}
//end of FileChunkUploadTask class
