/*
 * Receives friends' shared posts for SharedMediaLoader, keeping the friend map it was started with
 * so posts can be matched to accounts.
 */
package unnamed;

import java.util.List;
import java.util.Map;

class SharedVideosCallback implements SharedVideosListener {
	final SharedMediaLoader loader;
	final Map friendsById;

	SharedVideosCallback(SharedMediaLoader loader, Map friendsById) {
		this.loader = loader;
		this.friendsById = friendsById;
	}

	public void onSharedVideos(List<StreamItem> posts) {
		AppLog.info("RP-Facebook", "Shared videos task has finished!");
		// A stale result, for a cancelled or cleared sharedTask, adds nothing and leaves
		// sharedDone false.
		if (loader.sharedTask != null && !loader.sharedTask.isCancelled()) {
			loader.sharedTask = null;
			SharedMediaLoader.deliverSharedItems(loader, friendsById, posts);
			loader.sharedDone = true;
			loader.notifyIfComplete();
		}
	}
}
