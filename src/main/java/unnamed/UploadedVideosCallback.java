package unnamed;

import java.util.List;
import java.util.Map;

/**
 * Receives uploaded videos for SharedMediaLoader, keeping the map of friends plus the current user
 * that the upload fetch was started with.
 */
class UploadedVideosCallback implements UploadedVideosListener {
	final SharedMediaLoader loader;
	final Map friendsById;

	UploadedVideosCallback(SharedMediaLoader loader, Map friendsById) {
		this.loader = loader;
		this.friendsById = friendsById;
	}

	public void onUploadedVideos(List<UploadedVideo> videos) {
		AppLog.info("RP-Facebook", "Uploaded videos task has finished!");
		// A stale result, for a cancelled or cleared uploadTask, adds nothing and leaves
		// uploadsDone false.
		if (loader.uploadTask != null && !loader.uploadTask.isCancelled()) {
			loader.uploadTask = null;
			loader.addUploadedItems(friendsById, videos);
			loader.uploadsDone = true;
			loader.notifyIfComplete();
		}
	}
}
