/*
 * Streams uploadSize bytes from a MemoryBuffer as the body of one POST to backupRequest, reading 8
 * KB at a time as the buffer fills. The body length is declared before any data is sent, so
 * uploadSize must be set before run(), either by the constructor or by setUploadSize. Each piece
 * goes through a TimeoutOutputStream whose timeout calls cancel(). The response code and body then
 * decide how the task is removed from transferRegistry.
 */
package unnamed;

import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class MemoryUploadTask extends UploadTask implements Abortable {
  private MemoryBuffer memory;
  /**
   * Kept until setUploadSize; run() sends it as the body length.
   */
  private long uploadSize = Long.MAX_VALUE;
  private long offset;
  private HttpURLConnection connection;

  public MemoryUploadTask() {}

  public MemoryUploadTask(MemoryBuffer memory, long uploadSize, long offset) {
    this.memory = memory;
    this.uploadSize = uploadSize;
    this.offset = offset;
  }

  public void setUploadSize(long bytes) {
    uploadSize = bytes;
    AppLog.verbose("RP-Transfer", prefixTag("upload size = " + uploadSize));
  }

  public void setMemory(MemoryBuffer memory) {
    this.memory = memory;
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
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(20000);
      connection.setUseCaches(false);
      applyHeaders(requestHeaders, connection);

      AppLog.debug("RP-Transfer", prefixTag("MemoryUpload to " + backupRequest.toString()));

      // The long overload of setFixedLengthStreamingMode exists from API 19. Below that, a size
      // above Integer.MAX_VALUE cannot be declared, so chunked mode with the default chunk length
      // is used.
      if (Build.VERSION.SDK_INT >= 19) {
        connection.setFixedLengthStreamingMode(uploadSize);
      } else if (uploadSize <= Integer.MAX_VALUE) {
        connection.setFixedLengthStreamingMode((int) uploadSize);
      } else {
        connection.setChunkedStreamingMode(0);
      }
      connection.addRequestProperty("Content-Length", Long.toString(uploadSize));

      OutputStream out = new TimeoutOutputStream(connection.getOutputStream(), 60000, this);
      long remaining = uploadSize;

      int chunkSize = 8192;
      byte[] buffer = new byte[chunkSize];
      while (remaining > 0 && !isCompleted() && !isPaused()) {
        // The min is at most 8192, so the int cast keeps the value.
        int amount = (int) Math.min(remaining, chunkSize);
        int got = memory.read(buffer, 0, amount);
        // An empty but open buffer returns 0. The task sleeps 500 ms, and the zero-length write
        // below still resets the stream's watchdog.
        if (got == 0) try {
          Thread.sleep(500);
        } catch (InterruptedException ie) {}
        // -1 means the writer closed the buffer and it drained before uploadSize bytes were sent.
        // The loop stops with remaining above zero, and that value is logged below.
        if (got == -1) {
          AppLog.error("RP-Transfer", prefixTag("EOF on MemoryStream"));
          break;
        }

        out.write(buffer, 0, got);
        // writeChunk gets the absolute position offset plus startBytes before startBytes is
        // advanced.
        writeChunk(buffer, got, offset + startBytes);
        startBytes += got;
        remaining -= got;

        if (listener != null) listener.onTransferCompleted(this);

      }
      AppLog.debug("RP-Transfer", prefixTag("remaining count = " + remaining));
      try {
        out.flush();
        out.close();
      } catch (IOException ioe) {}

      // A stop removes the task as unsuccessful without reading the response.
      if (isCompleted() || isPaused()) {
        try {
          connection.disconnect();
        } catch (Exception e) {}
        transferRegistry.removeTask(this, false);
        if (listener != null) listener.onTransferStarted(this);
        return;
      }

      logResponseHeaders(connection);
      captureDate(connection);
      setTimeoutSeconds(connection.getHeaderFieldInt("Retry-After", 10));
      errorCode = connection.getResponseCode();
      fileName = readResponseBody(connection);
      AppLog.debug("RP-Transfer", prefixTag("response = " + fileName));
      connection.disconnect();

      // Any status above 200 is handled as a failure.
      if (errorCode > HttpURLConnection.HTTP_OK) {
        AppLog.debug("RP-Transfer", prefixTag("MemoryUpload error code = " + errorCode));
        AppLog.debug("RP-Transfer", prefixTag("error response = " + connection.getResponseMessage()));
        transferRegistry.removeTask(this, false);
        if (listener != null) listener.onTransferError(this, null);
        return;
      }

      transferRegistry.removeTask(this, true);
      if (listener != null) listener.onTransferStarted(this);
      return;

    } catch (Exception e) {
      AppLog.warning("RP-Transfer", prefixTag("MemoryUpload error: "), e);
      transferRegistry.removeTask(this, false);
      if (listener != null) listener.onTransferError(this, e);
      return;
    }
    finally {
      if (connection != null) connection.disconnect();
    }
  }
}
//end of MemoryUploadTask class
