/*
 * Works out which byte span of a file a request asks for from its Range header, clamped to the
 * file's bounds, and whether that span covers the whole file; the stream handler uses the result
 * to choose the status code and range headers.
 */
package unnamed;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

class ByteRange
{
  private long start;
  private long end;
  private boolean full;

  // Parses a "Range: bytes=start-end" header, clamping the bounds to the file.
  public ByteRange(MediaStreamHandler mediaStreamHandler, HttpServletRequest req, File file)
  {
    long fileLength = file.length();

    String range = req.getHeader("Range");
    if (range != null) {
      // Takes everything after the first '=', so "bytes=100-199" gives "100-199"; a suffix form
      // like "-500" has no start number, fails to parse and falls back to 0.
      String byteRange = range.substring(range.indexOf('=') + 1);
      try {
        this.start = Long.parseLong(byteRange.substring(0, byteRange.indexOf('-')));
      } catch (Exception e) {
        this.start = 0L;
      }
      if (this.start < 0L) {
        this.start = 0L;
      }
      try {
        this.end = Long.parseLong(byteRange.substring(byteRange.indexOf('-') + 1));
      } catch (Exception e) {
        // An open-ended range such as "100-" runs to the last byte: with a 1000-byte file, end
        // becomes 999.
        this.end = (fileLength - 1L);
      }
      if (this.end > fileLength - 1L) {
        this.end = (fileLength - 1L);
      }
    } else {
      this.start = 0L;
      this.end = (fileLength - 1L);
    }

    // A request for 0-999 of a 1000-byte file, or no Range header at all, counts as full.
    this.full = (getLength() == fileLength);
  }

  public long getStart()
  {
    return this.start;
  }

  public long getEnd() {
    return this.end;
  }

  public long getLength() {
    return this.end - this.start + 1L;
  }

  public boolean isFull() {
    return this.full;
  }


}
