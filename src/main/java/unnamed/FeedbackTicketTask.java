/*
 * Posts a user's feedback comment as a JSON support ticket on a background thread and reports the
 * outcome on the UI thread. doInBackground builds the ticket from the current user's id and
 * display name, the comment, and the subject and URL that the host fragment returns for the
 * feedback type. It sends the ticket as an HTTP POST with a Basic Authorization header. It returns
 * true only for a 201 status. JSON or encoding errors, other statuses and I/O failures all log and
 * yield false. onPostExecute then shows the sent or not-sent string resource through
 * InterruptionNotifier.
 */
package unnamed;

import android.os.AsyncTask;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.RealPlayerCloud.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

class FeedbackTicketTask extends AsyncTask<Void, Void, Boolean>
{
	final SettingsFragment	host;
	final FeedbackOption	feedbackType;
	final String			comment;

	FeedbackTicketTask(SettingsFragment host, FeedbackOption feedbackType, String comment)
	{
		this.host = host;
		this.feedbackType = feedbackType;
		this.comment = comment;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		final String HTTP_HDR_NAME_PASSWORD = "Content-Type";
		final String HTTP_HDR_VALUE_PASSWORD = "application/json";
		final String HTTP_HDR_NAME_AUTH = "Authorization";

		String ticketBody;
		String curUserName = LibraryUtils.getCurrentUserDisplayName();
		String ticketSenderId = LibraryUtils.getCurrentUserId();
		String url = this.host.feedbackUrl(this.feedbackType);
		String subject = this.host.getFeedbackSubject(this.feedbackType);

		// create the JSON ticket;
		StringEntity requestEntity = null;
		try
		{
			String encoding = "UTF-8";
			// As the code assigns them, the requester name holds the user id and the email holds
			// the display name. Both sit under ticket, next to subject and a comment object whose
			// body is the user text.
			JSONObject requester = new JSONObject()
				.put("name", ticketSenderId)
				.put("email", curUserName);

			JSONObject userBody = new JSONObject()
				.put("body", this.comment);

			JSONObject ticketRoot = new JSONObject()
				.put("ticket", new JSONObject().put("requester", requester).put("subject", subject).put("comment", userBody));

			ticketBody = ticketRoot.toString();
			requestEntity = new StringEntity(ticketBody, encoding);
		}
		catch (JSONException je)
		{
			AppLog.warning("RP-Application", je.getMessage(), je);
			return Boolean.FALSE;
		}
		catch (UnsupportedEncodingException uee)
		{
			AppLog.warning("RP-Application", uee.getMessage(), uee);
			return Boolean.FALSE;
		}

		// now post
		HttpPost request = new HttpPost(url);
		request.setHeader(HTTP_HDR_NAME_PASSWORD, HTTP_HDR_VALUE_PASSWORD);
		request.setEntity(requestEntity);

		// basic authorization: the support account's credential is the "feedback.credential" setting
		request.setHeader(HTTP_HDR_NAME_AUTH, "Basic " + AppSettings.getString("feedback.credential", ""));

		int result = 0;
		
		// Each task uses a fresh client. The finally block shuts down its connection manager on
		// every path, including the early return on 201.
		HttpClient httpclient = new DefaultHttpClient();
		try
		{
			HttpResponse response = httpclient.execute(request);
			result = response.getStatusLine().getStatusCode();
			if (result == 201)
			{
				return Boolean.TRUE;
			}
			else
			{
				AppLog.error("RP-Http", "Status: " + result);
			}
		}
		catch (ClientProtocolException cpe)
		{
			AppLog.warning("RP-Http", cpe.getMessage(), cpe);
		}
		catch (IOException ioe)
		{
			AppLog.warning("RP-Http", ioe.getMessage(), ioe);
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}

		return Boolean.FALSE;
	}

	
	@Override
	protected void onPostExecute(Boolean result)
	{
		// Unboxing cannot throw here, because doInBackground returns only Boolean.TRUE or
		// Boolean.FALSE.
		if (result)
		{
			InterruptionNotifier.getInstance().showMessageRes(R.string.feedback_sent);
		}
		else
		{
			InterruptionNotifier.getInstance().showMessageRes(R.string.feedback_not_sent);
		}
	}
}
