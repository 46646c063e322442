/*
 * Gathers Facebook videos into one MediaItem list from three fetches that load starts together:
 * friends' shared posts, the current user's own shared posts, and uploads by friends plus the
 * user. Each fetch has a task field and a done flag. Its callback clears the task, adds items
 * under the loader's lock, sets the flag and calls notifyIfComplete, which reports the list only
 * when all three flags are set. cancelTasks nulls the task fields, so late callbacks drop their
 * results.
 */
package unnamed;

import com.facebook.RequestAsyncTask;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SharedMediaLoader {

	private List<MediaItem> mediaItems;
	private MediaListener listener;
	/**
	 * Done flags are reset by each start method and set only by the callbacks; they are
	 * package-private so those callbacks can reach them.
	 */
	boolean uploadsDone = false;
	boolean sharedDone = false;
	boolean ownerSharedDone = false;
	/**
	 * Cleared by its callback on completion or by cancelTasks; callbacks check it to tell a
	 * current result from a stale one.
	 */
	RequestAsyncTask sharedTask = null;
	RequestAsyncTask ownerSharedTask = null;
	RequestAsyncTask uploadTask = null;

	private void startSharedVideosTask(Map<String, AccountInfo> friendsById) {
		sharedDone = false;
		// Ids come from the map keys, so an id appearing twice in the friends list is queried
		// once.
		ArrayList<String> phone = new ArrayList<String>(friendsById.keySet());
		sharedTask = SharedVideosFetcher.getInstance().fetchSharedVideos(phone,
				new SharedVideosCallback(this, friendsById));
	}

	private void addSharedItems(Map<String, AccountInfo> friendsById, List<StreamItem> streamItems) {
		if (streamItems != null) {
			FacebookMediaItems mediaItems = FacebookMediaItems.getInstance();
			synchronized (this) {
				for (StreamItem streamItem : streamItems) {
					// Each item gets its own group set, holding only the shared-videos group.
					Set<MediaItemGroup> addTo = new HashSet<>();
					addTo.add(mediaItems.getSharedVideosGroup());
					// A post that fails to convert is logged and skipped, so the remaining posts
					// are still added.
					try {
						this.mediaItems.add(mediaItems.createFromPost(
										streamItem,
										friendsById.get(streamItem.getPostId()),
										addTo));
					} catch (Exception ex) {
						AppLog.error("RP-Facebook", "Skipped malformed media item " + streamItem.getPostId());
					}
				}
			}
		}

	}

	private void startUploadsTask(Map<String, AccountInfo> friendsById, AccountInfo currentAccount) {
		uploadsDone = false;
		// Copies the map so the friends-only map used by the shared task is not changed. The
		// current account, keyed by Facebook id, replaces any friend with the same id.
		Map<String, AccountInfo> newFriends = new HashMap<>(friendsById);
		newFriends.put(currentAccount.getFacebookId(), currentAccount);
		// One upload query covers the friends and the current user together.
		ArrayList<String> phone = new ArrayList<String>(newFriends.keySet());
		uploadTask = UploadedVideosFetcher.getInstance().fetchUploadedVideos(phone,
				new UploadedVideosCallback(this, newFriends));
	}

	private void startOwnerSharedTask(AccountInfo currentAccount) {
		ownerSharedDone = false;
		// Uses the same fetcher as the friends' shared posts, but with only the user's id, its own
		// callback and its own done flag.
		ownerSharedTask =  SharedVideosFetcher.getInstance().fetchSharedVideos(
				Collections.singletonList(currentAccount.getFacebookId()),
				new OwnerSharedVideosCallback(this, currentAccount));
	}

	private void addOwnerSharedItems(AccountInfo currentAccount, List<StreamItem> streamItems) {
		// Wraps the owner in a one-entry map keyed by Facebook id, so owner posts go through the same
		// path as friends' posts.
		Map<String, AccountInfo> friendsById = new HashMap<>();
		friendsById.put(currentAccount.getFacebookId(), currentAccount);
		addSharedItems(friendsById, streamItems);
	}

	// Entry points for the result callbacks, which cannot reach the private methods
	static void deliverSharedItems(SharedMediaLoader loader, Map friendsById, List streamItems) {
		loader.addSharedItems(friendsById, streamItems);
	}

	static void deliverOwnerSharedItems(SharedMediaLoader loader, AccountInfo currentAccount, List streamItems) {
		loader.addOwnerSharedItems(currentAccount, streamItems);
	}

	public SharedMediaLoader() {}

	final void notifyIfComplete() {
		// Every callback calls this; whichever sets the last flag delivers the list. With no
		// listener set, nothing happens.
		if (sharedDone && uploadsDone && ownerSharedDone && listener != null) {
			listener.onMediaLoaded(mediaItems);
		}
	}

	final void addUploadedItems(Map<String, AccountInfo> friendsById, List<UploadedVideo> uploadedVideos) {
		if (uploadedVideos != null) {
			FacebookMediaItems mediaItems = FacebookMediaItems.getInstance();
			synchronized (this) {
				for (UploadedVideo uploadedVideo : uploadedVideos) {
					Set<MediaItemGroup> addTo = new HashSet<>();
					addTo.add(mediaItems.getUploadedVideosGroup());
					this.mediaItems.add(mediaItems
									.createFromVideo(uploadedVideo,
											friendsById.get(uploadedVideo.getTitle()),
											addTo));
				}
			}
		}
	}

	public void cancelTasks() {
		if (sharedTask != null) {
			// Done flags are left unchanged, so a cancelled fetch never sets its flag and the
			// listener is not called for that load.
			sharedTask.cancel(true);
			sharedTask = null;
		}
		if (ownerSharedTask != null) {
			ownerSharedTask.cancel(true);
			ownerSharedTask = null;
		}
		if (uploadTask != null) {
			uploadTask.cancel(true);
			uploadTask = null;
		}
	}

	public void load(List<AccountInfo> friends, AccountInfo currentAccount, MediaListener listener) {
		this.listener = listener;
		// Each load starts a fresh synchronized list, so items from an earlier load are not
		// carried over.
		mediaItems = Collections.synchronizedList(new ArrayList<MediaItem>());
		Map<String, AccountInfo> friendsById = FriendsCache.indexById(friends);
		// Start order does not matter: the fetches may finish in any order, and notifyIfComplete
		// waits for all three.
		startSharedVideosTask(friendsById);
		startOwnerSharedTask(currentAccount);
		startUploadsTask(friendsById, currentAccount);
	}

}
