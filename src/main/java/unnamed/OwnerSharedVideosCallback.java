/*
 * Handles the current user's own shared posts for SharedMediaLoader: it adds them, marks that
 * fetch done, and lets the loader check whether all three fetches are finished.
 */
package unnamed;

import java.util.List;

class OwnerSharedVideosCallback implements SharedVideosListener {
	final SharedMediaLoader loader;
	final AccountInfo owner;

	OwnerSharedVideosCallback(SharedMediaLoader loader, AccountInfo owner) {
		this.loader = loader;
		this.owner = owner;
	}

	public void onSharedVideos(List<StreamItem> posts) {
		AppLog.info("RP-Facebook", "Get Owner Shared videos task has finished!");
		// A result for a cancelled or cleared task is ignored, so after cancelTasks it adds
		// nothing.
		if (loader.ownerSharedTask != null && !loader.ownerSharedTask.isCancelled()) {
			loader.ownerSharedTask = null;
			SharedMediaLoader.deliverOwnerSharedItems(loader, owner, posts);
			loader.ownerSharedDone = true;
			loader.notifyIfComplete();
		}
	}
}
