/*
 * Deletes one item from a parent collection with an HTTP DELETE to
 * media_info/<parentId>/items/<path>, optionally adding an action query. It returns the response's
 * status line text, or null when no response arrives or the request fails.
 */
package unnamed;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;

public class EntityDeleteRequest extends CloudClient {

	public EntityDeleteRequest(ServerObject ctx)
	{
		super(ctx);
	}

	public String deleteEntity(String path, String parentId, String action)
	{
		HttpResponse response = null;
		String retVal = null;
		try
		{

			// A null or empty parentId targets the "root" parent.
			if (null == parentId || parentId.isEmpty())
			{
				parentId = "root";
			}

			String addr = config.getAddress();

			requestParams[0] = "DELETE";
			requestParams[2] = config.getPath();
			requestParams[2] += "/media_info";
			requestParams[2] += "/";
			requestParams[2] += parentId;
			requestParams[2] += "/items";
			requestParams[2] += "/";
			requestParams[2] += path;
			String url;
			if (null == action || action.isEmpty())
			{
				requestParams[3] =  "";
				url = addr + requestParams[2];
			}
			else
			{
				// substring(1) drops the leading "?", so requestParams[3] holds "action=<action>"
				// and the "?" appears only in the URL. For example, action "x" gives a url ending
				// "/items/<path>?action=x".
				requestParams[3] =  "?action=".substring(1) + action;
				url = addr + requestParams[2] + "?" + requestParams[3];
			}
			HttpDelete delete = new HttpDelete(url);
			delete.setHeader("Accept", "application/json");
			delete.setHeader("Content-Type", "application/json");

			// add authentication headers
			String token = getRpcToken();
			addAuthHeaders(requestParams, delete, token, null);

			response = executeRequest(delete, null);

			if (null != response)
			{
				retVal = response.getStatusLine().toString();
			}
		}
		catch (Exception e)
		{
			AppLog.error("RP-CloudDevice", "DeleteEntity could not be completed properly");
			// A failure sets status code 1 and leaves retVal null.
			setStatusCode(1);
			setLastError(e);
		}
		finally
		{
			// The body is consumed here whenever a response arrived, even if a later step threw.
			if (null != response)
			{
				try
				{
					HttpEntity entity = response.getEntity();
					if (null != entity)
						entity.consumeContent();
				}
				catch (Exception e)
				{
				}
			}
		}

		return retVal;
	}

}
