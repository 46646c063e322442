/*
 * Sends collection requests to the cloud server's media_info endpoint: deleting a collection,
 * posting item ids to a collection, and creating a new collection. Each method writes the HTTP
 * method into requestParams[0] and the path into requestParams[2], plus a query in [3] for delete.
 * It then passes requestParams to addAuthHeaders with the token from AuthTokenProvider, so those
 * slots must be filled before that call. Failures are recorded through setLastError rather than
 * thrown. A server JSON error's message and subcode become a CloudErrors error, and
 * createCollection also returns the new id.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionRequest extends CloudClient {

	public CollectionRequest(ServerObject ctx) {
		super(ctx);
	}

	/**
	 * Maps child_action 1 to 4 to the server's child_action query value; any other number leaves
	 * action empty, giving the query "child_action=". For example, collectionId "abc" with
	 * child_action 2 gives address + path + "/media_info/abc?child_action=delete_from_all".
	 */
	public void deleteFromCollection(String collectionId, int child_action){
		HttpResponse response;
		int status;
		try
		{
			String url = config.getAddress();
			String action = "";
			switch (child_action){
				case 1: action = "remove_from_collection";break;
				case 2: action = "delete_from_all";break;
				case 3: action = "delete_only_orphans";break;
				case 4: action = "delete_only_collections";break;
			}

			// The path and query go into requestParams as well as into the URL because
			// addAuthHeaders receives requestParams below.
			requestParams[0] = "DELETE";
			requestParams[2] = config.getPath();
			requestParams[2] += "/media_info";
			requestParams[2] += "/" + collectionId;
			requestParams[3] =  "child_action=" + action;
			url += requestParams[2];
			url += "?" + requestParams[3];
			HttpDelete delete = new HttpDelete(url);
			delete.setHeader("Accept", "application/json");

			// add authentication headers
			boolean bOk = -1 != addAuthHeaders(requestParams, delete, AuthTokenProvider.getToken(), null);
			// A result of -1 from addAuthHeaders means the request is never sent and the failure
			// is recorded instead.
			if (!bOk) {
				setLastError(new Exception("deleteCollection Authorization failed!"));
				return;
			}

			response = super.execute(delete);
			// A null response ends the call with no status to inspect.
			if(null == (response))
				return;
			status = response.getStatusLine().getStatusCode();
		}
		catch (Exception e)
		{
			// Exceptions while building or sending the request are stored, not thrown, and the
			// response is never read.
			setLastError(e);
			return;
		}

		// errors while reading the response are ignored
		try
		{
			// Only a status other than 204 counts as a failure, and then the body must be a JSON
			// object. A body without "message" gives a generic error with code 1 and an empty
			// subcode; otherwise the HTTP status, subcode and message are passed on.
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				if (!entity.toString().isEmpty()) {
					String responseString = EntityUtils.toString(entity, "UTF-8");

					if (status != 204) {
						JSONObject jsonObj = new JSONObject(responseString);
						String errMessage = (jsonObj.has("message")) ? jsonObj.getString("message") : null;

						if (errMessage == null)
							setLastError(CloudErrors.createError(400000, 1, "", "unknown error when deleting items from Collection"));
						else {
							String subcode = (jsonObj.has("subcode")) ? jsonObj.getString("subcode") : null;
							setLastError(CloudErrors.createError(400000, status, subcode, errMessage));
						}
					}
				}

				// Consuming the entity releases the response body whether or not it was read
				// above.
				entity.consumeContent();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Posts {"ids": [...]} to media_info/<body>/items, using body as the collection id in the
	 * path. The method argument is only written to requestParams[0] for the auth headers; the
	 * request sent is always an HttpPost. A null items list sends an empty JSON object.
	 */
	public void addItemsToCollection(String body, String method, List<String> items)
	{
		try {
			requestParams[0] = method;
			requestParams[2] = config.getPath();
			requestParams[2] += "/media_info";
			requestParams[2] += "/" + body;
			requestParams[2] += "/items";
			String url = config.getAddress() + requestParams[2];

			HttpPost post = new HttpPost(url);
			JSONObject jsonObjSend = new JSONObject();

            if(items!= null)
                jsonObjSend.put("ids", new JSONArray(items));

			post.setHeader("Accept", "application/json");
			post.setHeader("Content-Type", "application/json; charset=utf-8");

			StringEntity se = new StringEntity(jsonObjSend.toString(), "UTF-8");
			AppLog.debug("RP-CloudDevice", "RP_ANDROID_HTTP: updateCollection se " + se);
			post.setEntity(se);

			// add authentication headers
			boolean bOk = -1 != addAuthHeaders(requestParams, post, AuthTokenProvider.getToken(), null);
			if (!bOk) {
				setLastError(new Exception("Authorization failed!"));
				return;
			}

			HttpResponse response = super.execute(post);
			if(null == (response))
				return;

			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				if (!entity.toString().isEmpty()) {
					String responseString = EntityUtils.toString(entity, "UTF-8");
					// Here any status other than 200 is a failure, unlike the 204 check in
					// deleteFromCollection.
					if (status != 200) {
						JSONObject jsonObj = new JSONObject(responseString);
						String errMessage = (jsonObj.has("message")) ? jsonObj.getString("message") : null;
						if (errMessage == null)
							setLastError(CloudErrors.createError(400000, 1, "", "unknown error when adding items to Collection"));
						else {
							String subcode = (jsonObj.has("subcode")) ? jsonObj.getString("subcode") : null;
							setLastError(CloudErrors.createError(400000, status, subcode, errMessage));
						}
					}
				}
				entity.consumeContent();
			}
		}
		catch (Exception e)
		{
			// Reading the response happens inside the same try, so errors there are recorded too,
			// unlike in deleteFromCollection.
			setLastError(e);
		}
	}

	/**
	 * Builds {"title": ..., "type": "collection"}, adding "collection_ids": [parentCollectionId]
	 * when a parent is given so the new collection is nested. Returns the "id" from a 201 answer;
	 * every other outcome returns null, with the reason in the last error.
	 */
	public String createCollection(String title, String parentCollectionId){
		String newCollectionId = null;

		try
		{
			requestParams[0] = "POST";
			requestParams[2] = config.getPath();
			requestParams[2] += "/media_info";
			String url = config.getAddress() + requestParams[2];

			HttpPost post = new HttpPost(url);
			JSONObject jsonObjSend = new JSONObject();
			jsonObjSend.put("title", title);
			if(null != parentCollectionId){ // put the collection under something else
				List<String> collectionList = new ArrayList<String>();
				collectionList.add(parentCollectionId);
				jsonObjSend.put("collection_ids", new JSONArray(collectionList));
			}

			jsonObjSend.put("type", "collection");
			AppLog.debug("RP-CloudDevice", "AddACollection jsonObjSend : " + jsonObjSend.toString(10));

			StringEntity se = new StringEntity(jsonObjSend.toString(), "UTF-8");


			post.setEntity(se);

			// Set headers
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-Type", "application/json; charset=utf-8");

			// add authentication headers
			boolean bOk = -1 != addAuthHeaders(requestParams, post, AuthTokenProvider.getToken(), null);
			if (!bOk){
				setLastError(new Exception("Authorization failed!"));
				return newCollectionId;
			}

			HttpResponse response = super.execute(post);
			if(null == response) return newCollectionId;

			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();

			// An empty body skips the status check, so a non-201 status with no body records no
			// error and null is returned.
			String responseString = EntityUtils.toString(entity, "UTF-8");
			if (responseString != null && !responseString.isEmpty())
			{
				try
				{
					JSONObject jsonObj = new JSONObject(responseString);
					if (status != 201)
					{
						String errMessage = (jsonObj.has("message")) ? jsonObj.getString("message") : null;
						if (errMessage == null)
							setLastError(CloudErrors.createError(400000, 1, "", "unknown collection error"));
						else
						{
							String subcode = (jsonObj.has("subcode")) ? jsonObj.getString("subcode") : null;
							setLastError(CloudErrors.createError(400000, status, subcode, errMessage));
						}
					}
					else
					{
						newCollectionId = jsonObj.getString("id");
					}

				}
				catch (JSONException e)
				{
					// A body that is not JSON, or a 201 answer without "id", ends up here.
					AppLog.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
					setLastError(e);
				}
			}

			entity.consumeContent();
			// Consume response content
		}
		catch (Exception e)
		{
			e.printStackTrace();
			setLastError(e);
		}

		return newCollectionId;

	}

}
