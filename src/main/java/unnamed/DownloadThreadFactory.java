/*
 * Names download pool threads Download-1, Download-2 and so on, numbering from a counter shared by
 * every instance and bumped under the class lock.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

//
// DownloadThreadFactory - ThreadFactory for the DownloadManager threadpool
//
class DownloadThreadFactory implements ThreadFactory {

	private static int threadCount = 1;
	
	@Override
	public Thread newThread(Runnable runnable) {
		int number;
		synchronized (DownloadThreadFactory.class) {
			number = threadCount++;
		}
		String name = "Download-" + number;
		return new Thread(runnable, name);
	}

}
