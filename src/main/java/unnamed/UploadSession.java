/*
 * Holds one upload's state between requests: its id, the temp file that receives chunks, the
 * completed image file and the byte offset reached, which UploadApi reads and updates from call to
 * call.
 */
package unnamed;

import java.io.File;

public class UploadSession
{
  private String uploadId;
  private File completedFile;
  private File tempFile;
  /**
   * Starts at 0 and is set to the temp file's length after each accepted chunk.
   */
  private long offset;
  private boolean chunked;

  public UploadSession(String id)
  {
    uploadId = id;
  }

  public String getUploadId() {
    return uploadId;
  }

  public void setOffset(long offset)
  {
    this.offset = offset;
  }

  public void setCompletedFile(File completedFile) {
    this.completedFile = completedFile;
  }

  public void setChunked(boolean chunked) {
    this.chunked = chunked;
  }

  public long getOffset() {
    return offset;
  }

  public void setTempFile(File tempFile) {
    this.tempFile = tempFile;
  }

  public File getCompletedFile() {
    return completedFile;
  }

  public File getTempFile() {
    return tempFile;
  }
}
