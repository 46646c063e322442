/*
 * Fetches the server's sharing policies from system/policy and turns the JSON answer into a
 * SharePolicyRegistry. getPolicy fills requestParams and builds the GET, sendRequest adds the JSON
 * and auth headers, execute sends it, and parsePolicy reads the status and body. Only policies
 * whose name matches ShareDurationPolicy.DURATION_KEY are kept, each as a ShareDurationPolicy
 * built from its conditions. Errors are recorded through setLastError and the status code, and the
 * result is null when nothing usable came back.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyRequest extends CloudClient
{

	public PolicyRequest(ServerObject ctx)
	{
		super(ctx);
	}

	/**
	 * Sets headers only and does not send anything. requestParams must already be filled, because
	 * it is passed to addAuthHeaders with the RPC token.
	 */
	private void sendRequest(HttpRequestBase get)
	{
		get.setHeader("User-Agent", "com.example.android_PostJson2");
		get.setHeader("Accept", "application/json");
		get.setHeader("Content-Type", "application/json; charset=utf-8");
		addAuthHeaders(requestParams, get, getRpcToken(), null);
	}

	/**
	 * Accepts 200 or 201 and records SC_OK for both. The body must be {"policy": [{"name": ...,
	 * "conditions": [...]}, ...]}; a missing key throws JSONException, which stops parsing and
	 * returns whatever registry was built so far. Exceptions other than parse, IO and JSON ones
	 * propagate to getPolicy.
	 */
	private SharePolicyRegistry parsePolicy(HttpResponse response)
	{
		SharePolicyRegistry result = null;

		try
		{

			int status = response.getStatusLine().getStatusCode();
			if(status == 201 || status == 200)
			{
				setStatusCode(HttpStatus.SC_OK);
				String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

				JSONObject object = new JSONObject(responseString);
				JSONArray policies = object.getJSONArray("policy");

				for (int i=0; i<policies.length(); i++)
				{
					JSONObject policy = policies.getJSONObject(i);

					String policyName = policy.getString("name");
					JSONArray conditions = policy.getJSONArray("conditions");

					// Names are compared case-insensitively; any other policy is skipped.
					if(policyName.equalsIgnoreCase(ShareDurationPolicy.DURATION_KEY))
					{
						ShareDurationPolicy newPolicy = null;
						// Each condition becomes one entry of up to two pairs; for example,
						// {"source":"a","max_duration":"7"} adds [source=a, max_duration=7]. A
						// condition with neither key adds nothing, and the policy is created only
						// once some condition contributes.
						for(int icondition = 0; icondition<conditions.length(); icondition++)
						{
							JSONObject condition = conditions.getJSONObject(icondition);
							String source = null, duration=null;

							if(condition.has("source"))
							{
								source = condition.getString("source");
							}

							if(condition.has("max_duration") )
							{
								duration = condition.getString("max_duration");
							}

							List<NameValuePair> data = new ArrayList<NameValuePair>();
							if(source!=null)
							{
								data.add(new BasicNameValuePair("source", source));
							}

							if(duration != null)
							{
								data.add(new BasicNameValuePair("max_duration", duration));
							}

							if(data.size()>0)
							{
								if(newPolicy == null)
								{
									newPolicy = new ShareDurationPolicy();
								}

								newPolicy.addEntry(data);
							}
						}

						// The registry is created lazily, so it stays null if no duration policy
						// had a usable condition.
						if(newPolicy != null)
						{
							if(result==null)
							{
								result = new SharePolicyRegistry();
							}

							result.getPolicies().add(newPolicy);
						}

					}
				}
			}
			else
			{
				// Any other status is stored as the status code and the body is left unread.
				setStatusCode(status);
				setLastError(new Exception("Policy failed with code: " +status));
			}
		}
		catch (ParseException e)
		{
			setLastError(e);
			AppLog.warning("RP-CloudDevice", "Parsing failed", e);
		}
		catch (IOException e)
		{
			setLastError(e);
			AppLog.warning("RP-CloudDevice", "Parsing failed", e);
		}
		catch (JSONException e)
		{
			setLastError(e);
			AppLog.warning("RP-CloudDevice", "Parsing failed", e);
		}


		return result;
	}

	public SharePolicyRegistry getPolicy(HttpContext context, String id)
	{
		SharePolicyRegistry result = null;

		// Clears any error from an earlier call, so the last error afterwards belongs to this
		// request.
		setLastError((Exception)null);

		String addr = config.getAddress();

		requestParams[0] = "GET";
		requestParams[2] = config.getPath();
		// append policy on path
		requestParams[2] += "/system/policy";
		requestParams[3] =  "";

		String url= addr + requestParams[2];
		HttpGet request = new HttpGet(url);
		sendRequest(request);

		try
		{
			// If execute returns null, parsePolicy throws on the status line and the last catch
			// below records it.
			HttpResponse response = super.execute(request);
			result = parsePolicy(response);
		}
		catch (UnsupportedEncodingException e)
		{
			AppLog.error("RP-CloudDevice", "AddAShare UnsupportedEncodingException " + e.getMessage());
			setLastError(e);
		}
		catch (SocketTimeoutException e)
		{
			AppLog.error("RP-CloudDevice", "AddAShare SocketTimeoutException " + e.getMessage());
			setLastError(e);
		}
		catch (ClientProtocolException e)
		{
			AppLog.error("RP-CloudDevice", "AddAShare ClientProtocolException " + e.getMessage());
			setLastError(e);
		}
		catch (IOException e)
		{
			AppLog.error("RP-CloudDevice", "AddAShare Login IOException " + e.getMessage());
			setLastError(e);
		}
		catch (Exception e)
		{
			AppLog.error("RP-CloudDevice", "AddAShare Login Exception " + e.getMessage());
			setLastError(e);
		}

		return result;
	}
}
