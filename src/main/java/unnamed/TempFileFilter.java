/*
 * Accepts only file names that start with the transcode temp prefix, so leftover outputs can be
 * found.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

final class TempFileFilter implements FilenameFilter {
  @Override
  public boolean accept(File file, String filename) {
    return filename.startsWith(TranscodingUpload.tempFilePrefix);
  }
}
