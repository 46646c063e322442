/*
 * Posts changed metadata for one media item to media_info/<fullPath> as a JSON object and copies
 * the server's new mod_date back into the caller's ContentValues. The status code ends as SC_OK
 * only when the answer is 200 and carries mod_date. In every other case it is -1, except after a
 * JSON parse error, and the reason goes to the last error. The response is returned once its body
 * has been read and consumed, or null when sending failed.
 */
package unnamed;

import android.content.ContentValues;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataUpdateRequest extends CloudClient {

	public MetadataUpdateRequest(ServerObject ctx)
	{
		super(ctx);
	}

	private void putModDate(ContentValues values, String modDate)
	{
		values.put("mod_date", modDate);
	}

	public HttpResponse updateMetadata(String fullPath, ContentValues values, String keys)
	{
		HttpResponse response = null;
		HttpEntity entity = null;
		HttpPost post;

		try
		{
			requestParams[0] = "POST";
			requestParams[2] = config.getPath();
			requestParams[2] += "/media_info";
			requestParams[2] += "/";
			requestParams[2] += fullPath;
			String url = config.getAddress() + requestParams[2];
			post = new HttpPost(url);

			post.setHeader("Accept", "application/json");
			post.setHeader("Content-Type", "application/json; charset=utf-8");

			// add authentication header
			String token = AuthTokenProvider.getToken();
			addAuthHeaders(requestParams, post, token, null);

			JSONObject jsonObjSend = new JSONObject();

			// Every value is sent as its string form; for example, an Integer 3 becomes "3". A
			// null value throws, so the error is recorded by the final catch and no request is
			// sent.
			for (Map.Entry<String, Object> entry : values.valueSet())
			{
				jsonObjSend.put(entry.getKey().toString(), entry.getValue().toString());
			}

			post.setEntity(new StringEntity(jsonObjSend.toString(), "UTF-8"));
			response = super.execute(post);

		}
		catch (JSONException e)
		{
			setLastError(e);
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			setLastError(e);
			e.printStackTrace();
		}
		catch (SocketTimeoutException e)
		{
			AppLog.error("RP-CloudDevice", "RP_ANDROID_HTTP: UpdateMetadata SocketTimeoutException " + e.getMessage());
			setLastError(e);
		}
		catch (ClientProtocolException e)
		{
			AppLog.error("RP-CloudDevice", "RP_ANDROID_HTTP: UpdateMetadata ClientProtocolException " + e.getMessage());
			setLastError(e);
		}
		catch (IOException e)
		{
			AppLog.error("RP-CloudDevice", "RP_ANDROID_HTTP: UpdateMetadata IOException " + e.getMessage());
			setLastError(e);
		}
		catch (Exception e)
		{
			AppLog.error("RP-CloudDevice", "RP_ANDROID_HTTP: UpdateMetadata Exception " + e.getMessage());
			setLastError(e);
		}

		// Set to -1 before the response is checked, so a missing response or body leaves the call
		// marked as failed.
		setStatusCode(-1);

		if (response == null)
			return response;

		entity = response.getEntity();

		if (entity == null)
			return response;

		try
		{
			int status = response.getStatusLine().getStatusCode();
			String responseString = EntityUtils.toString(entity, "UTF-8");
			// Only 200 counts as success here.
			if (status == HttpStatus.SC_OK)
			{
				setStatusCode(HttpStatus.SC_OK);
				try
				{
					JSONObject jsonObj = new JSONObject(responseString);
					// Writing into values changes the caller's object, which is how the new
					// mod_date reaches the caller. A 200 answer without mod_date puts the status
					// code back to -1.
					if (jsonObj.has("mod_date"))
						putModDate(values, jsonObj.getString("mod_date"));
					else
					{
						setStatusCode(-1);
						setLastError(new Exception("unexpected cloud answer"));
					}
				}
				catch (JSONException e)
				{
					// A body that is not JSON leaves the status code at SC_OK while recording the
					// error.
					AppLog.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
					setLastError(e);
				}
			}
			else
			{
				setLastError(new Exception("Could not update Metadata"));
			}

			entity.consumeContent();
			// Consume response content
		}
		catch (IOException e)
		{
			AppLog.error("IOException:", "" + e);
			setLastError(e);
		}

		return response;
	}
}
