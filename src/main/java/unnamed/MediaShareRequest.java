/*
 * Reads and changes the list of blocked share senders at media_info/share/block on the cloud
 * server. initialize fetches the list with a GET and parses it through
 * CloudMediaParser.parseSenders. updateBlockedSenders sends {"senders": [...]}, either as a DELETE
 * or, for any other method, as a POST. Both fill requestParams before calling addAuthHeaders and
 * report failures through setLastError instead of throwing.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaShareRequest extends CloudClient {

	public MediaShareRequest(ServerObject ctx) {
		super(ctx);
	}

	/**
	 * method must not be null, since method.equals runs before the try. "DELETE" selects
	 * DeleteRequestWithBody so the JSON body can be attached, and any other value sends a POST. In
	 * both cases requestParams[0] keeps the given method for the auth headers.
	 */
	public void updateBlockedSenders(List<String> senders, String method){
		requestParams[0] = method;
		requestParams[2] = config.getPath();
		requestParams[2] += "/media_info";
		requestParams[2] += "/share";
		requestParams[2] += "/block";
		String url = config.getAddress() + requestParams[2];

		HttpRequestBase request;
		if(method.equals("DELETE")) {
			request = new DeleteRequestWithBody(url);
		} else {
			request = new HttpPost(url);
		}

		JSONObject jsonObjSend = new JSONObject();
		HttpEntity entity = null;

		try
		{
			jsonObjSend.put("senders", new JSONArray(senders));

			((HttpEntityEnclosingRequestBase)request).setEntity(new StringEntity(jsonObjSend.toString(), "UTF-8"));

			((HttpEntityEnclosingRequestBase)request).setHeader("Accept", "application/json");
			((HttpEntityEnclosingRequestBase)request).setHeader("Content-Type", "application/json; charset=utf-8");

			// A result of -1 from addAuthHeaders means the request is never sent.
			boolean bOk = -1 != addAuthHeaders(requestParams, request, AuthTokenProvider.getToken(), null);

			if (bOk)
			{
				HttpResponse response = super.execute(request);
				if (null != response)
				{
					int status = response.getStatusLine().getStatusCode();
					// Any status above 204 is recorded as an error, and the body is still consumed
					// in finally.
					if (status > 204)
						setLastError(new Exception("Status code: " + status));

					entity = response.getEntity();
				}
			}
			else
				setLastError(new Exception("Authorization failed!"));
		}
		catch (Exception e)
		{
			setLastError(e);
		}
		finally
		{
			if (null != entity)
				try
				{
					entity.consumeContent();
				}
				catch (IOException e)
				{
				}
		}
	}

	/**
	 * Returns the parsed senders, or null when authorization fails, no response arrives or an
	 * exception occurs. A status above 204 is recorded, but the body is still parsed as JSON, so a
	 * parse failure replaces that error.
	 */
	public List<MediaShareParticipant> initialize(){

		List<MediaShareParticipant> senders = null;
		requestParams[0] = "GET";
		requestParams[2] = config.getPath();
		requestParams[2] += "/media_info";
		requestParams[2] += "/share";
		requestParams[2] += "/block";
		String url = config.getAddress() + requestParams[2];
	
		HttpGet get = new HttpGet(url);
		
		// add headers
		try
		{
			get.setHeader("Accept", "application/json");
	
			boolean bOk = -1 != addAuthHeaders(requestParams, get, AuthTokenProvider.getToken(), null);
			
			if (bOk)
			{
				HttpResponse response = super.execute(get);
				
				if (null != response)
				{
					int status = response.getStatusLine().getStatusCode();
					if (status > 204)
						setLastError(new Exception("Status code: " + status));
	
					HttpEntity entity = response.getEntity();
					
					// A missing entity makes EntityUtils.toString throw, which is caught by the
					// final catch.
					String jsonSender = EntityUtils.toString(entity, "UTF-8");
					
					JSONObject json = new JSONObject(jsonSender);
					senders = CloudMediaParser.parseSenders(json);
										
	
					// Consume response content
					entity.consumeContent();
				}
			}
			else
				setLastError(new Exception("Authorization failed!"));
			
		}
		catch (JSONException e)
		{
			setLastError(e);
		}
		catch (UnsupportedEncodingException e)
		{
			setLastError(e);
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
			setLastError(e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setLastError(e);
		}
		catch (Exception e) {
			e.printStackTrace();
			setLastError(e);
		}
			
		return senders;
	
	}
}
