package unnamed;

/**
 * Callbacks from media scanner.
 * 
 * <p>All callbacks are executed on the scan thread.</p>
 */
public interface ScanListener {
/**
 * Called before a scan session begins.
 * 
 * @param scanner Scanner that will begin scan.
 */
public void onScanWillBegin(MediaScanner scanner);

/**
 * Called after a scan session ends.
 * 
 * @param scanner Scanner that did end its scan.
 */
public void onScanDidEnd(MediaScanner scanner);

/**
 * Called if the file system the scanner is scanning is lost.
 * 
 * @param scanner
 */
public void onFileSystemLost(MediaScanner scanner);
}
