/*
 * Wraps the Facebook SDK's active Session to build FQL queries and Graph requests, post links,
 * upload videos and report login and permission state. Most calls read Session.getActiveSession()
 * each time instead of keeping a session. Posting, uploading and requestMe first check that the
 * session exists and is open, and throw LoginRequiredException otherwise. Results come back only
 * through the callbacks passed in. Feed posts run on a RequestThread, while the fetches return
 * RequestAsyncTasks that the caller can cancel.
 */
package unnamed;

import com.altarel.util.URL;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

public class FacebookManager {

	/**
	 * Filled on the first getInstance call and reused afterwards.
	 */
	public static FacebookManager instance;

	// Facebook setup methods
	public static FacebookManager getInstance() {
		// The first call creates the instance; every later call returns that same object.
		if (instance == null) {
			instance = new FacebookManager();
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to get a manager.
	 */
	private FacebookManager() {
	}

	// Private methods (generic):
	private void postToFeed(String path, String message, String name,
			String caption, String description, String link,
			Request.Callback postcallback) throws LoginRequiredException {
		// The session is checked before any parameters are built, so no request is sent without an
		// open session.
		if (Session.getActiveSession() == null
				|| !Session.getActiveSession().isOpened()) {
			throw new LoginRequiredException("Please log in first!");
		}
		// All five fields are always sent; postLink passes empty strings for name, caption and
		// description.
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", link);
		Session session = Session.getActiveSession();
		// The request runs with executeAndWait on its own thread, so this method returns at once.
		// No task handle is returned, so the post cannot be cancelled.
		Request postreq = new Request(session, path, params, HttpMethod.POST,
				postcallback);
		(new RequestThread(this, postreq)).start();
	}

	/**
	 * Joins ids into an FQL IN list. For example, ["1","2","3"] gives "(1,2,3)" and an empty list
	 * gives "()". Ids are inserted as given, without quotes.
	 */
	private String buildIdList(List<String> list) {
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append("(");
		for (int i = 0; i < list.size(); i++) {
			stringbuilder.append(list.get(i));
			// A comma goes between elements only, never after the last one.
			if (i < list.size() - 1) {
				stringbuilder.append(",");
			}
		}
		return stringbuilder.append(")").toString();
	}

	// Graph calls

	public URL getPictureUrl(String uid) {
		// Builds the Graph picture address for a user id without making any request; "type=large"
		// asks for the large size.
		return new URL("http://graph.facebook.com/" + uid + "/picture?type=large");
	}

	/**
	 * Queries the video table through /fql for every owner in uids in one query, capped at 1000
	 * rows. It returns the running task so the caller can cancel it.
	 */
	public RequestAsyncTask fetchVideosByOwners(List<String> uids, Request.Callback videocallback) {
		String query = "SELECT vid, owner, title, description, created_time, length, src, link, thumbnail_link FROM video WHERE owner IN "
				+ buildIdList(uids) + " LIMIT 1000";
		Bundle bundle = new Bundle();
		bundle.putString("q", query);
		Session session = Session.getActiveSession();
		Request videofetch = new Request(session, "/fql", bundle,
				HttpMethod.GET, videocallback);
		return Request.executeBatchAsync(videofetch);
	}

	/**
	 * The subquery selects each uid2 linked to the current user (uid1 = me()). FriendsCallback
	 * parses and sorts the rows before the listener sees them.
	 */
	public RequestAsyncTask fetchFriends(FriendsListener friendslistener) {
		String query = "SELECT uid, name, first_name, last_name, pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
		Bundle bundle = new Bundle();
		bundle.putString("q", query);
		Request friendreq = new Request(Session.getActiveSession(), "/fql", bundle, HttpMethod.GET, new FriendsCallback(this, friendslistener));
		return friendreq.executeAsync();
	}

	/**
	 * Throws synchronously when not logged in; otherwise the user arrives later through
	 * graphusercallback.
	 */
	public void requestMe(Request.GraphUserCallback graphusercallback) throws LoginRequiredException {
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
			throw new LoginRequiredException("Please log in first");
		}
		Request.newMeRequest(Session.getActiveSession(), graphusercallback).executeAsync();
	}

	public void uploadVideo(File file, Request.Callback callback)
			throws FileNotFoundException, LoginRequiredException {
		if (Session.getActiveSession() == null
				|| !Session.getActiveSession().isOpened()) {
			throw new LoginRequiredException("Please log in first!");
		} else {
			// FileNotFoundException comes from building the upload request from the file, before
			// anything is sent.
			Request upReq = Request.newUploadVideoRequest(
					Session.getActiveSession(), file, callback);
			upReq.executeAsync();
		}
	}

	/**
	 * Both link posts go to /me/links through postToFeed; this one leaves name, caption and
	 * description empty.
	 */
	public void postLink(String message, String link,
			Request.Callback postcallback) throws LoginRequiredException {
		postToFeed("/me/links", message, "", "", "", link, postcallback);
	}

	public void postLinkDetailed(String message, String name, String caption,
			String description, String link, Request.Callback postcallback)
			throws LoginRequiredException {
		postToFeed("/me/links", message, name, caption, description, link, postcallback);
	}

	/**
	 * Null lists and lists of zero or one entry are left unchanged; others are sorted in place by
	 * display name, ignoring case.
	 */
	public void sortByName(List<AccountInfo> accounts) {
		if (accounts != null && accounts.size() > 1) {
			Collections.sort(accounts, new FriendNameComparator(this));
		}

	}

	/**
	 * Reads posts of type 80 whose source is one of the uids, capped at 1000 rows, and returns the
	 * running task.
	 */
	public RequestAsyncTask fetchStreamPosts(List<String> uids,
			Request.Callback streamcallback) {
		String query = "SELECT post_id, attachment, source_id, created_time FROM stream WHERE type = 80 AND source_id IN "
				+ buildIdList(uids) + " LIMIT 1000";
		Bundle bundle = new Bundle();
		bundle.putString("q", query);
		Request streamfetch = new Request(Session.getActiveSession(), "/fql", bundle,
				HttpMethod.GET, streamcallback);
		return Request.executeBatchAsync(streamfetch);
	}

	// Login state getters

	public boolean isLoggedIn() {
		// True only when a session exists and is opened.
		return Session.getActiveSession() != null
				&& Session.getActiveSession().isOpened();
	}

	/**
	 * Checks run from the publish set down to the basic set. A session holding every publish
	 * permission scores 4 even if it lacks some read permissions. All read permissions but not all
	 * publish scores 2, all basic only scores 1, and anything else, or no session, scores 0.
	 */
	public int getPermissionLevel() {
		int accesslevel = 0; // no permissions
		if (Session.getActiveSession() != null) {
			List<String> permissions = Session.getActiveSession().getPermissions();
			if (permissions.containsAll(FacebookPermissions.PUBLISH_PERMISSIONS)) {
				accesslevel = 4;
			} else if (permissions.containsAll(FacebookPermissions.READ_PERMISSIONS)) {
				accesslevel = 2;
			} else if (permissions.containsAll(FacebookPermissions.BASIC_PERMISSIONS)) {
				accesslevel = 1;
			}
		} 
		return accesslevel;
	}
}
