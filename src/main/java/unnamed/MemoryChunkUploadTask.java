/*
 * Uploads up to 1 MB taken from a MemoryBuffer as one fixed-length POST. run() first drains the
 * buffer into a 1 MB array, polling every 500 ms while it is empty. It stops when the array is
 * full, the writer closes the buffer, or the task is completed or paused. The number of bytes
 * gathered becomes the request length and replaces the constructor's chunkSize. The array is then
 * sent in 8 KB pieces through a TimeoutOutputStream, and the response decides whether
 * transferRegistry records success.
 */
package unnamed;

import com.altarel.util.URL;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class MemoryChunkUploadTask extends UploadTask implements Abortable {
  private MemoryBuffer memory;
  private byte[] buffer;
  private int chunkSize;
  private long offset;
  private HttpURLConnection connection;

  public MemoryChunkUploadTask() {}

  public MemoryChunkUploadTask(URL url, MemoryBuffer memory, int chunkSize, HashMap<String,String> headers, long offset) {
    this.backupRequest = url;
    this.memory = memory;
    this.chunkSize = chunkSize;
    this.requestHeaders = headers;
    this.offset = offset;
  }

  @Override
  public void cancel() {
    if (connection != null) connection.disconnect();
  }

  @Override
  public void run() {
    fileName = null;
    connection = null;

    try {
      connection = (HttpURLConnection)backupRequest.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setReadTimeout(20000);
      connection.setUseCaches(false);
      applyHeaders(requestHeaders, connection);

      // The array is kept in the field, so a task run again reuses it. If it cannot be allocated,
      // the task fails before anything is sent.
      if (buffer == null) try {
        buffer = new byte[1024*1024];
      } catch (OutOfMemoryError oome) {
        transferRegistry.removeTask(this, false);
        if (listener != null) listener.onTransferError(this, null);
        return;
      }

      // fill the buffer from memory, waiting while none is available
      int remaining = buffer.length;
      int copied = 0;
      while (remaining > 0 && !isCompleted() && !isPaused()) {
        // remaining never exceeds the 1 MB array length, so amount always equals remaining.
        int amount = Math.min(remaining, 1024*1024);
        int got = memory.read(buffer, copied, amount);
        if (got == -1) {
          break;
        } else if (got == 0) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException ie) {}
        }
        copied += got;
        remaining -= got;
      }
      // If the writer closes after 300000 bytes, remaining is 748576 and the request length is
      // 300000.
      chunkSize = buffer.length - remaining;
      AppLog.debug("RP-Transfer", prefixTag("chunk write size = " + chunkSize));

      if (isCompleted() || isPaused()) {
        try {
          connection.disconnect();
        } catch (Exception e) {}
        transferRegistry.removeTask(this, false);
        if (listener != null) listener.onTransferStarted(this);
        return;
      }

      // The fixed length can only be set now that the gathered size is known, and it must be set
      // before getOutputStream connects.
      connection.setFixedLengthStreamingMode(chunkSize);
      connection.setConnectTimeout(15000);

      connection.addRequestProperty("Content-Length", Integer.toString(chunkSize));

      OutputStream out = new TimeoutOutputStream(connection.getOutputStream(), 60000, this);
      AppLog.debug("RP-Transfer", prefixTag("MemoryChunkUpload to " + backupRequest.getSpec()));

      copied = 0;
      remaining = chunkSize;

      while (remaining > 0 && !isCompleted() && !isPaused()) {
        // writeChunk gets each piece's absolute position, offset plus startBytes, which grows by
        // 8192 per full piece.
        int count = Math.min(remaining, 8192);
        out.write(buffer, copied, count);
        writeChunk(buffer, copied, count, offset + startBytes);

        remaining -= count;
        copied += count;
        startBytes += count;

        if (listener != null) listener.onTransferCompleted(this);
      }
      try {
        out.flush();
        out.close();
      } catch (IOException ioe) {}

      // A stop during sending removes the task as unsuccessful without reading the response.
      if (isCompleted() || isPaused()) {
        try {
          connection.disconnect();
        } catch (Exception e) {}
        transferRegistry.removeTask(this, false);
        if (listener != null) listener.onTransferStarted(this);
        return;
      }

      captureDate(connection);
      // Retry-After in seconds, or 10 when the header is absent.
      setTimeoutSeconds(connection.getHeaderFieldInt("Retry-After", 10));

      errorCode = connection.getResponseCode();
      fileName = readResponseBody(connection);
      AppLog.debug("RP-Transfer", prefixTag("MemoryChunkUpload response = " + fileName));
      connection.disconnect();

      // Any status above 200 counts as a failure, even with a body in fileName.
      if (errorCode > HttpURLConnection.HTTP_OK) {
        AppLog.debug("RP-Transfer", prefixTag("MemoryChunkUpload error code = " + errorCode));
        transferRegistry.removeTask(this, false);
        if (listener != null) listener.onTransferError(this, null);
        return;
      }

      transferRegistry.removeTask(this, true);
      if (listener != null) listener.onTransferStarted(this);
      return;

    } catch (Exception e) {
      // startBytes in the log shows how much of the body was written before the failure.
      AppLog.error("RP-Transfer", prefixTag("MemoryChunkUpload error: " + e + " (" + startBytes + ")"));
      transferRegistry.removeTask(this, false);
      if (listener != null) listener.onTransferError(this, e);
      return;
    }
    finally {
      if (connection != null) connection.disconnect();
    }
  }
}
//end of MemoryChunkUploadTask class
