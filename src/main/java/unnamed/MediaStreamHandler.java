/*
 * Streams a media file by id with HTTP range support. It resolves the item, builds a ByteRange
 * from the request, sends the length, range and content-type headers with status 200 or 206, then
 * copies the requested bytes. updateHelper(true) marks the server helper busy before copying and
 * the finally block sets it back to false. A ping is recorded after each full buffer written, so a
 * long transfer keeps registering activity.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class MediaStreamHandler
  implements RequestHandler
{
  /**
   * Falls back to "video/mp4" when the container type has no known mime type.
   */
  private String getMimeType(MediaItem mediaItem)
  {
    String mimeTypeToReturn = MediaFormats.getMimeForContainer(mediaItem.getContainerFileType());
    if (mimeTypeToReturn == null) {
      mimeTypeToReturn = "video/mp4";
    }
    return mimeTypeToReturn;
  }

  /**
   * Records a ping on the timeout helper, and skips it silently when the server or its helper is
   * absent.
   */
  private void releaseStreamSlot() {
    MediaServer mediaServer = MediaServer.getInstance();
    if (mediaServer != null) {
      ServerTimeoutManager serverHelper = mediaServer.getServerHelper();
      if (serverHelper != null)
        serverHelper.recordPing();
    }
  }

  /**
   * Skips to start, then writes at most `end` bytes counted from there; the handler passes the
   * range length here, not the end offset. Example: start 100, length 50: after skipping 100
   * bytes, the first read returns up to 10240 bytes, 50 are written and the loop stops.
   */
  protected void copyRange(FileInputStream fis, OutputStream os, long start, long end)
    throws IOException
  {
    long bytesRead = 0L;
    fis.skip(start);
    long bytesToRead = end;
    byte[] buffer = new byte[10240];
    int read;
    while ((read = fis.read(buffer)) != -1)
    {
      if (read + bytesRead <= bytesToRead) {
        os.write(buffer, 0, read);
      }
      else if (read + bytesRead > bytesToRead)
      {
        // Trims the last buffer so the total written equals bytesToRead exactly.
        os.write(buffer, 0, (int)(bytesToRead - bytesRead));
      }
      bytesRead += read;
      if (bytesRead >= bytesToRead)
        break;
      // Runs only after a buffer that did not finish the range.
      releaseStreamSlot();
    }
    AppLog.info("RP-MediaServer", String.valueOf(0));
  }

  /* (non-Javadoc)
 * @see unnamed.RequestHandler#handle(java.lang.String, org.eclipse.jetty.server.Request, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
 */
@Override
public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    OutputStream os = null;
    FileInputStream fis = null;
    try {
      String id = request.getParameter("id");

      id = UrlDecoder.decode(id);
      MediaItem mediaItem = MediaItemFinder.getInstance().findMediaItem(id);
      String filePath = mediaItem.getAssetUrl().getPath();
      File mediaFile = new File(filePath);
      fis = new FileInputStream(filePath);

      os = response.getOutputStream();

      ByteRange range = new ByteRange(this, request, mediaFile);

      response.setHeader("Content-Length", String.valueOf(range.getLength()));
      response.setHeader("Accept-Ranges", "bytes");
      if (!range.isFull()) {
        response.setHeader("Content-Range", "bytes " + range.getStart() + "-" + range.getEnd() + "/" + mediaFile.length());
      }

      response.setContentType(getMimeType(mediaItem));
      // 206 tells the client it is getting part of the file, matching the Content-Range header set
      // only in that case.
      response.setStatus(range.isFull() ? 200 : 206);
      MediaServer serverInstance = MediaServer.obtainInstance();
      serverInstance.updateHelper(true);

      // The third argument is the span length, which copyRange treats as its byte limit.
      copyRange(fis, os, range.getStart(), range.getLength());
      return;
    }
    catch (Exception e)
    {
      ResponseUtils.writeServerError(response, null);
    }
    finally {
      // Runs on success and on error: the helper is marked idle again and both streams are closed.
      MediaServer serverInstance = MediaServer.obtainInstance();
      serverInstance.updateHelper(false);
      if (fis != null) {
        fis.close();
      }
      if (os != null)
        os.close();
    }
  }
}
