/*
 * Caches the friends list and the subset tied to selected media, and queues listeners while work
 * is pending. getFriends answers at once from a non-empty cache. Otherwise it queues the listener
 * and starts at most one FQL fetch with this cache as its listener, and onFriendsResult stores the
 * list and drains the queue. getSelectedFriends queues into a second list and asks the
 * FacebookDevice to connect; filterSelected drains that list. reset and release drop both caches
 * and queues and cancel the fetch.
 */
package unnamed;

import com.facebook.RequestAsyncTask;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FriendsCache implements FriendsListener {

	private List<AccountInfo> friends = null;
	private List<AccountInfo> selectedFriends;
	/**
	 * Listeners waiting for the full list. It is wrapped as a synchronized list, unlike
	 * pendingSelectCallbacks.
	 */
	private List<FriendsListener> pendingCallbacks;
	private List<FriendsListener> pendingSelectCallbacks;
	/**
	 * Non-null only while a fetch is wanted. onFriendsResult ignores any result that arrives once
	 * this is null or cancelled.
	 */
	private RequestAsyncTask friendsTask;
	private FacebookDevice friendsLoader;

	public FriendsCache(FacebookDevice friendsLoader) {
		pendingCallbacks = Collections.synchronizedList(new ArrayList<FriendsListener>());
		pendingSelectCallbacks = new ArrayList<>();
		friendsTask = null;
		this.friendsLoader = friendsLoader;
	}

	/**
	 * Copies and clears the queue under the lock, then calls listeners outside it. A listener that
	 * queues again lands in the fresh queue and is not called in this round.
	 */
	private void notifyCallbacks(List<AccountInfo> friends, List<FriendsListener> callbacks) {
		List<FriendsListener> callbackCopy;
		synchronized (this) {
			callbackCopy = new ArrayList<>(callbacks);
			callbacks.clear();
		}
		for (FriendsListener listener : callbackCopy) {
			listener.onFriendsResult(friends, null);
		}
	}

	/**
	 * Keys friends by Facebook id. A later duplicate id replaces the earlier one, and a null list
	 * throws NullPointerException.
	 */
	public static Map<String, AccountInfo> indexById(List<AccountInfo> friendsList) {
		List<String> phoneIds = new ArrayList<>();
		Map<String,AccountInfo> friendsById = new HashMap<>();
		for (AccountInfo friend : friendsList) {
			phoneIds.add(friend.getFacebookId());
			friendsById.put(friend.getFacebookId(), friend);
		}
		return friendsById;
	}

	public synchronized void reset() {
		friends = null;
		selectedFriends = null;
		pendingCallbacks.clear();
		pendingSelectCallbacks.clear();
		if (friendsTask != null) {
			// After this, a late onFriendsResult from the cancelled fetch is skipped, because
			// friendsTask is already null.
			friendsTask.cancel(true);
			friendsTask = null;
		}
	}

	/**
	 * Needs friends already loaded. Keeps friends whose Facebook id equals an item's artist id,
	 * collapses duplicates, sorts by name, then answers queued selection listeners.
	 */
	public void filterSelected(List<MediaItem> selectedItems) {
		Map<String, AccountInfo> friendIndex = indexById(friends);
		Set<AccountInfo> selected = new HashSet<>();
		for (MediaItem item : selectedItems) {
			if (friendIndex.containsKey(item.getArtistId())) {
				selected.add(friendIndex.get(item.getArtistId()));
			}
		}

		this.selectedFriends = new ArrayList<>(selected);
		FacebookManager.getInstance().sortByName(this.selectedFriends);
		notifyCallbacks(this.selectedFriends, pendingSelectCallbacks);
	}

	public void onFriendsResult(List<AccountInfo> friends, Exception e) {
		// Results arriving after reset, or for a cancelled task, are dropped and no listener is
		// called.
		if (friendsTask != null && !friendsTask.isCancelled()) {
			friendsTask = null;
			// Every queued listener gets a null list and the error; the previously cached list is
			// kept.
			if (e != null) {
				List<FriendsListener> failedCallbacks;
				synchronized (this) {
					failedCallbacks = new ArrayList<>(pendingCallbacks);
					pendingCallbacks.clear();
				}
				for (FriendsListener listener : failedCallbacks) {
					listener.onFriendsResult(null, e);
				}
			} else {
				// A null success result is stored as an empty list, so later getFriends calls
				// still refetch because its size is 0.
				if (friends == null) {
					friends = new ArrayList<>();
				}
				this.friends = friends;
				notifyCallbacks(friends, pendingCallbacks);
			}
		}
	}

	public void getFriends(boolean forceRefresh, FriendsListener listener) {
		AppLog.debug("RP-Facebook", "Get friends was called");
		// An empty cache counts as missing, so an account with no friends refetches on every call.
		if (friends != null && friends.size() != 0 && !forceRefresh) {
			listener.onFriendsResult(friends, null);
		} else {
			pendingCallbacks.add(listener);
			// A second call during a running fetch only queues its listener, and the same result
			// answers both.
			if (friendsTask == null) {
				friendsTask = FacebookManager.getInstance().fetchFriends(FriendsCache.this);
			}
		}
	}

	public void release() {
		reset();
	}

	public void getSelectedFriends(boolean forceRefresh, FriendsListener listener) {
		// The listener waits in pendingSelectCallbacks until filterSelected runs after
		// friendsLoader.connect.
		if (selectedFriends == null || selectedFriends.size() == 0 || forceRefresh) {
			pendingSelectCallbacks.add(listener);
			friendsLoader.connect(1);
		} else {
			listener.onFriendsResult(selectedFriends, null);
		}
	}

}
