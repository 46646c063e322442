/*
 * Watches one directory for files created, deleted or moved in, and for the directory's own
 * deletion, and passes each event that has a non-null name to the MediaScanner.
 */
package unnamed;

import android.os.FileObserver;

class FileSystemWatcher extends FileObserver {
	private String path;
	private MediaScanner scanner;
	
	public FileSystemWatcher(String path, MediaScanner scanner) {
    super(path, FileObserver.CREATE | FileObserver.DELETE | 
    								FileObserver.DELETE_SELF | FileObserver.MOVED_TO);
    this.path = path;
    this.scanner = scanner;
	}
	public String getPath() {
		return path;
	}
	
	@Override
  public void onEvent(int event, String path) {
		if (path == null) {
			return;
		}
		
		scanner.onFileSystemEvent(event, path);
  }	
}
