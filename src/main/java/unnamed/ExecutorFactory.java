package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutorFactory {
	public static ExecutorService newLibraryExecutor() {
		// One core thread. ThreadPoolExecutor starts extra threads only when the queue refuses an
		// offer.
		return new LibraryExecutor(
				1, 					  //core pool size
				Integer.MAX_VALUE,    //maximum pool size
				60L, 				  //keep-alive time
				TimeUnit.SECONDS, 	  //time unit
				new DedupTaskQueue<Runnable>()); //work queue
	}
}
