/*
 * Turns the FQL friends response into a sorted AccountInfo list for one FriendsListener. A missing
 * graph object, a missing "data" property, or a JSON parse failure reaches the listener as a null
 * list with an Exception. On success, the users are sorted by display name before delivery.
 */
package unnamed;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;

import java.util.List;

import org.json.JSONException;

class FriendsCallback implements Request.Callback {
	final FacebookManager manager;
	final FriendsListener listener;

	FriendsCallback(FacebookManager facebookmanager, FriendsListener friendslistener) {
		manager = facebookmanager;
		listener = friendslistener;
	}

	public void onCompleted(Response response) {
		GraphObject graphobject = response.getGraphObject();
		if (graphobject == null || graphobject.getProperty("data") == null) {
			listener.onFriendsResult(null, new Exception("Finding friends failed."));
			return;
		}
		try {
			String json = graphobject.getProperty("data").toString();
			List<AccountInfo> list = FacebookUserParser.getInstance().parseUsers(json);
			manager.sortByName(list);
			listener.onFriendsResult(list, null);
		} catch (JSONException jsonexception) {
			listener.onFriendsResult(null, new Exception("Error while parsing friends list"));
		}
	}
}
