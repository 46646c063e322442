/*
 * Runs a GET per call to run() with a fresh HttpClient and writes the body into a
 * RandomAccessFile. run() takes the expected length from Content-Length, or else from
 * X-RP-ESTIMATED-FILESIZE, and passes it to setBytes. It checks the status, then copies 16 KB
 * blocks and updates transferItem and the listener after each one. Every outcome ends with
 * this.manager.remove, passing true only after the stream reaches its end. logTiming re-enqueues
 * the task through the same queue that enqueue uses.
 */
package unnamed;

import com.altarel.util.URL;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads request into the local file at backupRequest's path, writing from startOffset on
 * (from 0 when a 200 answer carries the whole file).
 */
public class FileDownloadTask extends DownloadTask {

  protected FileDownloadTask() {}

  public FileDownloadTask(URL url, URL backupUrl) {
    setRequest(url);
    setBackupRequest(backupUrl);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void markCompleted() {
    super.markCompleted();
  }

  @Override
  public void enqueue() {
    // The manager field is the task queue. Inside run() a local variable with the same name hides
    // it.
    manager.enqueue(this);
    return;
  }

  @Override
  public void logTiming() {
    enqueue();
    return;
  }

  @Override
  public void run() {
    HttpClient httpclient = new DefaultHttpClient();
    // From here on, a bare manager in run() means this HttpClient's connection manager, and
    // this.manager means the task queue.
    ClientConnectionManager manager = httpclient.getConnectionManager();
    HttpGet httpget;

    try {
      // An invalid URL string makes the HttpGet constructor throw, and the task is then removed as
      // failed before any file is opened.
      httpget = new HttpGet(request.toString());
    } catch (Exception e) {
      AppLog.error("RP-Transfer", prefixTag("FileDownload error: " + e));
      this.manager.remove(this, false);
      if (listener != null) listener.onTransferError(this, e);
      return;
    }

    // Identity encoding asks the server for the bytes without compression, so Content-Length
    // counts the bytes that are written to the file.
    httpget.addHeader("Accept-Encoding", "identity");
    applyHeaders(requestHeaders, httpget);

    RandomAccessFile file = null;
    try {
      String fileName = backupRequest.getPath();
      file = new RandomAccessFile(fileName, "rw");
      // Writing resumes at startOffset and earlier bytes in the file are kept, unless a 200 answer
      // restarts it below; "rw" creates the file if it is absent.
      file.seek(startOffset);
      // bytesRead counts from startOffset, so the progress reported to transferItem includes the
      // bytes already in the file.
      long bytesRead = startOffset;
      long contentLength = 0;
      byte[] buffer = new byte[16*1024];

      // Execute the GET call and obtain the response
      HttpResponse getResponse = httpclient.execute(httpget);
      // Content-Length takes precedence, and 0 remains when neither header is present. A value
      // that is not a number makes Long.valueOf throw, which ends in the catch below.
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

      logResponseHeaders(getResponse);
      AppLog.debug("RP-Transfer", prefixTag("FileDownload from " + request.toString() + " to " + backupRequest.toString()));
      AppLog.debug("RP-Transfer", prefixTag("file length = " + getBytesTransferred()));

      HttpEntity getResponseEntity = getResponse.getEntity();
      InputStream stream = getResponseEntity.getContent();

      captureDate(getResponse);
      StatusLine responseStatus = getResponse.getStatusLine();
      errorCode = responseStatus.getStatusCode();
      String errorMessage = responseStatus.getReasonPhrase();

      // 206 Partial Content is accepted as well as 200. The status is read before any of the
      // body goes into the file.
      if (errorCode > HttpURLConnection.HTTP_OK && errorCode != HttpStatus.SC_PARTIAL_CONTENT) {
        AppLog.debug("RP-Transfer", prefixTag("FileDownload response code = " + errorCode));
        AppLog.debug("RP-Transfer", prefixTag("Download response message = " + errorMessage));
        file.close();
        stream.close();
        manager.shutdown();
        this.manager.remove(this, false);
        if (listener != null) listener.onTransferError(this, null);
        return;
      }
      if (errorCode == HttpURLConnection.HTTP_OK && startOffset > 0) {
        // A full response carries the whole file, so it is written from the start.
        file.seek(0);
        bytesRead = 0;
      }

      int got = 0;
      // A block read just before a pause or completion is noticed is dropped without being
      // written.
      while ((got = stream.read(buffer, 0, buffer.length)) != -1) {
        if (isCompleted() || isPaused()) {
          break;
        }
        file.write(buffer, 0, got);
        bytesRead += got;
        startBytes += got;
        if (contentLength > 0) {
          // The ratio is bytes in the file over getBytesTransferred(): 300000 bytes against
          // 1200000 gives 0.25.
          speed = ((float)bytesRead / (float)getBytesTransferred());
        } else {
          speed = 1.0f;  // file size unknown
        }
        // transferItem gets the absolute count including startOffset. startBytes counts only this
        // run.
        transferItem.setBytesTransferred(bytesRead);
        if (listener != null) listener.onTransferCompleted(this);
      }
      // A stop removes the task as unsuccessful and calls onTransferStarted, and the bytes already
      // written stay in the file.
      if (isCompleted() || isPaused()) {
        file.close();
        manager.shutdown();
        stream.close();
        this.manager.remove(this, false);
        if (listener != null) listener.onTransferStarted(this);
        return;
      }

      AppLog.debug("RP-Transfer", prefixTag("downloaded " + bytesRead + " bytes"));

      file.close();
      stream.close();
      manager.shutdown();

      this.manager.remove(this, true);
      if (listener != null) listener.onTransferStarted(this);
      return;

    } catch (Exception e) {
      // Only the file is closed here. The exception is then logged and reported to the listener.
      if (file != null) {
        try {
          file.close();
        } catch (Exception ignored) {
        }
      }
      AppLog.error("RP-Transfer", prefixTag("FileDownload error: " + e));
      this.manager.remove(this, false);
     	if (listener != null) listener.onTransferError(this, e);
      return;
    }
  }
}
