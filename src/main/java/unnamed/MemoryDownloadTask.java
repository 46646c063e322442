/*
 * Fills a MemoryBuffer from an HTTP GET response, acting as the buffer's writer. run() asks for
 * bytes from startOffset onward, fails on any status of 300 or more, and copies the body in 8 KB
 * reads. Before each write it sleeps until the buffer has room for the whole read. Every exit
 * after the request is built calls memory.closeWrite(), so a reader gets -1 once the buffer drains
 * instead of polling forever.
 */
package unnamed;

import com.altarel.util.URL;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class MemoryDownloadTask extends DownloadTask {
  private MemoryBuffer memory;

  protected MemoryDownloadTask() {}

  public MemoryDownloadTask(URL url, MemoryBuffer memory) {
    setRequest(url);
    setMemory(memory);
  }

  public MemoryDownloadTask(URL url, MemoryBuffer memory, long startOffset) {
    setRequest(url);
    setMemory(memory);
    setStartOffset(startOffset);
  }
  public void setMemory(MemoryBuffer memory) {
    this.memory = memory;
  }

  @Override
  public void markCompleted() {
    super.markCompleted();
  }

  @Override
  public void enqueue() {
    manager.enqueue(this);
    return;
  }

  @Override
  public void run() {

    BasicHttpParams httpParameters = new BasicHttpParams();
    int timeoutConnection = 15000;
    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    // Connect timeout 15 s and socket read timeout 20 s. A stalled server raises an exception, and
    // the catch then closes the buffer.
    int timeoutSocket = 20000;
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

    HttpClient httpclient = new DefaultHttpClient(httpParameters);
    // This local hides the manager field: a bare manager below shuts down the HttpClient, and
    // this.manager removes the task from the queue.
    ClientConnectionManager manager = httpclient.getConnectionManager();
    HttpGet httpget;

    try {
      httpget = new HttpGet(request.toString());
    } catch (Exception e) {
      AppLog.error("RP-Transfer", prefixTag("MemoryDownload error: " + e.getMessage()));
      this.manager.remove(this, false);
      if (listener != null) listener.onTransferError(this, e);
      return;
    }

    httpget.addHeader("Connection", "Keep-Alive");
    httpget.addHeader("Accept-Encoding", "identity");
    // An open-ended range: startOffset 1048576 sends bytes=1048576-, asking for everything from
    // that byte on.
    httpget.addHeader("Range", "bytes=" + startOffset + "-");
    applyHeaders(requestHeaders, httpget);
    logRequestHeaders(httpget);

    try {
      long bytesRead = startOffset;
      long contentLength = 0;
      byte[] buffer = new byte[8*1024];

      // Execute the GET call and obtain the response
      HttpResponse getResponse = httpclient.execute(httpget);
      errorCode = getResponse.getStatusLine().getStatusCode();
      // Redirect and error statuses both throw here, so the catch logs, closes the buffer and
      // reports.
      if (errorCode >= 300) {
        throw new IOException("HTTP status " + errorCode);
      }

      logResponseHeaders(getResponse);

      // Under a Range request Content-Length counts only the bytes after startOffset, which is why
      // startOffset is added to the total in the fraction below.
      Header contentLengthHeader = getResponse.getFirstHeader("Content-Length");
      if (contentLengthHeader != null) {
        contentLength = Long.valueOf(contentLengthHeader.getValue());
      } else {
        contentLengthHeader = getResponse.getFirstHeader("X-RP-ESTIMATED-FILESIZE");
        if (contentLengthHeader != null) {
          contentLength = Long.valueOf(contentLengthHeader.getValue());
        }
      }
      setBytes(contentLength);

      AppLog.debug("RP-Transfer", prefixTag("MemoryDownload from " + request.toString()));
      AppLog.debug("RP-Transfer", prefixTag("file length = " + getBytesTransferred()));

      HttpEntity getResponseEntity = getResponse.getEntity();
      InputStream stream = getResponseEntity.getContent();
      int got = 0;
      while ((got = stream.read(buffer, 0, buffer.length)) != -1) {
        if (isCompleted() || isPaused()) break;
        // MemoryBuffer.write keeps only as many bytes as are free, so waiting for room keeps a
        // read from being cut short. The inner break leaves only this wait loop, and the check
        // after it leaves the read loop.
        while (memory.remaining() < got) {
          if (isCompleted() || isPaused()) break;
          try {
            Thread.sleep(1000);  // wait until the buffer has room
          } catch (InterruptedException ie) {}
        }
        if (isCompleted() || isPaused()) break;
        int wrote = memory.write(buffer, 0, got);
        bytesRead += wrote;
        if (wrote != got) {
          AppLog.debug("RP-Transfer", prefixTag("MemoryDownload: read " + got + ", wrote " + wrote));
        }
        startBytes += wrote;
        if (contentLength > 0) {
          // speed is the fraction done; bytesRead and the total both include startOffset.
          speed = ((float)bytesRead / (float)(getBytesTransferred() + startOffset));
        } else {
          speed = 1.0f;  // file size unknown
        }
        if (listener != null) listener.onTransferCompleted(this);
      }
      // A stop also closes the buffer for writing, so a reader drains what arrived and then gets
      // -1. The task is removed as unsuccessful.
      if (isCompleted() || isPaused()) {
        memory.closeWrite();
        manager.shutdown();
        stream.close();
        this.manager.remove(this, false);
        if (listener != null) listener.onTransferStarted(this);
        return;
      }

      AppLog.debug("RP-Transfer", prefixTag("downloaded " + bytesRead + " bytes"));

      memory.closeWrite();
      stream.close();
      manager.shutdown();

      this.manager.remove(this, true);
      if (listener != null) listener.onTransferStarted(this);
      return;

    } catch (Exception e) {
      AppLog.error("RP-Transfer", prefixTag("MemoryDownload error: " + e));
      // Closing the buffer on error ends a reader's wait with -1 once the buffered bytes are read.
      memory.closeWrite();
      manager.shutdown();
      this.manager.remove(this, false);
     	if (listener != null) listener.onTransferError(this, e);
      return;
    }
  }
}
